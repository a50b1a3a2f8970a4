// Stand-in for the AMap search SDK DriveStep: one step of a driving path.
package com.amap.api.services.route;

import android.os.Parcel;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Steps here carry no distance, duration, tolls or orientation, unlike the SDK's DriveStep.
 */
public class DriveStep extends RoadStep {
	DriveStep(String instruction, String road, String action, List<LatLonPoint> polyline) {
		super(instruction, road, action, polyline);
	}

	public static final Creator<DriveStep> CREATOR = new Creator<DriveStep>() {
		@Override
		public DriveStep createFromParcel(Parcel in) {
			return new DriveStep(in.readString(), in.readString(), in.readString(), in.createTypedArrayList(LatLonPoint.CREATOR));
		}

		@Override
		public DriveStep[] newArray(int size) {
			return new DriveStep[size];
		}
	};
}
