// Stand-in for the AMap search SDK RouteSearch, playing the routing server.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each query gets one straight path from start to target (one step whose polyline is those two points), its length by the
 * haversine formula and its time from a speed per mode, delivered to the listener on the main thread with code 0. Bus and
 * walk searches find no path (an empty list) when the ends are more than 100 km apart: AMap plans walks up to 100 km, and
 * a bus route stays within one city.
 */
public class RouteSearch {
	private static final double EARTH_RADIUS_M = 6371000;
	private static final double WALK_SPEED = 1.4;
	private static final double BUS_SPEED = 8;
	private static final double DRIVE_SPEED = 11;
	private static final double LOCAL_MAX_M = 100000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateBusRouteAsyn(BusRouteQuery query) {
		FromAndTo ft = query.fromAndTo;
		float distance = distance(ft);
		BusStep step = new BusStep(new RouteBusLineItem("直达公交(起点站--终点站)", "起点站", "终点站", 0, line(ft)));
		BusPath path = new BusPath(distance, 0, (long) (distance / BUS_SPEED), Collections.singletonList(step));
		final BusRouteResult result = new BusRouteResult(ft.from, ft.to,
				distance > LOCAL_MAX_M ? Collections.<BusPath>emptyList() : Collections.singletonList(path));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBusRouteSearched(result, 0);
			}
		});
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		FromAndTo ft = query.fromAndTo;
		float distance = distance(ft);
		DriveStep step = new DriveStep("直行" + Math.round(distance) + "米到达终点", "", "直行", line(ft));
		DrivePath path = new DrivePath(distance, (long) (distance / DRIVE_SPEED), Collections.singletonList(step));
		final DriveRouteResult result = new DriveRouteResult(ft.from, ft.to, Collections.singletonList(path));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDriveRouteSearched(result, 0);
			}
		});
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		FromAndTo ft = query.fromAndTo;
		float distance = distance(ft);
		WalkStep step = new WalkStep("步行" + Math.round(distance) + "米到达终点", "", "直行", line(ft));
		WalkPath path = new WalkPath(distance, (long) (distance / WALK_SPEED), Collections.singletonList(step));
		final WalkRouteResult result = new WalkRouteResult(ft.from, ft.to,
				distance > LOCAL_MAX_M ? Collections.<WalkPath>emptyList() : Collections.singletonList(path));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onWalkRouteSearched(result, 0);
			}
		});
	}

	private static List<LatLonPoint> line(FromAndTo ft) {
		return Arrays.asList(ft.from, ft.to);
	}

	/** Great-circle distance in metres (haversine formula). */
	private static float distance(FromAndTo ft) {
		double lat1 = Math.toRadians(ft.from.getLatitude());
		double lat2 = Math.toRadians(ft.to.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(ft.to.getLongitude() - ft.from.getLongitude());
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return (float) (2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a)));
	}

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int errorCode);

		void onDriveRouteSearched(DriveRouteResult result, int errorCode);

		void onWalkRouteSearched(WalkRouteResult result, int errorCode);
	}

	public static class FromAndTo {
		private final LatLonPoint from;
		private final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class BusRouteQuery {
		private final FromAndTo fromAndTo;

		/**
		 * mode, city and nightFlag are ignored here, unlike AMap's bus planning.
		 */
		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class DriveRouteQuery {
		private final FromAndTo fromAndTo;

		/**
		 * mode, passed-by points, avoid polygons and the avoided road are all ignored here, unlike
		 * AMap's routing.
		 */
		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class WalkRouteQuery {
		private final FromAndTo fromAndTo;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
		}
	}
}
