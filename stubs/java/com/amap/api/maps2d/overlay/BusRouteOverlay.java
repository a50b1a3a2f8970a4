// Stand-in for the AMap 2D BusRouteOverlay: draws a BusPath (the polylines of its bus lines) on the real map2d AMap.
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;

import java.util.ArrayList;
import java.util.List;

public class BusRouteOverlay extends RouteOverlay {
	private final BusPath path;

	public BusRouteOverlay(Context context, AMap map, BusPath path, LatLonPoint start, LatLonPoint end) {
		super(map, start, end);
		this.path = path;
	}

	@Override
	List<List<LatLonPoint>> stepLines() {
		List<List<LatLonPoint>> lines = new ArrayList<List<LatLonPoint>>();
		for (BusStep step : path.getSteps()) {
			if (step.getBusLine() != null) {
				lines.add(step.getBusLine().getPolyline());
			}
		}
		return lines;
	}
}
