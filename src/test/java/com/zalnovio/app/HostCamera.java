package com.zalnovio.app;

import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera (android.hardware.Camera, over Robolectric's shadow, which takes empty pictures):
 * a picture taken is a JPEG of what is in front of it, a 640x480 view of sky over sand.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

	@RealObject
	private Camera mCamera;

	/**
	 * Calls the shutter callback, then the jpeg callback, as a device does. The raw callback is
	 * never called.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(view(), mCamera);
		}
	}

	private static byte[] view() {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// Rows 0 to 239 are the sky colour and rows 240 to 479 the sand colour.
				image.setRGB(x, y, y < 240 ? 0x3366cc : 0xe0c080);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(image, "jpeg", jpeg);
		} catch (IOException e) {
			// The JPEG is written to memory, so a failure ends the test.
			throw new RuntimeException(e);
		}
		return jpeg.toByteArray();
	}
}
