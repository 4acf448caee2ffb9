package com.zalnovio.app.pages.instagram;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData;

public interface IInstagramController extends IFragmentListController<IInstagramPageData, IInstagramPageData.IInstagramFeedData> {

	/**
	 * DETAILS shows the feed's current photo. FOLLOWERS and FOLLOWING list users for the given
	 * user name.
	 */
	enum InstagramFragmentType {
		FOLLOWERS,
		FOLLOWING,
		DETAILS
	}

	/**
	 * Opens over the grid the feed's current photo (DETAILS), or the users who follow the user or whom the
	 * user follows.
	 */
	void openInnerFragment(FragmentActivity activity, InstagramFragmentType fragmentType, IInstagramPageData.IInstagramFeedData feed, String userName);
}
