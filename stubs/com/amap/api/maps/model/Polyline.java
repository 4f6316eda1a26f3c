// Stand-in for the AMap maps SDK's Polyline: a line overlay on an AMap until removed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final AMap map;
	/** Points, colour and width, as the map draws them. */
	public final List<LatLng> points;
	public final int color;
	public final float width;

	public Polyline(AMap map, PolylineOptions options) {
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
