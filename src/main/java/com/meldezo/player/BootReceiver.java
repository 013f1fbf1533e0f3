/*
 * Runs once boot has completed. It reads the alarm strings saved under the "alarms" key of the
 * default shared preferences and registers each enabled one again with AlarmManager as a one-shot
 * wake-up broadcast to AlarmReceiver. Each string holds ^-separated fields: a time text, a type,
 * an enabled flag and a comma list of ids. Every id gets its own PendingIntent keyed by that id,
 * and all of them are set to the same time of day.
 */
package com.meldezo.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Static scratch list, cleared on each receive so entries from an earlier broadcast never
	 * carry over.
	 */
	private static ArrayList<String> alarms = new ArrayList<String>();
	private static final String PREF_ALARM = "alarms";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Calendar nowCal = Calendar.getInstance();
			Calendar alarmCal = Calendar.getInstance();


			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			Set<String> mySet = sharedPrefs.getStringSet(PREF_ALARM, null);

			alarms.clear();
			if (mySet != null) {
				alarms.addAll(mySet);
			}

			for (String alarmItem : alarms) {
				String[] alarmItemTokens = alarmItem.split("\\^");
				if (alarmItemTokens[2].equals("true")) {
					Log.w(ActivityPlayer.TAG, "Alarm added: " + alarmItem);
					for (int i = 0; i < alarmItemTokens[3].split(",").length; i++) {
						alarmCal.set(Calendar.HOUR_OF_DAY,
								Integer.valueOf(alarmItemTokens[0].split(":")[0].split(" ")[3]));
						alarmCal.set(Calendar.MINUTE,
								Integer.valueOf(alarmItemTokens[0].split(":")[1]));
						alarmCal.set(Calendar.SECOND, 0);
						int alarmId = Integer
								.valueOf(alarmItemTokens[3].split(",")[i]);
						long alarmMillis = alarmCal.getTimeInMillis();

						// A time already past today moves to the same time tomorrow. For example,
						// booting at 9:00 with a 7:30 alarm schedules it 24 hours after today's
						// 7:30.
						if (alarmCal.before(nowCal))
							alarmMillis = alarmMillis + AlarmManager.INTERVAL_DAY;

						Intent alarmIntent = new Intent(
								context.getApplicationContext(),
								AlarmReceiver.class);
						PendingIntent pendingIntent = PendingIntent.getBroadcast(
								context.getApplicationContext(), alarmId,
								alarmIntent, 0);

						alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, pendingIntent);
					}
				}
				else
					Log.w(ActivityPlayer.TAG, "Alarm Skipped: " + alarmItem);
			}
		}
	}
}
