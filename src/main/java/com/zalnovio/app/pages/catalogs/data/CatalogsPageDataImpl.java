/*
 * Parses a catalogs page and builds its feeds. Each meta item becomes a CatalogsFeedDataImpl that
 * holds a node id, and any category returned can become a feed of its own, as can a search on the
 * same node. Whether a feed fetches or searches depends only on whether its search string is null,
 * which selects both the service key and the term parameter. Each response yields a header and
 * items, and the response's currency sign is passed down to every item.
 */
package com.zalnovio.app.pages.catalogs.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalogs page: each item of the page's meta is a catalog {id, name, description, image, params: {listId}},
 * whose categories CMS_CATALOGS_GET returns by nodeId, and CMS_CATALOGS_SEARCH searches by nodeId and term.
 */
public class CatalogsPageDataImpl extends PageDataImpl<ICatalogsPageData.ICatalogsFeedData> implements ICatalogsPageData {

	public CatalogsPageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}

	/**
	 * Builds a page from an existing page object; cloneData uses it before adding the single feed
	 * to show.
	 */
	public CatalogsPageDataImpl(IPageData dataObject) {
		super(dataObject);
	}

	@Override
	protected ICatalogsFeedData buildContentData(JSONObject contentJson) {
		return new CatalogsFeedDataImpl(contentJson);
	}

	@Override
	protected int getDefaultFeedNavigation() {
		return FEED_NAVIGATION_NONE;
	}

	@Override
	public ICatalogsFeedData createFeed(ICatalogsFeedItemData category) {
		// The new feed's node id is the category's id, so loading it fetches that category's
		// contents with CMS_CATALOGS_GET.
		return category == null ? null : new CatalogsFeedDataImpl(category);
	}

	@Override
	public ICatalogsFeedData createSearchFeed(ICatalogsFeedData feedData, String searchString) {
		// feedData must be a feed built by this class, since the cast throws ClassCastException
		// otherwise.
		return new CatalogsFeedDataImpl((CatalogsFeedDataImpl) feedData, searchString);
	}

	@Override
	public ICatalogsPageData cloneData(ICatalogsFeedData feedData) {
		// The copy starts from this page's data and then gains the given feed through addFeed.
		CatalogsPageDataImpl newDataObject = new CatalogsPageDataImpl(this);
		newDataObject.addFeed(feedData);
		return newDataObject;
	}

	private static class CatalogsFeedDataImpl extends PageFeedImpl<ICatalogHeader, ICatalogsFeedItemData> implements ICatalogsFeedData {

		private static final String CATALOGS_GET = "CMS_CATALOGS_GET";
		private static final String CATALOGS_SEARCH = "CMS_CATALOGS_SEARCH";

		private static final String PARAM_NODE_ID = "nodeId";
		private static final String PARAM_TERM = "term";

		private static final String KEY_PARAMS = "params";
		private static final String KEY_LIST_ID = "listId";
		private static final String KEY_NAME = "name";
		private static final String KEY_DESCRIPTION = "description";
		private static final String KEY_IMAGE = "image";
		private static final String KEY_CURRENCY_SIGN = "currencySign";
		private static final String KEY_ITEMS = "items";

		private String mNodeId;
		private String mSearchString;
		private IResponseHandler<ICatalogHeader, ICatalogsFeedItemData> mParseHandler;

		CatalogsFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			// The node id is params.listId; the third argument is mId, read after super(feedJson)
			// has run.
			mNodeId = ParseUtils.getStringValueNotNull(feedJson.optJSONObject(KEY_PARAMS), KEY_LIST_ID, mId);
			mHeaderData = new CatalogHeader(ParseUtils.getStringValueNotNull(feedJson, KEY_NAME),
					ParseUtils.getStringValueNotNull(feedJson, KEY_DESCRIPTION), ParseUtils.getStringValueNotNull(feedJson, KEY_IMAGE));
		}

		CatalogsFeedDataImpl(ICatalogsFeedItemData category) {
			// There is no JSON here: the id, title, node id and header all come from the category,
			// and the node id equals the id.
			super(null);
			mId = category.getId();
			mTitle = category.getName();
			mNodeId = category.getId();
			mHeaderData = new CatalogHeader(category.getName(), category.getDescription(), category.getMainImage());
		}

		/**
		 * Copies the source feed's id, title, node and header (the same header object, not a
		 * copy), adding only the search string.
		 */
		CatalogsFeedDataImpl(CatalogsFeedDataImpl feed, String searchString) {
			super(null);
			mId = feed.mId;
			mTitle = feed.mTitle;
			mNodeId = feed.mNodeId;
			mHeaderData = feed.mHeaderData;
			mSearchString = searchString;
		}

		@Override
		public String getSearchString() {
			return mSearchString;
		}

		@Override
		public void setSearchString(String searchString) {
			// Changing the string later switches the service: null returns the feed to
			// CMS_CATALOGS_GET, and any other value selects CMS_CATALOGS_SEARCH.
			mSearchString = searchString;
		}

		@Override
		public boolean isMissingData() {
			// Always false for catalog feeds, whatever has been loaded.
			return false;
		}

		@Override
		protected String getServiceMapKey() {
			// Only null selects fetching; an empty string still searches. For example, node "12"
			// with search "shoe" calls CMS_CATALOGS_SEARCH with {nodeId: "12", term: "shoe"}.
			return mSearchString == null ? CATALOGS_GET : CATALOGS_SEARCH;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(PARAM_NODE_ID, mNodeId);
			if (mSearchString != null) {
				params.put(PARAM_TERM, mSearchString);
			}
		}

		@Override
		public IResponseHandler<ICatalogHeader, ICatalogsFeedItemData> getResponseHandler() {
			// Created on the first call and reused after that, so each feed has one handler.
			if (mParseHandler == null) {
				mParseHandler = new IResponseHandler<ICatalogHeader, ICatalogsFeedItemData>() {
					@Override
					protected Pair<ICatalogHeader, List<ICatalogsFeedItemData>> parseResult(JSONObject result, ICatalogHeader previousHeader) {
						// The previous header's name, description and image are passed as third
						// arguments, so previousHeader must be non-null.
						ICatalogHeader header = new CatalogHeader(
								ParseUtils.getStringValueNotNull(result, KEY_NAME, previousHeader.getName()),
								ParseUtils.getStringValueNotNull(result, KEY_DESCRIPTION, previousHeader.getDescription()),
								ParseUtils.getStringValueNotNull(result, KEY_IMAGE, previousHeader.getHeaderImage()));
						// Read once per response and handed to every item as the third argument
						// for that item's own currencySign.
						String currencySign = ParseUtils.getStringValueNotNull(result, KEY_CURRENCY_SIGN);
						List<ICatalogsFeedItemData> items = null;
						// No items array gives a null list and an empty array gives an empty list;
						// non-object entries are skipped.
						JSONArray itemsJson = result.optJSONArray(KEY_ITEMS);
						if (itemsJson != null) {
							items = new ArrayList<ICatalogsFeedItemData>(itemsJson.length());
							for (int i = 0; i < itemsJson.length(); i++) {
								JSONObject itemJson = itemsJson.optJSONObject(i);
								if (itemJson != null) {
									items.add(new CatalogsFeedItemDataImpl(itemJson, currencySign));
								}
							}
						}
						return new Pair<ICatalogHeader, List<ICatalogsFeedItemData>>(header, items);
					}
				};
			}
			return mParseHandler;
		}
	}

	private static class CatalogHeader implements ICatalogHeader {

		private final String mName;
		private final String mDescription;
		private final String mHeaderImage;

		CatalogHeader(String name, String description, String headerImage) {
			mName = name;
			mDescription = description;
			mHeaderImage = headerImage;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getHeaderImage() {
			return mHeaderImage;
		}
	}

	/**
	 * {id, type: "item" or "category", name, description, details (html), price, currencySign,
	 * images: {main, main1, main2, main3}, storeLink, email, webLink}
	 */
	private static class CatalogsFeedItemDataImpl implements ICatalogsFeedItemData {

		private static final String TYPE_ITEM = "item";

		private final String mId;
		private final boolean mIsItem;
		private final String mName;
		private final String mDescription;
		private final String mDetails;
		private final String mPrice;
		private final double mPriceValue;
		private final String mCurrencySign;
		private final String mMainImage;
		private final String mMain1Image;
		private final String mMain2Image;
		private final String mMain3Image;
		private final String mStoreLink;
		private final String mEmail;
		private final String mWebLink;

		CatalogsFeedItemDataImpl(JSONObject itemJson, String currencySign) {
			mId = ParseUtils.getStringValueNotNull(itemJson, "id");
			// The match is exact and case-sensitive: only "item" marks an item, and any other
			// value marks a category.
			mIsItem = TYPE_ITEM.equals(ParseUtils.getStringValueNotNull(itemJson, "type"));
			mName = ParseUtils.getStringValueNotNull(itemJson, "name");
			mDescription = ParseUtils.getStringValueNotNull(itemJson, "description");
			mDetails = ParseUtils.getStringValueNotNull(itemJson, "details");
			mPrice = ParseUtils.getStringValueNotNull(itemJson, "price");
			mPriceValue = parsePrice(mPrice);
			mCurrencySign = ParseUtils.getStringValueNotNull(itemJson, "currencySign", currencySign);
			// The images object may be absent, in which case optJSONObject gives null and that
			// null goes to ParseUtils for all four images.
			JSONObject images = itemJson.optJSONObject("images");
			mMainImage = ParseUtils.getStringValueNotNull(images, "main");
			mMain1Image = ParseUtils.getStringValueNotNull(images, "main1");
			mMain2Image = ParseUtils.getStringValueNotNull(images, "main2");
			mMain3Image = ParseUtils.getStringValueNotNull(images, "main3");
			mStoreLink = ParseUtils.getStringValueNotNull(itemJson, "storeLink");
			mEmail = ParseUtils.getStringValueNotNull(itemJson, "email");
			mWebLink = ParseUtils.getStringValueNotNull(itemJson, "webLink");
		}

		/**
		 * Returns NaN for a price that Utils.Strings.isBlankString reports blank or that
		 * Double.parseDouble rejects; surrounding spaces are trimmed first. For example, " 12.50 "
		 * gives 12.5, "1e3" gives 1000.0 and "$5" gives NaN. Since NaN never equals itself,
		 * callers must test the result with Double.isNaN.
		 */
		private static double parsePrice(String price) {
			if (Utils.Strings.isBlankString(price)) {
				return Double.NaN;
			}
			try {
				return Double.parseDouble(price.trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public boolean isItem() {
			return mIsItem;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getDetails() {
			return mDetails;
		}

		@Override
		public String getPrice() {
			return mPrice;
		}

		@Override
		public double getPriceValue() {
			return mPriceValue;
		}

		@Override
		public String getCurrencySign() {
			return mCurrencySign;
		}

		@Override
		public String getMainImage() {
			return mMainImage;
		}

		@Override
		public String getMain1Image() {
			return mMain1Image;
		}

		@Override
		public String getMain2Image() {
			return mMain2Image;
		}

		@Override
		public String getMain3Image() {
			return mMain3Image;
		}

		@Override
		public String getStoreLink() {
			return mStoreLink;
		}

		@Override
		public String getEmail() {
			return mEmail;
		}

		@Override
		public String getWebLink() {
			return mWebLink;
		}
	}
}
