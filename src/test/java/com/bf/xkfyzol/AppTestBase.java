/*
 * Base for the Robolectric tests. Before each test it notes the app and the default crash handler.
 * After each test it stops the server stub and writes back, by reflection, the static fields the
 * SDK and notification classes hold. The helpers read Robolectric's captured logs, poll a
 * condition while idling the main looper, and read rows straight from CollectDatabase.
 */
package com.bf.xkfyzol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bf.xkfyzol.host.CollectionServer;
import com.jaltarix.push.LocalNotification;
import com.renvanex.base.BFAnalyticsEvent;
import com.renvanex.base.BaseSdk;
import com.renvanex.base.FrequentEvent;
import com.renvanex.base.StandardEvent;
import com.renvanex.base.action.GetServerAddrAction;
import com.renvanex.base.entry.BaseSdkEntry;
import com.renvanex.base.support.CollectDatabase;
import com.renvanex.base.support.CollectInfoManager;
import com.renvanex.base.support.DataPackable;
import com.renvanex.base.support.EventInfo;
import com.renvanex.ymnsdk.YmnSdk;
import com.sdk.helper.YmnSdkManager;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: the collection server stub where the manifest points, waiting on the SDK's own
 * threads, and the reset of the static state that Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final int PORT = 18617;
	/**
	 * KEY and SECRET are handed to the server stub; a test that passes another secret gets its
	 * uploads refused.
	 */
	protected static final String KEY = "xkfyzol_key";
	protected static final String SECRET = "xkfyzol_secret";

	protected Application app;
	protected CollectionServer server;
	/**
	 * Restored after each test, because the SDK and AnalyticsTest install their own handlers.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void resetStatics() throws Exception {
		// Not every test starts a server.
		if (server != null) {
			server.stop();
		}
		CollectInfoManager.release();
		set(CollectInfoManager.class, "cache", null);
		set(YmnSdkManager.class, "_instance", null);
		set(LocalNotification.class, "_instance", null);
		set(BaseSdk.class, "entry", new BaseSdkEntry());
		// Clears the flag that a refused app id sets, which would otherwise drop the events of
		// every later test.
		GetServerAddrAction.setSdkDisable(false);
		set(GetServerAddrAction.class, "reportAddress", null);
		set(StandardEvent.class, "userInfo", null);
		set(StandardEvent.class, "baseInfo", null);
		set(StandardEvent.class, "countEvents", null);
		set(StandardEvent.class, "handler", null);
		set(BFAnalyticsEvent.class, "handler", null);
		set(BFAnalyticsEvent.UserInfo.class, "userInfo", null);
		set(FrequentEvent.class, "onAutoSend", false);
		set(FrequentEvent.class, "events", null);
		set(FrequentEvent.class, "enable", false);
		// EventApiTest sets rates of 0 and 1, so each test starts again at 0.01.
		FrequentEvent.setRate(0.01f);
		((List<?>) get(YmnSdk.class, "callbacks")).clear();
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	protected static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The null target means only static fields can be set this way.
		field.set(null, value);
	}

	protected static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected CollectionServer startServer(String secret, String blacklist, String refusedAppId) throws Exception {
		server = new CollectionServer(PORT, KEY, secret, blacklist, refusedAppId);
		server.start();
		return server;
	}

	/** The scripts the game received, in order. */
	protected static List<String> scripts() {
		// Each script the bridge evaluates is logged under its TAG.
		return logs(Cocos2dxJavascriptJavaBridge.TAG);
	}

	protected static List<String> logs(String tag) {
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			logs.add(item.msg);
		}
		return logs;
	}

	/** Idles the main looper and waits up to 10 s of real time for the SDK's threads. */
	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is in real time because the SDK works on its own threads, which idling does
		// not drive; each pass also runs whatever those threads posted to the main looper.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until every event handed to CollectInfoManager is written to the database. */
	protected static void awaitStored() throws Exception {
		// addDataService and cache are CollectInfoManager's private store queue and buffer, read
		// by reflection.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) get(CollectInfoManager.class, "addDataService");
		final List<?> cache = (List<?>) get(CollectInfoManager.class, "cache");
		// All three must hold at once: no task running, none queued, and the in-memory cache
		// emptied into the database.
		await("stored", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && cache.isEmpty());
	}

	protected List<DataPackable> stored(int type) {
		// Opens and closes its own database handle on every call.
		CollectDatabase db = new CollectDatabase(app);
		List<DataPackable> rows = db.select(type, "");
		db.close();
		return rows;
	}

	protected EventInfo storedEvent(String eventId) {
		for (DataPackable row : stored(CollectDatabase.TYPE_EVENT)) {
			if (eventId.equals(((EventInfo) row).eId)) {
				return (EventInfo) row;
			}
		}
		return null;
	}

	protected EventInfo awaitEvent(final String eventId) throws InterruptedException {
		await("event " + eventId, () -> storedEvent(eventId) != null);
		// Reads the row again after the wait rather than keeping the one found inside the
		// condition.
		return storedEvent(eventId);
	}

	/** The reports the server decoded that contain the text. */
	protected List<String> reportsWith(String text) {
		List<String> found = new ArrayList<String>();
		// Iterates over a copy, because the server thread may add reports while a test polls.
		for (String report : new ArrayList<String>(server.reports)) {
			if (report.contains(text)) {
				found.add(report);
			}
		}
		return found;
	}
}
