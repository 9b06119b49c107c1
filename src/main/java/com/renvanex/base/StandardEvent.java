/*
 * Builds game analytics events and hands each one to BaseSdk.onEvent (or onLaunch) as an id, a
 * label and a flat String-to-Object map. Each event method fills a new HashMap by merging the
 * toMap() output of the shared BaseInfo and/or UserInfo with a per-event carrier class, and a
 * later putAll overwrites any earlier key with the same name. Shared state is held in static
 * fields: the lazily created user and base info, the pending click counts, the play-time start
 * stamp, and a Handler timer that sends an overtime event at 23:59:59 local time after a
 * successful login. Until init runs, the three new-user flags are sent as 0. Counts added by
 * userClickButton are only sent when flushEvents runs, and flushEvents then empties them.
 */
package com.renvanex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StandardEvent {

	/**
	 * Created on first use by sharedUserInfo and replaced as a whole by updateUserInfo; its map is
	 * merged into most events.
	 */
	private static UserInfo userInfo;						//用户信息
	private static BaseInfo baseInfo;						//基础信息
	/**
	 * Keyed by eventId. userClickButton fills it and flushEvents drains it.
	 */
	private static Map<String ,EventForCount> countEvents;	//累加事件集合
	
	/**
	 * Returns the same instance until updateUserInfo swaps it. A default instance has userId 0 and
	 * null strings.
	 */
	public static UserInfo sharedUserInfo(){
		if(userInfo == null){
			userInfo = new UserInfo();
		}
		return userInfo;
	}
	
	public static BaseInfo sharedBaseInfo(){
		if(baseInfo == null){
			baseInfo = new BaseInfo();
		}
		return baseInfo;
	}
	
	public static Map<String ,EventForCount> sharedCountEvents(){
		if(countEvents == null){
			countEvents = new HashMap<String ,EventForCount>();
		}
		return countEvents;
	}
	
	/**
	 * 初始化基础信息（新用户/新游戏/新区服判断）
	 */
	public static void init(Context context){
		// Reads and writes SharedPreferences, so each flag is true only the first time it is
		// checked on this install.
		sharedBaseInfo().init(context);
	}
	
	/**
	 * 发送启动事件 （当程序启动时调用）
	 */
	protected static void launch(Context context){
		Log.i("ymnsdk", "standardevent launch");
		// Launch carries only the three base flags, with no user fields.
		BaseSdk.onLaunch(context, "53", "launch", sharedBaseInfo().toMap());
	}
	
	/**
	 * 方法功能描述：更新当前用户信息  (当接入方的用户改变或信息改变时更新)
	 */
	public static void updateUserInfo(UserInfo info){
		// Null strings become "" so these keys are sent empty rather than null. leaderRank, stage,
		// eliteStage and roomName are not normalized. info must be non-null.
		if (null == info.userName) {
			info.userName = "";
		}
		if (null == info.userType) {
			info.userType = "";
		}
		if (null == info.areaName) {
			info.areaName = "";
		}
		if (null == info.vipLev) {
			info.vipLev = "";
		}
		if (null == info.serverId) {
			info.serverId = "";
		}
		if (null == info.serverName) {
			info.serverName = "";
		}
		if (null == info.areaId) {
			info.areaId = "";
		}
		
		// The caller's object is kept by reference, so later changes to its fields appear in later
		// events.
		userInfo = info;
	}
	
	/**
	 * 方法功能描述：发送登录事件，登录成功时开始超时计时
	 * 参数描述：	info 登录信息
	 */
	public static void login(Context context , LoginInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		// Merge order is base, then user, then login. LoginInfo's "type" and "reason" keys do not
		// overlap the others.
		map.putAll(sharedBaseInfo().toMap());
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "4", "login", map);
		// Only a success (type 0) arms the end-of-day timer. Start and failure only report.
		if(info.type == LoginInfo.LOGIN_TYPE_SUCCESS){
			postOverTime(context);
		}
	}
	
	/**
	 * 方法功能描述：发送注册事件
	 */
	public static void register(Context context){
		Map<String ,Object> map = new HashMap<String ,Object>();
		UserInfo info = sharedUserInfo();
		// Register sends a reduced map built by hand. It has no base flags and none of the other
		// user fields.
		map.put("userName",	info.userName);
		map.put("userType",	info.userType);
		map.put("userId",	info.userId);
		map.put("clientIp", info.getClientIp());
		BaseSdk.onEvent(context, "6", "register", map);
	}
	
	
	/**
	 * Epoch milliseconds of the last start or end call. It is 0 until startGameTimeRecord runs.
	 */
	private static long gameTimeRecord; //游戏时长计时
	/**
	 * 方法功能描述：开始计算游戏在线时长
	 */
	public static void startGameTimeRecord(){
		gameTimeRecord = System.currentTimeMillis();
		// Time left in the day: starting at 22:00:00 local time gives 7,199,000 ms, which is
		// 1 h 59 min 59 s. postOverTime sets it again at each successful login.
		overTimeDiffTime = diffTimeForOverTime(gameTimeRecord);
	}
	
	/**
	 * 方法功能描述：发送游戏时长事件
	 */
	public static void endGameTimeRecord(Context context ){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		// Duration is in whole seconds, so a start 90,500 ms ago sends 90. If the clock moved
		// back, 0 is sent.
		map.put("duration",diffTimeFromCurrentTime(gameTimeRecord));
		BaseSdk.onEvent(context, "55", "onlinetime", map);
		// Restarting the stamp makes back-to-back calls report spans that do not overlap.
		gameTimeRecord = System.currentTimeMillis();
	}
	
	/**
	 * 方法功能描述：发送充值事件
	 */
	public static void purchase(Context context ,PurchaseInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedBaseInfo().toMap());
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "14", "rmbRecharge", map);
	}
	
	/**
	 * 方法功能描述：发送获得游戏币事件
	 */
	public static void getCurrency(Context context ,CurrencyInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		// getCurrency and consumeCurrency share id "62", so the sign carries the direction: num 30
		// or -30 is sent as 30 here and as -30 by consumeCurrency. This changes the caller's
		// object.
		info.num = Math.abs(info.num);
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "62", "silverConsume", map);
	}
	
	/**
	 * 方法功能描述：发送游戏币消耗事件
	 */
	public static void consumeCurrency(Context context ,CurrencyInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		info.num = -Math.abs(info.num);
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "62", "silverConsume", map);
	}

	/**
	 * 方法功能描述：发送获得道具事件
	 */
	public static void getItem(Context context ,ItemInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		// The flag chooses which fields toMap sends: here only the obtained item, under the plain
		// item keys.
		info.setOnlyGet(true);
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "21", "output", map);
	}
	
	/**
	 * 方法功能描述：发送道具消耗事件
	 */
	public static void consumeItem(Context context ,ItemInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		// For consumption, toMap sends the consumed item under the plain keys and the obtained
		// item under the get_ prefixed keys.
		info.setOnlyGet(false);
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "61", "itemConsume", map);
	}
	
	/**
	 * 方法功能描述：发送游戏对局开始事件
	 */
	public static void gameStart(Context context ,UserInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		BaseSdk.onEvent(context, "15", "gameBegin", map);
	}
	
	/**
	 * 方法功能描述：发送游戏任务事件
	 */
	public static void gameTask(Context context ,TaskInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "17", "gameTask", map);
	}
	
	/**
	 * 方法功能描述：发送帮会信息事件（加入/退出帮会）
	 */
	public static void gameGuild(Context context ,GuildInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "18", "guild", map);
	}
	
	/**
	 * 方法功能描述：发送玩家关系信息事件（结婚/离婚）
	 */
	public static void gameRelations(Context context ,RelationInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "19", "relations", map);
	}

	/**
	 * 方法功能描述：发送排名信息（每场比赛结束后)
	 */
	public static void gameRank(Context context ,RankInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "20", "rank", map);
	}
	
	/**
	 * 方法功能描述：发送关卡完成情况信息
	 */
	public static void gameLevel(Context context ,LevelInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "22", "stage", map);
	}
	
	/**
	 * 方法功能描述：发送当前在线玩家数
	 */
	public static void userOnline(Context context ,OnlineInfo info){
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		map.putAll(info.toMap());
		BaseSdk.onEvent(context, "56", "56", map);
	}
	
	/**
	 * 方法功能描述：发送自定义点击事件
	 */
	public static void setCustomEventForCount(Context context, String eventId, String eventLabel, Map<String, Object> customs) {
		Map<String ,Object> map = new HashMap<String ,Object>();
		// The "value" key is removed from the caller's own map, so count events never carry one.
		// Custom keys are merged after user info, so any that share a user key name override it.
		if (customs != null && customs.containsKey("value")) {
			customs.remove("value");
		}
		map.putAll(sharedUserInfo().toMap());
		if (customs != null) {
			map.putAll(customs);
		}
		BaseSdk.onEvent(context, eventId, eventLabel, map);
	}
	
	/**
	 * 方法功能描述：发送自定义点击事件(带value)
	 */
	public static void setCustomEventForValue(Context context, String eventId, String eventLabel, String eventValue, Map<String, Object> customs) {
		Map<String ,Object> map = new HashMap<String ,Object>();
		map.putAll(sharedUserInfo().toMap());
		if (customs != null) {
			map.putAll(customs);
		}
		// Put last, so eventValue replaces any "value" that came from customs.
		map.put("value", eventValue);
		BaseSdk.onEvent(context, eventId, eventLabel, map);
	}
	/**
	 * Holds the single pending overtime callback so that the next login can cancel it.
	 */
	private static Handler handler;
	private static Runnable runnable;
	/**
	 * Written by startGameTimeRecord and postOverTime and read by onOverTime, so whichever of the
	 * two ran last sets the duration that is reported.
	 */
	private static long overTimeDiffTime;
	/**
	 * Each call cancels the previous callback before posting, so repeated logins keep only one
	 * timer. new Handler() binds to the calling thread's Looper. On a thread without one it
	 * throws, the exception is caught, and no overtime event is scheduled.
	 */
	private static void postOverTime(final Context context) {
		try {
			if (handler != null) {
				handler.removeCallbacks(runnable);
			}
			handler = new Handler();
			// A login at 23:00:00 local time gives a delay of 3,599,000 ms.
			overTimeDiffTime = diffTimeForOverTime(System.currentTimeMillis());
			// The runnable is saved in the field during posting so a later call can remove it. It
			// keeps a reference to context until it runs.
			handler.postDelayed(runnable = new Runnable() {
				public void run() {
					onOverTime(context);
				}
			}, overTimeDiffTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 登录成功后若到当日结束时仍未退出游戏，则发送一次overtime事件
	 */
	private static void onOverTime(Context context) {
		// A login within the final second of the day gives a negative delay, which is clamped
		// here. The reported duration is the span computed at login, so 7,199,000 ms is sent as
		// 7199.
		if (overTimeDiffTime <= 0) {
			overTimeDiffTime = 0;
		}
		Map<String ,Object> map = new HashMap<String ,Object>();
		// If startGameTimeRecord runs after login, the duration sent is the span it computed
		// instead.
		map.put("duration", (int)(overTimeDiffTime/1000));
		map.putAll(sharedBaseInfo().toMap());
		map.putAll(sharedUserInfo().toMap());
		BaseSdk.onEvent(context, "54", "overTime", map);
	}
	
	/**
	 * 自定义用户点击事件  
	 */
	public static void userClickButton(Context context,String eventId, String eventLabel , Map<String, Object> customs) {
		// The first click for an id stores its label and customs with a count of 1. Later clicks
		// with the same id only raise the count, and their label and customs are ignored.
		EventForCount event = sharedCountEvents().get(eventId);
		if (event == null) {
			event = new EventForCount(eventId, eventLabel, customs);
			sharedCountEvents().put(eventId, event);
		} else {
			event.count++;
		}
	}
	/**
	 * 点击事件上传
	 */
	public static void flushEvents(Context context) {
		// Each entry is sent through setCustomEventForValue with its count as the string value, so
		// three clicks send "3". The map is cleared after the loop rather than changed inside it.
		if (!sharedCountEvents().isEmpty()) {
			Iterator<EventForCount> iterator = sharedCountEvents().values().iterator();
			while (iterator.hasNext()) {
				EventForCount event = iterator.next();
				setCustomEventForValue(context, event.eventId, event.eventLabel, String.valueOf(event.count), event.customs);
			}
			sharedCountEvents().clear();
		}
	}
	
	/**
	 * 计算从开始时间到当日23:59:59的毫秒数
	 */
	private static long diffTimeForOverTime(long startTime) {
		// The Date getters work in local time, with year offset by 1900 and month counted from 0.
		// They feed the same constructor, so the offsets cancel. The end is 23:59:59.000, so a
		// start at 08:30:00 gives 55,199,000 ms.
		Date dateStart = new Date(startTime);
		int year = dateStart.getYear();
		int month = dateStart.getMonth();
		int day = dateStart.getDate();
		long timeEnd = new Date(year, month, day, 23, 59, 59).getTime();
		long timeStart = dateStart.getTime();
		long diff = timeEnd - timeStart;
		return diff;
	}
	
	/**
	 * 计算从开始时间到当前时间的秒数，负数记为0
	 */
	private static int diffTimeFromCurrentTime(long startTime) {
		// Integer division truncates, so 1,999 ms counts as 1 second.
		long diff = System.currentTimeMillis() - startTime;
		return diff < 0 ? 0 : (int)(diff/1000);
	}
	
	private static class EventForCount {
		public String eventId ;
		public String eventLabel;
		public Map<String, Object> customs;
		/**
		 * Starts at 1 for the click that created the entry.
		 */
		public int count;

		public EventForCount(String eventId, String eventLabel, Map<String, Object> customs) {
			this.eventId = eventId;
			this.eventLabel = eventLabel;
			this.customs = customs;
			count = 1;
		}
	}
	
	/**
	 * Each carrier class turns its fields into the flat map that the event methods merge.
	 */
	public interface Mapping{
		Map<String ,Object> toMap();
	}
	/**
	 * 用户自定义信息携带类
	 */
	public static class UserInfo implements Mapping{
		
		public static final String USER_TYPE_NORMAL = "normal";
		public static final String USER_TYPE_SMS_TOKEN = "smsToken";
		public static final String USER_TYPE_QUICK_REG = "quickReg";
		
		public long userId;			//玩家ID
		public String userName;		//玩家名
		public String userType;		//玩家注册类型 QUICK_REG,SMS_TOKEN,NORMAL
		public int userLev;			//等级
		public String vipLev;		//VIP等级
		public String leaderRank;	//荣誉等级
		public String stage;		//普通关卡
		public String eliteStage;	//精英关卡
		public String serverId;		//区服ID
		public String serverName;	//区服名
		public String areaId;		//地区id
		public String areaName;		//地区名
		public String roomName;		//房间号
		
		/**
		 * Only code inside StandardEvent can construct this, so callers get an instance from
		 * sharedUserInfo, fill it, and pass it to updateUserInfo.
		 */
		private UserInfo(){}
		
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("userId", userId);
			map.put("userName", userName);
			map.put("userType", userType);
			map.put("userLev", userLev);
			map.put("vipLev", vipLev);
			map.put("leaderRank", leaderRank);
			map.put("stage", stage);
			map.put("eliteStage", eliteStage);
			map.put("serverId", serverId);
			map.put("serverName", serverName);
			map.put("areaId", areaId);
			map.put("areaName", areaName);
			map.put("roomName", roomName);
			// The IP is looked up again on every toMap call by scanning the network interfaces.
			map.put("clientIp", getClientIp());
			return map;
		}
		
		/**
		 * 方法功能描述：获取客户端IP
		 */
		public String getClientIp() {
			String ip;
			try {
				ip = getIpAddress();
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception during the scan is reported as "unknow".
				ip = "unknow";
			} 
			return ip;
		}
		
		private String getIpAddress() throws Exception {
			String ip = null;
			// Returns the first non-loopback address in the enumeration order, which may be IPv4
			// or IPv6. Returns null if no such address is found.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface netIface = en.nextElement();
				for (Enumeration<InetAddress> ipAddrs = netIface.getInetAddresses(); ipAddrs.hasMoreElements();) {
					InetAddress ipAddr = ipAddrs.nextElement();
					if (!ipAddr.isLoopbackAddress() ) {
					    ip = ipAddr.getHostAddress();
					    return ip;
					}
				}
			}
			return null;
		}
		
	}
	/**
	 * 基础信息类
	 */
	public static class BaseInfo implements Mapping{
		public boolean isUserNew ;		//是否为新增用户*
		public boolean isGameNew ;		//是否为新进该游戏
		public boolean isAreaNew ;		//是否为新进该服务区
		
		protected void init(Context context){
			// Each flag has its own preference key in the "inaccuracy_cfg" file: notNewUser,
			// notNewGame and notNewArea.
			isUserNew = inaccuracyNew(context, "User");
			isGameNew = inaccuracyNew(context, "Game");
			isAreaNew = inaccuracyNew(context, "Area");
		}
		
		/**
		 * 基于本地SharedPreferences记录的粗略新用户判断，首次调用时返回true
		 */
		private static boolean inaccuracyNew(Context context, String key) {
			boolean isNew = false;
			try {
				SharedPreferences preferences = context.getSharedPreferences("inaccuracy_cfg", Context.MODE_PRIVATE);
				// The first check of a key writes true and reports new. Every later check reports
				// false, including a second init in the same process.
				boolean hasReceived = preferences.getBoolean("notNew"+key, false);
				if (!hasReceived) {
					// commit() writes synchronously, so the marker is stored before this method
					// returns.
					preferences.edit().putBoolean("notNew"+key, true).commit();
					isNew = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isNew;
		}
		
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			// Booleans are sent as 1 or 0.
			map.put("isUserNew", toInt(isUserNew));
			map.put("isGameNew", toInt(isGameNew));
			map.put("isAreaNew", toInt(isAreaNew));
			return map;
		}
		private static int toInt(boolean b){
			return b ? 1 : 0;
		}
	}
	/**
	 * 用户登录事件携带参数类
	 */
	public static class LoginInfo implements Mapping{
		
		public static final int LOGIN_TYPE_START = 1;
		/**
		 * Success is 0, start is 1 and failure is -1. login compares type against the success
		 * value.
		 */
		public static final int LOGIN_TYPE_SUCCESS = 0;
		public static final int LOGIN_TYPE_FAILURE = -1;
		
		public int type;
		public String failReason;
		public LoginInfo(){}
		public LoginInfo(int type){
			this.type = type;
		}
		public LoginInfo(int type, String failReason){
			this.type = type;
			this.failReason = failReason;
		}
		public static LoginInfo start(){
			return new LoginInfo(LOGIN_TYPE_START);
		}
		public static LoginInfo success(){
			return new LoginInfo(LOGIN_TYPE_SUCCESS);
		}
		public static LoginInfo failure(String failReason){
			return new LoginInfo(LOGIN_TYPE_FAILURE, failReason);
		}
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("type", type);
			// reason is null unless the failure factory or the two-argument constructor set it.
			map.put("reason", failReason);
			return map;
		}
	}
	/**
	 * 玩家充值事件携带参数类
	 */
	public static class PurchaseInfo implements Mapping{
		public String orderId;			//订单号
		public double payPrice;			//实际支付金额
		public double currencyNum;		//充值的游戏币数量
		public String cardId;			//卡id或充值方式，如充值卡id，支付宝等支付方式
		public String cardType;			//如网游卡、手机充值卡，或信用卡，充值卡
		public double cardPrice;		//充值总金额
		public double cardRebate;		//充值卡折扣率
		public String rechargeType;		//充值类型
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("orderId", orderId);
			// The keys differ from the field names: payPrice is sent as sellPrice and currencyNum
			// as cardValue.
			map.put("sellPrice", payPrice);
			map.put("cardValue", currencyNum);
			map.put("cardId", cardId);
			map.put("cardType", cardType);
			map.put("cardPrice", cardPrice);
			map.put("cardRebate", cardRebate);
			map.put("rechargeType", rechargeType);
			return map;
		}
	}
	/**
	 * 玩家游戏币产出、消耗事件携带参数类
	 */
	public static class CurrencyInfo implements Mapping{
		public String type;		//操作类型
		public double num;		//数量，产出为正，消耗为负
		public int itemId;		//如果是道具产出该值为产出道具ID。非道具可不填
		public String itemType;	//道具类型。非道具可不填
		public String itemName;	//道具名称。非道具可不填
		public int itemNum;		//道具数量。非道具可不填
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("type", type);
			// num is sent as "consume" with either sign. Its sign is set by the event method that
			// sends it.
			map.put("consume", num);
			map.put("itemId", itemId);
			map.put("itemType", itemType);
			map.put("itemName", itemName);
			map.put("itemNum", itemNum);
			return map;
		}
	}
	/**
	 * 玩家道具产出、消耗事件携带参数类
	 */
	public static class ItemInfo implements Mapping{
		public String type;			//操作类型
		public int getItemId;		//产出道具Id
		public String getItemType;	//产出道具类型
		public String getItemName;	//产出道具名称
		public int getItemNum;		//产出道具数量
		public int consumeItemId;		//道具Id
		public String consumeItemType;	//道具类型
		public String consumeItemName;	//道具名称
		public int consumeItemNum;		//道具数量
		/**
		 * Defaults to false. getItem and consumeItem set it just before calling toMap.
		 */
		private boolean onlyGet;
		protected void setOnlyGet(boolean onlyGet) {
			this.onlyGet = onlyGet;
		}
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			if(onlyGet){
				map.put("type", type);
				map.put("itemId", getItemId);
				map.put("itemType", getItemType);
				map.put("itemName", getItemName);
				map.put("itemNum", getItemNum);
			}else{
				map.put("type", type);
				map.put("itemId", consumeItemId);
				map.put("itemType", consumeItemType);
				map.put("itemName", consumeItemName);
				map.put("itemNum", consumeItemNum);
				map.put("get_itemId", getItemId);
				map.put("get_itemType", getItemType);
				map.put("get_itemName", getItemName);
				map.put("get_num", getItemNum);
			}
			return map;
		}
	}
	/**
	 * 游戏任务完成事件携带类
	 */
	public static class TaskInfo implements Mapping{
		public String taskType;	//任务类型
		public String taskName;	//任务名称
		public TaskInfo() {
		}
		public TaskInfo(String taskType, String taskName) {
			this.taskType = taskType;
			this.taskName = taskName;
		}
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("taskName", taskName);
			map.put("taskType", taskType);
			return map;
		}
	}
	
	/**
	 * 公会信息事件携带类
	 */
	public static class GuildInfo implements Mapping{
		public String guildName;		//工会名
		public String guildLev;		//工会等级
		public int guildChurn;		//工会人数
		public String guildDevote;		//个人贡献度
		public String guildPosition;	//个人在公会中的职位
		
		@Override
		public Map<String, Object> toMap() {
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("guildName", guildName);
			map.put("guildLev", guildLev);
			map.put("guildChurn", guildChurn);
			map.put("guildDevote", guildDevote);
			map.put("guildPosition", guildPosition);
			return map;
		}
		
	}
	
	/**
	 * 玩家关系类型
	 */
	public static class RelationInfo implements Mapping{
		public String relationshipType;	//关系类型	
		public String partnerName;		//伙伴名称

		@Override
		public Map<String, Object> toMap() {

			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("relationshipType", relationshipType);
			map.put("partnerName", partnerName);
			return map;
		}

	}
	
	/**
	 * 排名信息事件携带类
	 */
	public static class RankInfo implements Mapping{
		public int rankGameStart;	//游戏开始之前的排名
		public int rankGameEnd;		//游戏结束之后的排名
		public int rankHighScore;	//历史最佳排名
		public boolean isSuccess; //比赛履行是否成功
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("rankGameStart", rankGameStart);
			map.put("rankGameEnd", rankGameEnd);
			// true becomes 0 and false becomes -1, the same codes LoginInfo uses for success and
			// failure.
			map.put("isSuccess", isSuccess ? 0:-1);
			map.put("rankHighScore", rankHighScore);
			return map;
		}
	}
	
	/**
	 * 游戏关卡事件携带类
	 */
	public static class LevelInfo implements Mapping{
		public String level;		//关卡编号
		public int playerFight;	//玩家过关时的战斗力
		public boolean isSuccess; //关卡履行结果
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			map.put("isSuccess", isSuccess ? 0:-1);
			// The key "stage" matches a UserInfo key. gameLevel merges this map after the user
			// map, so the level value replaces the user's stage.
			map.put("stage", level);
			map.put("efficiency", playerFight);
			return map;
		}
	}
	
	/**
	 * 同时在线人数事件携带类
	 */
	public static class OnlineInfo implements Mapping{
		public int userCount;		//在线人数
		@Override
		public Map<String ,Object> toMap(){
			Map<String ,Object> map = new HashMap<String ,Object>();
			// Sent under the key "count".
			map.put("count", userCount);
			return map;
		}
	}
}
