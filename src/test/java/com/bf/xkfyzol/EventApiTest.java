/*
 * Calls the event APIs directly, with only BaseSdk.init run and no activity or server, and checks
 * the rows they leave in CollectDatabase. Day-end and duration timing is driven by moving the main
 * looper's clock or by back-dating the classes' static start times through reflection. events()
 * drains the store queue before reading, so every event sent so far is seen.
 */
package com.bf.xkfyzol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvanex.base.BFAnalyticsEvent;
import com.renvanex.base.BaseSdk;
import com.renvanex.base.FrequentEvent;
import com.renvanex.base.StandardEvent;
import com.renvanex.base.support.CollectDatabase;
import com.renvanex.base.support.DataPackable;
import com.renvanex.base.support.EventInfo;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * StandardEvent, BFAnalyticsEvent and FrequentEvent, each call ending as an event that the
 * analytics SDK stores.
 */
public class EventApiTest extends AppTestBase {

	@Before
	public void startSdk() {
		// Runs before every test here; newUserGameAndAreaOncePerInstall relies on this being the
		// first init.
		BaseSdk.init(app);
	}

	/** Every stored event with the id, once all events sent so far are stored. */
	private List<EventInfo> events(String eventId) throws Exception {
		awaitStored();
		List<EventInfo> found = new ArrayList<EventInfo>();
		for (DataPackable row : stored(CollectDatabase.TYPE_EVENT)) {
			if (eventId.equals(((EventInfo) row).eId)) {
				found.add((EventInfo) row);
			}
		}
		return found;
	}

	private void passTime(long millis) {
		// Only the main looper's clock moves and the tasks due by then run; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void loginMergesMapsAndOnlySuccessSendsOverTimeAtTheDaysEnd() throws Exception {
		StandardEvent.sharedUserInfo().userId = 7;
		StandardEvent.startGameTimeRecord();
		StandardEvent.login(app, StandardEvent.LoginInfo.failure("wrong password"));
		// A whole day after a failed login, no over-time (54) event is stored.
		passTime(24 * 3600 * 1000L);
		assertTrue(events("54").isEmpty());

		set(StandardEvent.class, "overTimeDiffTime", 0L); // this login comes with no game timing started
		StandardEvent.login(app, StandardEvent.LoginInfo.success());
		// After a successful login this holds the time left until the day's end.
		long dayLeft = (Long) get(StandardEvent.class, "overTimeDiffTime");
		// Index 1 is the success login, because the failed login's event 4 is stored first.
		Map<String, Object> login = events("4").get(1).map;
		assertEquals(1L, login.get("isUserNew"));
		assertEquals(7L, login.get("userId"));
		assertEquals(0L, login.get("type"));
		passTime(1000);
		assertTrue(events("54").isEmpty());
		// Trace: 1 s plus (dayLeft - 2 s) is dayLeft - 1 s, still short; the next 2 s crosses the
		// deadline, and the duration is dayLeft in whole seconds.
		passTime(dayLeft - 2000);
		assertTrue(events("54").isEmpty());
		passTime(2000);
		assertEquals(dayLeft / 1000, events("54").get(0).map.get("duration"));
	}

	@Test
	public void currencyAndItemsCarryTheirSignsAndFields() throws Exception {
		StandardEvent.CurrencyInfo gain = new StandardEvent.CurrencyInfo();
		gain.type = "gain";
		// The sign comes from the type, not from num: a gain of -30 is stored as 30 and a spend of
		// 20 as -20.
		gain.num = -30;
		StandardEvent.getCurrency(app, gain);
		StandardEvent.CurrencyInfo spend = new StandardEvent.CurrencyInfo();
		spend.type = "spend";
		spend.num = 20;
		StandardEvent.consumeCurrency(app, spend);
		Map<String, Double> consume = new HashMap<String, Double>();
		for (EventInfo event : events("62")) {
			consume.put((String) event.map.get("type"), (Double) event.map.get("consume"));
		}
		assertEquals(30.0, consume.get("gain"), 0);
		assertEquals(-20.0, consume.get("spend"), 0);

		StandardEvent.ItemInfo item = new StandardEvent.ItemInfo();
		item.getItemId = 11;
		item.consumeItemId = 22;
		StandardEvent.getItem(app, item);
		StandardEvent.consumeItem(app, item);
		Map<String, Object> got = events("21").get(0).map;
		Map<String, Object> used = events("61").get(0).map;
		assertEquals(11L, got.get("itemId"));
		// Only consumeItem adds the get id, under get_itemId.
		assertFalse(got.containsKey("get_itemId"));
		assertEquals(22L, used.get("itemId"));
		assertEquals(11L, used.get("get_itemId"));
	}

	@Test
	public void customEventsValueRules() throws Exception {
		Map<String, Object> customs = new HashMap<String, Object>();
		customs.put("value", "caller");
		customs.put("k", "v");
		StandardEvent.setCustomEventForValue(app, "c1", "withValue", "5", customs);
		StandardEvent.setCustomEventForCount(app, "c2", "count", customs);
		// ForValue's own value wins over the caller's value key, and ForCount drops that key.
		assertEquals("5", events("c1").get(0).map.get("value"));
		Map<String, Object> count = events("c2").get(0).map;
		assertEquals("v", count.get("k"));
		assertFalse(count.containsKey("value"));
	}

	@Test
	public void clicksAreCountedPerIdAndFlushedAsTheValue() throws Exception {
		for (String id : new String[] {"b1", "b1", "b1", "b2"}) {
			StandardEvent.userClickButton(app, id, "button", null);
		}
		// The second flush in a row sends nothing, so b1 ends with two rows, 3 and 1.
		StandardEvent.flushEvents(app);
		StandardEvent.flushEvents(app);
		StandardEvent.userClickButton(app, "b1", "button", null);
		StandardEvent.flushEvents(app);
		List<Object> b1 = new ArrayList<Object>();
		for (EventInfo event : events("b1")) {
			b1.add(event.map.get("value"));
		}
		// Rows are checked as a set, so their order does not matter.
		assertTrue(b1.toString(), b1.contains("3") && b1.contains("1") && b1.size() == 2);
		assertEquals("1", events("b2").get(0).map.get("value"));
	}

	@Test
	public void gameTimeIsSentInWholeSeconds() throws Exception {
		set(StandardEvent.class, "gameTimeRecord", System.currentTimeMillis() - 90500);
		StandardEvent.endGameTimeRecord(app);
		assertEquals(90L, events("55").get(0).map.get("duration"));
	}

	@Test
	public void updateUserInfoTurnsTheListedNullsIntoEmptyText() {
		StandardEvent.UserInfo user = StandardEvent.sharedUserInfo();
		StandardEvent.updateUserInfo(user);
		assertEquals("", user.userName);
		assertEquals("", user.serverName);
		assertEquals("", user.areaId);
		// Only some fields become empty text; leaderRank stays null.
		assertNull(user.leaderRank);
	}

	@Test
	public void newUserGameAndAreaOncePerInstall() {
		assertTrue(StandardEvent.sharedBaseInfo().isUserNew);
		assertTrue(new BFAnalyticsEvent.LaunchInfo().isGameNew);
		// A second init, after the one in startSdk, finds the user and area already known.
		StandardEvent.init(app);
		assertFalse(StandardEvent.sharedBaseInfo().isUserNew);
		assertFalse(StandardEvent.sharedBaseInfo().isAreaNew);
	}

	@Test
	public void olderApiLoginSchedulesOverTimeAndLogoutSendsTheDuration() throws Exception {
		BFAnalyticsEvent.setLoginTimeRecord();
		// loginDiffTime, set by setLoginTimeRecord, is the wait until the over-time event fires.
		long dayLeft = (Long) get(BFAnalyticsEvent.class, "loginDiffTime");
		BFAnalyticsEvent.LoginInfo login = new BFAnalyticsEvent.LoginInfo();
		login.type = BFAnalyticsEvent.LoginInfo.LOGIN_TYPE_SUCCESS;
		BFAnalyticsEvent.onLogin(app, login);
		assertEquals(1L, events("4").get(0).map.get("isUserNew"));
		passTime(dayLeft + 1000);
		assertEquals("54", events("54").get(0).ext);

		set(BFAnalyticsEvent.class, "loginTimeRecord", System.currentTimeMillis() - 5000);
		BFAnalyticsEvent.logout(app, login);
		assertEquals(5L, events("55").get(0).map.get("duration"));
	}

	@Test
	public void frequentEventsAreCountedOnlyWhenSampled() throws Exception {
		// Rate 0 drops f0 entirely; rate 1 counts both f1 calls into one row whose value is 2.
		FrequentEvent.setRate(0);
		FrequentEvent.onEvent(app, "f0", "frequent", null);
		FrequentEvent.setRate(1);
		FrequentEvent.onEvent(app, "f1", "frequent", null);
		FrequentEvent.onEvent(app, "f1", "frequent", null);
		FrequentEvent.flushEvents(app);
		assertEquals("2", events("f1").get(0).map.get("value"));
		assertTrue(events("f0").isEmpty());
	}
}
