// Stand-in for the AMap location SDK 1.x LocationManagerProxy, playing the device through Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Each request is answered once, on the main thread, with the newest last known location Android's LocationManager has
 * (gps, network or passive), or with an AMapLocation of error code 1 when it has none. destroy drops answers not yet
 * delivered.
 */
public class LocationManagerProxy {
	private static final int ERROR_NO_FIX = 1;
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER};

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		// provider, minTime and minDistance are ignored. Each call gets one answer, where AMap
		// repeats every minTime.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Location fix = lastKnownLocation();
				listener.onLocationChanged(fix != null ? new AMapLocation(fix) : new AMapLocation(ERROR_NO_FIX));
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}

	private Location lastKnownLocation() {
		Location newest = null;
		for (String provider : PROVIDERS) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
