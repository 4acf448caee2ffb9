/*
 * Part of the backend stand-in (see Backend): a scratch card's code. SCRATCH_CARD_POST checks the code it is
 * sent against the card's stored codes (content/SCRATCH_CARD_POST.json: card id, code, its result and how many
 * plays it has left, or none for a code that never runs out) and answers with the result stored for that
 * code, a prize or a loss; the code then has one play less. An unknown or used-up code is refused.
 */
package com.zalnovio.backend;

import org.json.JSONObject;

class ScratchServices {

	static void register(Backend backend) {
		backend.register("SCRATCH_CARD_POST", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				String itemId = request.param("itemId");
				JSONObject cards = backend.content(request.key).getJSONObject("result");
				if (itemId == null || !cards.has(itemId)) {
					throw new Backend.Refused("No scratch card " + itemId);
				}
				JSONObject code = cards.getJSONObject(itemId).optJSONObject(request.json().optString("code"));
				if (code == null || code.optInt("uses", 1) <= 0) {
					throw new Backend.Refused("Wrong code");
				}
				if (code.has("uses")) {
					code.put("uses", code.getInt("uses") - 1);
				}
				return new JSONObject().put("isSuccess", true).put("data", code.getJSONObject("data"));
			}
		});
	}
}
