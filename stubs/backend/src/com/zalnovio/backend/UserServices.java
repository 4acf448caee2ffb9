/*
 * Part of the backend stand-in (see Backend): the device registration (UMS_USER_POST) and the usage
 * uploads (UMS_USAGE_PUT), kept in the stored content under "devices" and "usages".
 */
package com.zalnovio.backend;

import org.json.JSONArray;
import org.json.JSONObject;

class UserServices {

	static void register(Backend backend) {
		backend.register("UMS_USER_POST", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONObject device = request.json();
				if (device.optString("deviceId").isEmpty() || !device.optString("appId").equals(request.param("appId"))) {
					throw new Backend.Refused("A device registration needs its device id and this app's id");
				}
				JSONObject devices = backend.stored("devices");
				devices.put(device.getString("deviceId"), device);
				return new JSONObject().put("deviceId", device.getString("deviceId"));
			}
		});
		backend.register("UMS_USAGE_PUT", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONObject upload = request.json();
				JSONObject header = upload.optJSONObject("usageHeader");
				JSONArray items = upload.optJSONArray("usageItems");
				if (header == null || items == null || !header.optString("appId").equals(request.param("appId"))) {
					throw new Backend.Refused("A usage upload needs its header with this app's id and its items");
				}
				JSONArray usages = backend.stored("usages").optJSONArray("items");
				if (usages == null) {
					usages = new JSONArray();
					backend.stored("usages").put("items", usages);
				}
				for (int i = 0; i < items.length(); i++) {
					usages.put(items.get(i));
				}
				return new JSONObject().put("received", items.length());
			}
		});
	}
}
