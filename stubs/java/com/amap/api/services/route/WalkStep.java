// Stand-in for the AMap search SDK WalkStep: one step of a walking path.
package com.amap.api.services.route;

import android.os.Parcel;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkStep extends RoadStep {
	WalkStep(String instruction, String road, String action, List<LatLonPoint> polyline) {
		super(instruction, road, action, polyline);
	}

	public static final Creator<WalkStep> CREATOR = new Creator<WalkStep>() {
		@Override
		public WalkStep createFromParcel(Parcel in) {
			return new WalkStep(in.readString(), in.readString(), in.readString(), in.createTypedArrayList(LatLonPoint.CREATOR));
		}

		@Override
		public WalkStep[] newArray(int size) {
			return new WalkStep[size];
		}
	};
}
