/*
 * Draws one route on the map and lets the user step through it. addMarkerLine adds a start marker,
 * one marker per step at the step's first point, an end marker, and a single polyline joined from
 * every step's shape points. It then centers and zooms the camera on the box those points span.
 * The step markers and the end marker also go into popMarkers, which showPrePopInfo and
 * showNextPopInfo walk through by index to open each info window. removeFormMap takes everything
 * off the map and resets the index.
 */
package com.norsarel.map;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.route.Route;
import com.amap.api.search.route.Segment;
import com.norsarel.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 在地图上画出一条路线：起点、终点、每一步的标记和连线，并可逐步查看
 */
public class RouteOverlay {
	private AMap aMap;
	private Route route;
	/**
	 * Every marker this overlay added, kept so that removeFormMap can delete all of them.
	 */
	private List<Marker> markers = new ArrayList<Marker>();
	// 可逐步查看的标记：各步骤，最后是终点
	private List<Marker> popMarkers = new ArrayList<Marker>();
	private Polyline polyline;
	// 当前查看的标记下标，-1表示还未开始
	private int index = -1;

	public RouteOverlay(Context context, AMap aMap, Route route) {
		this.aMap = aMap;
		this.route = route;
	}

	public void addMarkerLine() {
		LatLng start = toLatLng(route.getStartPos());
		LatLng end = toLatLng(route.getTargetPos());
		markers.add(aMap.addMarker(new MarkerOptions().position(start).title("起点")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.start))));
		// The icon and the verb in each step's snippet both depend on the route mode: bus,
		// driving, or anything else treated as walking.
		int icon = route.getMode() == Route.BusDefault ? R.drawable.bus
				: route.getMode() == Route.DrivingDefault ? R.drawable.car : R.drawable.man;
		String way = route.getMode() == Route.BusDefault ? "乘车" : route.getMode() == Route.DrivingDefault ? "驾车" : "步行";
		PolylineOptions line = new PolylineOptions().color(Color.rgb(51, 136, 255)).width(8);
		// The bounding box starts as the start point and widens with each step shape point in the
		// loop below.
		double minLat = start.latitude, maxLat = start.latitude, minLng = start.longitude, maxLng = start.longitude;
		for (int i = 0; i < route.getStepCount(); i++) {
			Segment step = route.getStep(i);
			Marker marker = aMap.addMarker(new MarkerOptions().position(toLatLng(step.getFirstPoint()))
					.title("第" + (i + 1) + "步").snippet(way + AMapUtil.getFriendlyLength(step.getLength()))
					.icon(BitmapDescriptorFactory.fromResource(icon)));
			markers.add(marker);
			popMarkers.add(marker);
			for (LatLonPoint point : step.getShapes()) {
				line.add(toLatLng(point));
				minLat = Math.min(minLat, point.getLatitude());
				maxLat = Math.max(maxLat, point.getLatitude());
				minLng = Math.min(minLng, point.getLongitude());
				maxLng = Math.max(maxLng, point.getLongitude());
			}
		}
		Marker endMarker = aMap.addMarker(new MarkerOptions().position(end).title("终点")
				.snippet("全程" + AMapUtil.getFriendlyLength(route.getLength()))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
		markers.add(endMarker);
		popMarkers.add(endMarker);
		polyline = aMap.addPolyline(line);
		// 让整条路线显示在地图中
		double span = Math.max(Math.max(maxLat - minLat, maxLng - minLng), 0.0001);
		// Zoom is log2(360 / span), clamped to the range 3..18. Example: a span of 0.0225 degrees
		// gives log2(16000) ≈ 13.97.
		float zoom = (float) Math.max(3, Math.min(18, Math.log(360 / span) / Math.log(2)));
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), zoom));
	}

	public void removeFormMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
		popMarkers.clear();
		if (polyline != null) {
			polyline.remove();
			polyline = null;
		}
		// Resets stepping so that, once the route is added again, showNextPopInfo begins at the
		// first marker.
		index = -1;
	}

	/**
	 * 显示上一步的信息窗口
	 * @return 前面是否还有步骤
	 */
	public boolean showPrePopInfo() {
		// At index 0 or -1 nothing moves. The result is true only while an earlier marker is still
		// available.
		if (index > 0) {
			index--;
			showPopInfo();
		}
		return index > 0;
	}

	/**
	 * 显示下一步的信息窗口
	 * @return 后面是否还有步骤
	 */
	public boolean showNextPopInfo() {
		// From -1, the first call opens the first step, or the end marker when the route has no
		// steps. It returns false once the end marker is showing, and also when nothing has been
		// added yet.
		if (index < popMarkers.size() - 1) {
			index++;
			showPopInfo();
		}
		return index < popMarkers.size() - 1;
	}

	private void showPopInfo() {
		Marker marker = popMarkers.get(index);
		marker.showInfoWindow();
		// Recenters the camera on the marker while keeping the current zoom level.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), aMap.getCameraPosition().zoom));
	}

	private static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}
}
