package com.norsarel.push;

import android.content.Context;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushMessageReceiver;

/**
 * Receives the push service's bind and keeps its user_id and channel_id, which UserLogin sends to the server.
 */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		if (errorCode == 0) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", userId)
					.putString("channel_id", channelId).commit();
		}
	}
}
