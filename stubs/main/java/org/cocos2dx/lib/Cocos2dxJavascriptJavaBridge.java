package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the engine's JavaScript bridge. There is no script engine here: evalString logs
 * the script the game would run under the tag "Cocos2dxJavascriptJavaBridge".
 */
public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJavascriptJavaBridge";

	public static int evalString(String value) {
		Log.i(TAG, value);
		// Always 0 here; the engine's native evalString runs the script in its JavaScript engine.
		return 0;
	}
}
