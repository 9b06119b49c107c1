/*
 * Counts repeated events in memory and periodically reports each count through
 * StandardEvent.setCustomEventForValue. Counting is sampled: enable is drawn at random with
 * probability rate, and while it is false onEvent drops everything. autoSend starts a single Timer
 * that flushes 5 s after it starts and then every 15 minutes. onEvent and flushEvents are
 * class-synchronized, so counting never interleaves with a flush.
 */
package com.renvanex.base;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FrequentEvent {
	private static final float DEFAULT_RATE = 0.01f;
	private static final String TAG = "FrequentEvent";
	private static boolean onAutoSend;
	
	private static class EventData{
		public String eventId;
		public String eventLabel;
		public Map<String, Object> customs;
		public int count;
		
		public EventData(String eventId, String eventLabel, Map<String, Object> customs){
			this.eventId = eventId;
			this.eventLabel = eventLabel;
			this.customs = customs;
			this.count = 0;
		}
		
	}
	
	private static Map<String, EventData> events;
	private static Map<String, EventData> sharedCountEvents(){
		if(events == null){
			events = new HashMap<String, FrequentEvent.EventData>();
		}
		return events;
	}
	
	private static float rate = DEFAULT_RATE;
	
	/**
	 * Draws enable again at once; for example, 0.25 enables counting with a chance of 25%. Because
	 * Math.random is below 1, a rate of 1 or more always enables it and a rate of 0 or less never
	 * does.
	 */
	public static void setRate(float r){
		rate = r;
		autoJudge();
		Log.i(TAG, String.format("set rate %f, judge %s", r, String.valueOf(isEnable())));
	}
	
	public static boolean isEnable(){
		return enable;
	}
	
	private static boolean enable;
	
	private static void autoJudge(){
		double judge = Math.random();
		enable = judge < rate;
	}
	
	protected static void autoSend(final Context context){
		if (onAutoSend) {
			Log.e(TAG, "setted auto send");
			return;
		}
		onAutoSend = true;
		// Draws here only while rate is still the default.
		if(DEFAULT_RATE == rate){
			autoJudge();
		}
		final Context appContext = context.getApplicationContext();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				FrequentEvent.flushEvents(appContext);
			}
		}, 5000, 15 * 60 * 1000);
	}
	
	public static synchronized void onEvent(Context context, final String eventId, final String labelName, Map<String, Object> customAttri){
		if(!isEnable()){
			Log.d(TAG, "disabled event");
			return;
		}
		
		// Events are keyed by eventId alone, so the label and customs from the first call are kept
		// and later calls only add to the count.
		EventData event = sharedCountEvents().get(eventId);
		if(event == null){
			event = new EventData(eventId, labelName, customAttri);
			sharedCountEvents().put(eventId, event);
		}
		event.count++;
	}
	
	public static synchronized void flushEvents(Context context){
		if(sharedCountEvents().isEmpty()){
			return;
		}
		Iterator<EventData> iter = sharedCountEvents().values().iterator();
		while (iter.hasNext()) {
			EventData event = iter.next();
			StandardEvent.setCustomEventForValue(context, event.eventId, event.eventLabel, String.valueOf(event.count), event.customs);
		}
		// Clearing after the reports are sent makes each flush window start again from zero.
		sharedCountEvents().clear();
	}
	
}
