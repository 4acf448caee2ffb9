package com.zalnovio.app.pages.facebook;

import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * The controller of a Facebook page: its feeds are the page's feeds, whose items are posts.
 */
public interface IFacebookController extends IFragmentListController<IFacebookPageData, IFacebookPageData.IFacebookFeedData> {

	/**
	 * The controller of one post's comments: the post is its only feed.
	 */
	interface IFacebookCommentsController extends IFragmentListController<IFacebookPageData.IFacebookFeedData, IFacebookPageData.IFacebookFeedItemData> {
	}
}
