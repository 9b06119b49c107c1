package com.bf.xkfyzol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import org.cocos2dx.javascript.SdkActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android host that starts the app: Robolectric plays the device. It starts the
 * collection server stub where the manifest's BFDATA_SERVER_ADDR points, launches SdkActivity,
 * then reads lines from standard input, each the name of a static method of SdkActivity and its
 * arguments separated by tabs, or a line of the host's own: "wait N" lets N milliseconds pass,
 * "turn N" turns the device to N degrees (one accelerometer event), "pause" and "resume" take the
 * player out of the game and back, "broadcast ACTION" sends that broadcast to the app. After each
 * line it idles the main looper, runs the services that were started, answers a new TextToSpeech
 * as its engine, and prints the return value, the services started, the notifications posted, the
 * toast shown, what was spoken and the scripts the game received.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final Map<Integer, Notification> shown = new HashMap<Integer, Notification>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int scriptsSeen;
	private Toast toastSeen;
	private TextToSpeech speechSeen;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
		CollectionServer server = new CollectionServer(URI.create(meta.getString("BFDATA_SERVER_ADDR")).getPort(),
				meta.getString("BFDATA_REQUEST_KEY"), meta.getString("BFDATA_REQUEST_SECRET"), null, null);
		server.start();
		try {
			SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			shadowOf(sensors).addSensor(accelerometer);
			ActivityController<SdkActivity> game = Robolectric.buildActivity(SdkActivity.class).create().start().resume();
			settle(app);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			System.out.println("launched SdkActivity");
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					String[] words = line.trim().split("\\s+", 2);
					if (words[0].equals("wait")) {
						long millis = Long.parseLong(words[1]);
						Thread.sleep(millis);
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
					} else if (words[0].equals("turn")) {
						// OrientationEventListener reads {-g sin N, g cos N, 0} as N degrees
						double angle = Math.toRadians(Integer.parseInt(words[1]));
						// A real accelerometer keeps sending readings while a listener is
						// registered; here listeners get only this one reading per turn line.
						float[] gravity = {(float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0};
						shadowOf(sensors).sendSensorEventToListeners(
								SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
					} else if (words[0].equals("pause")) {
						game.pause().stop();
					} else if (words[0].equals("resume")) {
						game.restart().start().resume();
					} else if (words[0].equals("broadcast")) {
						app.sendBroadcast(new Intent(words[1]));
					} else {
						call(line.split("\t"));
					}
				} catch (Exception e) {
					System.out.println("! " + e);
				}
				settle(app);
			}
		} finally {
			server.stop();
		}
	}

	private static void call(String[] words) throws Exception {
		for (Method method : SdkActivity.class.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(words[0])
					&& method.getParameterCount() == words.length - 1) {
				Object[] args = new Object[words.length - 1];
				for (int i = 0; i < args.length; i++) {
					args[i] = method.getParameterTypes()[i] == int.class ? Integer.parseInt(words[i + 1]) : words[i + 1];
				}
				Object result = method.invoke(null, args);
				if (method.getReturnType() != void.class) {
					System.out.println("= " + result);
				}
				return;
			}
		}
		System.out.println("! no static method " + words[0] + " with " + (words.length - 1) + " arguments");
	}

	/** Plays the OS's part: the main looper, started services, then prints what the user and game see. */
	private void settle(Context app) throws Exception {
		// lets the threads the app started (showAndroidToast's) post to the main looper
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			System.out.println("started: " + name);
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			// startId is always 1 here, while Android gives each start request of a running
			// service a new, increasing id, which stopSelf(int) compares against.
			service.withIntent(intent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (String name : services.keySet().toArray(new String[0])) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> active = new ArrayList<Integer>();
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			active.add(posted.getId());
			Notification notification = posted.getNotification();
			if (shown.get(posted.getId()) != notification) {
				shown.put(posted.getId(), notification);
				System.out.println("notification " + posted.getId() + ": "
						+ notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		shown.keySet().retainAll(active);
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != toastSeen) {
			toastSeen = toast;
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (speech != null && speech != speechSeen) {
			// the speech engine's part: it reports itself ready once
			speechSeen = speech;
			// Always SUCCESS and only once per new instance here; a real engine calls onInit on
			// its own and may pass ERROR.
			shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			System.out.println("speech: " + shadowOf(speech).getLastSpokenText());
		}
		List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
		for (ShadowLog.LogItem item : scripts.subList(scriptsSeen, scripts.size())) {
			System.out.println("game: " + item.msg);
		}
		scriptsSeen = scripts.size();
	}
}
