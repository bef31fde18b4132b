package com.branerix.mscm.utilities;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the session's cookies, name and value, for the app's process. The SOAP calls save the
 * request's cookies, apply the server's Set-Cookie values and hand the result back to JavaScript.
 */
public class CookieManagerUtility {

	private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

	private CookieManagerUtility() {
	}

	/**
	 * Replaces the held cookies with the name=value pairs of a Cookie header value such as
	 * "a=1; b=2".
	 */
	public static synchronized void saveSessionCookies(Context context, String cookieHeader) {
		cookies.clear();
		for (String pair : cookieHeader.split(";")) {
			put(pair);
		}
	}

	/**
	 * Sets the cookie that each Set-Cookie value names; attributes after its first ';' are
	 * ignored. A null list changes nothing.
	 */
	public static synchronized void updateSessionCookies(List<String> setCookieHeaders) {
		if (setCookieHeaders == null) {
			return;
		}
		for (String setCookie : setCookieHeaders) {
			put(setCookie.split(";", 2)[0]);
		}
	}

	/**
	 * The held cookies as one Cookie header value, in the order held; "" when none.
	 */
	public static synchronized String getCookies(Context context) {
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (header.length() > 0) {
				header.append("; ");
			}
			header.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return header.toString();
	}

	private static void put(String pair) {
		int equals = pair.indexOf('=');
		if (equals > 0) {
			cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
		}
	}
}
