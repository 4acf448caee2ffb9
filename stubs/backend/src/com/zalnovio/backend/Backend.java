/*
 * Stand-in for the app builder's backend, which can't be had here: a small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver) at the address R.string.servicemap_url names. It serves the service
 * map (servicemap/*.json: each key with its method, params and reload interval) and answers each key from
 * the content of one sample app (stubs/backend/data, or another folder, whose missing files are taken from
 * stubs/backend/data): the AMS (ams.json, with the pages of pages/*.json in name order), the app's own
 * translation, what each key returns (content/KEY.json), selected by the request's parameters and paged
 * with take/skip, web pages (web/NAME.html at /web/NAME) and audio tracks (at /audio/NAME). Keys that write change the stored content
 * (see the Service classes beside this one). A key marked "raw" in the map (an outside service's address,
 * such as the analytics settings) answers its result without the envelope. One line per request goes to
 * standard output.
 */
package com.zalnovio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	public static final int PORT = 47311;
	public static final File DEFAULT_DATA = new File("stubs/backend/data");
	static final File TRANSLATION = new File("src/main/res/raw/translation_en");

	/** Answers one service key: returns the result, or throws Refused for {success: false}. */
	public interface Service {
		Object answer(Backend backend, Request request) throws Exception;
	}

	public static class Refused extends Exception {
		public Refused(String message) {
			super(message);
		}
	}

	/** An answer that sends the client on to another address, as a web page that ends on the app's URL. */
	public static class Redirect {
		public final String location;
		/** What the page tells the user, with a link on to the address, or null to go on at once. */
		public final String message;

		public Redirect(String location) {
			this(location, null);
		}

		public Redirect(String location, String message) {
			this.location = location;
			this.message = message;
		}
	}

	public static class Request {
		public final String method;
		public final String key;
		public final Map<String, String> params;
		public final String body;
		public final Map<String, String> form;

		Request(String method, String key, Map<String, String> params, String body, Map<String, String> form) {
			this.method = method;
			this.key = key;
			this.params = params;
			this.body = body;
			this.form = form;
		}

		public String param(String name) {
			return params.containsKey(name) ? params.get(name) : form.get(name);
		}

		public JSONObject json() throws JSONException {
			return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
		}
	}

	private File mData;
	private final HttpServer mServer;
	private final String mBase;
	private JSONObject mServiceMap;
	private final Map<String, Service> mServices = new HashMap<String, Service>();
	private final Map<String, JSONObject> mContent = new HashMap<String, JSONObject>();
	private final Set<String> mDown = new HashSet<String>();
	private final Map<String, JSONArray> mReceived = new HashMap<String, JSONArray>();
	private final Map<String, JSONObject> mState = new HashMap<String, JSONObject>();

	private Backend(File data, int port) throws IOException, JSONException {
		useData(data);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mBase = "http://127.0.0.1:" + port;
		register("AMS_APP_GET", new Service() {
			public Object answer(Backend backend, Request request) throws Exception {
				return ams();
			}
		});
		register("AMS_TRANSLATION_GET", new Service() {
			public Object answer(Backend backend, Request request) throws Exception {
				return readJson(TRANSLATION);
			}
		});
		UserServices.register(this);
		CatalogServices.register(this);
		FormServices.register(this);
		LoyaltyCardsServices.register(this);
		ScratchServices.register(this);
		SchedulingServices.register(this);
		StoreServices.register(this);
		OrderingServices.register(this);
		LiveAlbumServices.register(this);
		LoyaltyProgramServices.register(this);
		mServer.createContext("/", exchange -> handle(exchange));
		mServer.createContext("/graph/", new GraphServices(this));
		mServer.createContext("/donate/", new DonationServices(this));
		mServer.createContext("/stripe/", new StripeServices(this));
		System.setProperty("stripe.api.base", url("/stripe"));
		mServer.start();
	}

	public static Backend start(File data) throws IOException, JSONException {
		return new Backend(data, PORT);
	}

	/** Serves another sample app from now on; what it lacks comes from stubs/backend/data. */
	public synchronized void useData(File data) throws IOException, JSONException {
		mData = data;
		mContent.clear();
		mServiceMap = new JSONObject();
		for (File dir : new File[] { new File(DEFAULT_DATA, "servicemap"), new File(data, "servicemap") }) {
			File[] maps = dir.listFiles();
			for (int i = 0; maps != null && i < maps.length; i++) {
				JSONObject map = readJson(maps[i]);
				for (Iterator<String> keys = map.keys(); keys.hasNext();) {
					String key = keys.next();
					mServiceMap.put(key, map.get(key));
				}
			}
		}
	}

	private File file(String path) {
		File own = new File(mData, path);
		return own.exists() ? own : new File(DEFAULT_DATA, path);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Back to the sample app as stored: what writing services changed, keys set down and requests seen are dropped. */
	public synchronized void reset() {
		mContent.clear();
		mState.clear();
		mDown.clear();
		mReceived.clear();
	}

	public void register(String key, Service service) {
		mServices.put(key, service);
	}

	/** A key that is down answers HTTP 503. */
	public synchronized void setDown(String key, boolean down) {
		if (down) {
			mDown.add(key);
		} else {
			mDown.remove(key);
		}
	}

	/** What the app sent to a key (or a web page: web/NAME), one JSON object per request: its params and body. */
	public synchronized JSONArray received(String key) {
		JSONArray received = mReceived.get(key);
		return received == null ? new JSONArray() : received;
	}

	/** The stored content of a key (content/KEY.json), which writing services change. */
	public synchronized JSONObject content(String key) throws IOException, JSONException {
		JSONObject content = mContent.get(key);
		if (content == null) {
			File file = file("content/" + key + ".json");
			content = file.exists() ? readJson(file) : null;
			mContent.put(key, content);
		}
		return content;
	}

	/** State a writing service keeps (devices, orders, ...), created empty on first use. */
	public synchronized JSONObject stored(String name) {
		JSONObject state = mState.get(name);
		if (state == null) {
			state = new JSONObject();
			mState.put(name, state);
		}
		return state;
	}

	public String url(String path) {
		return mBase + path;
	}

	JSONObject ams() throws IOException, JSONException {
		JSONObject ams = readJson(file("ams.json"));
		JSONArray pages = ams.optJSONArray("pages");
		if (pages == null) {
			pages = new JSONArray();
			ams.put("pages", pages);
		}
		File[] files = file("pages").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				pages.put(readJson(file));
			}
		}
		return ams;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = readBody(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
				? parseQuery(body) : new HashMap<String, String>();
		try {
			if (path.startsWith("/img/")) {
				log(exchange.getRequestMethod(), path, params, body);
				sendImage(exchange, path);
				return;
			}
			if (path.startsWith("/audio/")) {
				log(exchange.getRequestMethod(), path, params, body);
				if (mDown.contains(path.substring(1))) {
					send(exchange, 503, "");
				} else {
					sendAudio(exchange, path);
				}
				return;
			}
			if (path.startsWith("/web/")) {
				log(exchange.getRequestMethod(), path, params, body);
				File page = file(path.substring(1) + ".html");
				record(path.substring(1), params, form, body);
				if (mDown.contains(path.substring(1))) {
					// a web page that is down can't be reached: the connection closes unanswered
					exchange.close();
					return;
				}
				send(exchange, page.exists() ? 200 : 404, page.exists() ? new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8) : "", "text/html; charset=utf-8");
				return;
			}
			if ("/servicemap".equals(path)) {
				log(exchange.getRequestMethod(), "servicemap", params, body);
				send(exchange, 200, serviceMap().toString());
				return;
			}
			String key = path.startsWith("/svc/") ? path.substring(5) : path.substring(1);
			log(exchange.getRequestMethod(), key, params, body);
			if (mDown.contains(key) || !mServiceMap.has(key)) {
				send(exchange, mDown.contains(key) ? 503 : 404, "");
				return;
			}
			record(key, params, form, body);

			Request request = new Request(exchange.getRequestMethod(), key, params, body, form);
			JSONObject envelope = new JSONObject();
			try {
				Service service = mServices.get(key);
				Object result = service != null ? service.answer(this, request) : contentAnswer(request);
				if (result instanceof Redirect && ((Redirect) result).message != null) {
					send(exchange, 200, "<html><body><p>" + ((Redirect) result).message + "</p><a href=\"" + ((Redirect) result).location
							+ "\">Back to the app</a></body></html>", "text/html; charset=utf-8");
					return;
				}
				if (result instanceof Redirect) {
					exchange.getResponseHeaders().set("Location", ((Redirect) result).location);
					send(exchange, 302, "");
					return;
				}
				envelope.put("success", true);
				envelope.put("result", result == null ? JSONObject.NULL : result);
			} catch (Refused refused) {
				envelope.put("success", false);
				envelope.put("result", refused.getMessage());
			}
			send(exchange, 200, mServiceMap.getJSONObject(key).optBoolean("raw") ? String.valueOf(envelope.get("result")) : envelope.toString());
		} catch (Exception e) {
			System.out.println("[backend] error: " + e);
			e.printStackTrace(System.out);
			send(exchange, 500, String.valueOf(e));
		}
	}

	private void record(String key, Map<String, String> params, Map<String, String> form, String body) throws JSONException {
		JSONObject record = new JSONObject();
		record.put("params", new JSONObject(params));
		record.put("form", new JSONObject(form));
		record.put("body", body);
		JSONArray received = mReceived.get(key);
		if (received == null) {
			received = new JSONArray();
			mReceived.put(key, received);
		}
		received.put(record);
	}

	/**
	 * A content file is {select: the request params choosing an entry (joined by "/"), entries: {value:
	 * result}, result: the answer when nothing is selected, page: the result's array that take/skip page}.
	 */
	private Object contentAnswer(Request request) throws Exception {
		JSONObject content = content(request.key);
		if (content == null) {
			throw new Refused("No content for " + request.key);
		}
		Object result = content.opt("result");
		Object select = content.opt("select");
		if (select != null) {
			JSONArray names = select instanceof JSONArray ? (JSONArray) select : new JSONArray().put(select);
			StringBuilder selector = new StringBuilder();
			for (int i = 0; i < names.length(); i++) {
				selector.append(i == 0 ? "" : "/").append(request.param(names.getString(i)));
			}
			JSONObject entries = content.getJSONObject("entries");
			result = entries.has(selector.toString()) ? entries.get(selector.toString()) : entries.opt("*");
			if (result == null) {
				throw new Refused("Nothing under " + selector + " in " + request.key);
			}
		}
		String pageField = content.optString("page", null);
		if (pageField != null && result instanceof JSONObject && request.param("take") != null) {
			return page(request, (JSONObject) result, pageField);
		}
		return result;
	}

	private JSONObject page(Request request, JSONObject result, String field) throws JSONException, IOException {
		JSONArray all = result.optJSONArray(field);
		if (all == null) {
			return result;
		}
		int take = Integer.parseInt(request.param("take"));
		int skip = request.param("skip") == null ? 0 : Integer.parseInt(request.param("skip"));
		JSONArray page = new JSONArray();
		for (int i = skip; i < Math.min(all.length(), skip + take); i++) {
			page.put(all.get(i));
		}
		JSONObject answer = new JSONObject(result.toString());
		answer.put(field, page);
		answer.remove("paging");
		if (skip + take < all.length()) {
			Map<String, String> next = new LinkedHashMap<String, String>(request.params);
			next.put("skip", String.valueOf(skip + take));
			answer.put("paging", new JSONObject().put("next", mBase + "/svc/" + request.key + "?" + toQuery(next)));
		}
		return answer;
	}

	private JSONObject serviceMap() throws JSONException {
		JSONArray services = new JSONArray();
		Iterator<String> keys = mServiceMap.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject entry = mServiceMap.getJSONObject(key);
			StringBuilder url = new StringBuilder(mBase).append("/svc/").append(key);
			JSONArray params = entry.optJSONArray("params");
			for (int i = 0; params != null && i < params.length(); i++) {
				url.append(i == 0 ? "?" : "&").append(params.getString(i)).append("={").append(params.getString(i)).append("}");
			}
			services.put(new JSONObject().put("name", key).put("url", url.toString())
					.put("method", entry.optString("method", "GET")).put("reloadInterval", entry.optInt("reloadInterval", 0)));
		}
		return new JSONObject().put("services", services);
	}

	private static void log(String method, String key, Map<String, String> params, String body) {
		System.out.println("[backend] " + method + " " + key + " " + params + (body.isEmpty() ? "" : " body=" + (body.length() > 4000 ? "(" + body.length() + " bytes)" : body)));
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body, "application/json; charset=utf-8");
	}

	/** Any /img/NAME is a small image of one colour, chosen by the name: the sample app's pictures. */
	private static void sendImage(HttpExchange exchange, String path) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int colour = 0x404040 | (path.hashCode() & 0xBFBFBF);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		OutputStream out = exchange.getResponseBody();
		out.write(png.toByteArray());
		out.close();
	}

	/** Any /audio/NAME is a quiet WAV recording of two to four minutes, its length chosen by the name: the sample app's tracks. */
	private static void sendAudio(HttpExchange exchange, String path) throws IOException {
		javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(1000, 8, 1, false, false);
		byte[] samples = new byte[1000 * (120 + (path.hashCode() & 0x7FFFFFFF) % 120)];
		java.util.Arrays.fill(samples, (byte) 128);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(samples), format, samples.length),
				javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, wav.size());
		OutputStream out = exchange.getResponseBody();
		out.write(wav.toByteArray());
		out.close();
	}

	private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				if (!value.isEmpty()) {
					params.put(name, value);
				}
			}
		}
		return params;
	}

	private static String toQuery(Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	static JSONObject readJson(File file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
