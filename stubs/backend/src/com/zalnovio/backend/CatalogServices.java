/*
 * Part of the backend stand-in (see Backend): the catalog search (CMS_CATALOGS_SEARCH), which looks for
 * the term in the names and descriptions of the items under a category of CMS_CATALOGS_GET's content,
 * down through its sub-categories.
 */
package com.zalnovio.backend;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CatalogServices {

	static void register(Backend backend) {
		backend.register("CMS_CATALOGS_SEARCH", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONObject nodes = backend.content("CMS_CATALOGS_GET").getJSONObject("entries");
				JSONObject node = nodes.optJSONObject(String.valueOf(request.param("nodeId")));
				if (node == null) {
					throw new Backend.Refused("No category " + request.param("nodeId"));
				}
				String term = request.param("term") == null ? "" : request.param("term").toLowerCase(Locale.ROOT);
				JSONObject result = new JSONObject(node.toString());
				JSONArray found = new JSONArray();
				collect(nodes, node, term, found);
				result.put("items", found);
				return result;
			}
		});
	}

	private static void collect(JSONObject nodes, JSONObject node, String term, JSONArray found) throws JSONException {
		JSONArray items = node.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if ("category".equals(item.optString("type"))) {
				JSONObject category = nodes.optJSONObject(item.optString("id"));
				if (category != null) {
					collect(nodes, category, term, found);
				}
			} else if ((item.optString("name") + " " + item.optString("description")).toLowerCase(Locale.ROOT).contains(term)) {
				found.put(item);
			}
		}
	}
}
