// Stand-in for the Umeng analytics SDK's MobclickAgent: nothing is sent anywhere; each
// screen's resume/pause is only written to the log with the time spent on the screen.
package com.umeng.analytics;

import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final Map<Context, Long> RESUMED = new WeakHashMap<Context, Long>();

	public static void onResume(Context context) {
		RESUMED.put(context, System.currentTimeMillis());
	}

	public static void onPause(Context context) {
		Long start = RESUMED.remove(context);
		if (start != null) {
			Log.d("MobclickAgent", context.getClass().getSimpleName() + " "
					+ (System.currentTimeMillis() - start) + "ms");
		}
	}
}
