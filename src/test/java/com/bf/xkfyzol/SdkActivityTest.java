/*
 * Launches SdkActivity under Robolectric and calls its static methods as the game's script would.
 * The answers are read from the scripts the Cocos2d-x bridge logged and from the calls logged
 * under the YmnSdk tag. notice() rebuilds the sdkCallback text that Java2Cpp produces, so a change
 * to that format shows up here. Private fields such as the orientation listener and the
 * text-to-speech engine are reached by reflection and driven by hand.
 */
package com.bf.xkfyzol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.OrientationEventListener;

import com.renvanex.base.support.EventInfo;

import org.cocos2dx.javascript.SdkActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The game's calls into SdkActivity's static methods, from a launched SdkActivity.
 */
public class SdkActivityTest extends AppTestBase {

	private ActivityController<SdkActivity> launch() {
		return Robolectric.buildActivity(SdkActivity.class).setup();
	}

	private static String notice(String code, String msg) {
		// Java2Cpp's output: two empty strings, the code, the message, then three nulls.
		return "sdkCallback(\"\",\"\",\"" + code + "\",\"" + msg + "\",null,null,null);";
	}

	private static List<String> sdkCalls() {
		return logs("YmnSdk");
	}

	@Test
	public void launchDefersTheAnalyticsSdkUntilInitBaseSdk() {
		launch();
		// Launch makes this YmnSdk call but holds the analytics SDK back: state is 0 before
		// initBaseSdk and 1 after, and a second initBaseSdk sends no second init_sdk.
		assertTrue(sdkCalls().contains("callFunction shence_enableAutoTrack []"));
		SdkActivity.callFunction("getBaseSdkState");
		SdkActivity.callFunction("initBaseSdk");
		SdkActivity.callFunction("initBaseSdk");
		SdkActivity.callFunction("getBaseSdkState");
		assertEquals(Arrays.asList(notice("get_base_sdk_state", "0"), notice("init_sdk", ""),
				notice("get_base_sdk_state", "1")), scripts());
	}

	@Test
	public void launchBelowTargetSdk23StartsTheAnalyticsSdkAtOnce() {
		// Below target 23 the analytics SDK starts during launch, with no initBaseSdk call.
		app.getApplicationInfo().targetSdkVersion = 22;
		launch();
		assertEquals(Collections.singletonList(notice("init_sdk", "")), scripts());
	}

	@Test
	public void afterAuthorizeInitializesAndReportsLandscapeTurnsOnce() throws Exception {
		launch();
		SdkActivity.afterAuthorize();
		Field field = SdkActivity.class.getDeclaredField("mOrientationListener");
		field.setAccessible(true);
		Field activity = SdkActivity.class.getDeclaredField("sdkActivity");
		activity.setAccessible(true);
		OrientationEventListener listener = (OrientationEventListener) field.get(activity.get(null));
		// Only the turn to 100 is reported, as 90; the repeated 100 and the 0 and 180 readings
		// send nothing.
		for (int degrees : new int[] {0, 180, 100, 100, 0}) {
			listener.onOrientationChanged(degrees);
		}
		assertEquals(Arrays.asList(notice("100", "init success"),
				"appCallback(\"\",\"\",\"ScreenOrientation\",\"90\",null,null,null);"), scripts());
	}

	@Test
	public void loginLogoutAndPayAnswersReachTheGame() {
		launch();
		SdkActivity.login();
		SdkActivity.logout();
		String order = "{\"product_name\":\"gems\",\"product_id\":\"p1\",\"server_order_id\":\"o-9\","
				+ "\"product_price\":\"6\",\"product_count\":\"1\",\"notify_url\":\"u\",\"role_id\":\"r\","
				+ "\"role_name\":\"n\",\"role_grade\":\"3\",\"role_balance\":\"0\",\"server_id\":\"s\","
				+ "\"server_name\":\"one\",\"ext\":\"x\"";
		SdkActivity.pay(order + "}");
		assertEquals(Arrays.asList(notice("102", "login success"), notice("107", "logout success"),
				notice("201", "unpaid")), scripts());
		String pay = sdkCalls().get(sdkCalls().size() - 1);
		// server_order_id is forwarded under the name order_id.
		assertTrue(pay, pay.contains("order_id=o-9") && !pay.contains("server_order_id"));

		SdkActivity.pay(order.replace("\"ext\":\"x\"", "\"other\":\"x\"") + "}");
		// Without ext the order gets no answer, so there are still three scripts.
		assertEquals(3, scripts().size());
	}

	@Test
	public void callFunctionPassesPositionalOrNamedArgumentsAndDropsTheRest() {
		launch();
		String eleven = "{\"0\":\"a\",\"1\":\"a\",\"2\":\"a\",\"3\":\"a\",\"4\":\"a\",\"5\":\"a\",\"6\":\"a\","
				+ "\"7\":\"a\",\"8\":\"a\",\"9\":\"a\",\"10\":\"a\"}";
		int before = sdkCalls().size();
		SdkActivity.callFunction("shence_enableAutoTrack", "{\"0\":\"a\",\"1\":\"b\"}");
		SdkActivity.callFunction("shence_enableAutoTrack", "{\"uid\":\"7\"}");
		SdkActivity.callFunction("shence_enableAutoTrack", "{\"0\":\"50%\"}");
		SdkActivity.callFunction("shence_enableAutoTrack", eleven);
		SdkActivity.callFunction("no_such_function", "{\"0\":\"a\"}");
		SdkActivity.callFunction("no_such_function");
		// Numeric keys pass as a list and other keys as a map, with 50% unchanged; eleven
		// arguments and unknown functions make no call.
		assertEquals(Arrays.asList("callFunction shence_enableAutoTrack [a, b]", "callFunction shence_enableAutoTrack {uid=7}",
				"callFunction shence_enableAutoTrack [50%]"),
				sdkCalls().subList(before, sdkCalls().size()));
		assertFalse(SdkActivity.isSupportFunction("no_such_function"));
	}

	@Test
	public void setCustomEventForCountStoresTheEventWithTheJsonKeys() throws Exception {
		launch();
		SdkActivity.callFunction("initBaseSdk");
		SdkActivity.setCustomEventForCount("1001", "click", "{\"lv\":\"3\",\"value\":\"9\"}");
		EventInfo event = awaitEvent("1001");
		assertEquals("click", event.ext);
		assertEquals("3", event.map.get("lv"));
		// The JSON keys go into the event's map, except value.
		assertFalse(event.map.containsKey("value"));
	}

	@Test
	public void deviceGettersAnswerFromTheDevice() {
		launch();
		assertEquals("android", SdkActivity.getDeviceOS());
		// The expected values are those of the test build and the emulated device.
		assertEquals("1.0.0", SdkActivity.getAppVersionName());
		assertEquals("1", SdkActivity.getAppVersionCode());
		assertEquals("35", SdkActivity.getDeviceVersionCode());
		assertFalse(SdkActivity.getDeviceId_2().isEmpty());
		assertEquals("official", SdkActivity.getChannelId());
		assertNotNull(SdkActivity.getIMEI());
		assertNotNull(SdkActivity.getAndroidId());
	}

	@Test
	public void convertToIntAndMemoryCallsAnswerNumbers() {
		launch();
		// 12.7 is cut to 12, and non-numbers and null give the default.
		assertEquals(12, SdkActivity.convertToInt("12.7", 5));
		assertEquals(5, SdkActivity.convertToInt("x", 5));
		assertEquals(5, SdkActivity.convertToInt(null, 5));
		// parseDouble throws, failing the test, if the answer is not a number.
		Double.parseDouble(SdkActivity.getUsedMemory());
		assertTrue(Long.parseLong(SdkActivity.getAvailMemory()) >= 0);
		assertTrue(Long.parseLong(SdkActivity.getDeviceMemory()) >= 0);
	}

	@Test
	public void toastSpeechAndScreenInfo() throws Exception {
		launch();
		SdkActivity.showAndroidToast("saved");
		await("toast", () -> "saved".equals(ShadowToast.getTextOfLatestToast()));

		SdkActivity.CallSpeakingFunction("hello");
		// The call creates the engine, and the spoken text is checked only after its onInit is
		// run.
		TextToSpeech tts = (TextToSpeech) get(SdkActivity.class, "textToSpeech");
		// the speech engine's part: it reports itself ready
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("hello", shadowOf(tts).getLastSpokenText());

		assertEquals("0", SdkActivity.getStatusBarHeight());
		ShadowSystemProperties.override("ro.miui.notch", "1");
		// Setting the notch property changes the status-bar height from 0.
		assertNotEquals("0", SdkActivity.getStatusBarHeight());
		assertEquals("", SdkActivity.getBoundingInfo());
	}
}
