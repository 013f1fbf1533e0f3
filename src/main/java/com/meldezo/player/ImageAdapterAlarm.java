/*
 * Shows saved alarm strings as list rows and lets each row's toggle switch its alarm on or off.
 * Each string holds ^-separated fields: a time text, a type, an enabled flag, a comma list of
 * alarm ids and an optional comma list of day indices. A toggle rewrites the matching string in
 * the "alarms" preference set, in the caller's list and in this adapter's array. It then schedules
 * or cancels the AlarmReceiver broadcast through the same id-keyed PendingIntents that
 * BootReceiver registers.
 */
package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@SuppressLint("SimpleDateFormat")
public class ImageAdapterAlarm extends BaseAdapter {
	public String[] mAlarmItem;
	/**
	 * The caller's own list, kept so toggles change it in place; mAlarmItem is a separate array
	 * copy taken at construction.
	 */
	private ArrayList<String> mAlarmList;
	private Context mContext;
	/**
	 * Labels indexed by the day numbers in the fifth field, so only indices 0 to 9 are valid; any
	 * other index throws and leaves the row's type and repeat text unset.
	 */
	private String[] days;
	public int stringPos = 0;
	private static final String PREF_ALARM = "alarms";

	public ImageAdapterAlarm(Context c, ArrayList<String> alarmList) {
		Iterator<String> strIter = alarmList.iterator();
		mAlarmItem = new String[alarmList.size()];

		while (strIter.hasNext()) {
			mAlarmItem[stringPos] = strIter.next();
			stringPos++;
		}

		mAlarmList = alarmList;
		mContext = c;
		days = new String[10];
		days[0] = "Sun";
		days[1] = "Mon";
		days[2] = "Tue";
		days[3] = "Wed";
		days[4] = "Thu";
		days[5] = "Fri";
		days[6] = "Sat";
		days[7] = "Wkd";
		days[8] = "Wke";
		days[9] = "Dly";
	}

	public int getCount() {
		return mAlarmItem.length;
	}

	public Object getItem(int position) {
		return mAlarmItem[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String[] theTokens = mAlarmItem[position].split("\\^");

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		v = mInflater.inflate(R.layout.alarm_cell, null);

		// Each try block covers one group of fields, so a string too short for one group still
		// fills the others.
		try {
			String theAlarmTime = theTokens[0];
			TextView alarmTime = (TextView) v.findViewById(R.id.alarm_time);

			// ================format the alarm time========
			SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
			// Date.parse turns the stored time text into epoch milliseconds, which format accepts
			// as a Number, so 07:30 in the text shows as 7:30 AM; unparsable text is caught below
			// and leaves the layout's default.
			String formattedTime = formatter.format(Date.parse(theAlarmTime));
			alarmTime.setText(formattedTime);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String theAlarmType = theTokens[1];
			String theRepeatDays = "";

			if (theTokens.length > 4) {
				theRepeatDays = "Repeats: ";
				for (int i = 0; i < theTokens[4].split(",").length; i++) {
					theRepeatDays = theRepeatDays
							+ days[Integer.valueOf(theTokens[4].split(",")[i])];
					if (i != theTokens[4].split(",").length)
						theRepeatDays = theRepeatDays + ", ";
				}
				// Strips the separator left after the last day, so day indices 1,3 yield "Repeats:
				// Mon, Wed".
				if (theRepeatDays.endsWith(", "))
					theRepeatDays = theRepeatDays.substring(0,
							theRepeatDays.length() - 2);
			}

			TextView alarmType = (TextView) v.findViewById(R.id.alarm_type);
			TextView alarmRepeat = (TextView) v.findViewById(R.id.alarm_repeat);
			alarmType.setText(theAlarmType);
			alarmRepeat.setText(theRepeatDays);

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		try {
			String theAlarmEnabled = theTokens[2];
			final ToggleButton tbAlarmOnOff = (ToggleButton) v
					.findViewById(R.id.alarm_on_off);

			if (theAlarmEnabled.equals("true"))
				tbAlarmOnOff.setChecked(true);

			tbAlarmOnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilt from the current tokens so it equals the string now stored; it must
					// match exactly for the preference entry to be found.
					String oldAlarmString = theTokens[0] + "^" + theTokens[1]
							+ "^" + theTokens[2] + "^" + theTokens[3] + (theTokens.length > 4 ? "^" + theTokens[4] : "");
					String newAlarmString = theTokens[0] + "^" + theTokens[1]
							+ "^"
							+ tbAlarmOnOff.isChecked() + "^" + theTokens[3] + (theTokens.length > 4 ? "^" + theTokens[4] : "");

					// =====update to shared preference=============
					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					Set<String> mySet = sharedPrefs.getStringSet(PREF_ALARM,
							null);
					ArrayList<String> alarms = new ArrayList<String>();
					Set<String> alarmSet = new HashSet<String>();

					alarms.clear();
					if (mySet != null) {
						alarms.addAll(mySet);
					}

					// If no stored entry matches, the preference set is written back unchanged
					// while the in-memory list and array are still updated.
					if (alarms.indexOf(oldAlarmString) > -1) {
						alarms.remove(alarms.indexOf(oldAlarmString));
						alarms.add(newAlarmString);
					}

					alarmSet.addAll(alarms);
					Collections.replaceAll(mAlarmList, oldAlarmString, newAlarmString);
					mAlarmItem[position] = newAlarmString;
					// Keeps the captured tokens in step with the new flag, so the next click on
					// this row rebuilds the right old string.
					theTokens[2] = String.valueOf(tbAlarmOnOff.isChecked());

					editor.putStringSet(PREF_ALARM, alarmSet);
					editor.commit();

					// ======schedule or cancel the alarm=========
					AlarmManager alarmManager = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					Calendar nowCal = Calendar.getInstance();
					Calendar alarmCal = Calendar.getInstance();

					// ====set calendar time==============
					alarmCal.set(Calendar.HOUR_OF_DAY,
							Integer.valueOf(theTokens[0].split(":")[0]
									.split(" ")[3]));
					alarmCal.set(Calendar.MINUTE,
							Integer.valueOf(theTokens[0].split(":")[1]));
					alarmCal.set(Calendar.SECOND, 0);

					// Enabling registers only the first id's broadcast, while the disable branch
					// below cancels every listed id.
					int alarmId = Integer.valueOf(theTokens[3].split(",")[0]);

					long alarmMillis = alarmCal.getTimeInMillis();

					// A time already past today is pushed one day ahead.
					if (alarmCal.before(nowCal))
						alarmMillis = alarmMillis + AlarmManager.INTERVAL_DAY;

					if (tbAlarmOnOff.isChecked()) {
						Log.w(ActivityPlayer.TAG
								, "Alarm should be enabled here id="
										+ alarmId);

						Intent intent = new Intent(
								mContext.getApplicationContext(),
								AlarmReceiver.class);
						PendingIntent pendingIntent;
						// The request code plus an Intent for the same receiver class identify the
						// PendingIntent, so the cancel branch and BootReceiver refer to the same
						// registration for a given id.
						pendingIntent = PendingIntent.getBroadcast(
								mContext.getApplicationContext(),
								alarmId,
								intent, 0);

						alarmManager.set(AlarmManager.RTC_WAKEUP,
								alarmMillis, pendingIntent);

					} else {
						Log.w(ActivityPlayer.TAG
								, "Alarm should be cancelled here ids="
										+ theTokens[3]);

						for (String id : theTokens[3].split(",")) {
							Intent intent = new Intent(
									mContext.getApplicationContext(),
									AlarmReceiver.class);
							PendingIntent pendingIntent;
							pendingIntent = PendingIntent.getBroadcast(
									mContext.getApplicationContext(),
									Integer.valueOf(id),
									intent, 0);

							alarmManager.cancel(pendingIntent);
						}

					}
				}
			});

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return v;
	}

}
