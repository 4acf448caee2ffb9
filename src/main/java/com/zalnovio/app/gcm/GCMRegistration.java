/*
 * Starts registering as soon as it is constructed. A new thread makes the blocking GCM register
 * call, and the outcome is posted back to the main looper, so the listener methods run on the main
 * thread.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers the device with GCM under the app's sender id and reports the registration id.
 */
public class GCMRegistration {

	private static final String TAG = "GCMRegistration";

	public GCMRegistration(final Context context, final GCMListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String regId = null;
				try {
					// Any exception leaves regId null, which is reported below as a failure; a
					// blank id also counts as a failure.
					regId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
				} catch (Exception e) {
					Utils.Log.e(TAG, "GCM registration failed", e);
				}
				final String result = regId;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (Utils.Strings.isBlankString(result)) {
							listener.registerFail();
						} else {
							listener.registerSuccess(result);
						}
					}
				});
			}
		}).start();
	}
}
