// Stand-in for the AMap maps SDK's MyLocationStyle: how the map draws the "blue dot" of my location.
package com.amap.api.maps.model;

public class MyLocationStyle {
	/** The icon drawn at my location; null draws a plain dot in the stroke colour. */
	public BitmapDescriptor icon;
	public int strokeColor = 0xff3388ff;
	public float strokeWidth = 1;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
