// Stand-in for the AMap search SDK DriveStep: one step of a driving path (road, action, instruction text and its polyline).
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep implements Parcelable {
	private final String instruction;
	private final String road;
	private final String action;
	private final List<LatLonPoint> polyline;

	DriveStep(String instruction, String road, String action, List<LatLonPoint> polyline) {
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

	public static final Creator<DriveStep> CREATOR = new Creator<DriveStep>() {
		@Override
		public DriveStep createFromParcel(Parcel in) {
			return new DriveStep(in.readString(), in.readString(), in.readString(),
					in.createTypedArrayList(LatLonPoint.CREATOR));
		}

		@Override
		public DriveStep[] newArray(int size) {
			return new DriveStep[size];
		}
	};
}
