package com.zalnovio.app.fragments.nav.modules;

/**
 * A module of the app, as the AMS modules list describes it.
 */
public interface IModule {
	/**
	 * The key IAppData.getModuleByID looks modules up by.
	 */
	String getModuleId();
}
