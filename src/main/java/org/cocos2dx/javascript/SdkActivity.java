/*
 * Hosts the game activity and exposes static entry points that route requests to YmnSdkManager or
 * LocalNotification and report device, memory, notch and cutout details as strings. onCreate
 * stores the application context and the activity in static fields that most static methods rely
 * on, so those methods work only after onCreate. Lifecycle and result callbacks are forwarded to
 * YmnSdkManager after the superclass call. afterAuthorize starts orientation tracking, which sends
 * landscape turns to Java2Cpp.onSdkNotify.
 */
package org.cocos2dx.javascript;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import com.sdk.helper.Java2Cpp;
import com.sdk.helper.YmnSdkManager;
import com.jaltarix.push.LocalNotification;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkActivity extends Cocos2dxActivity{

	public static final String TAG = "SdkActivity";
	
	/**
	 * Set in onCreate; afterAuthorize, showAndroidToast and getBoundingInfo use it, so they need
	 * onCreate to have run.
	 */
	static SdkActivity sdkActivity;

	/**
	 * Holds the application context rather than the activity, so it outlives activity recreation;
	 * the device, memory and notch helpers use it.
	 */
	private static Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		_context = getApplicationContext();
		sdkActivity = this;

		YmnSdkManager.getInstance().initSdk(sdkActivity);

		// Must run before any notice function is routed to LocalNotification, which reads this
		// context on each of those calls.
		LocalNotification.getInstance().init(sdkActivity);
    }


	private OrientationEventListener mOrientationListener;
	/**
	 * Starts at 270, so a first reading in the 270 bucket is not reported; with rotation 100 the
	 * bucket is 90, which differs, so "90" is sent.
	 */
	private int mOrientation = 270;

	protected void initOrientationListener() {
		Log.i(TAG, "initOrientationListener");
		mOrientationListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int rotation) {
				int orientation = 0;
				// Rotation in degrees is bucketed: 30 and 350 give 0, 100 gives 90, 200 gives 180
				// and 300 gives 270; ORIENTATION_UNKNOWN (-1, when the device lies flat) falls to
				// the last branch and gives 0.
				if (((rotation >= 0) && (rotation <= 45)) || (rotation > 315)) {
					orientation = 0;
				} else if ((rotation > 45) && (rotation <= 135)) {
					orientation = 90;
				} else if ((rotation > 135) && (rotation <= 225)) {
					orientation = 180;
				} else if ((rotation > 225) && (rotation <= 315)) {
					orientation = 270;
				} else {
					orientation = 0;
				}
				// only landscape changes are reported
				if (orientation != 0 && orientation != 180 && orientation != mOrientation) {
					// mOrientation changes only here, so further readings in the same bucket send
					// nothing until the other landscape side is reached.
					mOrientation = orientation;
					Log.i(TAG, "onOrientationChanged");
					Java2Cpp.onSdkNotify("", "", "appCallback", "ScreenOrientation", Integer.toString(mOrientation), null, null, null);
				}
			}
		};

		// Without a usable sensor the listener stays disabled and no orientation is ever reported.
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}
	}
	
	@Override
    protected void onStart() {
		Log.i(TAG, "onStart");
        super.onStart();
		YmnSdkManager.getInstance().onStart();
    }
	
	@Override
    protected void onRestart() {
		Log.i(TAG, "onRestart");
        super.onRestart();
		YmnSdkManager.getInstance().onRestart();
    }
	
	@Override
    protected void onResume() {
		Log.i(TAG, "onResume");
        super.onResume();
		YmnSdkManager.getInstance().onResume();
    }
	
	@Override
    protected void onPause() {
		Log.i(TAG, "onPause");
        super.onPause();
		YmnSdkManager.getInstance().onPause();
    }
	
	@Override
    protected void onStop() {
		Log.i(TAG, "onStop");
        super.onStop();
		YmnSdkManager.getInstance().onStop();
    }
	
	@Override
    protected void onDestroy() {
		Log.i(TAG, "onDestroy");
        super.onDestroy();
		YmnSdkManager.getInstance().onDestroy();
		// The listener exists only after afterAuthorize has run, so it may still be null here.
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
		YmnSdkManager.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		YmnSdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult");
		YmnSdkManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * initialize is posted to the UI thread, while initSensor and initOrientationListener run at
	 * once on the calling thread, so they may run before initialize does.
	 */
	public static void afterAuthorize() {
		sdkActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				YmnSdkManager.getInstance().initialize(sdkActivity);
			}
		});
		sdkActivity.initSensor();
		sdkActivity.initOrientationListener();
	}

	public static void login() {
		YmnSdkManager.getInstance().login();
	}

	public static void logout() {
		YmnSdkManager.getInstance().logout();
	}
	
	public static void pay(String jsonStr) {
		YmnSdkManager.getInstance().pay(jsonStr);
    }
	
	public static boolean isSupportFunction(String funcName) {
		return YmnSdkManager.getInstance().isSupportFunction(funcName);
	}
	
	/**
	 * Notification function names go to LocalNotification and all others go to YmnSdkManager, in
	 * both overloads.
	 */
	public static void callFunction(String functionName, String jsonStr) {
		Log.i(TAG,"callFunction: "+functionName+",jsonStr: "+jsonStr);
		if(LocalNotification.getInstance().isSupportFunction(functionName)){
			LocalNotification.getInstance().callFunction(functionName,jsonStr);
		}else{
			YmnSdkManager.getInstance().callFunction(functionName,jsonStr);
		}
	}

	/**
	 * In this overload LocalNotification acts only on clean_badge; notice names must come through
	 * the two-argument overload to take effect.
	 */
	public static void callFunction(String functionName) {
		Log.i(TAG,"callFunction: "+functionName);
		if(LocalNotification.getInstance().isSupportFunction(functionName)){
			LocalNotification.getInstance().callFunction(functionName);
		}else{
			YmnSdkManager.getInstance().callFunction(functionName);
		}
	}

	private static TextToSpeech textToSpeech;
    /**
     * Each call builds a new engine in the static field; speech starts only in onInit, and
     * QUEUE_FLUSH drops anything still queued on that engine.
     */
    public static void CallSpeakingFunction(final String strText) {
		textToSpeech = new TextToSpeech(_context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				textToSpeech.speak(strText, TextToSpeech.QUEUE_FLUSH, null, null);
			}
		});
    }
	
	public static void setCustomEventForCount(String eventId, String eventName, String customParamsJson) {
		YmnSdkManager.getInstance().setCustomEventForCount(_context, eventId, eventName, customParamsJson);
	}
	
	/**
	 * These getters pass the application context to YmnSdkManager and return its string as is.
	 */
	public static String getDeviceId_2(){
		return YmnSdkManager.getInstance().getDeviceId(_context);
	}

	public static String getDeviceType(){
		return YmnSdkManager.getInstance().getDeviceType(_context);
	}

	public static String getDeviceVersionCode(){
		return YmnSdkManager.getInstance().getDeviceVersionCode(_context);
	}

	public static String getDeviceOS(){
		return YmnSdkManager.getInstance().getDeviceOS(_context);
	}

	public static String getDeviceMobile(){
		return YmnSdkManager.getInstance().getDeviceMobile(_context);
	}

	public static String getDeviceOsVer(){
		return YmnSdkManager.getInstance().getDeviceOsVer(_context);
	}

	public static String getDevicePixel(){
		return YmnSdkManager.getInstance().getDevicePixel(_context);
	}

	public static String getDeviceNetwork(){
		return YmnSdkManager.getInstance().getDeviceNetwork(_context);
	}

	public static String getDeviceCarrier(){
		return YmnSdkManager.getInstance().getDeviceCarrier(_context);
	}

	public static String getAppVersionName(){
		return YmnSdkManager.getInstance().getAppVersionName(_context);
	}

	public static String getAppVersionCode(){
		return YmnSdkManager.getInstance().getAppVersionCode(_context);
	}

	/**
	 * A failure of any kind, such as a SecurityException when the phone-state permission is
	 * missing, gives the empty string, and so does a null ID, so callers never receive null.
	 */
	public static String getIMEI() {
		String imei = "";
		try {
			TelephonyManager telephonyMgr =
					(TelephonyManager) _context.getApplicationContext().getSystemService(TELEPHONY_SERVICE);
			imei = telephonyMgr.getDeviceId();
			if(imei==null){
				imei= "";
			}
		}catch (Exception e){
			imei = "";
			Log.d("cocos2dx","getIMEI error");
		}
		return imei;
	}
	public static String getAndroidId() {
		// Same contract as getIMEI: a null ID or any exception returns an empty string.
		String id = "";
		try {
			id = Settings.Secure.getString(_context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if(id==null){
				id= "";
			}
		}catch (Exception e){
			id = "";
			Log.d("cocos2dx","getAndroidId error");
		}

		return id;
	}
	public static String getChannelId() {
		String _channel_id = "";

		// When the SDK does not support get_channel_id, the fixed marker "err_channel_id" is
		// returned instead of an empty string.
		if (YmnSdkManager.getInstance().isSupportFunction("get_channel_id")) {
			_channel_id = YmnSdkManager.getInstance().callFunctionWithResult("get_channel_id");
			Log.i("cocos2dx", "sdk getChannelId() = " + _channel_id);
		} else {
			_channel_id = "err_channel_id";

			Log.i("cocos2dx", "getChannelId error");
		}

		return _channel_id;
	}

	/**
	 * Null or blank input returns defaultIndex; otherwise integer parsing is tried, then double
	 * parsing with truncation: "12" gives 12, "12.7" gives 12, " 5 " gives 5 because only the
	 * double parse accepts surrounding spaces, "abc" gives defaultIndex, and "1e10" gives
	 * Integer.MAX_VALUE.
	 */
	final static public int convertToInt(Object data, int defaultIndex) {
		int result = defaultIndex;
		if (data != null && !"".equals(data.toString().trim())) {
			try {
				result = Integer.valueOf(data.toString()).intValue();
			} catch (Exception e) {
				try {
					result = Integer.valueOf(String.valueOf(data)).intValue();
				} catch (Exception e2) {
					try {
						result = Double.valueOf(data.toString()).intValue();
					} catch (Exception e3) {

					}
				}
			}
		}
		return result;
	}
	/*用java获取APP占用的内存*/
	public static String getUsedMemory(){
		// Below API 23 getMemoryStat is not available, so "0" is returned; on later versions six
		// summary stats, each in kB and counted as 0 when missing, are added and divided by 1024
		// to give MB, so 204800 kB gives "200.0".
		String use_memory = "0";
		try {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
				int pid = android.os.Process.myPid();

				ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
				android.os.Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(new int[]{pid});
				if (memoryInfos.length > 0) {
					String java_mem = memoryInfos[0].getMemoryStat("summary.java-heap");
					String native_mem = memoryInfos[0].getMemoryStat("summary.native-heap");
					String graphics_mem = memoryInfos[0].getMemoryStat("summary.graphics");
					String stack_mem = memoryInfos[0].getMemoryStat("summary.stack");
					String code_mem = memoryInfos[0].getMemoryStat("summary.code");
					String others_mem = memoryInfos[0].getMemoryStat("summary.system");
					int totalPss = convertToInt(java_mem, 0) + convertToInt(native_mem, 0) + convertToInt(graphics_mem, 0) + convertToInt(stack_mem, 0) + convertToInt(code_mem, 0) + convertToInt(others_mem, 0);

					if (totalPss >= 0) {
						double d = totalPss / 1024.0;
						use_memory = Double.toString(d);
					}
				}
			}
		}catch (Exception e){

		}
		return use_memory;
	}
	/*获取可用内存大小*/
	public static String getAvailMemory(){
		// availMem is in bytes, so the result is in kB, e.g. 2147483648 bytes gives "2097152";
		// "4096" is returned if the lookup throws.
		String avail_memory = "4096";
		try {
			ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);

			long d = mi.availMem / 1024;
			avail_memory = Long.toString(d);
		}catch (Exception e){

		}
		return avail_memory;
	}
	/*获取整个设备的内存大小*/
	public static String getDeviceMemory(){
		// Same as getAvailMemory but with totalMem, the device's total RAM, also in kB; failures
		// return "4096".
		String all_memory = "4096";
		try {
			ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			long d = mi.totalMem/1024;
			all_memory = Long.toString(d);

		}catch (Exception e){

		}
		return all_memory;
	}

	private static String _toastMessage;
	/**
	 * The posted Runnable shows the message it was posted with.
	 */
	public static void showAndroidToast(final String message)
	{
		Log.i("cocos2dx", "showAndroidToast " + message);
		_toastMessage = message;
		// A Toast must be shown on a looper thread, so the work is posted to the main looper; the
		// extra thread only does the posting, which lets callers on any thread use this method.
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run(){
						Toast.makeText(sdkActivity, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	private static boolean needAdaptNotch(Context c){
		// Checks run in order and stop at the first true; each returns false on any reflection or
		// lookup failure, so devices without these vendor hooks report no notch.
		return isHuaweiNotch(c) || isOppoNotch(c) || isVivoNotch(c) || isMiuiNotch(c);
	}

	private static boolean isHuaweiNotch(Context context) {
		boolean ret = false;
		try {
			ClassLoader cl = context.getClassLoader();
			// The class is loaded by name so the code still runs on devices that lack it;
			// hasNotchInScreen is static, so the object passed to invoke is ignored.
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			ret = (boolean) get.invoke(HwNotchSizeUtil);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
		} catch (Exception e) {
			Log.e(TAG, "hasNotchInScreen Exception");
		}
		return ret;
	}

	private static boolean isOppoNotch(Context context){
		boolean ret = false;
		try {
			ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static boolean isVivoNotch(Context context){
		int VIVO_NOTCH = 0x20;
		boolean ret = false;
		try {
			ClassLoader cl = context.getClassLoader();
			Class FtFeature = cl.loadClass("android.util.FtFeature");
			Method get = FtFeature.getMethod("isFeatureSupport", int.class);
			// The flag constant is passed as the feature to query; invoke on a static method
			// ignores its first argument.
			ret = (boolean)get.invoke(FtFeature, VIVO_NOTCH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static boolean isMiuiNotch(Context context){
		boolean ret = false;
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
			// Reads the hidden SystemProperties getter with a default of "0", so only a property
			// value of exactly "1" counts as a notch.
			ret = get.invoke(null, "ro.miui.notch", "0").equals("1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns an empty string below API 28, when the window is not yet attached and has no insets,
	 * or on any exception; otherwise it returns a JSON object with screen_size and one
	 * bounding_rect_N entry per cutout rectangle, numbered from 1.
	 */
	public static String getBoundingInfo() throws JSONException{
		String strInfo = "";
		try{
			//	rect 顺序依次为 left,right,top,bottom
			View view = sdkActivity.getWindow().getDecorView();
			if (view != null) {
				WindowInsets windowInsets = null;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					windowInsets = view.getRootWindowInsets();
				}
				if (windowInsets != null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					DisplayCutout displayCutout = windowInsets.getDisplayCutout();
					List<Rect> rects = displayCutout.getBoundingRects();

					//获取屏幕的高宽
					DisplayMetrics dm = sdkActivity.getResources().getDisplayMetrics();
					JSONObject object = new JSONObject();
					object.put("screen_size", Arrays.<Object> asList(dm.widthPixels, dm.heightPixels));

					int idx = 1;
					for (Rect rect : rects) {
						object.put("bounding_rect_" + idx, Arrays.<Object> asList(rect.left,rect.right,rect.top,rect.bottom));
						++idx;
					}
					strInfo = object.toString();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "getBoundingInfo: " + strInfo);
		return strInfo;
	}

	public static String getStatusBarHeight(){
    	int result = 0;

    	try {
			// Without a vendor notch match the result stays 0; getIdentifier returns 0 for a
			// missing resource, which the check below guards, and the offset is in pixels.
			if (needAdaptNotch(_context)) {
				int statusBarHeightId = _context.getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (statusBarHeightId > 0) {
					result = _context.getResources().getDimensionPixelOffset(statusBarHeightId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "getStatusBarHeight: " + Integer.toString(result));
		return Integer.toString(result);
	}

}
