/*
 * Exercises rating, the song action dialog and the slide menu from the player screen. Each test
 * opens the player and waits for a song, then clicks views and reads toasts, dialogs and the
 * intents the device records as sent outside the app. The expected buy and share strings are built
 * from the artist and title shown on screen, so they follow whatever song is current.
 */
package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J8 rating, J9 song actions and J10 the slide menu, from the player. */
public class SongAndMenuTest extends AppTest {

	@Test
	public void voteSendsTheRatingShowsTheServersMessageAndRefusesASecondVote() {
		// The title holds an ampersand, and the server's message must quote it back exactly as
		// shown on screen.
		data("WMLZ.schedule", "Salt & Pepper|Ada Quinn|Delta|214");
		openPlayerAndWaitForSong();
		String title = text(R.id.song_title);
		device.click(R.id.button_voteup);
		device.waitFor("the rating answer", () -> toast() != null, 5000);
		assertEquals("Thanks! Your up vote for " + title + " was counted.", toast());

		// A second vote on the same song is refused at once, with no wait, using the
		// already-submitted text.
		device.click(R.id.button_votedown);
		assertEquals(string(R.string.text_rating_already_submitted), toast());
	}

	@Test
	public void ratingServerThatFailsShowsTheRatingError() {
		// When the rating server fails, the toast shows the rating error text.
		data("WMLZ.ratingOnline", "false");
		openPlayerAndWaitForSong();
		device.click(R.id.button_votedown);
		device.waitFor("the rating answer", () -> toast() != null, 5000);
		assertEquals(string(R.string.text_rating_error), toast());
	}

	@Test
	public void songActionsBuyAndShareTheSong() {
		openPlayerAndWaitForSong();
		String song = text(R.id.song_artist) + " - " + text(R.id.song_title);
		device.click(R.id.button_song_action);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();

		// Buy sends ACTION_VIEW to a market search for artist plus title with c=music. Share wraps
		// its intent in a chooser whose text names the callsign, the artist and title, and the
		// share link, with two spaces after the colon.
		device.act(dialog.findViewById(R.id.button_buy_song)::performClick);
		Intent buy = device.externalIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("https://market.android.com/search?q=" + text(R.id.song_artist) + "+" + text(R.id.song_title) + "&c=music", buy.getDataString());

		device.act(dialog.findViewById(R.id.button_share_song)::performClick);
		Intent chooser = device.externalIntents.get(1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I'm listening to WMLZ:  " + song + " http://share.example/WMLZ", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void buyIsHiddenWhenTheStationSaysSo() {
		// Setting dspBuySong to false removes the buy button with GONE rather than just disabling
		// it.
		data("WMLZ.dspBuySong", "false");
		openPlayerAndWaitForSong();
		device.click(R.id.button_song_action);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.button_buy_song).getVisibility());
	}

	@Test
	public void slideMenuListsTheConfiguredItemsAndEachReachesItsJob() {
		openPlayerAndWaitForSong();
		device.click(R.id.icon_menu);
		StringBuilder items = new StringBuilder();
		// Device.texts gathers the window's texts in bracketed form, and the menu items must
		// appear in this order, one after another.
		Device.texts(device.top().getWindow().getDecorView(), items);
		assertTrue(items.toString(), items.toString().contains(
				"[LIVE STREAM] [ON DEMAND] [SLEEP TIMER] [ALARM CLOCK] [SWAP STATIONS] [REQUEST LINE] [EXIT]"));

		// Each item is chosen in turn, and each screen it opens is left again so the menu can be
		// used for the next item. EXIT comes last because it ends the app.
		menu("ON DEMAND");
		assertEquals("ON DEMAND", text(R.id.stream_type));
		menu("LIVE STREAM");
		assertEquals("LIVE STREAM", text(R.id.stream_type));
		menu("SLEEP TIMER");
		device.top(ActivitySleepTimer.class);
		device.click(R.id.icon_info);
		menu("ALARM CLOCK");
		device.act(device.top(ActivityAlarmClock.class)::onBackPressed);
		menu("REQUEST LINE");
		device.act(device.top(ActivityCustomPage.class)::onBackPressed);
		menu("SWAP STATIONS");
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.listview_stations).isShown());
		device.act(ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel)::performClick);
		menu("EXIT");
		assertTrue("the app ended", device.exited);
	}
}
