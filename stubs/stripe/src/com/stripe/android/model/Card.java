/*
 * Stand-in for Stripe's Android SDK (see com.stripe.android.Stripe): a card and the SDK's own checks of it
 * (the number's Luhn digit and length for its brand, the expiry month and year not past, the CVC's length
 * for the brand), made before a token is asked for.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

	private static final String AMERICAN_EXPRESS = "American Express";
	private static final String DINERS_CLUB = "Diners Club";

	private final String mNumber;
	private final Integer mExpMonth;
	private final Integer mExpYear;
	private final String mCvc;
	private String mName;

	public Card(String number, Integer expMonth, Integer expYear, String cvc) {
		mNumber = number == null ? null : number.trim().replaceAll("\\s+|-", "");
		mExpMonth = expMonth;
		mExpYear = expYear;
		mCvc = cvc == null ? null : cvc.trim();
	}

	public String getNumber() {
		return mNumber;
	}

	public Integer getExpMonth() {
		return mExpMonth;
	}

	public Integer getExpYear() {
		return mExpYear;
	}

	public String getCVC() {
		return mCvc;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean validateCard() {
		return validateNumber() && validateExpiryDate() && (mCvc == null || validateCVC());
	}

	public boolean validateNumber() {
		if (mNumber == null || !mNumber.matches("[0-9]+") || !isValidLuhnNumber(mNumber)) {
			return false;
		}
		String type = getType();
		return mNumber.length() == (AMERICAN_EXPRESS.equals(type) ? 15 : DINERS_CLUB.equals(type) ? 14 : 16);
	}

	public boolean validateExpMonth() {
		return mExpMonth != null && mExpMonth >= 1 && mExpMonth <= 12;
	}

	public boolean validateExpYear() {
		return mExpYear != null && mExpYear >= Calendar.getInstance().get(Calendar.YEAR);
	}

	public boolean validateExpiryDate() {
		if (!validateExpMonth() || !validateExpYear()) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		return mExpYear > now.get(Calendar.YEAR) || mExpMonth >= now.get(Calendar.MONTH) + 1;
	}

	public boolean validateCVC() {
		if (mCvc == null || !mCvc.matches("[0-9]+")) {
			return false;
		}
		String type = getType();
		return type == null ? mCvc.length() >= 3 && mCvc.length() <= 4 : mCvc.length() == (AMERICAN_EXPRESS.equals(type) ? 4 : 3);
	}

	/** The brand by the number's first digits, or null when they name none. */
	public String getType() {
		if (mNumber == null) {
			return null;
		}
		if (mNumber.matches("3[47].*")) {
			return AMERICAN_EXPRESS;
		}
		if (mNumber.matches("(6011|65|64[4-9]|622).*")) {
			return "Discover";
		}
		if (mNumber.startsWith("35")) {
			return "JCB";
		}
		if (mNumber.matches("(30[0-5]|309|36|38|39).*")) {
			return DINERS_CLUB;
		}
		if (mNumber.startsWith("4")) {
			return "Visa";
		}
		if (mNumber.startsWith("5")) {
			return "MasterCard";
		}
		return null;
	}

	private static boolean isValidLuhnNumber(String number) {
		int sum = 0;
		for (int i = number.length() - 1, position = 0; i >= 0; i--, position++) {
			int digit = number.charAt(i) - '0';
			if (position % 2 == 1) {
				digit *= 2;
				digit = digit > 9 ? digit - 9 : digit;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}
}
