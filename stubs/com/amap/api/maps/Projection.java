// Stand-in for the AMap maps SDK's Projection: converts between LatLng and screen pixels of the map
// view with a Web Mercator projection around the camera target (256 px world at zoom 0).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
	private final double world, centerX, centerY;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		world = 256 * Math.pow(2, camera.zoom);
		centerX = x(camera.target.longitude);
		centerY = y(camera.target.latitude);
		this.width = width;
		this.height = height;
	}

	private double x(double lng) {
		return (lng + 180) / 360 * world;
	}

	private double y(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	public Point toScreenLocation(LatLng latLng) {
		return new Point((int) Math.round(x(latLng.longitude) - centerX + width / 2.0),
				(int) Math.round(y(latLng.latitude) - centerY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double px = point.x - width / 2.0 + centerX;
		double py = point.y - height / 2.0 + centerY;
		double lng = px / world * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
		return new LatLng(lat, lng);
	}
}
