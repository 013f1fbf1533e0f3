/*
 * Shows the file names handed in by the calling screen as a list, returns the one the user picks,
 * and runs a banner ad area at the same time. onCreate splits the '|'-separated "fileList" extra
 * into the shared static list and binds it to the ListView. A list tap puts "selectedOdFile" into
 * the launching intent and returns RESULT_OK, while the close icon returns RESULT_CANCELED.
 * initializeBanners picks the banner source from ActivityPlayer.config_playerAdvertisingMode. In
 * "STN" or "SEQ" mode it starts BannerService and registers bannerReceiver, which puts each
 * broadcast banner into either a WebView or an ImageView.
 */
package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class ActivitySelectFile extends Activity {


	/**
	 * Set only in the "STN"/"SEQ" branch of initializeBanners, so every stopService call on it
	 * sits inside a try/catch.
	 */
	private Intent bannerRequestIntent;
	private AdView mAdView;
	private ImageView customBanner;
	private WebView customScriptBanner;
	private String bnrImageUrl;
	private String bnrLinkUrl;
	private String bnrCodeHtml;
	private String requestUrl;
	private String cType;
	private Picasso mPicasso;
	private Display display;
	private Point size;
	private int displayWidth;
	private Intent returnIntent;
	private String fileList;
	private ListView displayList;

	/**
	 * Registered for BannerService.BANNER_REQUEST_RESULT only in "STN"/"SEQ" mode. It runs once
	 * per broadcast, and each run replaces whichever banner is showing.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private BroadcastReceiver bannerReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(ActivityPlayer.TAG,"bannerReceiver displaying banner");

			customBanner = (ImageView) findViewById(R.id.custom_banner);
			customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);

			bnrImageUrl = intent.getStringExtra("bnrImageUrl");
			bnrLinkUrl = intent.getStringExtra("bnrLinkUrl");		
			bnrCodeHtml = intent.getStringExtra("bnrCodeHtml");

			// The image URL wins over HTML. With bnrImageUrl "" and bnrCodeHtml set, the WebView
			// is used; with both set, the image is used; with both empty, neither branch runs and
			// the previous banner stays. Both extras must be non-null for length() to work.
			if((bnrCodeHtml.length()>0) && (bnrImageUrl.length()==0))
			{
				// Wrap the iframe snippet in a transparent full HTML page pointing at the ad campaign host
				bnrCodeHtml = bnrCodeHtml.replace("<iframe src=\"", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body leftmargin=\"0\" topmargin=\"0\" marginheight=\"0\" marginwidth=\"0\" style=\"background-color:transparent;\"><iframe src=\"http://"+ActivityPlayer.config_adCampaignGetUrl.split("/")[2]);
				bnrCodeHtml = bnrCodeHtml.replace("</iframe>", "</iframe></body></html>");
			
				customBanner.setVisibility(View.GONE);
				customScriptBanner.setVisibility(View.VISIBLE);

				// Link taps inside the banner open in an ACTION_VIEW intent; returning true keeps
				// the WebView from navigating itself.
				customScriptBanner.setWebViewClient(new WebViewClient() {        
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Log.d(ActivityPlayer.TAG,"url to load = " + url);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					}
				});

				customScriptBanner.getSettings().setJavaScriptEnabled(true);
				customScriptBanner.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				customScriptBanner.getSettings().setLoadWithOverviewMode(true);
				// Initial scale 1 together with a wide viewport and overview mode zooms the banner
				// page out to fit the view width.
				customScriptBanner.setInitialScale(1);
				customScriptBanner.getSettings().setUseWideViewPort(true);

				customScriptBanner.setBackgroundColor(Color.TRANSPARENT);
				customScriptBanner.loadData(bnrCodeHtml, "text/html", "utf-8");
			}
			else if(bnrImageUrl.length()>0)
			{		
				customBanner.setVisibility(View.VISIBLE);
				customScriptBanner.setVisibility(View.GONE);
	
				// bnrLinkUrl is read from the field at click time, so a later broadcast changes
				// where the same listener leads.
				customBanner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						Intent bnrLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bnrLinkUrl));
						startActivity(bnrLinkIntent);
					}
				});
	
				// Skipping the memory cache makes each broadcast fetch the image again, even when
				// the URL repeats.
				mPicasso.load(bnrImageUrl).skipMemoryCache().transform(new Transformation(){
					@Override
					public Bitmap transform(Bitmap source) {
						// Scales to a fixed 150 px height and keeps the aspect ratio. For example,
						// a 600x100 source has ratio 6.0 and becomes 900x150. The source is
						// recycled only when a new bitmap was actually created.
						int targetHeight = 150;
				         double aspectRatio = (double) source.getWidth() / (double) source.getHeight();
				         int targetWidth = (int) (targetHeight * aspectRatio);
				         Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
				         if (result != source) {
				             source.recycle();
				         }
				         return result;
					}
					@Override
					public String key() {
						// Picasso uses this key to tell transformations apart, and here it varies
						// with the display width.
						return "cropPosterTransformation" + displayWidth;
					}
				}).into(customBanner);
			}	
		}	
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts crash reporting and tags every report with the station call sign.
		BugSenseHandler.initAndStartSession(ActivitySelectFile.this, "YOUR_BUGSENSE_API_KEY");
		BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
		mPicasso = new Picasso.Builder(this).build();

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_select_ondemand_file);	
		
		// The launching intent itself is returned as the result, so the caller gets its own extras
		// back plus any selection.
		returnIntent = getIntent();

		display = getWindowManager().getDefaultDisplay();
		size = new Point();
		display.getSize(size);
		displayWidth = size.x;
		
		// getActionBar() can return null when the theme has no action bar; the catch lets the
		// screen load without the custom bar.
		try{
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);		
			getActionBar().setCustomView(R.layout.action_bar);	
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"+getResources().getString(R.string.app_base_color))));						
		}
		catch(NullPointerException nePointerException)
		{
			nePointerException.printStackTrace();
		}
		
		// The info icon is reused as the close button, and the menu icon is hidden if the layout
		// has one.
		ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info);
		iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_close));
		iconStationInfo.setContentDescription("Close");
		ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
		if(iconMenu != null)
			iconMenu.setVisibility(View.GONE);
		
		iconStationInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// The receiver is registered only in "STN"/"SEQ" mode, so unregistering can
					// throw; the catch covers the other modes and repeat calls.
					unregisterReceiver(bannerReceiver);		
				} catch(Exception e){e.printStackTrace();}
				setResult(RESULT_CANCELED, returnIntent);
				finish();		
			}
		});

		fileList = getIntent().getStringExtra("fileList");
		TextView abStationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
		// "list_type" holds a string resource id that is used as the header text.
		abStationSlogan.setText(getResources().getString(getIntent().getIntExtra("list_type", 0)));
		
		// theFileList is static and shared by every instance, so it is cleared before refilling.
		// The pipe is escaped because split takes a regex. "a.mp3|b.mp3" gives two entries, while
		// an empty string gives one empty entry. The "fileList" extra must be present.
		theFileList.clear();
		String[] fileTokens = fileList.split("\\|");
		for(int i=0;i<fileTokens.length;i++){
			theFileList.add(fileTokens[i]);
		}
		
		displayList = (ListView) findViewById(R.id.listview);
		displayList.setAdapter(new ImageAdapterFile(this, theFileList));
		displayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
				
				try{
					unregisterReceiver(bannerReceiver);		
				} catch(Exception e){e.printStackTrace();}
				
				// The adapter holds the same strings, so the tapped item is the raw file name from
				// the list.
				String selectedItem = (String) displayList.getItemAtPosition(position);
				returnIntent.putExtra("selectedOdFile", selectedItem);
				
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});		
		
		initializeBanners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the banner service, drops the receiver and shuts down the private Picasso
		// instance; each step tolerates the banner path never having run.
		try{
			stopService(bannerRequestIntent);
		} catch(Exception e){Log.e(ActivityPlayer.TAG,"Error stopping BannerService. No worries.");}
		try{
			unregisterReceiver(bannerReceiver);
		} catch(Exception e){Log.d(ActivityPlayer.TAG,"Banner receiver already unregistered.");}
		mPicasso.shutdown();
	}


	/**
	 * Static, so its contents outlive a single activity instance until the next onCreate clears
	 * them.
	 */
	private static ArrayList<String> theFileList = new ArrayList<String>();


	private void initializeBanners()
	{	

		mAdView = (AdView) findViewById(R.id.adView);
		customBanner = (ImageView) findViewById(R.id.custom_banner);
		customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);

		if(ActivityPlayer.config_showAds)
		{
			// Every branch sets all three banner views, so exactly one or none of them is visible
			// afterwards.
			if(ActivityPlayer.config_playerAdvertisingMode.equals("ADN"))
			{
				mAdView.setVisibility(View.VISIBLE);
				customBanner.setVisibility(View.GONE);	
				customScriptBanner.setVisibility(View.GONE);

				// Marks the emulator as a test device for the ad request.
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
				mAdView.loadAd(adRequest);

			}
			else if(ActivityPlayer.config_playerAdvertisingMode.equals("STN") || ActivityPlayer.config_playerAdvertisingMode.equals("SEQ"))
			{		
				mAdView.setVisibility(View.GONE);
				customBanner.setVisibility(View.GONE);	
				customScriptBanner.setVisibility(View.GONE);

				cType = "BNR";
				// adTypePos=1%7C1 is the percent-encoded form of "1|1".
				requestUrl = ActivityPlayer.config_adCampaignGetUrl + "?stationCallSign=" + ActivityPlayer.config_myCallSign + "&playerAdvertisingMode=" + ActivityPlayer.config_playerAdvertisingMode + "&ctype=" + cType + "&adTypePos=1%7C1" + "&externalProvider=&geoCTCode=" + ActivityPlayer.config_geoCtCode + "&geoDMACode=" + ActivityPlayer.config_geoDmaCode + "&sGenre=" + ActivityPlayer.config_sGenre + "&deviceType=" + ActivityPlayer.deviceType + "&deviceOrientation=" + ActivityPlayer.config_deviceOrientation;
				try {
					// Adds the installed versionName, or "0.0" when the package lookup fails.
					requestUrl = requestUrl + "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
					requestUrl = requestUrl + "&appVer=0.0";
				}

				// Stops any previous banner service before a new one is started with the fresh
				// request URL and rotation frequency.
				try{
					stopService(bannerRequestIntent);
				} catch(Exception e){Log.e(ActivityPlayer.TAG,"Eror stopping BannerService. No worries.");}
				bannerRequestIntent = new Intent(ActivitySelectFile.this, BannerService.class);
				bannerRequestIntent.putExtra("requestUrl", requestUrl);
				bannerRequestIntent.putExtra("config_bannerRotationFqcy", ActivityPlayer.config_bannerRotationFqcy);
				startService(bannerRequestIntent);
				// Registered after startService, and it listens only for BannerService's result
				// action.
				registerReceiver(bannerReceiver, new IntentFilter(BannerService.BANNER_REQUEST_RESULT));
			}			
			else
			{
				mAdView.setVisibility(View.GONE);
				customBanner.setVisibility(View.GONE);	
				customScriptBanner.setVisibility(View.GONE);
			}		

		}
		else
		{
			mAdView.setVisibility(View.GONE);
			customBanner.setVisibility(View.GONE);
			customScriptBanner.setVisibility(View.GONE);
		}
	}
}
