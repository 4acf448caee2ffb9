/*
 * Stand-in for Amazon Device Messaging's ADM (com.amazon.device.messaging, shipped on Kindle devices and
 * not served by any registry). It keeps this install's registration id in the app's private preferences
 * and, as ADM does, reports it to the app's manifest-declared ADMMessageReceiver by a REGISTRATION
 * broadcast. deliver() is the ADM service's side: a message the host passes in goes to the registered
 * app as a RECEIVE broadcast with the message's data as extras.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class ADM {

	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCES = "adm_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private final Context mContext;
	private final SharedPreferences mPreferences;

	public ADM(Context context) {
		mContext = context.getApplicationContext();
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		return mPreferences.getString(KEY_REGISTRATION_ID, null);
	}

	public void startRegister() {
		if (getRegistrationId() == null) {
			// The id is made here and kept in preferences. Real ADM obtains it from Amazon's
			// service.
			mPreferences.edit().putString(KEY_REGISTRATION_ID, "amzn1.adm-registration." + UUID.randomUUID()).commit();
		}
		mContext.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(mContext.getPackageName())
				.putExtra(EXTRA_REGISTRATION_ID, getRegistrationId()));
	}

	/**
	 * Sends a message to this install, if it is registered: returns whether it was delivered.
	 */
	public static boolean deliver(Context context, Bundle data) {
		if (new ADM(context).getRegistrationId() == null) {
			return false;
		}
		context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtras(data));
		return true;
	}
}
