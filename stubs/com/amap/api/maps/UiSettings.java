// Stand-in for the AMap maps SDK's UiSettings: switches for the map's controls and gestures
// (the stand-in map has no controls and no rotation, so they are only kept).
package com.amap.api.maps;

public class UiSettings {
	boolean compassEnabled;
	boolean rotateGesturesEnabled = true;
	boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
