// Stand-in for the AMap 2D route overlay base (old 2D SDKs / AMap demo): draws a path on the real map2d AMap.
package com.amap.api.maps2d.overlay;

import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/** Draws a path's step polylines with a start and an end marker on the map, removes them again, and fits the camera to them. */
public abstract class RouteOverlay {
	private static final int LINE_COLOR = Color.rgb(0x33, 0x99, 0xFF);
	private static final float LINE_WIDTH = 10f;
	private static final int SPAN_PADDING = 50;

	private final AMap map;
	private final LatLng start;
	private final LatLng end;
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Marker> markers = new ArrayList<Marker>();

	RouteOverlay(AMap map, LatLonPoint start, LatLonPoint end) {
		this.map = map;
		this.start = toLatLng(start);
		this.end = toLatLng(end);
	}

	/** The polylines of the path's steps, in order. */
	abstract List<List<LatLonPoint>> stepLines();

	public void removeFromMap() {
		for (Polyline polyline : polylines) {
			polyline.remove();
		}
		for (Marker marker : markers) {
			marker.remove();
		}
		polylines.clear();
		markers.clear();
	}

	public void addToMap() {
		for (List<LatLonPoint> line : stepLines()) {
			PolylineOptions options = new PolylineOptions().color(LINE_COLOR).width(LINE_WIDTH);
			for (LatLonPoint point : line) {
				options.add(toLatLng(point));
			}
			polylines.add(map.addPolyline(options));
		}
		markers.add(map.addMarker(new MarkerOptions().position(start).title("起点")
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
		markers.add(map.addMarker(new MarkerOptions().position(end).title("终点")
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
	}

	public void zoomToSpan() {
		LatLngBounds.Builder bounds = LatLngBounds.builder().include(start).include(end);
		for (List<LatLonPoint> line : stepLines()) {
			for (LatLonPoint point : line) {
				bounds.include(toLatLng(point));
			}
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), SPAN_PADDING));
	}

	private static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
