/*
 * Stand-in for Amazon Device Messaging's ADM (com.amazon.device.messaging, shipped on Kindle devices and
 * not served by any registry). It keeps this install's registration id in the app's private preferences.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

	private static final String PREFERENCES = "adm_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private final SharedPreferences mPreferences;

	public ADM(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		return mPreferences.getString(KEY_REGISTRATION_ID, null);
	}

	public void startRegister() {
		if (getRegistrationId() == null) {
			mPreferences.edit().putString(KEY_REGISTRATION_ID, "amzn1.adm-registration." + UUID.randomUUID()).commit();
		}
	}
}
