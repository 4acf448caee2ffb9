/*
 * Declares a donations page whose contents are causes. Each cause exposes its current item, with
 * text, images, success messages and the payment providers offered; each provider carries a type
 * code, an id and its raw JSON.
 */
package com.zalnovio.app.pages.donations.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

import org.json.JSONObject;

/**
 * A donations page: each content is a cause to donate to.
 */
public interface IDonationsPageData extends IPageData<IDonationsPageData.IDonationsFeedData> {

	interface IDonationsFeedData extends IPageData.IPageContent {

		IDonationsItemData getCurrentFeedItem();
	}

	interface IDonationsItemData {

		String getId();

		String getTitle();

		String getDescription();

		String getMainImage();

		String getSuccessTitle();

		String getSuccessDetails();

		IDonationsPayment getDonationsPayment();
	}

	interface IDonationsPayment {

		List<IDonationPaymentProvider> getDonationPaymentProviders();
	}

	interface IDonationPaymentProvider {

		/** 0 PayPal */
		int getType();

		String getId();

		JSONObject getJsonObject();
	}
}
