/*
 * Part of the backend stand-in (see Backend): the loyalty program's customers (content
 * LOYALTY_PROGRAM_CUSTOMERS: customers by phone number with their points, gift cards and credit history,
 * and the receipts). A login sends a code by SMS to the phone (the SMS goes to the log and to the stored
 * "sms", by phone number; the codes of a fresh backend come in the same order) and a second login with
 * the last code sent gives the customer an access token; the other
 * keys act for the customer of the token. Claiming a gift card spends the card's points; revealing it
 * gives its number. Images posted to the uploader get an address; a receipt posted with one of them earns
 * the program's points per currency unit. The programs themselves are the content of
 * LOYALTY_PROGRAM_PROFILE_GET.
 */
package com.zalnovio.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

class LoyaltyProgramServices {

	private static final int RECEIPT_ACTIVITY = 1;
	private static final int BIRTHDAY_ACTIVITY = 6;
	private static final Random RANDOM = new Random();

	static void register(Backend backend) {
		backend.register("LOYALTY_PROGRAM_REGISTRATION_LOGIN", LoyaltyProgramServices::login);
		backend.register("LOYALTY_PROGRAM_CUSTOMER_GET", LoyaltyProgramServices::getCustomer);
		backend.register("LOYALTY_PROGRAM_CUSTOMER_UPDATE", LoyaltyProgramServices::updateCustomer);
		backend.register("LOYALTY_PROGRAM_UPDATE_NOTIFICATION_DATA_PUT", LoyaltyProgramServices::updateNotificationData);
		backend.register("LOYALTY_PROGRAM_GIFTCARDS_GET", LoyaltyProgramServices::giftCards);
		backend.register("LOYALTY_PROGRAM_GIFTCARD_CLAIM_GET", LoyaltyProgramServices::claimGiftCard);
		backend.register("LOYALTY_PROGRAM_GIFTCARD_REVEAL_GET", LoyaltyProgramServices::revealGiftCard);
		backend.register("LOYALTY_PROGRAM_CREDIT_HISTORY_GET", LoyaltyProgramServices::creditHistory);
		backend.register("IMAGE_UPLOADER_MULTI_POST", LoyaltyProgramServices::uploadImages);
		backend.register("LOYALTY_PROGRAM_RECEIPT_POST", LoyaltyProgramServices::postReceipt);
		backend.register("LOYALTY_PROGRAM_RECEIPT_GET", LoyaltyProgramServices::getReceipt);
	}

	private static JSONObject data(Backend backend) throws Exception {
		return backend.content("LOYALTY_PROGRAM_CUSTOMERS");
	}

	private static Backend.Refused error(String errorCode) {
		return new Backend.Refused("{\"errorCode\":\"" + errorCode + "\"}");
	}

	/** With a phone number only: sends the code. With the code too: logs the customer in. */
	static Object login(Backend backend, Backend.Request request) throws Exception {
		JSONObject body = request.json();
		String phone = body.optString("phoneNumber", "");
		if (!phone.matches("\\+[0-9]{6,15}")) {
			throw error("INVALID_PHONE_NUMBER");
		}
		JSONObject codes = backend.stored("loyalty-codes");
		if (!body.has("code")) {
			// a fresh backend sends the same codes in the same order, so that a run can be repeated
			JSONObject sms = backend.stored("sms");
			int sent = sms.has(phone) ? sms.getJSONArray(phone).length() : 0;
			String code = String.format("%04d", new Random(phone.hashCode() * 31L + sent).nextInt(10000));
			codes.put(phone, code);
			String text = "Your Harbour Rewards code is [" + code + "]";
			System.out.println("[backend] SMS to " + phone + ": " + text);
			sms.append(phone, text);
			return new JSONObject();
		}
		if (!codes.has(phone)) {
			throw error("CODE_EXPIRED");
		}
		if (!codes.getString(phone).equals(body.optString("code"))) {
			throw error("CODE_MISMATCH");
		}
		codes.remove(phone);
		JSONObject customers = data(backend).getJSONObject("customers");
		JSONObject customer = customers.optJSONObject(phone);
		boolean isNew = customer == null;
		if (isNew) {
			customer = new JSONObject().put("name", "").put("birthDate", "").put("pointsBalance", 0)
					.put("cards", new JSONArray()).put("history", new JSONArray());
			customers.put(phone, customer);
		}
		customer.put("accessToken", "lp-" + UUID.randomUUID());
		customer.put("programProfileId", body.optString("programProfileId"));
		customer.putOpt("pushContext", body.optJSONObject("pushContext"));
		return new JSONObject().put("accessToken", customer.getString("accessToken")).put("name", customer.getString("name"))
				.put("birthDate", customer.getString("birthDate")).put("isNew", isNew);
	}

	/** The customer the request's access token belongs to. */
	private static JSONObject customer(Backend backend, Backend.Request request) throws Exception {
		String token = request.param("accessToken");
		JSONObject customers = data(backend).getJSONObject("customers");
		for (Iterator<String> phones = customers.keys(); token != null && phones.hasNext();) {
			JSONObject customer = customers.getJSONObject(phones.next());
			if (token.equals(customer.optString("accessToken"))) {
				return customer;
			}
		}
		throw error("INVALID_ACCESS_TOKEN");
	}

	private static JSONObject program(Backend backend, JSONObject customer) throws Exception {
		JSONObject programs = backend.content("LOYALTY_PROGRAM_PROFILE_GET").getJSONObject("entries");
		JSONObject program = programs.optJSONObject(customer.optString("programProfileId"));
		if (program == null) {
			throw error("PROGRAM_NOT_FOUND");
		}
		return program;
	}

	private static int rewardPoints(JSONObject program, int activityType) {
		JSONArray rewards = program.optJSONArray("rewards");
		for (int i = 0; rewards != null && i < rewards.length(); i++) {
			if (rewards.optJSONObject(i).optInt("activityType") == activityType) {
				return rewards.optJSONObject(i).optInt("pointsValue");
			}
		}
		return 0;
	}

	/** Puts an entry first in the customer's credit history and adds its points to the balance. */
	private static void credit(JSONObject customer, int id, int activityType, String activityName, int status, int points, double cash) throws Exception {
		JSONArray history = new JSONArray().put(new JSONObject().put("correlationId", id).put("activityType", activityType)
				.put("activityName", activityName).put("status", status).put("pointValue", points).put("cashValue", cash)
				.put("activityTime", System.currentTimeMillis() / 1000));
		JSONArray old = customer.getJSONArray("history");
		for (int i = 0; i < old.length(); i++) {
			history.put(old.get(i));
		}
		customer.put("history", history);
		customer.put("pointsBalance", customer.getInt("pointsBalance") + points);
	}

	static Object getCustomer(Backend backend, Backend.Request request) throws Exception {
		JSONObject customer = customer(backend, request);
		return new JSONObject().put("pointsBalance", customer.getInt("pointsBalance")).put("name", customer.getString("name"))
				.put("birthDate", customer.getString("birthDate"));
	}

	/** The profile: a name, and a birthday (yyyy-MM-dd) that earns the program's birthday points once. */
	static Object updateCustomer(Backend backend, Backend.Request request) throws Exception {
		JSONObject customer = customer(backend, request);
		JSONObject body = request.json();
		String name = body.optString("name", "").trim();
		String birthDate = body.optString("birthDate", "");
		if (name.isEmpty()) {
			throw error("NAME_REQUIRED");
		}
		if (!birthDate.isEmpty() && !birthDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
			throw error("INVALID_BIRTH_DATE");
		}
		customer.put("name", name);
		if (!birthDate.isEmpty()) {
			boolean first = customer.getString("birthDate").isEmpty();
			customer.put("birthDate", birthDate);
			int points = rewardPoints(program(backend, customer), BIRTHDAY_ACTIVITY);
			if (first && points > 0) {
				credit(customer, nextId(backend), BIRTHDAY_ACTIVITY, "BirthdayProvided", 2, points, 0);
			}
		}
		return getCustomer(backend, request);
	}

	static Object updateNotificationData(Backend backend, Backend.Request request) throws Exception {
		JSONObject customer = customer(backend, request);
		JSONObject body = request.json();
		if (body.optString("pushToken", "").isEmpty()) {
			throw error("PUSH_TOKEN_REQUIRED");
		}
		customer.put("pushContext", body);
		return new JSONObject();
	}

	static Object giftCards(Backend backend, Backend.Request request) throws Exception {
		JSONArray content = new JSONArray();
		JSONArray cards = customer(backend, request).getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			content.put(new JSONObject().put("token", card.getString("token")).put("expirationDate", card.getString("expirationDate")));
		}
		return page(backend, request, content);
	}

	/** Spends the card's points on a new gift card of the customer's, first in their list. */
	static Object claimGiftCard(Backend backend, Backend.Request request) throws Exception {
		JSONObject customer = customer(backend, request);
		JSONArray programCards = program(backend, customer).getJSONArray("cards");
		JSONObject programCard = null;
		for (int i = 0; i < programCards.length(); i++) {
			if (String.valueOf(programCards.getJSONObject(i).getInt("id")).equals(request.param("cardId"))) {
				programCard = programCards.getJSONObject(i);
			}
		}
		if (programCard == null) {
			throw error("CARD_NOT_FOUND");
		}
		int balance = customer.getInt("pointsBalance");
		if (balance < programCard.getInt("pointsValue")) {
			throw error("NOT_ENOUGH_POINTS");
		}
		customer.put("pointsBalance", balance - programCard.getInt("pointsValue"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder number = new StringBuilder("6035");
		for (int i = 0; i < 12; i++) {
			number.append(RANDOM.nextInt(10));
		}
		JSONObject card = new JSONObject().put("token", "gc-" + UUID.randomUUID()).put("cardId", programCard.getInt("id"))
				.put("expirationDate", format.format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)))
				.put("ccNumber", number.toString()).put("cvn", String.format("%03d", RANDOM.nextInt(1000))).put("state", "claimed");
		JSONArray cards = new JSONArray().put(card);
		JSONArray old = customer.getJSONArray("cards");
		for (int i = 0; i < old.length(); i++) {
			cards.put(old.get(i));
		}
		customer.put("cards", cards);
		return new JSONObject().put("token", card.getString("token")).put("expirationDate", card.getString("expirationDate"));
	}

	static Object revealGiftCard(Backend backend, Backend.Request request) throws Exception {
		JSONArray cards = customer(backend, request).getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if (card.getString("token").equals(request.param("giftCardToken"))) {
				card.put("state", "revealed");
				return new JSONObject().put("ccNumber", card.getString("ccNumber")).put("cvn", card.getString("cvn"));
			}
		}
		throw error("CARD_NOT_FOUND");
	}

	static Object creditHistory(Backend backend, Backend.Request request) throws Exception {
		return page(backend, request, customer(backend, request).getJSONArray("history"));
	}

	/** A multipart post of the receipt's parts (source, source1, ...): one image for them all. */
	static Object uploadImages(Backend backend, Backend.Request request) throws Exception {
		int parts = request.body.split("name=\"source[0-9]*\"; filename=", -1).length - 1;
		if (parts == 0) {
			throw new Backend.Refused("No image in the upload");
		}
		JSONObject images = backend.stored("loyalty-images");
		String url = backend.url("/img/upload-" + (images.length() + 1) + ".jpg");
		images.put(url, parts);
		return new JSONArray().put(new JSONObject().put("imageUrl", url).put("parts", parts));
	}

	/** A receipt with an uploaded image and its amount: earns the program's receipt points per currency unit. */
	static Object postReceipt(Backend backend, Backend.Request request) throws Exception {
		JSONObject customer = customer(backend, request);
		JSONObject body = request.json();
		String imageUrl = body.optString("imageUrl", "");
		double amount = body.optDouble("amount", 0);
		if (!backend.stored("loyalty-images").has(imageUrl)) {
			throw error("IMAGE_NOT_FOUND");
		}
		if (!(amount > 0)) {
			throw error("INVALID_AMOUNT");
		}
		int points = (int) Math.round(amount * rewardPoints(program(backend, customer), RECEIPT_ACTIVITY));
		int id = nextId(backend);
		String phone = null;
		JSONObject customers = data(backend).getJSONObject("customers");
		for (Iterator<String> phones = customers.keys(); phones.hasNext();) {
			String candidate = phones.next();
			if (customers.getJSONObject(candidate) == customer) {
				phone = candidate;
			}
		}
		data(backend).getJSONObject("receipts").put(String.valueOf(id), new JSONObject().put("imageUrl", imageUrl)
				.put("amount", amount).put("points", points).put("phoneNumber", phone));
		credit(customer, id, RECEIPT_ACTIVITY, "Receipt", 1, points, amount);
		return new JSONObject().put("points", points).put("id", id);
	}

	static Object getReceipt(Backend backend, Backend.Request request) throws Exception {
		JSONObject customer = customer(backend, request);
		JSONObject receipt = data(backend).getJSONObject("receipts").optJSONObject(String.valueOf(request.param("receiptId")));
		JSONObject customers = data(backend).getJSONObject("customers");
		if (receipt == null || customers.optJSONObject(receipt.getString("phoneNumber")) != customer) {
			throw error("RECEIPT_NOT_FOUND");
		}
		return new JSONObject().put("id", Integer.parseInt(request.param("receiptId"))).put("imageUrl", receipt.getString("imageUrl"))
				.put("amount", receipt.getDouble("amount"));
	}

	private static int nextId(Backend backend) throws Exception {
		JSONObject counter = backend.stored("loyalty-ids");
		int id = counter.optInt("next", 9001);
		counter.put("next", id + 1);
		return id;
	}

	/** {content: the take/skip page of the items, paging.next while more remain}. */
	private static JSONObject page(Backend backend, Backend.Request request, JSONArray all) throws Exception {
		int take = request.param("take") == null ? all.length() : Integer.parseInt(request.param("take"));
		int skip = request.param("skip") == null ? 0 : Integer.parseInt(request.param("skip"));
		JSONArray content = new JSONArray();
		for (int i = skip; i < Math.min(all.length(), skip + take); i++) {
			content.put(all.get(i));
		}
		JSONObject answer = new JSONObject().put("content", content);
		if (skip + take < all.length()) {
			Map<String, String> next = new LinkedHashMap<String, String>(request.params);
			next.put("skip", String.valueOf(skip + take));
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> param : next.entrySet()) {
				query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append('=')
						.append(java.net.URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			answer.put("paging", new JSONObject().put("next", backend.url("/svc/" + request.key + query)));
		}
		return answer;
	}
}
