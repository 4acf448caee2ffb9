/*
 * Part of the backend stand-in (see Backend): donations, and a stand-in for the payment provider's page they
 * go through. DONATION_DONATE_NOW takes a cause (an item of a donations page of the AMS), the provider the
 * cause takes donations through and the app's success and failure URLs, opens a payment under "donationPayments"
 * and sends to its page /donate/PAYMENT. The page offers amounts and a cancel link: paying records the donation
 * under "donations" and ends on the success URL, cancelling ends on the failure URL. A closed payment's page
 * is gone.
 */
package com.zalnovio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DonationServices implements HttpHandler {

	private static final String PAYMENTS = "donationPayments";
	private static final int[] AMOUNTS = { 5, 20, 50 };

	private final Backend mBackend;

	DonationServices(Backend backend) {
		mBackend = backend;
		backend.register("DONATION_DONATE_NOW", (b, request) -> {
			JSONObject urls = request.param("params") == null ? null : new JSONObject(request.param("params"));
			if (urls == null || !urls.has("successUrl") || !urls.has("failureUrl")) {
				throw new Backend.Refused("The payment page needs the success and failure URLs");
			}
			JSONObject cause = cause(b, request.param("id"));
			if (cause == null) {
				return new Backend.Redirect(urls.getString("failureUrl"));
			}
			JSONObject own = cause.getJSONObject("payment").getJSONArray("providers").getJSONObject(0);
			JSONObject provider = request.param("provider") == null ? null : new JSONObject(request.param("provider"));
			if (provider == null || own.optInt("type") != provider.optInt("type", -1) || !own.optString("id").equals(provider.optString("id"))) {
				throw new Backend.Refused("The cause doesn't take donations through that provider");
			}
			JSONObject payments = b.stored(PAYMENTS);
			String id = "payment-" + (payments.length() + 1);
			payments.put(id, new JSONObject().put("status", "open").put("causeId", cause.getString("id")).put("title", cause.optString("title"))
					.put("provider", own).put("successUrl", urls.getString("successUrl")).put("failureUrl", urls.getString("failureUrl")));
			return new Backend.Redirect(b.url("/donate/" + id));
		});
	}

	/** /donate/PAYMENT shows the payment page; /donate/PAYMENT/pay?amount=N pays, /donate/PAYMENT/cancel cancels. */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		synchronized (mBackend) {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = Backend.parseQuery(exchange.getRequestURI().getRawQuery());
			System.out.println("[backend] " + exchange.getRequestMethod() + " donate " + path + " " + params);
			String[] parts = path.split("/");
			String id = parts.length > 2 ? parts[2] : "";
			String action = parts.length > 3 ? parts[3] : "";
			try {
				JSONObject payment = mBackend.stored(PAYMENTS).optJSONObject(id);
				if (payment == null || !"open".equals(payment.getString("status"))) {
					send(exchange, 404, "<html><body><p>This payment is closed.</p></body></html>");
				} else if ("cancel".equals(action)) {
					payment.put("status", "cancelled");
					redirect(exchange, payment.getString("failureUrl"));
				} else if ("pay".equals(action) && isAmount(params.get("amount"))) {
					payment.put("status", "paid");
					JSONObject donations = mBackend.stored("donations");
					donations.put("donation-" + (donations.length() + 1), new JSONObject().put("causeId", payment.getString("causeId"))
							.put("amount", Integer.parseInt(params.get("amount"))).put("provider", payment.get("provider")));
					redirect(exchange, payment.getString("successUrl"));
				} else {
					String provider = payment.getJSONObject("provider").optInt("type") == 0 ? "PayPal" : "Card payment";
					StringBuilder page = new StringBuilder("<html><body><h1>").append(provider).append("</h1><p>Donate to ")
							.append(payment.getString("title")).append("</p>");
					for (int amount : AMOUNTS) {
						page.append("<p><a href=\"/donate/").append(id).append("/pay?amount=").append(amount).append("\">Donate $")
								.append(amount).append("</a></p>");
					}
					send(exchange, 200, page.append("<p><a href=\"/donate/").append(id).append("/cancel\">Cancel</a></p></body></html>").toString());
				}
			} catch (JSONException e) {
				send(exchange, 500, String.valueOf(e));
			}
		}
	}

	/** The cause of that id on a donations page of the AMS, or null. */
	private static JSONObject cause(Backend backend, String id) throws Exception {
		JSONArray pages = backend.ams().getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject meta = pages.getJSONObject(i).optJSONObject("meta");
			JSONArray items = "donations".equals(pages.getJSONObject(i).optString("type")) && meta != null ? meta.optJSONArray("items") : null;
			for (int j = 0; items != null && j < items.length(); j++) {
				if (items.getJSONObject(j).optString("id").equals(id)) {
					return items.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private static boolean isAmount(String amount) {
		for (int offered : AMOUNTS) {
			if (String.valueOf(offered).equals(amount)) {
				return true;
			}
		}
		return false;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, int status, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
