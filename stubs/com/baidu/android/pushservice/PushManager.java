// Stand-in for the Baidu push SDK's PushManager, which is not available here. There is no push
// service to bind to, so startWork registers nothing and no channel_id/user_id reaches the app;
// it only logs the request.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

	/** loginType 0 means apiKey is the app's push API key. */
	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i("PushManager", "startWork(" + loginType + ", " + apiKey + "): no push service in this build");
	}
}
