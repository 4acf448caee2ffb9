package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A Twitter page: feeds of tweets, each a user's tweets or the tweets a search finds.
 */
public interface ITwitterPageData extends IPageData<ITwitterPageData.ITwitterFeedData> {

	/**
	 * These are the values getType() returns and the values TwitterFeedImpl sends as the feed's
	 * type. A feed whose params have no type counts as HEADER_TYPE_USER.
	 */
	int HEADER_TYPE_USER = 0;
	int HEADER_TYPE_NONE = 1;
	int HEADER_TYPE_QUERY = 2;

	interface ITwitterFeedData extends IPageData.IPageFeedData<ITwitterFeedHeader, ITwitterFeedItemData> {
	}

	interface ITwitterUser extends IPageData.IUser {
		/**
		 * @return the user's followers, below 0 when unknown
		 */
		int getTotalFollowers();

		/**
		 * @return the user's tweets, below 0 when unknown
		 */
		int getTotalStatuses();
	}

	interface ITwitterFeedHeader {
		/**
		 * @return HEADER_TYPE_USER (the user's tweets), HEADER_TYPE_NONE or HEADER_TYPE_QUERY (the user's account name is the query)
		 */
		int getType();

		/**
		 * Until a response names the user, both the account name and the name are the feed's
		 * query, and the counts are -1.
		 */
		ITwitterUser getUser();
	}

	interface ITwitterFeedItemData {
		ITwitterUser getUser();

		String getDescription();

		long getTimeInMiliSeconds();

		String getRetweeterName();

		SocialInfo getShareInfo();

		String getId();
	}
}
