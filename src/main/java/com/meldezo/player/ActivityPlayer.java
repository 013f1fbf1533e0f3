package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ActivityPlayer extends Activity implements SlideMenuInterface.OnSlideMenuItemClickListener {
    
    public static String TAG = "Example Player G6";
    /**
     * Orientation code sent with ad requests: "p" when the portrait layout is shown, "l" for the
     * landscape layout. It is public static, so other classes can read it.
     */
    public static String config_deviceOrientation = "p";
    /**
     * Request codes for startActivityForResult. onActivityResult acts only on the sleep timer and
     * file selection codes; the station info and alarm clock results are ignored.
     */
    private static int REQUEST_CODE_SHOW_STATION_INFO = 1;
    private static int REQUEST_CODE_SHOW_SLEEP_TIMER = 2;
    private static int REQUEST_CODE_SHOW_ALARM_CLOCK = 3;
    private static int REQUEST_CODE_SELECT_ONDEMAND_FILE = 4;
    /**
     * Set by the previous, next and cover clicks. The adapter's next getView uses it to scroll the
     * cover strip to the playing file and then clears it. While it is set, showUi skips the
     * on-demand auto start.
     */
    private boolean somethingClicked = false;
    private AudioManager audioManager;
    private MediaPlayer araMediaPlayer;
    private Intent audioIntent;
    private Intent blackoutCheckIntent;
    private Intent bannerRequestIntent;
    /**
     * Work bitmaps shared with the background thread started in updateAllMeta. blurryOutput
     * receives the blurred screen snapshot, which is then written to the external cache.
     */
    private static Bitmap blurryInput;
    private static Bitmap blurryOutput;
    private static Canvas blurryFillCanvas;
    /**
     * True after the user, a media button or a stream failure stopped playback. It blocks the
     * automatic restarts in blackoutCheckReceiver and UpdateSongInfoTask.onPostExecute.
     */
    private boolean intentionalStop = false;
    /**
     * Resume time string from the blackout service, formatted by Utils.changeDateFormat for the
     * blackout alert.
     */
    private String blackoutResumeTime = "";
    private boolean blackoutActive = false;
    /**
     * Set when a blackout stopped a live stream, so a later result with no active blackout can
     * restart it.
     */
    private boolean blackedOut = false;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private ComponentName mMediaButtonReceiverComponent;
    private RemoteControlClientCompat mRemoteControlClientCompat = null;
    /**
     * Screen size in portrait terms. In landscape the display's x and y are swapped into these
     * fields, so displayWidth is the same short side in either layout and cover sizes do not
     * change on rotation.
     */
    private static int displayWidth;
    private static int displayHeight;
    private Display display;
    private Configuration theConfig;
    private SongTimerTask songTimer;
    public static String songArtist;
    public static String songTitle = "";
    /**
     * Edge of the square cover art in pixels: 0.73125 of displayWidth. For example, a width of
     * 1080 gives 789.75, which callers round to 790.
     */
    private double coverSize;
    /**
     * Parallel lists filled from the splash screen's extras. The station picker uses one position
     * to read the slogan shown, the call sign and the auth token.
     */
    private ArrayList<String> config_arrayCallSigns = new ArrayList<String>();
    private ArrayList<String> config_arrayAuthTokens = new ArrayList<String>();
    private ArrayList<String> config_arrayStationSlogans = new ArrayList<String>();
    private String curTitle = "";
    /**
     * Position inside the current live song in whole seconds, kept as the string
     * UpdateSongInfoTask publishes. On-demand playback resets it to "0".
     */
    private String songPos = "0";
    public static String songAlbum;
    public static String songProgramStartTs;
    /**
     * Song length in seconds as a string. It feeds the song timer and the lock screen duration,
     * and on demand it is the rounded file duration.
     */
    private String songDuration = "0";
    private SongRateTask songRate;
    private GetPlaylistTask getPlaylist;
    private GetAdReplacementTask getAdReplacement;
    private UpdateSongInfoTask updateSongInfo;
    /**
     * On-demand file records copied from config_odFileList by showUi; the cover strip adapter
     * reads its count and items from this array.
     */
    private String[] dataObjects;
    private String bnrImageUrl = "";
    private String bnrLinkUrl = "";
    private String bnrCodeHtml = "";
    public static String songCover;
    private ImageView theCover;
    private AdView mAdView;
    private ImageView customBanner;
    private WebView customScriptBanner;
    /**
     * Content type sent in ad requests: "BNR" for banners, "ARA" for ad replacement audio.
     */
    private String cType;
    /**
     * True from the moment an ad replacement request starts until that audio completes or fails.
     * While it is true, streamPlay leaves the player service alone and cover loads skip the song
     * metadata updates.
     */
    private boolean isPlayingAra = false;
    private String araAudioUrl;
    /**
     * Set once the banner service reports that sequence mode should fall back. From then on,
     * initializeBanners shows the ad network banner whatever the configured mode is.
     */
    private boolean seqResetToAdn = false;
    private SlideMenu menu;
    private String[] menuTokens;
    private String requestUrl;
    private Picasso mPicasso;
    private TextView theTitle;
    private TextView theArtist;
    /**
     * repeatMode cycles "off", "one", "all"; shuffleMode is "off" or "on". Both are read by
     * SongTimerTask.onPostExecute when an on-demand file runs out.
     */
    private String repeatMode = "off";
    private String shuffleMode = "off";
    /**
     * Index used by repeat and shuffle. Cover clicks set it, and so do repeat-all and shuffle when
     * they pick the next file.
     */
    private int currentOdFile;
    private String selectedOdFile = "";
    /**
     * Index of the on-demand file last started by playThisFile, or -1 before any. The adapter
     * draws that position with the on-air image.
     */
    public static int odFilePlaying = -1;
    /**
     * Neighbours of the playing file with wrap-around, computed by playThisFile. Previous, next
     * and media button actions use them.
     */
    private int odFilePrev = 0;
    private int odFileNext = 0;
    /**
     * Resume position in milliseconds, passed to the player service as streamPos. streamStop saves
     * it and playThisFile resets it to 0.
     */
    private int thisSongPos = 0;
    private TextView streamType;
    private ImageButton playlistDisplay;
    private ImageButton btnRepeat;
    private ImageButton btnShuffle;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnVoteUp;
    private ImageButton btnVoteDown;
    private ImageButton btnSongAction;
    private ImageView btnTransport;
    /**
     * Cleared when a new live song is reported. While it is set, the vote buttons show an "already
     * submitted" toast instead of sending a vote.
     */
    public static boolean voteWasCast;
    private HorizontalListView ondemandCover;
    private HAdapter odListViewAdapter;
    /**
     * Source URL and "live" or "ondemand" type of what streamPlay will start next. Both must be
     * set before streamPlay is called.
     */
    private String thisStreamUrl;
    private String thisStreamType;
    
    // Config Vars
    private String config_playlistUrl;
    public static String config_adCampaignGetUrl;
    public static String config_playerAdvertisingMode;
    public static String config_myCallSign;
    /**
     * Banner rotation frequency passed to BannerService. A value of 0 makes every new live song
     * re-run initializeBanners.
     */
    public static int config_bannerRotationFqcy;
    public static String config_geoCtCode;
    public static int config_geoDmaCode;
    public static String config_sGenre;
    public static String deviceType;
    private String config_menuItems;
    private String config_customMenuItems;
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
    private String config_streamStartMode;
    private String config_defaultAlbumArt;
    private String config_mediaRateUrl;
    private String config_showAlbumArt;
    private String config_showSongInfo;
    private String config_blackoutCheckUrl;
    /**
     * Milliseconds subtracted from the device clock when computing the live position from the
     * program start time.
     */
    private long config_timeOffset;
    /**
     * Seconds between status polls while an ad break is reported (default 2). The padding is how
     * many seconds before a song's end the live timer asks for new song info (default 10).
     */
    private int config_songChange_hf_check;
    private int config_songChange_hf_padding;
    private boolean config_buySong;
    /**
     * When "PGM", a song reported during ad replacement audio stops that audio at once and rejoins
     * the live stream.
     */
    private String config_rejoinPriority;
    private String config_playSessionId;
    /**
     * Auto start plays file 0 in on-demand mode. Ondemand fill plays file 0 instead of showing an
     * error when the live stream fails.
     */
    private boolean config_odAutoStart;
    private boolean config_ondemandFill;
    public static boolean config_showAds;
    private boolean config_enableStream;
    
    // Ondemand Vars
    private String config_odFileList;
    private String config_odStreamRoot;
    private String config_odCover;
    private String config_odPath;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Start the bugsense session
        BugSenseHandler.initAndStartSession(ActivityPlayer.this, "YOUR_BUGSENSE_API_KEY");

        // Get the configuration, items and callsigns
        doGetConfig();
        // The config must be read before anything else, because the steps below all read the
        // config_ fields; here the call sign is attached to crash reports.
        BugSenseHandler.addCrashExtraData("stationCallSign", config_myCallSign);
        
        // Initiate audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Initiate Picasso
        mPicasso = new Picasso.Builder(this).build();
        
        // Check we have everything required
        if (getIntent().getExtras() != null) {
            
            // Check for an exit request
            if (getIntent().getBooleanExtra("forceExit", false)) {
                // exitApp finishes the activity and calls System.exit, so the rest of onCreate
                // does not run after a forced exit.
                exitApp();
            }
            
            // Get the device configuration for dynamic layout
            theConfig = getResources().getConfiguration();
            
            // Initial layout, portrait specified
            if (getResources().getBoolean(R.bool.portrait_only)) {
                // The portrait_only resource locks the orientation. onConfigurationChanged checks
                // the same flag before swapping layouts.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.activity_player);
                config_deviceOrientation = "p";
            }
            // Handle orientation based layout
            else {
                // The orientation at creation picks both the layout and the "p" or "l" code that
                // ad requests send.
                if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setContentView(R.layout.activity_player);
                    config_deviceOrientation = "p";
                }
                else if (theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setContentView(R.layout.activity_player_land);
                    config_deviceOrientation = "l";
                }
            }
            
            // Setup the action bar
            try {
                // Shows the custom action bar view on the base color, given as a hex string
                // without '#'. getActionBar returns null when the window has no action bar, and
                // that NullPointerException is caught.
                getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getActionBar().setCustomView(R.layout.action_bar);
                getActionBar().setBackgroundDrawable(new ColorDrawable(
                        Color.parseColor("#"+getResources().getString(R.string.app_base_color))
                        ));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            
            // Start the player service receiver
            registerReceiver(playerserviceReceiver, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
            
            // Get the device type
            boolean xlarge = 
                (getResources().getConfiguration().screenLayout 
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= 
                Configuration.SCREENLAYOUT_SIZE_LARGE;
            // Screen layout sizes of large or above count as a tablet ("t"); anything smaller
            // counts as a phone ("p"). The value is sent with ad requests.
            deviceType = (xlarge) ? "t" : "p";
            
            // Get the display size
            display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            
            // Handle size based on device orientation
            if (config_deviceOrientation.equals("p")) {
                displayWidth = size.x;
                displayHeight = size.y;
            }
            else if (config_deviceOrientation.equals("l")) {
                // In landscape the sizes are swapped: a 1920x1080 display gives displayWidth 1080
                // and displayHeight 1920, the same as in portrait.
                displayWidth = size.y;
                displayHeight = size.x;
            }
            
            // Set the cover art width based on screen width
            coverSize = displayWidth * 0.73125;

            // Register the media button receiver and the remote control client
            mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
            // Routes hardware media buttons to MusicIntentReceiver. The remote control client is
            // built only once, with a broadcast PendingIntent aimed at that same component.
            MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
            if (mRemoteControlClientCompat == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
                mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
                RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);

                // Empty artwork, artist and title with zero duration clear the lock screen until
                // the first cover load fills them.
                mRemoteControlClientCompat.editMetadata(true)
                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "")
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0L)
                .apply();
            }
            
            // Build the pull down notification
            Intent notificationIntent = new Intent(this, ActivityPlayer.class);
            // Tapping the notification reopens the player, and FLAG_CANCEL_CURRENT replaces any
            // earlier PendingIntent. The notification is only posted in onPause and cancelled in
            // onResume.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder = new Notification.Builder(this);
            notificationBuilder.setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setTicker(getString(getApplicationInfo().labelRes))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle(getString(getApplicationInfo().labelRes));
            
            // Check for blackout
            blackoutCheckIntent = new Intent(this, BlackoutCheckService.class);
            // The blackout service gets the check URL. Its results come back through
            // blackoutCheckReceiver, which is registered in onResume.
            blackoutCheckIntent.putExtra("config_blackoutCheckUrl", config_blackoutCheckUrl);
            startService(blackoutCheckIntent);
            
            // Handle any ondemand selection, auto stream start etc
            if (selectedOdFile != null) {
                // A selected file record starts on demand at the index in its field 6. For
                // example, a record ending in "^3" plays file 3 of config_odFileList.
                thisStreamType = "ondemand";
                playThisFile(Integer.valueOf(selectedOdFile.split("\\^")[6]));
            }
            else {
                // Otherwise the start mode decides. Live mode runs doSongInfoUpdate, which starts
                // playback after the first status poll, or at once when there is no status URL or
                // song info is off.
                if (config_streamStartMode.equals("ondemand")) {
                    thisStreamType = "ondemand";
                    if (config_odAutoStart) {
                        playThisFile(0);
                    }
                } else if (config_streamStartMode.equals("live")) {
                    thisStreamType = "live";
                    thisStreamUrl = config_streamUrl;
                    doSongInfoUpdate();
                }
            }
            
            // Setup UI elements
            showUi(thisStreamType);
            
            // Configure the slide menu from the configured menu items
            menu = new SlideMenu(this, R.menu.slide, this, 200);
            // Builds the slide menu from config_menuItems: comma-separated entries of "label|id".
            // For example, "Sleep Timer|3" gets id 3, icon drawable icon_sleep_timer and label
            // "SLEEP TIMER".
            menu.setFont(Typeface.SANS_SERIF);
            // Scanner with a "," delimiter yields each entry in turn. An empty config string
            // yields no entries and so an empty menu.
            Scanner scnr = new Scanner(config_menuItems);
            scnr.useDelimiter(",");
            while (scnr.hasNext()){
                SlideMenu.SlideMenuItem item = new SlideMenu.SlideMenuItem();
                menuTokens = scnr.next().split("\\|");
                item.id = Integer.valueOf(menuTokens[1]);
                String iconName;
                // Custom entries look like "custom^Title|id". They all share the icon_custom
                // drawable, and their label is the part after '^', so "custom^News|6" shows
                // "NEWS".
                if (menuTokens[0].split("\\^")[0].equals("custom")) {
                    iconName = "custom";
                } else {
                    iconName = menuTokens[0].toLowerCase(Locale.US).replace(" ", "_");
                }
                // The icon is looked up by resource name at run time, so every menu label needs a
                // matching drawable named "icon_" plus the lowercased label with spaces turned
                // into underscores.
                int iconRes = getResources().getIdentifier("icon_"+iconName, "drawable", getPackageName()); 
                item.icon = getResources().getDrawable(iconRes);
                if (menuTokens[0].split("\\^")[0].equals("custom")) {
                    item.label = menuTokens[0].split("\\^")[1].toUpperCase(Locale.US);
                } else {
                    item.label = menuTokens[0].toUpperCase(Locale.US);
                }
                menu.addMenuItem(item);
            }
            scnr.close();

            // Setup the menu icon
            ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
            iconMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.show();
                }
            });
            
            // Setup the info icon
            ImageView iconInfo = (ImageView) findViewById(R.id.icon_info);
            iconInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Passes the station's contact and social details to the info screen as
                    // extras; that screen's result is not handled.
                    Intent showStationInfoIntent = new Intent(ActivityPlayer.this, ActivityStationInfo.class);
                    showStationInfoIntent.putExtra("config_logoUrl", config_logoUrl);
                    showStationInfoIntent.putExtra("config_stationSlogan", config_stationSlogan);
                    showStationInfoIntent.putExtra("config_stationInfo", config_stationInfo);
                    showStationInfoIntent.putExtra("config_stationEmail", config_stationEmail);
                    showStationInfoIntent.putExtra("config_stationPhone", config_stationPhone);
                    showStationInfoIntent.putExtra("config_facebookUrl", config_facebookUrl);
                    showStationInfoIntent.putExtra("config_twitterUrl", config_twitterUrl);
                    showStationInfoIntent.putExtra("config_youtubeUrl", config_youtubeUrl);
                    showStationInfoIntent.putExtra("config_stationUrl", config_stationUrl);
                    startActivityForResult(showStationInfoIntent, REQUEST_CODE_SHOW_STATION_INFO);
                }
            });
            
            // Show the slogan
            TextView stationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
            // Cuts the slogan to the length_slogan resource, so a slogan one character over the
            // limit loses that last character.
            if (config_stationSlogan.length() > getResources().getInteger(R.integer.length_slogan)) {
                stationSlogan.setText(config_stationSlogan.substring(0, getResources().getInteger(R.integer.length_slogan)));
            } else {
                stationSlogan.setText(config_stationSlogan);
            }
            
            // Initialize the ads
            initializeBanners();
            
        } else {
            // Without extras there is no configuration to run on, so the splash screen is started
            // again and this activity closes.
            Toast.makeText(this, getResources().getString(R.string.text_app_restart), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ActivitySplashScreen.class));
            finish();
        }
        
    } // End onCreate
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        // Handle orientation based layout
        if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                // Swapping the layout replaces every view, so the calls below rebind views and
                // listeners through showUi and reload the banners.
                setContentView(R.layout.activity_player);
            }
        }
        else if (theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                setContentView(R.layout.activity_player_land);
            }
        }
        
        // Call showUi to handle any on demand UI elements
        showUi(thisStreamType);

        // Re-initialize the ads
        initializeBanners();
        
        // Call the superclass
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Picks the banner source for the current layout. The ad network banner is used in "ADN" mode
     * or after a sequence fallback. Station banners ("STN" or "SEQ") are requested through
     * BannerService, and its answer arrives in bannerReceiver. Any other mode, or ads turned off,
     * hides all three banner views.
     */
    private void initializeBanners() {
        mAdView = (AdView) findViewById(R.id.adView);
        customBanner = (ImageView) findViewById(R.id.custom_banner);
        customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);
        if (config_showAds) {
            if (config_playerAdvertisingMode.equals("ADN") || seqResetToAdn) {

                // Show AdNet banner and hide custom banner
                mAdView.setVisibility(View.VISIBLE);
                customBanner.setVisibility(View.GONE);
                customScriptBanner.setVisibility(View.GONE);

                // Initiate the ad request
                AdRequest adRequest =  new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
                // The test-device entry marks requests from the emulator as test ads.
                mAdView.loadAd(adRequest);

            } else if (config_playerAdvertisingMode.equals("STN") || config_playerAdvertisingMode.equals("SEQ")) {

                // Hide AdNet banner
                mAdView.setVisibility(View.GONE);
                customBanner.setVisibility(View.GONE);
                customScriptBanner.setVisibility(View.GONE);

                // Create and send the banner request
                cType = "BNR";
                // Builds the banner request from the static station and geo settings, for example
                // "...?stationCallSign=ABCD&ctype=BNR&externalProvider=&geoCTCode=..&geoDMACode=0&sGenre=..&deviceType=p&deviceOrientation=p".
                // Values are appended without URL encoding.
                this.requestUrl = config_adCampaignGetUrl+"?" +
                        "stationCallSign=" + config_myCallSign + "&" + 
                        "ctype=" + cType + "&" + 
                        "externalProvider=&" +
                        "geoCTCode=" + config_geoCtCode + "&" +
                        "geoDMACode=" + config_geoDmaCode + "&" +
                        "sGenre=" + config_sGenre + "&" + 
                        "deviceType=" + deviceType + "&" + 
                        "deviceOrientation=" + config_deviceOrientation;
                try {
                    // The app's version name is appended; if the package lookup fails, "0.0" is
                    // sent instead.
                    this.requestUrl += "&appVer=" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                    this.requestUrl += "&appVer=0.0";
                }
                // Stops any earlier banner service so that only one rotates banners. On the first
                // call bannerRequestIntent is still null, and the resulting exception is caught
                // and logged.
                try {
                    stopService(bannerRequestIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping BannerService. No worries.");
                }
                bannerRequestIntent = new Intent(ActivityPlayer.this, BannerService.class);
                bannerRequestIntent.putExtra("requestUrl", this.requestUrl);
                bannerRequestIntent.putExtra("playerAdvertisingMode", config_playerAdvertisingMode);
                bannerRequestIntent.putExtra("config_bannerRotationFqcy", config_bannerRotationFqcy);
                startService(bannerRequestIntent);
                // bannerReceiver is registered on every station-banner call; onPause unregisters
                // it, and a second unregister attempt is caught there.
                registerReceiver(bannerReceiver, new IntentFilter(BannerService.BANNER_REQUEST_RESULT));
            } else {

                // Unknown advertising mode, hide all banners
                mAdView.setVisibility(View.GONE);
                customBanner.setVisibility(View.GONE);
                customScriptBanner.setVisibility(View.GONE);
            }
        } else {

            // Hide all banners
            mAdView.setVisibility(View.GONE);
            customBanner.setVisibility(View.GONE);
            customScriptBanner.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private BroadcastReceiver bannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service reports a sequence fallback: set the flag and redo the banners, which
            // now take the ad network branch.
            if (intent.getBooleanExtra("seqResetToAdn", false)) {
                seqResetToAdn = true;
                initializeBanners();
            } else {
                customBanner = (ImageView) findViewById(R.id.custom_banner);
                customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);
                bnrImageUrl = intent.getStringExtra("bnrImageUrl");
                bnrLinkUrl = intent.getStringExtra("bnrLinkUrl");
                bnrCodeHtml = intent.getStringExtra("bnrCodeHtml");
                if (bnrCodeHtml.length() > 0 && bnrImageUrl.length() == 0) {
                    bnrCodeHtml = bnrCodeHtml.replace("<iframe src=\"", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body leftmargin=\"0\" topmargin=\"0\" marginheight=\"0\" marginwidth=\"0\" style=\"background-color:transparent;\"><iframe src=\"http://"+config_adCampaignGetUrl.split("/")[2]);
                    bnrCodeHtml = bnrCodeHtml.replace("</iframe>", "</iframe></body></html>");
                    customBanner.setVisibility(View.GONE);
                    customScriptBanner.setVisibility(View.VISIBLE);
                    // Any link the banner page navigates to opens in an outside viewer. Returning
                    // true keeps the WebView itself on the banner.
                    customScriptBanner.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url){
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            return true;
                        }
                    });
                    customScriptBanner.getSettings().setJavaScriptEnabled(true);
                    // Stretch web view
                    customScriptBanner.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    customScriptBanner.getSettings().setLoadWithOverviewMode(true);
                    customScriptBanner.setInitialScale(1);
                    customScriptBanner.getSettings().setUseWideViewPort(true);
                    customScriptBanner.setBackgroundColor(Color.TRANSPARENT);

                    // Finally load the code script
                    customScriptBanner.loadData(bnrCodeHtml, "text/html", "utf-8");
                } else if (bnrImageUrl.length() > 0) {
                    customBanner.setVisibility(View.VISIBLE);
                    customScriptBanner.setVisibility(View.GONE);
                    customBanner.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // An image banner opens its link only when one was sent. A link no
                            // activity can handle shows an alert with the URL instead.
                            if (bnrLinkUrl.length() > 0) {
                                try {
                                    Intent bnrLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bnrLinkUrl));
                                    startActivity(bnrLinkIntent);
                                } catch (ActivityNotFoundException e) {
                                    Utils.showAlert(ActivityPlayer.this, getResources().getString(R.string.text_banner_bad_url)+": "+bnrLinkUrl, false);
                                }
                            }
                        }
                    });
                    // skipMemoryCache makes each rotation fetch the image again instead of reusing
                    // a cached banner.
                    mPicasso.load(bnrImageUrl)
                    .skipMemoryCache()
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            // Scales the banner to 150 px high and keeps its aspect ratio. For
                            // example, a 600x100 image has ratio 6.0 and becomes 900x150.
                            int targetHeight = 150;
                            double aspectRatio = (double) source.getWidth() / (double) source.getHeight();
                            int targetWidth = (int) (targetHeight * aspectRatio);
                            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                            // Picasso's transformation contract requires recycling the source when
                            // a new bitmap is returned; when the size is unchanged,
                            // createScaledBitmap may return the source itself, which must not be
                            // recycled.
                            if (result != source) {
                                source.recycle();
                            }
                            return result;
                        }
                        @Override
                        public String key() {
                            // The cache key includes displayWidth, so results cached for one
                            // screen width are not reused for another.
                            return "cropPosterTransformation"+displayWidth;
                        }
                    })
                    .into(customBanner);
                }
            }
        }
    };
    
    private BroadcastReceiver blackoutCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The active flag and the resume time come with each blackout check result; the time
            // is shown in the alert.
            blackoutActive = intent.getBooleanExtra("BLACKOUTCHECK_RESULT", false);
            blackoutResumeTime = intent.getStringExtra("BLACKOUTCHECK_RETURN_TIME");
            if (blackoutActive) {
                
                // A blackout check has found an active blackout.
                // If live streaming is active, stop it and alert.
                if (PlayerService.isPlaying && thisStreamType.equals("live")) {
                    // Only a playing live stream is stopped. On-demand playback keeps running
                    // during a blackout.
                    blackedOut = true;
                    Log.w(TAG, "Blackout active. Stopping Stream.");
                    streamStop();
                    // No dialog is shown on an activity that is already finishing.
                    if (!isFinishing()) {
                        Utils.showAlert(
                                context, 
                                getResources().getString(R.string.text_blackout_mode)+
                                " "+
                                Utils.changeDateFormat(blackoutResumeTime),
                                false
                                );
                    }
                }
                
            } else if (!blackoutActive && !PlayerService.isPlaying && !intentionalStop && !isPlayingAra) {
                
                // A blackout check has found no active blackout but the stream is stopped.
                // If the stream was stopped by a blackout, start it again.
                if (blackedOut) {
                    // Restarts only when all of these hold: no blackout, nothing playing, no user
                    // stop, no ad replacement audio, and the stop came from a blackout.
                    Log.w(TAG, "Blackout expired. Starting Stream.");
                    streamPlay();
                }
                
            }
        }
    };
    
    /**
     * Every PLAYERSERVICE_RESULT broadcast is handled as a live stream failure. With ondemand fill
     * on and a non-empty file list, playback switches to on-demand file 0. Otherwise the service's
     * message is shown and the stream is stopped as a user stop, so no automatic restart follows.
     */
    private BroadcastReceiver playerserviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // If ondemand fill-in is set and if there are files
            if (!config_ondemandFill || config_odFileList == null) {
                
                // Ondemand fill-in is NOT set.  Stop the live stream, show the error.
                if (!isFinishing()) {
                    String messageToDisplay = intent.getStringExtra("PLAYERSERVICE_MESSAGE"); 
                    Utils.showAlert(ActivityPlayer.this, messageToDisplay, false);
                }
                // Marked as a user stop so that the blackout and song info paths do not restart a
                // stream that just failed.
                intentionalStop = true;
                streamStop();

            } else {
                // An empty file list with fill on takes the error path below, just like fill being
                // off.
                if (config_odFileList.length() > 0) {

                    // Ondemand fill-in is set.  Play a file instead.
                    Log.d(TAG, "Live stream error... Playing ondemand file.");
                    thisStreamType = "ondemand";
                    playThisFile(0);
                    showUi(thisStreamType);

                } else {
                    
                    // Ondemand fill-in is set, but there are no files.  Stop the stream, show an error.
                    if (!isFinishing()) {
                        String messageToDisplay = intent.getStringExtra("PLAYERSERVICE_MESSAGE"); 
                        Utils.showAlert(ActivityPlayer.this, messageToDisplay, false);
                    }
                    intentionalStop = true;
                    streamStop();
                    
                }
            }
        }
    };
    
    private BroadcastReceiver mediabuttonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Pull the action
            String myAction = intent.getStringExtra("action");
            
            // Actions come as a string extra from MusicIntentReceiver broadcasts; an intent
            // without one is ignored.
            if (myAction != null) {
                // Handle basic actions
                if (myAction.equals("togglePlayPause")) {
                    if (!PlayerService.isPlaying) {
                        // Play actions clear the user stop flag and stop actions set it, so
                        // automatic restarts follow the last button press.
                        intentionalStop = false;
                        streamPlay();
                    } else {
                        intentionalStop = true;
                        streamStop();
                    }
                }
                else if (myAction.equals("play")) {
                    intentionalStop = false;
                    streamPlay();
                }
                else if (myAction.equals("pause")) {
                    intentionalStop = true;
                    streamStop();
                }
                else if (myAction.equals("stop")) {
                    intentionalStop = true;
                    streamStop();
                }
                else if (myAction.equals("next")) {
                    // Handle ondemand actions
                    if (thisStreamType.equals("ondemand")) {
                        // Next and previous work only on demand, using the neighbours playThisFile
                        // computed; live playback ignores them.
                        intentionalStop = false;
                        playThisFile(odFileNext);
                    }
                }
                else if (myAction.equals("prev")) {
                    // Handle ondemand actions
                    if (thisStreamType.equals("ondemand")) {
                        intentionalStop = false;
                        playThisFile(odFilePrev);
                    }
                }
            }
        }
    };
    
    // Listener for the action button
    private View.OnClickListener clickListenerSongAction = new View.OnClickListener() {
        // Opens a bottom sheet with buy, share and cancel actions for the current song.
        public void onClick(View v) {
            
            // Setup dialog
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_song_action, null);
            final Dialog dialog = new Dialog(ActivityPlayer.this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(dialogLayout);
            dialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The dialog window spans the full width at the bottom, and clearing FLAG_DIM_BEHIND
            // leaves the player undimmed.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
            
            // Dialog cancel button
            Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            
            // Dialog buy music button
            Button btnBuy = (Button) dialogLayout.findViewById(R.id.button_buy_song);
            // Buy searches the music store for artist and title joined with '+'. The button is
            // hidden when buying is turned off.
            if (config_buySong) {
                btnBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent buyIntent = new Intent(Intent.ACTION_VIEW);
                        buyIntent.setData(Uri.parse("https://market.android.com/search?q="+songArtist+"+"+songTitle+"&c=music"));
                        startActivity(buyIntent);
                    }
                });
            } else {
                btnBuy.setVisibility(View.GONE);
            }
            
            // Dialog share button
            Button btnShare = (Button) dialogLayout.findViewById(R.id.button_share_song);
            // An empty status URL means there is no song info, so the button is relabelled to
            // share the station.
            if (config_statusUrl.length() <= 0) {
                btnShare.setText(getResources().getString(R.string.text_share_station));
            }
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareSubjectString = getResources().getString(R.string.text_share)+" "+config_myCallSign;
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubjectString);
                    String shareTextString = getResources().getString(R.string.text_share)+" "+config_myCallSign;
                    try {
                        // Builds text such as "<share> ABCD:  Artist - Title" followed by the
                        // station share link. With only a title it gives "<share> ABCD: Title";
                        // with neither, only the call sign and link.
                        if (songArtist.length() > 0 || songTitle.length() > 0) {
                            shareTextString += ": ";
                        }
                        if (songArtist.length() > 0) {
                            shareTextString += " "+songArtist;
                        }
                        if (songArtist.length() > 0 && songTitle.length() > 0) {
                            shareTextString += " - ";
                        }
                        if (songTitle.length() > 0) {
                            shareTextString += songTitle;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    shareTextString += " http://share.example/"+config_myCallSign;
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTextString);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share_select_app)));
                }
            });
        }
    };
    
    // Listener for the menu items click
    @Override
    public void onSlideMenuItemClick(int itemId) {
        
        // Custom menu items share one case
        int switchId;
        // Ids 6 to 105 are custom pages and share one case; 106 exits the app. For example, id 105
        // maps to custom entry 0 and id 104 to entry 1.
        if (itemId >= 6 && itemId < 106) {
            switchId = 105;
        } else {
            switchId = itemId;
        }
        switch (switchId) {
            case 1:
                // Handle if already on live
                if (thisStreamType.equals("live")) {
                    // Already live: restart only when stopped and pointed at another URL. A live
                    // stream that is playing is left alone.
                    if (!PlayerService.isPlaying && !(thisStreamUrl.equals(config_streamUrl))) {
                        thisStreamUrl = config_streamUrl;
                        songPos = "0";
                        songDuration = "0";
                        streamPlay();
                    }
                }
                // Handle if already on ondemand
                else if (thisStreamType.equals("ondemand")) {
                    // Switching from on demand: stop the file, reset the live position fields, and
                    // point at the live URL before playing.
                    if (PlayerService.isPlaying) {
                        streamStop();
                    }
                    songPos = "0";
                    songDuration = "0";
                    thisStreamUrl = config_streamUrl;
                    thisStreamType = "live";
                    streamPlay();
                }
                // The live UI is always shown, which also reloads the cover through updateAllMeta.
                showUi("live");
                break;
            case 2:
                // Only the on-demand UI is shown; live audio keeps playing until a file is picked,
                // or until auto start plays file 0 when nothing has played yet.
                showUi("ondemand");
                break;
            case 3:
                // The sleep timer gets the on-demand settings. An OK result from it exits the app
                // in onActivityResult.
                Intent showSleepTimerIntent = new Intent(ActivityPlayer.this, ActivitySleepTimer.class);
                showSleepTimerIntent.putExtra("config_odFileList", config_odFileList);
                showSleepTimerIntent.putExtra("config_odCover", config_odCover);
                showSleepTimerIntent.putExtra("config_odStreamRoot", config_odStreamRoot);
                showSleepTimerIntent.putExtra("config_odPath", config_odPath);
                startActivityForResult(showSleepTimerIntent, REQUEST_CODE_SHOW_SLEEP_TIMER);
                break;
            case 4:
                Intent showAlarmClockIntent = new Intent(ActivityPlayer.this, ActivityAlarmClock.class);
                showAlarmClockIntent.putExtra("config_odFileList", config_odFileList);
                showAlarmClockIntent.putExtra("config_odCover", config_odCover);
                showAlarmClockIntent.putExtra("config_odStreamRoot", config_odStreamRoot);
                showAlarmClockIntent.putExtra("config_odPath", config_odPath);
                startActivityForResult(showAlarmClockIntent, REQUEST_CODE_SHOW_ALARM_CLOCK);
                break;
            case 5:
                // Show a dialog to select a station
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_station_list, null);
                ListView lv = (ListView) dialogLayout.findViewById(R.id.listview_stations);
                // Shows the slogans of the other stations; the tapped position picks the call sign
                // and token from the parallel lists.
                TextAdapterStationList adapter = new TextAdapterStationList(this, config_arrayStationSlogans);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Stops the stream and the banner service before switching.
                        // unregisterReceiver throws if the receiver is not registered, and that is
                        // caught.
                        streamStop();
                        try {
                            stopService(bannerRequestIntent);
                            unregisterReceiver(bannerReceiver);
                        } catch (Exception e) {
                            Log.e(TAG, "Error stopping BannerService or unregistering receiver.  No worries.");
                        }
                        Intent newStationIntent = new Intent(ActivityPlayer.this, ActivitySplashScreen.class);
                        newStationIntent.putExtra("this_callsign", config_arrayCallSigns.get(position));
                        newStationIntent.putExtra("this_authtoken", config_arrayAuthTokens.get(position));
                        // Clears the player notification (id 0) because this activity finishes and
                        // the splash screen reloads the config for the new station.
                        notificationManager.cancel(0);
                        startActivity(newStationIntent);
                        finish();
                    }
                });
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(dialogLayout);
                dialog.show();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(lp);
                
                // Dialog cancel button
                Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case 105:
                Intent showCustomPageIntent = new Intent(ActivityPlayer.this, ActivityCustomPage.class);
                // Custom page records are '|' entries of config_customMenuItems with '^' fields: 1
                // is the title and 2 the URL. The entry index is 105 minus the id, so id 103 reads
                // entry 2.
                showCustomPageIntent.putExtra("destination_url", config_customMenuItems.split("\\|")[105-itemId].split("\\^")[2]);
                showCustomPageIntent.putExtra("page_title", config_customMenuItems.split("\\|")[105-itemId].split("\\^")[1]);
                startActivity(showCustomPageIntent);
                break;
            case 106:
                exitApp();
                break;
            default:
                break;
        }
    } // End onSlideMenuItemClick
    
    /**
     * Starts whatever thisStreamUrl and thisStreamType point at. While ad replacement audio plays
     * it only updates the transport button. During a live blackout it stops and alerts. Otherwise
     * it restarts the player service with the URL, type and millisecond position, starts the song
     * timer, and marks the lock screen as playing.
     */
    private void streamPlay() {
        
        // Setup the audio intent unless ad replacement audio is playing
        if (!isPlayingAra) {
            
            // If the stream is blacked out, then alert the user
            if (blackoutActive && thisStreamType.equals("live")) {
                // A blackout blocks only live playback; the alert shows when the stream may
                // resume.
                streamStop();
                if (blackoutActive && !isFinishing()) {
                    Utils.showAlert(
                            ActivityPlayer.this, 
                            getResources().getString(R.string.text_blackout_mode)+
                            " "+
                            Utils.changeDateFormat(blackoutResumeTime),
                            false
                            );
                }
            } else {
                // The extras carry the source, the type and thisSongPos in milliseconds, which the
                // service uses for on-demand resume.
                audioIntent = new Intent(ActivityPlayer.this, PlayerService.class);
                audioIntent.putExtra("streamSrc", thisStreamUrl);
                audioIntent.putExtra("streamType", thisStreamType);
                audioIntent.putExtra("streamPos", thisSongPos);
                Log.w(TAG,"streamPlay: streamSrc="+thisStreamUrl);
                Log.w(TAG,"streamPlay: streamType="+thisStreamType);
                Log.w(TAG,"streamPlay: streamPos="+thisSongPos);
                // Stopping first means the service starts fresh with the new extras even when it
                // is already running.
                stopService(audioIntent);
                // The timer runs for on-demand files, and for live audio only when there is a
                // status URL. An on-demand position of 95000 ms starts the timer at "95".
                if (config_statusUrl.length() > 0 || thisStreamType.equals("ondemand")) {
                    if (thisStreamType.equals("ondemand")) {
                        songTimerController("start", String.valueOf(thisSongPos/1000), songDuration);
                    }
                    else if (thisStreamType.equals("live")) {
                        songTimerController("start", songPos, songDuration);
                    }
                }
                // With streaming turned off, the timer and controls still run but no audio service
                // is started.
                if (config_enableStream) {
                    // Registered here as well as in onCreate, because onPause unregisters it and a
                    // later play must receive failures again.
                    registerReceiver(playerserviceReceiver, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
                    startService(audioIntent);
                }
                
                // Lock screen controls are set to playing with play, pause, next, previous and
                // stop enabled.
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                mRemoteControlClientCompat.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                        | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                        | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                        );
            }
        }
        
        // Runs after every branch, so the button shows pause and is enabled once streamPlay
        // returns.
        ImageButton btnTransport = (ImageButton) findViewById(R.id.button_transport);
        btnTransport.setImageResource(R.drawable.button_pause);
        btnTransport.setEnabled(true);
        
    } // End streamPlay
    
    /**
     * Stops the player service and any ad replacement audio, saves the resume position, stops the
     * song timer and marks the lock screen as stopped. isPlayingAra itself is left unchanged here.
     */
    private void streamStop() {
        ImageButton btnTransport = (ImageButton) findViewById(R.id.button_transport);
        btnTransport.setImageResource(R.drawable.button_play);
        Log.w(TAG, "Stopping stream");
        Intent theIntent = new Intent(ActivityPlayer.this, PlayerService.class);
        // The service is stopped only when its static flag says it is playing; errors while
        // stopping are caught.
        if (PlayerService.isPlaying) {
            try {
                stopService(theIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isPlayingAra) {
            if (araMediaPlayer != null) {
                araMediaPlayer.stop();
            }
        }
        SeekBar songProgress = (SeekBar) findViewById(R.id.song_progress);
        // On demand, the seek bar holds whole seconds, so progress 95 saves 95000 ms. Live saves
        // songPos as an integer.
        if (thisStreamType.equals("ondemand")) {
            thisSongPos = songProgress.getProgress()*1000;
        } else {
            thisSongPos = Integer.valueOf(songPos);
        }
        // A stop ignores the position arguments; it only cancels a running timer.
        songTimerController("stop", "0", "0");
        
        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        
    } // End streamStop

    /**
     * Counts a song's elapsed seconds on a background thread and publishes (elapsed, total) once a
     * second to the seek bar and time labels. Near the end of a live song it triggers a song info
     * poll. An on-demand timer ends once elapsed passes the total, and onPostExecute then applies
     * repeat or shuffle. Live timers run until cancelled.
     */
    private class SongTimerTask extends AsyncTask<String, String, Integer> {
        TextView theSongTime;
        TextView theSongDuration;
        SeekBar theSongProgress;
        int songTime = 0;
        int songTot = 0;
        @Override
        protected void onPreExecute() {
            songTime = 0;
            songTot = 0;
            theSongTime = (TextView) findViewById(R.id.text_songTime);
            theSongDuration = (TextView) findViewById(R.id.text_songDuration);
            theSongProgress = (SeekBar) findViewById(R.id.song_progress);
            // Only on-demand files can be scrubbed. The live seek bar is disabled and reset to 0.
            if (thisStreamType.equals("ondemand")) {
                theSongProgress.setEnabled(true);
            } else {
                theSongProgress.setEnabled(false);
                theSongProgress.setProgress(0);
            }
            theSongTime.setText("--:--");
            theSongDuration.setText("--:--");
        }
        @Override
        protected void onProgressUpdate(String... values) {
            String curTime;
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A negative position shows "00:00". For example, a live position of -3 from a clock
            // ahead of the station shows 00:00 while the bar gets -3.
            if (Integer.valueOf(values[0]) < 0) {
                curTime = formatter.format(new Date(0));
            } else {
                // Seconds are formatted as mm:ss in UTC, so 125 shows "02:05".
                curTime = formatter.format(new Date((long) Integer.valueOf(values[0])*1000));
            }
            String totTime = formatter.format(new Date((long) Integer.valueOf(values[1])*1000));
            theSongProgress.setMax(Integer.valueOf(values[1]));
            theSongProgress.setProgress(Integer.valueOf(values[0]));
            // The listener is set again on every tick. It reads thisStreamType when an event
            // happens, not when it was set.
            theSongProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (thisStreamType.equals("ondemand")) {
                        streamPlay();
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging an on-demand bar stops playback and stores the new position in
                    // milliseconds. Releasing it plays from there through streamPlay.
                    if (thisStreamType.equals("ondemand") && fromUser) {
                        streamStop();
                        thisSongPos = progress*1000;
                    }
                }
            });
            theSongTime.setText(curTime);
            theSongDuration.setText(totTime);
            // Live only: polls for new song info once elapsed reaches total minus padding, or at
            // zero or below. With total 200 and padding 10, every tick from 190 on calls
            // doSongInfoUpdate, which starts a new poll only after the previous one finished.
            if ((Integer.valueOf(values[0]) >= Integer.valueOf(values[1])-config_songChange_hf_padding || Integer.valueOf(values[0]) <= 0) && 
                    !thisStreamType.equals("ondemand")) {
                doSongInfoUpdate();
            }
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Integer doInBackground(String... params) {
            songTime = 0;
            songTot = 0;
            try {
                // A start value that is not a number starts the count at 0. The total must be an
                // integer string.
                songTime = Integer.parseInt(params[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                songTime = 0;
            }
            songTot = Integer.parseInt(params[1]);
            boolean stopIt = false;
            while (!stopIt) {
                if (isCancelled()) {
                    break;
                }
                // Past the total, live timers keep counting and publishing, while an on-demand
                // timer leaves the loop, which leads to onPostExecute.
                if (songTime > songTot) {
                    if (!thisStreamType.equals("ondemand")) {
                        try {
                            // Sleeps before each publish, so the start value shows one second
                            // after start. Starting at 30 gives 30, 31, 32... cancel(true)
                            // interrupts the sleep, the catch swallows it, and the isCancelled
                            // check above then ends the loop.
                            Thread.sleep(1000);
                            publishProgress(String.valueOf(songTime),String.valueOf(songTot));
                            songTime++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        stopIt = true;
                    }
                }
                else {
                    try {
                        Thread.sleep(1000);
                        publishProgress(String.valueOf(songTime),String.valueOf(songTot));
                        songTime++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return 1;
        } // End doInBackground
        /**
         * AsyncTask calls onCancelled rather than this after a cancel, so this runs only when an
         * on-demand file ran past its length. Shuffle on wins over any repeat mode.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (shuffleMode.equals("off")) {
                if (repeatMode.equals("one")) {
                    // Repeat one plays currentOdFile again from position 0.
                    playThisFile(currentOdFile);
                }
                else if (repeatMode.equals("off")) {
                    if (thisStreamType.equals("ondemand")) {
                        streamStop();
                    }
                } else if (repeatMode.equals("all")) {
                    // Repeat all steps to the next index and wraps. With 5 files, index 4 goes
                    // back to 0.
                    int odNumFiles = config_odFileList.split("\\|").length;
                    if (currentOdFile+1 < odNumFiles) {
                        currentOdFile++;
                    } else {
                        currentOdFile = 0;
                    }
                    playThisFile(currentOdFile);
                }
            } else if (shuffleMode.equals("on")) {
                int odNumFiles = config_odFileList.split("\\|").length;
                Random rand = new Random();
                // nextInt(n + 1) gives 0..n. The value n is beyond the last index, and
                // playThisFile wraps it to file 0.
                currentOdFile = rand.nextInt(odNumFiles + 1);
                playThisFile(currentOdFile);
            }
            theSongTime.setText("--:--");
            theSongDuration.setText("--:--");
        } // End onPostExecute
    } // End SongTimerTask
    
    /**
     * Keeps at most one song timer. "start" cancels a running timer and launches a new one from
     * startPos to endPos (seconds as strings); "stop" only cancels a running one.
     */
    private void songTimerController(String action, String startPos, String endPos) {
        if (action.equals("start")) {
            Log.d(TAG, "Starting song timer with: "+startPos+","+endPos);
            if (songTimer != null && songTimer.getStatus() == AsyncTask.Status.RUNNING) {
                songTimer.cancel(true);
                songTimer = null;
            }
            songTimer = new SongTimerTask();
            // A newly built task is always PENDING, so this check always passes.
            // THREAD_POOL_EXECUTOR lets it run beside the looping status task; the default serial
            // executor would queue it behind that task.
            if (songTimer.getStatus() == AsyncTask.Status.PENDING || songTimer.getStatus() == AsyncTask.Status.FINISHED) {
                songTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startPos, endPos);
            }
        }
        else if (action.equals("stop")) {
            Log.d(TAG, "Stopping song timer.");
            if (songTimer != null && songTimer.getStatus() == AsyncTask.Status.RUNNING) {
                songTimer.cancel(true);
                songTimer = null;
            }
        }
    } // End songTimerController
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SHOW_SLEEP_TIMER) {
            if (resultCode == RESULT_OK) {
                // An OK result from the sleep timer closes the app.
                exitApp();
            }
        }
        else if (requestCode == REQUEST_CODE_SELECT_ONDEMAND_FILE) {
            if (resultCode == RESULT_OK) {
                // Only records with at least seven '^' fields carry an index, in field 6. Playlist
                // records built by GetPlaylistTask have four fields and are skipped.
                if (data.getStringExtra("selectedOdFile").split("\\^").length > 6) {
                    playThisFile(Integer.valueOf(data.getStringExtra("selectedOdFile").split("\\^")[6]));
                }
            }
        }
    } // End onActivityResult
    
    /**
     * Picasso keeps only a weak reference to a Target, so this one lives in a field. When a cover
     * arrives it sizes the cover view, and unless ad replacement audio is playing it updates the
     * title and artist labels, the notification, the grey background, a blurred snapshot in the
     * cache, and the lock screen metadata.
     */
    private Target updateAllMeta = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The cover view's width is set to the rounded coverSize. Covers other than the
            // station logo also get a height that keeps their aspect ratio: a 500x400 image with
            // coverSize 790 becomes 790x632.
            if (!bitmap.isRecycled()) {
                theCover.getLayoutParams().width =((int) Math.round(coverSize));
                if (!songCover.equals(config_logoUrl)) {
                    float originalWidth = bitmap.getWidth();
                    float originalHeight = bitmap.getHeight();
                    double newWidth = coverSize;
                    double newHeight = (originalHeight / originalWidth) * newWidth;
                    theCover.getLayoutParams().width = (int) Math.round(newWidth);
                    theCover.getLayoutParams().height = (int) Math.round(newHeight);
                    theCover.setImageBitmap(bitmap);
                }
                // Set again here so that the logo, which skips the sizing branch, is also shown.
                theCover.setImageBitmap(bitmap);
                
                if (!isPlayingAra) {
                    Log.d(TAG, "Updating all metadata.");
                    if (songTitle != null) {
                        // Text longer than the length_title_artist resource scrolls as an endless
                        // marquee (-1 repeats), which needs the view selected and its width bound
                        // to the cover.
                        if (songTitle.length() > getResources().getInteger(R.integer.length_title_artist)) {
                            theTitle.setMarqueeRepeatLimit(-1);
                            theTitle.setSelected(true);
                            theTitle.setText(songTitle);
                            theTitle.setWidth(theCover.getWidth());
                        } else {
                            theTitle.setText(songTitle);
                        }
                    }
                    if (songArtist!= null) {
                        if (songArtist.length() > getResources().getInteger(R.integer.length_title_artist)) {
                            theArtist.setMarqueeRepeatLimit(-1);
                            theArtist.setSelected(true);
                            theArtist.setText(songArtist);
                            theArtist.setWidth(theCover.getWidth());
                        } else {
                            theArtist.setText(songArtist);
                        }
                    }
                    
                    // Update song/title for pulldown
                    if (songTitle != null || songArtist != null) {
                        // The notification text reads "Title - Artist"; a null part prints as
                        // "null".
                        notificationBuilder.setContentText(songTitle+" - "+songArtist);
                    }
                    // Guard against runtime errors when setting the large icon
                    try {
                        // The cover is scaled to the platform's large notification icon size;
                        // failures such as a recycled bitmap are caught so that the rest of the
                        // update still runs.
                        notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(
                                bitmap, 
                                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), 
                                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), 
                                true));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    
                    // Blurred background
                    ImageView theBackground = (ImageView) findViewById(R.id.image_background);
                    theBackground.setImageBitmap(bitmap);
                    // Zero saturation draws the background copy of the cover in greyscale.
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    theBackground.setColorFilter(filter);
                    
                    // Store the images so we get the blurry background
                    final File blurredImage = new File(getExternalCacheDir()+"/image_blurred.png");
                    final File normalImage = new File(getExternalCacheDir()+"/image_normal.png");
                    final View rootView = findViewById(R.id.activity_main);
                    // Snapshots the whole player view into a bitmap and stores it as the normal
                    // image before the blur thread starts.
                    final Bitmap normalBitmap = getBitmapFromView(ActivityPlayer.this, rootView);
                    Utils.storeImage(normalBitmap, normalImage);
                    // Blurring with radius 12 runs off the UI thread, and its result is written to
                    // image_blurred.png in the external cache.
                    new Thread(new Runnable() {
                        public void run() {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            try {
                                // Decodes the stored snapshot at half size (inSampleSize 2). If
                                // that throws a NullPointerException, a dark grey bitmap of
                                // display size is used instead.
                                blurryInput = BitmapFactory.decodeFile(getExternalCacheDir()+"/image_normal.png", options);
                            } catch (NullPointerException e) {
                                blurryInput = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.RGB_565);
                                try {
                                    blurryFillCanvas = new Canvas(blurryInput);
                                    blurryFillCanvas.drawColor(getResources().getColor(R.color.dark_grey));
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                            
                            try {
                                blurryOutput = Blur.fastblur(ActivityPlayer.this, normalBitmap, 12);
                                Utils.storeImage(blurryOutput, blurredImage);
                            } catch (Exception eee) {
                                eee.printStackTrace();
                            }
                        }
                    }).start();

                    // Update lock screen metadata
                    try {
                        // Pushes cover, artist, title and duration to the lock screen.
                        // Long.valueOf throws on a non-numeric duration, and that is caught.
                        mRemoteControlClientCompat.editMetadata(true)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, songArtist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songTitle)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, Long.valueOf(songDuration))
                        .apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    
    /**
     * Fetches the station playlist as XML with Jsoup and flattens each song element into
     * "title^artist^cover^programStartTS", joined by '|', for the file selection screen.
     */
    private class GetPlaylistTask extends AsyncTask<String, String, String> {
        String outputString = "";
        @Override
        protected String doInBackground(String... params) {
            try {
                Document myDoc = Jsoup.connect(params[0]).get();
                Elements playlistElements = myDoc.getElementsByTag("song");
                for (int i = 0; i < playlistElements.size(); i++) {
                    Element e = playlistElements.get(i);
                    String thisTitle = e.getElementsByTag("title").text();
                    String thisArtist = e.getElementsByTag("artist").text();
                    String thisCover = e.getElementsByTag("cover").text();
                    // An empty cover element falls back to the default album art URL.
                    if (thisCover == null || thisCover.equals("")) {
                        thisCover = config_defaultAlbumArt;
                    }
                    String thisProgramStartTs = e.getElementsByTag("programStartTS").text();
                    outputString += thisTitle+"^"+thisArtist+"^"+thisCover+"^"+thisProgramStartTs;
                    // '|' goes between records only, so two songs give "A^x^c^t|B^y^c^t".
                    if (i<playlistElements.size()-1) {
                        outputString += "|";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return outputString;
        }
        protected void onPostExecute(String result) {
            if (result == null) {
                Utils.showAlert(ActivityPlayer.this, getResources().getString(R.string.text_cant_connect_2), false);
                return;
            }
            // Opens the selection screen with the playlist and the ad settings it needs for its
            // own banners; its result returns under the file selection request code.
            Intent showPlaylistIntent = new Intent(ActivityPlayer.this, ActivitySelectFile.class);
            showPlaylistIntent.putExtra("fileList", result);
            showPlaylistIntent.putExtra("list_type",R.string.text_playlist_title);
            showPlaylistIntent.putExtra("config_adCampaignGetUrl", config_adCampaignGetUrl);
            showPlaylistIntent.putExtra("config_showAds", config_showAds);
            showPlaylistIntent.putExtra("config_playerAdvertisingMode", config_playerAdvertisingMode);
            showPlaylistIntent.putExtra("deviceType", deviceType);
            showPlaylistIntent.putExtra("config_bannerRotationFqcy", config_bannerRotationFqcy);
            showPlaylistIntent.putExtra("config_myCallSign", config_myCallSign);
            showPlaylistIntent.putExtra("config_geoCtCode", config_geoCtCode);
            showPlaylistIntent.putExtra("config_geoDmaCode", config_geoDmaCode);
            startActivityForResult(showPlaylistIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);
        }
    }
    
    /**
     * Polls the status URL with Jsoup for the current program. During an ad break ("ADV") it keeps
     * looping every config_songChange_hf_check seconds. A new song ("PGM" with a different title)
     * is published with all eight fields and ends the loop; the same title, any other type, or an
     * error publishes blank values and also ends it. onPostExecute then resumes the live stream if
     * it should be playing.
     */
    private class UpdateSongInfoTask extends AsyncTask<String, String, String> {
        
        @SuppressLint("SimpleDateFormat")
        @Override
        protected String doInBackground(String... params) {
            boolean stopIt = false;
            String thisContentMode;
            String thisSongTitle;
            String thisSongArtist;
            String thisSongAlbum;
            String thisProgramStartTs;
            String thisSongCover;
            String thisSongDuration;
            String thisSongPos;
            while (!stopIt) {
                Log.d(TAG, "Checking for song info update.");
                try {
                    Document myDoc = Jsoup.connect(params[0]).get();
                    if (myDoc != null) {
                        thisContentMode = myDoc.getElementsByTag("programType").text();
                        thisSongTitle = myDoc.getElementsByTag("title").text();
                        thisSongArtist = myDoc.getElementsByTag("artist").text();
                        thisSongAlbum = myDoc.getElementsByTag("album").text();
                        thisProgramStartTs = myDoc.getElementsByTag("programStartTS").text();
                        thisSongCover = myDoc.getElementsByTag("cover").text();
                        thisSongDuration = myDoc.getElementsByTag("duration").text();
                        
                        // Non-lenient parsing of "dd MMM yyyy HH:mm:ss" in UTC throws on any other
                        // format, which ends the poll through the catch below.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
                        formatter.setLenient(false);
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        
                        Date curDate = new Date();
                        long curMillis = curDate.getTime();
                        
                        Date startDate = formatter.parse(myDoc.getElementsByTag("programStartTS").text());
                        long startMillis = startDate.getTime();
                        
                        // Position = (now - offset - start) / 1000. With a start at 12:00:00 UTC,
                        // a zero offset and now 12:00:30, it gives "30".
                        thisSongPos = String.valueOf((curMillis - config_timeOffset - startMillis) / 1000);
                        
                        // An ad break publishes and keeps looping, so a running ADV poll lasts
                        // until the status reports something else.
                        if (thisContentMode.equals("ADV")) {
                            publishProgress(thisContentMode, "", "", "", "0", "0");
                        }
                        else if (thisContentMode.equals("PGM")) {
                            // Only a changed title publishes the full song: type, title, artist,
                            // cover, duration, position, album, start time.
                            if (!thisSongTitle.equals(songTitle)) {
                                stopIt = true;
                                publishProgress(thisContentMode, thisSongTitle, thisSongArtist, thisSongCover, thisSongDuration, thisSongPos, thisSongAlbum, thisProgramStartTs);
                            } else {
                                stopIt = true;
                                publishProgress("", "", "", "", "0", "0");
                            }
                        } else {
                            stopIt = true;
                            publishProgress(thisContentMode, "", "", "", "0", "0");
                        }
                        // Sleeps only on the normal path; the catch below sets stopIt, so errors
                        // do not loop.
                        Thread.sleep(config_songChange_hf_check*1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopIt = true;
                    publishProgress("","","","","0","0");
                }
            }
            return null;
        } // End doInBackground
        
        @Override
        protected void onProgressUpdate(String... progress) {
            // Ad breaks are replaced only outside "ADN" mode, and only once per break while
            // isPlayingAra is set.
            if (progress[0].equals("ADV") && !config_playerAdvertisingMode.equals("ADN")) {
                // Ad is playing
                Log.w(TAG, "Ad mode detected.");
                if (!isPlayingAra) {
                    // Ad replacement audio not playing yet
                    // Build the ad replacement request and fetch it
                    isPlayingAra = true;
                    cType = "ARA";
                    // The ad replacement request mirrors the banner request, with "ARA" as the
                    // type and the advertising mode and ad position added.
                    requestUrl = config_adCampaignGetUrl+"?" +
                            "stationCallSign=" + config_myCallSign + "&" + 
                            "playerAdvertisingMode=" + config_playerAdvertisingMode + "&" + 
                            "ctype=" + cType + "&" + 
                            "adTypePos=1%7C1" + "&" +
                            "externalProvider=&" +
                            "geoCTCode=" + config_geoCtCode + "&" +
                            "geoDMACode=" + config_geoDmaCode + "&" +
                            "sGenre=" + config_sGenre + "&" + 
                            "deviceType=" + deviceType + "&" + 
                            "deviceOrientation=" + config_deviceOrientation;
                    try {
                        requestUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                        requestUrl += "&appVer=0.0";
                    }
                    getAdReplacement = new GetAdReplacementTask();
                    // A newly built task is always PENDING. It runs on the thread pool because the
                    // status poll itself is still looping on an executor thread.
                    if (getAdReplacement.getStatus() == AsyncTask.Status.PENDING || getAdReplacement.getStatus() == AsyncTask.Status.FINISHED) {
                        getAdReplacement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
                    }
                } else {
                    Log.d(TAG, "Ad replacement audio already playing...will check again.");
                }
                
            } else if (progress[0].equals("PGM")) {
                // Song info found, update stuff
                if (isPlayingAra) {
                    // With rejoin priority "PGM", a new song stops the replacement audio at once
                    // and restarts the live stream. Otherwise the replacement audio plays to its
                    // end.
                    if (config_rejoinPriority.equals("PGM")) {
                        Log.w(TAG, "Returning to live stream.");
                        try {
                            isPlayingAra = false;
                            araMediaPlayer.stop();
                            araMediaPlayer.reset();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        streamPlay();
                    }
                }
                // The vote lock is cleared for the new song, and banners reload per song when the
                // rotation frequency is 0.
                voteWasCast = false;
                Log.w(TAG, "New song info found. [ " + progress[1] + " - " + progress[2] + " ]");
                
                if (config_playerAdvertisingMode.equals("STN") || config_playerAdvertisingMode.equals("SEQ")) {
                    if (config_bannerRotationFqcy == 0) {
                        initializeBanners();
                    }
                }
                // Only a PGM publish carries eight values, so indexes 6 and 7 are safe here.
                // curTitle and songTitle both take the title.
                curTitle = progress[1];
                songTitle = progress[1];
                songArtist = progress[2];
                songCover = progress[3];
                songDuration = progress[4];
                songPos = progress[5];
                songAlbum = progress[6];
                songProgramStartTs = progress[7];
                // The live timer restarts at the computed position. showUi("live") then reloads
                // the cover, which updates the labels, notification and lock screen.
                songTimerController("start", songPos, songDuration);
                showUi("live");
            }
        } // End onProgressUpdate
        
        @Override
        protected void onPostExecute(String result) {
            // After a poll ends, the live stream is restarted unless ad audio plays, the user
            // stopped it, or it already plays. This is how the first live play starts.
            if (!isPlayingAra && thisStreamType.equals("live")) {
                thisStreamUrl = config_streamUrl;
                if (!intentionalStop && !PlayerService.isPlaying) {
                    streamPlay();
                }
            }
        }
        
    } // End UpdateSongInfoTask
    
    /**
     * Fetches the ad campaign JSON and plays the first usable audio asset in place of the live
     * stream's ad break. For each type named in filledAssetTypes it looks up that asset, and when
     * mediaType is "AUD" with a non-empty mediaSRC it plays it on a new MediaPlayer. When the
     * audio completes, song info polling resumes. Failures reset isPlayingAra so that a later ad
     * break can try again.
     */
    private class GetAdReplacementTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject adCampaignAssets = AdController.getAdCampaignJson(params[0]).getJSONObject("adCampaignAssets");
                
                String filledAssetCount = AdController.getAdCampaignJson(params[0]).getString("filledAssetCount");
                // A filledAssetCount of zero or less means there is nothing to play; that is
                // logged and the URL is cleared.
                if (Integer.valueOf(filledAssetCount) > 0) {
                    
                    String[] filledAssetTypesTokens = AdController.getAdCampaignJson(params[0]).getString("filledAssetTypes").split(",");
                    if (filledAssetTypesTokens.length > 0) {
                        for (int i = 0; i < filledAssetTypesTokens.length; i++) {
                            JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
                            if (thisFilledAsset.getString("mediaType").equals("AUD")) {
                                araAudioUrl = thisFilledAsset.getString("mediaSRC");
                                if (!araAudioUrl.equals("")) {
                                    // Play the audio
                                    Log.d(TAG, "Playing ad replacement audio.");
                                    // Any earlier replacement player is released before a new one
                                    // is built.
                                    if (araMediaPlayer != null) {
                                        araMediaPlayer.release();
                                    }
                                    araMediaPlayer = new MediaPlayer();
                                    try {
                                        araMediaPlayer.setDataSource(araAudioUrl);
                                        // prepare() blocks until the audio is ready, which is
                                        // acceptable here because this runs on a background
                                        // thread.
                                        araMediaPlayer.prepare();
                                        try {
                                            // Stops the player service's own player so the two
                                            // audio sources do not overlap; a null player is
                                            // caught.
                                            PlayerService.multiPlayer.stop();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                        araMediaPlayer.start();
                                        // An empty publish makes onProgressUpdate clear the title
                                        // and artist and load the default art.
                                        publishProgress();
                                        araMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                // When the audio finishes, the flag is cleared and a
                                                // new status poll decides whether to rejoin the live
                                                // stream.
                                                isPlayingAra = false;
                                                Log.d(TAG, "Ad replacement audio completed, return to checking...");
                                                doSongInfoUpdate();
                                            }
                                        });
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                        // A failed setup clears the flag, so the next ADV poll
                                        // builds a new request.
                                        isPlayingAra = false;
                                    }
                                }
                            }
                        }
                    }
                    
                } else {
                    Log.d(TAG, "No ad replacement audio.");
                    araAudioUrl = "";
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting ARA.");
                // Any JSON or parse failure leaves no replacement URL and clears the flag.
                araAudioUrl = "";
                isPlayingAra = false;
            }
            return null;
        }
        protected void onProgressUpdate(String... result) {
            // Blank text plus the default art marks the ad break on screen; updateAllMeta skips
            // the labels while isPlayingAra is set.
            songTitle = "";
            songArtist = "";
            mPicasso.load(config_defaultAlbumArt)
            .skipMemoryCache()
            .into(updateAllMeta);
        }
    }
    
    /**
     * Feeds the horizontal cover strip from dataObjects: one square cover of coverSize per file,
     * with the playing file drawn as the on-air image.
     */
    private class HAdapter extends BaseAdapter {
        public HAdapter() { 
        }
        @Override
        public int getCount() {
            return dataObjects.length;
        }
        @Override
        public Object getItem(int position) {
            // Items carry no object or id; the strip's click listener uses the position only.
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @SuppressWarnings("deprecation")
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // A new row is inflated on every call and convertView is ignored.
            View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.ondemand_item, null);
            TextView title = (TextView) retval.findViewById(R.id.od_title);
            ImageView odCover = (ImageView) retval.findViewById(R.id.od_cover);
            if (somethingClicked) {
                // After a click the strip scrolls to playing index times cover size; index 3 with
                // covers of 790 px scrolls to x = 2370.
                ondemandCover.scrollTo(odFilePlaying*(int) Math.round(coverSize));
                somethingClicked = false;
            }
            
            // Field 0 of the record is the title and field 2 the cover URL.
            String[] thisFileToken = dataObjects[position].split("\\^");
            if (odFilePlaying == position) {
                mPicasso.load(
                        R.drawable.on_air
                        )
                        .resize(
                                (int) Math.round(coverSize), 
                                (int) Math.round(coverSize)
                                        )
                                        .into(odCover);
            } else {
                mPicasso.load(
                        thisFileToken[2]
                                )
                                .resize(
                                        (int) Math.round(coverSize), 
                                        (int) Math.round(coverSize)
                                                )
                                                .into(odCover);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) Math.round(coverSize), 
                    (int) Math.round(coverSize)
                            );
            odCover.setLayoutParams(layoutParams);
            title.setText(thisFileToken[0]);

            // Each row build hides the live title and artist labels, which the on-demand layout
            // does not show.
            TextView theTitle = (TextView) findViewById(R.id.song_title);
            TextView theArtist = (TextView) findViewById(R.id.song_artist);
            theTitle.setVisibility(View.GONE);
            theArtist.setVisibility(View.GONE);
            
            return retval;
        }
    }
    
    /**
     * Rebinds every control view (after a layout swap they are new objects) and wires the
     * transport button, then shows either the live controls or the on-demand strip. The live path
     * also loads the cover into updateAllMeta.
     */
    private void showUi (String uiToShow) {
        
        streamType        = (TextView) findViewById(R.id.stream_type);
        theTitle      = (TextView) findViewById(R.id.song_title);
        theArtist    = (TextView) findViewById(R.id.song_artist);
        btnSongAction    = (ImageButton) findViewById(R.id.button_song_action);
        btnSongAction.setOnClickListener(clickListenerSongAction);
        playlistDisplay    = (ImageButton) findViewById(R.id.playlist_display);
        theCover    = (ImageView) findViewById(R.id.song_cover);
        ondemandCover    = (HorizontalListView) findViewById(R.id.od_song_cover);
        btnRepeat    = (ImageButton) findViewById(R.id.button_repeat);
        btnShuffle    = (ImageButton) findViewById(R.id.button_shuffle);
        btnPrev        = (ImageButton) findViewById(R.id.button_prev);
        btnNext        = (ImageButton) findViewById(R.id.button_next);
        btnVoteUp        = (ImageButton) findViewById(R.id.button_voteup);
        btnVoteDown    = (ImageButton) findViewById(R.id.button_votedown);
        btnTransport        = (ImageView) findViewById(R.id.button_transport);
        btnTransport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The transport toggles: play when neither the service nor ad audio plays;
                // otherwise a user stop that also ends ad audio.
                if (!PlayerService.isPlaying && !isPlayingAra) {
                    streamPlay();
                    btnTransport.setImageDrawable(getResources().getDrawable(R.drawable.button_pause));
                } else {
                    intentionalStop = true;
                    if (isPlayingAra) {
                        isPlayingAra = false;
                    }
                    streamStop();
                    btnTransport.setImageDrawable(getResources().getDrawable(R.drawable.button_play));
                }
            }
        });
        
        // Setup the ui for live stream
        if (uiToShow.equals("live")) {
            streamType.setText(getResources().getString(R.string.label_live_stream).toUpperCase(Locale.US));

            theCover.setVisibility(View.VISIBLE);
            ondemandCover.setVisibility(View.GONE);
            theTitle.setVisibility(View.VISIBLE);
            theArtist.setVisibility(View.VISIBLE);
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            btnRepeat.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.GONE);
            
            btnSongAction.setVisibility(View.VISIBLE);
            // Voting and the live playlist need a status URL. Without one, only the default cover
            // is loaded.
            if (config_statusUrl.length() > 0) {
                btnVoteUp.setVisibility(View.VISIBLE);
                // When a vote was already cast, rebuilding the UI shows the "already submitted"
                // toast right away instead of wiring the button.
                if (!voteWasCast) {
                    btnVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.button_voteup));
                    btnVoteUp.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!voteWasCast) {
                                // The vote URL appends the session, call sign, direction and
                                // URI-encoded title, artist and album to the rate URL. Duration
                                // and start time go unencoded.
                                String voteUrl = config_mediaRateUrl + 
                                        "&playSessionID=" + config_playSessionId + 
                                        "&stationCallSign=" + config_myCallSign + 
                                        "&mediaRateVote=" + "up" + 
                                        "&mediaRateTitle=" + Uri.encode(songTitle) + 
                                        "&mediaRateArtist=" + Uri.encode(songArtist) + 
                                        "&mediaRateAlbum=" + Uri.encode(songAlbum) +
                                        "&mediaRateDuration=" + songDuration +
                                        "&mediaRateStartTS=" + songProgramStartTs;
                                // Only one vote request runs at a time: a new one is sent only
                                // when none exists or the last one finished.
                                if (songRate == null) {
                                    songRate = new SongRateTask();
                                    songRate.execute(voteUrl);
                                } else {
                                    if (songRate.getStatus() == AsyncTask.Status.FINISHED) {
                                        songRate = new SongRateTask();
                                        songRate.execute(voteUrl);
                                    }
                                }
                                btnVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.button_voteup_on));
                            } else {
                                Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
                }
                btnVoteDown.setVisibility(View.VISIBLE);
                if (!voteWasCast) {
                    btnVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.button_votedown));
                    btnVoteDown.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!voteWasCast) {
                                String voteUrl = config_mediaRateUrl + 
                                        "&playSessionID=" + config_playSessionId + 
                                        "&stationCallSign=" + config_myCallSign + 
                                        "&mediaRateVote=" + "down" + 
                                        "&mediaRateTitle=" + Uri.encode(songTitle) + 
                                        "&mediaRateArtist=" + Uri.encode(songArtist) + 
                                        "&mediaRateAlbum=" + Uri.encode(songAlbum) +
                                        "&mediaRateDuration=" + songDuration +
                                        "&mediaRateStartTS=" + songProgramStartTs;
                                if (songRate == null) {
                                    songRate = new SongRateTask();
                                    songRate.execute(voteUrl);
                                } else {
                                    if (songRate.getStatus() == AsyncTask.Status.FINISHED) {
                                        songRate = new SongRateTask();
                                        songRate.execute(voteUrl);
                                    }
                                }
                                btnVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.button_votedown_on));
                            } else {
                                Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
                }
                // During ad replacement audio the song action and playlist buttons are hidden.
                if (!isPlayingAra) {
                    btnSongAction.setVisibility(View.VISIBLE);
                    playlistDisplay.setImageResource(R.drawable.live_track_list);
                    playlistDisplay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A running playlist fetch is cancelled and replaced by a fresh one.
                            if (getPlaylist != null &&getPlaylist.getStatus() == AsyncTask.Status.RUNNING) {
                                getPlaylist.cancel(true);
                                getPlaylist = null;
                            }
                            getPlaylist = new GetPlaylistTask();
                            if (getPlaylist.getStatus() == AsyncTask.Status.PENDING || getPlaylist.getStatus() == AsyncTask.Status.FINISHED) {
                                getPlaylist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config_playlistUrl);
                            }
                        }
                    });
                }
                else {
                    btnSongAction.setVisibility(View.GONE);
                    playlistDisplay.setVisibility(View.GONE);
                }
                // A missing cover, or album art turned off, falls back to the default art.
                if (songCover == null || songCover.equals("") || config_showAlbumArt.equals("false")) {
                    songCover = config_defaultAlbumArt;
                }
            }
            else {
                songCover = config_defaultAlbumArt;
            }
            mPicasso.load(songCover)
            .skipMemoryCache()
            .resize(
                    (int) Math.round(coverSize), 
                    (int) Math.round(coverSize)
                    )
                    .into(updateAllMeta);
        }
        
        // Setup the ui for on demand stream
        else if (uiToShow.equals("ondemand")) {
            streamType.setText(getResources().getString(R.string.label_on_demand_stream).toUpperCase(Locale.US));
            
            theCover.setVisibility(View.GONE);
            ondemandCover.setVisibility(View.VISIBLE);
            theTitle.setVisibility(View.GONE);
            theArtist.setVisibility(View.GONE);
            btnVoteUp.setVisibility(View.GONE);
            btnVoteDown.setVisibility(View.GONE);
            btnPrev.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            btnRepeat.setVisibility(View.VISIBLE);
            btnShuffle.setVisibility(View.VISIBLE);
            
            playlistDisplay.setVisibility(View.VISIBLE);
            playlistDisplay.setImageResource(R.drawable.od_track_list);
            // Copies the '|' records into dataObjects and attaches a fresh adapter. An empty list
            // string gives one empty record.
            String[] odFileTokens = config_odFileList.split("\\|");
            dataObjects = new String[odFileTokens.length];
            for (int i = 0; i < odFileTokens.length; i++) { dataObjects[i] = odFileTokens[i]; }
            odListViewAdapter = new HAdapter();
            ondemandCover.setAdapter(odListViewAdapter);
            
            // Set button listeners
            playlistDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent selectOndemandFileIntent = new Intent(ActivityPlayer.this, ActivitySelectFile.class);
                    // The on-demand picker returns a record whose field 6 index is played in
                    // onActivityResult.
                    selectOndemandFileIntent.putExtra("fileList", config_odFileList);
                    selectOndemandFileIntent.putExtra("list_type",R.string.text_ondemand_title);
                    startActivityForResult(selectOndemandFileIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);
                }
            });
            btnRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeat cycles off → one → all → off. Choosing one or all shows shuffle as
                    // off on the button only; shuffleMode is not changed here.
                    if (repeatMode.equals("off")) {
                        repeatMode = "one";
                        btnRepeat.setImageResource(R.drawable.button_repeat_1_on);
                        btnShuffle.setImageResource(R.drawable.button_shuffle_off);
                    } else if (repeatMode.equals("one")) {
                        repeatMode = "all";
                        btnRepeat.setImageResource(R.drawable.button_repeat_all_on);
                        btnShuffle.setImageResource(R.drawable.button_shuffle_off);
                    } else if (repeatMode.equals("all")) {
                        repeatMode = "off";
                        btnRepeat.setImageResource(R.drawable.button_repeat_off);
                    }
                }
            });
            btnShuffle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning shuffle on shows repeat as off on the button only; repeatMode keeps
                    // its value but is ignored while shuffle is on.
                    if (shuffleMode.equals("off")) {
                        shuffleMode = "on";
                        btnShuffle.setImageResource(R.drawable.button_shuffle_on);
                        btnRepeat.setImageResource(R.drawable.button_repeat_off);
                    } else if (shuffleMode.equals("on")) {
                        shuffleMode = "off";
                        btnShuffle.setImageResource(R.drawable.button_shuffle_off);
                    }
                }
            });
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    somethingClicked = true;
                    playThisFile(odFilePrev);
                }
            });
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    somethingClicked = true;
                    playThisFile(odFileNext);
                }
            });
            ondemandCover.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    somethingClicked = true;
                    currentOdFile = position;
                    playThisFile(currentOdFile);
                }
            });
            // Auto start plays file 0 only in on-demand start mode, before any file has played,
            // and when no click is pending.
            if (config_streamStartMode.equals("ondemand") && config_odAutoStart && odFilePlaying < 0 && !somethingClicked) {
                playThisFile(0);
            }
        }
    } // End showUi
    
    /**
     * Plays file fileIndex of config_odFileList. Out-of-range indexes wrap: -1 becomes the last
     * file, and the length becomes 0. It records the neighbours, stops the current audio, points
     * the stream fields at the file, resets the position, sets the rounded duration, and starts
     * playback. An empty list does nothing.
     */
    private void playThisFile(int fileIndex) {
        Log.d(TAG,"playThisFile("+fileIndex+")");
        if (config_odFileList.length() > 0) {
            String[] fileTokens = config_odFileList.split("\\|");
            if (fileIndex < 0) {
                fileIndex = fileTokens.length - 1;
            } else if (fileIndex > fileTokens.length - 1) {
                fileIndex = 0;
            }
            String[] thisToken = fileTokens[fileIndex].split("\\^");
            odFilePlaying = fileIndex;
            // With 4 files, index 0 gives previous 3 and next 1, and index 3 gives previous 2 and
            // next 0.
            odFilePrev = ((fileIndex == 0) ? fileTokens.length - 1 : fileIndex - 1);
            odFileNext = ((fileIndex == fileTokens.length - 1) ? 0 : fileIndex + 1);
            // streamStop runs while the old type is still set, so it saves the old position; that
            // value is then reset to 0 below.
            streamStop();
            thisStreamType = "ondemand";
            // The URL is stream root, path and the file name from field 5, for example
            // "root/path/song.mp3".
            thisStreamUrl = config_odStreamRoot+"/"+config_odPath+"/"+thisToken[5];
            curTitle = thisToken[0];
            songTitle = curTitle;
            songArtist = "";
            songCover = thisToken[2];
            // The shared on-demand cover is loaded into updateAllMeta. songCover holds the file's
            // own cover, which only feeds the logo check there.
            mPicasso.load(config_odCover).into(updateAllMeta);
            songPos = "0";
            thisSongPos = 0;
            // Field 4 is the duration in seconds as a decimal, so "183.6" becomes "184".
            songDuration = String.valueOf(Math.round(Double.valueOf(thisToken[4])));
            streamPlay();
            if (odListViewAdapter != null) {
                odListViewAdapter.notifyDataSetChanged();
            }
        }
    } // End playThisFile
    
    /**
     * Sends one vote on a background thread and shows the response as a toast; publishProgress
     * moves the text onto the UI thread.
     */
    private class SongRateTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String voteResponse = Utils.castVote(ActivityPlayer.this, params[0]);
            publishProgress(voteResponse);
            return voteResponse;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            Toast.makeText(ActivityPlayer.this, progress[0], Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * With a status URL and song info turned on, starts a status poll unless one is still running;
     * the poll then starts playback. Otherwise it plays at once.
     */
    private void doSongInfoUpdate() {
        if (config_statusUrl.length() > 0 && config_showSongInfo.equals("true")) {
            if (updateSongInfo == null) {
                updateSongInfo = new UpdateSongInfoTask();
                updateSongInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config_statusUrl);
            } else {
                if (updateSongInfo.getStatus() == AsyncTask.Status.FINISHED) {
                    updateSongInfo = new UpdateSongInfoTask();
                    updateSongInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config_statusUrl);
                }
            }
        } else {
            streamPlay();
        }
    }
    
    /**
     * Stops playback, removes the notification, clears the lock screen metadata and then ends the
     * whole process with System.exit(0).
     */
    private void exitApp () {
        streamStop();
        notificationManager.cancel(0);

        mRemoteControlClientCompat.editMetadata(true)
        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "")
        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0L)
        .apply();
        finish();
        System.exit(0);
    }
    
    /**
     * Draws a view into a bitmap the size of its measured size, using the display size for any
     * dimension that measures as zero. If drawing throws, it retries with a dark grey ARGB_4444
     * bitmap.
     */
    @SuppressWarnings("deprecation")
    private static Bitmap getBitmapFromView(Context context, View view) {
        view.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
                );
        int viewWidth;
        int viewHeight;
        // A zero measured width or height falls back to the portrait display size, so the bitmap
        // is never created with a zero dimension.
        if (view.getMeasuredWidth() > 0) {
            viewWidth = view.getMeasuredWidth();
        } else {
            viewWidth = displayWidth;
        }
        if (view.getMeasuredHeight() > 0) {
            viewHeight = view.getMeasuredHeight();
        } else {
            viewHeight = displayHeight;
        }
        Bitmap b;
        try {
            b = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            view.layout(0, 0, viewWidth, viewHeight);
            view.draw(c);
        } catch (Exception e) {
            e.printStackTrace();
            b = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(b);
            c.drawColor(context.getResources().getColor(R.color.dark_grey));
            view.layout(0, 0, viewWidth, viewHeight);
            try {
                view.draw(c);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return b;
    }
    
    /**
     * Posts the notification while the player is in the background and unregisters all four
     * receivers. Receivers that were never registered throw IllegalArgumentException, which is
     * caught.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        notificationManager.notify(0, notificationBuilder.build());
        for (BroadcastReceiver receiver : new BroadcastReceiver[] { playerserviceReceiver, blackoutCheckReceiver, bannerReceiver, mediabuttonReceiver }) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Error unregistering receiver... No worries.");
            }
        }
    } // End onPause
    
    /**
     * Re-reads the config and registers the media button and blackout receivers. The player and
     * banner receivers are registered again by streamPlay and initializeBanners. The background
     * notification is removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        doGetConfig();
        try {
            registerReceiver(mediabuttonReceiver, new IntentFilter(MusicIntentReceiver.RECEIVER_ACTION));
            registerReceiver(blackoutCheckReceiver, new IntentFilter(BlackoutCheckService.BLACKOUTCHECK_RESULT));
            notificationManager.cancel(0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    } // End onResume
    
    @Override
    public void onBackPressed() {
        // Back exits the whole app instead of leaving a stopped activity.
        exitApp();
    }
    
    /**
     * Copies every setting from the launching intent's extras into fields. onCreate calls it
     * before anything else and onResume calls it again. Missing string extras become null.
     */
    private void doGetConfig () {
        // get items/callsigns
        config_menuItems                    = getIntent().getStringExtra("config_menuItems");
        config_customMenuItems              = getIntent().getStringExtra("config_customMenuItems");
        config_myCallSign                    = getIntent().getStringExtra("config_myCallSign");
        config_arrayCallSigns               = getIntent().getStringArrayListExtra("config_arrayCallSigns");
        config_arrayAuthTokens              = getIntent().getStringArrayListExtra("config_arrayAuthTokens");
        config_arrayStationSlogans          = getIntent().getStringArrayListExtra("config_arrayStationSlogans");
        // get misc
        config_enableStream                 = getIntent().getBooleanExtra("config_enableStream", true);
        config_stationSlogan                = getIntent().getStringExtra("config_stationSlogan");
        config_stationInfo                     = getIntent().getStringExtra("config_stationInfo");
        config_stationEmail                 = getIntent().getStringExtra("config_stationEmail" );
        config_stationPhone                 = getIntent().getStringExtra("config_stationPhone");
        config_facebookUrl                    = getIntent().getStringExtra("config_facebookUrl");
        config_twitterUrl                    = getIntent().getStringExtra("config_twitterUrl");
        config_youtubeUrl                    = getIntent().getStringExtra("config_youtubeUrl");
        config_stationUrl                    = getIntent().getStringExtra("config_stationUrl");
        config_logoUrl                        = getIntent().getStringExtra("config_logoUrl");
        config_streamUrl                    = getIntent().getStringExtra("config_streamUrl");
        config_showAds                      = getIntent().getBooleanExtra("config_showAds", true);
        config_statusUrl                    = getIntent().getStringExtra("config_statusUrl");
        config_songChange_hf_check         = getIntent().getIntExtra("config_songChange_hf_check", 2);
        config_songChange_hf_padding         = getIntent().getIntExtra("config_songChange_hf_padding", 10);
        config_playlistUrl                    = getIntent().getStringExtra("config_playlistUrl");
        config_streamStartMode              = getIntent().getStringExtra("config_streamStartMode");
        config_defaultAlbumArt                = getIntent().getStringExtra("config_defaultAlbumArt");
        config_blackoutCheckUrl             = getIntent().getStringExtra("config_blackoutCheckUrl");
        config_mediaRateUrl                 = getIntent().getStringExtra("config_mediaRateUrl");
        config_showAlbumArt                 = getIntent().getStringExtra("config_showAlbumArt");
        config_showSongInfo                 = getIntent().getStringExtra("config_showSongInfo");
        config_playSessionId                 = getIntent().getStringExtra("config_playSessionId");
        config_timeOffset                   = getIntent().getLongExtra("config_timeOffset", 0L);
        config_buySong                      = getIntent().getBooleanExtra("config_buySong", true);
        config_bannerRotationFqcy           = getIntent().getIntExtra("config_bannerRotationFqcy", 30);
        config_playerAdvertisingMode        = getIntent().getStringExtra("config_playerAdvertisingMode");
        config_adCampaignGetUrl             = getIntent().getStringExtra("config_adCampaignGetUrl");
        config_geoCtCode                    = getIntent().getStringExtra("config_geoCtCode");
        config_geoDmaCode                     = getIntent().getIntExtra("config_geoDmaCode", 0);
        config_sGenre                       = getIntent().getStringExtra("config_sGenre");
        config_rejoinPriority               = getIntent().getStringExtra("config_rejoinPriority");
        config_odAutoStart                  = getIntent().getBooleanExtra("config_odAutoStart", true);
        config_ondemandFill                  = getIntent().getBooleanExtra("config_ondemandFill", false);

        // get ondemand
        config_odStreamRoot                 = getIntent().getStringExtra("config_odStreamRoot");
        config_odPath                       = getIntent().getStringExtra("config_odPath");
        config_odCover                      = getIntent().getStringExtra("config_odCover"); 
        config_odFileList                     = getIntent().getStringExtra("config_odFileList");
        // A non-null selected record makes onCreate start on demand at that record's field 6
        // index.
        selectedOdFile                      = getIntent().getStringExtra("selectedOdFile");
    }
    
} // End ActivityPlayer
