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

	private static ArrayList<String> theList = new ArrayList<String>();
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

			theList.clear();
			if (mySet != null) {
				theList.addAll(mySet);
			}

			for (String alarmItemTokens : theList) {
				String[] alarmItemToken = alarmItemTokens.split("\\^");
				if (alarmItemToken[2].equals("true")) {
					Log.w(ActivityPlayer.TAG, "Alarm added: " + alarmItemTokens);
					for (int i = 0; i < alarmItemToken[3].split(",").length; i++) {
						alarmCal.set(Calendar.HOUR_OF_DAY,
								Integer.valueOf(alarmItemToken[0].split(":")[0].split(" ")[3]));
						alarmCal.set(Calendar.MINUTE,
								Integer.valueOf(alarmItemToken[0].split(":")[1]));
						alarmCal.set(Calendar.SECOND, 0);
						int alarmId = Integer
								.valueOf(alarmItemToken[3].split(",")[i]);
						long alarmMillis = alarmCal.getTimeInMillis();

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
					Log.w(ActivityPlayer.TAG, "Alarm Skipped: " + alarmItemTokens);
			}
		}
	}
}
