/*
 * Collects app analytics on the device and uploads them through ActionService actions. init sets
 * up configuration, device info and app info. It then looks up the device id, requests the server
 * address, and after that request succeeds or fails, uploads the device detail and any stored
 * exceptions; it also starts the blacklist fetch and a once-a-day active-apps pass. onResume,
 * onPause and onEvent record sessions, activities and events in local storage via
 * CollectInfoManager, and reportSessions later uploads and deletes them. Every reporting path is
 * skipped while GetServerAddrAction reports the SDK disabled, and the lifecycle callbacks share
 * sessionInfo, activityInfo and lastSessionEndTime, so they must be called in resume-then-pause
 * order.
 */
package com.renvanex.base.entry;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.renvanex.base.Information;
import com.renvanex.base.ObtainDeviceidCallback;
import com.renvanex.base.action.ActionObserver;
import com.renvanex.base.action.ActionService;
import com.renvanex.base.action.ActionSupport;
import com.renvanex.base.action.GetBlackListAction;
import com.renvanex.base.action.GetServerAddrAction;
import com.renvanex.base.support.ActivityInfo;
import com.renvanex.base.support.CollectDatabase;
import com.renvanex.base.support.CollectInfoManager;
import com.renvanex.base.support.DataPackSet;
import com.renvanex.base.support.DataPackable;
import com.renvanex.base.support.DeviceInfo;
import com.renvanex.base.support.DeviceInfoManager;
import com.renvanex.base.support.EventInfo;
import com.renvanex.base.support.ExceptionInfo;
import com.renvanex.base.support.SessionInfo;
import com.renvanex.base.util.JsonUtil;
import com.renvanex.base.util.ResourceUtil;
import com.renvanex.base.util.SystemUtil;
import com.renvanex.ymnsdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

public class BaseSdkEntry
{
    private static final String TAG = "BaseSdkEntry";
	/**
	 * Holds device properties; mid is the device id sent with reports. Null until init or
	 * getInformation runs.
	 */
	DeviceInfo deviceInfo;
    /**
     * App ids plus request key and secret; null until init or getInformation runs.
     */
    AppContext environment;
    /**
     * Wall-clock milliseconds of the last onPause or session roll-over; onResume compares it with
     * now to decide whether a new session starts.
     */
    long lastSessionEndTime;
    /**
     * Set while a session upload is in flight so reportSessions does not start a second one; both
     * upload callbacks clear it.
     */
    boolean onReportSession;
    /**
     * Cached result of getInformation.
     */
    Information information;

    public boolean init(final Context context, String appId, String channelId, String groupId)
    {
        boolean result = true;
        // Config is initialised before DeviceInfo and AppContext are built from the context.
        BaseConfig.init(context);
        deviceInfo = new DeviceInfo(context);
        environment = new AppContext(context);
        // Empty or null arguments leave whatever AppContext already holds, so only non-empty ids
        // override it.
        if (!TextUtils.isEmpty(appId))
        {
            environment.setAppId(appId);
        }
        if (!TextUtils.isEmpty(channelId))
        {
            environment.setChannelId(channelId);
        }
        if (!TextUtils.isEmpty(groupId))
        {
            environment.setGroupId(groupId);
        }

        environment.showLog();
        // Checked after the overrides; if the app id is still empty, reporting is disabled
        // globally and init returns false without starting any network work.
        if (TextUtils.isEmpty(environment.getAppId()))
        {
            Log.e(TAG, "----------------------------");
            Log.e(TAG, "analytics sdk appid is empty");
            Log.e(TAG, "----------------------------");
            GetServerAddrAction.setSdkDisable(true);
            result = false;
        }
        else
        {
            Log.i(TAG, "analytics sdk appid setted");
            // The blacklist fetch and the daily active-apps pass start before collection is set
            // up.
            getBlackList(context);
            sendActiveAppsEveryday(context);
            // When run, this uploads stored sessions if the device id is known; otherwise it
            // retries the id lookup with no callback, so no server request follows.
            CollectInfoManager.init(context, new Runnable()
            {
                @Override
                public void run()
                {
                    if (deviceInfo.mid == null)
                    {
                        getDeviceId(context, null);
                    }
                    else
                    {
                        reportSessions(context);
                    }
                }
            });
            // Device id first, then server address; that request's success and failure both lead
            // to reportInformation, so device detail and exceptions are sent either way.
            getDeviceId(context, new ObtainDeviceidCallback()
            {
                @Override
                public void onReceived(String deviceId)
                {
                    deviceInfo.mid = deviceId;
                    getServerAddressData(context);
                }
            });
        }
        return result;
    }

    public void getDeviceId(final Context context, final ObtainDeviceidCallback callback)
    {
        // Any exception from the lookup is printed and swallowed; the callback then never runs, so
        // the chained server-address request is not made.
        try
        {
            String devId = DeviceInfoManager.getDeviceId(context);
            deviceInfo.mid = devId;
            if (callback != null)
                callback.onReceived(devId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getDeviceIdSync(Context context)
    {
        // Returns an empty string rather than throwing when getDeviceIdV2 fails; resetMid relies
        // on that to skip the reset.
        String deviceId = "";
        try
        {
            deviceId = DeviceInfoManager.getDeviceIdV2(context);
        }
        catch (Exception e)
        {
        }
        return deviceId;
    }

    public String getImei(Context context)
    {
        // Empty string before init; null if initImei throws.
        if (deviceInfo == null)
        {
            return "";
        }
        String imei = null;
        try
        {
            imei = deviceInfo.initImei(context);
        }
        catch (Exception e)
        {
        }
        return imei;
    }

    private void getServerAddressData(final Context context)
    {
        // Both observer callbacks call reportInformation, so the follow-up uploads do not depend
        // on the outcome of this request.
        final ActionSupport action = ActionService.getAction(context, 3,
                environment.getRequestKey(), environment.getRequestSecret());
        action.putData(environment.getAppId(), environment.getGroupId(), environment.getOsType(),
                environment.getSdkVer(), deviceInfo.osVer);
        action.addObserver(new ActionObserver(action)
        {
            @Override
            public void onSuccess(Object message)
            {
                Log.i(TAG, "get server address success");
                reportInformation(context);
            }

            @Override
            public void onFailure(int code, String msg)
            {
                Log.i(TAG, "get server address failure " + msg);
                reportInformation(context);
            }
            
        });
        action.actionStart();
    }

    private void sendActiveAppsEveryday(Context context)
    {
        try
        {
            // Whole days since the epoch in UTC: 172,800,000 ms divided by 86,400,000 gives day 2.
            // A stored day that differs from today, including none stored (read as 0), triggers
            // setActiveApps; today is then saved, so later launches on the same day skip it.
            long cur = System.currentTimeMillis() / (24 * 60 * 60 * 1000);
            String activeAppsTime = ResourceUtil.getPreferences(context, "activeAppsTime");
            long lst = TextUtils.isEmpty(activeAppsTime) ? 0 : Long.parseLong(activeAppsTime);
            if (lst != cur)
            {
                DataPackSet.setActiveApps(context);
                Log.i(TAG, "the interval more than one day for launch");
            }
            ResourceUtil.savePreferences(context, "activeAppsTime", String.valueOf(cur));
        }
        catch (Exception e)
        {
            // Failures, such as a non-numeric stored value, are printed and the day is not saved,
            // so the next launch tries again.
            e.printStackTrace();
        }
    }

    public void reportDeviceDetail(final Context context)
    {
        Log.i(TAG, "reportDeviceDetail ---->");
        if (!GetServerAddrAction.isSdkDisabled())
        {
            Log.i(TAG, "reportDeviceDetail ---after->");
            final ActionSupport action = ActionService.getAction(context,
                    1, environment.getRequestKey(), environment.getRequestSecret());
            // Sends one pack holding deviceInfo's detail; the result is only logged and nothing is
            // retried.
            DataPackSet packSet = new DataPackSet(environment, deviceInfo);
            packSet.addPack(DataPackSet.DATA_TYPE_DEVICE_DETAIL, deviceInfo.getDetail());
            action.putData(packSet);
            action.addObserver(new ActionObserver(action)
            {
                @Override
                public void onSuccess(Object message)
                {
                    Log.i(TAG, "report device detail success");
                }

                @Override
                public void onFailure(int code, String msg)
                {
                    Log.i(TAG, "report device detail failure" + code + "===" + msg);
                }
            });
            action.actionStart();
        }
    }

    /**
     * Current session; created lazily by onResume, onEvent or reportLaunch and replaced when
     * onResume sees a gap of more than 30 s.
     */
    SessionInfo sessionInfo;

    public void reportLaunch(final Context context, final String eventId, final String ext, final Map<String, Object> map)
    {
        if (!GetServerAddrAction.isSdkDisabled())
        {
            // environment is null until init runs, so a launch reported before init is dropped.
            if (environment == null)
            {
                Log.i(TAG, "report reportLaunch  failure environment is null");
                Logger.i("BaseSdkEntry" + "report reportLaunch  failure environment is null");
                return;
            }
            // A session created here is not written to storage, unlike in onResume and onEvent.
            if (sessionInfo == null)
            {
                sessionInfo = newSession(context);
            }
            // Builds a single-event payload, overwriting the session's activity and event lists,
            // and sends it at once rather than through local storage.
            EventInfo info = new EventInfo();
            info.eId = eventId;
            info.ext = ext;
            info.map = map;
            info.time = System.currentTimeMillis();
            info.sessionId = sessionInfo.sessionId;
            List<DataPackable> events = new ArrayList<DataPackable>();
            events.add(info);
            List<DataPackable> activitys = new ArrayList<DataPackable>();
            sessionInfo.activitys = activitys;
            sessionInfo.events = events;
            final ActionSupport action = ActionService.getAction(context,
                    1, environment.getRequestKey(), environment.getRequestSecret());
            DataPackSet packSet = new DataPackSet(environment, deviceInfo);
            packSet.addPack(DataPackSet.DATA_TYPE_SESSION, sessionInfo);
            action.putData(packSet);
            action.addObserver(new ActionObserver(action)
            {
                @Override
                public void onSuccess(Object message)
                {
                    Log.i(TAG, "report Launch success");
                }

                @Override
                public void onFailure(int code, String msg)
                {
                    Log.i(TAG, "report Launch failure " + code + msg);
                    // On failure the same event goes through onEvent, which stores it locally for
                    // a later upload by reportSessions.
                    onEvent(context, eventId, ext, map);
                }

            });
            action.actionStart();
        }
    }

    private void reportSessions(final Context context)
    {
        if (!GetServerAddrAction.isSdkDisabled() && !onReportSession)
        {
            final DataPackSet packSet = CollectInfoManager.getSessionPackSet(environment, deviceInfo);
            // Nothing stored: the remote task is cancelled and onReportSession stays false.
            if (packSet == null)
            {
                Log.w(TAG, "session in db is empty, cancel remote task");
                CollectInfoManager.cancelRemoteTask();
                return;
            }
            onReportSession = true;
            // packs are captured now, so success deletes exactly the rows that were sent, not rows
            // added meanwhile.
            final List<DataPackSet.DataPack> packs = packSet.getPacks();
            final ActionSupport action = ActionService.getAction(context,
                    1, environment.getRequestKey(), environment.getRequestSecret());
            action.putData(packSet);
            action.addObserver(new ActionObserver(action)
            {
                @Override
                public void onSuccess(Object message)
                {
                    Log.i(TAG, "report sessions success...");

                    for (DataPackSet.DataPack pack : packs)
                    {
                        SessionInfo session = (SessionInfo) pack.data;
                        // The session row still in use as sessionInfo is kept so later resumes and
                        // duration updates keep reaching it; its uploaded activity and event rows
                        // are deleted anyway.
                        if (sessionInfo == null || !sessionInfo.sessionId.equals(session.sessionId))
                        {
                            CollectInfoManager.deleteDataInfos(CollectDatabase.TYPE_SESSION,
                                    String.valueOf(session._id));
                        }
                        CollectInfoManager.deleteDataInfos(CollectDatabase.TYPE_ACTIVITY,
                                session.activityIds);
                        CollectInfoManager.deleteDataInfos(CollectDatabase.TYPE_EVENT,
                                session.eventIds);
                        if (BaseConfig.isDebug())
                        {
                            Log.i(TAG, "report sessions success " + String.valueOf(packSet));
                        }
                    }
                    onReportSession = false;
                }

                @Override
                public void onFailure(int code, String msg)
                {
                    Log.i(TAG, "report sessions failure, cancel remote task --" + code + "--" + msg );
                    // Rows stay in storage on failure, so the next trigger sends them again.
                    CollectInfoManager.cancelRemoteTask();
                    onReportSession = false;
                }
            });
            action.actionStart();
        }
    }

    private void reportExceptions(final Context context)
    {
        if (!GetServerAddrAction.isSdkDisabled())
        {
            // Null when storage holds no exceptions, in which case nothing is sent.
            final DataPackSet packSet = CollectInfoManager.getExceptionPackSet(environment, deviceInfo);
            if (packSet == null)
            {
                Log.w(TAG, "exception in db is empty");
                return;
            }
            final ActionSupport action = ActionService.getAction(context,
                    1, environment.getRequestKey(), environment.getRequestSecret());
            action.putData(packSet);
            action.addObserver(new ActionObserver(action)
            {
                @Override
                public void onSuccess(Object message)
                {
                    Log.i(TAG, "report exceptions success");
                    // Deletes each uploaded exception row by its _id; on failure the rows stay for
                    // the next reportInformation.
                    List<DataPackSet.DataPack> packs = packSet.getPacks();
                    for (DataPackSet.DataPack pack : packs)
                    {
                        ExceptionInfo exception = (ExceptionInfo) pack.data;
                        CollectInfoManager.deleteDataInfos(CollectDatabase.TYPE_EXCEPTION,
                                String.valueOf(exception._id));
                    }
                }

                @Override
                public void onFailure(int code, String msg)
                {
                    Log.i(TAG, "report exceptions failure");
                }
            });
            action.actionStart();
        }
    }

    /**
     * Last resumed activity; onPause checks it against the pausing activity, and onResume uses its
     * name as the next refer.
     */
    ActivityInfo activityInfo;

    public void onResume(Activity context)
    {
        if (!GetServerAddrAction.isSdkDisabled())
        {
            // The session is written to storage on every resume, whether new or not.
            if (sessionInfo == null)
            {
                sessionInfo = newSession(context);
                CollectInfoManager.addData(sessionInfo);
            }
            else
            {
                CollectInfoManager.addData(sessionInfo);
            }
            long current = System.currentTimeMillis();
            // If nothing was paused since the session started, the end time is raised to the
            // start, giving zero duration.
            if (lastSessionEndTime < sessionInfo.startTime)
            {
                lastSessionEndTime = sessionInfo.startTime;
            }
            long duration = lastSessionEndTime - sessionInfo.startTime;
            // Durations under 500 ms become -1000, which stores -1 after division by 1000; for
            // example, a start at 5,000 with no pause gives 0, then -1000, then -1.
            duration = duration < 500L ? -1000L : duration;
            // The session is closed only when this resume comes more than 30 s after the last
            // pause. For example, a start at 1,000, a last pause at 41,000 and a resume at 80,000
            // store 40 s as the duration. A new session then begins with interval set to the time
            // from the old start to now.
            if (current - lastSessionEndTime > 30000L)
            {
                sessionInfo.duration = duration / 1000;
                CollectInfoManager.updateDuration(sessionInfo);
                long interval = current - sessionInfo.startTime;
                sessionInfo = newSession(context);
                sessionInfo.interval = interval;
                CollectInfoManager.addData(sessionInfo);
                lastSessionEndTime = current;
            }
            // refer is the previous activity's name, or empty for the first activity this entry
            // sees.
            String lastActivityName = "";
            if (activityInfo != null)
            {
                lastActivityName = activityInfo.name;
            }
            activityInfo = new ActivityInfo();
            activityInfo.name = context.getLocalClassName();
            activityInfo.sessionId = sessionInfo.sessionId;
            activityInfo.startTime = current;
            activityInfo.duration = 0;
            activityInfo.refer = lastActivityName;
            // Also records elapsedRealtime, which, unlike the wall clock, is not moved by clock
            // changes.
            activityInfo.realtime = SystemClock.elapsedRealtime();
            CollectInfoManager.addData(activityInfo);
        }
    }

    private SessionInfo newSession(Context context)
    {
        SessionInfo info = new SessionInfo();
        info.startTime = System.currentTimeMillis();
        info.sessionId = UUID.randomUUID().toString();
        // 1 when the network is connected at creation, otherwise -1.
        info.isConnected = SystemUtil.checkNetConnected(context) ? 1 : -1;
        info.isLaunch = 0;
        info.interval = 0;
        return info;
    }

    public void onPause(Activity context)
    {
        if (!GetServerAddrAction.isSdkDisabled())
        {
            // Pausing an activity other than the last one resumed is logged and ignored, leaving
            // lastSessionEndTime unchanged.
            if (activityInfo == null || !context.getLocalClassName().equals(activityInfo.name))
            {
                Log.e(TAG, "did you forget to call onResume or onPause? " + context.getLocalClassName());
                return;
            }
            long current = System.currentTimeMillis();
            // Duration in milliseconds, narrowed to int.
            activityInfo.duration = (int) (current - activityInfo.startTime);
            CollectInfoManager.updateDuration(activityInfo);
            // Marks the pause time; the next onResume measures the gap from here.
            lastSessionEndTime = current;
        }
    }

    public void onEvent(final Context context, final String eventId, final String ext,
            final Map<String, Object> map)
    {
        // Checks run in order, and the first one that fails logs and drops the event: SDK
        // disabled, event id on the blacklist, then map rejected by the black/white rules.
        if (GetServerAddrAction.isSdkDisabled())
        {
            Log.e(TAG, "remote disabled analysis");
        }
        else if (!isEventLegality(context, eventId))
        {
            Log.e(TAG, "remote disabled event for " + eventId);
        }
        else if (!isMapLegality(context, eventId, map))
        {
            Log.e(TAG,
                    String.format("remote disabled map for eventId: %s with map: %s", eventId, map));
        }
        else
        {
            // Events are only stored here, not sent; reportSessions uploads them with their
            // session.
            if (sessionInfo == null)
            {
                sessionInfo = newSession(context);
                CollectInfoManager.addData(sessionInfo);
            }
            EventInfo info = new EventInfo();
            info.eId = eventId;
            info.ext = ext;
            info.map = map;
            info.time = System.currentTimeMillis();
            info.sessionId = sessionInfo.sessionId;
            CollectInfoManager.addData(info);
        }
    }

    public Information getInformation(Context context)
    {
        // Built once and cached; later calls ignore the context.
        if (information != null)
        {
            return information;
        }

        // The first call replaces deviceInfo and environment with new objects built from the
        // context, so ids set through init or the setters are not carried over.
        deviceInfo = new DeviceInfo(context);
        environment = new AppContext(context);
        information = new Information();
        information.putData("deviceId", DeviceInfoManager.getDeviceId(context));
        information.putData("deviceType", environment.getOsType());
        information.putData("deviceVersionCode", deviceInfo.osVerInt);
        information.putData("deviceOS", "android");
        information.putData("deviceMobile", deviceInfo.model);
        information.putData("deviceBrand", deviceInfo.brand);
        information.putData("deviceOsVer", deviceInfo.osVer);
        information.putData("devicePixel", deviceInfo.metricsInfo);
        // Reports "wifi" when netChannel is 0, otherwise the netType string.
        information.putData("deviceNetwork",
                deviceInfo.netChannel == 0 ? "wifi" : deviceInfo.netType);
        information.putData("deviceCarrier", deviceInfo.networkOperator);
        information.putData("appVersionName", environment.getVerName());
        information.putData("appVersionCode", environment.getVerCode());
        return information;
    }

    private void reportInformation(Context context)
    {
        // Sends device detail before stored exceptions; each is skipped while the SDK is disabled.
        reportDeviceDetail(context);
        reportExceptions(context);
    }

    private boolean isEventLegality(Context context, String eventId)
    {
        boolean legality = true;
        // Looks up the list by app, channel and group id; a null list allows every event.
        ArrayList<String> list = GetBlackListAction.getBlackList(context,
                environment.getAppId(), environment.getChannelId(), environment.getGroupId());
        if (list != null && list.contains(eventId))
        {
            legality = false;
        }
        return legality;

    }

    private void getBlackList(Context context)
    {
        // The returned action is cast to GetBlackListAction, and only success is observed and
        // logged; isEventLegality and isMapLegality later read lists through its static getters.
        final GetBlackListAction action = (GetBlackListAction) ActionService.getAction(context,
                4, environment.getRequestKey(), environment.getRequestSecret());
        action.putData(environment.getAppId(), environment.getChannelId(), environment.getGroupId());
        action.addObserver(new ActionObserver(action)
        {
            @Override
            public void onSuccess(Object message)
            {
                Log.i(TAG, "get blackList success");
            }
        });
        action.actionStart();
    }

    /************************ set start ************************/

    public void setAppId(String appId)
    {
        // Each setter writes straight to environment, so init or getInformation must have run
        // first.
        environment.setAppId(appId);
    }

    public void setChannelId(String channelId)
    {
        environment.setChannelId(channelId);
    }

    public void setGroupId(String groupId)
    {
        environment.setGroupId(groupId);
    }

    public void setRequestKey(String requestKey)
    {
        environment.setRequestKey(requestKey);
    }

    public void setRequestSecret(String requestSecret)
    {
        environment.setRequestSecret(requestSecret);
    }

    public void setAreaId(String areaId)
    {
        environment.setAreaId(areaId);
    }

    /************************ set end ************************/

    private boolean isMapLegality(Context context, String eventId, Map<String, Object> map) {
        // The first black/white item whose eventid matches and that shares a value with the map
        // decides: isWhite true allows the event, false rejects it. No match, a null list or any
        // exception, such as one from a null map, leaves the event allowed.
        boolean legality = true;
        try {
            ArrayList<GetBlackListAction.BlackWhiteItem> blackWhiteList = GetBlackListAction
                    .getBlackWhiteList(context, environment.getAppId(), environment.getGroupId());
            if (blackWhiteList != null) {
                for (GetBlackListAction.BlackWhiteItem item : blackWhiteList){
                    if (eventId.equals(item.eventid)
                            && isHaveSameItem(map, item.kvs)){
                        legality = item.isWhite;
                        break;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return legality;
    }

    public static boolean isHaveSameItem(Map<String, ?> firstMap, Map<String, ?> secondMap){
        // For each key of firstMap also present in secondMap, the second value's string form is
        // parsed as a JSON array of strings and searched for the first value. Example: a first
        // value "3" against a second value whose string is ["1","3"] returns true; against ["1"]
        // it stays false.
        boolean result = false;

        Set<?> firstKeySet = firstMap.keySet();
        for (Object key : firstKeySet){
            if (!secondMap.containsKey(key)){
                continue;
            }
            try {
                ArrayList<String> list = JsonUtil.jsonArrayToStringList(secondMap.get(key).toString());
                // contains uses equals, so a non-String value in firstMap never matches a parsed
                // string.
                if (list != null && list.contains(firstMap.get(key))){
                    result = true;
                    Log.e(TAG, String.format("exist same value between map1 %s and map2 %s", key + "|" + firstMap.get(key), list));
                    break;
                }
            } catch (JSONException e) {
                // A value that does not parse as a JSON array is printed and the next key is
                // tried.
                e.printStackTrace();
            }
        }

        return result;
    }

    public void resetMid(Context context)
    {
        // Uses the V2 lookup; an empty result or a missing deviceInfo leaves mid unchanged.
        String mid = getDeviceIdSync(context);
        if (deviceInfo == null || TextUtils.isEmpty(mid))
        {
            return;
        }
        Log.e(TAG, "resetMid----> mid");
        // The IMEI is re-read before the new id replaces mid.
        deviceInfo.initImei(context);
        deviceInfo.mid = mid;
    }
}
