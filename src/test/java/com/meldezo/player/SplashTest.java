/*
 * Starts the app through its splash screen, as the launcher or a station launch does, and follows
 * it into the player. Tests set pre-roll ad values with data and launch a callsign with its token.
 * They then move time forward while checking the banner countdown, its link and close button,
 * video and audio pre-rolls, failed loads and the wrong-token alert. The splash passes station
 * settings to the player as intent extras, which the first test reads back.
 */
package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J1 start and J2 pre-roll ads, through the splash as the launcher starts it. */
public class SplashTest extends AppTest {
	@Test
	public void launcherShowsVersionThenOpensPlayerWithStationAndMenu() {
		ActivitySplashScreen splash = device.launch();
		// The about label is read before any time passes, so it must already be set when the
		// splash is created.
		assertEquals("Cirrus\u00AE Mobile Player 6.0.4 / 64", text(splash.getWindow().getDecorView(), R.id.appAboutLabel));

		// Three seconds in, the splash is still on top, and the player must appear within five
		// more.
		device.run(3000);
		assertTrue("the splash stays for its time", device.top() instanceof ActivitySplashScreen);
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 5000);
		ActivityPlayer player = device.top(ActivityPlayer.class);
		assertEquals("Meldezo FM - The Hits, All Day", text(player.getWindow().getDecorView(), R.id.actionbar_text_station_slogan));
		// Menu items arrive as comma-separated name and id pairs joined by a bar. The custom
		// item's label, URL and last field are joined by carets.
		assertEquals("live stream|1,on demand|2,sleep timer|3,alarm clock|4,swap stations|5,"
				+ "custom^Request Line^http://player-host.example/pages/request-line.html^0|105,exit|106",
				player.getIntent().getStringExtra("config_menuItems"));
		assertTrue(player.getIntent().getStringExtra("config_odFileList").startsWith("Morning Show Best Of^^"));
	}

	@Test
	public void wrongTokenShowsCantConnectAndOkEndsTheSplash() {
		launchStation("WMLZ", "not-the-token");
		// A rejected token shows a dialog with the cannot-connect text. Its button dismisses the
		// dialog and closes the splash, so no activity is left on top.
		device.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000);
		Dialog alert = ShadowDialog.getLatestDialog();
		View content = alert.getWindow().getDecorView();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_cant_connect_2), text(content, R.id.dialog_message));

		device.act(() -> content.findViewById(R.id.dialog_button).performClick());
		assertFalse(alert.isShowing());
		assertEquals(null, device.top());
	}

	@Test
	public void bannerWithCountdownCloseAndLinkThenVideoThenPlayer() {
		// WPRE gets a video pre-roll listed before a banner, plus an audio pre-roll. The banner's
		// image opens the advertiser link, and its close button starts the video while the splash
		// stays on top.
		data("WPRE.ad.PRV", "PRV|VID|/media/prv-city-bank.mp4|;PRVBNR|BNR|/img/prb-harbour-cafe.png|");
		data("WPRE.ad.PRA", "PRA|AUD|/media/pra-city-bank.mp3|");
		launchStation("WPRE", "pr3Roll8");
		device.waitFor("the pre-roll banner", () -> device.top().findViewById(R.id.prb_image) != null, 8000);
		View screen = device.top().getWindow().getDecorView();
		device.run(1500);
		// After 1.5 seconds the countdown may read either 3 or 4 seconds left, and both are
		// accepted.
		assertTrue(text(screen, R.id.time_remain), text(screen, R.id.time_remain).matches("Your program starts in 00:00:0[34]"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnClose).getVisibility());

		device.act(() -> screen.findViewById(R.id.prb_image).performClick());
		assertEquals("http://harbour-cafe.example/", device.externalIntents.get(0).getDataString());

		device.act(() -> screen.findViewById(R.id.btnClose).performClick());
		ShadowMediaPlayer video = device.mediaPlayer("http://player-host.example/media/prv-city-bank.mp4");
		assertTrue("the video pre-roll plays", video != null && video.isReallyPlaying());
		assertTrue(device.top() instanceof ActivitySplashScreen);

		device.waitFor("the player after the 15 s video", () -> device.top() instanceof ActivityPlayer, 20000);
		assertEquals("Meldezo Morning - Wake Up Right", text(device.top().getWindow().getDecorView(), R.id.actionbar_text_station_slogan));
		assertNull("a video listed before another asset still stands in for the audio pre-roll", device.mediaPlayer("http://player-host.example/media/pra-city-bank.mp3"));
	}

	@Test
	public void videoPrerollThatFailsToLoadIsReleasedAndGoesOnToThePlayer() {
		// With the banner emptied and a video that cannot load, the splash must still reach the
		// player. The failed video's player, the first one created, must be released to END.
		data("WPRE.ad.PRB", "");
		data("WPRE.ad.PRV", "PRV|VID|/media/prv-missing.mp4|");
		launchStation("WPRE", "pr3Roll8");
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(device.mediaPlayers.get(0)).getState());
	}

	@Test
	public void audioPrerollWithItsBannerThenPlayer() {
		// WPRA plays an audio pre-roll with a banner whose image opens its link, and the player
		// follows once the spot ends.
		launchStation("WPRA", "pr4Spot3");
		device.waitFor("the audio pre-roll", () -> device.mediaPlayer("http://player-host.example/media/pra-city-bank.mp3") != null, 8000);
		assertTrue(device.mediaPlayer("http://player-host.example/media/pra-city-bank.mp3").isReallyPlaying());
		View screen = device.top().getWindow().getDecorView();
		device.act(() -> screen.findViewById(R.id.prb_image).performClick());
		assertEquals("http://city-bank.example/", device.externalIntents.get(0).getDataString());

		device.waitFor("the player after the 10 s spot", () -> device.top() instanceof ActivityPlayer, 15000);
	}

	@Test
	public void audioPrerollThatFailsToLoadGoesOnToThePlayer() {
		// An audio file that cannot load must not hold up the splash; the player still opens.
		data("WPRA.ad.PRA", "PRA|AUD|/media/pra-missing.mp3|");
		launchStation("WPRA", "pr4Spot3");
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
	}
}
