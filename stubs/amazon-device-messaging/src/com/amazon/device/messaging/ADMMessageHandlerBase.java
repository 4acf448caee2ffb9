/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: the service (started by the app's
 * ADMMessageReceiver) that tells the app its registration id and hands it each message.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	protected ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
			if (registrationId == null) {
				onRegistrationError(intent.getStringExtra("error"));
			} else {
				onRegistered(registrationId);
			}
		} else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	/**
	 * Never called in this stub; ADM calls it after the app is unregistered.
	 */
	protected abstract void onUnregistered(String registrationId);
}
