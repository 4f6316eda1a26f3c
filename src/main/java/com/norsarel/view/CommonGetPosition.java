/*
 * Registers an AMap location listener through LocationManagerProxy and waits for the first
 * non-null AMapLocation. On that first fix it unregisters the listener, destroys the proxy and
 * passes latitude and longitude to the caller's ICallBack. The proxy is kept in a field so the
 * anonymous listener can reach it, and each getPosition call replaces it.
 */
package com.norsarel.view;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

/**
 * 取一次当前位置：定位成功后停止定位，在主线程回调经纬度
 */
public class CommonGetPosition {
	private Context context;
	private LocationManagerProxy lmp;

	public CommonGetPosition(Context context) {
		this.context = context;
	}

	public void getPosition(final ICallBack callBack) {
		lmp = LocationManagerProxy.getInstance(context);
		lmp.setGpsEnable(true);
		// The 1000 and 10 update settings matter little here, because the first usable fix ends
		// the request.
		lmp.requestLocationUpdates("lbs", 1000, 10, new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				// A null location keeps the listener registered, and it waits for the next update.
				if (location != null) {
					// removeUpdates is called before destory, so the listener is dropped while the
					// proxy still exists.
					lmp.removeUpdates(this);
					lmp.destory();
					callBack.getLatlng(location.getLatitude(), location.getLongitude());
				}
			}

			@Override
			public void onLocationChanged(Location location) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		});
	}

	public interface ICallBack {
		void getLatlng(double lat, double lng);
	}
}
