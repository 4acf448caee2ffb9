/*
 * Stands in for the device's camera, which the receipt scan shoots with: the host puts a picture before it
 * (JPEG bytes), which it keeps seeing until another; a shot while the camera is open is that picture.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt.camera;

public final class ReceiptCamera {

	private static byte[] sPicture;
	private static boolean sOpen;

	private ReceiptCamera() {
	}

	/** What is in front of the camera from now on. */
	public static synchronized void show(byte[] picture) {
		sPicture = picture;
	}

	public static synchronized void open() {
		sOpen = true;
	}

	public static synchronized void close() {
		sOpen = false;
	}

	/** A photo of what is before the camera (JPEG), or null while the camera is closed or sees nothing. */
	public static synchronized byte[] takePicture() {
		return sOpen && sPicture != null ? sPicture.clone() : null;
	}
}
