/*
 * Handles an alarm broadcast: it takes a wake lock through WakeLocker and starts the splash screen
 * in a new task, passing on the selectedOdFile extra when the alarm carried one.
 */
package com.meldezo.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	
	private String selectedOdFile = "";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(ActivityPlayer.TAG, "AlarmReceiver fired!");
		
		// Acquire the wake lock
		WakeLocker.acquire(context);
		
		Intent splashIntent = new Intent(context, ActivitySplashScreen.class);
		selectedOdFile = intent.getStringExtra("selectedOdFile");
		if (selectedOdFile != null) {
			splashIntent.putExtra("selectedOdFile", selectedOdFile);
		}
		
		// A receiver's context has no task of its own, so the splash activity must be started in a
		// new task.
		splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(splashIntent);
	}
}
