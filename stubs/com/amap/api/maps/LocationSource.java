// Stand-in for the AMap maps SDK's LocationSource: the app's provider of "my location" fixes,
// activated by AMap.setMyLocationEnabled(true).
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
