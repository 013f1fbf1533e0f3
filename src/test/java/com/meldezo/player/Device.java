package com.meldezo.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldezo.station.StationServer;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone for the app under Robolectric: it starts the activities and services that the
 * app asks for, delivers activity results, creates video surfaces, lets time pass on the clock
 * and in real time (for the app's background threads), and takes System.exit as the end of the app.
 */
public class Device {
	/** Thrown in place of System.exit when the app's own code calls it. */
	public static class ExitException extends SecurityException {
	}

	/**
	 * One activity on the back stack; a requestCode below zero means returning from it delivers no
	 * result (see returnTo).
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		int requestCode;
		boolean resumed;
	}

	public final List<Intent> externalIntents = new ArrayList<Intent>();
	public final List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
	public boolean exited;
	/** The services the app asked to stop, by class name, when it ended. */
	public final List<String> stoppedAtExit = new ArrayList<String>();
	private final List<Entry> stack = new ArrayList<Entry>();
	/** Every activity of this process, finished ones too: their tasks run on until the process ends. */
	private final List<Activity> created = new ArrayList<Activity>();
	/** The activities of ended processes, whose image loads may still be under way: none may reach them. */
	private static final List<Activity> dead = new ArrayList<Activity>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Each surface view gets surfaceCreated once; views let go by the app drop out of the weak
	 * set.
	 */
	private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new java.util.WeakHashMap<SurfaceView, Boolean>());
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private final Application app = RuntimeEnvironment.getApplication();
	/** The receivers the manifest declares; the app's others end with the process. */
	private final List<ShadowApplication.Wrapper> declared = new ArrayList<ShadowApplication.Wrapper>(shadowOf(app).getRegisteredReceivers());
	private int startId;

	static {
		// Set once for the JVM. Every permission passes; an exit throws ExitException only when a
		// class whose name begins with com.meldezo.player.Activity is on the call stack, so other
		// callers of System.exit go through.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith("com.meldezo.player.Activity")) {
						throw new ExitException();
					}
				}
			}
		});
	}

	/** A new device with the station data as in its file, and the app not yet started (a new process). */
	public Device() throws Exception {
		StationServer.reload();
		// Moves the device's uptime up to the wall clock, so times the app takes from SystemClock
		// line up with times from the station. Never moves it back.
		long behind = Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
		if (behind > 0) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
		}
		newProcess();
		// Every media player in creation order, oldest first; playersOf and mediaPlayer rely on
		// that order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				// The duration comes from the server's X-Content-Duration header in seconds, e.g.
				// "12.5" gives 12500 ms. A status other than 200, a missing header or any failure
				// gives null.
				HttpURLConnection c = (HttpURLConnection) new URL(address(source)).openConnection();
				String seconds = c.getResponseCode() == 200 ? c.getHeaderField("X-Content-Duration") : null;
				c.disconnect();
				return seconds == null ? null : new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(seconds) * 1000), 0);
			} catch (Exception e) {
				return null;
			}
		});
	}

	/** The app's static state as a new process has it. */
	private void newProcess() {
		// Image loads of a process that ended would otherwise call back into its dead activities.
		for (Activity a : dead) {
			for (com.squareup.picasso.Picasso loader : fields(a, com.squareup.picasso.Picasso.class)) {
				for (com.squareup.picasso.Target target : fields(a, com.squareup.picasso.Target.class)) {
					loader.cancelRequest(target);
				}
			}
		}
		dead.clear();
		// The statics a fresh process would start with; keep this in step with any static state
		// the app adds.
		PlayerService.isPlaying = false;
		PlayerService.multiPlayer = null;
		ActivityPlayer.voteWasCast = false;
		ActivityPlayer.songTitle = "";
		ActivityPlayer.songArtist = null;
		ActivityPlayer.songCover = null;
		ActivityPlayer.odFilePlaying = -1;
		exited = false;
	}

	/** Taps the launcher icon. */
	public ActivitySplashScreen launch() {
		return (ActivitySplashScreen) start(new Intent(app, ActivitySplashScreen.class));
	}

	/** Starts an activity of the app from outside it, as the system would. */
	public Activity start(Intent intent) {
		if (exited) {
			// Gives the ended process's threads a second to wind down before the statics are reset
			// under them.
			run(1000);
			newProcess();
		}
		// Starting an activity from the application context needs a new task.
		act(() -> app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
		return top();
	}

	/** The media players given this address, oldest first. */
	public List<ShadowMediaPlayer> playersOf(String url) {
		List<ShadowMediaPlayer> found = new ArrayList<ShadowMediaPlayer>();
		for (MediaPlayer p : mediaPlayers) {
			if (shadowOf(p).getDataSource() != null && shadowOf(p).getDataSource().equals(DataSource.toDataSource(url))) {
				found.add(shadowOf(p));
			}
		}
		return found;
	}

	/** The media player last given this address, if any. */
	public ShadowMediaPlayer mediaPlayer(String url) {
		List<ShadowMediaPlayer> found = playersOf(url);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity top = top();
		if (!type.isInstance(top)) {
			throw new AssertionError("Expected " + type.getSimpleName() + " on screen, found " + (top == null ? "none" : top.getClass().getSimpleName()));
		}
		return (T) top;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> c = services.get(type);
		return c == null ? null : (T) c.get();
	}

	/** The user leaves the app for the home screen. */
	public void home() {
		Entry e = stack.get(stack.size() - 1);
		act(() -> {
			e.controller.pause();
			e.resumed = false;
			e.controller.stop();
		});
	}

	/** The user comes back to the app. */
	public void reopen() {
		Entry e = stack.get(stack.size() - 1);
		act(() -> {
			e.controller.restart().resume();
			e.resumed = true;
		});
	}

	/** The user turns the phone; the activity takes the change itself where the manifest says so. */
	public void rotate() {
		Entry e = stack.get(stack.size() - 1);
		Configuration c = new Configuration(app.getResources().getConfiguration());
		// Turns portrait into landscape, and any other orientation into landscape's opposite.
		c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		act(() -> e.controller.configurationChange(c));
	}

	/** Runs a user action (a tap, a key) on the main thread, then what it set off. */
	public void act(Runnable action) {
		// An exit inside the action ends the process rather than failing the test; drain then runs
		// everything the action set off.
		exitSafe(action::run);
		drain();
	}

	public void click(int viewId) {
		View v = top().findViewById(viewId);
		if (v == null) {
			throw new AssertionError("No view " + viewId + " on " + top().getClass().getSimpleName());
		}
		act(v::performClick);
	}

	/** Lets the given time pass, at the pace of a real device. */
	public void run(long millis) {
		// Steps of 50 ms: the clock moves 50 ms, then the test sleeps 50 ms, so background threads
		// keep pace with the clock. 1000 ms is 20 steps and about a second of real time.
		for (long t = 0; t < millis; t += 50) {
			drain();
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			sleep(50);
		}
		drain();
	}

	/** Lets the given time pass on the clock quickly (for timers), giving the app's threads a little real time. */
	public void fastForward(long millis) {
		// Steps of 200 ms with a 2 ms sleep: 31000 ms is 155 steps and about 310 ms of real time,
		// too little for slow background work.
		for (long t = 0; t < millis; t += 200) {
			drain();
			ShadowSystemClock.advanceBy(Duration.ofMillis(200));
			sleep(2);
		}
		drain();
	}

	/** Lets time pass until the condition holds. */
	public void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		// Checks every 100 ms of device time; the final check lets a condition that came true in
		// the last step still pass.
		for (long t = 0; t < timeoutMillis; t += 100) {
			if (condition.getAsBoolean()) {
				return;
			}
			run(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out waiting for " + what + "; on screen: " + screen());
		}
	}

	/** Ends the app as its exit would, if it has not ended yet. */
	public void shutDown() {
		// Only the player's back press ends the app; kill then ends the process even if that press
		// did not.
		if (top() instanceof ActivityPlayer && !exited) {
			act(() -> top().onBackPressed());
		}
		kill();
		// Lets background threads see their cancellations before the next test starts.
		run(1000);
	}

	/** What the screen shows: the top activity's visible texts, then an open dialog's. */
	public String screen() {
		StringBuilder s = new StringBuilder(top() == null ? "(no activity)" : top().getClass().getSimpleName() + ":");
		if (top() != null) {
			texts(top().getWindow().getDecorView(), s);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			s.append("\n  dialog:");
			texts(dialog.getWindow().getDecorView(), s);
		}
		return s.toString();
	}

	public static void texts(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			s.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof SurfaceView || v instanceof android.webkit.WebView || v instanceof com.google.android.gms.ads.AdView) {
			s.append(" (").append(v.getClass().getSimpleName()).append(')');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), s);
			}
		}
	}

	// ---- the system's side ----

	private void drain() {
		// Repeats until the system has nothing to do and the main looper is idle. The guard stops
		// endless rescheduling without any error.
		for (int guard = 0; guard < 100000; guard++) {
			boolean busy = system();
			if (!main.isIdle()) {
				exitSafe(main::runOneTask);
				busy = true;
			}
			if (!busy) {
				return;
			}
		}
	}

	private boolean system() {
		boolean busy = false;
		for (Entry e : new ArrayList<Entry>(stack)) {
			// Surfaces first, so their callbacks run before the rest of this pass.
			busy |= createSurfaces(e.controller.get().getWindow().getDecorView());
		}

		List<Intent> stopped = new ArrayList<Intent>();
		for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
			stopped.add(0, i);
		}
		// Stops come before starts, so a service both stopped and started since the last pass ends
		// up running as a new instance.
		for (Intent i : stopped) {
			ServiceController<? extends Service> c = services.remove(serviceClass(i));
			if (c != null) {
				exitSafe(c::destroy);
			}
			busy = true;
		}
		List<Intent> started = new ArrayList<Intent>();
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			started.add(0, i);
		}
		for (Intent i : started) {
			Class<? extends Service> type = serviceClass(i);
			exitSafe(() -> {
				ServiceController<? extends Service> c = services.get(type);
				if (c == null) {
					// Created on its first start; later starts reuse it. startId counts up across
					// all services.
					c = Robolectric.buildService(type, i).create();
					services.put(type, c);
				}
				c.withIntent(i).startCommand(0, ++startId);
			});
			busy = true;
		}

		List<ShadowActivity.IntentForResult> launched = new ArrayList<ShadowActivity.IntentForResult>();
		for (ShadowActivity.IntentForResult r = shadowOf(app).getNextStartedActivityForResult(); r != null; r = shadowOf(app).getNextStartedActivityForResult()) {
			launched.add(0, r);
		}
		// Every launch is taken from the for-result queue above; the plain queue is emptied so it
		// does not grow.
		shadowOf(app).clearNextStartedActivities();
		for (ShadowActivity.IntentForResult r : launched) {
			launchActivity(r.intent, r.requestCode);
			busy = true;
		}

		// Top down. Destroying or returning can end the process and clear the stack, so the index
		// is checked against the size again.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i >= stack.size()) {
				continue;
			}
			Entry e = stack.get(i);
			if (e.controller.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				exitSafe(() -> {
					// Only a resumed activity is paused, so none is paused twice.
					if (e.resumed) {
						e.controller.pause();
					}
					e.controller.stop().destroy();
				});
				// Only the new top is brought back; an activity finishing below the top returns to
				// nobody.
				if (wasTop && !stack.isEmpty()) {
					returnTo(stack.get(stack.size() - 1), e);
				}
				busy = true;
			}
		}
		return busy;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent i) {
		try {
			return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void launchActivity(Intent intent, int requestCode) {
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (Exception notOurs) {
			externalIntents.add(intent);
			return;
		}
		// An activity started after an exit starts in a new process.
		if (exited) {
			newProcess();
		}
		Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// The caller pauses before the new activity is set up, and stops after it, unless it is
		// already finishing.
		if (caller != null && caller.resumed) {
			exitSafe(caller.controller::pause);
			caller.resumed = false;
		}
		Entry e = new Entry();
		e.controller = Robolectric.buildActivity(type, intent);
		e.requestCode = requestCode;
		stack.add(e);
		created.add(e.controller.get());
		exitSafe(() -> {
			e.controller.setup();
			e.resumed = true;
		});
		if (caller != null && !caller.controller.get().isFinishing()) {
			exitSafe(caller.controller::stop);
		}
	}

	private void returnTo(Entry e, Entry finished) {
		exitSafe(() -> {
			e.controller.restart();
			// The result comes between restart and resume, by reflection because onActivityResult
			// is protected.
			if (finished.requestCode >= 0) {
				Activity done = finished.controller.get();
				Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				onResult.setAccessible(true);
				try {
					onResult.invoke(e.controller.get(), finished.requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				} catch (java.lang.reflect.InvocationTargetException ex) {
					// Unwrapped so that an exit inside onActivityResult reaches exitSafe as
					// itself.
					throw ex.getCause();
				}
			}
			e.controller.resume();
			e.resumed = true;
		});
	}

	private boolean createSurfaces(View v) {
		boolean created = false;
		// Only shown surface views, and each only once, since add is false for a view already
		// seen.
		if (v instanceof SurfaceView && v.isShown() && surfaces.add((SurfaceView) v)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			// A copy, since a callback may add or remove callbacks.
			for (android.view.SurfaceHolder.Callback cb : new ArrayList<android.view.SurfaceHolder.Callback>(holder.getCallbacks())) {
				exitSafe(() -> cb.surfaceCreated(holder));
			}
			created = true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				created |= createSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
		return created;
	}

	private interface Step {
		void run() throws Throwable;
	}

	/**
	 * ExitException, thrown directly or as any cause, ends the process; other unchecked throwables
	 * pass through, checked ones come out wrapped.
	 */
	private void exitSafe(Step step) {
		try {
			step.run();
		} catch (ExitException e) {
			kill();
		} catch (RuntimeException | Error e) {
			if (isExit(e)) {
				kill();
			} else {
				throw e;
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	private static boolean isExit(Throwable t) {
		for (; t != null; t = t.getCause()) {
			if (t instanceof ExitException) {
				return true;
			}
		}
		return false;
	}

	/** The process ends: its activities and services go without further callbacks, its threads stop. */
	private void kill() {
		// Set first, so that anything running during the teardown sees the process as ended.
		exited = true;
		// Stop requests still queued are recorded here rather than destroyed one by one.
		for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
			stoppedAtExit.add(i.getComponent().getClassName());
		}
		for (Activity a : created) {
			// Finished activities too, since their tasks outlive them.
			for (android.os.AsyncTask<?, ?, ?> task : fields(a, android.os.AsyncTask.class)) {
				task.cancel(true);
			}
		}
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// Only receivers of app classes registered at runtime; those the manifest declares
			// stay.
			if (!declared.contains(w) && w.broadcastReceiver.getClass().getName().startsWith("com.meldezo.player")) {
				try {
					app.unregisterReceiver(w.broadcastReceiver);
				} catch (IllegalArgumentException alreadyGone) {
					// registered more than once, and gone with the first
				}
			}
		}
		stack.clear();
		dead.addAll(created);
		created.clear();
		for (ServiceController<? extends Service> c : new ArrayList<ServiceController<? extends Service>>(services.values())) {
			try {
				// A service failing in destroy is ignored: the process is gone either way.
				c.destroy();
			} catch (RuntimeException ignored) {
				// the process is gone
			}
		}
		services.clear();
	}

	/** What an activity's own fields of this type hold. */
	private static <T> List<T> fields(Activity a, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Only fields declared by the activity's own class, not those of its superclasses.
		for (java.lang.reflect.Field f : a.getClass().getDeclaredFields()) {
			if (type.isAssignableFrom(f.getType())) {
				try {
					f.setAccessible(true);
					Object value = f.get(a);
					if (value != null) {
						found.add(type.cast(value));
					}
				} catch (ReflectiveOperationException ignored) {
					// not the activity's own field after all
				}
			}
		}
		return found;
	}

	private static String address(DataSource source) throws ReflectiveOperationException {
		// Reads a private Robolectric field by name; it breaks if that field is renamed.
		java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
		f.setAccessible(true);
		return (String) f.get(source);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
