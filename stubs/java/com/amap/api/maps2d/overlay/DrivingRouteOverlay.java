// Stand-in for the AMap 2D DrivingRouteOverlay: draws a DrivePath (the polylines of its steps) on the real map2d AMap.
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends RouteOverlay {
	private final DrivePath path;

	public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
		super(map, start, end);
		this.path = path;
	}

	@Override
	List<List<LatLonPoint>> stepLines() {
		List<List<LatLonPoint>> lines = new ArrayList<List<LatLonPoint>>();
		for (DriveStep step : path.getSteps()) {
			lines.add(step.getPolyline());
		}
		return lines;
	}
}
