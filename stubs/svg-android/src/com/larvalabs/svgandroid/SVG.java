/*
 * Stand-in for svg-android's SVG (com.larvalabs.svgandroid, not served by any registry): a parsed SVG
 * image, drawn by the served AndroidSVG library (com.caverock:androidsvg).
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {

	private final Picture mPicture;

	SVG(Picture picture) {
		mPicture = picture;
	}

	public Picture getPicture() {
		return mPicture;
	}

	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(mPicture);
	}
}
