package com.norsarel.api;

import com.norsarel.util.httpclient;

import org.json.JSONObject;

/**
 * Asks the server for the newest app version: GET /api/version/version_get.php answers
 * {"versioncode":.., "desc":.., "url":..}.
 */
public class op_checkversion {

	/**
	 * @return [0] newest versionCode ("" when unknown), [1] what changed, [2] download address
	 */
	public static String[] getVersionInfo() {
		String[] info = { "", "", "" };
		try {
			String result = httpclient.requestByGet("http://203.0.113.10/api/version/version_get.php", 8);
			if (!result.equals("-8") && !result.equals("-9")) {
				JSONObject obj = new JSONObject(result);
				info[0] = obj.isNull("versioncode") ? "" : obj.getString("versioncode");
				info[1] = obj.isNull("desc") ? "" : obj.getString("desc");
				info[2] = obj.isNull("url") ? "" : obj.getString("url");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * The same check, asked for by the user on the about screen.
	 */
	public static String[] getVersionInfo_about() {
		return getVersionInfo();
	}
}
