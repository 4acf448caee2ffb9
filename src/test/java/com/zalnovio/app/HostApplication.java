package com.zalnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;

import com.zalnovio.app.data.initialization.DeveloperModeSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The app as the host starts it (robolectric.properties names it): the device is made ready before the app's
 * own start. With -Ddevmode=FILE (tests: AppHost.devMode) the Downloads folder holds FILE as the developer
 * mode's config file, and the developer mode app is installed unless -Ddevmode.installed=false.
 */
public class HostApplication extends ConduitApplication {

	@Override
	public void onCreate() {
		// An empty devmode property means no developer mode, and the device is left as it is.
		String config = System.getProperty("devmode", "");
		if (!config.isEmpty()) {
			// Only the exact value "false" leaves the package out. Any other value, or none,
			// installs it.
			if (!"false".equals(System.getProperty("devmode.installed"))) {
				PackageInfo developerMode = new PackageInfo();
				developerMode.packageName = DeveloperModeSettings.DEVELOPERMODE_PACKAGE_NAME;
				shadowOf(getPackageManager()).installPackage(developerMode);
			}
			File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			downloads.mkdirs();
			try {
				// REPLACE_EXISTING overwrites a config left in Downloads by an earlier start, so
				// each start sees FILE as given.
				Files.copy(Paths.get(config), new File(downloads, DeveloperModeSettings.CONFIG_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// If FILE is missing or unreadable, the app fails to start rather than running
				// without the config.
				throw new RuntimeException(e);
			}
		}
		// This runs last, so the app's own start already finds the package and the config file.
		super.onCreate();
	}
}
