package com.zalnovio.app.pages.donations.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each item of the page's meta is a cause: {id, name, customTranslation, title, description, images {main},
 * successTitle, successDetails, payment {providers [{type, id}]}}.
 */
public class DonationsPageDataImpl extends PageDataImpl<IDonationsPageData.IDonationsFeedData> implements IDonationsPageData {

	public DonationsPageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}

	@Override
	protected IDonationsFeedData buildContentData(JSONObject feedJson) {
		// Never returns null, so every object among the meta items becomes a cause, even one
		// without any fields.
		return new DonationsFeedDataImpl(feedJson);
	}

	private static class DonationsFeedDataImpl extends PageContentImpl implements IDonationsFeedData {

		private final IDonationsItemData mItem;

		public DonationsFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			// The cause is read from the same JSON as the content, so the cause and the content
			// share the item's id.
			mItem = new DonationsItemDataImpl(feedJson);
		}

		@Override
		public IDonationsItemData getCurrentFeedItem() {
			return mItem;
		}
	}

	private static class DonationsItemDataImpl implements IDonationsItemData, IDonationsPayment {

		private final String mId;
		private final String mTitle;
		private final String mDescription;
		private final String mMainImage;
		private final String mSuccessTitle;
		private final String mSuccessDetails;
		private final List<IDonationPaymentProvider> mProviders = new ArrayList<IDonationPaymentProvider>();

		public DonationsItemDataImpl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mDescription = ParseUtils.getStringValueNotNull(json, "description");
			mMainImage = ParseUtils.getStringValueNotNull(json.optJSONObject("images"), "main");
			mSuccessTitle = ParseUtils.getStringValueNotNull(json, "successTitle");
			mSuccessDetails = ParseUtils.getStringValueNotNull(json, "successDetails");
			JSONObject payment = json.optJSONObject("payment");
			JSONArray providers = payment == null ? null : payment.optJSONArray("providers");
			// A missing payment or providers key leaves the list empty rather than null. Entries
			// that aren't objects are skipped.
			for (int i = 0; providers != null && i < providers.length(); i++) {
				if (providers.optJSONObject(i) != null) {
					mProviders.add(new DonationPaymentProvider(providers.optJSONObject(i)));
				}
			}
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getMainImage() {
			return mMainImage;
		}

		@Override
		public String getSuccessTitle() {
			return mSuccessTitle;
		}

		@Override
		public String getSuccessDetails() {
			return mSuccessDetails;
		}

		@Override
		public IDonationsPayment getDonationsPayment() {
			// The cause is its own payment, so its providers are kept on this object.
			return this;
		}

		@Override
		public List<IDonationPaymentProvider> getDonationPaymentProviders() {
			// Returns the list itself, not a copy.
			return mProviders;
		}
	}

	private static class DonationPaymentProvider implements IDonationPaymentProvider {

		private final JSONObject mJson;

		public DonationPaymentProvider(JSONObject json) {
			mJson = json;
		}

		@Override
		public int getType() {
			// Read from the kept JSON on each call. A missing type reads as 0, which the interface
			// lists as PayPal.
			return mJson.optInt("type");
		}

		@Override
		public String getId() {
			return ParseUtils.getStringValueNotNull(mJson, "id");
		}

		@Override
		public JSONObject getJsonObject() {
			// The provider's whole JSON, for the fields this class doesn't read.
			return mJson;
		}
	}
}
