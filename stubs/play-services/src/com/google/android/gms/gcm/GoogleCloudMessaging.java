/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm),
 * which no registry here serves. register() hands back this install's registration id for the sender,
 * made once and kept in the app's private preferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFERENCES = "gcm_stand_in";
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Blocking, like the real call: run it off the main thread.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].trim().length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key = "registration_id_" + senderIds[0];
		String registrationId = preferences.getString(key, null);
		if (registrationId == null) {
			registrationId = "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
			preferences.edit().putString(key, registrationId).commit();
		}
		return registrationId;
	}
}
