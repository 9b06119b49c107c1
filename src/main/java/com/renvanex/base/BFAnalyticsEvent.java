/*
 * Builds analytics events from plain info objects and hands each to BaseSdk.onEvent as a map of
 * custom attributes, with a fixed event id and label per method. Most info objects point at one
 * shared UserInfo from sharedUserInfo, which updateUserInfo replaces, and capture the device's
 * first non-loopback address when constructed, falling back to "unknow" if the lookup throws.
 * Their newness flags start from the defaults that BaseInfo.init copies from StandardEvent, so
 * objects built before init see false. Session timing needs an order: setLoginTimeRecord stores
 * the login time and the milliseconds left in that day, a successful onLogin schedules the
 * one-shot event "54" after that delay, and logout reports the seconds elapsed since the stored
 * time.
 */
package com.renvanex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class BFAnalyticsEvent {

    /**
     * Epoch milliseconds set by setLoginTimeRecord and reset by each logout; it stays 0 until one
     * of them runs, so a logout before that measures its duration from the epoch.
     */
    private static long loginTimeRecord;
    /**
     * Kept with runnable so that a later successful login can cancel the timeout still pending
     * from the previous one before it schedules a new one.
     */
    private static Handler handler;
    private static Runnable runnable;
    /**
     * Milliseconds from the login time to 23:59:59 of that day; postOverTime uses it as the delay
     * and onOverTime reports it as the duration. It is 0 until setLoginTimeRecord runs, which
     * makes the delay zero.
     */
    private static long loginDiffTime;
    public static class BaseInfo {
        public String channelName;
        /**
         * These initializers read the static defaults when the object is constructed, so a later
         * init does not change objects that already exist.
         */
        public boolean isUserNew = defUserNew;
        public boolean isGameNew = defGameNew;
        public boolean isAreaNew = defAreaNew;

        /**
         * False until init copies values into them; every info class in this file reads them in
         * its field initializers.
         */
        protected static boolean defUserNew;
        protected static boolean defGameNew;
        protected static boolean defAreaNew;
        /**
         * Copies the defaults from StandardEvent's shared BaseInfo. Objects created earlier keep
         * the values they copied.
         */
        static void init(Context context) {
            defUserNew = StandardEvent.sharedBaseInfo().isUserNew;
            defGameNew = StandardEvent.sharedBaseInfo().isGameNew;
            defAreaNew = StandardEvent.sharedBaseInfo().isAreaNew;
        }

        /**
         * Returns true only on the first call for a given key: it looks up "notNew"+key in the
         * "inaccuracy_cfg" preferences, and if the flag is missing it stores true and reports new.
         * For example, key "A" gives true once and false on every later call, across restarts. A
         * failure is printed and counts as not new.
         */
        static boolean inaccuracyNew(Context context, String key) {
            boolean result = false;
            try {
                SharedPreferences preference = context.getSharedPreferences("inaccuracy_cfg",Context.MODE_PRIVATE);
                boolean notNew = preference.getBoolean("notNew" + key,false);
                if(!notNew){
                    // commit writes the flag synchronously, so it is stored before true is
                    // returned.
                    preference.edit().putBoolean("notNew" + key,true).commit();
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Protected, so outside this package only subclasses can create one.
         */
        protected BaseInfo() {

        }
    }
    public static class LaunchInfo{
        public boolean isUserNew = BaseInfo.defUserNew;
        public boolean isGameNew = BaseInfo.defGameNew;
        public boolean isAreaNew = BaseInfo.defAreaNew;
        public String clientIp;
        /**
         * The address is read once here. getIpAddress can return null when no non-loopback address
         * exists, and only a thrown exception produces "unknow".
         */
        public LaunchInfo(){
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }
    public static class RegisterInfo{
        /**
         * onLogin compares its type against LOGIN_TYPE_SUCCESS; these register codes are public
         * constants for callers.
         */
        public static final int REG_TYPE_START = 1;
        public static final int REG_TYPE_SUCCESS = 0;
        public static final int REG_TYPE_FAILURE = -1;

        public static final String USER_TYPE_NORMAL = "normal";
        public static final String USER_TYPE_SMS_TOKEN = "smsToken";
        public static final String USER_TYPE_QUICK_REG = "quickReg";

        /**
         * This holds whichever shared UserInfo existed at construction. If updateUserInfo later
         * installs another instance, this object keeps the old one.
         */
        public UserInfo user;
        public String clientIp;

        public RegisterInfo(){
            user = UserInfo.sharedUserInfo();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }
    public static class LoginInfo{

        /**
         * Only LOGIN_TYPE_SUCCESS (0) makes onLogin schedule the timeout event; both start and
         * failure are sent without it.
         */
        public static final int LOGIN_TYPE_START = 1;
        public static final int LOGIN_TYPE_SUCCESS = 0;
        public static final int LOGIN_TYPE_FAILURE = -1;

        public static final String USER_TYPE_NORMAL = "normal";
        public static final String USER_TYPE_SMS_TOKEN = "smsToken";
        public int type;
        public UserInfo user;
        public boolean isUserNew = BaseInfo.defUserNew;
        public boolean isGameNew = BaseInfo.defGameNew;
        public boolean isAreaNew = BaseInfo.defAreaNew;
        public String clientIp;

        /**
         * Sent under "reason"; it is left null unless the caller sets it, for example for a failed
         * login.
         */
        public String failReason;

        public LoginInfo(){
            user = UserInfo.sharedUserInfo();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }

    public static class PurchaseInfo{

        public String orderId;
        public double payPrice;
        public double currencyNum;
        public String cardId;
        public double cardPrice;
        public String cardType;
        public double cardRebate;
        public String rechargeType;

        public UserInfo user;
        public boolean isUserNew = BaseInfo.defUserNew;
        public boolean isGameNew = BaseInfo.defGameNew;
        public boolean isAreaNew = BaseInfo.defAreaNew;
        public String clientIp;

        public PurchaseInfo(){
            user = UserInfo.sharedUserInfo();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }

    public static class CurrencyInfo{
        public String type;
        public double num;
        public int itemId;
        public String itemName;
        public String itemType;
        public int itemNum;
        public UserInfo user;
        public String clientIp;
        public CurrencyInfo(){
            user = UserInfo.sharedUserInfo();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }

    public static class ItemInfo{
        public String type;
        public int itemId;
        public String itemName;
        public String itemType;
        public int itemNum;
        public int getItemId;
        public String getItemName;
        public String getItemType;
        public int getItemNum;
        public UserInfo user;
        public String clientIp;
        public ItemInfo(){
            user = UserInfo.sharedUserInfo();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }

    /**
     * The newness flags are sent as 1 or 0 instead of as booleans.
     */
    private static int toInt(boolean boolValue){
        return boolValue ? 1 : 0;
    }
    /**
     * Sends event "53" carrying only the three newness flags; the object's clientIp is not part of
     * the map.
     */
    public static void onLaunch(Context context , LaunchInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("isUserNew", toInt(info.isUserNew));
        customData.put("isGameNew", toInt(info.isGameNew));
        customData.put("isAreaNew", toInt(info.isAreaNew));

        BaseSdk.onEvent(context, "53", "launch", customData);
    }
    public static void onRegister(Context context, RegisterInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("clientIp", info.clientIp);
        BaseSdk.onEvent(context, "6", "register", customData);
    }

    /**
     * Event "4" goes out for every login type, failures and starts included. Only a successful
     * login goes on to arm the end-of-day timeout.
     */
    public static void onLogin(Context context, LoginInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("type", info.type);
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("leaderRank", info.user.leaderRank);
        customData.put("stage", info.user.stage);
        customData.put("eliteStage", info.user.eliteStage);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);
        customData.put("areaId", info.user.areaId);
        customData.put("areaName", info.user.areaName);
        customData.put("roomName", info.user.roomName);
        customData.put("isUserNew", toInt(info.isUserNew));
        customData.put("isGameNew", toInt(info.isGameNew));
        customData.put("isAreaNew", toInt(info.isAreaNew));
        customData.put("clientIp", info.clientIp);

        customData.put("reason",info.failReason);

        BaseSdk.onEvent(context, "4", "login",customData);
        // Start and failure stop here, so they neither cancel nor replace a timeout that is
        // already pending.
        if(info.type != LoginInfo.LOGIN_TYPE_SUCCESS){
            return;
        }
        postOverTime(context, info);
    }
    /**
     * Reports the seconds since loginTimeRecord as "duration", then restarts the clock at now, so
     * each logout measures from the previous logout or from setLoginTimeRecord, whichever came
     * last. Any timeout still pending from onLogin stays scheduled.
     */
    public static void logout(Context context, LoginInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("duration", diffTimeFromCurrentTime(loginTimeRecord));
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);
        customData.put("areaId", info.user.areaId);
        customData.put("areaName", info.user.areaName);
        customData.put("roomName", info.user.roomName);
        customData.put("clientIp", info.clientIp);
        BaseSdk.onEvent(context, "55", "onlinetime", customData);
        loginTimeRecord = System.currentTimeMillis();
    }

    /**
     * Event "14"; the payment fields go out under other keys, with payPrice as "sellPrice" and
     * currencyNum as "cardValue".
     */
    public static void onPurchase(Context context, PurchaseInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("sellPrice", info.payPrice);
        customData.put("cardValue", info.currencyNum);
        customData.put("orderId", info.orderId);
        customData.put("cardPrice", info.cardPrice);
        customData.put("cardType", info.cardType);
        customData.put("cardId", info.cardId);
        customData.put("cardRebate", info.cardRebate);
        customData.put("rechargeType", info.rechargeType);

        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("leaderRank", info.user.leaderRank);
        customData.put("stage", info.user.stage);
        customData.put("eliteStage", info.user.eliteStage);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);
        customData.put("areaId", info.user.areaId);
        customData.put("areaName", info.user.areaName);
        customData.put("isUserNew", toInt(info.isUserNew));
        customData.put("isGameNew", toInt(info.isGameNew));
        customData.put("isAreaNew", toInt(info.isAreaNew));
        customData.put("clientIp", info.clientIp);
        BaseSdk.onEvent(context, "14", "rmbRecharge", customData);
    }

    /**
     * Reports a currency gain as a positive "consume": num -5 becomes 5 and num 5 stays 5. It
     * shares event "62" with consumeCurrencyWithType, so the sign of "consume" is what tells the
     * two apart.
     */
    public static void getCurrencyWithType(Context context, CurrencyInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("type",info.type);
        customData.put("consume",info.num < 0 ? -info.num : info.num);
        customData.put("itemId",info.itemId);
        customData.put("itemType",info.itemType);
        customData.put("itemName",info.itemName);
        customData.put("itemNum",info.itemNum);
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("leaderRank", info.user.leaderRank);
        customData.put("stage", info.user.stage);
        customData.put("eliteStage", info.user.eliteStage);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);
        customData.put("areaId", info.user.areaId);
        customData.put("areaName", info.user.areaName);
        customData.put("roomName", info.user.roomName);
        customData.put("clientIp", info.clientIp);
        BaseSdk.onEvent(context, "62", "silverConsume", customData);
    }


    /**
     * Reports spending as a non-positive "consume": num 5 becomes -5 and num -5 stays -5.
     */
    public static void consumeCurrencyWithType(Context context,CurrencyInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("type",info.type);
        customData.put("consume",info.num > 0 ? -info.num : info.num);
        customData.put("itemId",info.itemId);
        customData.put("itemType",info.itemType);
        customData.put("itemName",info.itemName);
        customData.put("itemNum",info.itemNum);
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("leaderRank", info.user.leaderRank);
        customData.put("stage", info.user.stage);
        customData.put("eliteStage", info.user.eliteStage);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);
        customData.put("areaId", info.user.areaId);
        customData.put("areaName", info.user.areaName);
        customData.put("roomName", info.user.roomName);
        customData.put("clientIp", info.clientIp);
        BaseSdk.onEvent(context, "62", "silverConsume", customData);
    }

    /**
     * Event "21" for items received; the get* fields are not sent here.
     */
    public static void getItem(Context context , ItemInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("type",info.type);
        customData.put("itemId",info.itemId);
        customData.put("itemType",info.itemType);
        customData.put("itemName",info.itemName);
        customData.put("itemNum",info.itemNum);
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);
        customData.put("areaId", info.user.areaId);
        customData.put("areaName", info.user.areaName);
        customData.put("roomName", info.user.roomName);
        customData.put("clientIp", info.clientIp);
        BaseSdk.onEvent(context, "21", "output", customData);
    }

    /**
     * Event "61"; the get_* keys describe the item received in exchange for the one consumed.
     */
    public static void consumeItem(Context context,ItemInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("type", info.type);
        customData.put("itemId", info.itemId);
        customData.put("itemType", info.itemType);
        customData.put("itemName", info.itemName);
        customData.put("itemNum", info.itemNum);
        customData.put("get_itemId", info.getItemId);
        customData.put("get_itemType", info.getItemType);
        customData.put("get_itemName", info.getItemName);
        customData.put("get_num", info.getItemNum);
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);
        customData.put("areaId", info.user.areaId);
        customData.put("areaName", info.user.areaName);
        customData.put("roomName", info.user.roomName);
        customData.put("clientIp", info.clientIp);
        BaseSdk.onEvent(context, "61", "itemConsume", customData);
    }

    /**
     * Takes the UserInfo directly rather than a wrapper object, so no client address is sent.
     */
    public static void gameStart(Context context, UserInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("userName", info.userName);
        customData.put("userType", info.userType);
        customData.put("userId", info.userId);
        customData.put("userLev", info.userLev);
        customData.put("vipLev", info.vipLev);
        customData.put("serverId", info.serverId);
        customData.put("serverName", info.serverName);
        customData.put("areaId", info.areaId);
        customData.put("areaName", info.areaName);
        BaseSdk.onEvent(context, "15", "gameBegin", customData);
    }
    public static void gameTask(Context context,TaskInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("taskName", info.taskName);
        customData.put("taskType", info.taskType);
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("areaName", info.user.areaName);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        BaseSdk.onEvent(context, "17", "gameTask", customData);
    }
    /**
     * The fields go out under different keys: level becomes "stage" and playerFight becomes
     * "efficiency".
     */
    public static void gameLevel(Context context,LevelInfo info){
        Map<String, Object> customData = new HashMap<String, Object>();

        customData.put("isSuccess",info.isSuccess);
        customData.put("stage", info.level);
        customData.put("efficiency", info.playerFight);
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("areaName", info.user.areaName);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        BaseSdk.onEvent(context, "22", "stage",customData);
    }

    /**
     * The map is filled in a fixed order: the user fields, then every entry of info.custom, then
     * "value". Later puts overwrite earlier ones, so info.custom containing "userId" replaces the
     * user's id, and a non-null value replaces any "value" in custom. info itself must be
     * non-null, and its clientIp is not sent.
     */
    public static void setCustomEvent(Context context,String eventId, String eventLabel, CustomInfo info, String value){
        Map<String, Object> custom = new HashMap<String, Object>();
        if(info.user != null){
            custom.put("userName", info.user.userName);
            custom.put("userType", info.user.userType);
            custom.put("userId", info.user.userId);
            custom.put("userLev", info.user.userLev);
        }

        if(info.custom != null){
            custom.putAll(info.custom);
        }
        if(value != null){
            custom.put("value", value);
        }
        BaseSdk.onEvent(context, eventId, eventLabel, custom);
    }


    /**
     * The Handler is bound to the calling thread's Looper. On a thread without one its constructor
     * throws, the catch only prints the error, and nothing is scheduled. The runnable reads info's
     * fields only when it fires, so changes made in the meantime are reported.
     */
    private static void postOverTime(final Context context, final LoginInfo info){
        try {
            // Cancelling through the old handler before replacing it leaves at most one timeout
            // from this class pending.
            if(handler != null){
                handler.removeCallbacks(runnable);
            }
            handler = new Handler();
            runnable = new Runnable(){
                @Override
                public void run() {
                    onOverTime(context, info);
                }
            };
            handler.postDelayed(runnable, loginDiffTime);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private static void onOverTime(Context context, LoginInfo info){
        // A login in the last second of the day, for example at 23:59:59.300, gives -300 ms; the
        // value is clamped here so the reported duration is 0 and not negative.
        if(loginDiffTime <= 0){
            loginDiffTime = 0;
        }
        Map<String, Object> customData = new HashMap<String, Object>();
        // Whole seconds, truncated: a login at 23:00:00 gives 3,599,000 ms, which is sent as 3599.
        customData.put("duration", (int)(loginDiffTime/1000));
        customData.put("userName", info.user.userName);
        customData.put("userType", info.user.userType);
        customData.put("userId", info.user.userId);
        customData.put("areaName", info.user.areaName);
        customData.put("userLev", info.user.userLev);
        customData.put("vipLev", info.user.vipLev);
        customData.put("areaId", info.user.areaId);
        customData.put("serverId", info.user.serverId);
        customData.put("serverName", info.user.serverName);

        customData.put("isUserNew", toInt(info.isUserNew));
        customData.put("isGameNew", toInt(info.isGameNew));
        customData.put("isAreaNew", toInt(info.isAreaNew));
        BaseSdk.onEvent(context, "54", "54", customData);
    }

    // Milliseconds from the given time until 23:59:59 of the same day.
    private static long diffTimeForOverTime(long start){
        long diff = 0;
        Date date_start = new Date(start);
        int year = date_start.getYear();
        int month = date_start.getMonth();
        int day = date_start.getDate();
        long timeEnd = new Date(year, month, day, 23, 59, 59).getTime();
        long timeStart = date_start.getTime();
        diff = timeEnd - timeStart;
        return diff;
    }

    /**
     * Whole seconds since start, truncated: 90,500 ms gives 90. If the clock has moved back to
     * before start, the result is 0.
     */
    private static int diffTimeFromCurrentTime(long start){
        long diff = System.currentTimeMillis() - start;
        return diff < 0 ? 0 : (int)(diff/1000);
    }
    public static class CustomInfo{

        public UserInfo user;
        public Map<String, Object> custom;
        public String clientIp;
        public CustomInfo(){
            user = UserInfo.sharedUserInfo();
            // Starts as an empty map, so callers can put entries into it directly and
            // setCustomEvent merges them.
            custom = new HashMap<String, Object>();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }

    public static class UserInfo{

        public String eliteStage;
        public int userLev;
        public String leaderRank;
        public String roomName;
        public long userId;
        public String serverId;
        public String areaName;
        public String userName;
        public String vipLev;
        public String areaId;
        public String serverName;
        public String stage;
        public String userType;

        /**
         * Created lazily by sharedUserInfo and replaced wholesale by updateUserInfo. Because the
         * constructor is private, code outside this class gets instances only through
         * sharedUserInfo.
         */
        private static UserInfo userInfo;
        public static UserInfo sharedUserInfo(){
            if(userInfo == null){
                userInfo = new UserInfo();
            }
            return userInfo;
        }
        private UserInfo(){}
    }

    public static class LevelInfo{
        public String level;
        public int playerFight;
        public int isSuccess;
        public UserInfo user;
        public String clientIp;
        public LevelInfo(){
            user = UserInfo.sharedUserInfo();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }

    public static class TaskInfo{
        public String taskName;
        public String taskType;
        public UserInfo user;
        public String clientIp;
        public TaskInfo(){
            user = UserInfo.sharedUserInfo();
            try {
                clientIp = getIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
                clientIp = "unknow";
            }
        }
    }

    /**
     * Replaces null with "" in seven string fields; eliteStage, leaderRank, roomName and stage are
     * left as they are. It then installs the object as the shared instance. Info objects created
     * before this call keep the instance they captured, while ones created afterwards pick up the
     * new one.
     */
    public static void updateUserInfo(UserInfo userInfo){
        if(userInfo.userName == null){
            userInfo.userName = "";
        }
        if(userInfo.userType == null){
            userInfo.userType = "";
        }

        if(userInfo.areaName == null){
            userInfo.areaName = "";
        }

        if(userInfo.vipLev == null){
            userInfo.vipLev = "";
        }

        if(userInfo.serverId == null){
            userInfo.serverId = "";
        }

        if(userInfo.serverName == null){
            userInfo.serverName = "";
        }

        if(userInfo.areaId == null){
            userInfo.areaId = "";
        }
        UserInfo.userInfo = userInfo;
    }
    /**
     * Returns the first non-loopback address in the enumeration order of the interfaces and their
     * addresses, which may be an IPv6 or link-local address. Returns null when none is found. An
     * exception from the interface lookup propagates, and the info constructors turn it into
     * "unknow".
     */
    public static String getIpAddress() throws Exception {
        String ipAddr = null;
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    ipAddr = inetAddress.getHostAddress();
                    return ipAddr;
                }
            }
        }
        return ipAddr;
    }

    /**
     * Call this before a successful onLogin, because it sets both the logout baseline and the
     * delay that postOverTime uses.
     */
    public static void setLoginTimeRecord(){
        loginTimeRecord = System.currentTimeMillis();
        loginDiffTime = diffTimeForOverTime(loginTimeRecord);
    }
}
