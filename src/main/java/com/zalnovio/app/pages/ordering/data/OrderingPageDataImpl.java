/*
 * Models an ordering page: server JSON becomes a feed header plus a list of orderable entries,
 * each with priced sub-options. Whether an option is selected comes from the server default unless
 * the user has overridden it. OrderingPageDataImpl holds page-level state and builds
 * OrderingFeedDataImpl either from feed JSON or from a chosen entry, for drilling into a sub-feed.
 * The feed's response handler parses each server result: it fills payment providers, tax,
 * shipping, delivery details and minimum order, and creates one OrderingFeedItemDataImpl per item.
 * Selections go back to the server through convertSelectedToJSON, and the cloneData methods copy
 * entries so that edits on a copy leave the original's selections untouched.
 */
package com.zalnovio.app.pages.ordering.data;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.ISubOptionItem.UserSelection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data that adds a delivery-dialog flag, the current Order and PersonalDetails to the generic
 * page data; cloneData assigns the same Order and PersonalDetails references, so a clone and its
 * source share those objects.
 */
public class OrderingPageDataImpl extends PageDataImpl<IOrderingPageData.IOrderingFeedData> implements IOrderingPageData {
	
	/**
	 * Default currency sign used when the feed JSON has no root payment object or no sign in its
	 * meta.
	 */
	public static final String EMPTY_STRING = "";
	/**
	 * Set through setDialogDisplayed, read by isDeliveryDialogDisplayed and carried over by
	 * cloneData.
	 */
	private boolean mDialogDisplayed = false;
	private Order mOrder;
	private PersonalDetails mPersonalDetails;
	
	
	

	public OrderingPageDataImpl(IPageData source) {
		super(source);
	}
	
	public OrderingPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	protected IOrderingFeedData buildContentData(JSONObject feedJson) {
		IOrderingFeedData orderingCardFeed = null;
		if (feedJson != null) {
			orderingCardFeed = new OrderingFeedDataImpl(feedJson);
		}
		
		return orderingCardFeed;
	};

	@Override
	public IOrderingFeedData createFeed(IOrderingFeedItemData feedItemData) {
		IOrderingFeedData feedImpl = null;
		if (feedItemData != null) {
			feedImpl = new OrderingFeedDataImpl(feedItemData);
		}
		return feedImpl;
	}
	
	@Override
	public IOrderingPageData cloneData(IOrderingFeedData feedData) {
		OrderingPageDataImpl newDataObject = new OrderingPageDataImpl(this);
		newDataObject.mDialogDisplayed = this.mDialogDisplayed;
		newDataObject.mOrder = this.mOrder;
		newDataObject.mPersonalDetails = this.mPersonalDetails;
		newDataObject.addFeed(feedData);
		return newDataObject;
	}

	@Override
	public void setDialogDisplayed(boolean displayed) {
		mDialogDisplayed = displayed;
	}

	@Override
	public boolean isDeliveryDialogDisplayed() {
		return mDialogDisplayed;
	}
	
	@Override
	public void setOrder(Order order) {
		mOrder = order;
	}

	@Override
	public Order getOrder() {
		return mOrder;
	}

	@Override
	public PersonalDetails getPersonalDetails() {
		return mPersonalDetails;
	}

	@Override
	public void setPersonalDetails(PersonalDetails personalDetails) {
		mPersonalDetails = personalDetails;
	}

	/**
	 * One selectable value inside a sub-option. Its effective state is the server default while
	 * mUserSelection is UNCHANGED; once the user sets SELECTED or DESELECTED, that choice wins
	 * over the default.
	 */
	private static class SubOptionItem implements ISubOptionItem, Serializable {
		
		
		private static final String ID_KEY = "id";
		private static final String NAME_KEY = "name";
		private static final String SELECTED_KEY = "selected";
		private static final String PRICE_KEY = "price";
		public String mId;
		public String mName;
		private  boolean mSelectedByDefault = false;
		/**
		 * Starting as UNCHANGED makes isChangeBuyUser false, so the default flag governs until the
		 * user acts.
		 */
		private UserSelection mUserSelection = UserSelection.UNCHANGED;
		/**
		 * Read with optDouble without a fallback, so a missing "price" key gives NaN;
		 * getTotalPricingValue only adds prices greater than 0, so NaN contributes nothing.
		 */
		private double mPriceValue;
		
		
		
		/**
		 * Bare constructor used by cloneData, which fills every field itself.
		 */
		public SubOptionItem() {
			super();
		}

		public SubOptionItem(JSONObject jsonObject) {
			this.mId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);
			this.mName = ParseUtils.getStringValueNotNull(jsonObject, NAME_KEY);
			// An item counts as not selected by default unless the JSON says "selected": true.
			this.mSelectedByDefault = jsonObject.optBoolean(SELECTED_KEY, false);
			mPriceValue = jsonObject.optDouble(PRICE_KEY);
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
		public boolean isSelectedByDefault() {
			return mSelectedByDefault;
		}

		public void setUserSelection(UserSelection userSelection) {
			this.mUserSelection = userSelection;
		}
		
		/**
		 * Copies the user selection as well, so a clone keeps the choices made so far and can then
		 * change independently.
		 */
		public ISubOptionItem cloneData() {
			SubOptionItem subOptionItem = new SubOptionItem();
			subOptionItem.mId = this.mId;
			subOptionItem.mName = this.mName;
			subOptionItem.mSelectedByDefault = this.mSelectedByDefault;
			subOptionItem.mUserSelection = this.mUserSelection;
			subOptionItem.mPriceValue = this.mPriceValue;
			
			return subOptionItem;
		}

		@Override
		public boolean isChangeBuyUser() {
			// True for both SELECTED and DESELECTED; only UNCHANGED falls back to the default
			// flag.
			return (mUserSelection != UserSelection.UNCHANGED );
		}

		@Override
		public UserSelection getUserSelection() {
			return mUserSelection;
		}

		
		@Override
		public double getPriceValue() {
			return mPriceValue;
		}
		
	}
	
	/**
	 * A named group of items. The single-selection flag defaults to true when the key is absent,
	 * and mSubOptionItems stays null when the JSON has no "value" array.
	 */
	private static class SubOption implements ISubOption, Serializable {
		
		
		private static final String ID_KEY = "id";
		private static final String NAME_KEY = "name";
		private static final String VALUE_KEY = "value";
		private static final String SINGLE_SELECTION_KEY = "singleSelection";
		private ArrayList<ISubOptionItem> mSubOptionItems;
		private String mName;
		private String mId;
		private boolean mSingleSelection;
		

		public SubOption(JSONObject jsonObject) {
			this.mId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);
			this.mName = ParseUtils.getStringValueNotNull(jsonObject, NAME_KEY);
			this.mSingleSelection = jsonObject.optBoolean(SINGLE_SELECTION_KEY,true);
			JSONArray valuesJsonArray = jsonObject.optJSONArray(VALUE_KEY);
			if (valuesJsonArray != null) {
				int count = valuesJsonArray.length();
				this.mSubOptionItems = new ArrayList<ISubOptionItem>();
				for (int i = 0; i < count; i++) {
					// Array entries that are not JSON objects give null here and are skipped, so
					// item indexes can be lower than the raw array indexes.
					JSONObject subOptionJson = valuesJsonArray.optJSONObject(i);
					if (subOptionJson != null) {
						ISubOptionItem subOptionItem = new SubOptionItem(subOptionJson);
						this.mSubOptionItems.add(subOptionItem);
					}
				}
			}
		}
		
		public SubOption() {
			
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
		public ArrayList<ISubOptionItem> getItems() {
			return mSubOptionItems;
		}

		@Override
		public boolean isSingleSelection() {
			return mSingleSelection;
		}
		
		/**
		 * True when no item is effectively selected. Example: item A is selected by default but
		 * the user DESELECTED it, and item B is unselected by default and untouched; neither
		 * counts, so the result is true.
		 */
		public boolean isEmptySelection() {
			boolean result = true;
			
			for (ISubOptionItem item : mSubOptionItems) {
				if (item.isChangeBuyUser()) {
					
					if (item.getUserSelection() == UserSelection.SELECTED) {
						
						result = false;
						break;
						
					}
				} else {
					if (item.isSelectedByDefault()) {
						result = false;
						break;
					}
				}
			}
			
			return result;
		}
		
		@Override
		public ISubOptionItem getSelectedItem() {
			ISubOptionItem result = null;
			
			for (ISubOptionItem item : mSubOptionItems) {
				if (item.isChangeBuyUser()) {
					if (item.getUserSelection() == UserSelection.SELECTED) {
						result = item;
						break;
					}
				} else {				
					if (item.isSelectedByDefault()) {
						result = item;
						break;
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Joins the effectively selected names with ", ", for example "Small, Extra cheese". The
		 * result is an empty string when nothing is selected.
		 */
		public String getSelectedItemNames() {
			StringBuilder builder = new StringBuilder();
			for (ISubOptionItem item : mSubOptionItems) {
				if (item.isChangeBuyUser()) {
					if (item.getUserSelection() == UserSelection.SELECTED) {
						if (builder.length() > 0) {
							builder.append(", ");
						}
						builder.append(item.getName());					
					}
				} else {				
					if (item.isSelectedByDefault()) {
						if (builder.length() > 0) {
							builder.append(", ");
						}
						builder.append(item.getName());
					}			
				}
			}
			
			return builder.toString();
		}

		@Override
		public ArrayList<ISubOptionItem> getSelectedItems() {
			ArrayList<ISubOptionItem> list = new ArrayList<IOrderingPageData.ISubOptionItem>();
			
			for (ISubOptionItem item : mSubOptionItems) {
				if (item.isChangeBuyUser()) {
					if (item.getUserSelection() == UserSelection.SELECTED) {
						list.add(item);
					}
				} else {				
					if (item.isSelectedByDefault()) {
						list.add(item);
					}			
				}
			}
			
			return list;
		}

		@Override
		public void deselectAllItems() {
			for (ISubOptionItem item : mSubOptionItems) {
				item.setUserSelection(UserSelection.DESELECTED);
			}			
		}
		
		@Override
		public void clearUserSelections() {
			// Returns every item to UNCHANGED, so each one again reports its server default.
			for (ISubOptionItem item : mSubOptionItems) {
				item.setUserSelection(UserSelection.UNCHANGED);
			}
		}

		@Override
		public String[] getItemNames() {
			String[] names = new String[mSubOptionItems.size()];
			for (int i = 0; i < mSubOptionItems.size(); i++) {
			   names[i] = mSubOptionItems.get(i).getName();
			}
			return names;
		}
		/**
		 * Builds an array of {"id": ...} objects, one per effectively selected item. putOpt leaves
		 * out a null id, and a JSONException stops the loop and returns the array built so far.
		 */
		public JSONArray convertSelectedToJSONArray() {
			JSONArray array = new JSONArray();
			
			try {
				for (ISubOptionItem item : mSubOptionItems) {				
					if (item.isChangeBuyUser()) {				
						if (item.getUserSelection() == UserSelection.SELECTED) {
							JSONObject subOptionJSONObject = new JSONObject();
							subOptionJSONObject.putOpt(ID_KEY, item.getId());
							array.put(subOptionJSONObject);
						}
					} else {
						if (item.isSelectedByDefault()) {
							JSONObject subOptionJSONObject = new JSONObject();
							subOptionJSONObject.putOpt(ID_KEY, item.getId());
							array.put(subOptionJSONObject);
						}
					}
				}
			} catch (JSONException e) {
				Utils.Log.w(this.getClass().getName(), "Failed to convert sub option item to json array");
			}
				
			return array;
		}

		
		/**
		 * Deep-copies the items so that selections made on the clone do not show up in this group.
		 */
		public ISubOption cloneData() {
			SubOption subOption = new SubOption();
			ArrayList<ISubOptionItem> clonedSubOptionItems = new ArrayList<ISubOptionItem>();
			for (ISubOptionItem subOptionItem : this.mSubOptionItems) {
				clonedSubOptionItems.add(subOptionItem.cloneData());
			}
			subOption.mSubOptionItems = clonedSubOptionItems;
			subOption.mName = this.mName;
			subOption.mId = this.mId;
			subOption.mSingleSelection = this.mSingleSelection;
			return subOption;
		}

	}
	
	
	
	/**
	 * One feed entry. When its type equals ITEM_TYPE it is a purchasable item with price, taxes,
	 * images, gallery and sub-options; any other type only gets header, main and thumbnail images.
	 */
	private static class OrderingFeedItemDataImpl implements IOrderingFeedItemData, Serializable {

		public static final String COMMENTS = "comments";
		public static final String QUANTITY = "quantity";
		private static final String ID_KEY = "id";
		private static final String PRICE_KEY = "price";
		private static final String PAYMENT_KEY = "payment";
		private static final String VALUE_KEY = "value";
		private static final String ITEM_TYPE = "3";
		private static final String THUMBNAIL_KEY = "thumbnail";
		private static final String MAIN_KEY = "main";
		private static final String IMAGES_KEY = "images";
		private static final String GALLERY_KEY = "gallery";
		private static final String URL_KEY = "url";
		private static final String META_KEY = "meta";
		private static final String DETAILS_KEY = "details";
		private static final String DESCRIPTION_KEY = "description";
		private static final String NAME_KEY = "name";
		private static final String TYPE_KEY = "type";
		private static final String SUB_OPTIONS_KEY = "subOptions";
		private static final String HEADER_KEY = "header";
		
	
		
		private boolean mIsShippingPriceFixed = false;
		private double mShippingPrice = 0;
		private double mTaxPrice = 0;
		private boolean mIsTaxPriceFixed = false;
		private String mDetails;
		private ArrayList<ISubOption> mSubOptions;
		private String mCurrencySign;
		/**
		 * Starts at 1 and is reset to 1 by clearUserSelections.
		 */
		private int mQuantity = 1;
		private String mComments;
		private String mType;
		private String mId;
		private String mName;
		private String mDescription;
		private String mMainImage;
		private String mThumbnailImage;
		private String mHeaderImage;
		private double mPriceValue;
		private String mParentId;
		private String mCollectionId;		
		private ArrayList<String> mImageGallery;

		public OrderingFeedItemDataImpl() {
			super();
		}
		
		/**
		 * orderingId is the collection id of the response that lists this entry, and currencySign
		 * is the feed's sign, which is stored as given.
		 */
		public OrderingFeedItemDataImpl(JSONObject orderingData, String orderingId, String currencySign) {
			this.mId = ParseUtils.getStringValueNotNull(orderingData, ID_KEY);
			this.mName = ParseUtils.getStringValueNotNull(orderingData, NAME_KEY);
			this.mDescription = ParseUtils.getStringValueNotNull(orderingData, DESCRIPTION_KEY);
			// Read from the same "id" key as mId. When this entry is opened as a sub-feed,
			// extractDataFromItem copies it into the feed's mParentId, and getParams sends it as
			// "itemId".
			this.mParentId = ParseUtils.getStringValueNotNull(orderingData, ID_KEY);
			// mType has to be set before isItem() is called below, because isItem compares it.
			this.mType = ParseUtils.getStringValueNotNull(orderingData, TYPE_KEY);
			this.mCollectionId = orderingId;				
			// Created before the type check, so non-item entries also return an empty, non-null
			// sub-option list.
			this.mSubOptions = new ArrayList<ISubOption>();
			
			JSONObject metaJson = orderingData.optJSONObject(META_KEY);
			mCurrencySign = currencySign;
			
			if (isItem()) {
				this.mId = ParseUtils.getStringValueNotNull(orderingData, ID_KEY);
				if (metaJson != null) {
					this.mDetails = ParseUtils.getStringValueNotNull(metaJson, DETAILS_KEY);				
				}
				
				JSONObject imagesJson = orderingData.optJSONObject(IMAGES_KEY);
				if (imagesJson != null) {

					JSONObject mainImageJson = imagesJson.optJSONObject(MAIN_KEY);
					if (mainImageJson != null) {
						this.mMainImage = ParseUtils.getStringValueNotNull(mainImageJson, URL_KEY);
					}

					JSONObject thumbnailImageJson = imagesJson.optJSONObject(THUMBNAIL_KEY);
					if (thumbnailImageJson != null) {
						this.mThumbnailImage = ParseUtils.getStringValueNotNull(thumbnailImageJson, URL_KEY);
					}

					JSONArray galleryJson = imagesJson.optJSONArray(GALLERY_KEY);
					// The gallery list exists only when an "images" object is present; otherwise
					// getImageGallery returns null.
					this.mImageGallery = new ArrayList<String>();
					if (galleryJson != null) {
						for (int i = 0; i < galleryJson.length(); i++) {
							JSONObject imageJson = galleryJson.optJSONObject(i);
							this.mImageGallery.add(ParseUtils.getStringValueNotNull(imageJson, URL_KEY));
						}
					}
				}
					
				JSONObject paymentJson = orderingData.optJSONObject(PAYMENT_KEY);
				if (paymentJson != null) {
					// Stays 0 when there is no payment object, but becomes NaN when the payment
					// object exists without a price.
					this.mPriceValue = paymentJson.optDouble(PRICE_KEY);
				}
									
				// Each tax entry is matched by its int type against the feed's TYPE_TAX and
				// TYPE_SHIPPING. A later entry of the same type overwrites an earlier one, and a
				// missing value or flag keeps the previous one. Example:
				// [{type:1,isFixedAmount:true,data:{value:5}}] gives shipping 5, fixed.
				JSONArray taxesJsonArray = null;
				
				if(paymentJson != null)
					taxesJsonArray = paymentJson.optJSONArray("taxes");
				if(taxesJsonArray != null)
					{
						for(int i=0;i<taxesJsonArray.length();i++){
							int type = taxesJsonArray.optJSONObject(i).optInt("type");
							if(OrderingFeedDataImpl.TYPE_TAX == type){
								JSONObject data = taxesJsonArray.optJSONObject(i).optJSONObject("data");
								mTaxPrice = data.optDouble(VALUE_KEY, mTaxPrice);
								mIsTaxPriceFixed = taxesJsonArray.optJSONObject(i).optBoolean(OrderingFeedDataImpl.IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
							}else if(OrderingFeedDataImpl.TYPE_SHIPPING == type){
								JSONObject data = taxesJsonArray.optJSONObject(i).optJSONObject("data");
								mShippingPrice = data.optDouble(VALUE_KEY, mShippingPrice);
								mIsShippingPriceFixed = taxesJsonArray.optJSONObject(i).optBoolean(OrderingFeedDataImpl.IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
							}
						}
					}
				
				
				JSONArray subOptionsData = orderingData.optJSONArray(SUB_OPTIONS_KEY);
				if (subOptionsData != null) {
					for (int i = 0; i < subOptionsData.length(); i++) {
						ISubOption subOption = new SubOption(subOptionsData.optJSONObject(i));
						mSubOptions.add(subOption);						
					}
				}
			} else {
				// For non-item entries the header image is a plain string under "images", not an
				// object with a "url" like main and thumbnail.
				JSONObject imagesJson = orderingData.optJSONObject(IMAGES_KEY);
				if (imagesJson != null) {
					this.mHeaderImage = ParseUtils.getStringValueNotNull(imagesJson, HEADER_KEY);

					JSONObject mainImageJson = imagesJson.optJSONObject(MAIN_KEY);
					if (mainImageJson != null) {
						this.mMainImage = ParseUtils.getStringValueNotNull(mainImageJson, URL_KEY);
					}

					JSONObject thumbnailImageJson = imagesJson.optJSONObject(THUMBNAIL_KEY);
					if (thumbnailImageJson != null) {
						this.mThumbnailImage = ParseUtils.getStringValueNotNull(thumbnailImageJson, URL_KEY);
					}
				}				
			}
		}
		
		/**
		 * Compares ids only, so two copies of one entry with different selections or quantities
		 * are equal.
		 */
		public boolean equals(Object object) {
			boolean result = false;
			
			if (object != null && (object instanceof OrderingFeedItemDataImpl)) {
				result = this.mId.equals(((OrderingFeedItemDataImpl) object).mId);
			}
			
			return result;
		}

		@Override
		public IOrderingFeedItemData cloneData() {
			OrderingFeedItemDataImpl clonedFeedItem = new OrderingFeedItemDataImpl();
			clonedFeedItem.mId = this.mId;
			clonedFeedItem.mName = this.mName;
			clonedFeedItem.mComments = this.mComments;
			clonedFeedItem.mPriceValue = this.mPriceValue;
			clonedFeedItem.mQuantity = this.mQuantity;
			clonedFeedItem.mSubOptions = new ArrayList<IOrderingPageData.ISubOption>();
			for (ISubOption subOption : this.mSubOptions) {
				ISubOption clonedSubOption = subOption.cloneData();
				clonedFeedItem.mSubOptions.add(clonedSubOption);
			}
			clonedFeedItem.mCurrencySign = this.mCurrencySign;
			clonedFeedItem.mMainImage = this.mMainImage;
			clonedFeedItem.mThumbnailImage = this.mThumbnailImage;
			clonedFeedItem.mCollectionId = this.mCollectionId;
			clonedFeedItem.mDescription = this.mDescription;
			clonedFeedItem.mDetails = this.mDetails;
			clonedFeedItem.mHeaderImage = this.mHeaderImage;
			clonedFeedItem.mIsShippingPriceFixed = this.mIsShippingPriceFixed;
			clonedFeedItem.mImageGallery = this.mImageGallery;
			clonedFeedItem.mIsTaxPriceFixed = this.mIsTaxPriceFixed;
			clonedFeedItem.mParentId = this.mParentId;
			clonedFeedItem.mShippingPrice = this.mShippingPrice;
			clonedFeedItem.mTaxPrice = this.mTaxPrice;
			clonedFeedItem.mType = this.mType;
			return clonedFeedItem;
		}
		
		/**
		 * Builds {id, quantity, comments, subOptions:[{id, value:[{id}...]}]}. Every sub-option is
		 * listed, even one with an empty value array, and putOpt leaves out null comments. A
		 * JSONException returns whatever has been filled so far.
		 */
		public JSONObject convertSelectedToJSON() {
			JSONObject itemJSONObject = new JSONObject();
			try {
				itemJSONObject.putOpt(ID_KEY, getId());
				itemJSONObject.putOpt(QUANTITY, getQuantity());
				itemJSONObject.putOpt(COMMENTS, getComments());
				JSONArray subOptionsArray = new JSONArray();
				for (IOrderingPageData.ISubOption subOption : mSubOptions) {
					JSONObject subOptionJSONObject = new JSONObject();
					subOptionJSONObject.putOpt(ID_KEY, subOption.getId());
					// The object is added to the array before its value is set; this works because
					// the array holds the same reference.
					subOptionsArray.put(subOptionJSONObject);
					subOptionJSONObject.putOpt(VALUE_KEY, subOption.convertSelectedToJSONArray());
				}
				itemJSONObject.putOpt(SUB_OPTIONS_KEY, subOptionsArray);
			} catch (JSONException e) {
				Utils.Log.w(this.getClass().getName(), "Failed to convert item to json", e);
			}
			
			return itemJSONObject;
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
		
		@Override
		public boolean isItem() {
			// Requires mType to be non-null; the parsing constructor sets it before calling this.
			return this.mType.equals(ITEM_TYPE);
		}

		@Override
		public String getDetails() {
			return mDetails;
		}

		@Override
		public  String getCurrencySign() {
			return mCurrencySign;
		}

		@Override
		public double getPriceValue() {
			return mPriceValue;
		}
		
		@Override
		public double getTotalPricingValue() {
			double totalPricingValue = mPriceValue;
			
			if (mSubOptions != null) {
				for (ISubOption subOption : mSubOptions) {
					ArrayList<ISubOptionItem> selectedItems = subOption.getSelectedItems();
					for (ISubOptionItem subOptionItem : selectedItems) {
						double priceValue = subOptionItem.getPriceValue();
						if (priceValue > 0) {
							totalPricingValue += priceValue;
						}
					}
				}
			}
			return totalPricingValue;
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
		public ArrayList<String> getImageGallery() {
			return mImageGallery;
		}
		
		@Override
		public ArrayList<ISubOption> getSubOptions() {
			return mSubOptions;
		}
		
		/**
		 * Replaces the list reference; the given list is not copied.
		 */
		public void setSubOptions(ArrayList<ISubOption> subOptions) {
			this.mSubOptions = subOptions;
		}
		
		public String getComments() {
			return mComments;
		}

		@Override
		public void setComments(String comments) {
			this.mComments = comments;			
		}

		public void setQuantity(int quantity) {
			this.mQuantity = quantity;			
		}
		
		public int getQuantity() {
			return mQuantity;
		}

		@Override
		public void clearUserSelections() {
			 ArrayList<IOrderingPageData.ISubOption> subOptions = getSubOptions();
			for (ISubOption subOption : subOptions) {
				subOption.clearUserSelections();
			}
			mQuantity = 1;
		}
	}
	
	/**
	 * Header values that the outer class fills in directly. The type defaults to "1" and the
	 * currency sign to an empty string when the source gives none.
	 */
	private static class OrderingFeedHeader implements IOrderingHeader {
		private String mName = null;
		private String mDescription = null;
		private String mSubtitle = null;
		private String mHeaderImage = null;
		private String mType = "1";
		private String mCurrencySign = "";
		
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
		public String getType() {
			return mType;
		}

		@Override
		public  String getCurrencySign() {
			return mCurrencySign;
		}
		
	}

	
	/**
	 * Feed of ordering entries under one header. It is built from feed JSON or from a parent
	 * entry, and its response handler parses each server result into a header and an item list
	 * while updating the payment and delivery fields.
	 */
	public static class OrderingFeedDataImpl extends PageFeedImpl<IOrderingHeader, IOrderingFeedItemData>
																			 implements IOrderingFeedData {

		private static final String PAYMENT_KEY = "payment";
		private static final String HEADER_KEY = "header";
		private static final String DESCRIPTION_KEY = "description";
		private static final String ID_KEY = "id";
		private static final String NAME_KEY = "name";
		private static final String PROVIDERS_KEY = "providers";
		private static final String TAXES_KEY = "taxes";
		private static final String VALUE_KEY = "value";
		private static final String TYPE_KEY = "type";
		private static final String IS_FIXED_AMOUNT_KEY = "isFixedAmount";
		/**
		 * TYPE_SHIPPING and TYPE_TAX are also used by OrderingFeedItemDataImpl to sort its
		 * per-item tax entries.
		 */
		private static final int TYPE_SHIPPING = 1;
		private static final int TYPE_TAX = 2;
		private static final String ITEM_ID_KEY = "itemId";
		private static final String PARAMS_KEY = "params";
		private static final String META_KEY = "meta";
		private static final String CURRENCY_SIGN_KEY = "currencySign";
		private static final String DELIVERY_PHONE_KEY = "phone";
		private static final String DELIVERY_HOURS_KEY = "hours";
		private static final String DELIVERY_AREAS_KEY = "areas";
		public static final  String MINIMUM_ORDER_KEY = "minimumOrder";
		private static final String ALLOW_PICKUP_KEY = "allowPickup";
		private static final String DATA_KEY = "data";
		private static final String ITEMS_KEY = "items";
		private static final String IMAGES_KEY = "images";

		private static final String ORDERING_CLIENT_ITEM_GET = "ORDERING_CLIENT_ITEM_GET";

		private String mDeliveryAreas;
		private String mDeliveryHours;
		private String mDeliveryPhone;
		private String mCurrencySign;
		private String mCollectionId = null;
		private String mParentId = null;
		/**
		 * Created on first request and reused after that, so every parse updates this same feed's
		 * fields.
		 */
		private IResponseHandler<IOrderingHeader, IOrderingFeedItemData> mParseResponder = null;
		private boolean mAllowPickup;
		/**
		 * Keyed by provider type and filled only once, by the first payment block that has
		 * providers (see addPaymentDataToFeed).
		 */
		private HashMap<Integer, OrderingPaymentProvider> mPaymentProvidersMap;
		private double mShippingPrice = 0;
		private double mTaxPrice = 0;
		private boolean mIsShippingPriceFixed = false;
		private double mMinimumOrder = 0;
		private boolean mIsTaxPriceFixed = false;
		private String TAG = this.getClass().getSimpleName();		

		
		/**
		 * Passes null to the superclass and takes its ids and header from the parent entry instead
		 * of JSON.
		 */
		private OrderingFeedDataImpl(IOrderingFeedItemData feedItemData) {
			super(null);
			extractDataFromItem(feedItemData);
		}

		public OrderingFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			if (feedJson != null) {
				
				JSONObject params = feedJson.optJSONObject(PARAMS_KEY);
				JSONObject metaJson = null;
				if (params != null) {
					mCollectionId = ParseUtils.getStringValueNotNull(params, ID_KEY);
					mParentId = mCollectionId;
				}
				
				JSONObject rootPaymentJson = feedJson.optJSONObject(PAYMENT_KEY);
				
				// The currency sign comes from meta only when the root JSON also has a payment
				// object; otherwise the header keeps the empty default.
				String currencySign = EMPTY_STRING;
				
				if (rootPaymentJson != null) {
					metaJson = feedJson.optJSONObject(META_KEY);
					if (metaJson != null) {					
						currencySign = ParseUtils.getStringValueNotNull(metaJson, CURRENCY_SIGN_KEY);
					}					
				}
									
				OrderingFeedHeader header = new OrderingFeedHeader();
				header.mName = ParseUtils.getStringValueNotNull(feedJson, NAME_KEY);
				header.mDescription = ParseUtils.getStringValueNotNull(feedJson, DESCRIPTION_KEY);
				header.mCurrencySign = currencySign;
				
				JSONObject meta = feedJson.optJSONObject(META_KEY);
				if (meta != null) {
					header.mHeaderImage = ParseUtils.getStringValueNotNull(meta.optJSONObject(IMAGES_KEY), HEADER_KEY);
				}
				
				
				// mHeaderData is the superclass field that holds this feed's header.
				mHeaderData = header;
			}
		}
		
		/**
		 * The header's type is copied from the entry, while its currency sign stays at the empty
		 * default. The collection and parent ids set here drive getParams.
		 */
		public void extractDataFromItem(IOrderingFeedItemData feedItemData) {
			mCollectionId = feedItemData.getCollectionId();
			mParentId = feedItemData.getParentId();
			OrderingFeedHeader header = new OrderingFeedHeader();
			header.mName = feedItemData.getName();
			header.mDescription = feedItemData.getDescription();	
			header.mHeaderImage = feedItemData.getHeaderImage();
			header.mType = feedItemData.getType();

			mHeaderData = header;
		
		}
		

		@Override
		public IOrderingFeedData clone() {
			
			OrderingFeedDataImpl feedImpl = new OrderingFeedDataImpl((JSONObject) null);
			feedImpl.mId = mId;
			feedImpl.mTitle = mTitle;
			feedImpl.mCollectionId = mCollectionId;
			feedImpl.mParentId = mParentId;
			feedImpl.mCurrencySign = this.mCurrencySign;
			feedImpl.mDeliveryAreas = this.mDeliveryAreas;
			feedImpl.mDeliveryHours = this.mDeliveryHours;
			feedImpl.mDeliveryPhone = this.mDeliveryPhone;
			feedImpl.mAllowPickup = this.mAllowPickup;
			feedImpl.mIsShippingPriceFixed = this.mIsShippingPriceFixed;
			feedImpl.mIsTaxPriceFixed = this.mIsTaxPriceFixed;
			feedImpl.mShippingPrice = this.mShippingPrice;
			feedImpl.mTaxPrice = this.mTaxPrice;
			feedImpl.mMinimumOrder = this.mMinimumOrder;
			feedImpl.mPaymentProvidersMap =  this.mPaymentProvidersMap;
			OrderingFeedHeader header = new OrderingFeedHeader();
			header.mName = this.mHeaderData.getName();
			header.mDescription = this.mHeaderData.getDescription();	
			header.mHeaderImage = this.mHeaderData.getHeaderImage();
			feedImpl.mHeaderData = header;
			
			return feedImpl;
		}

		public HashMap<Integer, OrderingPaymentProvider> getPaymentProvidersMap() {
			return mPaymentProvidersMap;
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
		protected String getServiceMapKey() {
			return ORDERING_CLIENT_ITEM_GET;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(ITEM_ID_KEY, mParentId);
			
		}

		@Override
		public String getDeliveryAreas() {
			return mDeliveryAreas;
		}

		@Override
		public String getDeliveryHours() {
			return mDeliveryHours;
		}

		@Override
		public String getDeliveryPhone() {
			return mDeliveryPhone;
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
		public double getMinimumOrder() {
			return mMinimumOrder;
		}
		
		@Override
		public IResponseHandler<IOrderingHeader, IOrderingFeedItemData> getResponseHandler() {
			if (mParseResponder == null) {
				mParseResponder = new IResponseHandler<IOrderingHeader, IOrderingFeedItemData>() {

					@Override
					protected Pair<IOrderingHeader, List<IOrderingFeedItemData>> parseResult(JSONObject resultJson, IOrderingHeader previousHeader) {
						Pair<IOrderingHeader, List<IOrderingFeedItemData>> result = null;
						
						List<IOrderingFeedItemData> feedItemsList = null;
						OrderingFeedHeader header = new OrderingFeedHeader();
						header.mName = ParseUtils.getStringValueNotNull(resultJson, NAME_KEY, previousHeader.getName());
						header.mDescription = ParseUtils.getStringValueNotNull(resultJson, DESCRIPTION_KEY, previousHeader.getDescription());
						header.mHeaderImage = ParseUtils.getStringValueNotNull(resultJson, HEADER_KEY, previousHeader.getHeaderImage());	
						header.mType = ParseUtils.getStringValueNotNull(resultJson, TYPE_KEY, previousHeader.getType());
						
						JSONObject paymentJson = resultJson.optJSONObject(PAYMENT_KEY);
						if (paymentJson != null) {
							// Runs before the items are parsed, so mCurrencySign is already set
							// from this payment block when it is passed to each entry below.
							addPaymentDataToFeed(paymentJson);
							header.mCurrencySign = ParseUtils.getStringValueNotNull(paymentJson, CURRENCY_SIGN_KEY, previousHeader.getCurrencySign());
						} else {
							header.mCurrencySign = previousHeader.getCurrencySign();
						}
						
						JSONObject deliveryDetailsJson = resultJson.optJSONObject("deliveryDetails");
						if (deliveryDetailsJson != null) {
							mDeliveryAreas = ParseUtils.getStringValueNotNull(deliveryDetailsJson, DELIVERY_AREAS_KEY);
							mDeliveryHours = ParseUtils.getStringValueNotNull(deliveryDetailsJson, DELIVERY_HOURS_KEY);
							mDeliveryPhone = ParseUtils.getStringValueNotNull(deliveryDetailsJson, DELIVERY_PHONE_KEY);
							mAllowPickup = deliveryDetailsJson.optBoolean(ALLOW_PICKUP_KEY,false);
						}
						
						// Keeps the previous minimum order when the key is missing.
						mMinimumOrder = resultJson.optDouble(MINIMUM_ORDER_KEY,mMinimumOrder);
						
						String collectionId = ParseUtils.getStringValueNotNull(resultJson, ID_KEY);
						JSONArray itemsJsonArray = resultJson.optJSONArray(ITEMS_KEY);
						if (itemsJsonArray != null) {
							int itemsArrLen = itemsJsonArray.length();
							feedItemsList = new ArrayList<IOrderingFeedItemData>();
							for (int i = 0; i < itemsArrLen; i++) {
								// The entries receive the feed's mCurrencySign field. It stays
								// null until some payment block has been handled by
								// addPaymentDataToFeed.
								IOrderingFeedItemData newItemData = new OrderingFeedItemDataImpl(itemsJsonArray.optJSONObject(i), collectionId, mCurrencySign);
								feedItemsList.add(newItemData);
							}
						}
						// The item list is null, not empty, when the result has no "items" array.
						result = new Pair<IOrderingHeader, List<IOrderingFeedItemData>>(header, feedItemsList);
						return result;
					}
					
				};				
			}
			
			return mParseResponder;
		}

		/**
		 * Runs only while no provider map exists. If a payment block has no "providers" array, the
		 * map stays null, and the next payment block is parsed again and overwrites the currency
		 * sign, tax and shipping.
		 */
		private void  addPaymentDataToFeed(JSONObject paymentJson) {
			if(paymentJson != null && mPaymentProvidersMap == null) {
				this.mCurrencySign = ParseUtils.getStringValueNotNull(paymentJson, CURRENCY_SIGN_KEY);
				
				JSONArray rootProvidersJson = paymentJson.optJSONArray(PROVIDERS_KEY);
				if(rootProvidersJson != null) {
					mPaymentProvidersMap = new HashMap<Integer, OrderingPaymentProvider>();
					for (int i = 0; i < rootProvidersJson.length(); i++) {
						JSONObject paymentProviderJson = rootProvidersJson.optJSONObject(i);
						OrderingPaymentProvider paymentProvider = new OrderingPaymentProvider(paymentProviderJson);
						// Providers with the same type replace earlier ones, so the last one in
						// the array is kept.
						mPaymentProvidersMap.put(paymentProvider.getProviderType(), paymentProvider);
					}
				}
				
				JSONArray rootTaxesJsonArray = paymentJson.optJSONArray(TAXES_KEY);
				if(rootTaxesJsonArray != null) {
					
					for(int i=0;i<rootTaxesJsonArray.length();i++){
						int type = rootTaxesJsonArray.optJSONObject(i).optInt(TYPE_KEY);
						if(TYPE_TAX == type){
							JSONObject data = rootTaxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
							mTaxPrice = data.optDouble(VALUE_KEY, mTaxPrice);
							mIsTaxPriceFixed = rootTaxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
						}else if(TYPE_SHIPPING == type){
							JSONObject data = rootTaxesJsonArray.optJSONObject(i).optJSONObject(DATA_KEY);
							mShippingPrice = data.optDouble(VALUE_KEY, mShippingPrice);
							mIsShippingPriceFixed = rootTaxesJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
						}
					}
				}
			}
		}

		@Override
		public boolean isAllowPickup() {
			return mAllowPickup;
		}

		@Override
		public OrderingPaymentProvider getStripePaymentProvider() {
			return getPaymentProvider(1);
		}

		@Override
		public OrderingPaymentProvider getCashPaymentProvider() {
			return getPaymentProvider(3);
		}

		@Override
		public OrderingPaymentProvider getPaypalPaymentProvider() {
			return getPaymentProvider(0);
		}
		
		@Nullable
		private OrderingPaymentProvider getPaymentProvider(int providerType) {
			OrderingPaymentProvider paymentProvider = null;
			if (mPaymentProvidersMap != null) {
				if (mPaymentProvidersMap.containsKey(providerType)) {
					paymentProvider = mPaymentProvidersMap.get(providerType);
				}
			}
			
			return paymentProvider;
		}
	}

}
