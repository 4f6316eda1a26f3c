/*
 * Thin wrapper over one private SharedPreferences file, with defaults of "" and 0 for missing
 * keys.
 */
package com.norsarel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写一个偏好文件; 文件名为 null 或 "" 时用默认的用户信息文件 "userinfo"。
 */
public class SharedPreferencesUtils {

	private static final String DEFAULT_NAME = "userinfo";

	private SharedPreferences sp;

	public SharedPreferencesUtils(Context context, String name) {
		sp = context.getSharedPreferences(StringUtil.isEmpty(name) ? DEFAULT_NAME : name,
				Context.MODE_PRIVATE);
	}

	// 没有时返回 ""
	public String loadStringSharedPreference(String key) {
		return sp.getString(key, "");
	}

	public int loadIntSharedPreference(String key) {
		return sp.getInt(key, 0);
	}

	public void saveSharedPreferences(String key, String value) {
		// commit writes synchronously, so each save blocks the calling thread until the file is
		// written.
		sp.edit().putString(key, value).commit();
	}

	public void saveSharedPreferences(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}
}
