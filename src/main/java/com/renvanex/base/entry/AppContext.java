/*
 * Gathers the running app's identity and configuration into one object, to be serialized with a
 * DataPacker. The constructor reads the package name, version, install time and AndroidManifest
 * meta-data, then replaces missing values with defaults. The channel comes from the APK file
 * itself when Afexter yields one, else from meta-data. Setters change fields later, and some of
 * them log the current values in debug builds. messagePack and getPackSize must list the same
 * fourteen values in the same order.
 */
package com.renvanex.base.entry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.renvanex.afext.Afexter;
import com.renvanex.base.support.DataPackable;
import com.renvanex.base.support.DataPacker;

import java.io.IOException;

public class AppContext implements DataPackable {
	private static final String TAG = "AppContext";

	private static final String KEY_APP_ID = "TD_APP_ID";
	private static final String KEY_CHANNEL_ID = "TD_CHANNEL_ID";
	private static final String KEY_OS_TYPE = "TD_CLIENT_TYPE";
	private static final String KEY_PACKAGE_ID = "TD_CP_PACKAGE_ID";
	private static final String KEY_CHANNEL_PLATFORM = "TD_CP_CHANNEL_PLATFORM";
	private static final String KEY_GROUP_ID = "TD_GROUP_ID";
	private static final String KEY_AREA_ID = "TD_AREA_ID";
	private static final String KEY_PRODUCT_ID = "TD_PRODUCT_ID";
	private static final String KEY_BFDATA_REQUEST_KEY = "BFDATA_REQUEST_KEY";
	private static final String KEY_BFDATA_REQUEST_SECRET = "BFDATA_REQUEST_SECRET";
	private String pkgName;
	// 版本名称
	private String verName;
	// 版本号
	private String verCode;
	/**
	 * Stays 0 until update() is called, and is packed as whatever value it holds then.
	 */
	private long launchTime;
	// Analytics版本号
	private static final String sdkVersion = "Android_BFAnalyticsData_V4.0.0";
	// 渠道号
	private String channelId;
	private boolean isCracked;
	// 安装包首次安装时间
	private long firstInstallTime;
	// 初次购买时间
	private long purchaseTime;
	// App Store Id
	private long appStoreId;
	// 元数据读出来的值
	private String appId;
	private String groupId;
	private String osType;
	private String packageId;
	private String channelPlatform;
	// 区服ID
	private String areaId = "1";
	// 产品编号
	private String productId;
	
	private String requestKey;
	private String requestSecret;

	/**
	 * check must run after init, so that anything init could not read gets a default; for example
	 * a manifest without TD_GROUP_ID leaves groupId as "0".
	 */
	public AppContext(Context context) {
		init(context);
		check();
	}

	/**
	 * 从AndroidManifest中获取特定的值
	 * 
	 * @param context
	 *            上下文对象
	 */
	public void init(Context context) {
		try {
			// Computed before the package lookups and catches its own errors, so a failure there
			// leaves -1 here instead of aborting the rest of init.
			firstInstallTime = getFirstInstallTime(context);
			pkgName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
			verName = packageInfo.versionName;
			// versionCode is an int turned into text, e.g. 42 becomes "42".
			verCode = String.valueOf(packageInfo.versionCode);
			ApplicationInfo ai = pm.getApplicationInfo(pkgName,
					PackageManager.GET_META_DATA);

			Bundle meta = ai.metaData;

			appId = getMetaDataValue(meta, KEY_APP_ID);
			// Besides returning the channel, getChannelId writes the channelId field itself while
			// it works.
			channelId = getChannelId(context, meta);
			groupId = getMetaDataValue(meta, KEY_GROUP_ID);
			osType = getMetaDataValue(meta, KEY_OS_TYPE);
			areaId = getMetaDataValue(meta, KEY_AREA_ID);
			productId = getMetaDataValue(meta, KEY_PRODUCT_ID);
			packageId = getMetaDataValue(meta, KEY_PACKAGE_ID);
			channelPlatform = getMetaDataValue(meta, KEY_CHANNEL_PLATFORM);
			requestKey = getMetaDataValue(meta, KEY_BFDATA_REQUEST_KEY);
			requestSecret = getMetaDataValue(meta, KEY_BFDATA_REQUEST_SECRET);
		} catch (PackageManager.NameNotFoundException e) {
			// On this path every field set below stays null, and check later fills the ones it
			// covers.
			e.printStackTrace();
		}
	}
	
	/**
	 * Tries the channel written into the APK file first; only an empty or null result falls back
	 * to the TD_CHANNEL_ID meta-data entry, so an APK channel wins over the manifest.
	 */
	private String getChannelId(Context context, Bundle meta) {
		String apkPath = getApkPath(context);
		if (!TextUtils.isEmpty(apkPath)) {
			channelId = Afexter.readChannel(apkPath);
			Log.d(TAG,"channelId from afexter " + channelId);
		}
		
		if (TextUtils.isEmpty(channelId)) {
			channelId = getMetaDataValue(meta, KEY_CHANNEL_ID);
		}
		return channelId;
	}
	
	/**
	 * Returns the installed APK's source path, or null if reading it throws anything; callers
	 * treat null or empty as "no APK channel".
	 */
	public static String getApkPath(Context context) {
		String apkPath = null;
		try {
			apkPath = context.getApplicationInfo().sourceDir;
		} catch (Throwable th) {
		}
		return apkPath;
	}

	/**
	 * 更新启动时间
	 */
	public void update() {
		launchTime = System.currentTimeMillis();
	}

	/**
	 * 检测下参数是否为null
	 */
	public void check() {
		// Turns nulls into defaults: empty strings for most fields, "0" for groupId, "1" for
		// osType and fixed text for the request key and secret. Setters called later bypass this,
		// so they can store null again.
		if (null == pkgName) {
			pkgName = "";
		}

		if (null == verName) {
			verName = "";
		}

		if (null == verCode) {
			verCode = "";
		}

		if (null == channelId) {
			channelId = "";
		}

		if (null == groupId) {
			groupId = "0";
		}

		if (null == osType) {
			osType = "1";
		}

		if (null == packageId) {
			packageId = "";
		}

		if (null == channelPlatform) {
			channelPlatform = "";
		}
		
		if (null == requestKey) {
			requestKey = "YOUR_REQUEST_KEY";
		}
		
		if (null == requestSecret) {
			requestSecret = "YOUR_REQUEST_SECRET";
		}
	}

	/**
	 * 输出出来参数
	 */
	public void showLog() {
		// Logs only in debug builds, and never the request key or secret.
		if (BaseConfig.isDebug()) {
			Log.i(TAG, "sdkVersion is " + sdkVersion);
			Log.i(TAG, "appid is " + appId);
			Log.i(TAG, "channelId is " + channelId);
			Log.i(TAG, "groupId is " + groupId);
			Log.i(TAG, "osType is " + osType);
			Log.i(TAG, "packageId is " + packageId);
			Log.i(TAG, "channelPlatform is " + channelPlatform);
		}
	}

	@Override
	public void messagePack(DataPacker packer) throws IOException {
		// The header declares 14 elements, which must equal the number of pack calls that follow;
		// adding a field means changing this count, the order here and getPackSize together.
		packer.packArray(14);
		packer.pack(pkgName);
		packer.pack(verName);
		packer.pack(verCode);
		packer.pack(launchTime);
		packer.pack(getSdkVer());
		packer.pack(channelId);
		// Nothing in this class assigns isCracked, purchaseTime or appStoreId, so they go out as
		// false, 0 and 0.
		packer.pack(isCracked);
		packer.pack(firstInstallTime);
		packer.pack(purchaseTime);
		packer.pack(appStoreId);
		packer.pack(groupId);
		packer.pack(osType);
		packer.pack(packageId);
		packer.pack(channelPlatform);
	}

	@Override
	public int getPackSize() {
		// Sums the encoded size of the array header and of each value, in the same order as
		// messagePack, so a buffer of this size holds the packed output.
		return DataPacker.getPackSize(14)
				+ DataPacker.getPackSize(pkgName)
				+ DataPacker.getPackSize(verName)
				+ DataPacker.getPackSize(verCode)
				+ DataPacker.getPackSize(launchTime)
				+ DataPacker.getPackSize(getSdkVer())
				+ DataPacker.getPackSize(channelId)
				+ DataPacker.getPackSize(isCracked)
				+ DataPacker.getPackSize(firstInstallTime)
				+ DataPacker.getPackSize(purchaseTime)
				+ DataPacker.getPackSize(appStoreId)
				+ DataPacker.getPackSize(groupId)
				+ DataPacker.getPackSize(osType)
				+ DataPacker.getPackSize(packageId)
				+ DataPacker.getPackSize(channelPlatform);
	}

	/**
	 * 根据key从Bundle中取出对应的值
	 * 
	 * @param data
	 *            元数据Bundle
	 * @param key
	 *            键值
	 * @return 返回一个字符串
	 */
	private String getMetaDataValue(Bundle data, String key) {
		String value = null;
		// Any stored type is turned into text, e.g. an integer meta-data 100 becomes "100"; a key
		// that is present but maps to null yields the string "null", while an absent key or a null
		// Bundle yields null.
		if (null != data && data.containsKey(key)) {
			value = String.valueOf(data.get(key));
		}
		return value;
	}

	/**
	 * 获取sdk的版本信息
	 */
	public String getSdkVer() {
		return sdkVersion;
	}

	// 获取初次安装时间;
	@SuppressLint("NewApi")
	public long getFirstInstallTime(Context context) {
		// -1 signals that the time is unknown: the API level is below GINGERBREAD, or the package
		// lookup threw.
		long firstInstallTime = -1;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				PackageManager pm = context.getPackageManager();
				// Signatures are requested, yet only firstInstallTime is read from the result.
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_SIGNATURES);
				firstInstallTime = pi.firstInstallTime;
			}
		} catch (Exception e) {
		}

		return firstInstallTime;
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @return the channelId
	 */
	public String getChannelId() {
		return channelId;
	}

	/**
	 * @return the groupId
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * @return the packageId
	 */
	public String getPackageId() {
		return packageId;
	}

	/**
	 * @param packageId
	 *            the packageId to set
	 */
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	/**
	 * @return the channelPlatform
	 */
	public String getChannelPlatform() {
		return channelPlatform;
	}

	/**
	 * @param channelPlatform
	 *            the channelPlatform to set
	 */
	public void setChannelPlatform(String channelPlatform) {
		this.channelPlatform = channelPlatform;
	}

	/**
	 * @param groupId
	 *            the groupId to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
		// Logs the values so the new group id shows up in debug output.
		showLog();
	}

	/**
	 * @param appId
	 *            the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
		showLog();
	}

	/**
	 * @param channelId
	 *            the channelId to set
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
		showLog();
	}

	/**
	 * @param osType
	 *            the osType to set
	 */
	public void setOsType(String osType) {
		this.osType = osType;
	}

	/**
	 * @return the osType
	 */
	public String getOsType() {
		return osType;
	}

	/**
	 * @return the areaId
	 */
	public String getAreaId() {
		return areaId;
	}

	/**
	 * @param areaId
	 *            the areaId to set
	 */
	public void setAreaId(String areaId) {
		this.areaId = areaId;
		// areaId itself is not among the values showLog prints.
		showLog();
	}

	/**
	 * @return the verName
	 */
	public String getVerName() {
		return verName;
	}

	/**
	 * @return the verCode
	 */
	public String getVerCode() {
		return verCode;
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getRequestKey() {
		return requestKey;
	}
	
	public String getRequestSecret() {
		return requestSecret;
	}
	
	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}
	
	public void setRequestSecret(String requestSecret) {
		this.requestSecret = requestSecret;
	}

	@Override
	public String toString() {
		// Covers only the version and configuration fields; the request key and secret are left
		// out.
		return "AppContext [verName=" + verName + ", verCode=" + verCode
				+ ", appId=" + appId + ", channelId=" + channelId
				+ ", groupId=" + groupId + ", areaId=" + areaId
				+ ", productId=" + productId + ", packageId=" + packageId
				+ ", channelPlatform=" + channelPlatform + "]";
	}

}
