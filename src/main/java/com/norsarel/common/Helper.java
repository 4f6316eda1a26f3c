/*
 * Tells whether a network connection is available by asking NetworkUtil.
 */
package com.norsarel.common;

import android.content.Context;

import com.norsarel.util.NetworkUtil;

public class Helper {

	// 是否有可用网络
	public static boolean checkConnection(Context context) {
		return NetworkUtil.isNetworkConnected(context);
	}
}
