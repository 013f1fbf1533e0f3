/*
 * Station stand-in: a small HTTP server playing the player host (player-host.example) and the
 * social sites (graph.facebook.com, www.facebook.com, api.twitter.com) for the Meldezo player,
 * which can't reach the real ones here. Every answer is worked out from the request, the clock
 * and the station data file (stubs/stations.properties, or the path given at start).
 * The host names reach it through the JVM setting -Djdk.net.hosts.file=stubs/hosts (see README).
 */
package com.meldezo.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StationServer {
	/** The station data; changes take effect on the next request. */
	public static final Properties data = new Properties();
	private static final Set<String> votes = new HashSet<String>();
	private static HttpServer server;

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty("station.data", args[0]);
		}
		start();
	}

	/** Starts the stand-in once per JVM on 127.0.0.1 (port 80, or -Dstation.port). */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		reload();
		int port = Integer.parseInt(System.getProperty("station.port", "80"));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		} catch (BindException e) {
			System.err.println("Station stand-in: port " + port + " is taken; using the one already there.");
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "station-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", StationServer::handle);
		server.start();
	}

	/** Reads the data file again, dropping any changes made since. */
	public static synchronized void reload() throws IOException {
		data.clear();
		votes.clear();
		try (InputStreamReader in = new InputStreamReader(
				new FileInputStream(System.getProperty("station.data", "stubs/stations.properties")), StandardCharsets.UTF_8)) {
			data.load(in);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (host.equals("graph.facebook.com")) {
				facebookGraph(ex, path);
			} else if (host.equals("www.facebook.com")) {
				facebookFeed(ex, q.get("id"));
			} else if (host.equals("api.twitter.com")) {
				twitterTimeline(ex, q.get("screen_name"));
			} else if (path.startsWith("/dx/get_control.cfm")) {
				control(ex, q);
			} else if (path.startsWith("/dx/status.cfm")) {
				status(ex, q.get("stationCallSign"));
			} else if (path.startsWith("/dx/get_playlist_history.cfm")) {
				playlist(ex, q);
			} else if (path.startsWith("/dx/blackout_check.cfm")) {
				blackout(ex, q.get("stationCallSign"));
			} else if (path.startsWith("/dx/media_rate.cfm")) {
				rate(ex, q);
			} else if (path.startsWith("/dx/ad_campaign.cfm")) {
				adCampaign(ex, q);
			} else if (path.startsWith("/stream/")) {
				stream(ex, path.substring("/stream/".length()));
			} else if (path.startsWith("/img/")) {
				image(ex, path);
			} else if (path.startsWith("/od/") || path.startsWith("/media/")) {
				media(ex, path);
			} else if (path.startsWith("/pages/")) {
				send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + esc(path.substring(7)) + "</h1></body></html>");
			} else {
				send(ex, 404, "text/plain", "Not found: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ---- the player host ----

	private static void control(HttpExchange ex, Map<String, String> q) throws IOException {
		String cs = q.getOrDefault("stationCallSign", "");
		if (!authorized(cs, q)) {
			xml(ex, "<error><message>Unknown station or wrong authorization token</message></error>");
			return;
		}
		StringBuilder x = new StringBuilder("<controlDoc>");
		tag(x, "enableStream", get(cs, "enableStream"));
		tag(x, "playSessionID", UUID.randomUUID().toString());
		tag(x, "stationSlogan", get(cs, "slogan"));
		tag(x, "stationInfo", get(cs, "info"));
		tag(x, "stationEmail", get(cs, "email"));
		tag(x, "stationPhone", get(cs, "phone"));
		tag(x, "stationUrl", get(cs, "website"));
		tag(x, "socURLFacebook", get(cs, "facebook"));
		tag(x, "socURLTwitter", get(cs, "twitter"));
		tag(x, "socURLYouTube", get(cs, "youtube"));
		tag(x, "logoUrl", url("/img/" + cs + "-logo.png"));
		tag(x, "streamUrl", url("/stream/" + cs));
		tag(x, "showAds", get(cs, "showAds"));
		tag(x, "statusUrl", url("/dx/status.cfm?stationCallSign=" + cs));
		tag(x, "songChangeHfCheck", get(cs, "songChangeHfCheck"));
		tag(x, "songChangeHfPadding", get(cs, "songChangeHfPadding"));
		tag(x, "mediaRateURL", url("/dx/media_rate.cfm?rateType=song"));
		tag(x, "dspAlbumArt", get(cs, "dspAlbumArt"));
		tag(x, "dspSongData", get(cs, "dspSongData"));
		tag(x, "streamStartMode", get(cs, "streamStartMode"));
		tag(x, "dftAlbumArt", url("/img/" + cs + "-default-art.png"));
		tag(x, "dcsTriggerDelay", get(cs, "dcsTriggerDelay"));
		tag(x, "dspBuySong", get(cs, "dspBuySong"));
		tag(x, "dspSleepTimer", get(cs, "dspSleepTimer"));
		tag(x, "dspAlarmClock", get(cs, "dspAlarmClock"));
		tag(x, "localServerTSUTC", format("dd MMM yyyy HH:mm:ss", System.currentTimeMillis()));
		tag(x, "bannerRotationFqcy", get(cs, "bannerRotationFqcy"));
		tag(x, "prerollBannerDuration", get(cs, "prerollBannerDuration"));
		tag(x, "playerAdvertisingMode", get(cs, "advertisingMode"));
		tag(x, "adCampaignGetUrl", url("/dx/ad_campaign.cfm"));
		tag(x, "geoCtCode", get(cs, "geoCtCode"));
		tag(x, "geoDMACode", get(cs, "geoDMACode"));
		tag(x, "sGenre", get(cs, "genre"));
		for (String flag : new String[] { "sLocaFillOnAdnFail", "sTerrFillOnLocalFail", "sBedFillOnAllFail", "sBedFillFileName", "rejoinPriority", "onDemandFill" }) {
			tag(x, flag, get(cs, flag));
		}
		tag(x, "streamRoot", url("/od"));
		x.append("<ondemand autostart=\"").append(get(cs, "odAutoStart")).append("\" path=\"").append(cs)
				.append("\" cover=\"").append(url("/img/" + cs + "-od-cover.png")).append("\">");
		for (String[] file : list(cs, "ondemand")) {
			x.append("<file>");
			tag(x, "fileDspName", file[0]);
			tag(x, "fileName", file[1]);
			tag(x, "duration", file[2]);
			x.append("</file>");
		}
		x.append("</ondemand><stationGroup>");
		for (String member : get(cs, "group").split(",")) {
			if (station(member.trim())) {
				x.append("<stGstation>");
				tag(x, "callSign", member.trim());
				tag(x, "authToken", get(member.trim(), "authToken"));
				tag(x, "stationSlogan", get(member.trim(), "slogan"));
				x.append("</stGstation>");
			}
		}
		x.append("</stationGroup><customMenu>");
		for (String[] item : list(cs, "menuItems")) {
			x.append("<menuItem>");
			tag(x, "label", item[0]);
			tag(x, "url", item[1]);
			x.append("</menuItem>");
		}
		xml(ex, x.append("</customMenu></controlDoc>").toString());
	}

	/** The item of the schedule playing now: {item fields..., start millis}, cycling since the epoch. */
	private static List<String[]> schedule(String cs, long now, int back) {
		List<String[]> items = list(cs, "schedule");
		long cycle = 0;
		for (String[] item : items) {
			cycle += seconds(item) * 1000L;
		}
		long into = now % cycle;
		int i = 0;
		while (into >= seconds(items.get(i)) * 1000L) {
			into -= seconds(items.get(i)) * 1000L;
			i++;
		}
		long start = now - into;
		List<String[]> result = new ArrayList<String[]>();
		for (int n = 0; n <= back; n++) {
			String[] item = items.get(i);
			String[] withStart = java.util.Arrays.copyOf(item, item.length + 1);
			withStart[item.length] = String.valueOf(start);
			result.add(withStart);
			i = (i + items.size() - 1) % items.size();
			start -= seconds(items.get(i)) * 1000L;
		}
		return result;
	}

	private static int seconds(String[] item) {
		return Integer.parseInt(item[0].equals("ADV") ? item[1] : item[3]);
	}

	private static void status(HttpExchange ex, String cs) throws IOException {
		if (!station(cs)) {
			send(ex, 404, "text/plain", "Unknown station");
			return;
		}
		String[] now = schedule(cs, System.currentTimeMillis(), 0).get(0);
		StringBuilder x = new StringBuilder("<nowPlaying>");
		boolean adv = now[0].equals("ADV");
		tag(x, "programType", adv ? "ADV" : "PGM");
		tag(x, "title", adv ? "" : now[0]);
		tag(x, "artist", adv ? "" : now[1]);
		tag(x, "album", adv ? "" : now[2]);
		tag(x, "duration", String.valueOf(seconds(now)));
		tag(x, "cover", adv ? "" : url("/img/cover-" + slug(now[0]) + ".png"));
		tag(x, "programStartTS", format("dd MMM yyyy HH:mm:ss", Long.parseLong(now[now.length - 1])));
		xml(ex, x.append("</nowPlaying>").toString());
	}

	private static void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
		String cs = q.getOrDefault("stationCallSign", "");
		if (!authorized(cs, q)) {
			xml(ex, "<playlist></playlist>");
			return;
		}
		StringBuilder x = new StringBuilder("<playlist>");
		List<String[]> played = schedule(cs, System.currentTimeMillis(), Integer.parseInt(get(cs, "historyLength")));
		for (String[] song : played.subList(1, played.size())) {
			if (!song[0].equals("ADV")) {
				x.append("<song>");
				tag(x, "title", song[0]);
				tag(x, "artist", song[1]);
				tag(x, "cover", url("/img/cover-" + slug(song[0]) + ".png"));
				tag(x, "programStartTS", format("yyyy-MM-dd HH:mm:ss.SSS", Long.parseLong(song[song.length - 1])));
				x.append("</song>");
			}
		}
		xml(ex, x.append("</playlist>").toString());
	}

	/** A blackout is a window "from/until" (UTC, yyyy-MM-dd HH:mm:ss) in the station's data. */
	private static void blackout(HttpExchange ex, String cs) throws Exception {
		boolean active = false;
		String next = "";
		if (station(cs) && get(cs, "blackout").contains("/")) {
			SimpleDateFormat f = utc("yyyy-MM-dd HH:mm:ss");
			String[] window = get(cs, "blackout").split("/");
			long now = System.currentTimeMillis();
			active = f.parse(window[0]).getTime() <= now && now < f.parse(window[1]).getTime();
			next = active ? window[1] : (now < f.parse(window[0]).getTime() ? window[0] : "");
		}
		StringBuilder x = new StringBuilder("<blackoutCheck>");
		tag(x, "blackoutActive", String.valueOf(active));
		tag(x, "blackoutNextDTM", next);
		xml(ex, x.append("</blackoutCheck>").toString());
	}

	private static void rate(HttpExchange ex, Map<String, String> q) throws IOException {
		String cs = q.getOrDefault("stationCallSign", "");
		String title = q.getOrDefault("mediaRateTitle", "");
		if (get(cs, "ratingOnline").equals("false")) {
			send(ex, 503, "text/plain", "Rating is off line");
			return;
		}
		StringBuilder x = new StringBuilder("<mediaRate>");
		if (!station(cs) || title.isEmpty()) {
			tag(x, "error", "true");
			tag(x, "message", "There is no song to rate right now.");
		} else if (!votes.add(q.get("playSessionID") + "|" + cs + "|" + title + "|" + q.get("mediaRateStartTS"))) {
			tag(x, "error", "true");
			tag(x, "message", "You have already rated " + title + ".");
		} else {
			tag(x, "error", "false");
			tag(x, "message", "Thanks! Your " + q.get("mediaRateVote") + " vote for " + title + " was counted.");
		}
		xml(ex, x.append("</mediaRate>").toString());
	}

	/** Campaign assets per ctype: name|mediaType|mediaSRC|link|providerCode|bannerCode, comma separated. */
	private static void adCampaign(HttpExchange ex, Map<String, String> q) throws IOException {
		String cs = q.getOrDefault("stationCallSign", "");
		List<String[]> assets = station(cs) ? list(cs, "ad." + q.get("ctype")) : new ArrayList<String[]>();
		StringBuilder types = new StringBuilder();
		StringBuilder json = new StringBuilder();
		for (String[] a : assets) {
			types.append(types.length() > 0 ? "," : "").append(a[0]);
			json.append(json.length() > 0 ? "," : "").append('"').append(a[0]).append("\":{")
					.append("\"mediaType\":\"").append(a[1]).append("\",")
					.append("\"mediaSRC\":\"").append(a[2].isEmpty() ? "" : url(a[2])).append("\",")
					.append("\"link\":\"").append(a.length > 3 ? a[3] : "").append("\",")
					.append("\"providerCode\":\"").append(a.length > 4 ? a[4] : "LOCAL").append("\",")
					.append("\"bannerCode\":\"").append(a.length > 5 ? a[5].replace("\"", "\\\"") : "").append("\",")
					.append("\"cClassificationID\":\"").append(Math.abs(a[0].hashCode() % 100)).append("\",")
					.append("\"adCampaignId\":\"").append(cs).append('-').append(q.get("ctype")).append("\",")
					.append("\"cClassificationSeparation\":\"false\"}");
		}
		send(ex, 200, "application/json", "{\"filledAssetCount\":\"" + assets.size() + "\",\"filledAssetTypes\":\""
				+ types + "\",\"adCampaignAssets\":{" + json + "}}");
	}

	/** The live stream: bytes for as long as the player listens, unless the station is off the air. */
	private static void stream(HttpExchange ex, String cs) throws IOException {
		if (!station(cs) || get(cs, "onAir").equals("false")) {
			send(ex, 503, "text/plain", "Stream unavailable");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "audio/aacp");
		ex.getResponseHeaders().set("icy-name", get(cs, "slogan"));
		ex.sendResponseHeaders(200, 0);
		byte[] frame = new byte[4096];
		long end = System.currentTimeMillis() + 10 * 60 * 1000;
		try (OutputStream out = ex.getResponseBody()) {
			while (System.currentTimeMillis() < end && !get(cs, "onAir").equals("false")) {
				out.write(frame);
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// the player stopped listening
		}
	}

	private static void image(HttpExchange ex, String path) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(path.hashCode() & 0xffffff));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	/** On-demand files (/od/CALLSIGN/file) and ad media (/media/file); their length says their duration. */
	private static void media(HttpExchange ex, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String seconds = data.getProperty("media." + name);
		if (path.startsWith("/od/")) {
			String cs = path.split("/")[2];
			for (String[] file : station(cs) ? list(cs, "ondemand") : new ArrayList<String[]>()) {
				if (file[1].equals(name)) {
					seconds = file[2];
				}
			}
		}
		if (seconds == null) {
			send(ex, 404, "text/plain", "No such file: " + name);
			return;
		}
		ex.getResponseHeaders().set("X-Content-Duration", seconds);
		send(ex, 200, "audio/mpeg", new byte[(int) Math.round(Double.parseDouble(seconds) * 16)]);
	}

	// ---- the social sites ----

	private static void facebookGraph(HttpExchange ex, String path) throws IOException {
		// Any path other than a picture answers with the page's id and name from the data file and
		// asks for no access token, unlike the real Graph API, which requires one.
		String[] parts = path.split("/");
		if (parts.length == 3 && parts[2].equals("picture")) {
			ex.getResponseHeaders().set("Location", url("/img/fb-" + parts[1] + ".png"));
			ex.sendResponseHeaders(302, -1);
			return;
		}
		String id = data.getProperty("social." + parts[parts.length - 1] + ".id");
		if (id == null) {
			send(ex, 404, "application/json", "{\"error\":{\"message\":\"Unknown page\"}}");
			return;
		}
		send(ex, 200, "application/json", "{\"id\":\"" + id + "\",\"name\":\"" + data.getProperty("social." + parts[parts.length - 1] + ".name") + "\"}");
	}

	private static String handleForId(String id) {
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("social.") && key.endsWith(".id") && data.getProperty(key).equals(id)) {
				return key.substring(7, key.length() - 3);
			}
		}
		return null;
	}

	private static void facebookFeed(HttpExchange ex, String id) throws IOException {
		String handle = handleForId(id);
		StringBuilder x = new StringBuilder("<rss version=\"2.0\"><channel>");
		long now = System.currentTimeMillis();
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		int n = 0;
		for (String[] post : handle == null ? new ArrayList<String[]>() : list("social." + handle, "posts")) {
			x.append("<item>");
			tag(x, "title", post[0]);
			tag(x, "description", post[1]);
			tag(x, "link", post[2]);
			tag(x, "pubDate", f.format(new Date(now - ++n * 3600000L)));
			x.append("</item>");
		}
		// Facebook served its page feeds as RSS that readers parsed leniently, as HTML.
		send(ex, 200, "text/html; charset=utf-8", x.append("</channel></rss>").toString());
	}

	/**
	 * Any path on api.twitter.com gets this timeline, with no authentication. The real API's v1.1
	 * timelines need an OAuth-signed request. Each tweet here carries only id, created_at, text
	 * and user, while real tweet objects also carry fields such as id_str.
	 */
	private static void twitterTimeline(HttpExchange ex, String handle) throws IOException {
		String id = data.getProperty("social." + handle + ".id");
		if (id == null) {
			send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
			return;
		}
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		StringBuilder json = new StringBuilder("[");
		long now = System.currentTimeMillis();
		int n = 0;
		for (String[] post : list("social." + handle, "posts")) {
			json.append(n > 0 ? "," : "").append("{\"id\":").append(Long.parseLong(id) * 1000 + ++n)
					.append(",\"created_at\":\"").append(f.format(new Date(now - n * 3600000L)))
					.append("\",\"text\":\"").append(post[1].replace("\"", "\\\""))
					.append("\",\"user\":{\"id\":").append(id)
					.append(",\"name\":\"").append(data.getProperty("social." + handle + ".name"))
					.append("\",\"screen_name\":\"").append(handle)
					.append("\",\"profile_image_url\":\"").append(url("/img/tw-" + handle + ".png")).append("\"}}");
		}
		send(ex, 200, "application/json", json.append("]").toString());
	}

	// ---- helpers ----

	private static boolean station(String cs) {
		return cs != null && data.getProperty(cs + ".authToken") != null;
	}

	private static boolean authorized(String cs, Map<String, String> q) {
		return station(cs) && get(cs, "authToken").equals(q.get("authToken"));
	}

	/** A station's setting, or the default for every station. */
	private static String get(String cs, String key) {
		return data.getProperty(cs + "." + key, data.getProperty("default." + key, ""));
	}

	/** A list setting: entries split by ';', fields by '|'. */
	private static List<String[]> list(String cs, String key) {
		List<String[]> result = new ArrayList<String[]>();
		for (String entry : get(cs, key).split(";")) {
			if (!entry.trim().isEmpty()) {
				result.add(entry.trim().split("\\|", -1));
			}
		}
		return result;
	}

	private static String url(String path) {
		return "http://" + data.getProperty("host", "player-host.example") + path;
	}

	private static String slug(String s) {
		return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String format(String pattern, long millis) {
		return utc(pattern).format(new Date(millis));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void tag(StringBuilder x, String name, String value) {
		x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			String key = URLDecoder.decode(kv[0], "UTF-8");
			if (!q.containsKey(key)) {
				q.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return q;
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
