/*
 * Stand-in for MapsWithMe's API library, which is not served here: MapsWithMe is another app on
 * the phone. A point to show on its map.
 */
package com.mapswithme.maps.api;

public class MWMPoint {
	final double lat, lon;
	final String name, id;

	public MWMPoint(double lat, double lon, String name, String id) {
		this.lat = lat;
		this.lon = lon;
		this.name = name;
		this.id = id;
	}
}
