/*
 * Names the blog controller type as a list controller over blog feeds.
 */
package com.zalnovio.app.pages.blog;

import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface IBlogController extends IFragmentListController<IBlogPageData, IBlogPageData.IBlogFeedData> {
}
