/*
 * Stand-in for Stripe's Android SDK (com.stripe.android.Stripe), a payment service: createToken sends the
 * card to Stripe's API, as the SDK does, and gives back the token or Stripe's error. Stripe's API is at the
 * system property stripe.api.base (Stripe's own address when unset); the backend stand-in serves a
 * test-mode Stripe API there (see its StripeServices).
 */
package com.stripe.android;

import android.os.AsyncTask;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Stripe {

	private final String mPublishableKey;

	public Stripe(String publishableKey) throws AuthenticationException {
		if (publishableKey == null || publishableKey.trim().isEmpty()) {
			throw new AuthenticationException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
		}
		if (publishableKey.startsWith("sk_")) {
			throw new AuthenticationException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
		}
		mPublishableKey = publishableKey;
	}

	/**
	 * Unlike Stripe's SDK, which throws at once when the card or the callback is null, this stub
	 * checks neither here.
	 */
	public void createToken(final Card card, final TokenCallback callback) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return requestToken(card);
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof Token) {
					callback.onSuccess((Token) result);
				} else {
					callback.onError((Exception) result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Token requestToken(Card card) throws Exception {
		String form = "card[number]=" + encode(card.getNumber()) + "&card[exp_month]=" + card.getExpMonth() + "&card[exp_year]=" + card.getExpYear()
				+ "&card[cvc]=" + encode(card.getCVC()) + "&card[name]=" + encode(card.getName());
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("stripe.api.base", "https://api.stripe.com") + "/v1/tokens").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Authorization", "Bearer " + mPublishableKey);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		int status = connection.getResponseCode();
		JSONObject answer = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
		connection.disconnect();
		if (status >= 400) {
			// Failures reach onError as a plain Exception that carries only Stripe's message,
			// where Stripe's SDK gives its own exception types.
			throw new Exception(answer.getJSONObject("error").optString("message"));
		}
		return new Token(answer.getString("id"));
	}

	private static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
