// Stand-in for the AMap location SDK 1.x AMapLocation: the result of a location request.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.core.AMapLocException;

import java.util.Locale;

/**
 * Either a fix copied from Android's LocationManager (error code 0, extras "desc" holding the coordinates as text, empty
 * city code) or a failed request (error code 1, no extras).
 */
public class AMapLocation extends Location {
	private final AMapLocException exception;

	AMapLocation(Location fix) {
		super(fix);
		exception = new AMapLocException(0);
		Bundle extras = new Bundle();
		extras.putString("desc", String.format(Locale.US, "%.6f,%.6f", fix.getLatitude(), fix.getLongitude()));
		setExtras(extras);
	}

	AMapLocation(int errorCode) {
		super("lbs");
		exception = new AMapLocException(errorCode);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	/** The device knows no city, so the code is empty (the stand-in route search ignores the city). */
	public String getCityCode() {
		return "";
	}
}
