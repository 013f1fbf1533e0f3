/*
 * Drives the player screen and its playback service on a simulated device, checking the live
 * stream, audio focus, now-playing data, ad breaks, blackouts, media buttons and leaving the app.
 * Each test sets station values with data before opening the player. It then moves simulated time
 * forward with device.run or device.waitFor and reads state from views, Robolectric shadows and
 * the static fields of PlayerService and ActivityPlayer. The streaming check is the common wait
 * condition, and most tests wait on it before acting. A changed default time zone is restored in a
 * finally block so later tests see the usual zone.
 */
package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J3 live stream, J4 now playing, J5 ad replacement, J17 blackout, J19 media buttons, J20 leaving and exit. */
public class PlayerTest extends AppTest {

	/**
	 * A missing service, a false isPlaying or a null multiPlayer each count as not streaming, so
	 * this one check covers a stopped service, a paused stream and a player that has not been
	 * built yet.
	 */
	private boolean streaming() {
		PlayerService service = device.service(PlayerService.class);
		return service != null && PlayerService.isPlaying && PlayerService.multiPlayer != null;
	}

	@Test
	public void transportButtonStopsAndPlaysTheLiveStream() {
		openPlayerAndWaitForSong();
		device.waitFor("the live stream", this::streaming, 8000);
		AudioManager audio = PlayerService.audioManager;
		// The listener comes from the last focus request recorded by the shadow AudioManager, so
		// the test can send focus changes the way the system would.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// The most recently created media player is taken as the on-demand player. EMULATE makes
		// calls made in the wrong state show up in its state instead of being ignored, so any
		// stray use of it would change what getState reports.
		ShadowMediaPlayer onDemand = shadowOf(device.mediaPlayers.get(device.mediaPlayers.size() - 1));
		onDemand.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		device.run(1500);
		// A transient loss, as for a phone call, pauses the stream. The gain that follows must
		// restart it and leave the on-demand player idle.
		device.act(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
		device.waitFor("the stream to pause for a call", () -> !PlayerService.isPlaying, 5000);
		device.act(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN));
		device.waitFor("the live stream after the call", this::streaming, 5000);
		assertEquals("the unused on-demand player is left alone", ShadowMediaPlayer.State.IDLE, onDemand.getState());

		// Pressing transport while streaming stops the whole service, takes the on-demand player
		// to END and abandons focus with the same listener that requested it.
		device.click(R.id.button_transport);
		assertNull("the player service is stopped", device.service(PlayerService.class));
		assertFalse(PlayerService.isPlaying);
		assertEquals("its on-demand player is released", ShadowMediaPlayer.State.END, onDemand.getState());
		assertEquals("audio focus is given back", focus, shadowOf(audio).getLastAbandonedAudioFocusListener());

		// A second press starts the live stream again from the stopped state.
		device.click(R.id.button_transport);
		device.waitFor("the live stream again", this::streaming, 5000);
	}

	@Test
	public void streamThatFailsShowsTheAlert() {
		// With the stream off the air and no on-demand fill set, the player gives up and shows the
		// cannot-connect alert.
		data("WMLZ.onAir", "false");
		openPlayer();
		device.waitFor("the alert", () -> alert() != null, 10000);
		assertEquals(string(R.string.text_cant_connect_2), alert());
		assertFalse(PlayerService.isPlaying);
	}

	@Test
	public void streamThatFailsFallsBackToOnDemandWhenTheStationSaysSo() {
		data("WMLZ.onAir", "false");
		// Adding onDemandFill turns the same failure into playback of the first on-demand file,
		// with no alert and the stream type label switched.
		data("WMLZ.onDemandFill", "true");
		openPlayer();
		device.waitFor("the first on-demand file", () -> device.mediaPlayer("http://player-host.example/od/WMLZ/morning%20show%20best%20of.mp3") != null, 10000);
		assertNull(alert());
		assertEquals("ON DEMAND", text(R.id.stream_type));
	}

	@Test
	public void nowPlayingShowsTheStationsSongOnScreenInNotificationAndLockScreen() throws Exception {
		// TimeZone.setDefault is JVM-wide, so the old zone is kept and put back in finally whether
		// or not the checks pass.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			nowPlaying();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** What the now playing test checks, on a phone whose time zone is half an hour off the hour. */
	private void nowPlaying() throws Exception {
		ActivityPlayer player = openPlayerAndWaitForSong();
		// The station's now-playing document supplies the title, artist and duration tags that the
		// screen must mirror.
		org.jsoup.nodes.Document status = status("WMLZ");
		assertEquals(status.getElementsByTag("title").text(), text(R.id.song_title));
		assertEquals(status.getElementsByTag("artist").text(), text(R.id.song_artist));
		// The timer is polled until it shows two digits, a colon and two digits; four more seconds
		// of device time must change what it shows.
		device.waitFor("the song timer", () -> text(R.id.text_songTime).matches("\\d\\d:\\d\\d"), 6000);
		String time = text(R.id.text_songTime);
		device.run(4000);
		assertFalse("the song timer counts", time.equals(text(R.id.text_songTime)));
		// The duration in seconds is shown as zero-padded minutes and seconds, so 214 becomes
		// 03:34.
		assertEquals(String.format(Locale.US, "%02d:%02d", Integer.parseInt(status.getElementsByTag("duration").text()) / 60,
				Integer.parseInt(status.getElementsByTag("duration").text()) % 60), text(R.id.text_songDuration));

		// The lock-screen data is reached by reflection: the activity's private
		// RemoteControlClientCompat, the RemoteControlClient it wraps, then that client's private
		// mMetadata Bundle. Its keys are the decimal strings of the MediaMetadataRetriever key
		// constants.
		Field rcc = ActivityPlayer.class.getDeclaredField("mRemoteControlClientCompat");
		rcc.setAccessible(true);
		Field metadata = android.media.RemoteControlClient.class.getDeclaredField("mMetadata");
		metadata.setAccessible(true);
		Bundle lockScreen = (Bundle) metadata.get(((RemoteControlClientCompat) rcc.get(player)).getActualRemoteControlClientObject());
		assertEquals(text(R.id.song_title), lockScreen.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
		assertEquals(text(R.id.song_artist), lockScreen.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
		device.waitFor("the cover", () -> ((android.widget.ImageView) view(R.id.song_cover)).getDrawable() != null, 5000);
		// The blur is written to image_blurred.png in the external cache, and a non-empty file
		// shows the write finished.
		device.waitFor("the blurred background", () -> new File(player.getExternalCacheDir(), "image_blurred.png").length() > 0, 5000);

		// After going home, notification 0 carries the title and artist joined by a spaced hyphen
		// as its text.
		device.home();
		Notification n = shadowOf((NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(text(R.id.song_title) + " - " + text(R.id.song_artist), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
	public void liveControlsAndBannerLieWithinAPhoneScreenBelowTheCover() {
		openPlayerAndWaitForSong();
		device.waitFor("the cover", () -> ((android.widget.ImageView) view(R.id.song_cover)).getDrawable() != null, 5000);
		device.waitFor("the banner", () -> view(R.id.custom_banner).isShown(), 5000);
		int screen = device.top().getWindow().getDecorView().getHeight();
		for (int id : new int[] {R.id.button_voteup, R.id.button_transport, R.id.button_votedown, R.id.playlist_display, R.id.button_song_action, R.id.custom_banner}) {
			int[] at = new int[2];
			view(id).getLocationOnScreen(at);
			int height = view(id).getHeight();
			assertTrue(view(id).getResources().getResourceEntryName(id) + " is " + height + " tall from " + at[1] + " of " + screen, height > 0 && at[1] + height <= screen);
		}
	}

	@Test
	public void songChangeInTheScheduleShowsTheNewSong() {
		// Entries are separated by semicolons and fields by bars, title and artist first. Either
		// song may be current when the player opens, so the test works out which title must come
		// next instead of assuming an order.
		data("WMLZ.schedule", "Short One|Ada Quinn|Delta|12;Short Two|Milo Hart|Compass|12");
		openPlayerAndWaitForSong();
		String first = text(R.id.song_title);
		String next = first.equals("Short One") ? "Short Two" : "Short One";
		device.waitFor("the next song", () -> text(R.id.song_title).equals(next), 16000);
		assertEquals(next.equals("Short One") ? "Ada Quinn" : "Milo Hart", text(R.id.song_artist));
	}

	@Test
	public void adBreakPlaysTheReplacementAudioThenRejoinsTheStream() {
		// An ADV entry starts an ad break. The replacement audio plays in place of the stream, so
		// isPlaying stays false while it plays.
		data("WMLZ.schedule", "ADV|600");
		openPlayer();
		String ara = "http://player-host.example/media/ara-harbour-cafe.mp3";
		device.waitFor("the ad replacement audio", () -> device.mediaPlayer(ara) != null && device.mediaPlayer(ara).isReallyPlaying(), 10000);
		assertFalse(PlayerService.isPlaying);
		// Skipping 31 seconds ends the first play of the replacement audio. The break is still on,
		// so a second player is made for the same file and the first must be at END.
		device.fastForward(31000);
		device.waitFor("the audio again as the break goes on", () -> device.playersOf(ara).size() == 2, 10000);
		assertEquals("the finished audio's player is released", ShadowMediaPlayer.State.END, device.playersOf(ara).get(0).getState());

		// Once the schedule returns to a song, the stream restarts and the replacement audio
		// stops.
		data("WMLZ.schedule", "Harbour Lights|The Tidewaters|Low Tide|214");
		device.waitFor("the stream to rejoin", this::streaming, 10000);
		assertFalse(device.mediaPlayer(ara).isReallyPlaying());
		device.waitFor("the program's song", () -> text(R.id.song_title).equals("Harbour Lights"), 5000);
	}

	@Test
	public void adBreakWithoutReplacementAudioRejoinsWithTheProgramsSong() {
		data("WMLZ.schedule", "ADV|600");
		// An empty ARA value leaves the break with nothing to play, and the player must still pick
		// up the program's song when the schedule changes.
		data("WMLZ.ad.ARA", "");
		openPlayer();
		device.run(3000);
		data("WMLZ.schedule", "Harbour Lights|The Tidewaters|Low Tide|214");
		device.waitFor("the program's song", () -> text(R.id.song_title).equals("Harbour Lights"), 8000);
		device.waitFor("the stream", this::streaming, 5000);
	}

	@Test
	public void replacementAudioThatFailsToLoadLeavesTheStreamPlaying() {
		data("WMLZ.schedule", "Short One|Ada Quinn|Delta|12");
		// The ARA entry points at a file that cannot load, and the break begins only after the
		// stream is already playing, so the failed load must not stop the stream.
		data("WMLZ.rejoinPriority", "ARA");
		data("WMLZ.ad.ARA", "ARA|AUD|/media/ara-missing.mp3|");
		openPlayerAndWaitForSong();
		device.waitFor("the live stream", this::streaming, 8000);
		data("WMLZ.schedule", "ADV|600");
		device.run(5000);
		assertTrue("the stream plays on through the break", streaming());
		data("WMLZ.schedule", "Short Two|Milo Hart|Compass|12;Short Three|Nora Vale|Drafts|12");
		// Either of the two new songs may be current, hence the alternation, and the stream must
		// still be playing after them.
		device.waitFor("the program's songs", () -> text(R.id.song_title).matches("Short (Two|Three)"), 20000);
		assertTrue(streaming());
	}

	@Test
	public void blackoutStopsTheStreamWithReturnTimeAndItsEndResumesIt() {
		openPlayer();
		device.waitFor("the live stream", this::streaming, 8000);
		device.home();
		device.reopen();

		// The blackout value is two UTC timestamps joined by a slash. Starting one minute ago and
		// ending one hour ahead puts now inside it, and the alert shows the end time after
		// Utils.changeDateFormat.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = java.time.Instant.now().toEpochMilli();
		String until = utc.format(new Date(now + 3600000));
		data("WMLZ.blackout", utc.format(new Date(now - 60000)) + "/" + until);
		device.waitFor("the blackout alert", () -> alert() != null, 8000);
		assertEquals(string(R.string.text_blackout_mode) + " " + Utils.changeDateFormat(until), alert());
		assertFalse(PlayerService.isPlaying);

		// Clearing the value ends the blackout, and the stream must restart with no user action.
		data("WMLZ.blackout", "");
		device.waitFor("the stream to resume", this::streaming, 8000);
	}

	/**
	 * Only a key-down event is sent, wrapped in an ACTION_MEDIA_BUTTON broadcast the way a headset
	 * or lock screen delivers it.
	 */
	private void mediaButton(int keyCode) {
		device.act(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))));
	}

	@Test
	public void mediaButtonsStopPlayAndMoveAmongOnDemandFiles() {
		openPlayer();
		device.waitFor("the live stream", this::streaming, 8000);
		mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
		assertNull(device.service(PlayerService.class));
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
		device.waitFor("the live stream again", this::streaming, 5000);
		// PLAY_PAUSE while streaming stops the service, the same as STOP.
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertNull(device.service(PlayerService.class));

		menu("ON DEMAND");
		// tapCover(0) starts file 0. NEXT moves to 1, and PREVIOUS twice goes from 1 to 0, then
		// wraps to index 2, the last of the three files.
		tapCover(0);
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(1, ActivityPlayer.odFilePlaying);
		mediaButton(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		assertEquals("a key the player doesn't use does nothing", 1, ActivityPlayer.odFilePlaying);
		mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("previous wraps to the last file", 2, ActivityPlayer.odFilePlaying);
		device.waitFor("the last file", () -> device.mediaPlayer("http://player-host.example/od/WMLZ/interview-nora-vale.mp3") != null, 5000);

		// Unplugging headphones arrives as ACTION_AUDIO_BECOMING_NOISY and is answered with a
		// toast.
		device.act(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
		assertEquals("Headphones disconnected.", toast());
	}

	@Test
	public void mediaButtonAfterReturningToTheAdNetworkPlayerActsOnce() {
		// KMLZ gets three on-demand entries, separated by semicolons. After a home and reopen
		// cycle, one NEXT press must move only from file 0 to 1 and not count twice.
		data("KMLZ.ondemand", "Jazz Hour|jazz-hour.mp3|3600;Late Set|late-set.mp3|1800;Blue Notes|blue-notes.mp3|1200");
		launchStation("KMLZ", "kq9Z2wP5");
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		menu("ON DEMAND");
		tapCover(0);
		device.home();
		device.reopen();
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("one press moves one file", 1, ActivityPlayer.odFilePlaying);
	}

	@Test
	public void leavingPostsTheNotificationReturningClearsItAndBackEndsTheApp() {
		ActivityPlayer player = openPlayer();
		device.waitFor("the live stream", this::streaming, 8000);
		NotificationManager nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);

		// Leaving posts notification 0 titled with the app name, and reopening cancels it.
		device.home();
		assertNotNull(shadowOf(nm).getNotification(0));
		assertEquals("Meldezo Radio", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		device.reopen();
		assertNull(shadowOf(nm).getNotification(0));

		// Back from the player ends the app, stops PlayerService on the way out and leaves no
		// notification.
		device.act(player::onBackPressed);
		assertTrue("the app ended", device.exited);
		assertTrue("playback was stopped", device.stoppedAtExit.contains(PlayerService.class.getName()));
		assertNull(shadowOf(nm).getNotification(0));
	}
}
