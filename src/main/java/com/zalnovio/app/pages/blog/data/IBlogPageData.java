/*
 * Declares a blog page's feeds and the fields of each entry, including its date-time, share info
 * and location.
 */
package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A blog page: feeds of entries.
 */
public interface IBlogPageData extends IPageData<IBlogPageData.IBlogFeedData> {

	/**
	 * The Void header type means a blog feed carries no header data.
	 */
	interface IBlogFeedData extends IPageData.IPageFeedData<Void, IBlogFeedItemData> {
	}

	interface IBlogFeedItemData {
		String getId();

		String getTitle();

		String getDescription();

		String getManipulatedHtml();

		String getImageUrl();

		String getLink();

		long getDateTime();

		SocialInfo getShareInfo();

		IGeoLocation getGeo();
	}
}
