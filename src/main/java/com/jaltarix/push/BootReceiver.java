/*
 * Starts NotificationService on boot, on screen unlock, or on either of two destroy broadcasts,
 * but only when the lastRunTime stamp in the funm_push preferences is set and more than 2500 ms
 * old.
 */
package com.jaltarix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Test", "==============onReceive"+intent.getAction());
		if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
        	startUploadService(context);
	    }
	    else if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
	    	startUploadService(context);
	    }
		else if(intent.getAction().equals("com.Service.destroy")){
			startUploadService(context);
	    }
	    if(intent.getAction().equals("com.jaltarix.push.NotificationService.destroy")){
	    	startUploadService(context);
	    }
	    if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
	    	startUploadService(context);
	    }
	    if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
	    	startUploadService(context);
	    }
	}

	public void startUploadService(Context context) {
		Log.e("Test", "==============startUploadService");
		boolean isRun = false;

		SharedPreferences settings = context.getSharedPreferences("funm_push", 0);
		long lastRunTime = settings.getLong("lastRunTime", 0);
		//update time = 2500
		long currentTime = System.currentTimeMillis();
		// A stored time of 0, the default, leaves isRun false; with last 10000 and now 13000 the
		// gap 3000 exceeds 2500 and the service starts, while with now 12000 it does not.
		if(lastRunTime>0) {
			if (currentTime >= lastRunTime) {
				long difTime = currentTime - lastRunTime;
				if (difTime > 2500) {
					isRun = true;
				}
			}else {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lastRunTime", currentTime);
				editor.commit();
			}
		}

		if(isRun) {

			Intent serviceIntent = new Intent(context,
					com.jaltarix.push.NotificationService.class);
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(serviceIntent);
		}
	}
}
