package com.zalnovio.app.core;

import java.io.File;

/**
 * Where the app keeps the files it downloads.
 */
public class DownloadTask {

	/**
	 * Null until setDownloadFolder is called.
	 */
	private static File mDownloadFolder;

	public static void setDownloadFolder(File folder) {
		mDownloadFolder = folder;
	}
}
