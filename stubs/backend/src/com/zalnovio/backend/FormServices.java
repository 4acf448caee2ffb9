/*
 * Part of the backend stand-in (see Backend): the forms' submissions (CONTACT_CONTENT_POST). A submission
 * must name a form of the AMS's forms pages at its version, with values only for that form's controls and
 * one for each mandatory control; it is kept in the stored content under "forms", by form id.
 */
package com.zalnovio.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

class FormServices {

	static void register(Backend backend) {
		backend.register("CONTACT_CONTENT_POST", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				String formId = request.param("formId");
				JSONObject form = findForm(backend, formId);
				if (form == null || !String.valueOf(form.optInt("version")).equals(request.param("version"))) {
					throw new Backend.Refused("No form " + formId + " at version " + request.param("version"));
				}
				JSONObject formData = request.json().optJSONObject("formData");
				if (formData == null) {
					throw new Backend.Refused("A submission needs its formData");
				}
				JSONObject controls = new JSONObject();
				JSONArray list = form.optJSONArray("controls");
				for (int i = 0; list != null && i < list.length(); i++) {
					controls.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
				}
				for (Iterator<String> keys = formData.keys(); keys.hasNext();) {
					String id = keys.next();
					if (!controls.has(id)) {
						throw new Backend.Refused("Form " + formId + " has no control " + id);
					}
				}
				for (Iterator<String> ids = controls.keys(); ids.hasNext();) {
					String id = ids.next();
					if (controls.getJSONObject(id).optBoolean("isMandatory") && isEmpty(formData.opt(id))) {
						throw new Backend.Refused("The mandatory " + id + " of form " + formId + " is empty");
					}
				}
				JSONArray submissions = backend.stored("forms").optJSONArray(formId);
				if (submissions == null) {
					submissions = new JSONArray();
					backend.stored("forms").put(formId, submissions);
				}
				submissions.put(formData);
				return new JSONObject().put("formId", formId).put("submissions", submissions.length());
			}
		});
	}

	private static JSONObject findForm(Backend backend, String formId) throws Exception {
		JSONArray pages = backend.ams().getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject meta = pages.getJSONObject(i).optJSONObject("meta");
			JSONArray items = meta == null ? null : meta.optJSONArray("items");
			for (int j = 0; items != null && j < items.length(); j++) {
				if (items.getJSONObject(j).optString("id").equals(formId) && items.getJSONObject(j).has("controls")) {
					return items.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private static boolean isEmpty(Object value) {
		return value == null || value.equals("") || Boolean.FALSE.equals(value) || Integer.valueOf(0).equals(value)
				|| (value instanceof JSONArray && ((JSONArray) value).length() == 0);
	}
}
