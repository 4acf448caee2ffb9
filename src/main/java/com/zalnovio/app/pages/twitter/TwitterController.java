package com.zalnovio.app.pages.twitter;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

/**
 * The Twitter page: the feeds' tweets; a tweet opens its details (beside the list on a tablet).
 */
public class TwitterController extends BaseCmsPageController<ITwitterPageData, ITwitterPageData.ITwitterFeedData> implements ITwitterController {

	public TwitterController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new TwitterListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new TwitterDetailsFragment(this);
	}

	/**
	 * Always true, so a tweet's details may show beside the list.
	 */
	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}
}
