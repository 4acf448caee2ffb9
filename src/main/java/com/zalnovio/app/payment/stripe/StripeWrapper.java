/*
 * Builds a Stripe Card from the entered details and runs the card's own checks in a fixed order.
 * Only the first check that fails is reported through IPaymentCallback. Only a card that passes
 * all six checks reaches the token request. startGettingToken comes first, and finishGettingToken
 * always precedes successGettingToken or errorGettingToken, whether the request fails later or
 * throws at once.
 */
package com.zalnovio.app.payment.stripe;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.zalnovio.app.Utils;
import com.zalnovio.app.payment.stripe.data.CreditCardDetails;

/**
 * Turns a card into a Stripe token with the account's publishable key: the card's checks first (each
 * failed check has its own callback), then the token request.
 */
public class StripeWrapper {

	private static final String TAG = "StripeWrapper";

	public static void getTokenForCreditCard(CreditCardDetails details, String publishableKey, final IPaymentCallback callback) {
		Card card = new Card(details.getNumber(), details.getExpirationMonth(), details.getExpirationYear(), details.getCvv());
		card.setName(details.getOwner());
		// Checks run from the number down to the whole card, so a card with both a bad number and
		// a bad CVV gets only cardNumberInvalid.
		if (!card.validateNumber()) {
			callback.cardNumberInvalid();
		} else if (!card.validateExpMonth()) {
			callback.cardExpirationMonthInvalid();
		} else if (!card.validateExpYear()) {
			callback.cardExpirationYearInvalid();
		} else if (!card.validateExpiryDate()) {
			callback.cardExpirationDateInvalid();
		} else if (!card.validateCVC()) {
			callback.cardCVVInvalid();
		} else if (!card.validateCard()) {
			callback.cardDetailsAInvalid();
		} else {
			callback.startGettingToken();
			try {
				// createToken answers later through the TokenCallback; the catch below handles
				// only what the Stripe constructor or this call throws straight away.
				new Stripe(publishableKey).createToken(card, new TokenCallback() {
					@Override
					public void onSuccess(Token token) {
						callback.finishGettingToken();
						callback.successGettingToken(token.getId());
					}

					@Override
					public void onError(Exception error) {
						Utils.Log.w(TAG, "Stripe refused the card: " + error.getMessage());
						callback.finishGettingToken();
						callback.errorGettingToken(error.getLocalizedMessage());
					}
				});
			} catch (Exception e) {
				Utils.Log.w(TAG, "Stripe refused the publishable key: " + e.getMessage());
				callback.finishGettingToken();
				callback.errorGettingToken(e.getLocalizedMessage());
			}
		}
	}
}
