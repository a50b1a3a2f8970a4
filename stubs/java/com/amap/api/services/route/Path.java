// Stand-in for the AMap search SDK Path: what every path shares, its length in metres, time in seconds and steps.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class Path<S extends Parcelable> implements Parcelable {
	private final float distance;
	private final long duration;
	private final List<S> steps;

	Path(float distance, long duration, List<S> steps) {
		this.distance = distance;
		this.duration = duration;
		this.steps = steps;
	}

	public float getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}

	public List<S> getSteps() {
		return steps;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(distance);
		dest.writeLong(duration);
		dest.writeTypedList(steps);
	}
}
