/*
 * Checks on-demand playback and the playlist history from the player. Files are found by their
 * MediaPlayer address, which is OD plus the file name, through Device.mediaPlayer and playersOf.
 * Tests change the station data with data(...) before the player opens, then tap covers, buttons
 * and list rows. They assert which players exist, which really play, and what the list screen and
 * the alerts show.
 */
package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;

/** J6 on demand and J7 playlist history, from the player. */
public class OnDemandTest extends AppTest {
	/**
	 * File names are appended still percent-encoded, e.g. "morning%20show%20best%20of.mp3",
	 * because that is the form each player is given.
	 */
	private static final String OD = "http://player-host.example/od/WMLZ/";

	private void waitForPlaying(String file) {
		// mediaPlayer returns null until a player has been given that address, so the null check
		// must come first. Only the newest such player is checked.
		device.waitFor(file + " playing", () -> device.mediaPlayer(OD + file) != null && device.mediaPlayer(OD + file).isReallyPlaying(), 5000);
	}

	@Test
	public void coversPlayTheTappedFilePrevNextWrapAndTheListScreenPicksOne() {
		openPlayerAndWaitForSong();
		menu("ON DEMAND");
		assertEquals("ON DEMAND", text(R.id.stream_type));
		tapCover(1);
		waitForPlaying("harbour-sessions-12.mp3");

		// From index 1, the first prev goes to 0 and the second wraps to the last of the three
		// files, index 2.
		device.click(R.id.button_prev);
		device.click(R.id.button_prev);
		assertEquals(2, ActivityPlayer.odFilePlaying);
		waitForPlaying("interview-nora-vale.mp3");
		// Next from index 2 wraps back to index 0, the morning show file.
		device.click(R.id.button_next);
		waitForPlaying("morning%20show%20best%20of.mp3");

		device.click(R.id.playlist_display);
		ActivitySelectFile list = device.top(ActivitySelectFile.class);
		assertEquals("ON DEMAND", text(R.id.actionbar_text_station_slogan));
		ListView rows = (ListView) list.findViewById(R.id.listview);
		assertEquals(3, rows.getAdapter().getCount());
		// Row 1 of the list picks the same file as cover 1, and picking it returns to the player.
		device.act(() -> rows.performItemClick(null, 1, 0));
		device.top(ActivityPlayer.class);
		waitForPlaying("harbour-sessions-12.mp3");
	}

	@Test
	public void seekBarMovesThePosition() {
		openPlayer();
		device.waitFor("the song title", () -> text(R.id.song_title).length() > 0, 8000);
		menu("ON DEMAND");
		tapCover(0);
		waitForPlaying("morning%20show%20best%20of.mp3");
		// Waiting 2500 ms after playback starts checks that the file keeps playing once the song
		// info check ends.
		device.run(2500);
		assertTrue("the file plays on after the song info check ends", device.mediaPlayer(OD + "morning%20show%20best%20of.mp3").isReallyPlaying());
		SeekBar bar = (SeekBar) view(R.id.song_progress);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		device.act(() -> {
			listener.onStartTrackingTouch(bar);
			// Progress is in seconds: 600 has to put the player at 600000 ms or later, i.e. 10:00.
			listener.onProgressChanged(bar, 600, true);
			listener.onStopTrackingTouch(bar);
		});
		device.waitFor("the file at 10:00", () -> device.mediaPlayer(OD + "morning%20show%20best%20of.mp3").getCurrentPositionRaw() >= 600000, 5000);
	}

	@Test
	public void autostartThenRepeatOneAllAndOffDecideWhatPlaysAfterAFile() {
		data("WMLZ.streamStartMode", "ondemand");
		data("WMLZ.odAutoStart", "true");
		data("WMLZ.ondemand", "Jingle A|a.mp3|2;Jingle B|b.mp3|2;Jingle C|c.mp3|2");
		openPlayer();
		waitForPlaying("a.mp3");

		// The first tap sets repeat one: a.mp3 gets new players again and again, so three or more
		// means it was replayed at least twice.
		device.click(R.id.button_repeat);
		device.waitFor("a.mp3 again", () -> device.playersOf(OD + "a.mp3").size() >= 3, 8000);
		// The second tap sets repeat all, so b.mp3 follows a.mp3. The third tap turns repeat off,
		// so c.mp3 never gets a player within 6000 ms.
		device.click(R.id.button_repeat);
		device.waitFor("b.mp3 after a.mp3", () -> device.playersOf(OD + "b.mp3").size() == 1, 8000);
		device.click(R.id.button_repeat);
		device.run(6000);
		assertEquals("nothing follows with repeat off", 0, device.playersOf(OD + "c.mp3").size());

		device.click(R.id.button_shuffle);
		device.click(R.id.button_next);
		int before = device.mediaPlayers.size();
		// After shuffle and next, at least two new players must be created.
		device.waitFor("a file picked at random", () -> device.mediaPlayers.size() > before + 1, 10000);
	}

	@Test
	public void onDemandStartWaitsWithoutAutostartAndRotationKeepsTheChosenFile() {
		data("WMLZ.streamStartMode", "ondemand");
		openPlayer();
		device.run(2500);
		// With on-demand start but no odAutoStart, no player is created for file 0.
		assertTrue("nothing plays without autostart", device.playersOf(OD + "morning%20show%20best%20of.mp3").isEmpty());
		tapCover(1);
		waitForPlaying("harbour-sessions-12.mp3");
		device.rotate();
		device.run(2500);
		// Turning the phone must create no player for file 0 and leave the chosen file playing.
		assertTrue("the turn restarts nothing", device.playersOf(OD + "morning%20show%20best%20of.mp3").isEmpty());
		assertTrue(device.mediaPlayer(OD + "harbour-sessions-12.mp3").isReallyPlaying());
	}

	@Test
	public void fileThatBreaksOffShowsThePlayersErrorAndStops() {
		openPlayerAndWaitForSong();
		menu("ON DEMAND");
		tapCover(0);
		waitForPlaying("morning%20show%20best%20of.mp3");
		// Raises an error on the playing file's player with MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO
		// as the what and extra codes.
		device.act(() -> device.mediaPlayer(OD + "morning%20show%20best%20of.mp3").invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
		assertEquals("Media Player Error:  Non standard (1) (1) -1004", alert());
		// The alert shows both codes, and playback is marked as stopped.
		assertFalse(PlayerService.isPlaying);
	}

	@Test
	public void playlistHistoryListsTheSongsPlayedWithHowLongAgo() {
		openPlayerAndWaitForSong();
		device.click(R.id.playlist_display);
		device.waitFor("the playlist", () -> device.top() instanceof ActivitySelectFile, 5000);
		assertEquals(string(R.string.text_playlist_title), text(R.id.actionbar_text_station_slogan));
		ListView rows = (ListView) view(R.id.listview);
		assertEquals(8, rows.getAdapter().getCount());
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Device.texts(rows.getAdapter().getView(i, null, rows), shown);
		}
		// Each of the 8 rows gives three texts, the last one "N min ago" or "H hr N min ago".
		assertTrue(shown.toString(), shown.toString().matches("( \\[[^\\]]+\\] \\[[^\\]]+\\] \\[(\\d+ hr )?\\d+ min ago\\]){8}"));
		assertTrue(shown.toString(), shown.toString().contains("The Tidewaters"));
	}

	@Test
	public void playlistHistoryCountsPastDaysInHoursAndAFailedRequestShowsTheError() {
		data("WMLZ.schedule", "Long Set|Ada Quinn|Delta|100000;Short One|Milo Hart|Compass|60");
		openPlayerAndWaitForSong();
		device.click(R.id.playlist_display);
		device.waitFor("the playlist", () -> device.top() instanceof ActivitySelectFile, 5000);
		ListView rows = (ListView) view(R.id.listview);
		StringBuilder oldest = new StringBuilder();
		Device.texts(rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows), oldest);
		// With this schedule, the oldest row's age must read as 100 to 199 hours, with the minutes
		// optional.
		assertTrue(oldest.toString(), oldest.toString().matches(".*\\[1\\d\\d hr (\\d+ min )?ago\\]"));

		device.act(device.top()::onBackPressed);
		// Changed after the first list was shown, so only the second history request fails: the
		// alert appears and the player stays on top.
		data("WMLZ.historyLength", "none");
		device.click(R.id.playlist_display);
		device.waitFor("the playlist error", () -> alert() != null, 5000);
		assertEquals(string(R.string.text_cant_connect_2), alert());
		assertTrue(device.top() instanceof ActivityPlayer);
	}
}
