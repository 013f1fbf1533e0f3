/*
 * Checks the banner ads on the player and the file list screen by driving a new Device through the
 * AppTest helpers. Tests that change the station data with data(...) do so before the player
 * opens, so its first requests already see the change. Each test then watches which of the three
 * banner views (adView, custom_banner, custom_script_banner) is shown, and where needed reads
 * BannerService's broadcasts and fields.
 */
package com.meldezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J18 banner ads in the player and the file list screen. */
public class BannerTest extends AppTest {

	@Test
	public void stationBannerShowsInThePlayerAndTheListAndItsTapOpensTheLink() {
		openPlayerAndWaitForSong();
		device.waitFor("the banner", () -> view(R.id.custom_banner).isShown(), 8000);
		assertEquals(View.GONE, view(R.id.adView).getVisibility());
		// The tapped link has no app class to start, so Device's launchActivity puts the intent in
		// externalIntents instead of on the stack.
		device.click(R.id.custom_banner);
		assertEquals("http://harbour-cafe.example/", device.externalIntents.get(0).getDataString());

		menu("ON DEMAND");
		device.click(R.id.playlist_display);
		device.top(ActivitySelectFile.class);
		device.waitFor("the banner on the list", () -> view(R.id.custom_banner).isShown(), 8000);
	}

	@Test
	public void leavingTheFileListStopsItsBannerRotation() {
		data("WMLZ.bannerRotationFqcy", "1");
		openPlayer();
		menu("ON DEMAND");
		device.click(R.id.playlist_display);
		ActivitySelectFile list = device.top(ActivitySelectFile.class);
		device.waitFor("the banner on the list", () -> view(R.id.custom_banner).isShown(), 8000);
		// Pressing back must also stop BannerService; the 500 ms run lets any request already
		// under way finish before the count is taken.
		device.act(list::onBackPressed);
		assertNull("the banner service is stopped", device.service(BannerService.class));
		device.run(500);
		int sent = bannersSent();
		device.run(3000);
		// 3000 more milliseconds with the same count means no rotation kept running once the list
		// was left.
		assertEquals("no banner is asked for after", sent, bannersSent());
	}

	/**
	 * Counts every broadcast with the BANNER_REQUEST_RESULT action that the application has sent
	 * in this test so far.
	 */
	private static int bannersSent() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			n += BannerService.BANNER_REQUEST_RESULT.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void sequenceModeShowsTheScriptBanner() throws Exception {
		data("WMLZ.bannerRotationFqcy", "1");
		data("WMLZ.advertisingMode", "SEQ");
		data("WMLZ.ad.BNR", "BNR|BNR||http://harbour-cafe.example/|LOCAL|<iframe src=\"/ads/harbour-cafe.html\"></iframe>");
		openPlayer();
		device.waitFor("the script banner", () -> view(R.id.custom_script_banner).isShown(), 8000);
		assertEquals(View.GONE, view(R.id.custom_banner).getVisibility());
		String page = shadowOf((WebView) view(R.id.custom_script_banner)).getLastLoadData().data;
		// The ad's relative iframe src comes out prefixed with the player host inside the loaded
		// page.
		assertTrue(page, page.contains("<iframe src=\"http://player-host.example/ads/harbour-cafe.html\"></iframe></body></html>"));

		// requestUrl is private, so it is read by reflection, once before and once after 2500 ms
		// of rotation.
		Field request = BannerService.class.getDeclaredField("requestUrl");
		request.setAccessible(true);
		String asked = (String) request.get(device.service(BannerService.class));
		device.run(2500);
		assertEquals("each rotation asks alike", asked, request.get(device.service(BannerService.class)));
	}

	@Test
	public void adNetworkModeShowsTheAdView() {
		// Starts the splash screen with this call sign and token as intent extras, where
		// openPlayer would start it from the launcher.
		launchStation("KMLZ", "kq9Z2wP5");
		device.waitFor("the player", () -> device.top() instanceof ActivityPlayer, 15000);
		assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
		assertEquals(View.GONE, view(R.id.custom_banner).getVisibility());
		assertEquals(View.GONE, view(R.id.custom_script_banner).getVisibility());
	}
}
