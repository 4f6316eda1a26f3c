/*
 * Connectivity checks built on one helper that returns the active network only when it is
 * connected.
 */
package com.norsarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	private static NetworkInfo active(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as none, so getAPNType gives -1
		// for it.
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isNetworkConnected(Context context) {
		return active(context) != null;
	}

	// 当前网络类型(ConnectivityManager.TYPE_*),无网络为 -1
	public static int getAPNType(Context context) {
		NetworkInfo info = active(context);
		return info == null ? -1 : info.getType();
	}

	// 同 getAPNType,以字符串返回,无网络为 "-1"
	public static String getConnectedType(Context context) {
		return String.valueOf(getAPNType(context));
	}
}
