// Part of the AMap search SDK stand-in: what a drive step and a walk step share (instruction text, road, action, polyline).
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public abstract class RoadStep implements Parcelable {
	private final String instruction;
	private final String road;
	private final String action;
	private final List<LatLonPoint> polyline;

	RoadStep(String instruction, String road, String action, List<LatLonPoint> polyline) {
		this.instruction = instruction;
		this.road = road;
		this.action = action;
		this.polyline = polyline;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getRoad() {
		return road;
	}

	public String getAction() {
		return action;
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(instruction);
		dest.writeString(road);
		dest.writeString(action);
		dest.writeTypedList(polyline);
	}
}
