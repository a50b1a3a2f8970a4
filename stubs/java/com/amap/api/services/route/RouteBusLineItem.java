// Stand-in for the AMap search SDK RouteBusLineItem: the bus line ridden in a bus step, its stops and its polyline.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Only the number of stops passed is kept, not the SDK's getPassStations list, and this class does
 * not extend BusLineItem as the SDK's does.
 */
public class RouteBusLineItem implements Parcelable {
	private final String busLineName;
	private final BusStationItem departureBusStation;
	private final BusStationItem arrivalBusStation;
	private final int passStationNum;
	private final List<LatLonPoint> polyline;

	RouteBusLineItem(String busLineName, String departure, String arrival, int passStationNum,
			List<LatLonPoint> polyline) {
		this.busLineName = busLineName;
		// Each stop here carries only a name, while the SDK's BusStationItem also has an id and a
		// position.
		this.departureBusStation = new BusStationItem(departure);
		this.arrivalBusStation = new BusStationItem(arrival);
		this.passStationNum = passStationNum;
		this.polyline = polyline;
	}

	public String getBusLineName() {
		return busLineName;
	}

	public BusStationItem getDepartureBusStation() {
		return departureBusStation;
	}

	public BusStationItem getArrivalBusStation() {
		return arrivalBusStation;
	}

	public int getPassStationNum() {
		return passStationNum;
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
		dest.writeString(busLineName);
		dest.writeString(departureBusStation.getBusStationName());
		dest.writeString(arrivalBusStation.getBusStationName());
		dest.writeInt(passStationNum);
		dest.writeTypedList(polyline);
	}

	public static final Creator<RouteBusLineItem> CREATOR = new Creator<RouteBusLineItem>() {
		@Override
		public RouteBusLineItem createFromParcel(Parcel in) {
			return new RouteBusLineItem(in.readString(), in.readString(), in.readString(), in.readInt(),
					in.createTypedArrayList(LatLonPoint.CREATOR));
		}

		@Override
		public RouteBusLineItem[] newArray(int size) {
			return new RouteBusLineItem[size];
		}
	};
}
