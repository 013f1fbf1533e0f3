/*
 * Polls an ad server for banner ads and broadcasts each banner it finds to this app's own package
 * as BANNER_REQUEST_RESULT. Each start replaces the polling Runnable. Each run of that Runnable
 * starts a thread that builds the request from the given URL and advertising mode, reads the
 * campaign JSON, and then reposts the Runnable on the Handler after config_bannerRotationFqcy
 * seconds. In SEQ mode, the position counters and the running and exclusion lists persist between
 * rotations and are sent back with each request. onDestroy ends the loop.
 */
package com.meldezo.player;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

public class BannerService extends Service {
	
	public static final String BANNER_REQUEST_RESULT = "com.meldezo.player.BlackoutCheckService.BANNER_REQUEST_RESULT";
	
	private String requestUrl;
	private String playerAdvertisingMode;
	private int config_bannerRotationFqcy;
	
	/**
	 * Entries take the form "classificationId|campaignId". Each new entry grows the array by one
	 * copy, and nothing here clears it while the service lives.
	 */
	private String[] cClassRunning = new String[0];
	private String[] cClassExclusion = new String[0];
	
	private Handler getBannerHandler = new Handler();
	private Runnable getBannerRunnable;
	
	/**
	 * Sent as "type|block" in SEQ mode; the block position moves up by one for each banner whose
	 * provider is not ADNMOP.
	 */
	private int bnrAdTypePos = 1;
	private int bnrAdBlockPos = 1;
	/**
	 * Once an ADNMOP banner sets this to true, nothing here resets it, so every later broadcast
	 * carries true.
	 */
	private boolean seqResetToAdn = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent theIntent, int flags, int startId) {
		
		requestUrl = theIntent.getStringExtra("requestUrl");
		playerAdvertisingMode = theIntent.getStringExtra("playerAdvertisingMode");
		// Falls back to 30 seconds when the extra is missing.
		config_bannerRotationFqcy = theIntent.getIntExtra("config_bannerRotationFqcy", 30);
		
		// Cancels any rotation still pending from an earlier start before the Runnable is
		// replaced.
		getBannerHandler.removeCallbacks(getBannerRunnable);
		getBannerRunnable = new Runnable() {
			@Override
			public void run() {
				
	        	Thread getBannerThread = new Thread() {
	        	  @Override
	        	  public void run() {
	        	    // The request is built on a local copy, so the query suffixes added below do
	        	    // not pile up on the field from one rotation to the next.
	        	    String requestUrl = BannerService.this.requestUrl;	// this rotation's request, from the one given
	        	    try {
	        	    	requestUrl+="&playerAdvertisingMode="+playerAdvertisingMode;
	        	    	
	        	    	if ("STN".equals(playerAdvertisingMode)) {
	        	    		// STN mode always asks for position 1|1, with the bar URL-encoded as
	        	    		// %7C.
	        	    		requestUrl+="&adTypePos=1%7C1";
	        	    	} else if ("SEQ".equals(playerAdvertisingMode)) {
	        	    		// SEQ mode sends the current positions and both lists, joined by
	        	    		// commas, for example adTypePos=1|2&cClassRunning=12|34,56|78.
	        	    		requestUrl+="&adTypePos="+bnrAdTypePos+"|"+bnrAdBlockPos;
		        	    	requestUrl+="&cClassRunning="+TextUtils.join(",", cClassRunning);
		        	    	requestUrl+="&cClassExclusion="+TextUtils.join(",", cClassExclusion);
	        	    	}
	        	    	
	    				// Each of these three reads calls AdController.getAdCampaignJson again
	    				// with the same URL.
	    				JSONObject adCampaignAssets = AdController.getAdCampaignJson(requestUrl).getJSONObject("adCampaignAssets");
	    				
	    				String filledAssetCount = AdController.getAdCampaignJson(requestUrl).getString("filledAssetCount");
	    				
	    				// A non-numeric count throws, and that lands in the catch below; the
	    				// rotation is still rescheduled afterwards.
	    				if (Integer.valueOf(filledAssetCount) > 0) {
	    					
	    					// filledAssetTypes is a comma list of keys into adCampaignAssets. Only
	    					// assets whose mediaType is BNR are broadcast, so a response holding
	    					// several banners yields several broadcasts.
	    					String[] filledAssetTypesTokens = AdController.getAdCampaignJson(requestUrl).getString("filledAssetTypes").split(",");
	    					
	    					if (filledAssetTypesTokens.length > 0) {
	    						for (int i = 0; i < filledAssetTypesTokens.length; i++) {
	    							
	    							Log.d(ActivityPlayer.TAG,"filledAssetTypesTokens[i] = " + filledAssetTypesTokens[i]);
	    							
	    							JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
	    							
	    							if (thisFilledAsset.getString("mediaType").equals("BNR")) {
	    								
	    								Log.d(ActivityPlayer.TAG, "Banner ad found.");
	    								
	    								Log.d(ActivityPlayer.TAG, "providerCode = " + thisFilledAsset.getString("providerCode"));
	    								
	    								if (thisFilledAsset.getString("providerCode").equals("ADNMOP")) {
	    									//reset to ADN
	    									Log.d(ActivityPlayer.TAG, "Resetting to ADN mode.");
	    									seqResetToAdn = true;
	    								} else {
	    									//use the banner and register the ad
	    									bnrAdBlockPos++;
	    									
	    									// The same "classification|campaign" key joins the
	    									// running list, and it also joins the exclusion list
	    									// when cClassificationSeparation is "true". A key
	    									// already present is not added twice.
	    									String thisClassRunningString = thisFilledAsset.getString("cClassificationID")+"|"+thisFilledAsset.getString("adCampaignId");
	    	    	        	    	    if (!Arrays.asList(cClassRunning).contains(thisClassRunningString)) {
	    	    	        	    	    	cClassRunning = Arrays.copyOf(cClassRunning, cClassRunning.length+1);
	    	    	        	    	    	cClassRunning[cClassRunning.length-1] = thisClassRunningString;
	    	    	        	    	    }
	    	    	        	    	    
	    	    	        	    	    if (thisFilledAsset.getString("cClassificationSeparation").equals("true")) {
	    	        	    	    	        String thisClassExclusionString = thisFilledAsset.getString("cClassificationID")+"|"+thisFilledAsset.getString("adCampaignId");
	    	        	    	    	        if (!Arrays.asList(cClassExclusion).contains(thisClassExclusionString)) {
	    	        	    	    	        	cClassExclusion = Arrays.copyOf(cClassExclusion, cClassExclusion.length+1);
	    	        	    	    	        	cClassExclusion[cClassExclusion.length-1] = thisClassExclusionString;
	    	        	    	    	        }
	    	        	    	    	    }
	    								}
	    								
	    								Intent bannerRequestResult = new Intent(BANNER_REQUEST_RESULT);
	    								// Setting the package limits delivery to receivers inside
	    								// this app.
	    								bannerRequestResult.setPackage(getPackageName());
	    								bannerRequestResult.putExtra("seqResetToAdn", seqResetToAdn);
	    								bannerRequestResult.putExtra("bnrImageUrl", thisFilledAsset.getString("mediaSRC"));
	    								bannerRequestResult.putExtra("bnrLinkUrl", thisFilledAsset.getString("link"));
	    								bannerRequestResult.putExtra("bnrCodeHtml", thisFilledAsset.getString("bannerCode"));
	    								sendBroadcast(bannerRequestResult);
	    								
	    							}
	    						}
	    					}
	    					
	    				} else {
	    					
	    					Log.d(ActivityPlayer.TAG, "No banner ad found.");
	    					
	    				}

	    	    	} catch (Exception e) {
						Log.d(ActivityPlayer.TAG, "Banner ad error...");
	    	    		e.printStackTrace();
	    	    	}
					
	    	    	// A value of 1 or more waits that many seconds, so 30 gives 30000 ms. A value
	    	    	// of 0 reposts at once, and a negative value, as set by onDestroy, ends the
	    	    	// loop.
	    	    	if (config_bannerRotationFqcy >= 1) {
	    	    		getBannerHandler.postDelayed( getBannerRunnable, (config_bannerRotationFqcy)*1000 );//repeat every config_bannerRotationFqcy seconds
	    	    	} else if (config_bannerRotationFqcy == 0) {
	    	    		getBannerHandler.post( getBannerRunnable );//repeat right away
	    	    	}
	        	    
	        	  }
	        	};
	        	
	        	getBannerThread.start();
	        	
			}
		};
		
		// The first rotation starts at once, and this call only launches the worker thread.
		getBannerRunnable.run();
		
		// If the system kills the service, it is not restarted until something starts it again
		// with a new intent.
		return START_NOT_STICKY;
	
	}
	
	@Override
	public void onDestroy() {
		getBannerHandler.removeCallbacks(getBannerRunnable);
		config_bannerRotationFqcy = -1;	// a request under way then asks for no next one
		super.onDestroy();
	}
	
}
