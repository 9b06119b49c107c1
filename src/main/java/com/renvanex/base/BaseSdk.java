/*
 * Gives the app static calls into one shared BaseSdkEntry. init takes any Context and switches to
 * the application context. It then sets up the entry and the event helpers, hooks activity resume
 * and pause into the entry, and wraps the default uncaught exception handler. The wrapper stores
 * each crash in CollectDatabase before handing it on. onEvent, onLaunch and getInformation pass
 * straight through to the same entry.
 */
package com.renvanex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.renvanex.base.entry.BaseSdkEntry;
import com.renvanex.base.support.CollectDatabase;
import com.renvanex.base.support.ExceptionInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Static entry to the analytics SDK over one BaseSdkEntry.
 */
public class BaseSdk
{
    private static final String TAG = "BaseSdk";
    /**
     * One instance, made at class load and shared by every static call, so init and the event
     * calls all act on the same state.
     */
    private static BaseSdkEntry entry = new BaseSdkEntry();

    /**
     * Starts the SDK with the manifest settings, then the event hooks, the launch event, the
     * frequent-event flush, the activity lifecycle and the uncaught exception record.
     */
    public static void init(Context context)
    {
        // The cast to Application below relies on this being the application object. It also keeps
        // no activity alive through the callbacks.
        final Context appContext = context.getApplicationContext();
        // The entry is set up first, with null for its three further arguments, before any event
        // helper or launch report runs.
        entry.init(appContext, null, null, null);
        StandardEvent.init(appContext);
        BFAnalyticsEvent.BaseInfo.init(appContext);
        StandardEvent.launch(appContext);
        FrequentEvent.autoSend(appContext);
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            // Only resume and pause reach the entry; the other lifecycle callbacks are left empty.
            @Override
            public void onActivityResumed(Activity activity)
            {
                entry.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                entry.onPause(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });
        // Read before replacing it, so the new handler can chain on. When there was none, storing
        // the record is the only handling.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                // Written at once, since the process may end as soon as the previous handler runs.
                saveException(appContext, ex);
                if (previous != null)
                {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    /**
     * Builds one record from the full stack trace text: the UTF-8 bytes, repeat 1, and the hex of
     * String.hashCode. Any failure is logged and swallowed, so the uncaught handler still reaches
     * the previous handler.
     */
    private static void saveException(Context context, Throwable ex)
    {
        try
        {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            String trace = writer.toString();
            ExceptionInfo info = new ExceptionInfo();
            info.errorTime = System.currentTimeMillis();
            info.message = trace.getBytes("UTF-8");
            info.repeat = 1;
            // A negative hash prints as unsigned, e.g. -1 gives "ffffffff"; 255 gives "ff".
            info.shortHashCode = Integer.toHexString(trace.hashCode());
            // A database is opened and closed for each crash; nothing stays open between records.
            CollectDatabase db = new CollectDatabase(context);
            db.insert(info);
            db.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "save exception failure", e);
        }
    }

    public static void onEvent(Context context, String eventId, String ext, Map<String, Object> map)
    {
        entry.onEvent(context, eventId, ext, map);
    }

    public static void onLaunch(Context context, String eventId, String ext, Map<String, Object> map)
    {
        // A launch is passed to the entry's reportLaunch, not to onEvent.
        entry.reportLaunch(context, eventId, ext, map);
    }

    public static Information getInformation(Context context)
    {
        return entry.getInformation(context);
    }
}
