package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StationRunner.class)
public class StartupTest {
	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() {
		device.shutDown();
	}

	@Test
	public void launcherShowsVersionThenOpensPlayerWithSlogan() {
		ActivitySplashScreen splash = device.launch();
		assertEquals("Cirrus\u00AE Mobile Player 6.0.4 / 64", ((TextView) splash.findViewById(R.id.appAboutLabel)).getText().toString());
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		ActivityPlayer player = device.top(ActivityPlayer.class);
		assertEquals("Meldezo FM - The Hits, All Day", ((TextView) player.findViewById(R.id.actionbar_text_station_slogan)).getText().toString());
		System.out.println(device.screen());
	}
}
