// Stand-in for the AMap location SDK's provider names; "lbs" is the hybrid network/GPS provider.
package com.amap.api.location;

public class LocationProviderProxy {
	public static final String AMapNetwork = "lbs";
}
