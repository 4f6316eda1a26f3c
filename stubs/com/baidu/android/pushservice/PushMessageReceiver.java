// Stand-in for the Baidu push SDK's receiver base class, which is not available here: the app's
// receiver extends it, and it turns the bind result PushManager.startWork broadcasts into onBind.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String METHOD_BIND = "method_bind";

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction()) && METHOD_BIND.equals(intent.getStringExtra("method")))
			onBind(context, intent.getIntExtra("error_code", 1), intent.getStringExtra("appid"),
					intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"), intent.getStringExtra("request_id"));
	}

	/** The service's answer to startWork; errorCode 0 means bound. */
	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);
}
