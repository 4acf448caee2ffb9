/*
 * Declares what a controller of the ordering flow offers beyond the generic fragment list
 * controller. It covers moving between ordering screens, adding to, reading and deleting the
 * current order, and storing personal details. It also checks payment support and shares a
 * selected item or finds items related to it.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

public interface IOrderingController extends IFragmentListController<IOrderingPageData, IOrderingPageData.IOrderingFeedData> {

	/**
	 * Screens of the ordering flow, passed to openNextFragment to choose which fragment to show.
	 */
	static enum FragmentType {
		MAIN,
		ITEM_DETAILS,
		DELIVERY_DETAILS,
		DELIVERY_DETAILS_ACTIVITY,
		CREDIT_CARD_INFORMATION,
		ORDER,
		SUCCESS,
		FAILURE,
		DELIVERY_OPTIONS,
		DELETED_ORDER,
		PAYMENT_OPTIONS,
		PAYPAL
	}

	static enum Step {
		PAYMENT,
		SUBMIT,
		DETAILS
	}

	public void displayDeliveryAreasDialog(Context context, boolean isDelivery);

	public void openNextFragment(FragmentActivity activity, FragmentType fragmentType, boolean isBackFragment);

	public boolean addItemToOrder(IOrderingPageData.IOrderingFeedItemData itemData, Context context);

	public Order getOrder(Context context);

	public void deleteOrder(Context context);

	public PersonalDetails getPersonalDetails(Context context);

	/**
	 * Two overloads exist: this one stores the given details, and the next takes only a context.
	 */
	public void savePersonalDetails(Context context, PersonalDetails details);

	public void savePersonalDetails(Context context);

	public boolean isPaymentProviderSupported();

	public void executeShare(FragmentActivity activity,
			IOrderingPageData.IOrderingFeedItemData dataOfSelectedItem, boolean isDetailsFragment);

	public boolean getRelatedItems(IOrderingPageData.IOrderingFeedItemData dataOfSelectedItem,
			View feedItemView, int position, FragmentActivity activity);
}
