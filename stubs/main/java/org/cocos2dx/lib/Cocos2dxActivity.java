package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's activity. The engine (GL view, renderer, sensors) is not
 * rebuilt: this is a plain Activity with the one member SdkActivity calls and does not define.
 */
public class Cocos2dxActivity extends Activity {

	public void initSensor() {
		Log.i("Cocos2dxActivity", "initSensor");
	}
}
