// Stand-in for the AMap location SDK's manager. It reports what android's LocationManager has:
// provider "lbs" means the network provider plus GPS when enabled, and fixes come as AMapLocation
// on the main looper. Each getInstance() is its own proxy, so destory() ends only its own requests.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager manager;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	private List<String> providers(String provider, boolean gps) {
		List<String> names = new ArrayList<String>();
		if (LocationProviderProxy.AMapNetwork.equals(provider)) {
			names.add(LocationManager.NETWORK_PROVIDER);
			if (gps) {
				names.add(LocationManager.GPS_PROVIDER);
			}
		} else {
			names.add(provider);
		}
		names.retainAll(manager.getAllProviders());
		return names;
	}

	/** The newest last known fix of the provider(s) ("lbs": network or GPS), or null when android has none. */
	public AMapLocation getLastKnownLocation(String provider) {
		Location best = null;
		for (String name : providers(provider, true)) {
			Location fix = manager.getLastKnownLocation(name);
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		return best == null ? null : new AMapLocation(context, best);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		final LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(context, location));
			}

			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				listener.onStatusChanged(name, status, extras);
			}

			@Override
			public void onProviderEnabled(String name) {
				listener.onProviderEnabled(name);
			}

			@Override
			public void onProviderDisabled(String name) {
				listener.onProviderDisabled(name);
			}
		};
		requests.put(listener, relay);
		for (String name : providers(provider, gpsEnable)) {
			manager.requestLocationUpdates(name, minTime, minDistance, relay, Looper.getMainLooper());
		}
		// like the SDK, hand over the current fix first
		final AMapLocation last = getLastKnownLocation(provider);
		if (last != null) {
			main.post(new Runnable() {
				@Override
				public void run() {
					if (requests.get(listener) == relay) {
						listener.onLocationChanged(last);
					}
				}
			});
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener relay = requests.remove(listener);
		if (relay != null) {
			manager.removeUpdates(relay);
		}
	}

	public void destory() {
		for (LocationListener relay : requests.values()) {
			manager.removeUpdates(relay);
		}
		requests.clear();
	}
}
