/*
 * Collects one alarm's time, type and repeat days and hands them back to the caller as the result
 * extras alarm_hour, alarm_minute, selectedOdFile, alarm_type and repeat_days. The type is "Live"
 * or "On-Demand"; choosing On-Demand opens ActivitySelectFile, whose result fills selectedOdFile
 * in onActivityResult. When the caller passed no config_odFileList, the type choice is hidden and
 * the type is fixed to Live. The check icon validates the choices, sets RESULT_OK and finishes.
 */
package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bugsense.trace.BugSenseHandler;

import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class ActivityAlarmClockAdd extends Activity {

	/** The alarm Time Picker. */
	private TimePicker tpAlarmTime;
	
	/** The selected onDemand file. */
	private String selectedOdFile;
	
	/** The on demand button. */
	private TextView btnOnDemand;
	
	/** The live stream button. */
	private TextView btnLiveStream;
	
	/** The RepeatMode Button. */
	private TextView btnRepeatMode;
	
	/** The onDemand file list. */
	private String config_odFileList;
	
	/** The onDemand cover. */
	private String config_odCover;
	
	/** The alarm type. */
	private String alarmType = "";
	
	/** The request code select ondemand file. */
	private static int REQUEST_CODE_SELECT_ONDEMAND_FILE = 0;
	
	/** The button Select Alarm Channel label*/
	private TextView tvAlarmSelectChannel;
	
	/** The intent. */
	private Intent returnIntent;
	
	/** The repeat days. */
	private int[] repeatDays;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
	   BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
	      
	   if(getResources().getBoolean(R.bool.portrait_only)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   
	   setContentView(R.layout.activity_alarm_add);
	   
	   // The result extras are written onto the incoming intent itself, so the returned intent
	   // still carries config_odFileList as well.
	   returnIntent = getIntent();
	   
	   config_odFileList = getIntent().getStringExtra("config_odFileList");

	   // Handle title activity
	   try {
		   // A null action bar raises a NullPointerException that is caught and printed, so the
		   // form still opens.
		   getActionBar().setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
		   getActionBar().setCustomView(R.layout.action_bar);
		   getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
	   } catch (NullPointerException e) {
		   e.printStackTrace();
	   }
	   
	   ImageView iconStationInfo = ((ImageView) findViewById(R.id.icon_info));
	   iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_check));
	   iconStationInfo.setContentDescription("Done");
	   
	   ImageView iconMenu = ((ImageView) findViewById(R.id.icon_menu));
	   if(iconMenu != null)  iconMenu.setVisibility(View.GONE);
	   
	   // Index 0 is Sunday through 6 for Saturday, and 1 marks a selected day. All zeros, the
	   // state until the repeat dialog is confirmed, makes the caller set a one-shot alarm.
	   repeatDays = new int[7];
	   
	   for(int i = 0; i<repeatDays.length; i++){
		   repeatDays[i] = 0;
	   }
	   
	   iconStationInfo.setOnClickListener(new View.OnClickListener() {     

		   @Override
		   public void onClick(View v) {			   
			   // The alarm type is set
			   if(alarmType.length() > 0){
				   
				   // The onDemand type is selected, a file to play is also set
				   if((alarmType.equals("On-Demand") && selectedOdFile != null && selectedOdFile.length() > 0) || alarmType.equals("Live")){
					   
					   // getCurrentHour gives 0 to 23 in either display mode, and the caller
					   // passes it straight to HOUR_OF_DAY.
					   tpAlarmTime = (TimePicker)findViewById(R.id.alarm_time);
					   returnIntent.putExtra("alarm_hour", tpAlarmTime.getCurrentHour());
					   returnIntent.putExtra("alarm_minute", tpAlarmTime.getCurrentMinute());
					   // Sent for either type and may be null.
					   returnIntent.putExtra("selectedOdFile", selectedOdFile);
					   returnIntent.putExtra("alarm_type", alarmType);
					   returnIntent.putExtra("repeat_days", repeatDays); 
					   setResult(RESULT_OK, returnIntent);
					   finish();

				   } else {
					   // Reached for On-Demand with no file chosen yet, for example after the file
					   // screen was left without a pick.
					   Utils.showAlert(ActivityAlarmClockAdd.this,  getResources().getString(R.string.text_choose_ondemand_file), false);
					   return;
				   }
			   } else {
				   Utils.showAlert(ActivityAlarmClockAdd.this,  getResources().getString(R.string.text_sleep_timer_type_set_error), false);
				   return;
			   }
		   }
	   });

	   TextView abStationSlogan = ((TextView) findViewById(R.id.actionbar_text_station_slogan));
	   abStationSlogan.setText(getResources().getString(R.string.label_alarm_clock_add).toUpperCase(Locale.ENGLISH));

	   btnLiveStream = ((TextView) findViewById(R.id.live_stream));
	   btnOnDemand = ((TextView) findViewById(R.id.on_demand));
	   tvAlarmSelectChannel = ((TextView) findViewById(R.id.alarm_select_channel));
	   
	   // Without a file list the On-Demand path cannot be used, so the choice controls are hidden
	   // and Live is preset, letting Done pass at once.
	   if(config_odFileList == null){
		   btnOnDemand.setVisibility(View.GONE);
		   btnLiveStream.setVisibility(View.GONE);
		   tvAlarmSelectChannel.setVisibility(View.GONE);
		   alarmType = "Live";
	   }

	   btnRepeatMode = ((TextView) findViewById(R.id.repeat));
	   
	   btnLiveStream.setOnClickListener(new View.OnClickListener() {     

		   @Override
		   public void onClick(View v) {
			   // Highlights the picked button in the app base color and greys out the other one.
			   btnLiveStream.setBackgroundColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
			   btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey));
			   alarmType = "Live";
		   } 
	   });

	   btnOnDemand.setOnClickListener(new View.OnClickListener() { 

		   @Override
		   public void onClick(View v) {             

			   // Only reachable with a non-null list, since the button is hidden otherwise; an
			   // empty list shows an alert and leaves the type as it was.
			   if(config_odFileList.length() > 0){

				   // Let the user pick the onDemand file to play
				   btnOnDemand.setBackgroundColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
				   btnLiveStream.setBackgroundColor(getResources().getColor(R.color.light_grey));
				   // The type switches before a file is chosen, so until one comes back the Done
				   // icon shows the choose-file alert.
				   alarmType = "On-Demand";
				   
				   Intent selectOndemandFileIntent = new Intent(ActivityAlarmClockAdd.this, ActivitySelectFile.class);
				   selectOndemandFileIntent.putExtra("list_type", R.string.text_ondemand_title);
				   selectOndemandFileIntent.putExtra("fileList", config_odFileList);
				   selectOndemandFileIntent.putExtra("config_odCover", config_odCover);
				   startActivityForResult(selectOndemandFileIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);

			   } else {
				   btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey));
				   Utils.showAlert(ActivityAlarmClockAdd.this,  getResources().getString(R.string.text_no_ondemand_files), false);
			   }
		   }
	   });
	   
	   btnRepeatMode.setOnClickListener(new View.OnClickListener() {     
		   
		   @Override
		   public void onClick(View v) {
			   // Names are in index order from Sunday to Saturday, matching repeatDays.
			   CharSequence[] items = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
			   // Each opening starts with all seven days checked, not with the previous choice;
			   // state then follows the dialog checkboxes.
			   Boolean[] state = {true, true, true, true, true, true, true};
			   AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAlarmClockAdd.this);
			   builder.setTitle(R.string.text_repeat);
			   
			   builder.setMultiChoiceItems(items, new boolean[] {true, true, true, true, true, true, true}, new DialogInterface.OnMultiChoiceClickListener() {
				   
				   @Override
				   public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					   state[which] = isChecked;
				   }
				   
			   });
			   
			   builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
				   
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					   
					   // Only Ok copies the picks, so dismissing the dialog keeps repeatDays as
					   // before; confirming without changes sets all seven days to 1.
					   for(int i = 0; i<state.length; i++){
						   repeatDays[i] = state[i] ? 1 : 0;
					   }
				   }

			   });

			   Dialog dialog = builder.create();
			   dialog.show();
		   }
	   });
	}
	
	/**
	 * A cancelled pick leaves selectedOdFile as it was, possibly null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent  data) {

		// Returning from ActivitySelectFile
		if (requestCode == REQUEST_CODE_SELECT_ONDEMAND_FILE) {

			// Returning with OK
			if(resultCode == Activity.RESULT_OK){

				/** The alarm type is On-Demand, get the selected file from the response */
				selectedOdFile = data.getStringExtra("selectedOdFile");

			}
		}
	}
}
