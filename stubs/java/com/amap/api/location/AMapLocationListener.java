// Stand-in for the AMap location SDK 1.x AMapLocationListener: receives the AMapLocation of a request on the main thread.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
