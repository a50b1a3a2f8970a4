// Stand-in for the AMap search SDK DrivePath: a driving path.
package com.amap.api.services.route;

import android.os.Parcel;

import java.util.List;

/**
 * The SDK's DrivePath also reports its strategy and tolls, and this stub has neither.
 */
public class DrivePath extends Path<DriveStep> {
	DrivePath(float distance, long duration, List<DriveStep> steps) {
		super(distance, duration, steps);
	}

	public static final Creator<DrivePath> CREATOR = new Creator<DrivePath>() {
		@Override
		public DrivePath createFromParcel(Parcel in) {
			return new DrivePath(in.readFloat(), in.readLong(), in.createTypedArrayList(DriveStep.CREATOR));
		}

		@Override
		public DrivePath[] newArray(int size) {
			return new DrivePath[size];
		}
	};
}
