// Stand-in for the AMap maps SDK's SupportMapFragment: a support-v4 Fragment whose view is a plain
// map surface (see MapSurface) for the AMap it holds. Destroying it deactivates "my location".
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final AMap map = new AMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapSurface surface = new MapSurface(inflater.getContext(), map);
		map.attach(surface);
		return surface;
	}

	@Override
	public void onDestroy() {
		map.setMyLocationEnabled(false);
		super.onDestroy();
	}

	public AMap getMap() {
		return map;
	}
}
