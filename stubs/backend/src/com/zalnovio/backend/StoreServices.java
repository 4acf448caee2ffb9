/*
 * Part of the backend stand-in (see Backend): the store's catalog and checkout. The catalog is
 * content/STORE_CATALOG_ITEMS_GET.json, one entry per store or category id; the store's entry holds its
 * payment (provider, currency, taxes). STORE_CATALOG_ITEMS_GET answers a category sorted by price or name,
 * STORE_CATALOG_ITEMS_SEARCH the store's products whose name or description has the term, and
 * STORE_CATALOG_ITEMS_POST the products of a cart or wishlist. STORE_CHECKOUT_CART_TOKEN_POST keeps a cart's
 * order under a token. STORE_CHECKOUT_BUYNOW and STORE_CHECKOUT_CART stand in for the payment provider's page:
 * it records the order under "orders", takes it off the stock and ends on the success URL the app passed, or,
 * when the stock can't fill the order, says the payment is declined and links on to its failure URL.
 */
package com.zalnovio.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StoreServices {

	private static final String CATALOG = "STORE_CATALOG_ITEMS_GET";
	private static final String PRODUCT_TYPE = "3";
	private static final String DECLINED = "Payment declined: the stock can't fill this order.";

	static void register(Backend backend) {
		backend.register("STORE_CATALOG_ITEMS_GET", (b, request) -> {
			JSONObject store = store(b, request.param("rootId"));
			JSONObject answer = copy(entry(b, request.param("storeItemId")));
			sort(answer.getJSONArray("items"), request.param("params") == null ? null : new JSONObject(request.param("params")));
			return withRoot(answer, store);
		});
		backend.register("STORE_CATALOG_ITEMS_SEARCH", (b, request) -> {
			JSONObject store = store(b, request.param("catalogId"));
			JSONObject search = new JSONObject(request.param("searchParams"));
			String term = search.optString("term").toLowerCase();
			JSONArray items = new JSONArray();
			for (JSONObject product : products(b).values()) {
				if (product.optString("name").toLowerCase().contains(term) || product.optString("description").toLowerCase().contains(term)) {
					items.put(copy(product));
				}
			}
			sort(items, search);
			JSONObject answer = new JSONObject().put("collection", store.get("collection")).put("type", "1")
					.put("totalItems", items.length()).put("items", items);
			return withRoot(answer, store);
		});
		backend.register("STORE_CATALOG_ITEMS_POST", (b, request) -> {
			JSONObject body = request.json();
			JSONObject store = store(b, body.optString("catalogId"));
			JSONArray items = new JSONArray();
			JSONArray asked = body.optJSONArray("items");
			for (int i = 0; asked != null && i < asked.length(); i++) {
				JSONObject product = products(b).get(asked.getJSONObject(i).optString("id"));
				if (product != null) {
					items.put(new JSONObject().put("item", copy(product)).put("status", 0));
				}
			}
			return withRoot(new JSONObject().put("collection", store.get("collection")).put("items", items), store);
		});
		backend.register("STORE_CHECKOUT_CART_TOKEN_POST", (b, request) -> {
			JSONObject body = request.json();
			JSONObject store = store(b, body.optString("catalogId"));
			checkProvider(store, body.optJSONObject("provider"));
			JSONArray lines = new JSONArray();
			JSONArray items = body.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Object meta = item.opt("meta");
				JSONObject line = orderLine(b, item.optString("id"), meta instanceof String ? new JSONObject((String) meta) : (JSONObject) meta,
						item.optInt("quantity"));
				if (line == null) {
					throw new Backend.Refused("The cart's item " + item.optString("id") + " isn't for sale or not in stock");
				}
				lines.put(line);
			}
			if (lines.length() == 0) {
				throw new Backend.Refused("The cart is empty");
			}
			JSONObject tokens = b.stored("cartTokens");
			String token = "cart-token-" + (tokens.length() + 1);
			tokens.put(token, new JSONObject().put("catalogId", body.optString("catalogId")).put("lines", lines));
			return new JSONObject().put("token", token);
		});
		backend.register("STORE_CHECKOUT_CART", (b, request) -> {
			JSONObject purchase = purchaseParams(request);
			JSONObject cart = b.stored("cartTokens").optJSONObject(String.valueOf(request.param("token")));
			if (cart == null) {
				return new Backend.Redirect(purchase.getString("failureUrl"));
			}
			checkProvider(store(b, cart.getString("catalogId")), new JSONObject(String.valueOf(request.param("provider"))));
			b.stored("cartTokens").remove(request.param("token"));
			return pay(b, cart.getJSONArray("lines"), purchase);
		});
		backend.register("STORE_CHECKOUT_BUYNOW", (b, request) -> {
			JSONObject purchase = purchaseParams(request);
			String id = String.valueOf(request.param("productId"));
			JSONObject line = null;
			for (JSONObject product : products(b).values()) {
				if (product.optString("id").equals(id) && product.optJSONArray("variants") == null) {
					line = orderLine(b, id, null, purchase.optInt("quantity"));
				}
				JSONArray variants = product.optJSONArray("variants");
				for (int i = 0; variants != null && i < variants.length(); i++) {
					if (variants.getJSONObject(i).optString("id").equals(id)) {
						line = orderLine(b, product.getString("id"), variants.getJSONObject(i).optJSONObject("meta"), purchase.optInt("quantity"));
					}
				}
				if (line != null) {
					checkProvider(store(b), new JSONObject(String.valueOf(request.param("provider"))));
					break;
				}
			}
			return line == null ? new Backend.Redirect(purchase.getString("failureUrl"), DECLINED) : pay(b, new JSONArray().put(line), purchase);
		});
	}

	/** Takes the order off the stock and records it, or sends to the failure URL when the stock can't fill it. */
	private static Backend.Redirect pay(Backend backend, JSONArray lines, JSONObject purchase) throws Exception {
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			if (orderLine(backend, line.getString("id"), line.optJSONObject("meta"), line.getInt("quantity")) == null) {
				return new Backend.Redirect(purchase.getString("failureUrl"), DECLINED);
			}
		}
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONObject inventory = sellable(backend, line.getString("id"), line.optJSONObject("meta")).optJSONObject("inventory");
			if (inventory != null && inventory.optInt("currentStock", -1) >= 0) {
				inventory.put("currentStock", inventory.getInt("currentStock") - line.getInt("quantity"));
			}
		}
		JSONObject orders = backend.stored("orders");
		orders.put("order-" + (orders.length() + 1), new JSONObject().put("lines", lines));
		return new Backend.Redirect(purchase.getString("successUrl"));
	}

	/** A line of an order, or null when the product (or its variant, named by the meta) can't be sold in that quantity. */
	private static JSONObject orderLine(Backend backend, String id, JSONObject meta, int quantity) throws Exception {
		JSONObject sellable = sellable(backend, id, meta);
		if (sellable == null || quantity < 1) {
			return null;
		}
		JSONObject inventory = sellable.optJSONObject("inventory");
		int status = inventory == null ? 0 : inventory.optInt("status");
		int stock = inventory == null ? -1 : inventory.optInt("currentStock", -1);
		if (status != 0 || (stock >= 0 && stock < quantity)) {
			return null;
		}
		JSONObject payment = sellable.optJSONObject("payment") != null ? sellable.optJSONObject("payment") : products(backend).get(id).optJSONObject("payment");
		return new JSONObject().put("id", id).putOpt("meta", meta).putOpt("variantId", meta == null ? null : meta.opt("variantId"))
				.put("quantity", quantity).put("price", payment.optDouble("price"));
	}

	/** The product, or the variant of it that the meta names. */
	private static JSONObject sellable(Backend backend, String id, JSONObject meta) throws Exception {
		JSONObject product = products(backend).get(id);
		JSONArray variants = product == null ? null : product.optJSONArray("variants");
		if (variants == null) {
			return product;
		}
		String variantId = meta == null ? "" : meta.optString("variantId");
		for (int i = 0; i < variants.length(); i++) {
			if (variants.getJSONObject(i).optString("id").equals(variantId)) {
				return variants.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject purchaseParams(Backend.Request request) throws Exception {
		String purchase = request.param("purchaseParams");
		JSONObject params = purchase == null ? null : new JSONObject(purchase);
		if (params == null || !params.has("successUrl") || !params.has("failureUrl")) {
			throw new Backend.Refused("The payment page needs the success and failure URLs");
		}
		return params;
	}

	private static void checkProvider(JSONObject store, JSONObject provider) throws Exception {
		JSONObject own = store.getJSONObject("payment").getJSONArray("providers").getJSONObject(0);
		if (provider == null || !own.optString("providerId").equals(provider.optString("providerId"))) {
			throw new Backend.Refused("The store doesn't take payments through that provider");
		}
	}

	private static JSONObject entry(Backend backend, String id) throws Exception {
		JSONObject entry = backend.content(CATALOG).getJSONObject("entries").optJSONObject(String.valueOf(id));
		if (entry == null) {
			throw new Backend.Refused("No store item " + id);
		}
		return entry;
	}

	private static JSONObject store(Backend backend, String id) throws Exception {
		JSONObject store = entry(backend, id);
		if (!store.has("payment")) {
			throw new Backend.Refused(id + " is not a store");
		}
		return store;
	}

	/** The store of the sample app: the catalog's one entry with a payment. */
	private static JSONObject store(Backend backend) throws Exception {
		for (Iterator<String> ids = backend.content(CATALOG).getJSONObject("entries").keys(); ids.hasNext();) {
			JSONObject entry = entry(backend, ids.next());
			if (entry.has("payment")) {
				return entry;
			}
		}
		throw new Backend.Refused("No store in the catalog");
	}

	/** The store's products by id, as stored (checkout changes their stock). */
	private static Map<String, JSONObject> products(Backend backend) throws Exception {
		Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
		JSONObject entries = backend.content(CATALOG).getJSONObject("entries");
		for (Iterator<String> ids = entries.keys(); ids.hasNext();) {
			JSONArray items = entries.getJSONObject(ids.next()).optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (PRODUCT_TYPE.equals(item.optString("type")) && !products.containsKey(item.optString("id"))) {
					products.put(item.optString("id"), item);
				}
			}
		}
		return products;
	}

	/** Sorts by {sortField: price|name, sortOrder: 0 ascending, 1 descending}; no field keeps the catalog's order. */
	private static void sort(JSONArray items, JSONObject params) throws JSONException {
		final String field = params == null ? "" : params.optString("sortField");
		if (!"price".equals(field) && !"name".equals(field)) {
			return;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length(); i++) {
			list.add(items.getJSONObject(i));
		}
		Comparator<JSONObject> comparator = "price".equals(field)
				? Comparator.comparingDouble(item -> item.optJSONObject("payment") == null ? 0 : item.optJSONObject("payment").optDouble("price"))
				: Comparator.comparing(item -> item.optString("name").toLowerCase());
		Collections.sort(list, params.optInt("sortOrder") == 1 ? comparator.reversed() : comparator);
		for (int i = 0; i < list.size(); i++) {
			items.put(i, list.get(i));
		}
	}

	private static JSONObject withRoot(JSONObject answer, JSONObject store) throws JSONException {
		return answer.put("root", new JSONObject().put("payment", store.get("payment")));
	}

	private static JSONObject copy(JSONObject json) throws JSONException {
		return new JSONObject(json.toString());
	}
}
