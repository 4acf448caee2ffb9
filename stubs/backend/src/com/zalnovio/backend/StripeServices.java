/*
 * Stand-in for Stripe's API in test mode, which can't be reached here: POST /stripe/v1/tokens turns a card
 * into a single-use token, as Stripe's API does for its SDK. It takes only a test publishable key (pk_test_)
 * and Stripe's test card numbers, refusing others as Stripe's test mode does, and a card whose expiry has
 * passed. The tokens are kept (stored "stripeTokens": the key they were made with, the card's last four
 * digits and what a charge of the card gives) for the ordering checkout, which charges them (see
 * OrderingServices). One line per request goes to standard output.
 */
package com.zalnovio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class StripeServices implements HttpHandler {

	/** Stripe's test cards: what charging each gives ("" = paid, else the decline code). */
	private static final Map<String, String> TEST_CARDS = new HashMap<String, String>();
	static {
		TEST_CARDS.put("4242424242424242", "");
		TEST_CARDS.put("5555555555554444", "");
		TEST_CARDS.put("378282246310005", "");
		TEST_CARDS.put("4000000000000002", "card_declined");
		TEST_CARDS.put("4000000000000069", "expired_card");
		TEST_CARDS.put("4000000000000127", "incorrect_cvc");
	}

	private final Backend mBackend;

	StripeServices(Backend backend) {
		mBackend = backend;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		synchronized (mBackend) {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> form = Backend.parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			System.out.println("[backend] " + exchange.getRequestMethod() + " stripe " + path + " " + form.keySet());
			int status = 200;
			JSONObject answer;
			try {
				if (!"POST".equals(exchange.getRequestMethod()) || !"/stripe/v1/tokens".equals(path)) {
					status = 404;
					answer = error("invalid_request_error", null, "Unrecognized request URL (" + exchange.getRequestMethod() + ": " + path + ")");
				} else if (!authorization.startsWith("Bearer pk_test_")) {
					status = 401;
					answer = error("invalid_request_error", null, "Invalid API Key provided: a test publishable key is needed");
				} else {
					answer = token(authorization.substring("Bearer ".length()), form);
					if (answer.has("error")) {
						status = 402;
					}
				}
			} catch (JSONException e) {
				status = 500;
				answer = new JSONObject();
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private JSONObject token(String key, Map<String, String> form) throws JSONException {
		String number = String.valueOf(form.get("card[number]"));
		// Stripe accepts more test card numbers than the six listed here, which refuses the rest.
		if (!TEST_CARDS.containsKey(number)) {
			return error("card_error", "card_declined",
					"Your card was declined. Your request was in test mode, but used a non test card. For a list of valid test cards, visit: https://stripe.com/docs/testing.");
		}
		int month = parse(form.get("card[exp_month]"));
		int year = parse(form.get("card[exp_year]"));
		Calendar now = Calendar.getInstance();
		if (month < 1 || month > 12) {
			return error("card_error", "invalid_expiry_month", "Your card's expiration month is invalid.");
		}
		if (year < now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1)) {
			return error("card_error", "invalid_expiry_year", "Your card's expiration year is invalid.");
		}
		if (!String.valueOf(form.get("card[cvc]")).matches("[0-9]{3,4}")) {
			return error("card_error", "invalid_cvc", "Your card's security code is invalid.");
		}
		JSONObject tokens = mBackend.stored("stripeTokens");
		// Ids count up with the stored tokens (tok_test_1, tok_test_2, ...), where Stripe gives
		// random ones.
		String id = "tok_test_" + (tokens.length() + 1);
		tokens.put(id, new JSONObject().put("key", key).put("last4", number.substring(number.length() - 4))
				.put("charge", TEST_CARDS.get(number)).put("used", false));
		return new JSONObject().put("id", id).put("object", "token").put("livemode", false)
				.put("card", new JSONObject().put("last4", number.substring(number.length() - 4)).put("exp_month", month).put("exp_year", year));
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(String.valueOf(number));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static JSONObject error(String type, String code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).putOpt("code", code).put("message", message));
	}
}
