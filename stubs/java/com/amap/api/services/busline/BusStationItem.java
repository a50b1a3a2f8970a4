// Stand-in for the AMap search SDK BusStationItem: a bus stop of a route's bus line, known by its name.
package com.amap.api.services.busline;

public class BusStationItem {
	private final String busStationName;

	public BusStationItem(String busStationName) {
		this.busStationName = busStationName;
	}

	public String getBusStationName() {
		return busStationName;
	}
}
