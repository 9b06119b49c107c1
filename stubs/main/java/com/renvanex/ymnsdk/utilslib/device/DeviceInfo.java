package com.renvanex.ymnsdk.utilslib.device;

import java.util.UUID;

/**
 * Replacement for the YMN SDK's device id: a random id made once and kept for the process.
 */
public class DeviceInfo {
	private static final DeviceInfo instance = new DeviceInfo();
	private final String deviceId = UUID.randomUUID().toString().replace("-", "");

	public static DeviceInfo getInstance() {
		return instance;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
