/*
 * Declares a coupons list controller that also supplies the detail fragment and shares a coupon's
 * item data from a fragment activity.
 */
package com.zalnovio.app.pages.coupons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface ICouponsController extends IFragmentListController<ICouponsPageData, ICouponsPageData.ICouponsFeedData> {

	Fragment getPageDetailFragment();

	void shareAction(ICouponsPageData.ICouponsFeedItemData couponFeedItemData, FragmentActivity context);
}
