/*
 * Stands in for the device's camera, which the scanner previews: the host shows it a frame (grey levels,
 * one byte a pixel, as in the Y plane of a camera's NV21 preview), which it keeps showing until another;
 * the torch is a switch.
 */
package com.zalnovio.app.pages.qrcode.zxingfragmentlib.camera;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public final class CameraPreview {

	private static byte[] sFrame;
	private static int sWidth;
	private static int sHeight;
	private static boolean sOpen;
	private static boolean sTorch;

	private CameraPreview() {
	}

	/** What is in front of the camera from now on. */
	public static synchronized void show(byte[] luminance, int width, int height) {
		sFrame = luminance;
		sWidth = width;
		sHeight = height;
	}

	public static synchronized void open() {
		sOpen = true;
	}

	public static synchronized void close() {
		sOpen = false;
		sTorch = false;
	}

	/** The current preview frame, or null while the camera is closed or sees nothing. */
	public static synchronized LuminanceSource takeFrame() {
		if (!sOpen || sFrame == null) {
			return null;
		}
		return new PlanarYUVLuminanceSource(sFrame, sWidth, sHeight, 0, 0, sWidth, sHeight, false);
	}

	public static synchronized void setTorch(boolean on) {
		sTorch = on && sOpen;
	}
}
