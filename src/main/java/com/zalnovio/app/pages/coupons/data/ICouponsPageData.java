/*
 * Declares the read-only shape of a coupons page, whose contents are coupon feeds. Each feed is
 * typed with Void and coupon items, and carries a list id and a coupon type. An item holds its
 * text and images, its validity values, opening dates, share info and the pricing fields that its
 * type codes select.
 */
package com.zalnovio.app.pages.coupons.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * A coupons page: feeds of coupons.
 */
public interface ICouponsPageData extends IPageData<ICouponsPageData.ICouponsFeedData> {

	interface ICouponsFeedData extends IPageData.IPageFeedData<Void, ICouponsFeedItemData> {
		String getListId();

		String getCouponType();
	}

	interface ICouponsOpeningHours {
		List<Integer> getDays();

		String getStartHour();

		String getEndHour();
	}

	interface ICouponsOpeningDates {
		boolean isAlwaysOpen();

		List<ICouponsOpeningHours> getOpeningHours();
	}

	interface ICouponsFeedItemData {
		String getId();

		String getTitle();

		String getCouponImage();

		String getCouponDescription();

		String getCouponDisclaimer();

		int getValidFrom();

		int getValidUntil();

		int getValidUntilActual();

		ICouponsOpeningDates getOpeningDates();

		String getDealDetails();

		String getUrl();

		/** 1 discount, 2 special offer, 3 free text */
		int getType();

		boolean getClaim();

		boolean getIsExpired();

		boolean getIsComingSoon();

		SocialInfo getShareInfo();

		String getOfferTitle();

		/** 1 price off, 2 final price, 4 special offer */
		int getDiscountOfferType();

		/**
		 * Price and discount are bare numbers. The codes from getDiscountOfferType and
		 * getDiscountType, together with the currency getters, say how to read them.
		 */
		double getPrice();

		double getDiscount();

		String getIconImage();

		String getCurrencySymbol();

		String getCurrency();

		/** 1 currency value, 0 percentage */
		int getDiscountType();
	}
}
