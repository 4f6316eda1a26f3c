// Stand-in for the AMap search SDK's Route. The SDK asks AMap's routing server, which can't be had
// here, so calculateRoute plans offline: one route of one step, the straight line from start to
// target, with its great-circle length, for any mode (bus, drive or walk); points outside the
// server's coverage (China) fail with an AMapException, as the server answers.
package com.amap.api.search.route;

import android.content.Context;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Route {
	public static final int BusDefault = 0;
	public static final int DrivingDefault = 10;
	public static final int WalkDefault = 23;

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	private final int mode;
	private final List<Segment> steps = new ArrayList<Segment>();

	private Route(int mode) {
		this.mode = mode;
	}

	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws AMapException {
		if (fromAndTo == null || fromAndTo.from == null || fromAndTo.to == null) {
			throw new AMapException("起点或终点无效");
		}
		if (!served(fromAndTo.from) || !served(fromAndTo.to)) {
			throw new AMapException("起点或终点不在服务范围内");
		}
		Route route = new Route(mode);
		route.steps.add(new Segment(new LatLonPoint[] { fromAndTo.from, fromAndTo.to },
				distance(fromAndTo.from, fromAndTo.to)));
		List<Route> routes = new ArrayList<Route>();
		routes.add(route);
		return routes;
	}

	/** Like the routing server, plans only within its coverage (China, roughly its bounding box). */
	private static boolean served(LatLonPoint p) {
		return p.getLatitude() >= 3.8 && p.getLatitude() <= 53.6 && p.getLongitude() >= 73.5 && p.getLongitude() <= 135.1;
	}

	private static int distance(LatLonPoint a, LatLonPoint b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
				* Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	public int getMode() {
		return mode;
	}

	public int getStepCount() {
		return steps.size();
	}

	public Segment getStep(int index) {
		return steps.get(index);
	}

	public LatLonPoint getStartPos() {
		return steps.get(0).getFirstPoint();
	}

	public LatLonPoint getTargetPos() {
		return steps.get(steps.size() - 1).getLastPoint();
	}

	/** Metres, all steps together. */
	public int getLength() {
		int length = 0;
		for (Segment step : steps) {
			length += step.getLength();
		}
		return length;
	}

	public String getOverview() {
		return (mode == BusDefault ? "公交" : mode == DrivingDefault ? "自驾" : "步行") + "：起点直达终点";
	}
}
