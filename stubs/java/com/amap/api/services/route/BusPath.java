// Stand-in for the AMap search SDK BusPath: a bus path, which also knows its walking length in metres.
package com.amap.api.services.route;

import android.os.Parcel;

import java.util.List;

/**
 * Only the total and walking lengths are kept, while the SDK's BusPath also reports bus distance,
 * cost and a night-bus flag.
 */
public class BusPath extends Path<BusStep> {
	private final float walkDistance;

	BusPath(float distance, float walkDistance, long duration, List<BusStep> steps) {
		super(distance, duration, steps);
		this.walkDistance = walkDistance;
	}

	public float getWalkDistance() {
		return walkDistance;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeFloat(walkDistance);
	}

	public static final Creator<BusPath> CREATOR = new Creator<BusPath>() {
		@Override
		public BusPath createFromParcel(Parcel in) {
			float distance = in.readFloat();
			long duration = in.readLong();
			List<BusStep> steps = in.createTypedArrayList(BusStep.CREATOR);
			return new BusPath(distance, in.readFloat(), duration, steps);
		}

		@Override
		public BusPath[] newArray(int size) {
			return new BusPath[size];
		}
	};
}
