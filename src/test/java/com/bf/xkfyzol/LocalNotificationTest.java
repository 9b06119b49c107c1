/*
 * Sets up local notifications through SdkActivity.callFunction with JSON arguments and checks what
 * they leave: the funm_push preferences, the notifications posted to NotificationManager, and
 * whether NotificationService stopped itself. Robolectric does not run started services by itself,
 * so runStartedServices builds the one service and feeds it every start intent. pass() moves both
 * real time and the main looper clock, so timing based on either comes due. BootReceiver is driven
 * directly against the lastRunTime preference.
 */
package com.bf.xkfyzol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jaltarix.push.BootReceiver;
import com.jaltarix.push.NotificationService;

import org.cocos2dx.javascript.SdkActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Local notifications from the game's calls: LocalNotification keeps the slots, NotificationService
 * shows them, BootReceiver starts the service again.
 */
public class LocalNotificationTest extends AppTestBase {
	private ServiceController<NotificationService> service;
	private SharedPreferences push;
	private NotificationManager manager;

	@Before
	public void launch() {
		Robolectric.buildActivity(SdkActivity.class).setup();
		push = app.getSharedPreferences("funm_push", 0);
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String notice(String title, long delay, long period, String tag) {
		// Positional keys, all sent as strings: 0 ticker, 1 title, 2 message, 3 delay and 4 period
		// in ms, 5 tag.
		return "{\"0\":\"ticker\",\"1\":\"" + title + "\",\"2\":\"message\",\"3\":\"" + delay + "\",\"4\":\"" + period
				+ "\",\"5\":\"" + tag + "\"}";
	}

	/** The host's part: runs the services that were started, and lets time pass. */
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
			// Only one instance is built; later intents reach it as new start commands, as with a
			// service that is already running.
			if (service == null) {
				service = Robolectric.buildService(NotificationService.class, intent).create();
			}
			service.startCommand(0, 1);
		}
	}

	private void pass(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private boolean stopped() {
		return shadowOf(service.get()).isStoppedBySelf();
	}

	@Test
	public void repeatingNoticeShowsWhenDueAndAgainAfterItsPeriod() throws Exception {
		SdkActivity.callFunction("notice_show_repeating", notice("first", 300, 600, "5"));
		// The same tag is used twice, so the second notice replaces the first in slot 0: maxCount
		// stays 1 and the title shown is daily.
		SdkActivity.callFunction("notice_show_repeating", notice("daily", 300, 600, "5"));
		assertEquals(1, push.getInt("maxCount", 0));
		runStartedServices();
		// Nothing is shown before the 300 ms delay.
		assertNull(shadowOf(manager).getNotification(0));

		// 400 ms passes the delay.
		pass(400);
		Notification first = shadowOf(manager).getNotification(0);
		assertNotNull(first);
		assertEquals("daily", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("ticker", first.tickerText.toString());

		// 700 ms more passes the 600 ms period: a new Notification replaces the first and the
		// service keeps running.
		pass(700);
		assertNotSame(first, shadowOf(manager).getNotification(0));
		assertFalse(stopped());
	}

	@Test
	public void timedNoticeShowsOnceAndTheServiceStops() throws Exception {
		// Delay 0 shows the notice at once; with no period the slot ends, and since it is the last
		// one the service stops.
		SdkActivity.callFunction("notice_show_time", notice("once", 0, 0, "t"));
		runStartedServices();
		assertNotNull(shadowOf(manager).getNotification(0));
		assertTrue(push.getBoolean("noticeEnd_0", false));
		assertTrue(push.getBoolean("allEnd", false));
		assertTrue(stopped());
	}

	@Test
	public void cancelStopsTheNamedNoticeAndCancelAllStopsTheRest() throws Exception {
		SdkActivity.callFunction("notice_show_repeating", notice("a", 60000, 60000, "a"));
		SdkActivity.callFunction("notice_show_repeating", notice("b", 60000, 60000, "b"));
		runStartedServices();
		SdkActivity.callFunction("notice_show_cancel", "{\"1\":\"a\"}");
		runStartedServices();
		assertTrue(push.getBoolean("noticeEnd_0", false));
		// A default of true means the key must exist and be false: slot 1 is still live.
		assertFalse(push.getBoolean("noticeEnd_1", true));
		assertFalse(stopped());

		SdkActivity.callFunction("notice_all_cancel", "{}");
		runStartedServices();
		assertTrue(push.getBoolean("noticeEnd_1", false));
		assertTrue(stopped());
	}

	@Test
	public void cleanBadgeClearsWhatIsShown() {
		SdkActivity.callFunction("notice_show_time", notice("once", 0, 0, "t"));
		runStartedServices();
		assertEquals(1, shadowOf(manager).size());
		SdkActivity.callFunction("clean_badge");
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void destroyedWhileLiveTheServiceIsStartedAgainByBootReceiver() throws Exception {
		SdkActivity.callFunction("notice_show_repeating", notice("a", 60000, 60000, "a"));
		runStartedServices();
		// 3 s old is past BootReceiver's 2500 ms bound, so destroying the live service starts it
		// again.
		push.edit().putLong("lastRunTime", System.currentTimeMillis() - 3000).commit();
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenTheLastRunIsOlderThan2500ms() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		long now = System.currentTimeMillis();
		for (long lastRunTime : new long[] {0, now - 1000, now - 3000}) {
			push.edit().putLong("lastRunTime", lastRunTime).commit();
			new BootReceiver().startUploadService(app);
			boolean started = shadowOf(app).getNextStartedService() != null;
			// Only the 3000 ms case starts the service; a lastRunTime of 0 does not count as old.
			assertEquals("lastRunTime " + (now - lastRunTime) + " ms ago", lastRunTime == now - 3000, started);
		}
		// lastRunTime is still 3 s old here, so the boot intent starts the service.
		new BootReceiver().onReceive(app, boot);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void malformedJsonChangesNothing() {
		// Bad JSON, a missing delay and period, and an array instead of an object each leave the
		// preferences untouched.
		SdkActivity.callFunction("notice_show_repeating", "{not json");
		SdkActivity.callFunction("notice_show_time", "{\"0\":\"ticker\",\"1\":\"title\",\"2\":\"message\"}");
		SdkActivity.callFunction("notice_show_cancel", "[]");
		assertEquals(0, push.getInt("maxCount", 0));
		assertFalse(push.contains("noticeEnd_0"));
	}
}
