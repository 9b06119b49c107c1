package com.renvanex.ymnsdk.utilslib.cache;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Replacement for the YMN SDK's file helper: the external storage ("SD card") members the project
 * calls.
 */
public class FileUtils {

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDCardBaseDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static byte[] loadFileFromSDCard(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}
}
