package com.zalnovio.app.pages.scratch;

import java.io.Serializable;

/**
 * A prize won on a scratch card and saved for later, kept in the page's prize list file.
 */
public class WinPrizeObject implements Serializable {

	/**
	 * Must stay fixed. Java serialization refuses a saved object whose class has a different
	 * serialVersionUID, so changing it would make saved prize lists unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private final String mUrl;
	private final String mDescription;
	private final String mDominantColor;

	/**
	 * The values are stored as given; none is checked for null.
	 */
	public WinPrizeObject(String url, String description, String dominantColor) {
		mUrl = url;
		mDescription = description;
		mDominantColor = dominantColor;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getDominantColor() {
		return mDominantColor;
	}
}
