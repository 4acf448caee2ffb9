/*
 * Binds the fragment-list controller contract to Twitter page data and feeds, adding no methods.
 */
package com.zalnovio.app.pages.twitter;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

public interface ITwitterController extends IFragmentListController<ITwitterPageData, ITwitterPageData.ITwitterFeedData> {
}
