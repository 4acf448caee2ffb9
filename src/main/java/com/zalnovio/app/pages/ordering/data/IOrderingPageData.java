/*
 * The contract for an ordering page's data. The page holds feeds, and each feed has a header
 * (name, images, currency) and rows that are either categories or orderable items. Each feed also
 * carries delivery details, tax and shipping prices, a minimum order and payment providers. Items
 * carry sub-options, and each sub-option's values have a three-state user selection on top of
 * their default. The page also keeps the current Order, the PersonalDetails and a delivery-dialog
 * flag. Each level declares its own copy method.
 */
package com.zalnovio.app.pages.ordering.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ordering page: a menu of categories and items with sub-options, and the order being made from it.
 */
public interface IOrderingPageData extends IPageData<IOrderingPageData.IOrderingFeedData> {

	/**
	 * Builds a feed from a single row of the menu.
	 */
	IOrderingFeedData createFeed(IOrderingFeedItemData feedItemData);

	IOrderingPageData cloneData(IOrderingFeedData feedData);

	void setDialogDisplayed(boolean displayed);

	boolean isDeliveryDialogDisplayed();

	void setOrder(Order order);

	Order getOrder();

	PersonalDetails getPersonalDetails();

	void setPersonalDetails(PersonalDetails personalDetails);

	interface IOrderingFeedData extends IPageData.IPageFeedData<IOrderingHeader, IOrderingFeedItemData> {

		void extractDataFromItem(IOrderingFeedItemData feedItemData);

		IOrderingFeedData clone();

		/**
		 * Payment providers keyed by an Integer.
		 */
		HashMap<Integer, OrderingPaymentProvider> getPaymentProvidersMap();

		String getCollectionId();

		String getParentId();

		String getDeliveryAreas();

		String getDeliveryHours();

		String getDeliveryPhone();

		double getShippingPrice();

		boolean isTaxPriceFixed();

		boolean isShippingPriceFixed();

		double getTaxPrice();

		double getMinimumOrder();

		boolean isAllowPickup();

		OrderingPaymentProvider getStripePaymentProvider();

		OrderingPaymentProvider getCashPaymentProvider();

		OrderingPaymentProvider getPaypalPaymentProvider();
	}

	interface IOrderingHeader {

		String getName();

		String getDescription();

		String getHeaderImage();

		String getSubtitle();

		String getType();

		String getCurrencySign();
	}

	/**
	 * A row of the menu: a category, or an item (isItem()) that goes into the order with its quantity,
	 * comments and chosen sub-options.
	 */
	interface IOrderingFeedItemData {

		IOrderingFeedItemData cloneData();

		/**
		 * The item's user choices (quantity, comments, selected sub-option values) as JSON for the
		 * order.
		 */
		JSONObject convertSelectedToJSON();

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

		/**
		 * The item's own price; getTotalPricingValue adds the selected sub-option prices to it.
		 */
		double getPriceValue();

		/**
		 * @return the item's price with the prices of its selected sub-options
		 */
		double getTotalPricingValue();

		double getShippingPrice();

		boolean isTaxPriceFixed();

		boolean isShippingPriceFixed();

		double getTaxPrice();

		ArrayList<String> getImageGallery();

		ArrayList<ISubOption> getSubOptions();

		void setSubOptions(ArrayList<ISubOption> subOptions);

		String getComments();

		void setComments(String comments);

		int getQuantity();

		void setQuantity(int quantity);

		/**
		 * Resets what the user set on this item, as opposed to its menu data.
		 */
		void clearUserSelections();
	}

	interface ISubOption {

		String getId();

		String getName();

		ArrayList<ISubOptionItem> getItems();

		boolean isSingleSelection();

		/**
		 * Whether no value of this sub-option is selected.
		 */
		boolean isEmptySelection();

		ISubOptionItem getSelectedItem();

		ArrayList<ISubOptionItem> getSelectedItems();

		void deselectAllItems();

		void clearUserSelections();

		String[] getItemNames();

		/**
		 * The selected values as a JSON array, used when an item is converted for the order.
		 */
		JSONArray convertSelectedToJSONArray();

		ISubOption cloneData();
	}

	/**
	 * A value of a sub-option: selected by default unless the user changed it.
	 */
	interface ISubOptionItem {

		/**
		 * UNCHANGED leaves isSelectedByDefault in force; SELECTED and DESELECTED override it.
		 */
		enum UserSelection {
			UNCHANGED, SELECTED, DESELECTED
		}

		String getId();

		String getName();

		boolean isSelectedByDefault();

		void setUserSelection(UserSelection userSelection);

		ISubOptionItem cloneData();

		boolean isChangeBuyUser();

		UserSelection getUserSelection();

		/**
		 * The value's price, counted in the item's total while the value is selected.
		 */
		double getPriceValue();
	}
}
