/*
 * Reads the app's debuggable flag and the collection server address once, through the package
 * manager, and keeps them in static fields for the action classes. init must run before any action
 * builds its URL; until then getServerAddress gives null.
 */
package com.renvanex.base.entry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * SDK-wide settings: the app's debuggable flag, and the collection server's address from the
 * manifest meta-data BFDATA_SERVER_ADDR.
 */
public class BaseConfig
{
    private static final String KEY_SERVER_ADDR = "BFDATA_SERVER_ADDR";
    private static boolean debug;
    private static String serverAddress;

    public static void init(Context context)
    {
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // True only when the installed app carries the debuggable flag.
            debug = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Bundle meta = ai.metaData;
            // With no meta-data block, no key, or a value that is not a string, the address stays
            // null.
            serverAddress = meta == null ? null : meta.getString(KEY_SERVER_ADDR);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the own-package lookup fails, both fields keep their earlier values.
            e.printStackTrace();
        }
    }

    public static boolean isDebug()
    {
        return debug;
    }

    public static String getServerAddress()
    {
        return serverAddress;
    }
}
