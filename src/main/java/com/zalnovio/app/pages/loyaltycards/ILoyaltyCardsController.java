package com.zalnovio.app.pages.loyaltycards;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;

public interface ILoyaltyCardsController extends IFragmentListController<ILoyaltyCardsPageData, ILoyaltyCardsPageData.ILoyaltyCardsFeedData> {

	int VALIDATION_STAMP = 0;
	int VALIDATION_SUCCESS = 1;

	/**
	 * @param validation VALIDATION_STAMP to ask for the code, VALIDATION_SUCCESS once the slot is stamped
	 */
	void openValidationFragment(FragmentActivity activity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData item, int validation);

	void executeShare(FragmentActivity activity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData item, boolean afterPunch);
}
