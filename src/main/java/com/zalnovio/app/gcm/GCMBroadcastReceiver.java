/*
 * Picks GCM data messages out of the broadcasts and turns their extras into notification objects
 * for NotificationHandler. handleMessage first stores a non-blank message id in preferences, then
 * parses the notification center and in-app JSON strings. If neither part is present, a non-blank
 * plain text builds both parts. It can also be called directly with a bundle.
 */
package com.zalnovio.app.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the GCM messages: a push holds the notification center part and/or the in app part as JSON
 * (or only a text), and its message id.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "GCMBroadcastReceiver";

	public static final String KEY_MESSAGE_ID = "messageId";
	public static final String KEY_NOTIFICATION_CENTER = "notificationCenter";
	public static final String KEY_IN_APP = "inApp";
	public static final String KEY_TEXT = "text";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other GCM message types, such as deleted-messages or send-error notices, are ignored.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(GoogleCloudMessaging.getInstance(context).getMessageType(intent))) {
			handleMessage(context, intent.getExtras());
		}
	}

	public static void handleMessage(Context context, Bundle message) {
		if (message == null) {
			return;
		}
		String messageId = message.getString(KEY_MESSAGE_ID);
		if (!Utils.Strings.isBlankString(messageId)) {
			// Saved before parsing, so the id is kept even when the JSON below is malformed.
			PreferencesWrapper.saveString("messageId", messageId, true);
		}
		Notification.NotificationCenter center = null;
		Notification.InApp inApp = null;
		try {
			String centerJson = message.getString(KEY_NOTIFICATION_CENTER);
			String inAppJson = message.getString(KEY_IN_APP);
			if (centerJson != null) {
				center = new Notification.NotificationCenter(new JSONObject(centerJson));
			}
			if (inAppJson != null) {
				inApp = new Notification.InApp(new JSONObject(inAppJson));
			}
		} catch (JSONException e) {
			Utils.Log.e(TAG, "handleMessage - bad push message", e);
			return;
		}
		String text = message.getString(KEY_TEXT);
		// The text is used only when neither JSON part was given.
		if (center == null && inApp == null && !Utils.Strings.isBlankString(text)) {
			center = new Notification.NotificationCenter(text);
			inApp = new Notification.InApp(text);
		}
		if (center != null || inApp != null) {
			NotificationHandler.getInstance().handleNotification(context, center, inApp);
		}
	}
}
