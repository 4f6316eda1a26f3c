/*
 * String, time and device helpers that return fallbacks ("", 0, the input) instead of throwing,
 * except TimeLeft.
 */
package com.norsarel.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.os.Build;

public class StringUtil {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// null、空白串和 JSON 的 "null" 都算空
	public static boolean isNullOrEmpty(String str) {
		// The "null" check does not trim, so " null" is not treated as empty.
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	public static boolean isEmpty(String str) {
		// Unlike isNullOrEmpty, " " and "null" count as non-empty here.
		return str == null || str.length() == 0;
	}

	public static boolean contains(String str, String sub) {
		return str != null && sub != null && str.contains(sub);
	}

	// null 转为 ""
	public static String getString(String str) {
		return str == null ? "" : str;
	}

	public static int toInt(String str) {
		try {
			// null, blank, decimal and out-of-range input all return 0; for example "12.5" gives
			// 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// 去掉空格、制表符和换行
	public static String replaceBlank(String str) {
		return str == null ? "" : str.replaceAll("\\s", "");
	}

	// 大陆11位手机号
	public static boolean isPhoneNumber(String mobile) {
		// Requires exactly 11 digits starting with 13 to 19, so "+8613812345678" fails.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isMobile(String mobile) {
		return isPhoneNumber(mobile);
	}

	// 13812345678 -> 138****5678
	public static String phoneNumb_show(String mobile) {
		// Any value that is not 11 characters long, null included, is returned unchanged.
		if (mobile == null || mobile.length() != 11) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}

	// 32位小写MD5
	public static String tomd5(String str) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Masking with 0xff stops negative bytes from sign-extending, so a byte of 0xA0
				// prints as a0 and each byte gives exactly two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// 应用的 versionCode
	public static String packVersion(Context context) {
		try {
			return String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "";
		}
	}

	public static int sdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String gettimenow() {
		// Makes a new SimpleDateFormat on each call; SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date());
	}

	// "yyyy-MM-dd HH:mm:ss" -> 刚刚 / x分钟前 / x小时前 / x天前 / 日期; 不能解析时原样返回
	public static String friendly_time(String time) {
		Date date;
		try {
			date = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).parse(time);
		} catch (Exception e) {
			return time;
		}
		// diff is in seconds: 7200 gives 2小时前 and 90000 gives 1天前. A future time gives a negative
		// diff and so 刚刚.
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		} else if (diff < 86400 * 30) {
			return diff / 86400 + "天前";
		}
		// A time 30 days old or older shows only its date.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	// 距上次时间(毫秒)满 hours 小时还剩多少毫秒: [0] 剩余毫秒,<=0 表示已到
	public static String[] TimeLeft(float hours, String lastMillis) {
		// hours=2 with a last time 30 minutes ago leaves 7200000-1800000=5400000 ms; a non-numeric
		// lastMillis throws NumberFormatException.
		long left = (long) (hours * 3600 * 1000) - (System.currentTimeMillis() - Long.parseLong(lastMillis));
		return new String[] { String.valueOf(left) };
	}
}
