/*
 * Handles Amazon Device Messaging callbacks, and each one is posted to the main thread. Messages
 * go to GCMBroadcastReceiver.handleMessage with the intent's extras, and registration results go
 * to the single static GCMListener, when one is set. Receiver connects the library's broadcast to
 * this handler class.
 */
package com.zalnovio.app.adm;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.zalnovio.app.gcm.GCMBroadcastReceiver;
import com.zalnovio.app.gcm.GCMListener;

/**
 * Receives Amazon Device Messaging's registration and messages on Kindle devices.
 */
public class AmazonADMMessageHandler extends ADMMessageHandlerBase {

	/**
	 * Static, so one setGCMListener call serves every handler instance. It is read when the posted
	 * runnable runs, not when it is posted.
	 */
	private static GCMListener mGCMListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			// Names this handler class so the library knows which handler receives its intents.
			super(AmazonADMMessageHandler.class);
		}
	}

	public AmazonADMMessageHandler() {
		super(AmazonADMMessageHandler.class.getName());
	}

	public static void setGCMListener(GCMListener listener) {
		mGCMListener = listener;
	}

	@Override
	protected void onMessage(final Intent intent) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				GCMBroadcastReceiver.handleMessage(getApplicationContext(), intent.getExtras());
			}
		});
	}

	@Override
	protected void onRegistered(final String registrationId) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// A listener set to null before the runnable runs simply misses the result.
				if (mGCMListener != null) {
					mGCMListener.registerSuccess(registrationId);
				}
			}
		});
	}

	@Override
	protected void onRegistrationError(String error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mGCMListener != null) {
					// The error text is not passed on; the listener learns only that registration
					// failed.
					mGCMListener.registerFail();
				}
			}
		});
	}

	@Override
	protected void onUnregistered(String registrationId) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mGCMListener != null) {
					mGCMListener.unregisterSuccess();
				}
			}
		});
	}
}
