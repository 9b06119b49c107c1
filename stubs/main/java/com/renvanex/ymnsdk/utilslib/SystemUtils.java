package com.renvanex.ymnsdk.utilslib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Replacement for the YMN SDK's system helper: a time as RFC 3339 text, e.g.
 * 2026-12-16T09:30:00+08:00.
 */
public class SystemUtils {

	public static String getRFC3339(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(time));
	}
}
