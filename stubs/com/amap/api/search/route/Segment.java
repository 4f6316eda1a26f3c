// Stand-in for the AMap search SDK's route Segment: one step of a Route, a line through its points.
package com.amap.api.search.route;

import com.amap.api.search.core.LatLonPoint;

public class Segment {
	private final LatLonPoint[] shapes;
	private final int length;

	Segment(LatLonPoint[] shapes, int length) {
		this.shapes = shapes;
		this.length = length;
	}

	public LatLonPoint[] getShapes() {
		return shapes;
	}

	public LatLonPoint getFirstPoint() {
		return shapes[0];
	}

	public LatLonPoint getLastPoint() {
		return shapes[shapes.length - 1];
	}

	/** Metres. */
	public int getLength() {
		return length;
	}
}
