/*
 * Runs the startup screen. onCreate clears a cached blurred image, records device type and
 * orientation, stops PlayerService, shows the version and starts PrefetchData. PrefetchData
 * downloads the station's control document with Jsoup on a background thread, copies its tags into
 * the config_ fields, asks AdController for preroll banner, video and audio ads, and builds the
 * on-demand, station-group and menu strings. On the main thread, onPostExecute packs the
 * configuration into an Intent for ActivityPlayer. After SPLASH_TIME_OUT it plays whichever
 * prerolls were found, in the order banner, video, audio, then starts the player and finishes. The
 * pr* URL fields and the *Playing flags are the shared state that chains those steps together.
 */
package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The app's splash screen. Retrieves the app's configuration data,
 * shows any preroll ads and then launches the player.
 *
 */
public class ActivitySplashScreen extends Activity {

    /** Configuration data variables */
    private static String deviceType;
    /**
     * Orientation code sent with every ad request, either "p" or "l". Because the field is static,
     * it keeps its previous value when the configuration reports neither portrait nor landscape,
     * and it starts as "p".
     */
    private static String config_deviceOrientation = "p";
    /**
     * Set true only when the whole parse in doInBackground completes without an exception.
     * onPostExecute reads it to choose between launching the player and showing an alert.
     */
    private boolean didRetrieveConfig;
    private String config_myCallSign;
    private String config_myAuthToken;
    private boolean config_enableStream;
    private String config_playSessionId;
    private String config_stationSlogan;
    private String config_stationInfo;
    private String config_stationEmail;
    private String config_stationPhone;
    private String config_facebookUrl;
    private String config_twitterUrl;
    private String config_youtubeUrl;
    private String config_stationUrl;
    private String config_logoUrl;
    private String config_streamUrl;
    private String config_statusUrl;
    /**
     * Parsed with Integer.valueOf from songChangeHfCheck, so the tag must hold a plain integer or
     * the whole retrieval fails.
     */
    private int config_songChange_hf_check;
    private int config_songChange_hf_padding;
    private String config_playlistUrl;
    private String config_blackoutCheckUrl;
    private String config_mediaRateUrl;
    private String config_showAlbumArt;
    private String config_showSongInfo;
    private String config_streamStartMode;
    private String config_defaultAlbumArt;
    private int config_dcsTriggerDelay;
    private boolean config_buySong;
    private boolean config_sleepTimer;
    private boolean config_alarmClock;
    private String config_localServerTsUtc;
    /**
     * Milliseconds by which the device clock is ahead of the server timestamp. It is computed in
     * onPostExecute and falls back to 0 when the timestamp cannot be parsed.
     */
    private long config_timeOffset;
    private boolean config_showAds;
    private int config_bannerRotationFqcy;
    private int config_prerollBannerDuration;
    private String config_playerAdvertisingMode;
    private String config_adCampaignGetUrl;
    private String config_geoCtCode;
    private int config_geoDmaCode;
    private String config_sGenre;
    private boolean config_sLocaFillOnAdnFail;
    private boolean config_sTerrFillOnLocalFail;
    private boolean config_sBedFillOnAllFail;
    private String config_sBedFillFileName;
    private String config_rejoinPriority;
    /**
     * Pipe-separated on-demand records. It starts empty so the file loop can append to it, and it
     * stays empty when no file tags exist, which also keeps the on demand entry out of the menu.
     */
    private String config_odFileList = "";
    private boolean config_odAutoStart;
    private boolean config_ondemandFill;
    private String config_odPath;
    private String config_odCover;
    private String config_odStreamRoot;
    /**
     * Parallel lists: index i of each list holds the call sign, token and slogan of the i-th
     * stGstation element, so they always have the same length.
     */
    private ArrayList<String> config_arrayCallSigns = new ArrayList<String>();
    private ArrayList<String> config_arrayAuthTokens = new ArrayList<String>();
    private ArrayList<String> config_arrayStationSlogans = new ArrayList<String>();
    /**
     * Custom menu records of the form custom^label^url^index, joined by "|".
     */
    private String config_customMenuItems;
    /**
     * Comma-separated label|id pairs for the player menu. Once built, it ends with exit|106.
     */
    private String menuItems = "";

    // default splash screen display time (in milliseconds)
    private static int SPLASH_TIME_OUT = 4000;

    // preroll banner variables
    private String prbImageUrl = "";
    /**
     * An empty string means no banner. The delayed runnable and the close handlers test length() >
     * 0, so these fields must never be null.
     */
    private String prbLinkUrl = "";
    /**
     * Countdown label shared by the banner, video and audio steps. Each step looks it up again on
     * the current layout and starts its own countdownTimer that writes into it.
     */
    private TextView theRemainingTime;

    // preroll video variables
    private String prvVideoUrl = "";
    /**
     * Surface, holder and player for the video preroll. They are only created inside
     * playPrerollVideo once the preroll layout is showing.
     */
    private SurfaceView prvSurfaceView;
    private SurfaceHolder prvSurfaceHolder;
    private MediaPlayer prvMediaPlayer;

    // preroll audio variables
    private String praImageUrl = "";
    /**
     * Image and link come from a banner-type asset in the audio campaign. They are shown while the
     * audio plays.
     */
    private String praLinkUrl = "";
    private String praAudioUrl = "";
    /**
     * Audio preroll player. It is created and released inside playPrerollAudio.
     */
    private MediaPlayer praMediaPlayer;
    /**
     * Image view on the preroll layout. The banner and the audio ad's image both use it, and it is
     * hidden when video starts.
     */
    private ImageView ivPrbImage;
    /**
     * Built once in onPostExecute. Every path that ends the preroll chain starts it and then calls
     * finish().
     */
    private Intent playerIntent;
    /**
     * Set when a preroll starts. The banner close and timeout handlers check these flags so they
     * do not start the same ad a second time.
     */
    private boolean prvVideoPlaying = false;
    private boolean praAudioPlaying = false;
    /**
     * Set by getPrerollAudio on the first banner-type asset, so later banner assets in the same
     * response are ignored.
     */
    private boolean prbFilled = false;
    /**
     * True when getPrerollVideo accepted a VID asset. doInBackground skips the audio request while
     * it is set.
     */
    private boolean prvFilled = false;

    /**
     * Target pixel width for the logo and banner: 0.73125 of the display width. For example, 1080
     * px wide gives 789.75.
     */
    private double newSize;
    /**
     * Each handler and runnable pair is kept in fields so close buttons and completion listeners
     * can remove the pending callback.
     */
    private Handler handlerPrerollBanner;
    private Runnable runnablePrerollBanner;
    private Handler handlerPrerollVideo;
    private Runnable runnablePrerollVideo;
    private Handler handlerPrerollAudio;
    private Runnable runnablePrerollAudio;

    /**
     * Filled in onCreate. Only displayWidth feeds newSize.
     */
    private Display display;
    private Point size;
    private int displayWidth;

    /**
     * Copied from the launching intent in onCreate and may be null. onPostExecute forwards it only
     * when it is non-null.
     */
    private String selectedOdFile = "";

    /**
     * Runs on the main thread and does no network work itself. PrefetchData is started last so
     * that deviceType, config_deviceOrientation and newSize, which the later steps read, are
     * already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // instantiate BugSense
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        // delete previous blurred album art file
        final File f = new File( getExternalCacheDir() + "/image_blurred.png" );

        // Deletes the cached file if present. The boolean result of delete is ignored.
        if ( f.exists() ) {
            f.delete();
        }

        // determine the device type (tablet or phone)
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        // Layout size classes LARGE and above count as tablet "t"; small and normal count as phone
        // "p".
        deviceType = ( screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ) ? "t" : "p";

        // determine the device orientation
        Configuration theConfig = getResources().getConfiguration();

        // When the portrait_only resource is true, the activity is locked to portrait and reports
        // "p" whatever the current configuration says.
        if ( getResources().getBoolean( R.bool.portrait_only ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            config_deviceOrientation = "p";
        }
        else if ( theConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            config_deviceOrientation = "p";
        }
        else if ( theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            config_deviceOrientation = "l";
        }

        // set the content view
        setContentView( R.layout.activity_splash );

        // calculate the desired logo and banner size
        display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        // Worked example: a 720 px wide display gives newSize 526.5, which later rounds to 527
        // where it is used as a pixel size.
        newSize = displayWidth * 0.73125;

        // make sure the audio service is stopped
        Intent audioIntent = new Intent( ActivitySplashScreen.this, PlayerService.class );
        // Stops PlayerService so a running stream does not play over the splash screen and the
        // prerolls.
        ActivitySplashScreen.this.stopService( audioIntent );

        // Get and display the app version info
        final TextView appAboutLabel = (TextView)findViewById(R.id.appAboutLabel);

        PackageInfo pInfo = null;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reads the name and numeric code from the lookup above. The code is turned into text for
        // the label, which reads name / code after the fixed title.
        String versionName  = pInfo.versionName;
        String versionCode  = Integer.toString(pInfo.versionCode);

        appAboutLabel.setText("Cirrus\u00AE Mobile Player " + versionName + " / " + versionCode);

        // retrieve a possible selected od filename
        selectedOdFile = getIntent().getStringExtra("selectedOdFile");

        // Starts the fetch. When it finishes, onPostExecute runs on the main thread and decides
        // what to show next.
        new PrefetchData().execute();
    }

    /**
     * An AsyncTask to make our HTTP request for XML data
     */
    private class PrefetchData extends AsyncTask<Void, Void, Void> {

        // before working on the background thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread, so it only fills fields and touches no views. The first
         * exception while reading the document stops parsing at that point and leaves
         * didRetrieveConfig false.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // determine the correct callsign and authorization token to use
            if ( getIntent().getStringExtra( "this_callsign" ) != null &&
                    getIntent().getStringExtra( "this_authtoken" ) != null ) {
                // A station chosen elsewhere arrives as two extras. If either extra is missing,
                // both values come from resources, so a call sign is never paired with a token
                // from a different source.
                config_myCallSign = getIntent().getStringExtra( "this_callsign" );
                config_myAuthToken = getIntent().getStringExtra( "this_authtoken" );
            }
            else {
                config_myCallSign = getResources().getString( R.string.call_sign );
                config_myAuthToken = getResources().getString( R.string.auth_token );
            }
            // Attaches the call sign to crash reports so failures can be grouped by station.
            BugSenseHandler.addCrashExtraData("stationCallSign", config_myCallSign );

            // pull the configuration settings from the control document
            String controlUrl = getResources().getString( R.string.control_url ) + config_myCallSign + "&authToken=" + config_myAuthToken;

            // The call sign is appended directly after the control_url resource, followed by
            // authToken and appVer. appVer becomes 0.0 when the package lookup fails.
            try {
                controlUrl = controlUrl + "&appVer=" + getPackageManager().getPackageInfo( getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                controlUrl = controlUrl + "&appVer=0.0";
            }

            try {
                // Blocking HTTP GET whose body Jsoup parses as a document. getElementsByTag
                // collects every matching tag, and text() on an empty result returns "", so a
                // missing text tag simply yields an empty value.
                Document myDoc = Jsoup.connect( controlUrl ).get();

                // Logs the request URL with the token replaced by asterisks.
                Log.w( ActivityPlayer.TAG, "controlUrl = " + controlUrl.replace( "&authToken=" + config_myAuthToken, "&authToken=***" ));

                String enableStream = myDoc.getElementsByTag("enableStream").text();
                // Only the exact text "true" enables a flag. Any other text, including a missing
                // tag, gives false, and the same rule applies to every boolean below.
                config_enableStream = enableStream.equals( "true" );
                config_playSessionId = myDoc.getElementsByTag("playSessionID").text();
                // first() returns null when no stationSlogan tag exists, and calling text() on
                // null ends the parse as a failure. first() is needed because each stGstation
                // entry also contains a stationSlogan tag, and text() over all of them would join
                // the slogans together.
                config_stationSlogan = myDoc.getElementsByTag("stationSlogan").first().text();
                config_stationInfo = myDoc.getElementsByTag("stationInfo").text();
                config_stationEmail = myDoc.getElementsByTag("stationEmail").text();
                config_stationPhone = myDoc.getElementsByTag("stationPhone").text();
                config_facebookUrl = myDoc.getElementsByTag("socURLFacebook").text();
                config_twitterUrl = myDoc.getElementsByTag("socURLTwitter").text();
                config_youtubeUrl = myDoc.getElementsByTag("socURLYouTube").text();
                config_stationUrl = myDoc.getElementsByTag("stationUrl").text();
                config_logoUrl = myDoc.getElementsByTag("logoUrl").text();
                config_streamUrl = myDoc.getElementsByTag("streamUrl").text();
                String showAds = myDoc.getElementsByTag("showAds").text();
                config_showAds = showAds.equals( "true" );
                config_statusUrl = myDoc.getElementsByTag("statusUrl").text();
                String songChange_hf_check = myDoc.getElementsByTag("songChangeHfCheck").text();
                // Integer.valueOf throws NumberFormatException on empty or non-numeric text, so
                // each numeric tag is required for the config to count as retrieved.
                config_songChange_hf_check = Integer.valueOf( songChange_hf_check );
                String songChange_hf_padding = myDoc.getElementsByTag("songChangeHfPadding").text();
                config_songChange_hf_padding = Integer.valueOf( songChange_hf_padding );
                // Built from the call sign instead of being read from the document.
                config_blackoutCheckUrl = "http://player-host.example/dx/blackout_check.cfm?stationCallSign=" + config_myCallSign;
                config_mediaRateUrl = myDoc.getElementsByTag("mediaRateURL").text();
                config_showAlbumArt = myDoc.getElementsByTag("dspAlbumArt").text();
                config_showSongInfo = myDoc.getElementsByTag("dspSongData").text();
                // Carries the auth token in plain text. Only the control URL is masked before
                // logging.
                config_playlistUrl = "http://player-host.example/dx/get_playlist_history.cfm?stationCallSign=" + config_myCallSign + "&authToken=" + config_myAuthToken;
                config_streamStartMode = myDoc.getElementsByTag("streamStartMode").text();
                config_defaultAlbumArt = myDoc.getElementsByTag("dftAlbumArt").text();
                String dcsTriggerDelay = myDoc.getElementsByTag("dcsTriggerDelay").text();
                config_dcsTriggerDelay = Integer.valueOf( dcsTriggerDelay ).intValue();
                String dspBuySong = myDoc.getElementsByTag("dspBuySong").text();
                config_buySong = dspBuySong.equals( "true" );
                String dspSleepTimer = myDoc.getElementsByTag("dspSleepTimer").text();
                config_sleepTimer = dspSleepTimer.equals( "true" );
                // Kept as text here and parsed in onPostExecute to derive config_timeOffset.
                config_localServerTsUtc = myDoc.getElementsByTag("localServerTSUTC").text();
                String dspAlarmClock = myDoc.getElementsByTag("dspAlarmClock").text();
                config_alarmClock = dspAlarmClock.equals( "true" );
                String bannerRotationFqcy = myDoc.getElementsByTag("bannerRotationFqcy").text();
                config_bannerRotationFqcy = Integer.valueOf( bannerRotationFqcy ).intValue();
                String prerollBannerDuration = myDoc.getElementsByTag("prerollBannerDuration").text();
                config_prerollBannerDuration = Integer.valueOf( prerollBannerDuration ).intValue();
                config_playerAdvertisingMode = myDoc.getElementsByTag("playerAdvertisingMode").text();
                config_adCampaignGetUrl = myDoc.getElementsByTag("adCampaignGetUrl").text();
                config_geoCtCode = myDoc.getElementsByTag("geoCtCode").text();
                String geoDmaCode = myDoc.getElementsByTag("geoDMACode").text();
                config_geoDmaCode = Integer.valueOf( geoDmaCode ).intValue();
                config_sGenre = myDoc.getElementsByTag("sGenre").text();
                String sLocaFillOnAdnFail = myDoc.getElementsByTag("sLocaFillOnAdnFail").text();
                config_sLocaFillOnAdnFail = sLocaFillOnAdnFail.equals( "true" );
                String sTerrFillOnLocalFail = myDoc.getElementsByTag("sTerrFillOnLocalFail").text();
                config_sTerrFillOnLocalFail = sTerrFillOnLocalFail.equals( "true" );
                String sBedFillOnAllFail = myDoc.getElementsByTag("sBedFillOnAllFail").text();
                config_sBedFillOnAllFail = sBedFillOnAllFail.equals( "true" );
                config_sBedFillFileName = myDoc.getElementsByTag("sBedFillFileName").text();
                config_rejoinPriority = myDoc.getElementsByTag("rejoinPriority").text();

                // fetch the preroll banner ad
                getPrerollBanner();

                // also fetch pre-roll video ad
                getPrerollVideo();

                // fetch preroll audio ad, but only if we didn't find a preroll video
                if ( ! prvFilled ) {
                    // Audio is requested only when no video was accepted, so at most one of
                    // prvVideoUrl and praAudioUrl is filled by these calls.
                    getPrerollAudio();
                }

                // on demand stuff
                Elements ondemandAttributes = myDoc.getElementsByTag("ondemand");
                // get(0) throws when there is no ondemand tag, so that tag is also required.
                // Autostart, path and cover come from the first ondemand tag only.
                config_odAutoStart = ondemandAttributes.get( 0 ).attr("autostart").equals( "true" );
                String onDemandFill = myDoc.getElementsByTag("onDemandFill").text();
                config_ondemandFill = onDemandFill.equals( "true" );
                config_odPath = ondemandAttributes.get( 0 ).attr("path");
                config_odCover = ondemandAttributes.get( 0 ).attr("cover");
                config_odStreamRoot = myDoc.getElementsByTag("streamRoot").text();

                // Each file becomes displayName^^cover^^duration^encodedName^index, joined by "|"
                // with no trailing separator. Two files give
                // "A^^c.jpg^^3:00^a.mp3^0|B^^c.jpg^^2:10^b%20x.mp3^1".
                Elements filelistElements = myDoc.getElementsByTag("file");

                for ( int i = 0; i < filelistElements.size(); i++ ) {
                    Element e = filelistElements.get( i );
                    String thisFilename = e.getElementsByTag("fileName").text();
                    // URLEncoder turns spaces into "+", so these are replaced with "%20". For
                    // example, "b x.mp3" becomes "b%20x.mp3".
                    thisFilename = URLEncoder.encode(thisFilename, "utf-8").replaceAll("\\+", "%20");
                    String thisFiledspname = e.getElementsByTag("fileDspName").text();
                    String thisDuration = e.getElementsByTag( "duration" ).text();
                    config_odFileList = config_odFileList + thisFiledspname + "^" + "^" + config_odCover + "^" + "^" + thisDuration + "^" + thisFilename + "^" + i;

                    if ( i < filelistElements.size() - 1 ) {
                        config_odFileList = config_odFileList + "|";
                    }
                }

                // check for any stations in our "stations group"
                Elements stationlistElements = myDoc.getElementsByTag("stGstation");

                // Station group members are added in document order. The list includes the current
                // station when the document lists it, which is why swap needs more than one entry.
                for ( int i = 0; i < stationlistElements.size(); i++ ) {
                    Element e = stationlistElements.get( i );
                    String thisCallsign = e.getElementsByTag("callSign").text();
                    String thisAuthtoken = e.getElementsByTag("authToken").text();
                    String thisSlogan = e.getElementsByTag("stationSlogan").text();

                    // add to our ArrayLists
                    config_arrayCallSigns.add( thisCallsign );
                    config_arrayAuthTokens.add( thisAuthtoken );
                    config_arrayStationSlogans.add( thisSlogan );
                }

                // check for any custom menu items
                config_customMenuItems = "";
                Elements customMenuElements = myDoc.getElementsByTag("menuItem");

                // Two items give "custom^News^u1^0|custom^Sports^u2^1". The record index is the
                // item's position in the document.
                for ( int i = 0; i < customMenuElements.size(); i++ ) {
                    Element e = customMenuElements.get( i );
                    String thisLabel = e.getElementsByTag( "label" ).text();
                    String thisUrl = e.getElementsByTag( "url" ).text();
                    config_customMenuItems = config_customMenuItems + "custom^" + thisLabel + "^" + thisUrl + "^" + i;

                    if ( i < customMenuElements.size() - 1 ) {
                        config_customMenuItems = config_customMenuItems + "|";
                    }
                }

                // build up the list of menu items
                if ( config_enableStream ) {
                    // Built-in entries use fixed ids 1 to 5. Live stream needs both a non-empty
                    // stream URL and the live start mode. With streaming disabled, only exit is
                    // added.
                    if ( config_streamUrl.length() > 0 && config_streamStartMode.equals( "live" ) ) {
                        menuItems += "live stream|1,";
                    }

                    if ( config_odFileList.length() > 0 ) {
                        menuItems += "on demand|2,";
                    }

                    if ( config_sleepTimer ) {
                        menuItems += "sleep timer|3,";
                    }

                    if ( config_alarmClock ) {
                        menuItems += "alarm clock|4,";
                    }

                    // Swap is offered only when the group lists more than one station.
                    if ( config_arrayCallSigns.size() > 1 ) {
                        menuItems += "swap stations|5,";
                    }

                    // add any custom menu item URLs
                    if ( config_customMenuItems.length() > 0 ) {
                        // Each custom token already contains carets and gets an id counting down
                        // from 105. Three items get 105, 104 and 103, and the first reads
                        // custom^News^u1^0|105,.
                        String[] customMenuTokens = config_customMenuItems.split( "\\|" );

                        for ( int i = 0; i < customMenuTokens.length; i++ ) {
                            menuItems += customMenuTokens[i] + "|" + ( 105 - i ) + ",";
                        }
                    }
                }

                // Exit is appended last with no trailing comma, so splitting on commas yields no
                // empty entry.
                menuItems += "exit|106";

                // Reached only when every step above has succeeded.
                didRetrieveConfig = true;
            } catch (Exception e) {
                didRetrieveConfig = false;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Loads the logo through logoResize, then either builds the player intent and schedules
         * the preroll chain, or shows the connection alert when the config was not retrieved.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // load the logo
            Picasso.with(ActivitySplashScreen.this).load(config_logoUrl).into(logoResize);

            // launch the player, but make sure we have valid config data
            if ( didRetrieveConfig ) {
                // create the intent to launch the player
                playerIntent = new Intent( ActivitySplashScreen.this, ActivityPlayer.class );

                // Each value travels as an extra keyed by its field name. Booleans, ints and longs
                // keep their primitive types.
                playerIntent.putExtra( "config_myCallSign", config_myCallSign );
                playerIntent.putExtra( "config_myAuthToken", config_myAuthToken );
                playerIntent.putExtra( "config_enableStream", config_enableStream );
                playerIntent.putExtra( "config_playSessionId", config_playSessionId );
                playerIntent.putExtra( "config_stationSlogan", config_stationSlogan );
                playerIntent.putExtra( "config_stationInfo", config_stationInfo );
                playerIntent.putExtra( "config_stationEmail", config_stationEmail );
                playerIntent.putExtra( "config_stationPhone", config_stationPhone );
                playerIntent.putExtra( "config_facebookUrl", config_facebookUrl );
                playerIntent.putExtra( "config_twitterUrl", config_twitterUrl );
                playerIntent.putExtra( "config_youtubeUrl", config_youtubeUrl );
                playerIntent.putExtra( "config_stationUrl", config_stationUrl );
                playerIntent.putExtra( "config_logoUrl", config_logoUrl );
                playerIntent.putExtra( "config_streamUrl", config_streamUrl );
                playerIntent.putExtra( "config_streamStartMode", config_streamStartMode );
                playerIntent.putExtra( "config_defaultAlbumArt", config_defaultAlbumArt );
                playerIntent.putExtra( "config_dcsTriggerDelay", config_dcsTriggerDelay );
                playerIntent.putExtra( "config_statusUrl", config_statusUrl );
                playerIntent.putExtra( "config_songChange_hf_check", config_songChange_hf_check );
                playerIntent.putExtra( "config_songChange_hf_padding", config_songChange_hf_padding );
                playerIntent.putExtra( "config_playlistUrl", config_playlistUrl );
                playerIntent.putExtra( "config_buySong", config_buySong );
                playerIntent.putExtra( "config_blackoutCheckUrl", config_blackoutCheckUrl );
                playerIntent.putExtra( "config_mediaRateUrl", config_mediaRateUrl );
                playerIntent.putExtra( "config_showAlbumArt", config_showAlbumArt );
                playerIntent.putExtra( "config_showSongInfo", config_showSongInfo );

                // calculate the server UTC to local UTC time offset
                try {
                    // The server timestamp is read as UTC with strict parsing, so out-of-range
                    // fields are rejected rather than rolled over. If the device clock is 10000 ms
                    // past the parsed time, the offset is 10000, including the time elapsed since
                    // the fetch. Any failure, including a null string, gives 0.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
                    formatter.setLenient(false);
                    formatter.setTimeZone( TimeZone.getTimeZone("UTC") );
                    Date curDate = new Date();
                    Date serverDate = formatter.parse( config_localServerTsUtc );

                    long curMillis = curDate.getTime();
                    long serverMillis = serverDate.getTime();

                    config_timeOffset = curMillis - serverMillis;
                } catch ( Exception e ) {
                    e.printStackTrace();
                    config_timeOffset = 0;
                }

                playerIntent.putExtra( "config_timeOffset", config_timeOffset );
                playerIntent.putExtra( "config_showAds", config_showAds );
                playerIntent.putExtra( "config_bannerRotationFqcy", config_bannerRotationFqcy );
                playerIntent.putExtra( "config_prerollBannerDuration", config_prerollBannerDuration );
                playerIntent.putExtra( "config_playerAdvertisingMode", config_playerAdvertisingMode );
                playerIntent.putExtra( "config_adCampaignGetUrl", config_adCampaignGetUrl );
                playerIntent.putExtra( "config_geoCtCode", config_geoCtCode );
                playerIntent.putExtra( "config_geoDmaCode", config_geoDmaCode );
                playerIntent.putExtra( "config_sGenre", config_sGenre );
                playerIntent.putExtra( "config_sLocaFillOnAdnFail", config_sLocaFillOnAdnFail );
                playerIntent.putExtra( "config_sTerrFillOnLocalFail", config_sTerrFillOnLocalFail );
                playerIntent.putExtra( "config_sBedFillOnAllFail", config_sBedFillOnAllFail );
                playerIntent.putExtra( "config_sBedFillFileName", config_sBedFillFileName );
                playerIntent.putExtra( "config_rejoinPriority", config_rejoinPriority );
                playerIntent.putExtra( "config_odFileList", config_odFileList );
                playerIntent.putExtra( "config_odAutoStart", config_odAutoStart );
                playerIntent.putExtra( "config_ondemandFill", config_ondemandFill );
                playerIntent.putExtra( "config_odPath", config_odPath );
                playerIntent.putExtra( "config_odCover", config_odCover );
                playerIntent.putExtra( "config_odStreamRoot", config_odStreamRoot);
                // The string lists are passed as Serializable extras through putExtra.
                playerIntent.putExtra( "config_arrayCallSigns", config_arrayCallSigns );
                playerIntent.putExtra( "config_arrayAuthTokens", config_arrayAuthTokens );
                playerIntent.putExtra( "config_arrayStationSlogans", config_arrayStationSlogans );
                playerIntent.putExtra( "config_customMenuItems", config_customMenuItems );
                playerIntent.putExtra( "config_menuItems", menuItems );
                // If an ActivityPlayer is already in the task, the activities above it are cleared
                // instead of a new one being stacked on top.
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // pass on the selected od file, if any
                if ( selectedOdFile != null ) {
                    // Passed on only when the launching intent carried a selection.
                    playerIntent.putExtra( "selectedOdFile", selectedOdFile );
                }

                // to show the preroll ad if found
                new Handler().postDelayed(new Runnable() {

                    // Runs once SPLASH_TIME_OUT has elapsed. It shows the first available ad in
                    // the order banner, video, audio, and with no ad it starts the player at once.
                    @Override
                    public void run() {
                        // set up the preroll ad content layout
                        if ( ( prbImageUrl.length() > 0 || prvVideoUrl.length() > 0  || praAudioUrl.length() > 0 ) ) {
                            // The preroll layout replaces the splash layout, so every findViewById
                            // after this searches the new layout.
                            setContentView( R.layout.activity_preroll_banner );
                        }

                        if ( prbImageUrl.length() > 0 ) {
                            // set up the remaining time on the preroll banner
                            theRemainingTime = (TextView)findViewById(R.id.time_remain);
                            theRemainingTime.setVisibility(View.VISIBLE);

                            countdownTimer theTimer;
                            // The config duration is in seconds. A value of 15 gives a 15000 ms
                            // countdown ticking every second, the same length as the banner
                            // timeout posted below.
                            theTimer = new countdownTimer(config_prerollBannerDuration * 1000 , 1000);
                            theTimer.start();

                            ivPrbImage = (ImageView)findViewById(R.id.prb_image);
                            // Tapping the banner opens its link in a browser without ending the
                            // countdown. If no app can handle the URL, a toast is shown instead.
                            ivPrbImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // follow the ad's link, if any
                                    if ( prbLinkUrl.length() > 0 ) {
                                        // ad contained a link, so bring up a browser
                                        try {
                                            Intent prbLinkIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( prbLinkUrl ) );
                                            startActivity(prbLinkIntent);
                                        } catch ( ActivityNotFoundException e ) {
                                            e.printStackTrace();
                                            Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }

                            });

                            // load the banner image
                            Picasso.with(ActivitySplashScreen.this).
                                load(prbImageUrl).
                                resize((int)Math.round(newSize), (int)Math.round(newSize * 0.8333)).
                                into(ivPrbImage);

                            // set up the layout button and click listener
                            Button btnPrbClose = (Button)findViewById(R.id.btnClose);
                            btnPrbClose.setVisibility(View.VISIBLE);
                            // Close ends the banner early. It removes the pending timeout so the
                            // next step does not also run from the timer, then continues with
                            // video, audio or the player.
                            btnPrbClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ivPrbImage.setVisibility(View.GONE);
                                    handlerPrerollBanner.removeCallbacks(runnablePrerollBanner);

                                    if ( prvVideoUrl.length() > 0 && ! prvVideoPlaying ) {
                                        playPrerollVideo( prvVideoUrl );
                                    }
                                    else if ( praAudioUrl.length() > 0 && ! praAudioPlaying ) {
                                        playPrerollAudio( praAudioUrl );
                                    }
                                    else {
                                        // launch the player
                                        startActivity(playerIntent);
                                        finish();
                                    }
                                }
                            });

                            // create the runnable timer to remove the preroll ad cover image
                            runnablePrerollBanner = new Runnable() {

                                @Override
                                public void run() {
                                    // On timeout the banner is hidden and the chain moves on using
                                    // the same rules as the close button.
                                    ivPrbImage.setVisibility(View.GONE);

                                    if ( prvVideoUrl.length() > 0 && ! prvVideoPlaying ) {
                                        playPrerollVideo( prvVideoUrl );
                                    }
                                    else if ( praAudioUrl.length() > 0 && ! praAudioPlaying ) {
                                        playPrerollAudio( praAudioUrl );
                                    }
                                    else {
                                        // launch the player
                                        startActivity(playerIntent);
                                        finish();
                                    }
                                }

                            };

                            handlerPrerollBanner = new Handler();
                            // The delay matches the countdown, so the label reaches zero as the
                            // banner is dismissed.
                            handlerPrerollBanner.postDelayed( runnablePrerollBanner, config_prerollBannerDuration * 1000 );
                        }
                        else if ( prvVideoUrl.length() > 0 ) {
                            // With no banner, video takes priority over audio.
                            playPrerollVideo( prvVideoUrl );
                        }
                        else if ( praAudioUrl.length() > 0 ) {
                            playPrerollAudio( praAudioUrl );
                        }
                        else {
                            // launch the player
                            startActivity(playerIntent);
                            finish();
                        }
                    }
                }, SPLASH_TIME_OUT);
            }
            // not able to retrieve the config data
            else {
                Utils.showAlert( ActivitySplashScreen.this, getResources().getString(R.string.text_cant_connect_2), true );
            }
        }

    }

    // countdown timer
    public class countdownTimer extends CountDownTimer {
    	/**
    	 * Counts down millisInFuture with a tick every countDownInterval ms. onTick writes into
    	 * theRemainingTime, so that field must reference a view on the current layout before
    	 * start() is called.
    	 */
    	public countdownTimer( long millisInFuture, long countDownInterval ) {
    		super( millisInFuture, countDownInterval );
    	}

    	@Override
    	public void onFinish() {
    		// do nothing
    	}

    	@SuppressLint("DefaultLocale")
		@Override
    	public void onTick(long millisUntilFinished) {
    		// Splits the remaining ms into hours, minutes and seconds. 3725000 ms gives 01:02:05,
    		// and hours wrap at 24.
    		int sec = (int)(millisUntilFinished/1000) % 60 ;
    		int min = (int)((millisUntilFinished/(1000*60)) % 60);
    		int hr = (int)((millisUntilFinished/(1000*60*60)) % 24);

    		String theSec = String.format("%02d", sec);
    		String theMin = String.format("%02d", min);
    		String theHr = String.format("%02d", hr);

    		// Shows the remaining-time label text followed by HH:MM:SS.
    		theRemainingTime.setText( getResources().getString( R.string.text_preroll_remaining_time ) + " " + theHr + ":" + theMin + ":" + theSec );
    	}
    }

    /**
     * Sends a PRB request to AdController using the station, geo, genre and device fields. When
     * the response reports filled assets, the asset object named by filledAssetTypes supplies
     * prbImageUrl and prbLinkUrl. Any failure is logged and leaves both URLs empty.
     */
    private void getPrerollBanner() {
    	String requestUrl = config_adCampaignGetUrl;
    	requestUrl += "?stationCallSign=" + config_myCallSign + "&playerAdvertisingMode=" + config_playerAdvertisingMode + "&ctype=PRB" + "&adTypePos=1%7C1" + "&externalProvider=" + "&geoCTCode=" + config_geoCtCode + "&geoDMACode=" + config_geoDmaCode + "&sGenre=" + config_sGenre + "&deviceType=" + deviceType + "&deviceOrientation=" + config_deviceOrientation;

        try {
        	requestUrl += "&appVer=" + getPackageManager().getPackageInfo( getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        	requestUrl += "&appVer=0.0";
        }

        try {
        	JSONObject adCampaignAssets = AdController.getAdCampaignJson( requestUrl ).
					getJSONObject( "adCampaignAssets" );
        	String filledAssetCount = AdController.getAdCampaignJson(requestUrl).getString("filledAssetCount");

        	// filledAssetCount arrives as text. Non-numeric text throws and ends in the catch
        	// block.
        	if (  Integer.valueOf( filledAssetCount ) > 0 ) {
        		String filledAssetTypesObjectName = AdController.getAdCampaignJson(requestUrl).getString("filledAssetTypes");

        		// For the banner, filledAssetTypes is used whole as one key, whereas the video and
        		// audio lookups split it on commas.
        		JSONObject thisFilledAsset = adCampaignAssets.getJSONObject( filledAssetTypesObjectName );

        		if ( thisFilledAsset != null ) {
        			Log.d( ActivityPlayer.TAG, "Found a preroll banner." );
        			prbImageUrl = thisFilledAsset.getString( "mediaSRC" );
        			prbLinkUrl = thisFilledAsset.getString( "link" );
            	}
            	else {
            		Log.d( ActivityPlayer.TAG, "No preroll banner." );
            	}
        	}
        	else {
        		Log.d( ActivityPlayer.TAG, "No preroll banner." );
        	}
        }
        catch ( Exception e) {
        	Log.d( ActivityPlayer.TAG, "Preroll banner error..." );
            e.printStackTrace();
        }
	}

    /**
     * Same request with ctype PRV. It scans the comma-separated filledAssetTypes for PRV and
     * accepts that asset only when its mediaType is VID, which sets prvFilled and prvVideoUrl.
     */
    private void getPrerollVideo() {
    	String requestUrl = config_adCampaignGetUrl;
    	requestUrl += "?stationCallSign=" + config_myCallSign + "&playerAdvertisingMode=" + config_playerAdvertisingMode + "&ctype=PRV" + "&adTypePos=1%7C1" + "&externalProvider=" + "&geoCTCode=" + config_geoCtCode + "&geoDMACode=" + config_geoDmaCode + "&sGenre=" + config_sGenre + "&deviceType=" + deviceType + "&deviceOrientation=" + config_deviceOrientation;

        try {
        	requestUrl += "&appVer=" + getPackageManager().getPackageInfo( getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        	requestUrl += "&appVer=0.0";
        }

        try {
        	JSONObject adCampaignAssets = AdController.getAdCampaignJson( requestUrl ).
					getJSONObject( "adCampaignAssets" );
        	String filledAssetCount = AdController.getAdCampaignJson(requestUrl).getString("filledAssetCount");

        	if (  Integer.valueOf( filledAssetCount ) > 0 ) {
        		String filledAssetTypesList = AdController.getAdCampaignJson(requestUrl).getString("filledAssetTypes");
        		// A list such as "PRB,PRV" yields two tokens. Only the PRV token is looked up.
        		String[] filledAssetTypesTokens = filledAssetTypesList.split( "," );

        		if ( filledAssetTypesTokens.length > 0 ) {
        			for ( int i = 0; i < filledAssetTypesTokens.length; i++ ) {
        				if ( filledAssetTypesTokens[i].equals( "PRV" ) ) {
        					JSONObject thisFilledAsset = adCampaignAssets.getJSONObject( filledAssetTypesTokens[i] );

                			// A PRV asset of any other media type leaves prvFilled false, so
                			// doInBackground goes on to request audio.
                			if ( thisFilledAsset.getString( "mediaType" ).equals( "VID" ) ) {
                				prvFilled = true;
                				Log.d( ActivityPlayer.TAG, "Found preroll video." );
                    			prvVideoUrl = thisFilledAsset.getString( "mediaSRC" );
                			}
                			else {
                				prvFilled = false;
                				Log.d( ActivityPlayer.TAG, "No preroll video." );
                			}
        				}
        				else {
                			Log.d( ActivityPlayer.TAG, "No preroll video." );
                    	}
        			}
        		}
        	}
        	else {
        		prvFilled = false;
    			Log.d( ActivityPlayer.TAG, "No preroll video." );
        	}
        }
        catch ( Exception e) {
        	prvFilled = false;
        	Log.d( ActivityPlayer.TAG, "Preroll video error..." );
            e.printStackTrace();
        }
	}

    /**
     * Sends a PRA request and reads every listed asset type. The first banner-type asset supplies
     * the image and link shown during the audio, and each AUD asset writes praAudioUrl, so the
     * last one wins.
     */
    private void getPrerollAudio() {
    	String requestUrl = config_adCampaignGetUrl;
    	requestUrl += "?stationCallSign=" + config_myCallSign + "&playerAdvertisingMode=" + config_playerAdvertisingMode + "&ctype=PRA" + "&adTypePos=1%7C1" + "&externalProvider=" + "&geoCTCode=" + config_geoCtCode + "&geoDMACode=" + config_geoDmaCode + "&sGenre=" + config_sGenre + "&deviceType=" + deviceType + "&deviceOrientation=" + config_deviceOrientation;

        try {
        	requestUrl += "&appVer=" + getPackageManager().getPackageInfo( getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        	requestUrl += "&appVer=0.0";
        }

        try {
        	JSONObject adCampaignAssets = AdController.getAdCampaignJson( requestUrl ).
					getJSONObject( "adCampaignAssets" );
        	String filledAssetCount = AdController.getAdCampaignJson(requestUrl).getString("filledAssetCount");

        	if ( Integer.valueOf( filledAssetCount ) > 0 ) {
        		String filledAssetTypesList = AdController.getAdCampaignJson(requestUrl).getString("filledAssetTypes");
        		String[] filledAssetTypesTokens = filledAssetTypesList.split( "," );

        		if ( filledAssetTypesTokens.length > 0 ) {
        			// Logged as soon as any type is listed, before the assets are checked.
        			Log.d( ActivityPlayer.TAG, "Found preroll audio." );

        			for ( int i = 0; i < filledAssetTypesTokens.length; i++ ) {
        				JSONObject thisFilledAsset = adCampaignAssets.getJSONObject( filledAssetTypesTokens[i] );

        				// Types other than BNR and AUD are read but ignored.
        				if ( thisFilledAsset.getString( "mediaType" ).equals( "BNR" ) && ! prbFilled ) {
        					prbFilled = true;
                			praImageUrl = thisFilledAsset.getString( "mediaSRC" );
                			praLinkUrl = thisFilledAsset.getString( "link" );
            			}
            			else if ( thisFilledAsset.getString( "mediaType" ).equals( "AUD" ) ) {
        					praAudioUrl = thisFilledAsset.getString( "mediaSRC" );
            			}
        			}
        		}
        	}
        	else {
        		Log.d( ActivityPlayer.TAG, "No preroll audio." );
        	}
        }
        catch ( Exception e) {
        	Log.d( ActivityPlayer.TAG, "Preroll audio error..." );
            e.printStackTrace();
        }
	}

    /**
     * Hides the banner, then registers a surface callback. The MediaPlayer is created only in
     * surfaceCreated, because setDisplay needs a surface that already exists.
     */
    private void playPrerollVideo(final String url) {
    	// Marks video as started so the banner's close and timeout paths do not start it again.
    	prvVideoPlaying = true;

    	ivPrbImage = (ImageView)findViewById(R.id.prb_image);
    	ivPrbImage.setVisibility(View.GONE);
    	handlerPrerollVideo = new Handler();

    	runnablePrerollVideo = new Runnable() {
			@Override
			public void run() {
		    	prvSurfaceView = (SurfaceView)findViewById(R.id.video_surface);
		    	// Making the surface visible is what leads to surfaceCreated, where playback is
		    	// set up.
		    	prvSurfaceView.setVisibility(View.VISIBLE);
		    	prvSurfaceHolder = prvSurfaceView.getHolder();
		    	prvSurfaceHolder.addCallback( new SurfaceHolder.Callback() {
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						// not used
					}

					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						try {
				    		prvMediaPlayer = new MediaPlayer();
				    		prvMediaPlayer.setDisplay(prvSurfaceHolder);
				    		prvMediaPlayer.setDataSource(prvVideoUrl);

				    		// prepare() is synchronous, so the video width and height can be read
				    		// on the next lines.
				    		prvMediaPlayer.prepare();

				    		// adjust the video size and surface size and placement
				    		int videoWidth = prvMediaPlayer.getVideoWidth();
				    		int videoHeight = prvMediaPlayer.getVideoHeight();
				    		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

				    		ViewGroup.LayoutParams lp = prvSurfaceView.getLayoutParams();

				    		lp.width = screenWidth;
				    		// The height keeps the video's aspect ratio at full screen width. A
				    		// 1280x720 clip on a 1080 px wide screen gives a height of 607.
				    		lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
				    		prvSurfaceView.setLayoutParams(lp);

				    		prvMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				    		    @Override
				    		    public void onPrepared(MediaPlayer mp) {
				    	    		prvMediaPlayer.start();

				    	    		// set up the remaining time on the preroll video
				    	    		theRemainingTime = (TextView)findViewById(R.id.time_remain);
				    	    		theRemainingTime.setVisibility(View.VISIBLE);

				    	    		countdownTimer theTimer;
				    	    		// The countdown length is the clip duration in ms, with a tick
				    	    		// every second.
				    	    		theTimer = new countdownTimer(prvMediaPlayer.getDuration(), 1000);
				    	    		theTimer.start();
				    		    }
				    		});

				    		prvMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				    		// On completion the player is released and the chain continues to
				    		// audio if an audio URL was found and has not played, otherwise to
				    		// ActivityPlayer.
				    		prvMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				    			@Override
				    		    public void onCompletion(MediaPlayer mp){
				    				prvMediaPlayer.release();
				    	    		Log.d( ActivityPlayer.TAG, "Preroll video completed." );
				    	    		handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);

				    	            if ( praAudioUrl.length() > 0 && ! praAudioPlaying ) {
				    	            	// Clears the video flag before handing over to audio.
				    	            	prvVideoPlaying = false;
				    	            	playPrerollAudio( praAudioUrl );
				    	            }
				    	            else {
				    	            	// launch the player
										startActivity(playerIntent);
										finish();
				    	            }
				    		    }
				    		});
				    	}
				    	catch (Exception e){
				    		// Any failure while setting up video releases the player and follows
				    		// the same next step as normal completion, so a broken ad does not
				    		// stop the launch.
				    		Log.d( ActivityPlayer.TAG, "Preroll video playback error..." );
				    		e.printStackTrace();
				    		prvMediaPlayer.release();
				    		handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);

				    		// if audio filled, play it
				    		if ( praAudioUrl.length() > 0 && ! praAudioPlaying ) {
				            	prvVideoPlaying = false;
				            	playPrerollAudio( praAudioUrl );
				            }
				    		else {
				    			// launch the player
								startActivity(playerIntent);
				    			finish();
				    		}
				    	}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						// Releases the player when the surface goes away, for example as this
						// activity finishes.
						prvMediaPlayer.release();
					}
				});
			}
    	};

    	// The runnable is run directly on the calling thread. handlerPrerollVideo is only used to
    	// remove it.
    	runnablePrerollVideo.run();
    }

    /**
     * Shows the audio ad's image, or the station logo when there is none, then plays the audio.
     * When playback completes or fails, it launches the player.
     */
    private void playPrerollAudio(final String url) {
    	praAudioPlaying = true;

    	ivPrbImage = (ImageView)findViewById(R.id.prb_image);
    	prvSurfaceView = (SurfaceView)findViewById(R.id.video_surface);
    	// Hides the video surface so the image view is the visible content during audio.
    	prvSurfaceView.setVisibility(View.GONE);

    	// The image tap listener follows the same rules as the banner: it opens a browser, or
    	// shows a toast when no app handles the link.
    	if ( praImageUrl.length() > 0 ) {
    		ivPrbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// follow the ad's link, if any
                	if ( praLinkUrl.length() > 0 ) {
                		// ad contained a link, so bring up a browser
                		try {
                			Intent prbLinkIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( praLinkUrl ) );
                			startActivity(prbLinkIntent);
                        } catch ( ActivityNotFoundException e ) {
                        	e.printStackTrace();
                        	Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
                        }
                	}
                }

            });

    		// load the banner image
    		Picasso.with(ActivitySplashScreen.this).
    			load(praImageUrl).
    			resize((int)Math.round(newSize), (int)Math.round(newSize * 0.8333)).
    			skipMemoryCache().
    			into(ivPrbImage);
    	}
    	else {
    		// fall back to the station logo
    		Picasso.with(ActivitySplashScreen.this).
    			load(config_logoUrl).
    			skipMemoryCache().
    			into(logoResize);
    	}

    	// Kept only so the completion listener can remove the runnable.
    	handlerPrerollAudio = new Handler();

    	runnablePrerollAudio = new Runnable() {
			@Override
			public void run() {
		    	praMediaPlayer = new MediaPlayer();

		    	try {
			        // Uses the url parameter. prepare() and start() run synchronously on the
			        // calling thread.
			        praMediaPlayer.setDataSource(url);
			        praMediaPlayer.prepare();
			        praMediaPlayer.start();

		    		// set up the remaining time on the preroll audio
		    		theRemainingTime = (TextView)findViewById(R.id.time_remain);
		    		theRemainingTime.setVisibility(View.VISIBLE);

		    		countdownTimer theTimer;
		    		// The countdown runs for the clip duration in ms.
		    		theTimer = new countdownTimer(praMediaPlayer.getDuration(), 1000);
		    		theTimer.start();

			        praMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		    			@Override
		    		    public void onCompletion(MediaPlayer mp){
		    	        	// Clears the flag and releases the player before handing control to
		    	        	// ActivityPlayer.
		    	        	praAudioPlaying = false;
		    	        	praMediaPlayer.release();
		    	    		Log.d( ActivityPlayer.TAG, "Preroll audio completed." );
		    	    		handlerPrerollAudio.removeCallbacks(runnablePrerollAudio);

		    	            // launch the player
							startActivity(playerIntent);
							finish();
		    		    }
		    		});
		    	}
		    	catch(Exception e){
		    		// Any setup failure goes straight to the player, so a broken audio ad does not
		    		// stop the launch.
		    		e.printStackTrace();

		    		// launch the player
		    		startActivity(playerIntent);
		    		finish();
		    	}
			}
    	};

    	// Runs immediately on the calling thread instead of being posted.
    	runnablePrerollAudio.run();
    }

    /**
     * Picasso target that scales the logo to newSize width while keeping its aspect ratio. A
     * 400x200 logo at newSize 789.75 becomes 790x395. Keeping the target in a field holds a strong
     * reference, which Picasso needs because it references targets weakly.
     */
    private Target logoResize = new Target() {
	    @Override
	    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	    	ImageView theLogo = (ImageView)findViewById(R.id.imgLogo);

	    	// imgLogo is missing once the preroll layout has replaced the splash layout, so the
	    	// logo then goes into prb_image.
	    	if ( theLogo == null) {
	        	theLogo = (ImageView)findViewById(R.id.prb_image);
	    	}

	    	float originalWidth = bitmap.getWidth();
	    	float originalHeight = bitmap.getHeight();
	    	double newWidth = newSize;
	    	// The height is derived from the bitmap's own ratio, using float division so small
	    	// sizes do not truncate to zero.
	    	double newHeight = (originalHeight / originalWidth) * newWidth;

	    	theLogo.getLayoutParams().width = (int)Math.round(newWidth);
	    	theLogo.getLayoutParams().height = (int)Math.round(newHeight);
	    	theLogo.setImageBitmap(bitmap);
	    }

	    @Override
	    public void onBitmapFailed(Drawable errorDrawable) {
	    	// do nothing
	    }

	    @Override
	    public void onPrepareLoad(Drawable placeHolderDrawable) {
	    	// do nothing
	    }
	};

	/**
	 * Back ends the whole process with System.exit(0) rather than only finishing this activity,
	 * which also stops pending handlers and any preroll playback.
	 */
	@Override
    public void onBackPressed() {
        // kill the app
        System.exit(0);
    }

}
