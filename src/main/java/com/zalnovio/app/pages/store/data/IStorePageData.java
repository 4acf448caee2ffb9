/*
 * Declares the data contracts of a store page. The page creates feeds from a catalog item, from a
 * search over an existing feed, or as a cart for a cart id. Each feed delivers an IStoreHeader and
 * IStoreFeedItemData lists through the generic page feed contract. An item joins the fields it
 * shares with its variants to the flags of a catalog row, and a variant also plugs into
 * VariationLayout.
 */
package com.zalnovio.app.pages.store.data;

import android.content.Context;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.VariationLayout;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A store page: catalogs of categories and products, and the cart and wishlist feeds made from them.
 */
public interface IStorePageData extends IPageData<IStorePageData.IStoreFeedData> {

	/**
	 * Takes a single catalog item and turns it into a feed of its own.
	 */
	IStoreFeedData createFeed(IStoreFeedItemData feed);

	/**
	 * Takes an existing feed plus a search string. IStoreFeedData.clone also takes a search string
	 * at feed level.
	 */
	IStoreFeedData createSearchFeed(IStoreFeedData feedData, String searchStr);

	/**
	 * Needs a Context as well as the cart id, and so does createCartFeedData on the feed.
	 */
	IStoreFeedData createCartFeed(IStoreFeedData feedData, String cartId, Context context);

	/**
	 * Returns page data, not a feed, built around the given feed.
	 */
	IStorePageData cloneData(IStoreFeedData feedData);

	interface IStoreFeedData extends IPageData.IPageFeedData<IStoreHeader, IStoreFeedItemData> {

		IStoreFeedData clone(String searchString);

		IStoreFeedData createCartFeedData(String cartId, Context context);

		String getCollectionId();

		String getParentId();

		void setSearchString(String search);

		String getSearchString();

		void setCatalogId(String id);

		String getCatalogId();

		/**
		 * Takes the page id, a Context and a provider JSON object, while setIsWishlistRequest
		 * takes nothing.
		 */
		void setIsCartRequest(String pageId, Context context, JSONObject provider);

		void setIsWishlistRequest();

		/**
		 * Field and order are set in one call but read back separately through getSortField and
		 * getSortOrder.
		 */
		void setSortParams(String sortField, int sortOrder);

		String getSortField();

		int getSortOrder();
	}

	/**
	 * Shares getCurrencySign, getPaymentProviderJson and the three hide flags with the item
	 * interfaces, so the same values can come from a header or from a row.
	 */
	interface IStoreHeader {

		String getName();

		String getDescription();

		String getHeaderImage();

		String getSubtitle();

		int getTotalItems();

		String getType();

		String getCurrencySign();

		boolean getHideSort();

		boolean getHideCounters();

		boolean getHideSearch();

		JSONObject getPaymentProviderJson();

		boolean getTaxable();
	}

	/**
	 * What a product and each of its variants have.
	 */
	interface IStoreBaseFeedItemData {

		String getId();

		String getName();

		String getDescription();

		String getType();

		String getCollectionId();

		String getParentId();

		String getMainImage();

		String getThumbnailImage();

		String getHeaderImage();

		boolean isItem();

		String getDetails();

		String getCurrencySign();

		double getPriceValue();

		int getTotalItems();

		double getShippingPrice();

		boolean isTaxPriceFixed();

		boolean isShippingPriceFixed();

		double getTaxPrice();

		JSONObject getPaymentProviderJson();

		List<String> getImageGallery();

		JSONObject getMeta();

		int getInventoryStatus();

		int getInventoryStock();
	}

	/**
	 * A row of a catalog: a category, or a product when isItem().
	 */
	interface IStoreFeedItemCatalogData {

		boolean isItem();

		boolean getHideSearch();

		boolean getHideCounters();

		boolean getHideSort();
	}

	/**
	 * Both parent interfaces declare isItem() with the same signature, so one implementation
	 * satisfies both.
	 */
	interface IStoreFeedItemData extends IStoreBaseFeedItemData, IStoreFeedItemCatalogData {

		List<IStoreItemVariant> getVariants();

		Map<String, List<String>> getOptions();

		void setCartItemStatus(int status);

		int getCartItemStatus();

		void setCollectionId(String collectionId);

		void setOptionSelection(List<Integer> selection);

		List<Integer> getOptionSelection();

		void setSelectedVariant(String variant);

		String getSelectedVariant();

		/**
		 * getSelectedVariant gives the selection as a String; this gives the variant object
		 * itself.
		 */
		IStoreItemVariant getSelectedVariantObject();

		boolean isInStock();

		boolean hasStock();

		void setSelectedQuantity(int quantity);

		int getSelectedQuantity();
	}

	/**
	 * A variant carries every base item field, such as id, prices and stock, so it reads like its
	 * product. It also serves as a VariationLayout.IVariant.
	 */
	interface IStoreItemVariant extends IStoreBaseFeedItemData, VariationLayout.IVariant {

		boolean isDisabled();

		boolean isDefault();

		int getStatus();
	}
}
