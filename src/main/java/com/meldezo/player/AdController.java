package com.meldezo.player;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class AdController {

	/**
	 * Fetches the ad campaign at the given URL and returns its JSON document.
	 */
	public static JSONObject getAdCampaignJson(String url) throws Exception {
		String body = Jsoup.connect(url).ignoreContentType(true).execute().body();
		return new JSONObject(body);
	}
}
