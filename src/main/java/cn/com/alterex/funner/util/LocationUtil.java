package cn.com.alterex.funner.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

/**
 * Takes one AMap network location fix and stores it as the strings "lat" and "lng", which
 * ActivityFragment and OrderActivity send to the server.
 */
public class LocationUtil {
	private final Context context;
	private LocationManagerProxy manager;

	public LocationUtil(Context context) {
		// Application context, so the stored listener holds no activity.
		this.context = context.getApplicationContext();
	}

	public void getLocation(Context context) {
		manager = LocationManagerProxy.getInstance(context);
		// The listener stays registered until the first good fix destroys the manager.
		manager.requestLocationUpdates("lbs", -1, 10, listener);
	}

	private final AMapLocationListener listener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation location) {
			// A non-zero error code is no usable fix, so the listener waits for the next callback.
			if (location != null && location.getAMapException().getErrorCode() == 0) {
				SPUtil.saveString(context, "lat", String.valueOf(location.getLatitude()));
				SPUtil.saveString(context, "lng", String.valueOf(location.getLongitude()));
				// One fix is all the app needs.
				manager.destroy();
			}
		}

		// The remaining callbacks stay empty; only AMap fixes are used.
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};
}
