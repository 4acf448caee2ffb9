package com.zalnovio.app.payment.stripe.data;

/**
 * A card as the user entered it: number, expiry month and year, CVV and the name on the card.
 */
public class CreditCardDetails {

	/**
	 * Values are kept as entered, and nothing here checks them. StripeWrapper validates them when
	 * it builds a Card.
	 */
	private final String mNumber;
	private final int mExpirationMonth;
	private final int mExpirationYear;
	private final String mCvv;
	private final String mOwner;

	public CreditCardDetails(String number, int expirationMonth, int expirationYear, String cvv, String owner) {
		mNumber = number;
		mExpirationMonth = expirationMonth;
		mExpirationYear = expirationYear;
		mCvv = cvv;
		mOwner = owner;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getExpirationMonth() {
		return mExpirationMonth;
	}

	public int getExpirationYear() {
		return mExpirationYear;
	}

	public String getCvv() {
		return mCvv;
	}

	public String getOwner() {
		return mOwner;
	}
}
