/*
 * Fetches the block rules for one app, channel and group. onResponse keeps them in the SDK
 * preferences before observers hear success. The event id list is kept per app, channel and group;
 * the item list is kept per app and group only. The static readers parse the kept text again on
 * each call and give null when nothing is kept or the text can't be read.
 */
package com.renvanex.base.action;

import android.content.Context;
import android.text.TextUtils;

import com.renvanex.base.util.JsonUtil;
import com.renvanex.base.util.ResourceUtil;
import com.renvanex.base.entry.BaseConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Asks the collection server, with app, channel and group id, which events to block. The answer
 * is JSON: {"event_ids": ["..."], "items": [{"eventid": "...", "kvs": {"key": "[\"value\"]"},
 * "isWhite": false}]}. It is kept in the preferences, where getBlackList and getBlackWhiteList
 * read it.
 */
public class GetBlackListAction extends ActionSupport
{
    public GetBlackListAction(Context context, String requestKey, String requestSecret)
    {
        super(context, requestKey, requestSecret);
    }

    /**
     * An event's map matches an item when one of its values is in the item's JSON array under the
     * same key; a white item then allows the event, a black one blocks it.
     */
    public static class BlackWhiteItem
    {
        public String eventid;
        public Map<String, String> kvs = new HashMap<String, String>();
        public boolean isWhite;
    }

    /**
     * E.g. "a", "c", "g" give "blacklist_a_c_g"; a null part appears as "null".
     */
    private static String blackListKey(String appId, String channelId, String groupId)
    {
        return "blacklist_" + appId + "_" + channelId + "_" + groupId;
    }

    /**
     * The channel is left out, so all channels of one app and group share one item list.
     */
    private static String blackWhiteListKey(String appId, String groupId)
    {
        return "blackwhitelist_" + appId + "_" + groupId;
    }

    @Override
    protected String getUrl()
    {
        return BaseConfig.getServerAddress() + "/blacklist";
    }

    @Override
    protected byte[] getBody() throws Exception
    {
        // data[0..2] go out as app_id, channel_id, group_id; onResponse uses the same positions
        // for the preference keys.
        return jsonBody("app_id", "channel_id", "group_id");
    }

    @Override
    protected Object onResponse(String response) throws Exception
    {
        JSONObject answer = new JSONObject(response);
        JSONArray eventIds = answer.optJSONArray("event_ids");
        JSONArray items = answer.optJSONArray("items");
        // A missing array is saved as "", which the readers treat as nothing kept, so an answer
        // without a list clears the one kept before.
        ResourceUtil.savePreferences(context, blackListKey((String) data[0], (String) data[1], (String) data[2]),
                eventIds == null ? "" : eventIds.toString());
        ResourceUtil.savePreferences(context, blackWhiteListKey((String) data[0], (String) data[2]),
                items == null ? "" : items.toString());
        return answer;
    }

    /**
     * The event ids to block, or null when none are kept.
     */
    public static ArrayList<String> getBlackList(Context context, String appId, String channelId, String groupId)
    {
        String saved = ResourceUtil.getPreferences(context, blackListKey(appId, channelId, groupId));
        try
        {
            // Text that is not a JSON array gives null instead of throwing; saved ["a","b"] gives
            // a and b.
            return TextUtils.isEmpty(saved) ? null : JsonUtil.jsonArrayToStringList(saved);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The black and white items, or null when none are kept.
     */
    public static ArrayList<BlackWhiteItem> getBlackWhiteList(Context context, String appId, String groupId)
    {
        String saved = ResourceUtil.getPreferences(context, blackWhiteListKey(appId, groupId));
        if (TextUtils.isEmpty(saved))
        {
            return null;
        }
        ArrayList<BlackWhiteItem> list = new ArrayList<BlackWhiteItem>();
        try
        {
            JSONArray items = new JSONArray(saved);
            // One bad item makes the whole result null, not a partial list.
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject object = items.getJSONObject(i);
                BlackWhiteItem item = new BlackWhiteItem();
                // A missing eventid reads as "" and a missing isWhite as false, so such an item
                // counts as black.
                item.eventid = object.optString("eventid");
                item.isWhite = object.optBoolean("isWhite");
                JSONObject kvs = object.optJSONObject("kvs");
                if (kvs != null)
                {
                    Iterator<String> keys = kvs.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        // Values are kept as text: a string stays as it is, and a nested array
                        // becomes its JSON text, e.g. ["v"] gives "[\"v\"]".
                        item.kvs.put(key, String.valueOf(kvs.get(key)));
                    }
                }
                list.add(item);
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return list;
    }
}
