// Stand-in for ShareSDK's entry class (the SDK can't be had): no sharing service, so start/stop have nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
