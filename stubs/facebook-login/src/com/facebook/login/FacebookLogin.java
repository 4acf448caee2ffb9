/*
 * Stand-in for Facebook Login (the SDK's session opened through the Facebook app or Facebook's login dialog,
 * which need Facebook's servers): the device's user is signed in to Facebook and lets the app act for them,
 * so logging in gives that user's access token at once. The Graph stand-in of stubs/backend knows the token.
 */
package com.facebook.login;

import android.app.Activity;

public class FacebookLogin {

	private static final String DEVICE_USER_TOKEN = "EAAGstandin0device0user";

	/**
	 * @return the access token of the user who logged in
	 */
	public static String logIn(Activity activity) {
		// The activity is ignored and this never fails, unlike Facebook's login, which the user
		// can cancel.
		return DEVICE_USER_TOKEN;
	}
}
