/*
 * Shows a social media feed for a station, fetched in the background from Facebook or Twitter
 * according to the launching intent's extras. onCreate sets up the action bar, close button and
 * slogan, then starts GetSocialMediaFeedTask. The task's background step builds one
 * caret-separated string per story, in the order image, title, text, date and link, and publishes
 * each to the shared static theFeed list on the UI thread. onPostExecute binds that list to the
 * ListView, and a tap opens the last token of the row, the link, in a viewer.
 */
package com.meldezo.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

@SuppressLint("SimpleDateFormat")
public class ActivitySocialMedia extends Activity {
	/**
	 * Filled from the intent's config_stationSlogan extra; stays null when the extra is absent, so
	 * the slogan view is then left untouched.
	 */
	private String config_stationSlogan = "";
	/**
	 * Both come from intent extras; doInBackground reads socialMediaUrl directly, so they must be
	 * set before the task starts, which onCreate does.
	 */
	private String socialMediaType, socialMediaUrl;
	private GetSocialMediaFeedTask getSocialMediaFeed;
	private ProgressDialog pdLoadingFeed;
	/**
	 * Static, so every instance of this activity shares the list; onPreExecute clears it before
	 * each load, and the adapter is built on this same list.
	 */
	private static ArrayList<String> theFeed = new ArrayList<String>();
	private ListView feedList;
	/**
	 * Set on the background thread by doInBackground and used only within that run.
	 */
	private String myFacebookId, myTwitterId;
	/**
	 * Kept so the close button can hand the launching intent back as the result.
	 */
	private Intent returnIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Initialize the crash handler */
	    BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
	    BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);

		// Force portrait mode if configured
		if (getResources().getBoolean(R.bool.portrait_only)) {
			// Takes effect before setContentView, so the layout is inflated in portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_socialmedia);

		returnIntent = getIntent();

		try {
			// getActionBar() returns null when the theme has no action bar; the
			// NullPointerException is caught so the screen still loads without the custom bar.
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#"
							+ getResources()
									.getString(R.string.app_base_color))));
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info);
		ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
		iconStationInfo.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_info_close));
		// The info icon is reused as a close button here, and the menu icon is hidden.
		iconStationInfo.setContentDescription("Close");
		iconMenu.setVisibility(View.GONE);

		iconStationInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Returns the intent this activity was started with, unchanged, as the result.
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		// Load social media type and url
		socialMediaType = getIntent().getStringExtra("socialMediaType");
		socialMediaUrl = getIntent().getStringExtra("socialMediaUrl");

		// Display the formatted slogan or truncated slogan if slogan exceeds
		// the length limit
		// Retrieve the slogan passed on from the calling activity
		config_stationSlogan = getIntent().getStringExtra("config_stationSlogan");

		if (config_stationSlogan != null) {
			TextView abStationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);

			// Cuts the slogan to the first length_slogan characters; with a limit of 20, a 30
			// character slogan shows characters 0 to 19.
			if (config_stationSlogan.length() > getResources().getInteger(
					R.integer.length_slogan)) {
				abStationSlogan.setText(config_stationSlogan.substring(0,
						getResources().getInteger(R.integer.length_slogan)));
			} else {
				abStationSlogan.setText(config_stationSlogan);
			}
		}
		
		/*
		 * GET THE FEED FROM SOCIAL MEDIA
		 */
		getSocialMediaFeed = new GetSocialMediaFeedTask();

		// A task created on the line above is always PENDING, so the load starts on every
		// onCreate.
		if (getSocialMediaFeed.getStatus() == GetSocialMediaFeedTask.Status.PENDING || 
				getSocialMediaFeed.getStatus() == GetSocialMediaFeedTask.Status.FINISHED) {
			// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor
			// is used to let this task run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				// Put asynctask to work
				getSocialMediaFeed.executeOnExecutor(GetSocialMediaFeedTask.THREAD_POOL_EXECUTOR, new String[] {socialMediaType});
			else
				// Put asynctask to work
				getSocialMediaFeed.execute(new String[] {socialMediaType});
		}
	}

	/**
	 * Get the Facebook's user Id
	 */
	public String getFbId(String pageName) {
		// Returns null on any failure: a non-200 status leaves the builder empty, new
		// JSONObject("") then throws JSONException, and that is caught like the network errors.
		String fbId = null;
		// The page name is appended directly to the base URL with no encoding. Runs on the task's
		// background thread, since it does blocking network I/O.
		String urlString = getResources().getString(R.string.facebook_id_check_url_base)
				+ pageName;
		StringBuilder builder = new StringBuilder();
		
		HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlString);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
            } else {
                Log.d(ActivityPlayer.TAG, "Failed to download file...status code = " + statusCode);
                Log.d(ActivityPlayer.TAG, "urlString = " + urlString);
            }
            
            JSONObject jsonObject = new JSONObject(builder.toString());
            fbId = jsonObject.getString("id");
            
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections on every path, success or failure.
			client.getConnectionManager().shutdown();
		}

		return fbId;
	}

	/**
	 * Load the Twitter access token from the resources
	 */
	private static AccessToken loadAccessToken(Context context) {
		// Reads the token and secret from string resources and builds a twitter4j AccessToken for
		// the background task.
		String token = context.getResources().getString(
				R.string.twitter_access_token);
		String tokenSecret = context.getString(R.string.twitter_access_token_secret);
		return new AccessToken(token, tokenSecret);
	}

	// ========================== ASYNCTASK =======================================
	private class GetSocialMediaFeedTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so rows from an earlier load are gone
			// before new ones are published.
			theFeed.clear();

			// Initialize a progress dialog
			pdLoadingFeed = new ProgressDialog(ActivitySocialMedia.this,
					R.style.CustomProgressDialog);
			pdLoadingFeed.setMessage(getResources().getString(
					R.string.text_social_media_loading)
					+ " "
					+ getResources().getString(R.string.text_plaease_wait));
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pdLoadingFeed.setCancelable(false);
			pdLoadingFeed.setIndeterminate(true);
			pdLoadingFeed.show();
			pdLoadingFeed.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
		}

		@Override
		protected String doInBackground(String... params) {
			// Throws NullPointerException here if the socialMediaType extra was missing, since
			// params[0] comes from it.
			if (params[0].equals("facebook")) {
				try {
					URL url;
					HttpURLConnection ucon;

					//**************************************************************
					// Retrieve the facebook feed through RSS Subscription
					// **************************************************************
					
					// Get the facebook id
					String[] fbUrlTokens = socialMediaUrl.split("/");
					
					if (fbUrlTokens.length > 3) {
						if (fbUrlTokens[3].equals("pages")) {
							
							if (fbUrlTokens.length == 5) {
								myFacebookId = getFbId(fbUrlTokens[4]);
							} else if (fbUrlTokens.length == 6) {
								myFacebookId = getFbId(fbUrlTokens[5]);
							}
						} else {
							myFacebookId = getFbId(fbUrlTokens[3]);
						}
					}
					// A missing id is turned into an exception so the outer catch returns null and
					// onPostExecute shows the error alert.
					if (myFacebookId == null) {
						throw new IOException("No facebook id for " + socialMediaUrl);
					}
					
					Document facebookDoc = Jsoup
							.connect(
									getResources().getString(
											R.string.facebook_feed_url_base)
											+ myFacebookId).ignoreContentType(
											true).get();
					Elements facebookElements = facebookDoc
							.getElementsByTag("item");

					// Retrieve the page image using facebook graph api
					url = new URL("http://graph.facebook.com/" + myFacebookId
							+ "/picture");
					ucon = (HttpURLConnection) url.openConnection();
					// Redirects are turned off so the Location header carries the picture's target
					// URL; if it is absent, new URL(null) throws and the whole load fails.
					ucon.setInstanceFollowRedirects(false);
					String location = ucon.getHeaderField("Location");
					ucon.disconnect();
					URL secondURL = new URL(location);
					String thisImage = secondURL.toString();

					int maxStories;

					// Caps the stories at ten, so 25 items yield 10 rows and 4 items yield 4.
					if (facebookElements.size() <= 10) {
						maxStories = facebookElements.size();
					} else {
						maxStories = 10;
					}

					for (int i = 0; i < maxStories; i++) {
						Element e = facebookElements.get(i);

						String thisTitle = e.getElementsByTag("title").text();
						// Removes CDATA markers that can be left in the element text.
						thisTitle = thisTitle.replace("<![CDATA[", "");
						thisTitle = thisTitle.replace("]]>", "");

						// The HTML parser treats link as an empty element, so the URL text follows
						// it as the next sibling node instead of sitting inside it.
						String thisLink = e.select("link").first().nextSibling()
								.toString();

						String thisDescription = e.getElementsByTag("description")
								.text();
						thisDescription = thisDescription.replace("<![CDATA[", "");
						thisDescription = thisDescription.replace("]]>", "");

						// Resolve date & time
						String rawDateTime = e.getElementsByTag("pubDate").text();
						String DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss ZZZ";
						String DATE_FORMAT_PARSED = "dd MMM yyyy ' at ' hh:mm a";
						// The pubDate is parsed with the US locale; the output pattern uses the
						// device's default locale for month and AM/PM names.
						SimpleDateFormat sdfSource = new SimpleDateFormat(DATE_FORMAT, Locale.US);
						Date date = sdfSource.parse(rawDateTime);

						String thisDateTime = new SimpleDateFormat(DATE_FORMAT_PARSED).format(date);

						Log.d(ActivityPlayer.TAG, "thisImage = " + thisImage);
						// The description is cut to its first 200 characters; each publishProgress
						// queues one row for onProgressUpdate on the UI thread.
						publishProgress(thisImage + "^" + thisTitle + "^"
								+ thisDescription.substring(0, thisDescription.length() <=
									200 ? thisDescription.length() : 200) + "^"
										+ thisDateTime + "^" + thisLink);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else if (params[0].equals("twitter")) {
				//**************************************************************
				// Retrieve the twitter feed
				//**************************************************************
				// Get the twitter id
				String[] twitterUrlTokens = socialMediaUrl.split("/");
				
				if (twitterUrlTokens.length > 3) {
					// The first path segment is taken as the screen name; shorter URLs leave
					// myTwitterId unchanged.
					myTwitterId = twitterUrlTokens[3];
				}
				
				try {
					TwitterFactory twitterFactory = new TwitterFactory();

					// Load the access token
					AccessToken accessToken = ActivitySocialMedia.loadAccessToken(ActivitySocialMedia.this);

					Twitter twitter = twitterFactory.getInstance();

					twitter.setOAuthConsumer(
							getResources().getString(R.string.twitter_consumer_key),
							getResources().getString(R.string.twitter_consumer_secret));
					twitter.setOAuthAccessToken(accessToken);

					List<twitter4j.Status> statusList = twitter.getUserTimeline(myTwitterId);

					for (twitter4j.Status status : statusList) {
						StringBuffer thisUrl = new StringBuffer();
						thisUrl.append("http://twitter.com/#!/");
						thisUrl.append(status.getUser().getId());
						thisUrl.append("/status/");
						thisUrl.append(status.getId());

						String tweetUrl = thisUrl.toString();

						// Resolve date & time
						String rawDateTime = status.getCreatedAt().toString();
						String DATE_FORMAT = "EEE MMM dd kk:mm:ss z yyyy";
						String DATE_FORMAT_PARSED = "dd MMM yyyy ' at ' hh:mm a";
						SimpleDateFormat sdfSource = new SimpleDateFormat(DATE_FORMAT, Locale.US);
						Date date = sdfSource.parse(rawDateTime);

						String thisDateTime = new SimpleDateFormat(DATE_FORMAT_PARSED).format(date);

						// Tweets use the same five-field row layout, with the user's name where
						// Facebook rows have a title.
						publishProgress(status.getUser().getProfileImageURL() + "^"
								+ status.getUser().getName() + "^" + status.getText()
								+ "^" + thisDateTime + "^" + tweetUrl);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
					return null;
				}
			}

			// A non-null result means success; an unknown type also returns here, with an empty
			// feed.
			return params[0];
		}

		@Override
		protected void onProgressUpdate(String... values) {
			theFeed.add(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The adapter is still built after a failure, showing whatever rows were published
			// before it.
			pdLoadingFeed.dismiss();
			if (result == null) {
				Utils.showAlert(ActivitySocialMedia.this, getResources().getString(R.string.text_social_media_error), false);
			}

			feedList = (ListView) findViewById(R.id.listview);
			feedList.setAdapter(new ImageAdapterSocial(ActivitySocialMedia.this, theFeed));

			// One intent is shared by every tap; only its data is replaced each time.
			final Intent theIntent = new Intent(Intent.ACTION_VIEW);
			
			feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v, final int position,
						final long id) {
					final String[] thisToken = ((String) feedList
							.getItemAtPosition(position)).split("\\^");
					// The link is always the last token, so it is found even when the count of
					// tokens shifts.
					theIntent.setData(Uri.parse(thisToken[thisToken.length - 1]));
					startActivity(theIntent);
				}
			});
		}
	}
}
