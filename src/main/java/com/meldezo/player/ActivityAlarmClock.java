/*
 * Shows the stored alarm clocks, adds new ones through ActivityAlarmClockAdd and removes them by
 * swipe. The static alarms list of strings is the shared state: onCreate reloads it from the
 * default shared preferences key "alarms", onActivityResult appends to it, removeAlarm takes from
 * it, and commitAlarms writes it back on pause and when the add icon is clicked. Each entry joins
 * the shown time, the type, the literal true, comma-separated alarm ids and comma-separated day
 * indexes with "^". Each id is the request code of one AlarmManager broadcast to AlarmReceiver,
 * which createAlarm schedules and removeAlarm cancels.
 */
package com.meldezo.player;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ActivityAlarmClock extends Activity {
	
	/** The selected onDemand file. */
	private String selectedOdFile;

	
	/** The shared prefs. */
	private SharedPreferences sharedPrefs;
	
	/** The shared prefs editor. */
	private SharedPreferences.Editor sharedPrefsEditor;

	/** The alarm set. */
	private Set<String> alarmSet;
	
	/** The config_od file list. */
	private String config_odFileList;
	
	/** The alarm type. */
	private String alarmType;
	
	/** The alarm hour. */
	private int alarmHour;
	
	/** The alarm minute. */
	private int alarmMinute;
	
	/** The days. */
	private int[] days;
	
	/** The repeat days. */
	private int[] repeatDays;
	
	/** The alarms. */
	private static ArrayList<String> alarms = new ArrayList<String>();
	
	/** The alarm manager. */
	private AlarmManager alarmManager;
	
	/** The alarm cal. */
	private Calendar alarmCal;
	
	/** The now cal. */
	private Calendar nowCal;
	
	/** The image adapter alarm. */
	private ImageAdapterAlarm imageAdapterAlarm;
	
	/** The return intent. */
	private Intent returnIntent;
	
	/** The request code alarm clock add. */
	private static int REQUEST_CODE_ALARM_CLOCK_ADD = 0;
	
	/** The alarm list. */
	private ListView alarmList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   // Starts a crash reporting session and attaches the station call sign to any report sent
	   // from this screen.
	   BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
	   BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
	   
	   if(getResources().getBoolean(R.bool.portrait_only)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   
	   setContentView(R.layout.activity_alarmclock);
	   
	   // The intent that started this screen; only its config_odFileList extra is read here, and
	   // it is passed on unchanged to the add screen.
	   returnIntent = getIntent();
	   
	   config_odFileList = returnIntent.getStringExtra("config_odFileList");

	   sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	   Set<String> mySet = sharedPrefs.getStringSet("alarms", null);
	   
	   // alarms is static and outlives this instance, so it is emptied before reloading; otherwise
	   // each new instance would append the stored entries again. Sorting restores an order that
	   // the Set written by commitAlarms does not keep.
	   alarms.clear();
	   if(mySet != null){
		   alarms.addAll(mySet);
		   Collections.sort(alarms);
	   }
	   
	   // Handle title activity
	   try {
		   // getActionBar can return null when the theme has no action bar; the resulting
		   // NullPointerException is caught and printed so the screen still opens with its plain
		   // layout.
		   getActionBar().setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
		   getActionBar().setCustomView(R.layout.action_bar);
		   getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
	   } catch (NullPointerException e) {
		   e.printStackTrace();
	   }
	   
	   ImageView iconStationInfo = ((ImageView) findViewById(R.id.icon_info));
	   iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_add));
	   iconStationInfo.setContentDescription("Add alarm");
	   ImageView iconMenu = ((ImageView) findViewById(R.id.icon_menu));
	   if(iconMenu != null)  iconMenu.setVisibility(View.GONE);
	   iconStationInfo.setOnClickListener(new View.OnClickListener() {     

		   @Override
		   public void onClick(View v) {			   
			   Intent addAlarmClockIntent = new Intent(ActivityAlarmClock.this, ActivityAlarmClockAdd.class);
			   addAlarmClockIntent.putExtra("config_odFileList", config_odFileList);
			   // The new alarm's details come back in onActivityResult under this request code.
			   startActivityForResult(addAlarmClockIntent, REQUEST_CODE_ALARM_CLOCK_ADD);
			   // Saves the list as it is now; an alarm added on return is saved by the next
			   // commitAlarms call, at the latest in onPause.
			   commitAlarms();
		   }  
	   });  
	   
		TextView abStationSlogan = ((TextView) findViewById(R.id.actionbar_text_station_slogan));
		abStationSlogan.setText(getResources().getString(R.string.label_alarm_clock).toUpperCase(Locale.ENGLISH));
		
	   // Index i maps to the Calendar weekday constant, Sunday first, matching the index order of
	   // repeat_days from the add screen and the day indexes stored in each alarm string.
	   days = new int[7];
	   days[0] = Calendar.SUNDAY;
	   days[1] = Calendar.MONDAY;
	   days[2] = Calendar.TUESDAY;
	   days[3] = Calendar.WEDNESDAY;
	   days[4] = Calendar.THURSDAY;
	   days[5] = Calendar.FRIDAY;
	   days[6] = Calendar.SATURDAY;
	   
	   // Must run before the swipe listener is built, since it is what assigns alarmList.
	   createAdapter();
	   
	   SwipeDismissListViewTouchListener touchListener =  new SwipeDismissListViewTouchListener(alarmList, new SwipeDismissListViewTouchListener.OnDismissCallback() {

		   @Override
		   public void onDismiss(ListView listView, int[] reverseSortedPositions) {
			   // Cancels the scheduled broadcasts and drops the entry for each dismissed row, then
			   // createAdapter rebuilds the list view from what remains.
			   for (int position : reverseSortedPositions) {
				   removeAlarm(position);
			   }
			   createAdapter();
		   }
	   });
	   alarmList.setOnTouchListener(touchListener);
	   // Setting this scroll listener is required to ensure that during ListView scrolling,
	   // we don't look for swipes.
	   alarmList.setOnScrollListener(touchListener.makeScrollListener());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent  data) {

		// Returning from ActivityAlarmClockAdd
		if (requestCode == REQUEST_CODE_ALARM_CLOCK_ADD) {

			// Returning with OK
			if(resultCode == Activity.RESULT_OK){

				/** If alarm clock type is On-Demand, get the selected file from the response */
				selectedOdFile = data.getStringExtra("selectedOdFile");

				// selectedOdFile, read just above, has to be set before createAlarm runs, because
				// createAlarm attaches it to every broadcast intent it builds.
				alarmType = data.getStringExtra("alarm_type");
				// A missing extra defaults to 0, which would give 00:00.
				alarmHour = data.getIntExtra("alarm_hour", 0);
				alarmMinute = data.getIntExtra("alarm_minute", 0);

				repeatDays = data.getIntArrayExtra("repeat_days");

				// Ids start above the highest stored id: with stored id lists "2,3" and "7",
				// alarmId ends at 8. A non-numeric id token makes Integer.valueOf throw
				// NumberFormatException.
				int alarmId = 1;	// alarm ID is just a running number, after the highest in use
				for(String alarm : alarms){
					for(String id : alarm.split("\\^")[3].split(",")){
						alarmId = Math.max(alarmId, Integer.valueOf(id)+1);
					}
				}
				ArrayList<String> alarmIds = new ArrayList<String>();
				
				// The repeat days are not sorted, so look for any selected day
				boolean hasRepeatDay = false;
				for(int repeatDay : repeatDays){
					if(repeatDay == 1){
						hasRepeatDay = true;
						break;
					}
				}
				
				if(hasRepeatDay){
					
					// One weekly alarm per selected day, each with its own consecutive id; Monday
					// and Wednesday selected with alarmId 5 give ids 5 and 6.
					for(int i= 0; i< days.length; i++){
						if(repeatDays[i] == 1){
							createAlarm(alarmHour, alarmMinute, days[i], alarmId);
							alarmIds.add(String.valueOf(alarmId));
							alarmId++;
						}
					}

				} else {
					alarmIds.add(String.valueOf(alarmId));
					// Day 0 is not a Calendar weekday constant, and createAlarm treats it as a
					// one-shot alarm.
					createAlarm(alarmHour, alarmMinute, 0, alarmId);
				}

				String alarmIdString = "";
				for(String s: alarmIds){
					alarmIdString += s+",";
				}
				// Drops the trailing comma, so "5,6," becomes "5,6".
				if (alarmIdString.endsWith("^") || alarmIdString.endsWith(",")) alarmIdString = alarmIdString.substring(0, alarmIdString.length()-1);
				
				// alarmCal holds the time computed by the last createAlarm call, so with several
				// days the shown time is that of the last selected day.
				String alarmString = alarmCal.getTime() + "^" + alarmType + "^" + true + "^" + alarmIdString + "^";
				
				// Appends the selected day indexes with a comma after each one except index 6.
				for(int i= 0; i< days.length; i++){
					if(repeatDays[i] == 1){
						alarmString+= i;
						if(i < days.length-1) alarmString+= ",";
						
					}
				}
				// Trims a trailing comma or, with no day selected, the final "^"; Monday and
				// Wednesday with ids 5 and 6 end as "...^Live^true^5,6^1,3".
				if (alarmString.endsWith("^") || alarmString.endsWith(",")) alarmString = alarmString.substring(0, alarmString.length()-1);
				alarms.add(alarmString);
				// Sorting compares whole strings, so the order follows the text of the formatted
				// date rather than chronological time.
				Collections.sort(alarms);
				createAdapter();

			}
		}
	}
	
	// Fill list with alarm clocks
		private void createAdapter(){
			// Builds a fresh adapter over the shared alarms list on every call and looks up
			// alarmList again from the layout.
			imageAdapterAlarm = new ImageAdapterAlarm(this, alarms);
			alarmList = (ListView) findViewById(R.id.listview);
			alarmList.setAdapter(imageAdapterAlarm);
		}
		
		// Commit alarm shared prefs
		private void commitAlarms(){
			sharedPrefsEditor = sharedPrefs.edit();
			// putStringSet stores a Set, so list order is dropped here and identical strings
			// collapse into one entry; commit writes synchronously.
			alarmSet = new HashSet<String>();
			alarmSet.addAll(alarms);
			sharedPrefsEditor.putStringSet("alarms", alarmSet);
			sharedPrefsEditor.commit();

		}

		@Override
		public void onPause(){
			super.onPause();
			// Saves the list whenever the screen leaves the foreground, which covers alarms added
			// since the last save.
			commitAlarms();
		}
		
		private void removeAlarm(int position){
		
			// The position is read through the current adapter, so it indexes the list as it was
			// last handed to createAdapter.
			String alarmItem = (String)imageAdapterAlarm.getItem(position);
			
			String[] alarmToken = alarmItem.split("\\^");
			
			// Token 3 holds the comma-separated ids written in onActivityResult.
			String[] alarmIdTokens = alarmToken[3].split(",");
			
			for(int i = 0; i<alarmIdTokens.length; i++){
		
				int alarmId = Integer.valueOf(alarmIdTokens[i]);
				
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		
				// Rebuilds a PendingIntent that matches the one createAlarm scheduled, with the
				// same receiver class and the alarm id as request code; extras take no part in the
				// match, so cancel finds it without selectedOdFile.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmId, intent, 0);
		
				alarmManager.cancel(pendingIntent);		
				alarms.remove(imageAdapterAlarm.getItem(position));
				Log.d(ActivityPlayer.TAG, "Removed alarm: " + alarmItem);
			}
		}
		
		// Set alarm
		private void createAlarm(int alarmHour, int alarmMinute, int repeatDay, int alarmId){
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			// nowCal is the reference point for deciding whether the computed time has already
			// passed.
			nowCal = Calendar.getInstance();
			alarmCal = Calendar.getInstance();
			
			// Moves to the given weekday within the current calendar week, which may lie in the
			// past.
			if(repeatDay > 0) alarmCal.set(Calendar.DAY_OF_WEEK, repeatDay);
			
			alarmCal.set(Calendar.HOUR_OF_DAY, alarmHour);
			alarmCal.set(Calendar.MINUTE, alarmMinute);
			alarmCal.set(Calendar.SECOND, 0);
		
			long alarmTime = alarmCal.getTimeInMillis();
			
			// Past times roll forward: at Wednesday 10:00 a one-shot 08:30 becomes Thursday 08:30,
			// and a weekly Monday 07:00 becomes next Monday 07:00.
			if (alarmCal.before(nowCal)){
				if(repeatDay > 0){
	
					alarmTime += AlarmManager.INTERVAL_DAY * 7;
				} else {
					alarmTime += AlarmManager.INTERVAL_DAY;
				}
			}
			
			alarmCal.setTimeInMillis(alarmTime);
			Log.w(ActivityPlayer.TAG, "Creating alarm: " + alarmCal.getTime() + " id: " + alarmId);
			Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
			if(selectedOdFile != null) intent.putExtra("selectedOdFile", selectedOdFile);
			// FLAG_UPDATE_CURRENT makes a pending intent whose id is already in use take the new
			// extras.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Weekday alarms repeat every 7 days from the first firing, while a one-shot alarm
			// fires once; RTC_WAKEUP wakes the device for both.
			if(repeatDay > 0){
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			}
		}
}
