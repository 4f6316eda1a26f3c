// Stand-in for the Baidu push SDK's PushManager, which is not available here. There is no push
// service to bind to, so startWork answers as the service does after a bind: it broadcasts the
// service's receive action to the app's own package (see PushMessageReceiver) with a user id and a
// channel id worked out from the app's package and the api key. A missing api key fails the bind.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {

	/** loginType 0 means apiKey is the app's push API key. */
	public static void startWork(Context context, int loginType, String apiKey) {
		UUID id = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + apiKey).getBytes(StandardCharsets.UTF_8));
		Intent bind = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
		bind.putExtra("method", PushMessageReceiver.METHOD_BIND);
		bind.putExtra("error_code", apiKey == null || apiKey.isEmpty() ? 1 : 0);
		bind.putExtra("appid", apiKey);
		bind.putExtra("user_id", Long.toUnsignedString(id.getMostSignificantBits()));
		bind.putExtra("channel_id", Long.toUnsignedString(id.getLeastSignificantBits()));
		bind.putExtra("request_id", Long.toHexString(System.nanoTime()));
		context.sendBroadcast(bind);
	}
}
