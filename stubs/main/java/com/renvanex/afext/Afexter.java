package com.renvanex.afext;

import java.util.zip.ZipFile;

/**
 * Replacement for the channel reader: the channel is the comment written into the APK's zip
 * file, null when there is none or the APK can't be read.
 */
public class Afexter {

	public static String readChannel(String apkPath) {
		try (ZipFile apk = new ZipFile(apkPath)) {
			String comment = apk.getComment();
			return comment == null || comment.isEmpty() ? null : comment;
		} catch (Exception e) {
			return null;
		}
	}
}
