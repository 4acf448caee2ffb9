package com.zalnovio.app.payment.stripe;

/**
 * What became of turning a card into a payment token: one of the card checks failed, or the token request
 * started, finished, failed or gave a token.
 */
public interface IPaymentCallback {

	/**
	 * StripeWrapper calls at most one of the card callbacks, and after one of them no token is
	 * requested.
	 */
	void cardNumberInvalid();

	void cardExpirationMonthInvalid();

	void cardExpirationYearInvalid();

	void cardExpirationDateInvalid();

	void cardCVVInvalid();

	void cardDetailsAInvalid();

	/**
	 * startGettingToken is followed by finishGettingToken, and only then by the error or the
	 * token.
	 */
	void startGettingToken();

	void finishGettingToken();

	void errorGettingToken(String errorText);

	void successGettingToken(String token);
}
