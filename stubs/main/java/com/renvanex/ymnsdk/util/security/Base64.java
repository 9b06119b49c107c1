package com.renvanex.ymnsdk.util.security;

/**
 * Replacement for the YMN SDK's Base64: standard Base64 with padding, on java.util.Base64.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
