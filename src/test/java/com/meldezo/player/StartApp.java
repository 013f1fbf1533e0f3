package com.meldezo.player;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the app's launcher activity (or, with -Dcallsign and
 * -Dauthtoken, the splash for that station) against the station stand-in, lets time pass through
 * the splash and any pre-rolls into the player, printing each screen that comes up, then exits.
 */
@RunWith(StationRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device device = new Device();
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ActivitySplashScreen.class);
		if (System.getProperty("callsign") != null) {
			launch.putExtra("this_callsign", System.getProperty("callsign"));
			launch.putExtra("this_authtoken", System.getProperty("authtoken", ""));
		}
		device.start(launch);
		String last = "";
		long inPlayer = 0;
		// The loop stops after 90 s of device time, when the app exits or leaves no screen, or
		// after 8 s spent in the player.
		for (long t = 0; t < 90000 && !device.exited && device.top() != null && inPlayer < 8000; t += 250) {
			String screen = device.screen();
			// A screen is printed only when it changes, so each step shows up once with its time.
			if (!screen.equals(last)) {
				System.out.printf("%5.1fs  %s%n", t / 1000.0, screen);
				last = screen;
			}
			// The count resets whenever another screen is on top, so the 8 s in the player must be
			// unbroken.
			inPlayer = device.top() instanceof ActivityPlayer ? inPlayer + 250 : 0;
			device.run(250);
		}
		device.shutDown();
		System.out.println("The app has ended.");
	}
}
