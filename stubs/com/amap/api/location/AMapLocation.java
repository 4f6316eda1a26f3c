// Stand-in for the AMap location SDK's fix: a copy of an android Location whose extras carry
// "desc", the address text of the point (from android's Geocoder when it has one).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

public class AMapLocation extends Location {

	AMapLocation(Context context, Location fix) {
		super(fix);
		Bundle extras = fix.getExtras() != null ? new Bundle(fix.getExtras()) : new Bundle();
		if (!extras.containsKey("desc") && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(getLatitude(), getLongitude(), 1);
				if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
					extras.putString("desc", found.get(0).getAddressLine(0));
				}
			} catch (IOException e) {
				// no address for this fix
			}
		}
		setExtras(extras);
	}
}
