/*
 * Stand-in for Facebook's Graph API (v2.2), which can't be had here: answers the Graph calls under /graph/
 * from the stored content FACEBOOK_GRAPH (content/FACEBOOK_GRAPH.json): the users by access token, and the
 * pages with their posts, each post with its likes and comments. Reads take the app's token (the AMS
 * settings.fbAccessToken) or a user's; likes, unlikes and comments take a user's token and change the stored
 * post or comment, so that later reads show them. A refused call gets an HTTP error with the Graph's
 * {error: {message, type, code}}. One line per request goes to standard output.
 */
package com.zalnovio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GraphServices implements HttpHandler {

	static final String CONTENT = "FACEBOOK_GRAPH";
	private static final int EDGE_LIMIT = 25;

	private final Backend mBackend;

	private static class GraphError extends Exception {
		final int mStatus;
		final String mType;
		final int mCode;

		GraphError(int status, String type, int code, String message) {
			super(message);
			mStatus = status;
			mType = type;
			mCode = code;
		}
	}

	GraphServices(Backend backend) {
		mBackend = backend;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		synchronized (mBackend) {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = Backend.parseQuery(exchange.getRequestURI().getRawQuery());
			params.putAll(Backend.parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			System.out.println("[backend] " + method + " graph " + path + " " + params);
			// /graph/v2.2/{id}[/{edge}]
			String[] parts = path.split("/");
			String id = parts.length > 3 ? parts[3] : "";
			String edge = parts.length > 4 ? parts[4] : "";
			int status = 200;
			Object answer;
			try {
				if ("picture".equals(edge)) {
					exchange.getResponseHeaders().set("Location", mBackend.url("/img/fb-" + id + ".png"));
					exchange.sendResponseHeaders(302, -1);
					exchange.close();
					return;
				}
				answer = answer(method, id, edge, params, path);
			} catch (GraphError e) {
				status = e.mStatus;
				answer = error(e);
			} catch (JSONException e) {
				status = 500;
				answer = error(new GraphError(500, "GraphMethodException", 1, String.valueOf(e)));
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private Object answer(String method, String id, String edge, Map<String, String> params, String path) throws GraphError, JSONException, IOException {
		JSONObject user = user(params.get("access_token"));
		if ("me".equals(id) && edge.isEmpty()) {
			if (user == null) {
				throw new GraphError(400, "OAuthException", 2500, "An active access token must be used to query information about the current user.");
			}
			return user;
		}
		JSONObject page = page(id);
		if ("GET".equals(method) && page != null && edge.isEmpty()) {
			JSONObject node = new JSONObject(page.toString());
			node.remove("posts");
			return node;
		}
		if ("GET".equals(method) && page != null && ("posts".equals(edge) || "feed".equals(edge))) {
			JSONArray posts = new JSONArray();
			JSONArray stored = page.getJSONArray("posts");
			for (int i = 0; i < stored.length(); i++) {
				JSONObject post = stored.getJSONObject(i);
				if ("feed".equals(edge) || page.getString("id").equals(post.getJSONObject("from").getString("id"))) {
					posts.put(rendered(post));
				}
			}
			return page(posts, params, path);
		}
		JSONObject object = find(id);
		if (object == null) {
			throw new GraphError(404, "GraphMethodException", 803, "(#803) Some of the aliases you requested do not exist: " + id);
		}
		if ("GET".equals(method) && ("likes".equals(edge) || "comments".equals(edge))) {
			JSONArray all = object.optJSONArray(edge) == null ? new JSONArray() : object.getJSONArray(edge);
			// Every likes or comments read here gets summary.total_count, which counts the whole
			// stored list. In the Graph API, a summary is added only when the request asks for it
			// with summary=true, so a caller that works against this stub may still lack the count
			// against the real service.
			return page(all, params, path).put("summary", new JSONObject().put("total_count", all.length()));
		}
		if (!"likes".equals(edge) && !("comments".equals(edge) && "POST".equals(method) && object.has("comments"))) {
			throw new GraphError(400, "GraphMethodException", 100, "Unsupported " + method.toLowerCase() + " request.");
		}
		if (user == null) {
			throw new GraphError(403, "OAuthException", 200, "(#200) Permissions error");
		}
		if ("comments".equals(edge)) {
			String message = params.get("message");
			if (message == null || message.trim().isEmpty()) {
				throw new GraphError(400, "OAuthException", 100, "(#100) Missing message or attachment");
			}
			JSONArray comments = object.getJSONArray("comments");
			String commentId = object.getString("id") + "_c" + (comments.length() + 1);
			comments.put(new JSONObject().put("id", commentId).put("from", user).put("message", message).put("created_time", now()));
			return new JSONObject().put("id", commentId);
		}
		if (object.optJSONArray("likes") == null) {
			object.put("likes", new JSONArray());
		}
		JSONArray likes = object.getJSONArray("likes");
		for (int i = likes.length() - 1; i >= 0; i--) {
			if (user.getString("id").equals(likes.getJSONObject(i).getString("id"))) {
				likes.remove(i);
			}
		}
		if ("POST".equals(method)) {
			JSONArray newest = new JSONArray().put(user);
			for (int i = 0; i < likes.length(); i++) {
				newest.put(likes.get(i));
			}
			object.put("likes", newest);
		} else if (!"DELETE".equals(method)) {
			throw new GraphError(400, "GraphMethodException", 100, "Unsupported " + method.toLowerCase() + " request.");
		}
		return new JSONObject().put("success", true);
	}

	/**
	 * @return the user of a user's token; null for the app's token
	 * @throws GraphError for any other token
	 */
	private JSONObject user(String token) throws GraphError, JSONException, IOException {
		JSONObject user = token == null ? null : mBackend.content(CONTENT).getJSONObject("users").optJSONObject(token);
		if (user == null && (token == null || !token.equals(mBackend.ams().getJSONObject("settings").optString("fbAccessToken")))) {
			throw new GraphError(400, "OAuthException", 190, "Invalid OAuth access token.");
		}
		return user;
	}

	private JSONObject page(String idOrName) throws JSONException, IOException {
		JSONArray pages = mBackend.content(CONTENT).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			if (idOrName.equals(page.getString("id")) || idOrName.equals(page.optString("username"))) {
				return page;
			}
		}
		return null;
	}

	/**
	 * @return the stored post or comment with that id
	 */
	private JSONObject find(String id) throws JSONException, IOException {
		JSONArray pages = mBackend.content(CONTENT).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONArray posts = pages.getJSONObject(i).getJSONArray("posts");
			for (int j = 0; j < posts.length(); j++) {
				JSONObject post = posts.getJSONObject(j);
				if (id.equals(post.getString("id"))) {
					return post;
				}
				JSONArray comments = post.getJSONArray("comments");
				for (int k = 0; k < comments.length(); k++) {
					if (id.equals(comments.getJSONObject(k).getString("id"))) {
						return comments.getJSONObject(k);
					}
				}
			}
		}
		return null;
	}

	/**
	 * A post as a feed gives it: its likes and comments as edges of their first EDGE_LIMIT.
	 */
	private JSONObject rendered(JSONObject post) throws JSONException {
		JSONObject rendered = new JSONObject(post.toString());
		for (String edge : new String[] {"likes", "comments"}) {
			JSONArray all = post.optJSONArray(edge) == null ? new JSONArray() : post.getJSONArray(edge);
			JSONArray first = new JSONArray();
			for (int i = 0; i < Math.min(EDGE_LIMIT, all.length()); i++) {
				first.put(all.get(i));
			}
			JSONObject paging = new JSONObject();
			if (all.length() > EDGE_LIMIT) {
				paging.put("next", mBackend.url("/graph/v2.2/" + post.getString("id") + "/" + edge + "?offset=" + EDGE_LIMIT));
			}
			rendered.put(edge, new JSONObject().put("data", first).put("paging", paging));
		}
		return rendered;
	}

	/**
	 * @return {data: the items the limit and offset params choose, paging: {next: the address of the ones after}}
	 */
	private JSONObject page(JSONArray all, Map<String, String> params, String path) throws JSONException, IOException {
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : EDGE_LIMIT;
		int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
		JSONArray data = new JSONArray();
		for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
			data.put(all.get(i));
		}
		JSONObject paging = new JSONObject();
		if (offset + limit < all.length()) {
			StringBuilder next = new StringBuilder(mBackend.url(path)).append("?offset=").append(offset + limit);
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (!"offset".equals(param.getKey())) {
					next.append('&').append(param.getKey()).append('=').append(java.net.URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
			paging.put("next", next.toString());
		}
		return new JSONObject().put("data", data).put("paging", paging);
	}

	private static JSONObject error(GraphError e) {
		try {
			return new JSONObject().put("error", new JSONObject().put("message", e.getMessage()).put("type", e.mType).put("code", e.mCode));
		} catch (JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
