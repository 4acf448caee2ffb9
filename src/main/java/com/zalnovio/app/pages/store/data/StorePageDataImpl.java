/*
 * Turns store page JSON into a page object whose feeds list catalog collections and items, and
 * builds the request parameters used to fetch, search or post those feeds. StorePageDataImpl wraps
 * each content JSON in a StoreFeedDataImpl, and it derives search and cart feeds by copying an
 * existing feed's ids and header. A feed picks its endpoint key and parameters from its mode
 * (browse, search or cart). One static response handler turns each reply into a StoreFeedHeader
 * plus a list of StoreFeedItemDataImpl entries. Each item takes its price, tax, shipping, currency
 * and payment provider from its own payment data, then the reply's root payment data, then the
 * header. Each StoreItemVariant in turn falls back to its parent item.
 */
package com.zalnovio.app.pages.store.data;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.store.IWishlistItem;
import com.zalnovio.app.pages.store.StoreUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePageDataImpl extends PageDataImpl<IStorePageData.IStoreFeedData> implements IStorePageData {
	
	/**
	 * Keys shared with the nested classes. The response handler reads ITEM_KEY, STATUS_KEY and
	 * PROVIDERS_KEY from here, and the cart POST body reads QUANTITY_KEY, because the nested
	 * classes do not redeclare them.
	 */
	public static final String CATALOG_ID_KEY = "catalogId";
	public static final String EMPTY_STRING = "";
	public static final String ID_KEY = "id";
	public static final String ITEMS_KEY = "items";
	public static final String ITEM_KEY = "item";
	public static final String META_KEY = "meta";
	public static final String PROVIDERS_KEY = "providers";
	public static final String PROVIDER_KEY = "provider";
	public static final String QUANTITY_KEY = "quantity";
	public static final String STATUS_KEY = "status";
	
	public StorePageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}
	
	public StorePageDataImpl(IPageData dataObject) {
		super(dataObject);
	}
	
	/**
	 * A null content object gives a null feed. Otherwise the content is parsed by the JSON
	 * constructor, which leaves the feed in browse mode with no search term.
	 */
	@Override
	protected IStoreFeedData buildContentData(JSONObject contentJson) {
		IStoreFeedData storeCardFeed = null;
		if (contentJson != null) {
			storeCardFeed = new StoreFeedDataImpl(contentJson);
		}
		
		return storeCardFeed;
	}
	
	/*
	 * Creates an instance of IStoreFeedData from the given IStoreFeedItemData, setting the
	 * appropriate properties.
	 */
	@Override
	public IStoreFeedData createFeed(IStoreFeedItemData feed) {
		// A null item gives a null feed. Otherwise the new feed copies the item's collection and
		// parent ids and its header values through the private item constructor.
		StoreFeedDataImpl feedImpl = null;
		if (feed != null) {
			feedImpl = new StoreFeedDataImpl(feed);
		}
		
		return feedImpl;
	}
	
	/*
	 * Clones the IStoreFeedData with the given searchStr, setting the correct search
	 * and header parameters.
	 */
	@Override
	public IStoreFeedData createSearchFeed(IStoreFeedData feedData, String searchStr) {
		// feedData must be non-null. The copy keeps ids and most header values and adds the search
		// term, which switches its endpoint key to the search one unless the term is blank.
		return feedData.clone(searchStr);
	}
	
	/*
	 * Clones the given IStoreFeedData, setting the correct cart parameters.
	 */
	@Override
	public IStoreFeedData createCartFeed(IStoreFeedData feedData, String CartId, Context context) {
		// Delegates to the feed, so the copy carries that feed's payment provider. CartId later
		// names the stored cart whose contents fill the POST body.
		return feedData.createCartFeedData(CartId, context);
	}
	
	/*
	 * Creates another instance of IStorePageData from the current one, adding the given
	 * IStoreFeedData.
	 */
	@Override
	public IStorePageData cloneData(final IStoreFeedData feedData) {
		// Copies this page through the IPageData constructor first, so the new feed is added only
		// to the copy.
		final StorePageDataImpl newDataObject = new StorePageDataImpl(this);
		newDataObject.addFeed(feedData);
		
		return newDataObject;
	}

	/**
	 * One feed in one of three modes chosen by its fields: cart when mIsCartRequest is set, search
	 * when mSearchStr is non-blank, otherwise browse. getServiceMapKey, getParams and
	 * getPostParams all branch on these same fields, so a change to one mode's rules must be made
	 * in all three.
	 */
	public static class StoreFeedDataImpl extends PageFeedImpl<IStoreHeader, IStoreFeedItemData> 
																	implements IStoreFeedData {
		
		/**
		 * Endpoint keys; getServiceMapKey returns exactly one of these three for each request.
		 */
		private final static String STORE_CATALOG_ITEMS_SEARCH = "STORE_CATALOG_ITEMS_SEARCH";
		private final static String STORE_CATALOG_ITEMS_GET = "STORE_CATALOG_ITEMS_GET";
		private final static String STORE_CATALOG_ITEMS_POST = "STORE_CATALOG_ITEMS_POST";
		
		public final static String PARENT_ID_KEY = "parentId";
		public final static String CATALOG_ID_KEY = "catalogId";
		private final static String ITEMS_KEY = "items";
		private final static String COLLECTION_KEY = "collection";
		private final static String ID_KEY = "id";
		private final static String SEARCH_PARAMS_KEY = "searchParams";
		public final static String TERM_KEY = "term";
		private final static String SORT_FIELD_KEY = "sortField";
		private final static String SORT_ORDER_KEY = "sortOrder";
		private final static String STORE_ITEM_ID_KEY = "storeItemId";
		private final static String ROOT_ID_KEY = "rootId";
		private final static String PARAMS_KEY = "params";
		private final static String NAME_KEY = "name";
		private final static String DESCRIPTION_KEY = "description";
		private final static String HEADER_KEY = "header";
		private final static String TYPE_KEY = "type";
		private final static String ROOT_KEY = "root";
		private final static String PAYMENT_KEY = "payment";
		private final static String CURRENCY_SIGN_KEY = "currencySign";
		private final static String TAXABLE_KEY = "taxable";
		private final static String META_KEY = "meta";
		private static final String IMAGES_KEY = "images";
		public static final String HIDE_SEARCH_KEY = "hideSearch";
		public static final String HIDE_COUNTERS_KEY = "hideCounters";
		public static final String HIDE_SORT_KEY = "hideSort";
		private static final String TOTAL_ITEMS_KEY = "totalItems";
		
		/**
		 * Cart-mode state, set together by setIsCartRequest and read only by getPostParams.
		 */
		private Context mCartContext;
		private String mCartId;
		private JSONObject mCartProviderJson;

		/**
		 * The JSON constructor sets the collection and parent ids to the same params.id; the item
		 * constructor and the copy methods take them from their source.
		 */
		private String mCollectionId = null;
		private String mParentId = null;
		private String mSearchStr = null;
		private String mCatalogId = null;
		
		/**
		 * Sort settings come from setSortParams. A blank field means no sort entries are sent, and
		 * the order is sent only alongside a field.
		 */
		private String mSortField = "";
		private int mSortOrder = 0;
		
		/**
		 * Mode flags; a feed is never switched back out of cart or wishlist mode.
		 */
		private boolean mIsCartRequest = false;
		private boolean mIsWishlistRequest = false;

		/**
		 * One handler shared by every feed and created on first use. parseResult reads only its
		 * arguments and static keys, so sharing it carries no per-feed state.
		 */
		private static IResponseHandler<IStoreHeader, IStoreFeedItemData> sParseResponder = null;
		
		/*
		 * Creates the feed from a IStoreFeedItemData object
		 */
		private StoreFeedDataImpl(final IStoreFeedItemData feed) {
			// No JSON is passed to the parent; every value below comes from the item. The header's
			// currency sign stays empty, taxable stays false and the payment provider stays null,
			// because the item's payment values are not copied here.
			super(null);
			mCollectionId = feed.getCollectionId();
			mParentId = feed.getParentId();
			mIsCartRequest = false;
			
			StoreFeedHeader header = new StoreFeedHeader();
			
			header.mName = feed.getName();
			header.mDescription = feed.getDescription();
			header.mHeaderImage = feed.getHeaderImage();
			header.mType = feed.getType();
			header.mTotalItems = feed.getTotalItems();
			header.mHideSearch = feed.getHideSearch();
			header.mHideSort = feed.getHideSort();
			header.mHideCounters = feed.getHideCounters();
			
			mHeaderData = header;
		}
		
		/*
		 * Creates the feed from a JSON
		 */
		public StoreFeedDataImpl(final JSONObject feedJson) {
			// clone and createCartFeedData call this with null, which skips all parsing, and then
			// set mHeaderData themselves.
			super(feedJson);
			
			if (feedJson != null) {
				JSONObject params = feedJson.optJSONObject(PARAMS_KEY);
				if (params != null) {
					// Both ids take params.id, so a browse request for this feed sends that id as
					// storeItemId.
					mCollectionId = ParseUtils.getStringValueNotNull(params, ID_KEY);
					mParentId = mCollectionId;
				}
				
				// Currency sign and taxable are read from the feed's meta object, but only when a
				// payment object is also present; otherwise they stay "" and false.
				String currencySign = "";
				boolean taxable = false;
				JSONObject rootPaymentJson = feedJson.optJSONObject(PAYMENT_KEY);
				if (rootPaymentJson != null) {
					JSONObject rootMetaJson = feedJson.optJSONObject(META_KEY);
					if (rootMetaJson != null) {
						currencySign = ParseUtils.getStringValueNotNull(rootMetaJson, CURRENCY_SIGN_KEY);
						taxable = rootMetaJson.optBoolean(TAXABLE_KEY);
					}
				}
				
				StoreFeedHeader header = new StoreFeedHeader();
				
				header.mName = ParseUtils.getStringValueNotNull(feedJson, NAME_KEY);
				header.mDescription = ParseUtils.getStringValueNotNull(feedJson, DESCRIPTION_KEY);
				header.mCurrencySign = currencySign;
				header.mTaxable = taxable;
				// optInt gives 0 when totalItems is missing or not a number.
				header.mTotalItems = feedJson.optInt(TOTAL_ITEMS_KEY);
				
				JSONObject meta = feedJson.optJSONObject(META_KEY);
				if (meta != null) {
					// The header image comes from meta.images.header. When images is absent,
					// optJSONObject yields null and that null is handed to ParseUtils.
					header.mHeaderImage = ParseUtils.getStringValueNotNull(meta.optJSONObject(IMAGES_KEY), HEADER_KEY);
				}
				
				mHeaderData = header;
			}
		}
		
		/*
		 * Clones the feed and sets it in search mode.
		 */
		@Override
		public IStoreFeedData clone(final String searchString) {
			// Casting null selects the JSON constructor. The copy keeps the ids and most header
			// values. Type and totalItems are not copied, so the new header has "1" and 0. Sort
			// settings and the catalog id are not copied either, so the search starts unsorted.
			StoreFeedDataImpl feedImpl = new StoreFeedDataImpl((JSONObject)null);
			feedImpl.setSearchString(searchString);
			feedImpl.mCollectionId = mCollectionId;
			feedImpl.mParentId = mParentId;
			
			StoreFeedHeader header = new StoreFeedHeader();
			
			header.mName = mHeaderData.getName();
			header.mDescription = mHeaderData.getDescription();
			header.mHeaderImage = mHeaderData.getHeaderImage();
			header.mHideSearch = mHeaderData.getHideSearch();
			header.mHideSort = mHeaderData.getHideSort();
			header.mHideCounters = mHeaderData.getHideCounters();
			header.mTaxable = mHeaderData.getTaxable();
			header.mPaymentProviderJson = mHeaderData.getPaymentProviderJson();
			header.mCurrencySign = mHeaderData.getCurrencySign();
			
			feedImpl.mHeaderData = header;
			
			return feedImpl;
		}
		
		/*
		 * Clones the feed and sets it in cart mode.
		 */
		@Override
		public IStoreFeedData createCartFeedData(final String cartId, final Context con) {
			// Makes the same copy as clone but switches it to cart mode with this feed's payment
			// provider. That provider later becomes the provider field of the POST body.
			StoreFeedDataImpl feedImpl = new StoreFeedDataImpl((JSONObject)null);
			feedImpl.setIsCartRequest(cartId, con, mHeaderData.getPaymentProviderJson());
			feedImpl.mCollectionId = mCollectionId;
			feedImpl.mParentId = mParentId;
			
			StoreFeedHeader header = new StoreFeedHeader();
			
			header.mName = mHeaderData.getName();
			header.mDescription = mHeaderData.getDescription();
			header.mHeaderImage = mHeaderData.getHeaderImage();
			header.mHideSearch = mHeaderData.getHideSearch();
			header.mHideSort = mHeaderData.getHideSort();
			header.mHideCounters = mHeaderData.getHideCounters();
			header.mTaxable = mHeaderData.getTaxable();
			header.mCurrencySign = mHeaderData.getCurrencySign();
			header.mPaymentProviderJson = mHeaderData.getPaymentProviderJson();
			
			feedImpl.mHeaderData = header;
			
			return feedImpl;
		}

		@Override
		public String getCollectionId() {
			return mCollectionId;
		}
		
		@Override
		public String getParentId() {
			return mParentId;
		}
		
		/*
		 * Set the search string
		 */
		@Override
		public void setSearchString(final String search) {
			// A null or blank value keeps the feed in browse mode; see getServiceMapKey.
			mSearchStr = search;
		}
		
		/*
		 * Get the search string
		 */
		@Override
		public String getSearchString() {
			return mSearchStr;
		}

		/*
		 * Set the catalogId for item feeds
		 */
		@Override
		public void setCatalogId(final String id) {
			// When set, browse requests send this id as storeItemId instead of the parent id.
			mCatalogId = id;
		}
		
		/*
		 * Get the catalogId for item feeds
		 */
		@Override
		public String getCatalogId() {
			return mCatalogId;
		}
		
		/*
		 * Returns the endpoint key
		 */
		@Override
		protected String getServiceMapKey() {
			// Cart mode wins over search, so a cart feed with a search term still uses the POST
			// key. Example: not cart and mSearchStr null gives STORE_CATALOG_ITEMS_GET; mSearchStr
			// "shoes" gives STORE_CATALOG_ITEMS_SEARCH.
			return mIsCartRequest ? STORE_CATALOG_ITEMS_POST :
				(Utils.Strings.isBlankString(mSearchStr) ? STORE_CATALOG_ITEMS_GET : STORE_CATALOG_ITEMS_SEARCH);
		}
		
		/*
		 * Sets all the parameters for the feed to use as a cart feed
		 */
		@Override
		public void setIsCartRequest(final String pageId, final Context context, 
																final JSONObject provider) {
			// The page id is reused as the cart id. It names the stored cart, or the stored
			// wishlist when prefixed with "wishlist-".
			mIsCartRequest = true;
			mCartId = pageId;
			mCartContext = context;
			mCartProviderJson = provider;
		}
		
		/*
		 * Sets all the parameters for the feed to use as a wishlist feed
		 */
		@Override
		public void setIsWishlistRequest() {
			// Has effect only when cart mode is also set, since getPostParams checks this flag
			// inside its cart branch.
			mIsWishlistRequest = true;
		}
		
		/*
		 * Generate POST parameters for cart and wishlist
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void getPostParams(final Map<String, Object> postParams) {
			// Outside cart mode the map is left untouched. The body has the form {items:[{id,
			// meta, quantity}], provider, catalogId}, and wishlist entries carry only id and meta.
			if (mIsCartRequest) {
				JSONObject postJson = new JSONObject();
				JSONArray cartItems = new JSONArray();
				try {
					if (!mIsWishlistRequest) {
						// The stored object is cast unchecked to a list of cart items. A null
						// result gives an empty items array.
						ArrayList<ICartItem> cartArray = (ArrayList<ICartItem>)Utils.FileManager.getObjectFromFile(mCartId, mCartContext);
						if (cartArray != null) {
							for (ICartItem item : cartArray) {
								JSONObject itemJson = new JSONObject();
								itemJson.put(ID_KEY, item.getId());
								// meta is added only when the item has variant meta, so plain
								// items send just id and quantity.
								if (item.getVariantMeta() != null) {
									itemJson.put(META_KEY, new JSONObject(item.getVariantMeta()));
								}
								itemJson.put(QUANTITY_KEY, item.getQuantity());
								cartItems.put(itemJson);
							}
						}
					} else {
						// Wishlist contents are stored under the cart id prefixed with
						// "wishlist-", separate from the cart itself.
						ArrayList<IWishlistItem> wishlistArray = (ArrayList<IWishlistItem>)Utils.FileManager.getObjectFromFile("wishlist-" + mCartId, mCartContext);
						if (wishlistArray != null) {
							for (IWishlistItem item : wishlistArray) {
								JSONObject itemJson = new JSONObject();
								itemJson.put(ID_KEY, item.getId());
								itemJson.put(META_KEY, new JSONObject(item.getMeta()));
								cartItems.put(itemJson);
							}
						}
					}
					// catalogId carries the collection id, not mCatalogId.
					postJson.put(ITEMS_KEY, cartItems);	
					postJson.put(PROVIDER_KEY, mCartProviderJson);
					postJson.put(CATALOG_ID_KEY, mCollectionId);
					
					// Starts as an empty entity, so if UTF-8 is refused an empty entity is stored
					// rather than null.
					HttpEntity entity = new BasicHttpEntity();
					try {
						entity = new StringEntity(postJson.toString(), "UTF-8");
					} catch (final UnsupportedEncodingException e) {}
					
					// The entity goes back through the caller's map under the "%entity" key
					// instead of as an ordinary parameter.
					postParams.put("%entity", entity);
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/*
		 * Generate headers for cart requests
		 */
		@Override
		public void getHeaders(final Map<String, String> headers) {
			// Sets the JSON content type for every feed, not only for cart feeds.
			headers.put("Content-Type", "application/json");
		}

		/*
		 * Generate the correct json parameters
		 */
		@Override
		protected void getParams(final JSONObject params) throws JSONException {
			// Cart requests send all their data in the POST entity, so nothing is added here for
			// them.
			if (!mIsCartRequest) {
				if (!Utils.Strings.isBlankString(mSearchStr)) {
					// Search requests send an empty parentId and name the collection in catalogId.
					// Sort entries go inside searchParams rather than at the top level.
					params.put(PARENT_ID_KEY, "");
					params.put(CATALOG_ID_KEY, mCollectionId);
					JSONObject searchParams = new JSONObject();
					searchParams.put(TERM_KEY, mSearchStr);
					if (!Utils.Strings.isBlankString(mSortField)) {
						searchParams.put(SORT_FIELD_KEY, mSortField);
						searchParams.put(SORT_ORDER_KEY, mSortOrder);
					}
					params.put(SEARCH_PARAMS_KEY, searchParams);
				} else {
					// Browse requests send storeItemId from mParentId unless a catalog id was set
					// with setCatalogId.
					if (Utils.Strings.isBlankString(mCatalogId)) {
						params.put(STORE_ITEM_ID_KEY, mParentId);
						params.put(ROOT_ID_KEY, mCollectionId);
					} else {
						params.put(STORE_ITEM_ID_KEY, mCatalogId);
						params.put(ROOT_ID_KEY, mCatalogId);
					}
					params.put(ROOT_ID_KEY, mCollectionId);
					// A blank sort field sends params as an empty string. Otherwise params is an
					// object such as {"sortField":"price","sortOrder":1}.
					if (Utils.Strings.isBlankString(mSortField)) {
						params.put(PARAMS_KEY, "");
					} else {
						JSONObject sortParams = new JSONObject();
						if (!Utils.Strings.isBlankString(mSortField)) {
							sortParams.put(SORT_FIELD_KEY, mSortField);
							sortParams.put(SORT_ORDER_KEY, mSortOrder);
						}
						params.put(PARAMS_KEY, sortParams);
					}
				}
			}
		}
		
		@Override
		public IResponseHandler<IStoreHeader, IStoreFeedItemData> getResponseHandler() {
			if (sParseResponder == null) {
				sParseResponder = new IResponseHandler<IStoreHeader, IStoreFeedItemData>() {
					
					/*
					 * Parse the given JSON into the header and items objects
					 */
					@Override
					protected Pair<IStoreHeader, List<IStoreFeedItemData>> parseResult(final JSONObject resultJson, final IStoreHeader previousHeader) {
						// previousHeader must be non-null, since its getters supply the fallback
						// for each field. The list is null when the reply has no items array and
						// empty when that array is empty.
						List<IStoreFeedItemData> feedItemsList = null;
						
						StoreFeedHeader header = new StoreFeedHeader();
						IStoreFeedItemData newItemData = null;
						
						// Name, description, header image and type fall back to the previous
						// header when the reply omits them. totalItems has no fallback and becomes
						// 0.
						header.mName = ParseUtils.getStringValueNotNull(resultJson, NAME_KEY, previousHeader.getName());
						header.mDescription = ParseUtils.getStringValueNotNull(resultJson, DESCRIPTION_KEY, previousHeader.getDescription());
						header.mHeaderImage = ParseUtils.getStringValueNotNull(resultJson, HEADER_KEY, previousHeader.getHeaderImage());
						header.mTotalItems = resultJson.optInt(TOTAL_ITEMS_KEY);
						header.mType = ParseUtils.getStringValueNotNull(resultJson, TYPE_KEY, previousHeader.getType());
						
						/*
						 * Inherit several values from the previous header
						 */
						header.mPaymentProviderJson = previousHeader.getPaymentProviderJson();
						// Payment values start from the previous header and are overwritten below
						// only when the reply carries payment data.
						header.mCurrencySign = previousHeader.getCurrencySign();
						header.mTaxable = previousHeader.getTaxable();
						
						/*
						 * Hide parameters come in the meta object.
						 */
						final JSONObject metaJson = resultJson.optJSONObject(META_KEY);
						// Without a meta object the hide flags keep the new header's false
						// defaults, not the previous header's values.
						if (metaJson != null) {
							header.mHideSearch = metaJson.optBoolean(HIDE_SEARCH_KEY,  previousHeader.getHideSearch());
							header.mHideCounters = metaJson.optBoolean(HIDE_COUNTERS_KEY,  previousHeader.getHideCounters());
							header.mHideSort = metaJson.optBoolean(HIDE_SORT_KEY,  previousHeader.getHideSort());
						}
						
						/*
						 * Payment information is taken from the "root" object when present
						 */
						JSONObject rootPaymentJson = null;
						// root.payment wins over a top-level payment. If root exists but has no
						// payment, the top-level payment is not consulted.
						JSONObject rootJson = resultJson.optJSONObject(ROOT_KEY);
						if (rootJson != null) {
							rootPaymentJson = rootJson.optJSONObject(PAYMENT_KEY);
						} else {
							rootPaymentJson = resultJson.optJSONObject(PAYMENT_KEY);
						}
						
						if (rootPaymentJson != null) {
							final JSONArray paymentProvidersJson = rootPaymentJson.optJSONArray(PROVIDERS_KEY);
							if (paymentProvidersJson != null) {
								// Only the first provider is kept. If the array is empty or its
								// first entry is not an object, optJSONObject gives null, which
								// replaces the inherited provider.
								header.mPaymentProviderJson = paymentProvidersJson.optJSONObject(0);
							}
							final JSONObject rootMetaJson = rootPaymentJson.optJSONObject(META_KEY);
							if (rootMetaJson != null) {
								header.mCurrencySign = ParseUtils.getStringValueNotNull(
													rootMetaJson, CURRENCY_SIGN_KEY, previousHeader.getCurrencySign());
								// taxable has no fallback: if the payment meta lacks it, the
								// result is false even when the previous header had true.
								header.mTaxable = rootMetaJson.optBoolean(TAXABLE_KEY);
							}
						} else {
							// With no payment data in the reply, the inherited provider JSON is
							// passed to the items in place of a root payment object.
							rootPaymentJson = header.getPaymentProviderJson();
						}
						
						String collectionId = null;
						
						// The id starts from collection.id and is then passed as the fallback to
						// the top-level id lookup. The result is given to every item in this
						// reply.
						final JSONObject collection = resultJson.optJSONObject(COLLECTION_KEY);
						if (collection != null) {
							collectionId = ParseUtils.getStringValueNotNull(collection, ID_KEY);
						}
						
						collectionId = ParseUtils.getStringValueNotNull(resultJson, ID_KEY, collectionId);
						
						final JSONArray itemsJsonArray = resultJson.optJSONArray(ITEMS_KEY);
						if (itemsJsonArray != null) {
							final int itemsArrLen = itemsJsonArray.length();
							feedItemsList = new ArrayList<IStoreFeedItemData>();
							for (int i = 0; i < itemsArrLen; i++) {
								// Entries that wrap their data under "item" are parsed from the
								// inner object, and the wrapper's status becomes the cart item
								// status. Example: {"item":{...},"status":2} gives an item with
								// cart status 2.
								if (itemsJsonArray.optJSONObject(i).has(ITEM_KEY)) {
									final JSONObject cartItem = itemsJsonArray.optJSONObject(i);
									newItemData = new StoreFeedItemDataImpl(
											cartItem.optJSONObject(ITEM_KEY), collectionId, 
														header, rootPaymentJson);
									(newItemData).setCartItemStatus(cartItem.optInt(STATUS_KEY));
								} else {
									newItemData = new StoreFeedItemDataImpl(itemsJsonArray.optJSONObject(i), 
																collectionId, header, rootPaymentJson);
								}
								// Items keep the order of the reply array.
								feedItemsList.add(newItemData);
							}
						}
						return new Pair<IStoreHeader, List<IStoreFeedItemData>>(header, feedItemsList);
					}
				};
			}
			
			return sParseResponder;
		}
		
		@Override
		public void setSortParams(final String sortField, final int sortOrder) {
			// Only stored here; getParams reads these values when building the next request.
			mSortField = sortField;
			mSortOrder = sortOrder;
		}
		
		@Override
		public String getSortField() {
			return mSortField;
		}
		
		@Override
		public int getSortOrder() {
			return mSortOrder;
		}
	}
	
	/**
	 * Header values for one feed. The enclosing classes write the fields directly, so the getters
	 * return whatever the last constructor or parser set.
	 */
	private static class StoreFeedHeader implements IStoreHeader {
		
		private String mName = null;
		private String mDescription = null;
		private String mSubtitle = null;
		private String mHeaderImage = null;
		/**
		 * These defaults apply where a header is built without the value: clone,
		 * createCartFeedData and the JSON constructor never set type, and the currency sign starts
		 * empty rather than null.
		 */
		private String mType = "1";
		private String mCurrencySign = "";
		public boolean mTaxable;
		public boolean mHideSearch = false;
		public boolean mHideCounters = false;
		public boolean mHideSort = false;
		public JSONObject mPaymentProviderJson = null;
		private int mTotalItems;
		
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
		
		@Override
		public String getSubtitle() {
			return mSubtitle;
		}

		@Override
		public int getTotalItems() {
			return mTotalItems;
		}

		@Override
		public String getType() {
			return mType;
		}
		
		@Override
		public String getCurrencySign() {
			return mCurrencySign;
		}
		
		@Override
		public boolean getHideSort() {
			return mHideSort;
		}
		
		@Override
		public boolean getHideCounters() {
			return mHideCounters;
		}
		
		@Override
		public boolean getHideSearch() {
			return mHideSearch;
		}
		
		@Override
		public JSONObject getPaymentProviderJson() {
			return mPaymentProviderJson;
		}

		@Override
		public boolean getTaxable() {
			return mTaxable;
		}
	}
	
	/**
	 * One entry of a feed. An entry whose type is "3" is parsed as an item with price, taxes,
	 * stock, options and variants. Any other type is parsed as a collection with a header image,
	 * hide flags and an item count.
	 */
	private static class StoreFeedItemDataImpl implements IStoreFeedItemData {
		
		private static final String ITEM_TYPE = "3";

		private final static String TOTAL_ITEMS_KEY = "totalItems";
		
		private final static String META_KEY = "meta";
		private final static String ID_KEY = "id";
		private final static String NAME_KEY = "name";
		private final static String DESCRIPTION_KEY = "description";
		private static final String TYPE_KEY = "type";
		private final static String DETAILS_KEY = "details";
		private static final String IMAGES_KEY = "images";
		private static final String INVENTORY_KEY = "inventory";
		private static final String VARIANTS_KEY = "variants";
		private static final String OPTIONS_KEY = "options";
		public static final String STATUS_KEY = "status";
		public static final String CURRENT_STOCK_KEY = "currentStock";
		
		private static final String GALLERY_KEY = "gallery";
		private static final String MAIN_KEY = "main";
		private static final String THUMBNAIL_KEY = "thumbnail";
		private static final String HEADER_KEY = "header";
		private static final String URL_KEY = "url";
		
		private final static String PAYMENT_KEY = "payment";
		private static final String PRICE_KEY = "price";
		private static final String TAXES_KEY = "taxes";
		/**
		 * Entry types inside a taxes array: 1 marks shipping and 2 marks tax. Entries of other
		 * types are ignored.
		 */
		private static final int TYPE_SHIPPING = 1;
		private static final int TYPE_TAX = 2;
		private static final String DATA_KEY = "data";
		private static final String VALUE_KEY = "value";
		private static final String IS_FIXED_AMOUNT_KEY = "isFixedAmount";
		
		private static final String PROVIDERS_KEY = "providers";
		public static final String CURRENCY_KEY = "currencySign";
		
		private static final String KEY_KEY = "key";
		
		private String mId = null;
		private String mName = null;
		private String mDescription = null;
		private String mParentId = null;
		private String mType = null;
		private String mCollectionId = null;
		private String mDetails = null;
		private String mCurrencySign = null;
		private double mPriceValue;
		private String mMainImage = null;
		private String mThumbnailImage = null;
		private String mHeaderImage = null;
		private List<String> mImageGallery = null;
		
		private JSONObject mMeta = null;
		
		private boolean mHideSort;
		private boolean mHideSearch;
		private boolean mHideCounters;
		private Map<String, List<String>> mOptions;
		
		/**
		 * Selection state set by callers after parsing; equals, isInStock and
		 * getSelectedVariantObject read it.
		 */
		private String mSelectedVariant;
		private List<IStoreItemVariant> mVariants;
		private List<Integer> mOptionSelection;

		/**
		 * The quantity that isInStock compares against stock; it is 0 until set.
		 */
		private int mSelectedQuantity;
		private int mTotalItems = 0;
		
		private double mShippingPrice = 0;
		private double mTaxPrice = 0;
		private boolean mIsShippingPriceFixed = false;
		private boolean mIsTaxPriceFixed = false;

		private JSONObject mPaymentProviderJson = null;
		
		/**
		 * Set by the response handler from the status of a wrapped reply entry.
		 */
		private int mCartItemStatus = 0;
		
		private int mInventoryStatus = 0;
		private int mInventoryStock = -1; // < 0 == unlimited
		
		/*
		 * Parse the json data.
		 */
		public StoreFeedItemDataImpl(final JSONObject storeData, final String storeId, 
										final StoreFeedHeader header, final JSONObject rootPaymentJson) {
			// storeData must be non-null. isItem calls mType.equals, so the constructor relies on
			// the type lookup returning a non-null value. mParentId ends up equal to the entry's
			// own id.
			mId = ParseUtils.getStringValueNotNull(storeData, ID_KEY);
			mName = ParseUtils.getStringValueNotNull(storeData, NAME_KEY);
			mDescription = ParseUtils.getStringValueNotNull(storeData, DESCRIPTION_KEY, mDescription);
			mParentId = ParseUtils.getStringValueNotNull(storeData, ID_KEY);
			mType = ParseUtils.getStringValueNotNull(storeData, TYPE_KEY);
			mCollectionId = storeId;
			// Created for every entry and never reassigned, so getVariants and getOptions never
			// return null.
			mVariants = new ArrayList<IStoreItemVariant>();
			mOptions = new LinkedHashMap<String, List<String>>();
			
			JSONObject metaJson = storeData.optJSONObject(META_KEY);
			mMeta = metaJson;
			
			if (isItem()) {
				mId = ParseUtils.getStringValueNotNull(storeData, ID_KEY);
				
				if (metaJson != null) {
					mDetails = ParseUtils.getStringValueNotNull(metaJson, DETAILS_KEY);
				}
				
				JSONObject imagesJson = storeData.optJSONObject(IMAGES_KEY);
				if (imagesJson != null) {
					JSONObject mainImageJson = imagesJson.optJSONObject(MAIN_KEY);
					if (mainImageJson != null) {
						mMainImage = ParseUtils.getStringValueNotNull(mainImageJson, URL_KEY);
					}
					JSONObject thumbnailImageJson = imagesJson.optJSONObject(THUMBNAIL_KEY);
					if (thumbnailImageJson != null) {
						mThumbnailImage = ParseUtils.getStringValueNotNull(thumbnailImageJson, URL_KEY);
					}
					JSONArray galleryJson = imagesJson.optJSONArray(GALLERY_KEY);
					// The gallery list is created whenever an images object exists, even if it has
					// no gallery array. Without images it stays null.
					mImageGallery = new ArrayList<String>();
					if (galleryJson != null) {
						for (int i=0; i<galleryJson.length(); i++) {
							try {
								JSONObject imageJson = galleryJson.getJSONObject(i);
								mImageGallery.add(ParseUtils.getStringValueNotNull(imageJson, URL_KEY));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				final JSONObject paymentJson = storeData.optJSONObject(PAYMENT_KEY);
				
				// Currency starts from the header and is replaced only by a non-blank currency
				// sign in the payment meta.
				mCurrencySign = header.getCurrencySign();
				
				JSONObject inventoryJson = storeData.optJSONObject(INVENTORY_KEY);
				if (inventoryJson != null) {
					mInventoryStatus = inventoryJson.optInt(STATUS_KEY);
					// A missing currentStock keeps -1 and a missing status gives 0, so an
					// inventory object lacking both still counts as in stock.
					mInventoryStock = inventoryJson.optInt(CURRENT_STOCK_KEY, -1);
				}
				
				if (rootPaymentJson != null) {
					final JSONArray rootProvidersJson = rootPaymentJson.optJSONArray(PROVIDERS_KEY);
					if (rootProvidersJson != null) {
						try {
							// The first root provider is taken first. If that entry is not an
							// object, the exception is ignored and the provider stays null.
							mPaymentProviderJson = rootProvidersJson.getJSONObject(0);
						} catch (JSONException e) {}
					}
				}
				
				// overwrite with root's tax/shipping values if available
				JSONArray rootTaxesJsonArray = null;				
				// Taxes are applied in two passes, root first and then the item's own, and each
				// field falls back to its current value. Example: root tax value 5 with item tax
				// value 8 gives 8. If the item has no tax entry, 5 stays, and if an entry's data
				// has no value, the earlier number is kept.
				if (rootPaymentJson != null) {
					rootTaxesJsonArray = rootPaymentJson.optJSONArray(TAXES_KEY);
				}
				if (rootTaxesJsonArray != null) {					
					int type;
					JSONObject data;
					for(int i = 0; i < rootTaxesJsonArray.length(); i++) {
						type = rootTaxesJsonArray.optJSONObject(i).optInt(TYPE_KEY);
						if (TYPE_TAX == type) {
							data = rootTaxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
							mTaxPrice = data.optDouble(VALUE_KEY, mTaxPrice);
							mIsTaxPriceFixed = rootTaxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
						} else if(TYPE_SHIPPING == type) {
							data = rootTaxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
							mShippingPrice = data.optDouble(VALUE_KEY, mShippingPrice);
							mIsShippingPriceFixed = rootTaxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
						}
					}
				}
				// now overwrite with store items price/tax/shipping if available
				
				if (paymentJson != null) {
					// optDouble gives NaN when price is missing.
					mPriceValue = paymentJson.optDouble(PRICE_KEY);
					
					final JSONArray providersJson = paymentJson.optJSONArray(PROVIDERS_KEY);
					
					if (providersJson != null) {
						// The item's first provider replaces the root one. An empty array or a
						// non-object first entry gives null here, and the header's provider is
						// then used below.
						mPaymentProviderJson = providersJson.optJSONObject(0);
					}
					final JSONObject paymentMeta = paymentJson.optJSONObject(META_KEY);
					if (paymentMeta != null) {
						String currencySign = paymentMeta.optString(CURRENCY_KEY);
						if (!Utils.Strings.isBlankString(currencySign)) {
							mCurrencySign = currencySign;
						}
					}
					
				}
				
				JSONArray taxesJsonArray = null;
				if (paymentJson != null) {
					taxesJsonArray = paymentJson.optJSONArray(TAXES_KEY);
				}
				if (taxesJsonArray != null) {
					int type;
					JSONObject data;
					for(int i = 0; i < taxesJsonArray.length(); i++) {
						type = taxesJsonArray.optJSONObject(i).optInt(TYPE_KEY);
						if (TYPE_TAX == type) {
							data = taxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
							mTaxPrice = data.optDouble(VALUE_KEY, mTaxPrice);
							mIsTaxPriceFixed = taxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
						} else if(TYPE_SHIPPING == type) {
							data = taxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
							mShippingPrice = data.optDouble(VALUE_KEY, mShippingPrice);
							mIsShippingPriceFixed = taxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
						}
					}
				}
				if (Utils.Strings.isBlankString(mCurrencySign)) {
					mCurrencySign = header.getCurrencySign();
				}
				
				// Any provider still null after both passes takes the header's provider.
				if (mPaymentProviderJson == null) {
					mPaymentProviderJson = header.getPaymentProviderJson();
				}
				
				// The LinkedHashMap keeps option keys in reply order. A repeated key replaces the
				// earlier value list but keeps its first position. Entries without a value array
				// are skipped.
				final JSONArray optionsData = storeData.optJSONArray(OPTIONS_KEY);
				if (optionsData != null) {
					for(int i = 0; i < optionsData.length(); i++) {
						String key = ParseUtils.getStringValueNotNull(optionsData.optJSONObject(i), KEY_KEY);
						final JSONArray valuesJsonArray = optionsData.optJSONObject(i).optJSONArray(VALUE_KEY);
						if (valuesJsonArray != null) {
							final int count = valuesJsonArray.length();
							List<String> valuesArray = new ArrayList<String>();
							for (int j = 0; j < count; j++) {
								valuesArray.add(valuesJsonArray.optString(j));
							}
							mOptions.put(key, valuesArray);
						}
					}
				}
								
				// Variants are built last, after price, taxes, currency and provider are final,
				// because each variant copies its missing values from this item.
				final JSONArray variantsData = storeData.optJSONArray(VARIANTS_KEY);
				if (variantsData != null && variantsData.length() != 0) {
					for(int i = 0; i < variantsData.length(); i++) {
						StoreItemVariant variant = new StoreItemVariant(variantsData.optJSONObject(i), this);
						mVariants.add(variant);
					}
				}
				
			} else {
				// Collections read the header image from images.header directly, while main and
				// thumbnail images use their url fields.
				JSONObject imagesJson = storeData.optJSONObject(IMAGES_KEY);
				if (imagesJson != null) {
					mHeaderImage = ParseUtils.getStringValueNotNull(imagesJson, HEADER_KEY);
					JSONObject mainImageJson = imagesJson.optJSONObject(MAIN_KEY);
					if (mainImageJson != null) {
						mMainImage = ParseUtils.getStringValueNotNull(mainImageJson, URL_KEY);
					}
					JSONObject thumbnailImageJson = imagesJson.optJSONObject(THUMBNAIL_KEY);
					if (thumbnailImageJson != null) {
						mThumbnailImage = ParseUtils.getStringValueNotNull(thumbnailImageJson, URL_KEY);
					}
				}
				
				// Hide flags and totalItems are set only for collections; items keep false and 0.
				mHideSort = header.getHideSort();
				mHideSearch = header.getHideSearch();
				mHideCounters = header.getHideCounters();
				
				mTotalItems = storeData.optInt(TOTAL_ITEMS_KEY, 0);
			}
		}
		
		/**
		 * Entries are equal when their ids match and, if the argument has a non-blank selected
		 * variant, their selected variants also match. Example: with both ids 7 and the argument
		 * selecting "v1", the result is true only if this entry also selects "v1".
		 */
		@Override
		public boolean equals(final Object other) {
			boolean isEqual = false;
			
			if (other == null || !(other instanceof StoreFeedItemDataImpl)) {
				return isEqual;
			}
			
			isEqual = (this.mId.equals(((StoreFeedItemDataImpl)other).mId));
			if (isEqual && !Utils.Strings.isBlankString(((StoreFeedItemDataImpl)other).getSelectedVariant())) {
				isEqual = (((StoreFeedItemDataImpl)other).getSelectedVariant().equals(this.getSelectedVariant()));
			}
			
			return isEqual;
		}

		@Override
		public String getId() {
			return mId;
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
		public String getType() {
			return mType;
		}
		
		@Override
		public String getCollectionId() {
			return mCollectionId;
		}
		
		@Override
		public String getParentId() {
			return mParentId;
		}
		
		@Override
		public String getMainImage() {
			return mMainImage;
		}

		@Override
		public String getThumbnailImage() {
			return mThumbnailImage;
		}
		
		@Override
		public String getHeaderImage() {
			return mHeaderImage;
		}

		/**
		 * Compares against "3"; every other type takes the collection branch of the constructor.
		 */
		@Override
		public boolean isItem() {
			return mType.equals(ITEM_TYPE);
		}
		
		@Override
		public String getDetails() {
			return mDetails;
		}

		@Override
		public String getCurrencySign() {
			return mCurrencySign;
		}
		
		@Override
		public double getPriceValue() {
			return mPriceValue;
		}
		
		@Override
		public int getTotalItems() {
			return mTotalItems;
		}
		
		@Override
		public double getShippingPrice() {
			return mShippingPrice;
		}
		
		@Override
		public boolean isTaxPriceFixed() {
			return mIsTaxPriceFixed;
		}
		
		@Override
		public boolean isShippingPriceFixed() {
			return mIsShippingPriceFixed;
		}
		
		@Override
		public double getTaxPrice() {
			return mTaxPrice;
		}
		
		@Override
		public JSONObject getPaymentProviderJson() {
			return mPaymentProviderJson;
		}
		
		/**
		 * Null for collections and for items without an images object.
		 */
		@Override
		public List<String> getImageGallery() {
			return mImageGallery;
		}
		
		@Override
		public List<IStoreItemVariant> getVariants() {
			return mVariants;
		}
		
		@Override
		public Map<String, List<String>> getOptions() {
			return mOptions;
		}
		
		@Override
		public boolean getHideSearch() {
			return mHideSearch;
		}

		@Override
		public boolean getHideCounters() {
			return mHideCounters;
		}

		@Override
		public boolean getHideSort() {
			return mHideSort;
		}
		
		@Override
		public void setCartItemStatus(final int status) {
			mCartItemStatus = status;
		}

		@Override
		public int getCartItemStatus() {
			return mCartItemStatus;
		}
		
		@Override
		public void setCollectionId(String collectionId) {
			mCollectionId = collectionId;
		}
		
		@Override
		public void setOptionSelection(List<Integer> selection) {
			mOptionSelection = selection;
		}
		
		@Override
		public List<Integer> getOptionSelection(){
			return mOptionSelection;
		}
		
		@Override
		public void setSelectedVariant(String variant) {
			mSelectedVariant = variant;
		}
		
		@Override
		public String getSelectedVariant() {
			return mSelectedVariant;
		}

		/**
		 * Searches the variants in order by id. The result is null when nothing is selected or no
		 * variant has the selected id.
		 */
		@Override
		public IStoreItemVariant getSelectedVariantObject(){
			if (!Utils.Strings.isBlankString(mSelectedVariant)) {
				for (int i =0; i<mVariants.size(); i++) {
					if (getSelectedVariant().equals(mVariants.get(i).getId())) {
						return mVariants.get(i);
					}
				}
				return null;
			}
			return null;
		}
		
		/**
		 * Uses the selected variant's inventory when one resolves, and the item's own inventory
		 * otherwise. Example: status 0, stock 5 and quantity 3 gives true, while quantity 6 gives
		 * false. Stock -1 gives true for any quantity, and any non-zero status gives false.
		 */
		@Override
		public boolean isInStock() {
			int status = 0;
			int stock = -1;
			
			IStoreItemVariant selectedVariant = getSelectedVariantObject();
			
			if (selectedVariant != null) {
				status = selectedVariant.getInventoryStatus();
				stock = selectedVariant.getInventoryStock();
			} else {
				status = getInventoryStatus();
				stock = getInventoryStock();
			}
				
			// status = 0 == in stock
			// stock < 0 == unlimited
			return status == 0 && (stock < 0 || stock >= getSelectedQuantity());
		}
		
		/**
		 * Items with options have stock when StoreUtils.removeUnavailableVariants leaves at least
		 * one variant. Items without options check only the item's inventory status and ignore the
		 * stock count.
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public boolean hasStock() {
			
			boolean hasStock = false;
			
			if (getOptions() != null && getOptions().size() > 0) {
				hasStock = StoreUtils.removeUnavailableVariants((ArrayList)getVariants()).size() != 0;
			} else {
				hasStock = (getInventoryStatus() == 0); // status = 0 == in-stock
			}
			
			return hasStock;
		}
		
		@Override
		public void setSelectedQuantity(int quantity) {
			mSelectedQuantity = quantity;
		}
		
		@Override
		public int getSelectedQuantity() {
			return mSelectedQuantity;
		}

		@Override
		public JSONObject getMeta() {
			return mMeta;
		}
		
		@Override
		public int getInventoryStatus() {
			return mInventoryStatus;
		}
		
		@Override
		public int getInventoryStock() {
			return mInventoryStock;
		}
	}

	/**
	 * A variant of an item. Values missing from the variant's JSON are taken from the parent item
	 * passed in, which must already be fully built.
	 */
	private static class StoreItemVariant implements IStoreItemVariant {
		
		private static final String META_KEY = "meta";
		private final static String ID_KEY = "id";
		private final static String NAME_KEY = "name";
		private final static String DESCRIPTION_KEY = "description";
		private static final String TYPE_KEY = "type";
		private final static String DETAILS_KEY = "details";
		private static final String IMAGES_KEY = "images";
		private static final String INVENTORY_KEY = "inventory";
		private static final String OPTION_SELECT_KEY = "optionSelect";
		
		private static final String GALLERY_KEY = "gallery";
		private static final String MAIN_KEY = "main";
		private static final String THUMBNAIL_KEY = "thumbnail";
		private static final String HEADER_KEY = "header";
		private static final String URL_KEY = "url";
		
		private final static String PAYMENT_KEY = "payment";
		private static final String STATUS_KEY = "status";
		public static final String CURRENT_STOCK_KEY = "currentStock";
		private static final String PRICE_KEY = "price";
		private static final String TAXES_KEY = "taxes";
		private static final String DATA_KEY = "data";
		private static final String VALUE_KEY = "value";
		private static final String IS_FIXED_AMOUNT_KEY = "isFixedAmount";
		private static final int TYPE_SHIPPING = 1;
		private static final int TYPE_TAX = 2;
		
		private static final String PROVIDERS_KEY = "providers";
		private static final String CURRENCY_SIGN_KEY = "currencySign";
		
		private String mId = null;
		private String mDescription = null;
		private String mParentId = null;
		private String mType = null;
		private String mCollectionId = null;
		private String mDetails = null;
		private String mCurrencySign = null;
		private String mName;
		private double mPriceValue;
		private String mMainImage;
		private String mThumbnailImage;
		private String mHeaderImage;
		private List<String> mImageGallery;
		private List<Integer> mOptionSelect;
		
		private JSONObject mMeta = null;
		
		private int mTotalItems = 0;
		private int mInventoryStatus;
		private int mInventoryStock;
		
		private double mShippingPrice = 0;
		
		private double mTaxPrice = 0;
		
		private boolean mIsShippingPriceFixed = false;
		
		private boolean mIsTaxPriceFixed = false;

		private JSONObject mPaymentProviderJson = null;
		private int mStatus;
		
		public StoreItemVariant(final JSONObject variantData, final StoreFeedItemDataImpl itemData) {
			
			// Inventory is not inherited: without an inventory object a variant has status 0 and
			// stock -1, whatever the parent's stock.
			mInventoryStatus = 0;
			mInventoryStock = -1;
			// Name, description and type fall back to the parent item's values, and the collection
			// id is always the parent's.
			mName = ParseUtils.getStringValueNotNull(variantData, NAME_KEY, itemData.getName());
			mDescription = ParseUtils.getStringValueNotNull(variantData, DESCRIPTION_KEY, itemData.getDescription());
			// parentId is the variant's own id, matching how items set theirs.
			mParentId = ParseUtils.getStringValueNotNull(variantData, ID_KEY);
			mType = ParseUtils.getStringValueNotNull(variantData, TYPE_KEY, itemData.getType());
			mStatus = variantData.optInt(STATUS_KEY);
			mCollectionId = itemData.getCollectionId();
			mId = ParseUtils.getStringValueNotNull(variantData, ID_KEY);

			final JSONObject metaJson = variantData.optJSONObject(META_KEY);
			// details and meta are set only when meta exists. Without it, details stays null
			// instead of taking the item's details.
			if (metaJson != null) {
				mDetails = ParseUtils.getStringValueNotNull(metaJson, DETAILS_KEY, itemData.getDetails());
				mMeta = metaJson;
			}
			
			final JSONObject imagesJson = variantData.optJSONObject(IMAGES_KEY);
			mHeaderImage = ParseUtils.getStringValueNotNull(imagesJson, HEADER_KEY, itemData.getHeaderImage());
			// Main, thumbnail and gallery images are read only when an images object exists;
			// without one they stay null. The item's gallery is copied only when images exists but
			// has no gallery array.
			if (imagesJson != null) {
				final JSONObject mainImageJson = imagesJson.optJSONObject(MAIN_KEY);
				if (mainImageJson != null) {
					mMainImage = ParseUtils.getStringValueNotNull(mainImageJson, URL_KEY, itemData.getMainImage());
				}
				final JSONObject thumbnailImageJson = imagesJson.optJSONObject(THUMBNAIL_KEY);
				if (thumbnailImageJson != null) {
					mThumbnailImage = ParseUtils.getStringValueNotNull(thumbnailImageJson, URL_KEY, itemData.getThumbnailImage());
				}
				final JSONArray galleryJson = imagesJson.optJSONArray(GALLERY_KEY);
				if (galleryJson != null) {
					mImageGallery = new ArrayList<String>();
					for (int i = 0; i < galleryJson.length(); i++) {
						try {
							JSONObject imageJson = galleryJson.getJSONObject(i);
							mImageGallery.add(ParseUtils.getStringValueNotNull(imageJson, URL_KEY));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (itemData.getImageGallery() != null) {
					// A copy, so changes to this list do not reach the item's gallery.
					mImageGallery = new ArrayList<String>(itemData.getImageGallery());
				}
			}
			
			final JSONObject paymentJson = variantData.optJSONObject(PAYMENT_KEY);
			
			if (paymentJson != null) {
				// Price falls back to the item's price when the variant's payment has none. The
				// currency sign is read from payment.currencySign directly, not from a meta object
				// as for items.
				mPriceValue = paymentJson.optDouble(PRICE_KEY, itemData.getPriceValue());
				mCurrencySign = ParseUtils.getStringValueNotNull(paymentJson, CURRENCY_SIGN_KEY);
				final JSONArray providersJson = paymentJson.optJSONArray(PROVIDERS_KEY);
				
				if (providersJson != null) {
					mPaymentProviderJson = providersJson.optJSONObject(0);
				} else {
					mPaymentProviderJson = itemData.getPaymentProviderJson();
				}
			} else {
				mPaymentProviderJson = itemData.getPaymentProviderJson();
				mCurrencySign = itemData.getCurrencySign();
			}

			JSONArray taxesJsonArray = null;
			if (paymentJson != null) {
				taxesJsonArray = paymentJson.optJSONArray(TAXES_KEY);
			}
			// A variant taxes array resets tax and shipping from its own entries, and a value
			// missing from an entry's data falls back to the item's value. Example: item shipping
			// 4 and a variant shipping entry whose data has no value gives shipping 4.
			if (taxesJsonArray != null) {
				//load tax and ship amounts
				int type;
				for(int i = 0; i < taxesJsonArray.length(); i++) {
					type = taxesJsonArray.optJSONObject(i).optInt(TYPE_KEY);
					if (TYPE_TAX == type) {
						JSONObject data = taxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
						mTaxPrice = data.optDouble(VALUE_KEY, itemData.getTaxPrice());
						mIsTaxPriceFixed = taxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, itemData.isTaxPriceFixed());
					}
					else if(TYPE_SHIPPING == type) {
						JSONObject data = taxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
						mShippingPrice = data.optDouble(VALUE_KEY, itemData.getShippingPrice());
						mIsShippingPriceFixed = taxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, itemData.isShippingPriceFixed());
					}
				}
			} else {
				//no variant override so load parent values
				mTaxPrice = itemData.getTaxPrice();
				mIsTaxPriceFixed = itemData.isTaxPriceFixed();
				mShippingPrice = itemData.getShippingPrice();
				mIsShippingPriceFixed = itemData.isShippingPriceFixed();
			}
			
			final JSONObject inventoryJson = variantData.optJSONObject(INVENTORY_KEY);
			if (inventoryJson != null) {
				mInventoryStatus = inventoryJson.optInt(STATUS_KEY);
				mInventoryStock = inventoryJson.optInt(CURRENT_STOCK_KEY, -1);
			}
			
			// The optionSelect integers are appended in the order given; optInt turns a
			// non-numeric entry into 0.
			final JSONArray optionArray = variantData.optJSONArray(OPTION_SELECT_KEY);
			if (optionArray != null) {
				final int count = optionArray.length();
				if (mOptionSelect == null) {
					mOptionSelect = new ArrayList<Integer>();
				}
				for (int i = 0; i < count; i++) {
					mOptionSelect.add(optionArray.optInt(i));
				}
			}
		}
		
		@Override
		public String getId() {
			return mId;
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
		public String getType() {
			return mType;
		}
		
		@Override
		public String getCollectionId() {
			return mCollectionId;
		}
		
		@Override
		public String getParentId() {
			return mParentId;
		}
		
		@Override
		public String getMainImage() {
			return mMainImage;
		}

		@Override
		public String getThumbnailImage() {
			return mThumbnailImage;
		}
		
		@Override
		public String getHeaderImage() {
			return mHeaderImage;
		}

		/**
		 * Variants always report themselves as items, and never as disabled or default; their
		 * totalItems stays 0.
		 */
		@Override
		public boolean isItem() {
			return true;
		}
		
		@Override
		public String getDetails() {
			return mDetails;
		}

		@Override
		public String getCurrencySign() {
			return mCurrencySign;
		}
		
		@Override
		public double getPriceValue() {
			return mPriceValue;
		}

		@Override
		public int getTotalItems() {
			return mTotalItems;
		}
		
		@Override
		public double getShippingPrice() {
			return mShippingPrice;
		}
		
		@Override
		public boolean isTaxPriceFixed() {
			return mIsTaxPriceFixed;
		}
		
		@Override
		public boolean isShippingPriceFixed() {
			return mIsShippingPriceFixed;
		}
		
		@Override
		public double getTaxPrice() {
			return mTaxPrice;
		}
		
		@Override
		public JSONObject getPaymentProviderJson() {
			return mPaymentProviderJson;
		}

		@Override
		public List<String> getImageGallery() {
			return mImageGallery;
		}
		
		@Override
		public boolean isDisabled() {
			return false;
		}
		
		@Override
		public boolean isDefault() {
			return false;
		}

		@Override
		public int getStatus() {
			return mStatus;
		}
		
		@Override
		public List<Integer> getOptionSelect(){
			return mOptionSelect;
		}

		@Override
		public JSONObject getMeta() {
			return mMeta;
		}

		@Override
		public int getInventoryStatus() {
			return mInventoryStatus;
		}

		@Override
		public int getInventoryStock() {
			return mInventoryStock;
		}
	}
	
}
