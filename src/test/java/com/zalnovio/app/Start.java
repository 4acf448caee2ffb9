package com.zalnovio.app;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

/**
 * Starts the app against the backend stand-in and prints the screen, then does each of -Dsteps="a;b;..."
 * printing the screen after each. -Dbackend.data=DIR serves other content; -Dqualifiers= picks resources
 * (sw600dp for the tablet layouts); -Ddown=KEY,... makes the backend stand-in stop answering those service keys
 * from the start; -Ddevmode=FILE starts the app in developer mode with that config file (see HostApplication).
 *
 * mvn -q test -Dtest=Start -Dsteps="page:Info;click:Share this app"
 */
@RunWith(Start.Runner.class)
public class Start {

	/**
	 * Binds a global config whose qualifiers come from -Dqualifiers. An empty value keeps the
	 * default resources.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass, defaultInjector().bind(GlobalConfigProvider.class, new GlobalConfigProvider() {
				@Override
				public Config get() {
					return new Config.Builder().setQualifiers(System.getProperty("qualifiers", "")).build();
				}
			}).build());
		}
	}

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void start() {
		// Keys are comma separated, trimmed, and blanks skipped. They are set before boot, so the
		// services fail from the first request.
		for (String key : System.getProperty("down", "").split(",")) {
			if (!key.trim().isEmpty()) {
				host.backend().setDown(key.trim(), true);
			}
		}
		host.boot();
		System.out.println(host.screen());
		String steps = System.getProperty("steps", "");
		// Steps are split on ';' and trimmed, and empty pieces are skipped, so "a;;b" runs two
		// steps.
		for (String step : steps.split(";")) {
			if (!step.trim().isEmpty()) {
				System.out.println("> " + step.trim());
				host.step(step.trim());
				System.out.println(host.screen());
			}
		}
	}
}
