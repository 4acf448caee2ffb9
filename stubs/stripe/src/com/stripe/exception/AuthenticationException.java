/*
 * Stand-in for Stripe's SDK (see com.stripe.android.Stripe): a key Stripe can't take.
 */
package com.stripe.exception;

/**
 * Extends Exception directly, unlike Stripe's, which extends StripeException.
 */
public class AuthenticationException extends Exception {

	public AuthenticationException(String message) {
		super(message);
	}
}
