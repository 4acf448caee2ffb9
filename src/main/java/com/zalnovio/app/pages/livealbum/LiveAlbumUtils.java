/*
 * Static helpers for the live album's image work: dp to pixels through the display metrics, a
 * bitmap's pixels into an ARGB int array (the form the filters take), and any drawable to a
 * bitmap.
 */
package com.zalnovio.app.pages.livealbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class LiveAlbumUtils {

	public static int dipTopx(int dip, Context context) {
		// The cast truncates: 15 dp at density 1.5 is 22.5 px and returns 22.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * @return the bitmap's pixels, row by row, as ARGB
	 */
	public static int[] bitmapToIntArray(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// A stride equal to the width packs the rows, so pixel (x, y) is at y * width + x.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	/**
	 * @return the drawable's bitmap, or the drawable drawn into a new one at its size
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// An existing bitmap is returned as is, not copied.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Intrinsic sizes are -1 for drawables without one, and createBitmap rejects sizes of zero
		// or less, so each side is at least 1.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
