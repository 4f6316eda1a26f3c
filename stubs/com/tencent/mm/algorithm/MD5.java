// Stand-in for the WeChat SDK's MD5 helper: the MD5 of the bytes as a lower-case hex string.
package com.tencent.mm.algorithm;

import java.security.MessageDigest;

public final class MD5 {

	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			StringBuilder sb = new StringBuilder(md.length * 2);
			for (byte b : md) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
