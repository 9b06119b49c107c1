/*
 * Bridges a game to the YmnSdk and BaseSdk libraries through one shared instance, forwarding
 * Activity lifecycle calls and requests for login, logout, pay and named functions. Results go
 * back through Java2Cpp.onSdkNotify under the "sdkCallback" tag, either from the YmnCallback
 * registered in initSdk or directly from manager functions. initSdk must run first: it stores the
 * application Context that initBaseSdk later hands to BaseSdk.init. Named calls arrive as a
 * function name plus an optional JSON string, which callFunction routes either to this class or to
 * YmnSdk.
 */
package com.sdk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.renvanex.base.BaseSdk;
import com.renvanex.base.Information;
import com.renvanex.base.StandardEvent;
import com.renvanex.ymnsdk.YmnSdk;
import com.renvanex.ymnsdk.feature.YmnCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YmnSdkManager {
    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static YmnSdkManager _instance = null;
    public static final String TAG = "YmnSdkManager";
    /**
     * Static so initBaseSdk can reach it after initSdk has set it; it stays null until initSdk
     * runs.
     */
    private static Context _context = null;
    private final int MAGIC_WINDOW_INIT_SUCCESS = 1300;
    private final int MAGIC_WINDOW_GET_PARAM_SUCCESS = 1301;
    private final int GET_GPS_INFO_SUCCESS = 1101;
    private final int GET_GPS_INFO_FAIL = 1102;
    /**
     * Makes initBaseSdk a one-time step; nothing in this class resets it.
     */
    private boolean sdk_is_init = false;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static YmnSdkManager getInstance(){
        if(_instance == null)
            _instance = new YmnSdkManager();
        return _instance;
    }

    /**
     * Registers the callback before any SDK event can arrive, so YmnSdk results reach onCallBack
     * from the start.
     */
    public void initSdk(Activity activity)
    {
        _context = activity.getApplicationContext();
        YmnSdk.onCreate(activity);
        YmnSdk.registCallback(callback);
        //初始化
        showLog("init baseSdk");

        int sdk = activity.getApplicationInfo().targetSdkVersion;
        // When both the app's target SDK and the running device are at API 23 or above, base init
        // is not done here and is left to a later initBaseSdk call, for example
        // callFunction("initBaseSdk"). Below API 23 on either side it runs at once.
        if (sdk >= 23 && Build.VERSION.SDK_INT >= 23) {
        }
        else{
            initBaseSdk();
        }
        // Goes through callFunction, so it reaches YmnSdk only if isSupportFunction accepts the
        // name; otherwise it is only logged.
        callFunction("shence_enableAutoTrack");
    }
    public void initialize(Activity activity)
    {
        YmnSdk.initialize(activity);
    }

    public void initBaseSdk(){
        // A repeat call does nothing and sends no second "init_sdk" notice.
        if (!sdk_is_init) {
            sdk_is_init = true;
            BaseSdk.init(_context);
            showLog("init baseSdk done");
            Java2Cpp.onSdkNotify("","","sdkCallback","init_sdk","",null,null,null);
        }
    }
    public void getBaseSdkState(){
        // Reports the init flag as the string "1" or "0" under the event name
        // "get_base_sdk_state".
        Java2Cpp.onSdkNotify("","","sdkCallback","get_base_sdk_state",sdk_is_init?"1":"0",null,null,null);
    }
    private LinkedHashMap<String, String> createUserInfo(){

        LinkedHashMap<String, String> user = new LinkedHashMap<String, String>();
        user.put("type",				"enterServer");
        user.put("zoneid",				"1");
        user.put("zonename",			"一区XXXX");
        user.put("roleid",				"111");
        user.put("rolename",			"aabbcc");
        user.put("rolelevel",			"3");
        user.put("rolectime",			"1494576066");
        user.put("balance",				"100");
        user.put("gender",				"男");
        user.put("professionid",		"11");
        user.put("profession",			"法师");
        user.put("power",				"999");
        user.put("vip",					"0");
        user.put("partyid",				"0");
        user.put("partyname",			"无");
        user.put("partyroleid",			"0");
        user.put("partyrolename",		"无");
        user.put("friendlist",			"无");
        return user;
    }

    private void showLog(String msg, Object... args){
        // With no args the message is logged as it is, so a '%' inside a function name or JSON
        // text is not read as a format directive.
        Log.i(TAG, args.length == 0 ? msg : String.format(msg, args));
    }


    public void onRequestPermissionsResult(int  requestCode,      String[] permissions,  int[] grantResults){
        YmnSdk.onRequestPermissionsResult(requestCode,permissions,grantResults);
        showLog("onRequestPermissionsResult");
        // Sends "permissions_Result" with an empty value after every result, whether or not the
        // permissions were granted.
        Java2Cpp.onSdkNotify("","","sdkCallback","permissions_Result","",null,null,null);
    }

    public void login(){
        YmnSdk.login();
    }

    public void logout(){
        YmnSdk.logout();
    }

    //----------------------------------------------------------------------------------------------

    public boolean isManagerFunction(String funcName) {
        // Checked before isSupportFunction in both callFunction overloads, so these two names are
        // always handled here and never reach YmnSdk.
        return funcName.equals("getBaseSdkState") || funcName.equals("initBaseSdk");
    }
    public void callManagerFunction(String funcName) {
        showLog("callManagerFunction:" + funcName);
        if (funcName.equals("getBaseSdkState")) {
            getBaseSdkState();
        } else if (funcName.equals("initBaseSdk")){
            initBaseSdk();
        }
    }

    /**
     * With a JSON string, manager names are only logged; the JSON is ignored and neither
     * getBaseSdkState nor initBaseSdk runs.
     */
    public void callManagerFunction(String funcName, String jsonStr){
        showLog("callManagerFunction:" + funcName);
    }

    public boolean isSupportFunction(String funcName){
        showLog("isSupportFunction:" + funcName);
        return YmnSdk.isSupportFunction(funcName);
    }
    /**
     * Unsupported names are logged and dropped, so the caller gets no notice that nothing ran.
     */
    public void callFunction(String funcName) {
        if(isManagerFunction(funcName)) {
            callManagerFunction(funcName);
            return;
        }
        if(!isSupportFunction(funcName)){
            showLog("callFunction:" + funcName + "is not function");
            return;
        }
        showLog("callFunction:" + funcName);
        YmnSdk.callFunction(funcName);
    }

    public void callFunction(String funcName, String jsonStr){
        if(isManagerFunction(funcName)) {
            callManagerFunction(funcName,jsonStr);
            return;
        }
        if(!isSupportFunction(funcName)){
            showLog("callFunction:" + funcName + "is not function");
            return;
        }
        try {
            showLog("callFunction:" + funcName + ", jsonStr = " + jsonStr);
            // Keeps keys in the order the JSON iterator returns them; every value is stored as a
            // string.
            LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
            JSONObject _json=new JSONObject(jsonStr);
            Iterator<String> it = _json.keys();
            String key;
            int size = 0;
            while(it.hasNext()) {
                key = it.next();
                params.put(key, _json.getString(key));
                size ++;
            }
            // With no keys, or no key "0", the map goes to YmnSdk as named parameters, e.g.
            // {"uid":"7"} is passed as a map with one entry.
            if(size<=0 || params.get("0")==null){
                YmnSdk.callFunction(funcName, params);
                return;
            }
            // Otherwise the keys are read as positions and the key count sets how many arguments
            // are passed: {"0":"a","1":"b"} gives callFunction(name, "a", "b"). Positions are
            // looked up by index string, so {"0":"a","2":"c"} has size 2 and passes "a" and null.
            switch(size){
                case 1:
                    YmnSdk.callFunction(funcName, params.get("0"));
                    break;
                case 2:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"));
                    break;
                case 3:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"));
                    break;
                case 4:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"), params.get("3"));
                    break;
                case 5:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"), params.get("3"), params.get("4"));
                    break;
                case 6:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"), params.get("3"), params.get("4"), params.get("5"));
                    break;
                case 7:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"), params.get("3"), params.get("4"), params.get("5"), params.get("6"));
                    break;
                case 8:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"), params.get("3"), params.get("4"), params.get("5"), params.get("6"), params.get("7"));
                    break;
                case 9:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"), params.get("3"), params.get("4"), params.get("5"), params.get("6"), params.get("7"), params.get("8"));
                    break;
                case 10:
                    YmnSdk.callFunction(funcName, params.get("0"), params.get("1"), params.get("2"), params.get("3"), params.get("4"), params.get("5"), params.get("6"), params.get("7"), params.get("8"), params.get("9"));
                    break;
                default:
                    // More than ten positional values are only logged and no call is made.
                    showLog("错误的参数个数! length = " + size);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String callFunctionWithResult(String functionName){
        return YmnSdk.callFunctionWithResult(functionName);
    }

    public void pay(String jsonStr){
        try{
            // Every one of the 13 fields is read with getString, so a missing field throws before
            // YmnSdk.pay runs and the payment is only logged as an error.
            JSONObject json = new JSONObject(jsonStr);
            String product_name		= json.getString("product_name");//商品名称
            String product_id		= json.getString("product_id");//商品id
            String server_order_id	= json.getString("server_order_id");//游戏订单id
            String product_price	= json.getString("product_price");//商品价格
            String product_count	= json.getString("product_count");//购买数量
            String notify_url       = json.getString("notify_url");//callback路径
            String role_id			= json.getString("role_id");//角色ID
            String role_name		= json.getString("role_name");//角色昵称
            String role_grade		= json.getString("role_grade");//角色等级
            String role_balance		= json.getString("role_balance");//角色余额
            String server_id		= json.getString("server_id");//服务器 ID
            String server_name		= json.getString("server_name");//服务器名称
            String ext              = json.getString("ext");//透传参数

            Map<String, String> params = new HashMap<String, String>();
            // The game's server_order_id is passed to YmnSdk under the key "order_id"; all other
            // keys keep their names.
            params.put("order_id", 		server_order_id);
            params.put("product_id", 	product_id);
            params.put("product_name", 	product_name);
            params.put("product_price", product_price);
            params.put("product_count",	product_count);
            params.put("role_id", 		role_id);
            params.put("role_name", 	role_name);
            params.put("role_grade", 	role_grade);
            params.put("role_balance", 	role_balance);
            params.put("server_id", 	server_id);
            params.put("server_name", 	server_name);
            params.put("notify_url", 	notify_url);
            params.put("ext", 	        ext);

            YmnSdk.pay(params);
        }catch (JSONException e){
            Log.e(YmnSdkManager.TAG, e.toString(), e);
        }
    }

    public void setCustomEventForCount(Context context,String eventid,String label,String customs){
        Map<String, Object> map;
        // Only the exact empty string gives an empty map; any other value, null included, goes to
        // Util.convertStrToMap.
        if(!"".equals(customs)) {
            map = Util.getInstance().convertStrToMap(customs);
        } else {
            map = new HashMap<String,Object>();
        }

        StandardEvent.setCustomEventForCount(context, eventid, label, map);
    }
    //----------------------------------------------------------------------------------------------

    public void onStart() {
        YmnSdk.onStart();
    }
    public void onRestart() {
        YmnSdk.onRestart();
    }
    public void onResume() {
        YmnSdk.onResume();
    }
    public void onPause() {
        YmnSdk.onPause();
    }
    public void onStop() {
        YmnSdk.onStop();
    }
    public void onDestroy() {
        YmnSdk.onDestroy();
        // Unregisters the callback registered in initSdk, so after this no YmnSdk result reaches
        // Java2Cpp through this instance.
        YmnSdk.removeCallback(callback);
    }
    public void onNewIntent(Intent i) {
        YmnSdk.onNewIntent(i);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        YmnSdk.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * YmnCallback 回调
     */
    private YmnCallback callback = new YmnCallback() {
        // Runs for each result code from YmnSdk. The switch only picks a log line; every code,
        // listed or not, is then forwarded with its message, the code turned into its decimal
        // string, e.g. 200 becomes "200".
        @Override
        public void onCallBack(int code, String msg) {
            showLog("onCallBack code = %d, msg = %s", code, msg);
            switch (code) {
                case 100:
                    showLog("用户系统初始化成功");
                    break;
                case 101:
                    showLog("用户系统初始化失败");
                    break;
                case 102:
                    showLog("登录成功");
                    break;
                case 105:
                    showLog("登录失败");
                    break;
                case 106:
                    showLog("取消登录");
                    break;
                case 103:
                    showLog("登录超时");
                    break;
                case 115:
                    showLog("注销登录成功");
                    break;
                case 107:
                    showLog("登出成功");
                    break;
                case 205:
                    showLog("支付系统初始化成功");
                    break;
                case 206:
                    showLog("支付系统初始化失败");
                    break;
                case 200:
                    showLog("支付成功");
                    break;
                case 202:
                    showLog("取消支付");
                    break;
                case 201:
                    showLog("支付失败");
                    break;
                default:
                    break;
            }
            Java2Cpp.onSdkNotify("","","sdkCallback",Integer.toString(code),msg,null,null,null);
        }
    };

    /**
     * Each device and app getter below calls this again rather than keeping one Information
     * object.
     */
    public Information getInformation(Context context){
        return BaseSdk.getInformation(context);
    }
    public String getDeviceId(Context context) {
        return getInformation(context).getDeviceId();
    }
    public String getDeviceType(Context context) {
        return getInformation(context).getDeviceType();
    }
    public String getDeviceVersionCode(Context context) {
        return getInformation(context).getDeviceVersionCode();
    }
    public String getDeviceOS(Context context) {
        return getInformation(context).getDeviceOS();
    }
    public String getDeviceMobile(Context context) {
        return getInformation(context).getDeviceMobile();
    }
    public String getDeviceOsVer(Context context) {
        return getInformation(context).getDeviceOsVer();
    }
    public String getDevicePixel(Context context) {
        return getInformation(context).getDevicePixel();
    }
    public String getDeviceNetwork(Context context) {
        return getInformation(context).getDeviceNetwork();
    }
    public String getDeviceCarrier(Context context) {
        return getInformation(context).getDeviceCarrier();
    }
    public String getAppVersionName(Context context) {
        return getInformation(context).getAppVersionName();
    }
    public String getAppVersionCode(Context context){
        return getInformation(context).getAppVersionCode();
    }
}
