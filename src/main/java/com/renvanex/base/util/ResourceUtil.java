/*
 * Small key-value store the actions use to keep server answers across process restarts.
 */
package com.renvanex.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own values, kept as text in the "bfdata_cfg" preferences.
 */
public class ResourceUtil {
    private static final String PREFERENCES_NAME = "bfdata_cfg";

    /** The stored text, or "" when there is none. */
    public static String getPreferences(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void savePreferences(Context context, String key, String value) {
        // commit writes before returning, so it blocks the calling thread, here the request thread
        // of an action.
        prefs(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences prefs(Context context) {
        // Private mode: the file is readable only by this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
