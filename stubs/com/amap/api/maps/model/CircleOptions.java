// Stand-in for the AMap maps SDK's CircleOptions: stroke colour and width of a circle overlay.
package com.amap.api.maps.model;

public class CircleOptions {
	int strokeColor;
	float strokeWidth;

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
