package com.meldezo.player;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldezo.station.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.jsoup.Jsoup;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests of the app's jobs share: a new device each, the app run through its own start. */
@RunWith(StationRunner.class)
public abstract class AppTest {
	protected Device device;

	@Before
	public void newDevice() throws Exception {
		// Each test gets a new Device, which reloads the station data and resets the app's
		// statics, so changes made through data() last only until the next test.
		device = new Device();
	}

	@After
	public void endApp() {
		// Ends the app as the user would, then ends the process, so that threads, receivers and
		// image loads of one test never reach the next.
		device.shutDown();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Changes the station stand-in's data (until the next test). */
	protected static void data(String key, String value) {
		// Takes effect on the next request the app makes; nothing already shown changes by itself.
		StationServer.data.setProperty(key, value);
	}

	protected ActivitySplashScreen launchStation(String callSign, String authToken) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySplashScreen.class);
		intent.putExtra("this_callsign", callSign);
		intent.putExtra("this_authtoken", authToken);
		return (ActivitySplashScreen) device.start(intent);
	}

	/** Starts the app from its launcher and waits through the splash into the player. */
	protected ActivityPlayer openPlayer() {
		device.launch();
		// The launch only opens the splash, and the splash opens the player itself, so this waits
		// up to 15 s of device time.
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		return device.top(ActivityPlayer.class);
	}

	/** Opens the player and waits for its first song info and the live stream it then starts. */
	protected ActivityPlayer openPlayerAndWaitForSong() {
		ActivityPlayer player = openPlayer();
		device.waitFor("the song title", () -> text(R.id.song_title).length() > 0, 8000);
		// isPlaying is static; Device resets it to false for each new process, so it cannot carry
		// over from an earlier test.
		device.waitFor("the live stream", () -> PlayerService.isPlaying, 8000);
		return player;
	}

	protected View view(int id) {
		return device.top().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The message of the alert on screen (Utils.showAlert), or null. */
	protected static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be closed already, or may be one without a dialog_message view;
		// either gives null.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_message) != null
				? text(dialog.getWindow().getDecorView(), R.id.dialog_message) : null;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the slide menu and taps the item with this label. */
	protected void menu(String label) {
		device.click(R.id.icon_menu);
		// Searches the whole window after the menu opens; find skips views that are not shown, so
		// a hidden view with the same label is never tapped.
		View item = find(device.top().getWindow().getDecorView(), label);
		if (item == null) {
			throw new AssertionError("No menu item " + label + " in " + device.screen());
		}
		device.act(item::performClick);
	}

	/** Taps the on-demand cover at this position. */
	protected void tapCover(int index) {
		HorizontalListView covers = (HorizontalListView) view(R.id.od_song_cover);
		// The covers exist only after the list has laid them out, so the index must be below the
		// child count.
		device.waitFor("the covers", () -> covers.getChildCount() > index, 3000);
		View child = covers.getChildAt(index);
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		device.act(() -> {
			// A down and an up at the same point at the cover's centre, 50 ms apart, with no move
			// between them, so the list takes a tap and not a drag.
			covers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			covers.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		});
	}

	protected static View find(View v, String label) {
		// Depth first: the first shown match in child order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The station stand-in's current status document, as the player would read it. */
	protected static org.jsoup.nodes.Document status(String callSign) throws Exception {
		return Jsoup.connect("http://player-host.example/dx/status.cfm?stationCallSign=" + callSign).get();
	}
}
