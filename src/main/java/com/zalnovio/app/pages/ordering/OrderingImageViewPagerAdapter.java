package com.zalnovio.app.pages.ordering;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.store.ImageViewPagerAdapter;

/**
 * The pages of a menu item's gallery: the store's gallery pages.
 */
public class OrderingImageViewPagerAdapter extends ImageViewPagerAdapter {

	/**
	 * Behaves as the store's gallery adapter with the same images.
	 */
	public OrderingImageViewPagerAdapter(FragmentActivity activity, String[] imageUrls) {
		super(activity, imageUrls);
	}
}
