/*
 * Shows the web page named by the destination_url extra in a WebView with JavaScript on, under the
 * shared custom action bar. The title comes from the page_title extra, cut to the length_slogan
 * resource and uppercased, and the close icon finishes the screen.
 */
package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import java.util.Locale;

public class ActivityCustomPage extends Activity {
	
	/** The web view. */
	private WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
	   BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
	
	   if(getResources().getBoolean(R.bool.portrait_only)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	   setContentView(R.layout.activity_custom_page);
	   
	   // Handle title activity
	   try {
		   // A null action bar raises a NullPointerException that is caught and printed, so the
		   // page still loads.
		   getActionBar().setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
		   getActionBar().setCustomView(R.layout.action_bar);
		   getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
	   } catch (NullPointerException e) {
		   e.printStackTrace();
	   }
	   
	   ImageView iconStationInfo = ((ImageView) findViewById(R.id.icon_info));
	   iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_close));
	   iconStationInfo.setContentDescription("Close");
	   ImageView iconMenu = ((ImageView) findViewById(R.id.icon_menu));
	   if(iconMenu != null)  iconMenu.setVisibility(View.GONE);
	   
	   iconStationInfo.setOnClickListener(new View.OnClickListener() {     
	
		   @Override
		   public void onClick(View v) {			   
			   finish();
		   }  
	   });  
	   
	   TextView abStationSlogan = ((TextView) findViewById(R.id.actionbar_text_station_slogan));
	   
	   // The title shows at most this many characters, and a shorter title uses its own length so
	   // substring stays in range; a 30-character title with a limit of 20 shows its first 20
	   // characters. Without page_title, the title view keeps its layout text.
	   int sloganLength = getResources().getInteger(R.integer.length_slogan);
	   
	   if (getIntent().getStringExtra("page_title") != null) {
		   if(getIntent().getStringExtra("page_title").length() < sloganLength) sloganLength = getIntent().getStringExtra("page_title").length();
		  
		   abStationSlogan.setText(getIntent().getStringExtra("page_title").substring(0, sloganLength).toUpperCase(Locale.ENGLISH));
	   }
	  
	   webView = ((WebView) findViewById(R.id.custom_page_webview));
	   webView.getSettings().setJavaScriptEnabled(true);
	   webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	   webView.getSettings().setLoadWithOverviewMode(true); 
	   // Scale 1 together with a wide viewport and overview mode starts zoomed out, so a wide page
	   // fits the screen width.
	   webView.setInitialScale(1);
	   webView.getSettings().setUseWideViewPort(true);
	   webView.setWebViewClient(new WebViewClient() { 
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
			   // Loading the link here and returning true keeps every navigation inside this
			   // WebView instead of handing it to another app.
			   view.loadUrl(url);
			   return true;
		   }          
	   });
	   // Transparent, so the layout background shows behind the page.
	   webView.setBackgroundColor(Color.TRANSPARENT);
	   webView.loadUrl(getIntent().getStringExtra("destination_url"));
	}	
}
