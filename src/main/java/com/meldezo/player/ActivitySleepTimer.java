/*
 * Runs a sleep timer of up to 23 hours 59 minutes for either the live stream or a chosen on-demand
 * file, and closes the screen with a forceExit result when time runs out. onCreate wires the
 * pickers and buttons: the picker listener stores hours and minutes in fields, and the start
 * button reads those fields. The on-demand button opens a file picker, whose caret-separated
 * record arrives in onActivityResult. The start button toggles between starting a countdownTimer
 * and pausing it. Pausing copies the remaining time, kept by onTick, back into the pickers so the
 * next start resumes from there.
 */
package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.squareup.picasso.Picasso;

import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class ActivitySleepTimer extends Activity implements NumberPicker.OnValueChangeListener {

	/**
	 * The launching intent, handed back as the result: the Done icon returns it with
	 * RESULT_CANCELED, and the finished timer returns it with RESULT_OK and forceExit.
	 */
	private Intent returnIntent;
	private ImageView songCover;
	private LinearLayout numberPickers, actionButtons, songInfo;
	private TextView btnLiveStream, btnOnDemand, songTitle, songArtist, countdownTimer, streamType, selectChannel; 
	private Button btnStart;
	private Picasso mPicasso;
	
	private NumberPicker npMinutes, npHours;
	/**
	 * Decides whether a tap on the start button starts the countdown or pauses it.
	 */
	private boolean timerActive = false;
	private countdownTimer theTimer;
	/**
	 * setSeconds is nonzero only after a pause; any picker move resets it to zero.
	 */
	private int setHours = 0, setMinutes = 0, setSeconds = 0;
	/**
	 * Written on every tick and read when pausing to rebuild the picker values.
	 */
	private long remainingMillis;
	/**
	 * Empty until a source is chosen, then "live" or "ondemand"; start refuses to run while it is
	 * empty.
	 */
	private String sleepTimerType = "";
	/**
	 * thisFileUrl survives between starts, so a resumed on-demand timer can tell whether the file
	 * changed.
	 */
	private String config_odFileList, config_odCover, config_odStreamRoot, config_odPath, selectedOdFile, thisSongTitle, thisSongArtist, thisStreamType, thisFileUrl, thisSongArt;

	private static int REQUEST_CODE_SELECT_ONDEMAND_FILE = 0;
	
	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
		mPicasso = new Picasso.Builder(this).build();
		
		if (getResources().getBoolean(R.bool.portrait_only)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		setContentView(R.layout.activity_sleeptimer);
		
		returnIntent = getIntent();
		
		//Retrieve the On Demand data
		config_odFileList = getIntent().getStringExtra("config_odFileList"); 
		config_odCover = getIntent().getStringExtra("config_odCover");
		config_odStreamRoot = getIntent().getStringExtra("config_odStreamRoot");
		config_odPath = getIntent().getStringExtra("config_odPath"); 		
		
		// getActionBar() can return null, and the caught exception lets the screen open without
		// the custom bar.
		try {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color)))); 
	    } catch (NullPointerException e) {
	      e.printStackTrace();
	    }
		
		ImageView iconInfo = (ImageView) findViewById(R.id.icon_info);
		iconInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_check));
		iconInfo.setContentDescription("Done");
		ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
		if (iconMenu != null) {
			iconMenu.setVisibility(View.GONE);
		}
		iconInfo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
                setResult(RESULT_CANCELED, returnIntent);
                finish();
	        }
		});
		TextView abStationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
		abStationSlogan.setText(getResources().getString(R.string.label_sleep_timer).toUpperCase(Locale.ENGLISH));
		        
        npHours = (NumberPicker) findViewById(R.id.select_hours);
        npMinutes = (NumberPicker) findViewById(R.id.select_minutes);
        // Pads picker values to two digits, so 5 shows as 05.
        NumberPicker.Formatter myFormatter = new NumberPickerFormatter();
        npHours.setFormatter(myFormatter);
        npMinutes.setFormatter(myFormatter);
        npHours.setMinValue(0);
        npMinutes.setMinValue(0);
        // These ranges cap the timer at 23:59, which keeps every later hours % 24 from wrapping.
        npHours.setMaxValue(23);
        npMinutes.setMaxValue(59);
        npHours.setOnValueChangedListener(this);
        npMinutes.setOnValueChangedListener(this);
        // Keeps the pickers' inner text fields from taking focus, so values are changed by
        // scrolling rather than by typing.
        npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npMinutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        btnLiveStream = (TextView) findViewById(R.id.live_stream);
        btnOnDemand = (TextView) findViewById(R.id.on_demand);
        btnStart  = (Button) findViewById(R.id.button_start);
        numberPickers = (LinearLayout) findViewById(R.id.number_pickers);
		countdownTimer = (TextView) findViewById(R.id.countdown_timer);
		actionButtons = (LinearLayout) findViewById(R.id.action_buttons);
		songInfo = (LinearLayout) findViewById(R.id.sleep_song_info);
		songCover = (ImageView) findViewById(R.id.sleep_song_cover);
		streamType = (TextView) findViewById(R.id.sleep_stream_type);
		songTitle = (TextView) findViewById(R.id.sleep_song_title);
		songArtist = (TextView) findViewById(R.id.sleep_song_artist);
		selectChannel = (TextView) findViewById(R.id.sleep_select_channel);
		
		//If no On Demand files hide the On Demand buttons
		if (config_odFileList == null) {
			btnOnDemand.setVisibility(View.GONE);
			btnLiveStream.setVisibility(View.GONE);
			selectChannel.setVisibility(View.GONE);
			sleepTimerType = "live";
		}
        
        //Set the sleep timer for the Live Stream
        btnLiveStream.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				btnLiveStream.setBackgroundColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
				btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey)); 
				sleepTimerType = "live";
			}
		});
        
        //Set the sleep timer for an On Demand file
        btnOnDemand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// An empty list string shows an alert and leaves sleepTimerType as it was.
				if (config_odFileList.length() > 0) {
					btnOnDemand.setBackgroundColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
					btnLiveStream.setBackgroundColor(getResources().getColor(R.color.light_grey)); 
					sleepTimerType = "ondemand";
					
					//Send the On Demand file list to the ActivitySelectFile
					Intent selectOndemandFileIntent = new Intent(ActivitySleepTimer.this, ActivitySelectFile.class);
					// Passes the string resource id as an int, not the text itself.
					selectOndemandFileIntent.putExtra("list_type", R.string.text_ondemand_title);
					selectOndemandFileIntent.putExtra("fileList", config_odFileList);
					selectOndemandFileIntent.putExtra("config_odCover", config_odCover);	        			
	                startActivityForResult(selectOndemandFileIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);
	                
				} else {
					btnOnDemand.setBackgroundColor(getResources().getColor(R.color.light_grey)); 
					Utils.showAlert(ActivitySleepTimer.this, getResources().getString(R.string.text_no_ondemand_files), false);
				}
			}
		});
		
        //Start the timer
        btnStart.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			public void onClick(View arg0) {
				if (!timerActive) { //Start the timer
					// Rejects 00:00 unless seconds are left over from a pause.
					if (setHours > 0 || setMinutes > 0 || setSeconds > 0) {
						// Live needs nothing more; on-demand also needs a record returned by the
						// file picker.
						if (sleepTimerType.length() > 0 && (!sleepTimerType.equals("ondemand") || selectedOdFile != null)) {
							timerActive = true;
							numberPickers.setVisibility(View.INVISIBLE);
							countdownTimer.setVisibility(View.VISIBLE);
							actionButtons.setVisibility(View.INVISIBLE);
							selectChannel.setVisibility(View.INVISIBLE);
							songInfo.setVisibility(View.VISIBLE);
							
							btnStart.setText(getResources().getString(R.string.label_sleep_timer_pause));
							btnStart.setBackgroundResource(R.drawable.round_button_dark); 
							
							// Example: 1 h 30 min gives {0, 1, 30, 0} → 5400 s → 5,400,000 ms,
							// ticking once per second.
							int settedTime[] = {0, setHours, setMinutes, setSeconds};
							int miliSeconds = ConvertToSeconds(settedTime) * 1000;
							theTimer = new countdownTimer(miliSeconds, 1000);
							theTimer.start();
							
							//Get the song data depending on the stream type
							if (sleepTimerType.equals("live")) {
								thisStreamType = "LIVE STREAM";
								thisSongArt = ActivityPlayer.songCover;
								thisSongTitle = ActivityPlayer.songTitle;
								thisSongArtist = ActivityPlayer.songArtist;
							} else if (sleepTimerType.equals("ondemand")) {
								// The caret is escaped because split takes a regular expression;
								// the record needs at least six fields for index 5.
								String [] thisToken = selectedOdFile.split("\\^"); //Fields used: 0 = title, 2 = cover, 5 = file
								Log.d(ActivityPlayer.TAG, "selectedOdFile = "+selectedOdFile);
								thisStreamType = "ON DEMAND";
								thisSongArt = thisToken[2];
								thisSongTitle = thisToken[0];
								thisSongArtist = "";
								// Holds the previous URL before it is overwritten, for the
								// comparison below.
								String playingFileUrl = thisFileUrl;
								thisFileUrl = config_odStreamRoot+"/"+config_odPath+"/"+thisToken[5]; 
								
								//Stop and restart the player service, unless a paused timer resumes with the file it plays
								Intent theIntent = new Intent(ActivitySleepTimer.this, PlayerService.class);
								theIntent.putExtra("streamSrc", thisFileUrl);
			    				theIntent.putExtra("streamType", "sleeptimer");
			    				theIntent.putExtra("streamPos", 0);
			    				// Resuming with the same file skips the restart, so playback is
			    				// not sent back to streamPos 0.
			    				if (!thisFileUrl.equals(playingFileUrl)) {
				    				stopService(theIntent);
				    				startService(theIntent); 
			    				}
							}
							
							//Set the image size to 25% of the screen width
							Display display = getWindowManager().getDefaultDisplay(); 
					    	Point size = new Point();
					    	display.getSize(size); 
					    	int width = size.x; 
					    	// Example: a 1080 px wide screen gives a 270 px square cover.
					    	double coverSize = width * 0.25; 

							// The view is sized before loading so it matches the size Picasso
							// resizes the image to.
							songCover.getLayoutParams().height = (int) Math.round(coverSize); 
						    songCover.getLayoutParams().width = (int) Math.round(coverSize);
						    
							//Load the song cover using Picasso
							mPicasso.load(thisSongArt).resize((int)Math.round(coverSize), (int)Math.round(coverSize)).into(songCover);
							streamType.setText(thisStreamType);
							streamType.setTextColor(Color.parseColor("#" + getResources().getString(R.string.app_base_color)));
							songTitle.setText(thisSongTitle);
							songArtist.setText(thisSongArtist);
						} else {
							Utils.showAlert(ActivitySleepTimer.this, getResources().getString(R.string.text_sleep_timer_type_set_error), false);
						}
					} else {
						Utils.showAlert(ActivitySleepTimer.this, getResources().getString(R.string.text_sleep_timer_time_set_error), false);
					}
				} else { //Pause the timer
					timerActive = false;
					numberPickers.setVisibility(View.VISIBLE);
					countdownTimer.setVisibility(View.INVISIBLE);
					selectChannel.setVisibility(View.VISIBLE);
					songInfo.setVisibility(View.INVISIBLE);
					actionButtons.setVisibility(View.VISIBLE);
					btnStart.setText(getResources().getString(R.string.label_sleep_timer_start));
					btnStart.setBackgroundResource(R.drawable.round_button);
					// Stops further onTick and onFinish calls, so the screen is not closed while
					// paused.
					theTimer.cancel();
					
					// Example: 3,725,400 ms left → 3725 s → 5 seconds, 2 minutes, 1 hour, so the
					// pickers show 01:02 and setSeconds keeps the extra 5 s.
					setSeconds = (int) ((remainingMillis / 1000) % 60);
					int currentMinutes = (int) ((remainingMillis / (1000*60)) % 60);
					int currentHours = (int) ((remainingMillis / (1000*60*60)) % 24);
					
					setHours = currentHours;
					setMinutes = currentMinutes; 
					// The fields are set directly above because a programmatic setValue does not
					// call onValueChange, which also leaves setSeconds intact.
					npMinutes.setValue(currentMinutes);
					npHours.setValue(currentHours);
				}
			}
		});
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed selection is stored; otherwise the earlier record, or null, stays, and
		// start still blocks on null.
		if (requestCode == REQUEST_CODE_SELECT_ONDEMAND_FILE && resultCode == RESULT_OK) {
					this.selectedOdFile = data.getStringExtra("selectedOdFile");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// theTimer is null if start was never pressed.
		if (theTimer != null) {
			theTimer.cancel();
		}
		mPicasso.shutdown();
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Any manual change drops the seconds left over from a pause, so the timer restarts on a
		// whole minute.
		setSeconds = 0;
		switch (picker.getId()) {
			case R.id.select_hours:
				setHours = newVal;
				break;
			case R.id.select_minutes:
				setMinutes = newVal;
				break;
		}
	}

	@SuppressLint("DefaultLocale")
	public class NumberPickerFormatter implements NumberPicker.Formatter {
		public String format(int value) {
		    return String.format("%02d", value);
		}
	}
	
	/**
	 * Inside this class the simple name countdownTimer in an expression resolves to the TextView
	 * field, not to this type.
	 */
	public class countdownTimer extends CountDownTimer {
	    
	    public countdownTimer(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
	    }
	    @Override
	    public void onFinish() {
	    	// Ends the screen with RESULT_OK and forceExit set on the returned intent; what
	    	// forceExit triggers is decided by the caller of this screen.
	    	returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            returnIntent.putExtra("forceExit", true);
            setResult(RESULT_OK, returnIntent);
            finish();
	    }
	    
	    @SuppressLint("DefaultLocale")
		@Override
	    public void onTick(long millisUntilFinished) {
	        remainingMillis = millisUntilFinished;
			// Same breakdown as when pausing, shown as HH:MM:SS.
			int seconds =  (int) (remainingMillis / 1000) % 60;
			int minutes =  (int) ((remainingMillis / (1000*60)) % 60);
			int hours   =  (int) ((remainingMillis / (1000*60*60)) % 24);
			
			String theSec = String.format("%02d", seconds);
			String theMin = String.format("%02d", minutes);
			String theHr = String.format("%02d", hours);
	    	countdownTimer.setText(theHr+":"+theMin+":"+theSec);
	    }
	    
	}
	
	/**
	 * dtime is {days, hours, minutes, seconds}, folded by repeated multiplication: {0, 1, 30, 0} →
	 * 0 → (0+1)·60 = 60 → (60+30)·60 = 5400 → 5400 + 0 = 5400. Here the largest input, 23:59:59,
	 * gives 86,399 s, and its ×1000 in the caller still fits in an int.
	 */
	public static int ConvertToSeconds(int dtime[]) {
	    
	    int seconds = 24 * dtime[0];
	    seconds = (seconds + dtime[1]) * 60;
	    seconds = (seconds + dtime[2]) * 60;
	    seconds = seconds + dtime[3];

	    return seconds;
	}
	
	
	
}
