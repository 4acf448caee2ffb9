/*
 * Stand-in for Google Play services' Api (com.google.android.gms:play-services-base): names a service
 * that a GoogleApiClient connects to.
 */
package com.google.android.gms.common.api;

public final class Api {

	private final String mName;

	public Api(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
