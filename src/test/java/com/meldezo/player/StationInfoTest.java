/*
 * Covers the station info screen, social feeds, station swapping and custom menu pages reached
 * from the player. Tests click through to each screen and check the text shown, the outgoing
 * intents the device records in order, and the alerts for missing data. The feed helper waits for
 * a social list, gathers each row's texts and taps the first row, so callers get both the text and
 * one recorded link. A changed default locale is restored in finally because Locale.setDefault is
 * JVM-wide.
 */
package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.Locale;

import com.meldezo.station.StationServer;

import org.junit.Test;

/** J11 station info, J12 social feeds, J15 swapping stations and J16 custom pages, from the player. */
public class StationInfoTest extends AppTest {

	@Test
	public void stationInfoShowsTheStationAndOpensWebsiteEmailCallAndYouTube() {
		openPlayer();
		// The dispatcher threads are counted before the info screen opens, giving the baseline
		// that the count after back is compared with.
		int loaders = picassoDispatchers();
		device.click(R.id.icon_info);
		device.top(ActivityStationInfo.class);
		assertEquals("Meldezo FM - The Hits, All Day", text(R.id.text_stationSlogan));
		assertTrue(text(R.id.text_stationInfo).startsWith("Meldezo FM plays today's hits"));
		device.waitFor("the logo", () -> ((android.widget.ImageView) view(R.id.image_stationLogo)).getDrawable() != null, 5000);

		device.click(R.id.station_website);
		// Each button records one intent in click order: the website as a view of its URL, email
		// inside a chooser with the address in EXTRA_EMAIL, the call as ACTION_CALL to a tel URI,
		// and YouTube as a view of the channel URL.
		assertEquals("http://www.meldezo-fm.example", device.externalIntents.get(0).getDataString());
		device.click(R.id.station_email);
		Intent email = device.externalIntents.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("studio@meldezo-fm.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		device.click(R.id.station_call);
		assertEquals(Intent.ACTION_CALL, device.externalIntents.get(2).getAction());
		assertEquals("tel:+15550100", device.externalIntents.get(2).getDataString());
		device.click(R.id.image_youtube);
		assertEquals("http://www.youtube.com/user/meldezofm", device.externalIntents.get(3).getDataString());

		device.act(device.top()::onBackPressed);
		device.run(500);
		assertEquals("the closed screen's image loader is shut down", loaders, picassoDispatchers());
	}

	/**
	 * Thread.getAllStackTraces lists live threads by name, and the isAlive check skips any that
	 * ended while the count was taken.
	 */
	private static int picassoDispatchers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getName().equals("Picasso-Dispatcher") && t.isAlive() ? 1 : 0;
		}
		return n;
	}

	@Test
	public void missingStationInfoShowsNotAvailable() {
		// KMLZ has none of these links, so each click shows the not-available alert and no intent
		// is recorded.
		launchStation("KMLZ", "kq9Z2wP5");
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		device.click(R.id.icon_info);
		for (int id : new int[] { R.id.station_website, R.id.station_email, R.id.station_call, R.id.image_facebook }) {
			device.click(id);
			assertEquals(string(R.string.text_not_available), alert());
		}
		assertTrue(device.externalIntents.isEmpty());
	}

	/**
	 * Waits for a social screen whose list has an adapter, builds every row with getView to
	 * collect its texts, then clicks row 0 so the first post's link is recorded.
	 */
	private String feed() {
		device.waitFor("the feed", () -> device.top() instanceof ActivitySocialMedia && ((ListView) view(R.id.listview)).getAdapter() != null, 10000);
		ListView list = (ListView) view(R.id.listview);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Device.texts(list.getAdapter().getView(i, null, list), shown);
		}
		device.act(() -> list.performItemClick(null, 0, 0));
		return shown.toString();
	}

	@Test
	public void facebookAndTwitterFeedsListThePostsAndOpenTheirLinks() {
		openPlayer();
		device.click(R.id.icon_info);
		device.click(R.id.image_facebook);
		String facebook = feed();
		// The first Facebook row holds the post name, its message and a date made of a two-digit
		// day, three-letter month and four-digit year, then the time with AM or PM.
		assertTrue(facebook, facebook.matches(" \\[Live from the harbour\\] \\[The Tidewaters join us in the studio tonight at 8\\.\\] \\[\\d\\d \\w{3} \\d{4}  at  \\d\\d:\\d\\d [AP]M\\].*"));
		assertTrue(facebook, facebook.contains("[Win tickets for Blue Antenna all week.]"));
		assertEquals("http://www.facebook.com/meldezofm/posts/1", device.externalIntents.get(0).getDataString());
		// Each list item is a caret-joined string that begins with the poster's image URL.
		assertTrue(((String) ((ListView) view(R.id.listview)).getItemAtPosition(0)).startsWith("http://player-host.example/img/fb-100042.png^"));

		device.click(R.id.icon_info);
		device.click(R.id.image_twitter);
		String twitter = feed();
		assertTrue(twitter, twitter.startsWith(" [Meldezo FM] [The Tidewaters join us in the studio tonight at 8.]"));
		// The tweet link is built from the account id and a numeric status id.
		assertTrue(device.externalIntents.get(1).getDataString().matches("http://twitter.com/#!/100042/status/\\d+"));
	}

	@Test
	public void aPostWithACaretOpensItsOwnLinkAndAPageWithoutAnIdShowsTheError() {
		// A message containing a caret must not break the caret-joined row, so the post keeps its
		// full text and opens its own link.
		data("social.meldezofm.posts", "Caret|Up ^ away|http://www.facebook.com/meldezofm/posts/7");
		openPlayer();
		device.click(R.id.icon_info);
		device.click(R.id.image_facebook);
		assertTrue(feed().contains("[Up ^ away]"));
		assertEquals("http://www.facebook.com/meldezofm/posts/7", device.externalIntents.get(0).getDataString());

		// Removing the page id from the server's data makes the next feed load fail with the
		// social media error alert.
		StationServer.data.remove("social.meldezofm.id");
		device.click(R.id.icon_info);
		device.click(R.id.image_facebook);
		device.waitFor("the feed's error", () -> alert() != null, 10000);
		assertEquals(string(R.string.text_social_media_error), alert());
	}

	@Test
	public void onAGermanPhoneTheSongAndBothFeedsShowAllTheirPosts() {
		// The German default locale applies for the whole test, and the old one is put back in
		// finally, so later tests are not affected.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			openPlayerAndWaitForSong();
			device.click(R.id.icon_info);
			device.click(R.id.image_facebook);
			assertTrue(feed().contains("[Win tickets for Blue Antenna all week.]"));
			device.click(R.id.icon_info);
			device.click(R.id.image_twitter);
			assertTrue(feed().startsWith(" [Meldezo FM] [The Tidewaters join us in the studio tonight at 8.]"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void swapStationsRestartsWithThePickedStation() {
		openPlayer();
		menu("SWAP STATIONS");
		// The swap dialog lists two stations. Picking index 1 restarts through the splash with
		// KMLZ as this_callsign, then opens that station's player.
		ListView stations = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listview_stations);
		assertEquals(2, stations.getAdapter().getCount());
		assertEquals("Meldezo Jazz - Smooth Nights", stations.getAdapter().getItem(1));
		device.act(() -> stations.performItemClick(null, 1, 0));
		assertEquals("KMLZ", device.top(ActivitySplashScreen.class).getIntent().getStringExtra("this_callsign"));
		device.waitFor("the new station's player", () -> device.top() instanceof ActivityPlayer, 15000);
		assertEquals("Meldezo Jazz - Smooth Nights", text(R.id.actionbar_text_station_slogan));
	}

	@Test
	public void customMenuItemOpensItsPageUnderItsLabel() {
		openPlayer();
		// A custom item opens ActivityCustomPage with its label as the title and its URL loaded in
		// the WebView.
		menu("REQUEST LINE");
		ActivityCustomPage page = device.top(ActivityCustomPage.class);
		assertEquals("REQUEST LINE", text(R.id.actionbar_text_station_slogan));
		assertEquals("http://player-host.example/pages/request-line.html",
				org.robolectric.Shadows.shadowOf((android.webkit.WebView) page.findViewById(R.id.custom_page_webview)).getLastLoadedUrl());
	}
}
