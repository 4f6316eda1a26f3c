/*
 * Performs synchronous GET or form-encoded POST requests and returns the body decoded as UTF-8.
 * Both public methods funnel into request, which routes the URL through ServerAddress.route,
 * percent-escapes it with escape, and switches to POST only when a non-null form string is given,
 * so a null form means GET. The timeout is given in seconds and applied to both connecting and
 * reading.
 */
package com.norsarel.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步HTTP请求(在子线程调用)。返回响应体,"-8" 请求失败/无网络,"-9" 超时。
 */
public class httpclient {

	public static String requestByGet(String url, int timeoutSec) {
		// Passing a null form makes request issue a plain GET.
		return request(url, null, timeoutSec);
	}

	// params 为 null 时发送空表单
	public static String requestByPost(String url, Map<String, String> params, int timeoutSec) {
		StringBuilder form = new StringBuilder();
		try {
			// An empty string, unlike null, still makes request use POST, with a zero-length body.
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					// Keys and values are URL-encoded as UTF-8 and joined as k=v pairs separated
					// by '&'; a null value yields just "k=", so {a:"x y", b:null} gives
					// "a=x+y&b=".
					form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
					if (e.getValue() != null) {
						form.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					}
				}
			}
		} catch (Exception e) {
			// URLEncoder.encode with a charset name can throw only for an unsupported charset;
			// that case is mapped to the generic failure code.
			return "-8";
		}
		return request(url, form.toString(), timeoutSec);
	}

	// 像浏览器一样转义 URL 中不允许原样出现的字符(如 bzone=12| 的 "|"、空格、中文),已转义的 %XX 不变
	private static String escape(String url) throws Exception {
		StringBuilder out = new StringBuilder();
		// The loop steps by code point rather than by char, so a supplementary character is
		// escaped as one unit of four UTF-8 bytes instead of as two lone surrogates.
		for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
			int c = url.codePointAt(i);
			// This escapes control characters, space, everything above '~' and the listed
			// punctuation; for example, " " becomes "%20" and "|" becomes "%7C".
			if (c > 0x7e || c <= 0x20 || " \"<>\\^`{|}".indexOf(c) >= 0) {
				for (byte b : new String(Character.toChars(c)).getBytes("UTF-8")) {
					// b & 0xff turns the signed byte into the range 0..255, so the format gives
					// two hex digits; for example, byte -28 becomes "E4".
					out.append('%').append(String.format("%02X", b & 0xff));
				}
			} else {
				out.appendCodePoint(c);
			}
		}
		return out.toString();
	}

	private static String request(String url, String form, int timeoutSec) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(escape(ServerAddress.route(url))).openConnection();
			// The seconds are converted to milliseconds; for HttpURLConnection a value of 0 means
			// no timeout.
			conn.setConnectTimeout(timeoutSec * 1000);
			conn.setReadTimeout(timeoutSec * 1000);
			if (form != null) {
				byte[] body = form.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length streaming sends Content-Length from the encoded byte count rather
				// than the string length, so multi-byte characters are counted correctly.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-8";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (SocketTimeoutException e) {
			return "-9";
		} catch (Exception e) {
			return "-8";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
