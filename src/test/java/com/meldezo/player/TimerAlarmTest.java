/*
 * Drives the player's sleep timer and alarm clock screens through the device helper and lookups
 * inherited from AppTest, then checks shown texts, the media players the device records, the
 * alarms held by Robolectric's AlarmManager shadow, and the "alarms" string set in default shared
 * preferences. Each test opens the player, picks a screen by its menu title and repeats steps
 * through pick and addAlarm. Alarm tests shut the device down before sending a scheduled
 * PendingIntent, then wait for ActivityPlayer on top.
 */
package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13 sleep timer and J14 alarm clock, from the player's menu. */
public class TimerAlarmTest extends AppTest {

	/** Turns a number picker as a user's swipe does, telling its listener. */
	private void pick(int pickerId, int value) throws Exception {
		NumberPicker picker = (NumberPicker) view(pickerId);
		// NumberPicker.setValue does not call the value-change listener, so the hidden
		// setValueInternal is called by reflection with true to notify it; a platform lacking that
		// method fails here.
		Method setValueInternal = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		setValueInternal.setAccessible(true);
		device.act(() -> {
			try {
				setValueInternal.invoke(picker, value, true);
			} catch (ReflectiveOperationException e) {
				// The lambda cannot throw checked exceptions, so reflection failures become test
				// failures.
				throw new AssertionError(e);
			}
		});
	}

	/** The type not chosen shows light grey. */
	private void assertLightGrey(int id) {
		// Compares color ints; a background that is not a ColorDrawable fails with
		// ClassCastException.
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.light_grey), ((ColorDrawable) view(id).getBackground()).getColor());
	}

	@Test
	public void sleepTimerCountsDownPausesWithTimeLeftAndAtZeroEndsThePlayer() throws Exception {
		openPlayerAndWaitForSong();
		String title = text(R.id.song_title);
		menu("SLEEP TIMER");
		pick(R.id.select_minutes, 2);
		device.click(R.id.live_stream);
		assertLightGrey(R.id.on_demand);
		device.click(R.id.button_start);
		assertTrue(view(R.id.countdown_timer).isShown());
		assertEquals(title, text(R.id.sleep_song_title));
		// 2 minutes is 120 s; after 1.5 s the display must read 00:01:58.
		device.fastForward(1500);
		assertEquals("00:01:58", text(R.id.countdown_timer));

		// A second press on start pauses and shows the pickers again.
		device.click(R.id.button_start);
		assertTrue(view(R.id.number_pickers).isShown());
		// The 118 s left show as whole minutes: 118 / 60 = 1.
		assertEquals(1, ((NumberPicker) view(R.id.select_minutes)).getValue());

		device.click(R.id.button_start);
		assertEquals("the seconds left go on", "00:01:58", text(R.id.countdown_timer));
		// 119 s is past the 118 s left, so the countdown reaches zero.
		device.fastForward(119000);
		assertTrue("the player ended at zero", device.exited);
	}

	@Test
	public void sleepTimerPlaysTheOnDemandFileChosenInTheList() throws Exception {
		openPlayerAndWaitForSong();
		menu("SLEEP TIMER");
		pick(R.id.select_hours, 1);
		device.click(R.id.on_demand);
		// Choosing on-demand opens ActivitySelectFile; row 2 of its list is the file.
		ListView files = (ListView) device.top(ActivitySelectFile.class).findViewById(R.id.listview);
		device.act(() -> files.performItemClick(null, 2, 0));
		device.top(ActivitySleepTimer.class);
		device.click(R.id.button_start);
		assertEquals("Interview: Nora Vale", text(R.id.sleep_song_title));
		device.waitFor("the chosen file", () -> device.mediaPlayer("http://player-host.example/od/WMLZ/interview-nora-vale.mp3") != null
				&& device.mediaPlayer("http://player-host.example/od/WMLZ/interview-nora-vale.mp3").isReallyPlaying(), 5000);
		// isLooping is read on the MediaPlayer itself, so the recorded players are scanned for the
		// one whose shadow matches the file's URL.
		for (android.media.MediaPlayer p : device.mediaPlayers) {
			if (shadowOf(p) == device.mediaPlayer("http://player-host.example/od/WMLZ/interview-nora-vale.mp3")) {
				assertTrue("the file plays on until the timer ends", p.isLooping());
			}
		}
		// Pause, then resume.
		device.click(R.id.button_start);
		device.click(R.id.button_start);
		assertTrue("a resumed timer leaves the file playing", device.mediaPlayer("http://player-host.example/od/WMLZ/interview-nora-vale.mp3").isReallyPlaying());
	}

	@Test
	public void sleepTimerWithoutTimeOrTypeShowsItsError() throws Exception {
		openPlayer();
		menu("SLEEP TIMER");
		// Nothing set yet, so the time error must come first; with minutes set, the type error
		// follows.
		device.click(R.id.button_start);
		assertEquals(string(R.string.text_sleep_timer_time_set_error), alert());
		pick(R.id.select_minutes, 5);
		device.click(R.id.button_start);
		assertEquals(string(R.string.text_sleep_timer_type_set_error), alert());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static Set<String> stored() {
		// Null when no alarm was ever saved; callers read it only after saving.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getStringSet("alarms", null);
	}

	/** Adds an alarm at 7:30 from the alarm clock screen; a file position picks an on-demand file. */
	private void addAlarm(boolean everyDay, int odFile) {
		// On the alarm list this button opens the add screen; on the add screen, at the end, it
		// saves and returns.
		device.click(R.id.icon_info);
		TimePicker time = (TimePicker) device.top(ActivityAlarmClockAdd.class).findViewById(R.id.alarm_time);
		device.act(() -> {
			time.setHour(7);
			time.setMinute(30);
		});
		// A negative position means the live stream.
		if (odFile >= 0) {
			device.click(R.id.on_demand);
			ListView files = (ListView) device.top(ActivitySelectFile.class).findViewById(R.id.listview);
			device.act(() -> files.performItemClick(null, odFile, 0));
		} else {
			device.click(R.id.live_stream);
			assertLightGrey(R.id.on_demand);
		}
		if (everyDay) {
			device.click(R.id.repeat);
			AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
			// OK without touching the day boxes; the later checks show this gives all seven days.
			device.act(days.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
		}
		device.click(R.id.icon_info);
		device.top(ActivityAlarmClock.class);
	}

	@Test
	public void alarmIsListedStoredScheduledToggledAndSwipedAway() {
		openPlayer();
		menu("ALARM CLOCK");
		addAlarm(true, -1);
		ListView list = (ListView) view(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		StringBuilder row = new StringBuilder();
		Device.texts(list.getAdapter().getView(0, null, list), row);
		assertEquals(" [7:30 AM] [Live] [Repeats: Sun, Mon, Tue, Wed, Thu, Fri, Sat] [ON]", row.toString());
		// An every-day alarm is scheduled as seven alarms, one per weekday.
		assertEquals(7, alarms().getScheduledAlarms().size());
		device.act(device.top()::onBackPressed);
		// The saved entry ends with the type, the enabled flag and two day lists, 1 to 7 and 0 to
		// 6.
		assertTrue(stored().iterator().next().endsWith("^Live^true^1,2,3,4,5,6,7^0,1,2,3,4,5,6"));

		menu("ALARM CLOCK");
		// Lets the list lay out so getChildAt returns a row rather than null.
		device.run(200);
		ListView shown = (ListView) view(R.id.listview);
		device.act(shown.getChildAt(0).findViewById(R.id.alarm_on_off)::performClick);
		assertTrue(stored().iterator().next().contains("^Live^false^"));
		assertTrue("every day's alarm is off", alarms().getScheduledAlarms().isEmpty());
		// Rebuilds the rows so the toggle's state must come from the changed alarm.
		device.act(((android.widget.BaseAdapter) shown.getAdapter())::notifyDataSetChanged);
		device.run(200);
		ToggleButton redrawn = (ToggleButton) shown.getChildAt(0).findViewById(R.id.alarm_on_off);
		assertFalse("the redrawn row shows it off", redrawn.isChecked());
		device.act(redrawn::performClick);
		assertTrue("a second toggle is stored", stored().iterator().next().contains("^Live^true^"));
		// Back off, so the stored flag must read false after leaving.
		device.act(redrawn::performClick);
		device.act(device.top()::onBackPressed);
		assertTrue("the change stays stored", stored().iterator().next().contains("^Live^false^"));

		menu("ALARM CLOCK");
		device.run(200);
		ListView rows = (ListView) view(R.id.listview);
		View first = rows.getChildAt(0);
		// Touch y is the first row's vertical centre, e.g. top 0 and height 100 gives 50.
		float y = first.getTop() + first.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		device.act(() -> {
			// A drag from x 10 to 80% of the list width over 150 ms, as down, two moves and up,
			// swipes the row away.
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, rows.getWidth() * 0.4f, y, 0));
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, rows.getWidth() * 0.8f, y, 0));
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, rows.getWidth() * 0.8f, y, 0));
		});
		assertEquals(0, ((ListView) view(R.id.listview)).getAdapter().getCount());
		device.act(device.top()::onBackPressed);
		// The key stays, holding an empty set rather than null.
		assertTrue(stored().isEmpty());
	}

	@Test
	public void weeklyAlarmKeepsItsDaysBesideANewAlarmAndFiresEveryWeek() {
		openPlayer();
		menu("ALARM CLOCK");
		addAlarm(true, -1);
		addAlarm(false, -1);
		// 7 weekday alarms plus 1 for the one-off alarm.
		assertEquals("seven days and the new alarm", 8, alarms().getScheduledAlarms().size());
		device.act(device.top()::onBackPressed);
		device.shutDown();

		PendingIntent weekly = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Keeps a weekly-repeating alarm; with several, the last one seen wins.
			weekly = alarm.interval == AlarmManager.INTERVAL_DAY * 7 ? alarm.operation : weekly;
		}
		// An effectively final copy the lambda can capture.
		PendingIntent oneDay = weekly;
		// Sending the same PendingIntent in two rounds checks it still fires after its first use.
		for (int week = 1; week <= 2; week++) {
			device.act(() -> {
				try {
					oneDay.send();
				} catch (PendingIntent.CanceledException e) {
					throw new AssertionError("the alarm no longer fires", e);
				}
			});
			device.waitFor("the player in week " + week, () -> device.top() instanceof ActivityPlayer, 15000);
			device.shutDown();
		}
	}

	@Test
	public void onDemandAlarmNeedsAFile() {
		openPlayer();
		menu("ALARM CLOCK");
		device.click(R.id.icon_info);
		// Choosing on-demand opens the file list; leaving it with icon_info picks no file.
		device.click(R.id.on_demand);
		device.click(R.id.icon_info);
		device.top(ActivityAlarmClockAdd.class);
		device.click(R.id.icon_info);
		assertEquals(string(R.string.text_choose_ondemand_file), alert());
	}

	@Test
	public void firedAlarmOpensTheSplashAndPlaysTheChosenFileAndBootSchedulesEnabledAlarms() {
		openPlayer();
		menu("ALARM CLOCK");
		// A one-off alarm for list row 1, whose file the player must then play.
		addAlarm(false, 1);
		device.act(device.top()::onBackPressed);
		device.shutDown();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Robolectric's alarm manager records times as given, so a past time would show a wrong
		// trigger.
		assertTrue(alarm.triggerAtTime > java.time.Instant.now().toEpochMilli());
		device.act(() -> {
			try {
				alarm.operation.send();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		device.waitFor("the alarm's file", () -> device.mediaPlayer("http://player-host.example/od/WMLZ/harbour-sessions-12.mp3") != null
				&& device.mediaPlayer("http://player-host.example/od/WMLZ/harbour-sessions-12.mp3").isReallyPlaying(), 5000);

		// A fired one-off alarm leaves nothing scheduled.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		device.act(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		// The saved alarm is still enabled, so the boot broadcast schedules it once more.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}
}
