// Stand-in for the AMap search SDK BusStep: one ride on a bus line. This routing server's paths have no walking legs, so getWalk() is null.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class BusStep implements Parcelable {
	private final RouteBusLineItem busLine;

	BusStep(RouteBusLineItem busLine) {
		this.busLine = busLine;
	}

	public RouteBusLineItem getBusLine() {
		return busLine;
	}

	public RouteBusWalkItem getWalk() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		busLine.writeToParcel(dest, flags);
	}

	public static final Creator<BusStep> CREATOR = new Creator<BusStep>() {
		@Override
		public BusStep createFromParcel(Parcel in) {
			return new BusStep(RouteBusLineItem.CREATOR.createFromParcel(in));
		}

		@Override
		public BusStep[] newArray(int size) {
			return new BusStep[size];
		}
	};
}
