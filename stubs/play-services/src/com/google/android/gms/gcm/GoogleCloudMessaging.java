/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm),
 * which no registry here serves. register() hands back this install's registration id for the sender,
 * made once and kept in the app's private preferences. deliver() is the GCM service's side: it hands a
 * message the host passes in to the registered app as GCM does, a RECEIVE broadcast to the app's
 * declared receiver with the message's data as extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_PREFIX = "registration_id_";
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
		String key = KEY_PREFIX + senderIds[0];
		String registrationId = preferences.getString(key, null);
		if (registrationId == null) {
			registrationId = "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
			preferences.edit().putString(key, registrationId).commit();
		}
		return registrationId;
	}

	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/**
	 * Sends a message to this install, if it registered with a sender: returns whether it was delivered.
	 */
	public static boolean deliver(Context context, Bundle data) {
		Map<String, ?> registrations = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getAll();
		for (String key : registrations.keySet()) {
			if (key.startsWith(KEY_PREFIX)) {
				Intent intent = new Intent(ACTION_RECEIVE);
				intent.setPackage(context.getPackageName());
				intent.addCategory(context.getPackageName());
				intent.putExtras(data);
				intent.putExtra("from", key.substring(KEY_PREFIX.length()));
				context.sendBroadcast(intent);
				return true;
			}
		}
		return false;
	}
}
