/*
 * Runs the analytics SDK end to end. Each test starts the collection server stub and the game
 * activity, and then causes launches, events, pauses or crashes. It then polls the server's
 * decoded reports and the SDK's database until rows arrive or disappear. Timing is forced rather
 * than waited for, by back-dating private timestamps in BaseSdkEntry and by cancelling and waking
 * CollectInfoManager's remote task by hand. These reflective reads and writes tie the tests to
 * those field names, and AppTestBase's reset keeps one test's static state out of the next.
 */
package com.bf.xkfyzol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvanex.base.BaseSdk;
import com.renvanex.base.action.GetBlackListAction;
import com.renvanex.base.action.GetServerAddrAction;
import com.renvanex.base.entry.AppContext;
import com.renvanex.base.entry.BaseSdkEntry;
import com.renvanex.base.support.CollectDatabase;
import com.renvanex.base.support.CollectInfoManager;
import com.renvanex.base.support.DataPackSet;
import com.renvanex.base.support.DeviceInfo;
import com.renvanex.base.support.EventInfo;
import com.renvanex.base.support.SessionInfo;

import org.cocos2dx.javascript.SdkActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The analytics SDK as the game starts it (initBaseSdk), storing and uploading to the collection
 * server stub.
 */
public class AnalyticsTest extends AppTestBase {

	/**
	 * When a test needs the server, it must be running before this, since initBaseSdk sends the
	 * launch report at once.
	 */
	private ActivityController<SdkActivity> startGame() {
		ActivityController<SdkActivity> game = Robolectric.buildActivity(SdkActivity.class).setup();
		SdkActivity.callFunction("initBaseSdk");
		return game;
	}

	/** The player leaves the game and comes back: the SDK sees the resume and stores its session. */
	private void leaveAndReturn(ActivityController<SdkActivity> game) {
		game.pause().stop().restart().start().resume();
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	/**
	 * Goes to BaseSdk.onEvent directly with the fixed label "label", skipping SdkActivity's JSON
	 * parsing of the values.
	 */
	private void event(String eventId, Map<String, Object> map) {
		BaseSdk.onEvent(app, eventId, "label", map);
	}

	/** Stands in for the remote timer's next 60-second tick. */
	private static void nextRemoteTick() {
		CollectInfoManager.cancelRemoteTask();
		CollectInfoManager.awakeRemoteTask();
	}

	/**
	 * BaseSdk.entry is static and deviceInfo is private, so both are read by reflection; a null
	 * mid means the device id has not been fetched.
	 */
	private static DeviceInfo entryDevice() throws Exception {
		Field field = BaseSdkEntry.class.getDeclaredField("deviceInfo");
		field.setAccessible(true);
		return (DeviceInfo) field.get(get(BaseSdk.class, "entry"));
	}

	@Test
	public void initBaseSdkSendsTheLaunchAtOnceThenTheDeviceDetail() throws Exception {
		startServer(SECRET, null, null);
		startGame();
		// The launch is found by its "53","launch" text but parsed as the whole report, a six-item
		// array that starts with the device mid and the app id.
		await("launch report", () -> !reportsWith("[\"53\",\"launch\",").isEmpty());
		JSONArray launch = new JSONArray(reportsWith("[\"53\",\"launch\",").get(0));
		assertEquals(6, launch.length());
		assertEquals(entryDevice().mid, launch.getString(0));
		assertEquals("xkfyzol_app", launch.getString(1));
		// Item 4 holds a list whose first entry starts with 2, and on a fresh install the report
		// must carry isUserNew 1.
		assertEquals(2, launch.getJSONArray(4).getJSONArray(0).getInt(0));
		assertTrue(launch.toString().contains("\"isUserNew\":1"));
		// The device detail comes as a later, separate report, so it gets its own wait.
		await("device detail", () -> !reportsWith("\"vendor\",\"Renderder\"").isEmpty());
	}

	@Test
	public void storedEventIsUploadedBySessionAndItsRowsDeleted() throws Exception {
		startServer(SECRET, null, null);
		// The pause and resume give the SDK a stored session, which the event upload is grouped
		// under.
		leaveAndReturn(startGame());
		SdkActivity.setCustomEventForCount("1001", "click", "{\"lv\":\"3\"}");
		await("event report", () -> !reportsWith("[\"1001\",\"click\",").isEmpty());
		assertTrue(reportsWith("[\"1001\",\"click\",").get(0).contains("\"lv\":\"3\""));
		// The event row and the activity rows are expected to be gone only after the server has
		// the report.
		await("rows deleted", () -> storedEvent("1001") == null && stored(CollectDatabase.TYPE_ACTIVITY).isEmpty());
	}

	@Test
	public void deviceGetterBetweenTwoUploadsDoesNotStopTheLaterOne() throws Exception {
		startServer(SECRET, null, null);
		leaveAndReturn(startGame());
		event("1001", null);
		await("first upload", () -> !reportsWith("[\"1001\",").isEmpty());
		// This getDeviceOS call between the two uploads is the call under test.
		assertEquals("android", SdkActivity.getDeviceOS());
		event("1002", null);
		awaitEvent("1002");
		// On the first tick the remote task fetches the device id again, which the wait sees as a
		// non-null mid; on the second tick it uploads 1002.
		nextRemoteTick();
		await("device id fetched again", () -> {
			try {
				return entryDevice().mid != null;
			} catch (Exception e) {
				// BooleanSupplier can't throw checked exceptions, so a reflection error fails the
				// test as an AssertionError.
				throw new AssertionError(e);
			}
		});
		nextRemoteTick();
		await("second upload", () -> !reportsWith("[\"1002\",").isEmpty());
	}

	@Test
	public void aResumeSoonAfterItsPauseKeepsTheSessionAndOneAfter30sStartsANewOne() throws Exception {
		ActivityController<SdkActivity> game = startGame();
		leaveAndReturn(game);
		BaseSdkEntry entry = (BaseSdkEntry) get(BaseSdk.class, "entry");
		Field current = BaseSdkEntry.class.getDeclaredField("sessionInfo");
		current.setAccessible(true);
		SessionInfo session = (SessionInfo) current.get(entry);
		// Even with its start back-dated by 100 s, the session survives a quick pause and resume,
		// so session age alone does not split it.
		session.startTime -= 100000;
		leaveAndReturn(game);
		assertSame(session, current.get(entry));

		game.pause().stop();
		Field pausedAt = BaseSdkEntry.class.getDeclaredField("lastSessionEndTime");
		pausedAt.setAccessible(true);
		// The stored pause time moves 40 s back, which makes the gap longer than 30 s.
		pausedAt.setLong(entry, pausedAt.getLong(entry) - 40000);
		game.restart().start().resume();
		assertNotSame(session, current.get(entry));
		// The duration is the pause time less the start, in seconds: (now - 40 s) - (now - 100 s)
		// = 60.
		assertEquals(60, session.duration);
	}

	@Test
	public void blackListAndBlackWhiteItemsFilterEvents() throws Exception {
		// 2001 is blocked whole, 2002 is blocked when lv is 1 or 3, and 2003 is let through when
		// lv is 3.
		startServer(SECRET, "{\"event_ids\":[\"2001\"],\"items\":["
				+ "{\"eventid\":\"2002\",\"kvs\":{\"lv\":[\"1\",\"3\"]},\"isWhite\":false},"
				+ "{\"eventid\":\"2003\",\"kvs\":{\"lv\":[\"3\"]},\"isWhite\":true}]}", null);
		startGame();
		await("blacklist", () -> GetBlackListAction.getBlackWhiteList(app, "xkfyzol_app", "0") != null);
		assertEquals(Collections.singletonList("2001"), GetBlackListAction.getBlackList(app, "xkfyzol_app", "official", "0"));
		event("2001", map("lv", "3"));
		event("2002", map("lv", "3"));
		event("2002", map("lv", "2"));
		event("2003", map("lv", "3"));
		awaitEvent("2003");
		await("allowed 2002", () -> storedEvent("2002") != null);
		assertNull(storedEvent("2001"));
		// So of the two 2002 events only the one with lv 2 is stored, and exactly once.
		assertEquals("2", storedEvent("2002").map.get("lv"));
		assertEquals(1, stored(CollectDatabase.TYPE_EVENT).stream().filter(e -> "2002".equals(((EventInfo) e).eId)).count());
		// Values are compared as text against the JSON array: the string "3" matches, but the
		// number 3 does not.
		assertTrue(BaseSdkEntry.isHaveSameItem(map("lv", "3"), map("lv", "[\"1\",\"3\"]")));
		assertFalse(BaseSdkEntry.isHaveSameItem(map("lv", 3), map("lv", "[\"1\",\"3\"]")));
	}

	@Test
	public void serverThatRefusesTheAppDisablesTheSdk() throws Exception {
		startServer(SECRET, null, "xkfyzol_app");
		startGame();
		// The server refusing this app id sets the SDK's disabled flag.
		await("disabled", GetServerAddrAction::isSdkDisabled);
		SdkActivity.setCustomEventForCount("1001", "click", "");
		assertTrue(logs("BaseSdkEntry").contains("remote disabled analysis"));
		// Nothing signals that an event was dropped, so the test waits a fixed 800 ms before
		// checking that it is absent.
		Thread.sleep(800);
		assertNull(storedEvent("1001"));
	}

	@Test
	public void refusedUploadKeepsTheRowsAndWaitsForNewData() throws Exception {
		// A secret other than SECRET makes the server turn the upload down.
		startServer("another secret", null, null);
		leaveAndReturn(startGame());
		event("3001", null);
		await("refused upload", () -> logs("BaseSdkEntry").stream().anyMatch(l -> l.startsWith("report sessions failure")));
		assertNotNull(storedEvent("3001"));
		// After the failure the rows stay and the remote task is not running; only new data, event
		// 3002, wakes it.
		assertFalse((Boolean) get(CollectInfoManager.class, "isRemoteTaskRunning"));
		event("3002", null);
		await("remote task awake", () -> {
			try {
				return (Boolean) get(CollectInfoManager.class, "isRemoteTaskRunning");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The server decoded no report at any point.
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void uncaughtExceptionIsStoredThenReportedAndDeleted() throws Exception {
		startServer(SECRET, null, null);
		final int[] rowsSeenByPrevious = {-1};
		// The handler is set before the game starts, so the SDK's handler, installed later, passes
		// on to this one. When called, it counts the exception rows, and a count of 1 shows the
		// crash was stored first.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> rowsSeenByPrevious[0] = stored(CollectDatabase.TYPE_EXCEPTION).size());
		startGame();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertEquals(1, rowsSeenByPrevious[0]);

		// the next start of the app reports it
		CollectInfoManager.release();
		set(BaseSdk.class, "entry", new BaseSdkEntry());
		// Releasing the manager and installing a new entry stand for a new start of the app, which
		// reports the stored crash and then deletes it.
		BaseSdk.init(app);
		await("exception report", () -> !reportsWith("IllegalStateException: boom").isEmpty());
		await("exception deleted", () -> stored(CollectDatabase.TYPE_EXCEPTION).isEmpty());
	}

	@Test
	public void packSetsStayUnder18KbButTheFirstSessionAlwaysGoes() throws Exception {
		// No server or activity here: the manager and database are filled and read directly.
		CollectInfoManager.init(app, null);
		CollectDatabase db = new CollectDatabase(app);
		String[] sizes = {"big", "small", "huge"};
		// Text lengths against the limit: big plus small is 19000 chars, too much, so big goes
		// alone; small plus huge is also too much; huge alone exceeds the limit but still goes
		// because it is first.
		int[] chars = {10000, 9000, 20000};
		for (int i = 0; i < sizes.length; i++) {
			SessionInfo session = new SessionInfo();
			session.sessionId = sizes[i];
			db.insert(session);
			EventInfo event = new EventInfo();
			event.eId = sizes[i];
			event.sessionId = sizes[i];
			event.map = map("text", new String(new char[chars[i]]).replace('\0', 'x'));
			db.insert(event);
		}
		AppContext appContext = new AppContext(app);
		DeviceInfo device = new DeviceInfo(app);
		DataPackSet first = CollectInfoManager.getSessionPackSet(appContext, device);
		assertEquals(1, first.getPacks().size());
		assertTrue(first.toBytes().length < CollectInfoManager.DATA_POST_LIMIT_SIZE);
		assertEquals("big", ((SessionInfo) first.getPacks().get(0).data).sessionId);

		// Row id 1 belongs to big's session and event, the first ones inserted, so deleting it
		// moves small to the front.
		CollectInfoManager.deleteDataInfos(CollectDatabase.TYPE_SESSION, "1");
		CollectInfoManager.deleteDataInfos(CollectDatabase.TYPE_EVENT, "1");
		DataPackSet second = CollectInfoManager.getSessionPackSet(appContext, device);
		assertEquals(1, second.getPacks().size());
		assertEquals("small", ((SessionInfo) second.getPacks().get(0).data).sessionId);

		// With small's session gone, huge comes first.
		db.delete(CollectDatabase.TYPE_SESSION, "2");
		DataPackSet third = CollectInfoManager.getSessionPackSet(appContext, device);
		assertEquals("huge", ((SessionInfo) third.getPacks().get(0).data).sessionId);
		assertTrue(third.toBytes().length > CollectInfoManager.DATA_POST_LIMIT_SIZE);
		db.close();
	}

	@Test
	public void entryDeviceIdResetMidAndSetters() throws Exception {
		startServer(SECRET, null, null);
		startGame();
		BaseSdkEntry entry = (BaseSdkEntry) get(BaseSdk.class, "entry");
		String id = entry.getDeviceIdSync(app);
		assertFalse(id.isEmpty());
		entry.resetMid(app);
		// resetMid is expected to leave the very same id object in the entry.
		assertSame(id, entryDevice().mid);
		// A new, uninitialised entry answers an empty IMEI.
		assertEquals("", new BaseSdkEntry().getImei(app));
		entry.setAppId("renamed");
		// The launch after setAppId carries the new app id.
		entry.reportLaunch(app, "53", "relaunch", null);
		await("renamed launch", () -> !reportsWith("\"renamed\"").isEmpty());
		assertTrue(reportsWith("\"renamed\"").get(0).contains("\"relaunch\""));
	}
}
