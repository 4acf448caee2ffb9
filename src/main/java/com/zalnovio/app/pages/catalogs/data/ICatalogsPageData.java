package com.zalnovio.app.pages.catalogs.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A catalogs page: a catalog's categories, down to their items; search in a category.
 */
public interface ICatalogsPageData extends IPageData<ICatalogsPageData.ICatalogsFeedData> {

	/**
	 * @return the feed of a category's contents
	 */
	ICatalogsFeedData createFeed(ICatalogsFeedItemData category);

	/**
	 * @return the feed of the items under the feed's category that match the search string
	 */
	ICatalogsFeedData createSearchFeed(ICatalogsFeedData feedData, String searchString);

	/**
	 * @return a copy of the page showing only the given feed
	 */
	ICatalogsPageData cloneData(ICatalogsFeedData feedData);

	/**
	 * The header carries the catalog's name, description and image; the feed's entries are
	 * categories and items mixed, told apart by isItem.
	 */
	interface ICatalogsFeedData extends IPageData.IPageFeedData<ICatalogHeader, ICatalogsFeedItemData> {
		String getSearchString();

		void setSearchString(String searchString);
	}

	interface ICatalogHeader {
		String getName();

		String getDescription();

		String getHeaderImage();
	}

	interface ICatalogsFeedItemCatalogData {
		/**
		 * @return true for an item, false for a category
		 */
		boolean isItem();
	}

	/**
	 * An entry is either a category or an item. getPrice is the text to show, and getPriceValue is
	 * the number behind it. Test that number with Double.isNaN, since NaN never equals itself.
	 */
	interface ICatalogsFeedItemData extends ICatalogsFeedItemCatalogData {
		String getId();

		String getName();

		String getDescription();

		String getDetails();

		String getPrice();

		/**
		 * @return the price, NaN when the item has none
		 */
		double getPriceValue();

		String getCurrencySign();

		String getMainImage();

		String getMain1Image();

		String getMain2Image();

		String getMain3Image();

		String getStoreLink();

		String getEmail();

		String getWebLink();
	}
}
