package com.norsarel.map;

import com.amap.api.search.route.Route;

import java.util.List;

/**
 * 地图页面间传递的路线
 */
public class Constants {
	/** 公交方案列表，地图页写入，BusRoutesActivity读取 */
	public static List<Route> bus_route;
	/** 选中的公交方案，BusRoutesActivity写入，BusRouteMap读取 */
	public static Route currentRoute;
}
