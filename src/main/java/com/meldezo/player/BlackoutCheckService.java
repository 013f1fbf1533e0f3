/*
 * Polls a blackout-check URL every five seconds and broadcasts, to this app's package only,
 * whether a blackout is active and when it ends. Each start stores the URL and replaces the
 * Runnable. Each run starts a thread that fetches and parses the document with Jsoup, sends
 * BLACKOUTCHECK_RESULT, then reposts the Runnable on the Handler unless the service has been
 * destroyed.
 */
package com.meldezo.player;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class BlackoutCheckService extends Service {
	
	public static final String BLACKOUTCHECK_RESULT = "com.meldezo.player.BlackoutCheckService.BLACKOUTCHECK_RESULT";
	public static String BLACKOUTCHECK_RETURN_TIME;
	
	private Handler getBlackoutsHandler = new Handler();
	private Runnable getBlackoutsRunnable;

	private Document myDoc;
	
	private String config_blackoutCheckUrl;
	
	private boolean blackoutActive = false;
	
	private String blackoutReturnTime;
	
	/**
	 * This flag is written on the main thread and read on the worker thread, so it is volatile.
	 */
	private volatile boolean destroyed = false;
	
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
    	
    	config_blackoutCheckUrl = theIntent.getStringExtra("config_blackoutCheckUrl");
    	
    	getBlackoutsHandler.removeCallbacks(getBlackoutsRunnable);
    	getBlackoutsRunnable = new Runnable() {
			@Override
			public void run() {
				
	        	Thread getBlackoutsThread = new Thread() {
	        	  @Override
	        	  public void run() {
	        	    try {
	    				myDoc = Jsoup.connect(config_blackoutCheckUrl).get();
	    				// Only the exact text "true" counts as active; a missing tag yields empty
	    				// text and therefore false.
	    				blackoutActive = myDoc.getElementsByTag("blackoutActive").text().equals("true");
	    				// Passed on as raw text, and empty when the tag is absent.
	    				blackoutReturnTime = myDoc.getElementsByTag("blackoutNextDTM").text();
	    				Intent blackoutCheckResult = new Intent(BLACKOUTCHECK_RESULT);
	    				blackoutCheckResult.setPackage(getPackageName());
	    				blackoutCheckResult.putExtra("BLACKOUTCHECK_RESULT", blackoutActive);
	    				blackoutCheckResult.putExtra("BLACKOUTCHECK_RETURN_TIME", blackoutReturnTime);
	    				sendBroadcast(blackoutCheckResult);
	    	    	} catch (Exception e) {
	    	    		e.printStackTrace();
	    	    	}
	    	    	// A fetch still running when onDestroy is called sees the flag and schedules
	    	    	// nothing more. A failed fetch still schedules the next check.
	    	    	if (!destroyed) {
	    	    		getBlackoutsHandler.postDelayed( getBlackoutsRunnable, 5*1000 );//repeat every 5 seconds
	    	    	}
	        	  }
	        	};
	        	
	        	getBlackoutsThread.start();
	        	
			}
		};
		
		getBlackoutsRunnable.run();
    	
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		destroyed = true;
		getBlackoutsHandler.removeCallbacks(getBlackoutsRunnable);
		super.onDestroy();
	}
	
}
