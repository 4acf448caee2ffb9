/*
 * Part of the backend stand-in (see Backend): the ordering page's checkout. The menu is
 * content/ORDERING_CLIENT_ITEM_GET.json: one entry per menu or category id; the menu's entry holds its
 * payment (providers, delivery fee and tax), delivery details and minimum order. Every checkout checks the
 * order it is sent against the menu: its items and their sub-options, the minimum order, the personal
 * details the delivery or pickup needs, and its total (items with their sub-options, tax, the delivery fee
 * unless picked up, tip). ORDERING_CHECKOUT_BUYNOW takes cash, or a card through a Stripe token that the
 * Stripe stand-in issued with the menu's publishable key (see StripeServices): the charge fails as the
 * test card says, with the error code the app knows. ORDERING_CHECKOUT_ORDER_TOKEN keeps a PayPal order
 * under a token, and ORDERING_CHECKOUT_BUYNOW_EXTERNAL stands in for PayPal's page: it places the order
 * and ends on the app's success URL, or on its failure URL for an unknown token. Placed orders are kept
 * under "menuOrders" by their order number.
 */
package com.zalnovio.backend;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OrderingServices {

	private static final String MENU = "ORDERING_CLIENT_ITEM_GET";
	private static final int STRIPE = 1;
	private static final int PAYPAL = 0;
	private static final int CASH = 3;
	private static final Map<String, String> STRIPE_ERROR_CODES = new HashMap<String, String>();
	static {
		STRIPE_ERROR_CODES.put("card_declined", "CRT_CHECKOUT_STRIPE_CARD_DECLINED");
		STRIPE_ERROR_CODES.put("expired_card", "CRT_CHECKOUT_STRIPE_EXPIRED_CARD");
		STRIPE_ERROR_CODES.put("incorrect_cvc", "CRT_CHECKOUT_STRIPE_INCORRECT_CVC");
		STRIPE_ERROR_CODES.put("incorrect_number", "CRT_CHECKOUT_STRIPE_INCORRECT_NUMBER");
	}

	static void register(Backend backend) {
		backend.register("ORDERING_CHECKOUT_BUYNOW", (b, request) -> {
			checkApp(b, request);
			JSONObject order = request.json().getJSONObject("order");
			JSONObject menu = menu(b, order.optString("menuItemId"));
			JSONObject provider = provider(menu, request.param("provider"));
			checkOrder(b, menu, order);
			if (provider.getInt("type") == STRIPE) {
				charge(b, provider, order.optString("stripeToken"));
			} else if (provider.getInt("type") != CASH) {
				throw new Backend.Refused("The order is paid through " + provider.optString("providerKey") + " on its own page");
			}
			return new JSONObject().put("orderNumber", place(b, order, provider, nextOrderNumber(b)));
		});
		backend.register("ORDERING_CHECKOUT_ORDER_TOKEN", (b, request) -> {
			checkApp(b, request);
			JSONObject order = request.json().getJSONObject("order");
			JSONObject menu = menu(b, order.optString("menuItemId"));
			JSONObject provider = provider(menu, request.param("provider"));
			if (provider.getInt("type") != PAYPAL) {
				throw new Backend.Refused("Only a PayPal order is paid on PayPal's page");
			}
			checkOrder(b, menu, order);
			JSONObject pending = b.stored("menuOrderTokens");
			String token = "order-token-" + (pending.length() + 1);
			String orderNumber = nextOrderNumber(b);
			pending.put(token, new JSONObject().put("order", order).put("provider", provider).put("orderNumber", orderNumber));
			return new JSONObject().put("cartToken", token).put("orderNumber", orderNumber);
		});
		// This page places the order as soon as it is asked for, with no login or approval by the
		// buyer. PayPal's own page has the buyer approve the payment before returning to the app.
		backend.register("ORDERING_CHECKOUT_BUYNOW_EXTERNAL", (b, request) -> {
			JSONObject purchase = new JSONObject(String.valueOf(request.param("purchaseParams")));
			JSONObject pending = b.stored("menuOrderTokens").optJSONObject(String.valueOf(request.param("token")));
			if (pending == null || !pending.getJSONObject("provider").optString("id").equals(new JSONObject(String.valueOf(request.param("provider"))).optString("id"))) {
				return new Backend.Redirect(purchase.getString("failureUrl"));
			}
			b.stored("menuOrderTokens").remove(request.param("token"));
			place(b, pending.getJSONObject("order"), pending.getJSONObject("provider"), pending.getString("orderNumber"));
			return new Backend.Redirect(purchase.getString("successUrl"));
		});
	}

	private static void checkApp(Backend backend, Backend.Request request) throws Exception {
		if (!backend.ams().getString("id").equals(request.param("globalAppId"))) {
			throw new Backend.Refused("The order isn't for this app: " + request.param("globalAppId"));
		}
	}

	private static String place(Backend backend, JSONObject order, JSONObject provider, String orderNumber) throws JSONException {
		backend.stored("menuOrders").put(orderNumber, new JSONObject(order.toString()).put("paidBy", provider.optString("providerKey")));
		return orderNumber;
	}

	private static String nextOrderNumber(Backend backend) throws JSONException {
		JSONObject numbers = backend.stored("menuOrderNumbers");
		numbers.put("last", numbers.optInt("last", 1000) + 1);
		return String.valueOf(numbers.getInt("last"));
	}

	/** Charges the card behind a token the Stripe stand-in made with this menu's key, once. */
	private static void charge(Backend backend, JSONObject provider, String tokenId) throws Exception {
		JSONObject token = backend.stored("stripeTokens").optJSONObject(tokenId);
		if (token == null || token.getBoolean("used")) {
			throw new Backend.Refused("No such token: " + tokenId);
		}
		token.put("used", true);
		if (!token.getString("key").equals(provider.getJSONObject("authData").optString("publishableKey"))) {
			throw new Backend.Refused("The token was made for another Stripe account");
		}
		String declined = token.getString("charge");
		if (!declined.isEmpty()) {
			throw new Backend.Refused(new JSONObject().put("errorCode", STRIPE_ERROR_CODES.get(declined)).toString());
		}
	}

	/** Checks the order against the menu: items, sub-options, minimum order, details and total. */
	private static void checkOrder(Backend backend, JSONObject menu, JSONObject order) throws Exception {
		JSONArray lines = order.optJSONArray("items");
		if (lines == null || lines.length() == 0) {
			throw new Backend.Refused("The order is empty");
		}
		JSONObject payment = menu.getJSONObject("payment");
		double subTotal = 0;
		double tax = 0;
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONObject item = item(backend, line.optString("id"));
			int quantity = line.optInt("quantity");
			if (quantity < 1) {
				throw new Backend.Refused("The order has " + quantity + " of " + item.getString("name"));
			}
			double price = item.getJSONObject("payment").getDouble("price") + optionsPrice(item, line.optJSONArray("subOptions"));
			subTotal += quantity * price;
			JSONObject itemTax = tax(item.getJSONObject("payment"), 2);
			JSONObject taxRate = itemTax != null ? itemTax : tax(payment, 2);
			if (taxRate != null) {
				double value = taxRate.getJSONObject("data").getDouble("value");
				tax += quantity * (taxRate.optBoolean("isFixedAmount") ? value : value / 100 * price);
			}
		}
		if (subTotal < menu.optDouble("minimumOrder", 0)) {
			throw new Backend.Refused("The order is below the minimum order of " + menu.optDouble("minimumOrder"));
		}
		boolean pickup = order.optBoolean("isPickup");
		JSONObject delivery = menu.getJSONObject("deliveryDetails");
		if (pickup && !delivery.optBoolean("allowPickup")) {
			throw new Backend.Refused("This menu is delivered only");
		}
		JSONObject details = order.optJSONObject("personalDetails");
		String[] needed = pickup ? new String[] { "fullName", "phoneNumber", "email" }
				: new String[] { "fullName", "phoneNumber", "email", "address1", "city", "state", "zipCode" };
		for (String field : needed) {
			if (details == null || details.optString(field).trim().isEmpty()) {
				throw new Backend.Refused("The order's " + field + " is missing");
			}
		}
		JSONObject deliveryFee = tax(payment, 1);
		double total = subTotal + tax + (pickup || deliveryFee == null ? 0 : deliveryFee.getJSONObject("data").getDouble("value")) + order.optDouble("tip", 0);
		if (Math.abs(total - order.optDouble("totalPrice")) > 0.01) {
			throw new Backend.Refused(String.format("The order's total %.2f isn't what its items come to: %.2f", order.optDouble("totalPrice"), total));
		}
	}

	/** The price of the chosen values of an item's sub-options, which must be the item's. */
	private static double optionsPrice(JSONObject item, JSONArray chosen) throws Exception {
		double price = 0;
		JSONArray options = item.optJSONArray("subOptions");
		for (int i = 0; chosen != null && i < chosen.length(); i++) {
			JSONObject option = byId(options, chosen.getJSONObject(i).optString("id"));
			JSONArray values = chosen.getJSONObject(i).optJSONArray("value");
			if (option == null || (option.optBoolean("singleSelection", true) && values != null && values.length() > 1)) {
				throw new Backend.Refused(item.getString("name") + " has no such choice: " + chosen.getJSONObject(i));
			}
			for (int j = 0; values != null && j < values.length(); j++) {
				JSONObject value = byId(option.getJSONArray("value"), values.getJSONObject(j).optString("id"));
				if (value == null) {
					throw new Backend.Refused(option.getString("name") + " has no value " + values.getJSONObject(j));
				}
				price += Math.max(0, value.optDouble("price", 0));
			}
		}
		return price;
	}

	private static JSONObject byId(JSONArray array, String id) throws JSONException {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.getJSONObject(i).optString("id").equals(id)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	/** The payment's tax of a type (1 delivery fee, 2 tax), or null. */
	private static JSONObject tax(JSONObject payment, int type) throws JSONException {
		JSONArray taxes = payment.optJSONArray("taxes");
		for (int i = 0; taxes != null && i < taxes.length(); i++) {
			if (taxes.getJSONObject(i).optInt("type") == type) {
				return taxes.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject item(Backend backend, String id) throws Exception {
		JSONObject entries = backend.content(MENU).getJSONObject("entries");
		for (Iterator<String> entry = entries.keys(); entry.hasNext();) {
			JSONObject item = byId(entries.getJSONObject(entry.next()).optJSONArray("items"), id);
			if (item != null && "3".equals(item.optString("type"))) {
				return item;
			}
		}
		throw new Backend.Refused("No menu item " + id);
	}

	private static JSONObject menu(Backend backend, String id) throws Exception {
		JSONObject menu = backend.content(MENU).getJSONObject("entries").optJSONObject(id);
		if (menu == null || !menu.has("payment")) {
			throw new Backend.Refused("No menu " + id);
		}
		return menu;
	}

	/** The menu's provider that the app names (by id and type). */
	private static JSONObject provider(JSONObject menu, String named) throws Exception {
		JSONObject provider = named == null ? null : new JSONObject(named);
		JSONArray providers = menu.getJSONObject("payment").getJSONArray("providers");
		JSONObject own = provider == null ? null : byId(providers, provider.optString("id"));
		if (own == null || own.getInt("type") != provider.optInt("type", -1)) {
			throw new Backend.Refused("The menu doesn't take payments through " + named);
		}
		return own;
	}
}
