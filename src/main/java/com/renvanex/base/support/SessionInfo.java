/*
 * Describes one app session and packs it for DataPacker as a seven-element array, with nested
 * arrays for its page and event records. setActivityIds and setEventIds reduce those records to
 * comma-separated strings of stored row ids, skipping records whose id is -1. isEmpty is true only
 * when both lists are null or empty.
 */
package com.renvanex.base.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SessionInfo implements DataPackable {

	public static final int LAUNCH = 1;//启动
	public static final int CONTINUE = 2;//延续
	public static final int TERMINATE = 3;//终止
	/**
	 * 数据库中的ID
	 */
	public long _id = -1;
	/**
     * session id
     */
	public String sessionId;
	/**
     * session开始时间
     */
	public long startTime;
	/**
     * 是否为app启动session
     */
	public int isLaunch;
	/**
     *应用在前台运行的时间
     */
	public long duration;
	/**
     *当前session的页面
     */
	public List<DataPackable> activitys;
	
	public String activityIds;
	/**
     * 当前session的事件
     */
	public List<DataPackable> events;
	
	public String eventIds;
	
	public long interval;
	
	public int isConnected;
	
	public boolean isEmpty(){
		return  (activitys == null || activitys.size() <= 0) && (events == null || events.size() <= 0);
	}

	@Override
	public void messagePack(DataPacker pk) throws IOException {
        // The seven slots are sessionId, startTime, isLaunch, duration, the page array, the event
        // array and isConnected; interval and the id strings are not packed.
        pk.packArray(7);
        pk.pack(sessionId);
        pk.pack(startTime);
        pk.pack(isLaunch);
        pk.pack(duration);
		// Null lists are replaced with empty ones on this object, so an empty array is packed and
		// later calls see non-null lists.
		if (activitys == null) {
			activitys = new ArrayList<>();
		}
		pk.packArray(activitys.size());
		for (DataPackable act : activitys) {
			pk.pack(act);
		}
		if (events == null) {
			events = new ArrayList<>();
		}
		pk.packArray(events.size());
		for (DataPackable eve : events) {
			pk.pack(eve);
		}
        pk.pack(isConnected);
	}

	@Override
	public int getPackSize() {
		// The order differs from messagePack, but only the total matters. The lines below read
		// activitys and events directly, so both must be non-null first.
		int size = DataPacker.getPackSize(7) + 
				DataPacker.getPackSize(sessionId) +
				DataPacker.getPackSize(startTime) + 
				DataPacker.getPackSize(isLaunch) + 
				DataPacker.getPackSize(duration) +
				DataPacker.getPackSize(isConnected);
		size += DataPacker.getPackSize(activitys.size());
		for (DataPackable act : activitys) {
			size += act.getPackSize();
		}
		size += DataPacker.getPackSize(events.size());
		for (DataPackable eve : events) {
			size += eve.getPackSize();
		}
		return size;
	}
	
	public void setActivityIds(){
		if (activitys == null || activitys.size() == 0) {
			this.activityIds = "";
			return;
		}
		String ids = "";
		long _id;
		for (DataPackable activity : activitys) {
			// Each element must be an ActivityInfo, or the cast throws ClassCastException.
			_id = ((ActivityInfo) activity)._id;
			if (_id != -1) {//这里只保存加载缓存的activity的ID，没有id的不记录
				ids += "," + _id;
			}
		}
		if (ids.length() == 0) {
			this.activityIds = "";
		}else{
			// Example: ids 4, -1 and 9 build ",4,9", and dropping the leading comma gives "4,9".
			this.activityIds =  ids.substring(1);
		}
	}
	
	public void setEventIds(){
		if (events == null || events.size() == 0) {
			this.eventIds = "";
			return;
		}
		String ids = "";
		long _id;
		for (DataPackable event : events) {
			// Each element must be an EventInfo, or the cast throws ClassCastException.
			_id = ((EventInfo) event)._id;
			if (_id != -1) {//这里只保存加载缓存的event的ID，没有id的不记录
				ids += "," + _id;
			}
		}
		if (ids.length() == 0) {
			this.eventIds = "";
		}else{
			this.eventIds =  ids.substring(1);
		}
	}

	@Override
	public String toString() {
		return "SessionInfo [sessionId=" + sessionId + ", events=" + events + "]";
	}
	
}
