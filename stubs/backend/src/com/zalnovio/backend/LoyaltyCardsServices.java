/*
 * Part of the backend stand-in (see Backend): a punch card's stamp. CONTENTHOST_LOYALTYCARDS_VALIDATE_POST
 * checks the code it is sent against the card's code (content/CONTENTHOST_LOYALTYCARDS_VALIDATE_POST.json)
 * and, when they match, stamps the card's next slot in CMS_LOYALTYCARDS_GET's content.
 */
package com.zalnovio.backend;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class LoyaltyCardsServices {

	static void register(Backend backend) {
		backend.register("CONTENTHOST_LOYALTYCARDS_VALIDATE_POST", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				String cardId = request.param("cardId");
				JSONObject codes = backend.content(request.key).getJSONObject("result");
				if (cardId == null || !codes.has(cardId)) {
					throw new Backend.Refused("No punch card " + cardId);
				}
				if (!codes.getString(cardId).equals(request.json().optString("code"))) {
					return false;
				}
				JSONObject lists = backend.content("CMS_LOYALTYCARDS_GET").getJSONObject("entries");
				for (Iterator<String> names = lists.keys(); names.hasNext();) {
					JSONArray cards = lists.getJSONObject(names.next()).getJSONArray("items");
					for (int i = 0; i < cards.length(); i++) {
						JSONObject card = cards.getJSONObject(i);
						if (cardId.equals(card.optString("id"))) {
							card.put("punched", Math.min(card.optInt("punched") + 1, card.getJSONArray("slots").length()));
						}
					}
				}
				return true;
			}
		});
	}
}
