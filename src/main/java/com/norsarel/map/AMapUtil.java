/*
 * Static helpers for the map screens: converting map coordinates into search points, looking up a
 * street address for a point, checking whether a fixed app package is installed, guarding against
 * a map that isn't ready yet, and turning meters into display text.
 */
package com.norsarel.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.search.core.LatLonPoint;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 地图工具类
 */
public class AMapUtil {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private AMapUtil() {
	}

	public static LatLonPoint convertToLatLonPoint(LatLng latLng) {
		return new LatLonPoint(latLng.latitude, latLng.longitude);
	}

	/**
	 * 逆地理编码，耗时操作，需在子线程调用；失败返回null
	 */
	public static String getFromLatLng(Context context, LatLng latLng) {
		try {
			// Asks for at most one result. A null or empty list, or an address with no lines,
			// falls through to return null.
			List<Address> addresses = new Geocoder(context).getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
				return addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 是否安装了高德地图
	 */
	public static boolean isInstallerGDMap(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.autonavi.minimap", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package throws NameNotFoundException, and that is the only "not installed"
			// signal used here.
			return false;
		}
	}

	/**
	 * 地图是否可用，不可用时提示
	 */
	public static boolean checkReady(Context context, AMap aMap) {
		if (aMap == null) {
			ToastUtil.toastShort(context, R.string.map_not_ready);
			return false;
		}
		return true;
	}

	/**
	 * 距离(米)转为可读的文字：不足1公里显示米，否则显示公里(一位小数)
	 */
	public static String getFriendlyLength(int meters) {
		// Anything under 1000 is shown as whole meters, negatives included. For example, 999
		// becomes "999米".
		if (meters < 1000) {
			return meters + "米";
		}
		// Example: 1234 m gives 1.234, which the one-decimal pattern formats as "1.2", so the
		// result is "1.2公里".
		return new DecimalFormat("0.0").format(meters / 1000.0) + "公里";
	}
}
