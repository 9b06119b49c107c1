/*
 * Runs a sticky service that reads numbered notice slots from shared preferences, posts every slot
 * that has come due, and wakes itself again on the main looper for the earliest slot still live.
 * onStartCommand stamps the run time and starts a pass. Each checkNotices pass cancels the pending
 * check and walks indices 0 to maxCount-1. It writes back advanced times or end flags in one
 * commit, then either queues the next check or marks everything ended and stops. onDestroy
 * broadcasts a package-only destroy intent when the preferences still say slots are live. The
 * preferences are the only state shared with the code that fills the slots.
 */
package com.jaltarix.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Shows the notification slots that LocalNotification keeps in "funm_push". Each due slot is
 * posted with its index as id, then moved on by its period, or ended when it has none. The
 * service checks again when the earliest live slot comes due, and stops when none is live.
 */
public class NotificationService extends Service {
	public static final String TAG = "NotificationService";
	private static final String CHANNEL_ID = "funm_push";
	private static final String UserDataName = "funm_push";

	/**
	 * Bound to the main looper, so queued checks run on the main thread, the same thread as
	 * onStartCommand.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One shared Runnable, so removeCallbacks can cancel whatever check is pending before a new
	 * one is queued.
	 */
	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			checkNotices();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; clients can only start the service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// BootReceiver starts the service again only when this time is more than 2500 ms old.
		getSharedPreferences(UserDataName, 0).edit().putLong("lastRunTime", System.currentTimeMillis()).commit();
		checkNotices();
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// another pass.
		return START_STICKY;
	}

	private void checkNotices() {
		// After each pass at most one check stays queued, even when onStartCommand and a timed
		// check overlap.
		handler.removeCallbacks(check);
		SharedPreferences settings = getSharedPreferences(UserDataName, 0);
		SharedPreferences.Editor editor = settings.edit();
		int maxCount = settings.getInt("maxCount", 0);
		long now = System.currentTimeMillis();
		long nextTime = Long.MAX_VALUE;
		for (int i = 0; i < maxCount; i++) {
			// A missing end flag counts as ended, so only slots written explicitly as not ended
			// take part.
			if (settings.getBoolean("noticeEnd_" + i, true)) {
				continue;
			}
			long noticeTime = settings.getLong("noticeNextTime_" + i, 0);
			// Example: noticeTime 1000, now 1500, period 600 shows the notice, stores 1600 and
			// wakes in 100 ms. With period 0 the slot is ended and left out of nextTime. A slot
			// far behind moves on one period per pass; if it is still past, the delay is zero or
			// negative and the check runs again at once.
			if (noticeTime <= now) {
				showNotice(i, settings.getString("noticeTickerText_" + i, ""),
						settings.getString("noticeTitle_" + i, ""), settings.getString("noticeMessage_" + i, ""));
				long period = settings.getLong("noticePeriod_" + i, 0);
				if (period > 0) {
					noticeTime += period;
					editor.putLong("noticeNextTime_" + i, noticeTime);
				} else {
					editor.putBoolean("noticeEnd_" + i, true);
					continue;
				}
			}
			nextTime = Math.min(nextTime, noticeTime);
		}
		// No live slot is left. allEnd is committed before stopSelf so onDestroy reads it as true
		// and sends no broadcast.
		if (nextTime == Long.MAX_VALUE) {
			editor.putBoolean("allEnd", true);
			editor.commit();
			stopSelf();
		} else {
			editor.commit();
			// Waits until the earliest live slot; every write of this pass is committed before the
			// wait starts.
			handler.postDelayed(check, nextTime - now);
		}
	}

	private void showNotice(int id, String tickerText, String title, String message) {
		Log.i(TAG, "showNotice " + id + " " + title);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// On O and above a builder needs a channel, so the channel is created, named with the app
		// label, before each notice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(getApplicationInfo().icon)
				.setTicker(tickerText)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true);
		// The slot index is the notification id, so a repeating slot replaces its earlier notice
		// instead of stacking.
		manager.notify(id, builder.build());
	}

	@Override
	public void onDestroy() {
		// Keeps a queued check from running after the service is gone.
		handler.removeCallbacks(check);
		super.onDestroy();
		// allEnd defaults to true, so the broadcast goes out only when something stored false and
		// no pass has since ended every slot.
		if (!getSharedPreferences(UserDataName, 0).getBoolean("allEnd", true)) {
			sendBroadcast(new Intent("com.jaltarix.push.NotificationService.destroy").setPackage(getPackageName()));
		}
	}
}
