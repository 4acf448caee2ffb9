package com.zalnovio.app.adm;

import com.zalnovio.app.gcm.GCMListener;

/**
 * Receives Amazon Device Messaging's registration on Kindle devices.
 */
public class AmazonADMMessageHandler {

	private static GCMListener mGCMListener;

	public static void setGCMListener(GCMListener listener) {
		mGCMListener = listener;
	}
}
