package com.zalnovio.app.core;

import android.content.Context;

import java.io.File;

/**
 * Brings data kept by an earlier app version up to this one: a new version drops the cached translation,
 * which an older version saved without the keys this one shows.
 */
public class MigrationManager {

	private static final String KEY_APP_VERSION = "migration_app_version";
	private static final String CACHED_TRANSLATION = "_translation.txt";

	public static void migrate(Context context, String appVersion) {
		// A first run has no stored version, so it counts as new. Deleting a file that isn't there
		// just returns false.
		String previousVersion = PreferencesWrapper.getStringValue(KEY_APP_VERSION, null);
		if (!appVersion.equals(previousVersion)) {
			new File(context.getCacheDir(), CACHED_TRANSLATION).delete();
			// Committed at once, so the migration runs once per version.
			PreferencesWrapper.saveString(KEY_APP_VERSION, appVersion, true);
		}
	}
}
