/*
 * Shows a station's profile screen: it reads slogan, description, contact details and social links
 * from the launching intent's extras, fills the views with them, and loads the station logo with a
 * Picasso instance that belongs to this activity. The logo arrives through the Target logoResize,
 * which scales it to a fixed share of the screen width. One click listener serves all six contact
 * controls and tells them apart by view id. Depending on the control, it opens the in-app social
 * media screen, a browser, an email chooser or a phone call, or it shows a "not available" alert.
 * The close icon hands the launching intent back as a RESULT_OK result, and onDestroy shuts the
 * Picasso instance down.
 */
package com.meldezo.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ActivityStationInfo extends Activity {

	/**
	 * Built in onCreate and shut down in onDestroy, so its image loads last no longer than this
	 * screen.
	 */
	private Picasso mPicasso;
	
	private ImageView stationLogo;
	private TextView stationSlogan;
	private TextView stationInfo;
	private ImageButton btnFacebook;
	private ImageButton btnTwitter;
	private ImageButton btnYoutube;
	private TextView btnWebsite;
	private TextView btnEmail;
	private TextView btnCall;
	
	/**
	 * The launching intent, handed back unchanged as the result when the close icon is tapped.
	 */
	private Intent returnIntent;
	
	/**
	 * These fields are filled from intent extras of the same names in onCreate, and any extra that
	 * was not supplied stays null.
	 */
	private String config_stationSlogan;
	private String config_stationInfo;
	private String config_stationEmail;
	private String config_stationPhone;
	private String config_facebookUrl;
	private String config_twitterUrl;
	private String config_youtubeUrl;
	private String config_stationUrl;
	private String config_logoUrl;
	
	private static int REQUEST_CODE_SHOW_SOCIAL_MEDIA = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts crash reporting for this screen and tags each report with the call sign held by
		// ActivityPlayer.
		BugSenseHandler.initAndStartSession(ActivityStationInfo.this, "YOUR_BUGSENSE_API_KEY");
        BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
		
		mPicasso = new Picasso.Builder(this).build();
		
		// The orientation lock is applied before setContentView, so the layout is first inflated
		// in portrait when the resource flag is set.
		if (getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.activity_info);
		
		ImageView theBlurredBackground = (ImageView) findViewById(R.id.blurred_background);
	    try {
			// The blurred backdrop is read from a file in the external cache. decodeFile returns
			// null when the file is missing or unreadable, and that leaves the view empty.
			Bitmap theBitmap = BitmapFactory.decodeFile(getExternalCacheDir() + "/image_blurred.png");
			theBlurredBackground.setImageBitmap(theBitmap);
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			try {
				Bitmap theBitmap = BitmapFactory.decodeFile(getExternalCacheDir() + "/image_blurred.png");
				theBlurredBackground.setImageBitmap(theBitmap);
			} catch (Exception | OutOfMemoryError e2) {
				e2.printStackTrace();
			}
		}
		
        returnIntent = getIntent();
        
        // getActionBar returns null when the theme has no action bar, and the catch lets the
        // screen open without the custom bar.
        try {
        	getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.action_bar);
            // The color resource holds bare hex digits, so a '#' is prefixed before
            // Color.parseColor reads it.
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"+getResources().getString(R.string.app_base_color))));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
        
        ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info);
        ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
        // The shared action bar layout is reused here: its info icon becomes a close icon and the
        // menu icon is hidden.
        iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_close));
        iconStationInfo.setContentDescription("Close");
        iconMenu.setVisibility(View.GONE);
        iconStationInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
        
        config_stationSlogan = getIntent().getStringExtra("config_stationSlogan");
        config_stationInfo = getIntent().getStringExtra("config_stationInfo");
        config_stationEmail = getIntent().getStringExtra("config_stationEmail");
        config_stationPhone = getIntent().getStringExtra("config_stationPhone");
        config_facebookUrl = getIntent().getStringExtra("config_facebookUrl");
        config_twitterUrl = getIntent().getStringExtra("config_twitterUrl");
        config_youtubeUrl = getIntent().getStringExtra("config_youtubeUrl");
        config_stationUrl = getIntent().getStringExtra("config_stationUrl");
        config_logoUrl = getIntent().getStringExtra("config_logoUrl");
        
        stationLogo = (ImageView) findViewById(R.id.image_stationLogo);
        stationSlogan = (TextView) findViewById(R.id.text_stationSlogan);
        stationInfo = (TextView) findViewById(R.id.text_stationInfo);
        // All six controls share socialMediaOnClickListener, which switches on the view id.
        btnFacebook = (ImageButton) findViewById(R.id.image_facebook);
        btnFacebook.setOnClickListener(socialMediaOnClickListener);
        btnTwitter = (ImageButton) findViewById(R.id.image_twitter);
        btnTwitter.setOnClickListener(socialMediaOnClickListener);
        btnYoutube = (ImageButton) findViewById(R.id.image_youtube);
        btnYoutube.setOnClickListener(socialMediaOnClickListener);
        btnWebsite = (TextView) findViewById(R.id.station_website);
        btnWebsite.setOnClickListener(socialMediaOnClickListener);
        btnEmail = (TextView) findViewById(R.id.station_email);
        btnEmail.setOnClickListener(socialMediaOnClickListener);
        btnCall = (TextView) findViewById(R.id.station_call);
        btnCall.setOnClickListener(socialMediaOnClickListener);
        
        // The Target is kept in a field so it stays reachable while Picasso loads into it.
        mPicasso.load(config_logoUrl).into(logoResize);
        
        // Extras that were not supplied show as empty text rather than "null".
        stationSlogan.setText((config_stationSlogan != null ? config_stationSlogan : ""));
        stationInfo.setText((config_stationInfo != null ? config_stationInfo : ""));
        
        if (config_stationSlogan != null) {
        	TextView abStationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
        	// The action bar copy of the slogan is cut to at most length_slogan characters. For
        	// example, with a limit of 20, a 30-character slogan shows its first 20 characters.
        	if (config_stationSlogan.length() > getResources().getInteger(R.integer.length_slogan)) {
            	abStationSlogan.setText(config_stationSlogan.substring(0,getResources().getInteger(R.integer.length_slogan)));	
            } else {
            	abStationSlogan.setText(config_stationSlogan);
            }
		}
 
	}
	
	/*START -> IMAGE RESIZE*/
	private Target logoResize = new Target() {
		
		// No placeholder is shown while the logo loads.
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
		
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			
			// The logo is scaled to 0.73125 of the display width and keeps its aspect ratio. For
			// example, on a 720 px wide display a 400x200 logo gets a target of 526.5 x 263.25.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int displayWidth = size.x;
			
			float inputWidth = bitmap.getWidth();
			float inputHeight = bitmap.getHeight();
			
			double targetWidth = displayWidth * 0.73125D;
			double targetHeight = inputHeight / inputWidth * targetWidth;
			
			// The layout size is rounded (527 x 263 in that example) while createScaledBitmap
			// below truncates (526 x 263), so the two can differ by one pixel.
			stationLogo.getLayoutParams().width = (int) Math.round(targetWidth);
			stationLogo.getLayoutParams().height = (int) Math.round(targetHeight);
			
			Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, (int) targetWidth, (int) targetHeight, true);
			
			stationLogo.setImageBitmap(newbitmap);
			
		}
		
		// On failure the logo view keeps whatever its layout gives it.
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}
	};
	/*END -> IMAGE RESIZE*/
	
	private View.OnClickListener socialMediaOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the YouTube and website cases use this generic view intent.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			
			switch (v.getId()) {
			
			case R.id.image_facebook:
				// Facebook and Twitter open the in-app ActivitySocialMedia screen, passing the
				// slogan, the network type and its URL. An empty URL shows the "not available"
				// alert instead.
				if (config_facebookUrl.length() > 0) {
					Intent theIntent = new Intent(ActivityStationInfo.this, ActivitySocialMedia.class);
					theIntent.putExtra("config_stationSlogan", config_stationSlogan);
					theIntent.putExtra("socialMediaType", "facebook");
					theIntent.putExtra("socialMediaUrl", config_facebookUrl);
					startActivityForResult(theIntent, REQUEST_CODE_SHOW_SOCIAL_MEDIA);
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.image_twitter:
				if (config_twitterUrl.length() > 0) {
					Intent theIntent = new Intent(ActivityStationInfo.this, ActivitySocialMedia.class);
					theIntent.putExtra("config_stationSlogan", config_stationSlogan);
					theIntent.putExtra("socialMediaType", "twitter");
					theIntent.putExtra("socialMediaUrl", config_twitterUrl);
					startActivityForResult(theIntent, REQUEST_CODE_SHOW_SOCIAL_MEDIA);
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.image_youtube:
				if (config_youtubeUrl.length() > 0) {
					browserIntent.setData(Uri.parse(config_youtubeUrl));
					startActivity(browserIntent);
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.station_website:
				if (config_stationUrl.length() > 0) {
					if (!config_stationUrl.startsWith("http://") && !config_stationUrl.startsWith("https://")) {
						config_stationUrl = "http://" + config_stationUrl;
					}
					browserIntent.setData(Uri.parse(config_stationUrl));
					startActivity(browserIntent);
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.station_email:
				if (config_stationEmail.length() > 0) {
					Intent i = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type steers the chooser toward email apps. The subject
					// joins text_email_subject, the app name and "App" with spaces.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{config_stationEmail});
					i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.text_email_subject) + " " + getResources().getString(R.string.app_name) + " " + "App");
					startActivity(Intent.createChooser(i, getResources().getString(R.string.label_email_chooser)));
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;
				
			case R.id.station_call:
				if (config_stationPhone.length() > 0) {
					try {
						// ACTION_CALL places the call directly rather than opening the dialer.
						// When no activity handles it, the ActivityNotFoundException is turned
						// into the "not available" alert.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + config_stationPhone));
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
					}
				} else {
					Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				}
				break;

			default:
				// Any other view id that reaches this listener only shows the "not available"
				// alert.
				Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
				break;
			}
		}
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops Picasso's threads and cache along with the screen.
		mPicasso.shutdown();
	}
	
}
