// Stand-in for the AMap search SDK RouteBusWalkItem: the walking leg of a bus step. The stand-in routing server makes none (BusStep.getWalk() is null).
package com.amap.api.services.route;

public class RouteBusWalkItem {
	public float getDistance() {
		return 0;
	}
}
