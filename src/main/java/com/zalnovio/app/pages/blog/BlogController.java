/*
 * Controls the blog page: it shows the list fragment and, when an entry is clicked, runs the base
 * click handling before opening the entry's link.
 */
package com.zalnovio.app.pages.blog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.data.IPageData;

/**
 * The blog page: the feeds' entries; an entry opens its link in the internal browser.
 */
public class BlogController extends BaseCmsPageController<IBlogPageData, IBlogPageData.IBlogFeedData> implements IBlogController {

	public BlogController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment(this);
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int position, boolean addSelectedTab) {
		super.onItemClicked(activity, position, addSelectedTab);
		// Reads the item at position in the active feed; a null entry skips the browser, though
		// the base handling has already run.
		IBlogPageData.IBlogFeedItemData entry = getActiveFeed().getFeedItem(position);
		if (entry != null) {
			Utils.Navigation.openInternalBrowser(activity, entry.getLink(), true, null, entry.getId());
		}
	}
}
