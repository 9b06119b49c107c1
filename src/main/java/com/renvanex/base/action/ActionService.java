/*
 * Maps a numeric request type to a new action bound to the given key and secret.
 */
package com.renvanex.base.action;

import android.content.Context;

public class ActionService
{
    /**
     * 1: report a DataPackSet to the report address; 3: ask for the server address; 4: ask for
     * the blacklist. Any other type gives null.
     */
    public static ActionSupport getAction(Context context, int type, String requestKey, String requestSecret)
    {
        // Type 2 and every value outside 1, 3 and 4 give null, so callers must check before
        // putData or actionStart.
        switch (type)
        {
            case 1:
                return new ActionSupport(context, requestKey, requestSecret);
            case 3:
                return new GetServerAddrAction(context, requestKey, requestSecret);
            case 4:
                return new GetBlackListAction(context, requestKey, requestSecret);
            default:
                return null;
        }
    }
}
