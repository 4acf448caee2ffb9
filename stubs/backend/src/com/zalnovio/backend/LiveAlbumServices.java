/*
 * Part of the backend stand-in (see Backend): a photo uploaded to a live album. LIVE_ALBUM_PHOTO_V2_POST
 * takes a multipart form (message, file, dateTaken, userId, username, userType, userProfileUrl,
 * userImageUrl) for the album (albumId, the album's userName in the AMS) of this app and the album's
 * group; a picture from a signed-in user goes first in the album's photos in CMS_PHOTOS_GET_NOCACHE's
 * content, and the picture itself is kept under the stored "livealbum" by the photo's id.
 */
package com.zalnovio.backend;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LiveAlbumServices {

	static final String KEY = "LIVE_ALBUM_PHOTO_V2_POST";
	static final String ALBUMS = "CMS_PHOTOS_GET_NOCACHE";

	static void register(Backend backend) {
		backend.register(KEY, new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				String albumId = request.param("albumId");
				if (!backend.ams().getString("id").equals(request.param("appId"))) {
					throw new Backend.Refused("Not this app: " + request.param("appId"));
				}
				if (!String.valueOf(request.param("groupId")).equals(groupOf(backend.ams(), albumId))) {
					throw new Backend.Refused("No album " + albumId + " in group " + request.param("groupId"));
				}
				JSONObject album = null;
				JSONObject entries = backend.content(ALBUMS).getJSONObject("entries");
				for (Iterator<String> names = entries.keys(); names.hasNext();) {
					String name = names.next();
					if (name.split("/")[1].equals(albumId)) {
						album = entries.getJSONObject(name);
					}
				}
				Map<String, Part> form = parts(request.body);
				Part file = form.get("file");
				java.awt.image.BufferedImage picture = file == null ? null : javax.imageio.ImageIO.read(new ByteArrayInputStream(file.bytes));
				if (album == null || picture == null || !form.containsKey("userId") || form.get("userId").text().isEmpty()) {
					throw new Backend.Refused("An upload needs an album, a picture and the user who sends it");
				}
				JSONObject uploads = backend.stored("livealbum");
				String id = albumId + "-upload-" + (uploads.length() + 1);
				uploads.put(id, new JSONObject().put("width", picture.getWidth()).put("height", picture.getHeight())
						.put("file", Base64.getEncoder().encodeToString(file.bytes)));

				String message = form.containsKey("message") ? form.get("message").text() : "";
				String image = backend.url("/img/" + id);
				JSONObject photo = new JSONObject().put("id", id).put("title", message).put("description", message)
						.put("largeImage", image + "-large.png").put("mediumImage", image + "-medium.png").put("smallImage", image + "-small.png")
						.put("photoTime", Long.parseLong(form.get("dateTaken").text()))
						.put("from", new JSONObject().put("id", form.get("userId").text()).put("name", text(form, "username"))
								.put("imageUrl", text(form, "userImageUrl")).put("type", text(form, "userType")));
				JSONArray photos = album.getJSONArray("photos");
				for (int i = photos.length(); i > 0; i--) {
					photos.put(i, photos.get(i - 1));
				}
				photos.put(0, photo);
				album.put("totalPhotos", String.valueOf(photos.length()));
				album.put("opeanSearch", String.valueOf(photos.length()));
				return photo;
			}
		});
	}

	private static String groupOf(JSONObject ams, String albumId) throws org.json.JSONException {
		JSONArray pages = ams.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject meta = pages.getJSONObject(i).optJSONObject("meta");
			JSONArray albums = meta == null ? null : meta.optJSONArray("items");
			for (int j = 0; "livealbum".equals(pages.getJSONObject(i).optString("type")) && albums != null && j < albums.length(); j++) {
				JSONObject params = albums.getJSONObject(j).optJSONObject("params");
				if (albums.getJSONObject(j).optString("userName").equals(albumId) && params != null) {
					return params.optString("groupId");
				}
			}
		}
		return null;
	}

	private static String text(Map<String, Part> form, String name) {
		return form.containsKey(name) ? form.get(name).text() : "";
	}

	private static class Part {
		byte[] bytes;

		String text() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	/** The fields of a multipart/form-data body (kept byte for byte in the request's ISO-8859-1 text). */
	private static Map<String, Part> parts(String body) {
		Map<String, Part> parts = new HashMap<String, Part>();
		int end = body.indexOf("\r\n");
		if (!body.startsWith("--") || end < 0) {
			return parts;
		}
		String boundary = "\r\n" + body.substring(0, end);
		int start = end + 2;
		for (int next; (next = body.indexOf(boundary, start)) >= 0; start = next + boundary.length() + 2) {
			String part = body.substring(start, next);
			int headersEnd = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(0, headersEnd)));
			if (headersEnd >= 0 && name.find()) {
				Part field = new Part();
				field.bytes = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
				parts.put(name.group(1), field);
			}
		}
		return parts;
	}
}
