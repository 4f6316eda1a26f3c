package com.norsarel.util;

/**
 * Sends the app's fixed API addresses to the server named by the system
 * property norsarel.server (such as http://127.0.0.1:8080), keeping path and
 * query. Unset, every address stays as written.
 */
public class ServerAddress {
	private static final String FIXED = "http://203.0.113.";

	public static String route(String url) {
		String base = System.getProperty("norsarel.server");
		if (base == null || base.length() == 0 || url == null || !url.startsWith(FIXED)) {
			return url;
		}
		int slash = url.indexOf('/', FIXED.length());
		String rest = slash < 0 ? "" : url.substring(slash);
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + rest;
	}
}
