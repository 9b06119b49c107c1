/*
 * Initialize, login, logout and pay each send a fixed code and message to every callback added by
 * registCallback, looping over a copy so a callback can remove itself; pay only logs its
 * parameters and answers 201, and the lifecycle hooks do nothing.
 */
package com.renvanex.ymnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renvanex.ymnsdk.feature.YmnCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the YMN SDK (sign-in and billing). No account or payment service is rebuilt: each
 * call answers the registered callbacks with the code the real SDK sends for it, and pay always
 * answers unpaid (201). Only the members the project calls are here.
 */
public class YmnSdk {
	private static final String TAG = "YmnSdk";
	private static final List<YmnCallback> callbacks = new ArrayList<YmnCallback>();
	private static Context context;

	public static void onCreate(Activity activity) {
		context = activity.getApplicationContext();
	}

	public static void registCallback(YmnCallback callback) {
		callbacks.add(callback);
	}

	public static void removeCallback(YmnCallback callback) {
		callbacks.remove(callback);
	}

	private static void answer(int code, String msg) {
		for (YmnCallback callback : new ArrayList<YmnCallback>(callbacks)) {
			callback.onCallBack(code, msg);
		}
	}

	public static void initialize(Activity activity) {
		answer(100, "init success");
	}

	public static void login() {
		answer(102, "login success");
	}

	public static void logout() {
		answer(107, "logout success");
	}

	public static void pay(Map<String, String> params) {
		Log.i(TAG, "pay " + params);
		answer(201, "unpaid");
	}

	public static boolean isSupportFunction(String funcName) {
		return "shence_enableAutoTrack".equals(funcName) || "get_channel_id".equals(funcName);
	}

	public static void callFunction(String funcName, String... args) {
		Log.i(TAG, "callFunction " + funcName + " " + Arrays.toString(args));
	}

	public static void callFunction(String funcName, Map<String, String> params) {
		Log.i(TAG, "callFunction " + funcName + " " + params);
	}

	/**
	 * "get_channel_id" answers the manifest's TD_CHANNEL_ID; other names answer "".
	 */
	public static String callFunctionWithResult(String funcName) {
		if ("get_channel_id".equals(funcName)) {
			try {
				return String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData.get("TD_CHANNEL_ID"));
			} catch (Exception e) {
				Log.e(TAG, "get_channel_id", e);
			}
		}
		return "";
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public static void onStart() {
	}

	public static void onRestart() {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onStop() {
	}

	public static void onDestroy() {
	}

	public static void onNewIntent(Intent intent) {
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
