/*
 * Resolves a device id and keeps copies of it in shared preferences and in a hidden file under the
 * external-storage base directory. getDeviceIdV2 looks in preferences, then in the file, and falls
 * back to the library DeviceInfo id. It then writes the chosen id back to both places. getDeviceId
 * skips both stored copies. Storage errors are silently swallowed throughout.
 */
package com.renvanex.base.support;

import android.content.Context;
import android.text.TextUtils;

import com.renvanex.base.util.ResourceUtil;
import com.renvanex.ymnsdk.utilslib.cache.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

public class DeviceInfoManager {

	
	private final static String SAVE_DEVICE_ID_SP_PATH = "pref.deviceid.key.bf";
	private final static String SAVE_DEVICE_ID_BFFILE_PATH = ".tidbf";
	
	public static String getDeviceId(Context context) {
		return com.renvanex.ymnsdk.utilslib.device.DeviceInfo.getInstance().getDeviceId();
	}
	
	/**
	 * A stored preference value wins, so the library id is used only when neither preferences nor
	 * the file yield a non-empty string.
	 */
	public static String getDeviceIdV2(Context context) {
		String deviceId = getBfDataLocal(context);
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = com.renvanex.ymnsdk.utilslib.device.DeviceInfo.getInstance().getDeviceId();
		}
		//设备id保存到sp中
		saveDeviceidFromBfdataSp(context, deviceId);
		//设备id保到到文件中
		saveBfDataLocal(deviceId);
		
		return deviceId;
	}
	
	//=================tidbf
	/**获取保存在本地的设备id*/
	private static String getBfDataLocal(Context context ){
		String deviceId = getDeviceidFromBfdataSp(context);
		if (TextUtils.isEmpty(deviceId)) {
			try {
				// If the read throws, deviceId keeps the preference result. Bytes are decoded with
				// the platform default charset.
				deviceId = new String(FileUtils.loadFileFromSDCard(FileUtils.getSDCardBaseDir() + File.separator + SAVE_DEVICE_ID_BFFILE_PATH));
			} catch (Exception e) {
			}
		}
		return deviceId; 
	}
	
	/**从sp中获取设备id*/
	private static String getDeviceidFromBfdataSp(Context context) {
		return ResourceUtil.getPreferences(context, SAVE_DEVICE_ID_SP_PATH);
	}
	
	private static void saveDeviceidFromBfdataSp(Context context, String deviceId) {
		try {
			ResourceUtil.savePreferences(context, SAVE_DEVICE_ID_SP_PATH, deviceId);
		} catch (Exception e) {
		}
	}

	/** 设备id保存到SD卡文件中*/
	private static void saveBfDataLocal(String bfId) {
		// Without mounted storage the file copy is skipped, but the preference copy has already
		// been written.
		if (FileUtils.isSDCardMounted()) {
			try {
				writeTidbfFile(FileUtils.getSDCardBaseDir() + File.separator + SAVE_DEVICE_ID_BFFILE_PATH, bfId);
			} catch (Exception e) {
			}
		}
	}

	/**写入bf文件*/
	private static synchronized void writeTidbfFile(String fileName, String deviceid) {
		try {
			File file = new File(fileName);
			// The file is rewritten only when it is missing or holds another id.
			if (!file.exists() || !deviceid.equals(new String(FileUtils.loadFileFromSDCard(fileName)))) {
				// Creates the hidden file's parent directories before the file is opened.
				new File(file.getParent()).mkdirs();
				FileOutputStream bos = new FileOutputStream(file);
				try {
					// Encodes with the default charset, matching the decoding used when the file
					// is read.
					bos.write(deviceid.getBytes());
				} finally {
					bos.close();
				}
			}
		} catch (Exception e) {

		}
	} 
}
