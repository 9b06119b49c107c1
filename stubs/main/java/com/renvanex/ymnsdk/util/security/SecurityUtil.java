package com.renvanex.ymnsdk.util.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Replacement for the YMN SDK's security helper: URL encoding in UTF-8.
 */
public class SecurityUtil {
	private static final SecurityUtil instance = new SecurityUtil();

	public static SecurityUtil getInstance() {
		return instance;
	}

	public String urlEncode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}
}
