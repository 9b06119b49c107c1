/*
 * Keeps a table of local notices in the funm_push preferences and requests a NotificationService
 * start after each change. Each notice sits in a numbered slot from 0 to maxCount-1 under keys
 * such as noticeTag_i and noticeEnd_i; slots are matched by tag and reused, and are only flagged
 * ended, never removed. init must run first, since the notice and badge paths read the static
 * context it sets.
 */
package com.jaltarix.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification {
	public static final String TAG = "LocalNotification";
	private static Context _context;

	private static LocalNotification _instance = null;
	public static LocalNotification getInstance() {
		if (_instance == null) {
			_instance = new LocalNotification();
		}
		return _instance;
	}

	public void init(Activity activity) {
		_context = activity.getApplicationContext();
	}

	/**
	 * clean_badge is handled only by the one-argument callFunction, and the other four names only
	 * by the two-argument one.
	 */
	public boolean isSupportFunction(String funcName){
		return funcName.equals("notice_show_repeating") ||
				funcName.equals("notice_show_time")||
				funcName.equals("notice_show_cancel")||
				funcName.equals("clean_badge") ||
				funcName.equals("notice_all_cancel");


	}
	public void callFunction(String funcName)
	{
		if(funcName.equals("clean_badge")){
			cleanBadge();
		}
	}
	public void callFunction(String funcName, String jsonStr)
	{
		if(funcName.equals("notice_show_repeating")) {
			addRepeatingLocalNotification(jsonStr);
		}else if(funcName.equals("notice_show_time")) {
			addRepeatingLocalNotification(jsonStr);
		}else if(funcName.equals("notice_show_cancel")) {
			cancelLocalNotification(jsonStr);
		}else if(funcName.equals("notice_all_cancel")) {
			cancelAllLocalNotification();
		}
	}
	/**
	 * Removes every notification the app has posted; the stored slots are untouched.
	 */
	private void cleanBadge() {
		((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}


	/**
	 * Malformed JSON, a missing "0" to "2", or a missing or non-numeric "3" or "4" is logged and
	 * stores nothing.
	 */
	private void addLocalNotificationByJsonString( String jsonStr){

		try {
			JSONObject obj = new JSONObject(jsonStr);
			String tickerText = obj.getString("0");
			String title = obj.getString("1");
			String message = obj.getString("2");
			long delay = Integer.parseInt(obj.optString("3")) ;
			long period  = Integer.parseInt(obj.optString("4")) ;
			String tag  = obj.optString("5") ;
			SharedPreferences settings = _context.getSharedPreferences(LocalNotification.UserDataName, 0);
			int maxCount = settings.getInt("maxCount", 0);
			int selfIdx = -1;

			// reuse the slot of the last entry with the same tag
			for (int i = 0; i < maxCount; i++) {
				// With tags a, b, a in slots 0 to 2, tag a gets slot 2; a missing "5" gives the
				// empty tag, so all untagged notices share one slot.
				String selfTag = settings.getString("noticeTag_"+i, "");
				if (tag.equals(selfTag)) {
					selfIdx = i;
				}
			}
			// No match appends a new slot: with maxCount 3 the notice goes to slot 3 and maxCount
			// becomes 4.
			if(selfIdx<0) {
				selfIdx = maxCount;
				maxCount++;
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("noticeTag_"+selfIdx, tag);
			editor.putInt("maxCount", maxCount);
			editor.putBoolean("allEnd", false);
			editor.putString("noticeTickerText_"+selfIdx, tickerText);
			editor.putString("noticeTitle_"+selfIdx, title);
			editor.putString("noticeMessage_"+selfIdx, message);
			long currentTime = System.currentTimeMillis();
			// The delay from "3" is added to the millisecond clock, so it is in milliseconds;
			// writing noticeEnd false also revives a slot that was cancelled.
			editor.putLong("noticeNextTime_"+selfIdx, currentTime + delay);
			editor.putLong("noticePeriod_"+selfIdx, period);
			editor.putBoolean("noticeEnd_"+selfIdx, false);
			editor.commit();
		} catch (JSONException | NumberFormatException e) {
			Log.e(TAG, "notice not added: " + e);
		}

	}
	/**
	 * Serves both notice_show_repeating and notice_show_time; the slot is committed before the
	 * service start is requested.
	 */
	private void addRepeatingLocalNotification(String jsonStr) {
		Log.e(TAG, "==============addRepeatingLocalNotification");
		Intent intent = new Intent(_context,
				com.jaltarix.push.NotificationService.class);
		intent.putExtra("userInfo", jsonStr);
		addLocalNotificationByJsonString(jsonStr);

		checkRunSchedule();
	}
	private void checkRunSchedule() {
		Intent serviceIntent = new Intent(_context,
				NotificationService.class);
		serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startService(serviceIntent);
	}
	private void addTimeLocalNotification(String jsonStr) {

	}


	private void cancelLocalNotification(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			// The tag to cancel is read from key "1"; if that key is missing, the error is logged
			// and nothing is cancelled.
			String tag = obj.getString("1");
			//存在就取消
			SharedPreferences settings = _context.getSharedPreferences(LocalNotification.UserDataName, 0);
			int maxCount = settings.getInt("maxCount", 0);
			for (int i = 0; i < maxCount; i++) {
				String selfTag = settings.getString("noticeTag_"+i, "");
				// Only the first slot with the tag is flagged, and the service is started only
				// when a match exists; the slot keeps its index for later reuse.
				if (tag.equals(selfTag)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("noticeEnd_"+i, true);
					editor.commit();
					checkRunSchedule();
					break;
				}
			}
		}catch (JSONException e){
			Log.e(TAG, "notice not cancelled: " + e);
		}
	}
	private void cancelAllLocalNotification() {
		Log.v( "and_log", "cancelAllLocalNotification");
		SharedPreferences settings = _context.getSharedPreferences(LocalNotification.UserDataName, 0);
		int maxCount = settings.getInt("maxCount", 0);

		SharedPreferences.Editor editor = settings.edit();
		Log.v( "and_log", "maxCount:"+maxCount);
		// All slots are flagged in one commit; maxCount is kept, so later adds with a known tag
		// reuse their old slots.
		for (int i = 0; i < maxCount; i++) {
			editor.putBoolean("noticeEnd_"+i, true);
		}
		editor.commit();

		checkRunSchedule();
	}

	private static final String UserDataName = "funm_push";
}
