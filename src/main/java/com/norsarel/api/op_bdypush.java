package com.norsarel.api;

import com.norsarel.util.httpclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Links a logged-in user to the device's push registration.
 */
public class op_bdypush {

	/**
	 * POST /api/user/user_bdypush.php with the push channel_id and user_id, the device imei and the
	 * app's userid.
	 * @return the server's answer ("-8"/"-9" on a network error, "" when the request failed)
	 */
	public static String registBDY(String channelId, String pushUserId, String imei, String userid) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("channel_id", channelId);
		maps.put("user_id", pushUserId);
		maps.put("imei", imei);
		maps.put("userid", userid);
		try {
			return httpclient.requestByPost("http://203.0.113.10/api/user/user_bdypush.php", maps, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
