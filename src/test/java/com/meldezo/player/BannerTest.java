package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

/** J18 banner ads in the player and the file list screen. */
public class BannerTest extends AppTest {

	@Test
	public void stationBannerShowsInThePlayerAndTheListAndItsTapOpensTheLink() {
		openPlayerAndWaitForSong();
		device.waitFor("the banner", () -> view(R.id.custom_banner).isShown(), 8000);
		assertEquals(View.GONE, view(R.id.adView).getVisibility());
		device.click(R.id.custom_banner);
		assertEquals("http://harbour-cafe.example/", device.externalIntents.get(0).getDataString());

		menu("ON DEMAND");
		device.click(R.id.playlist_display);
		device.top(ActivitySelectFile.class);
		device.waitFor("the banner on the list", () -> view(R.id.custom_banner).isShown(), 8000);
	}

	@Test
	public void sequenceModeShowsTheScriptBanner() {
		data("WMLZ.advertisingMode", "SEQ");
		data("WMLZ.ad.BNR", "BNR|BNR||http://harbour-cafe.example/|LOCAL|<iframe src=\"/ads/harbour-cafe.html\"></iframe>");
		openPlayer();
		device.waitFor("the script banner", () -> view(R.id.custom_script_banner).isShown(), 8000);
		assertEquals(View.GONE, view(R.id.custom_banner).getVisibility());
		String page = shadowOf((WebView) view(R.id.custom_script_banner)).getLastLoadData().data;
		assertTrue(page, page.contains("<iframe src=\"http://player-host.example/ads/harbour-cafe.html\"></iframe></body></html>"));
	}

	@Test
	public void adNetworkModeShowsTheAdView() {
		launchStation("KMLZ", "kq9Z2wP5");
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
		assertEquals(View.GONE, view(R.id.custom_banner).getVisibility());
		assertEquals(View.GONE, view(R.id.custom_script_banner).getVisibility());
	}
}
