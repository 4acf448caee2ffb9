/*
 * Empty implementation of ImageLoader.ImageLoaderCallback, so a subclass overrides only the
 * outcome it needs, success or fail.
 */
package com.zalnovio.app.utils.ImageLoader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageLoaderCallbackWrapper implements
		ImageLoader.ImageLoaderCallback {

	@Override
	public void success(String imageUrl, ImageView iv, Bitmap bm,
			int statusCode) {
	}

	@Override
	public void fail(Exception e, Drawable errorDrawable) {
	}

}
