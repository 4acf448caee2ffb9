/*
 * Stand-in for Stripe's Android SDK (see com.stripe.android.Stripe): a card's token, which the merchant's
 * server charges.
 */
package com.stripe.android.model;

/**
 * Keeps only the id, unlike Stripe's Token, which also holds the card and more.
 */
public class Token {

	private final String mId;

	public Token(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
