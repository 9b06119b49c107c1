/*
 * Turns an SDK notice into one JavaScript call and runs it in the game through the Cocos2d-x
 * bridge.
 */
package com.sdk.helper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Hands SDK notices to the game: the third argument names the JS function ("sdkCallback",
 * "appCallback"), the others become its arguments as JSON string literals, null staying null.
 */
public class Java2Cpp {

    public static void onSdkNotify(String arg0, String arg1, String funcName, String arg3, String arg4,
            String arg5, String arg6, String arg7) {
        StringBuilder script = new StringBuilder(funcName).append("(");
        // funcName is left out of the arguments, so seven follow it, e.g.
        // sdkCallback("","","102","login success",null,null,null);
        String[] args = {arg0, arg1, arg3, arg4, arg5, arg6, arg7};
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(",");
            }
            // quote escapes quotes and backslashes, so any text stays a single string literal.
            script.append(args[i] == null ? "null" : JSONObject.quote(args[i]));
        }
        Cocos2dxJavascriptJavaBridge.evalString(script.append(");").toString());
    }
}
