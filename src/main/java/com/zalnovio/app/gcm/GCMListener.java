package com.zalnovio.app.gcm;

/**
 * Result of the push registration.
 */
public interface GCMListener {

	/**
	 * GCMRegistration calls registerSuccess and registerFail on the main thread.
	 */
	void registerSuccess(String regId);

	void registerFail();

	void unregisterSuccess();

	void unregisterFail();
}
