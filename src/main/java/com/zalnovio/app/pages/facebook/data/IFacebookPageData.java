package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A Facebook page: feeds of a Facebook page's posts; each post is itself a feed of its comments.
 */
public interface IFacebookPageData extends IPageData<IFacebookPageData.IFacebookFeedData> {

	/**
	 * A feed of posts that is also a page of them. This is what lets a feed stand as the page type
	 * of a post's comments controller.
	 */
	interface IFacebookFeedData extends IPageData.IPageFeedData<IFacebookHeader, IFacebookFeedItemData>, IPageData<IFacebookFeedItemData> {
		IPageData.IUser getUser();
	}

	interface IFacebookHeader {
		IPageData.IUser getUser();

		String getTitle();

		String getPicture();

		String getCategory();

		int getLikesCount();
	}

	/**
	 * A post or a comment, which the user can like.
	 */
	interface IFacebookLikeableItem {
		void setWasLiked(boolean wasLiked);
	}

	/**
	 * A post whose header type is the post itself, and whose items are its comments.
	 */
	interface IFacebookFeedItemData extends IPageData.IPageContent, IPageData.IPageFeedData<IFacebookFeedItemData, IFacebookCommentData>, IFacebookLikeableItem {

		interface LikesCallback {
			void updateLikes(int count);
		}

		IPageData.IUser getUser();

		String getDescription();

		long getTimeInMilliSeconds();

		SocialInfo getShareInfo();

		String getObjectId();

		String getPicture();

		String getVideoUrl();

		String getMessage();

		String getName();

		String getLink();

		String getType();

		boolean getIsCommentable();

		boolean getIsLikeable();

		int getCommentsCount();

		void updateComment();

		boolean getCommentsPlusSign();

		void setCommentsPlusSign(Boolean isPlus);

		boolean getLikesPlusSign();

		void setLikesPlusSign(Boolean isPlus);

		int getLikesCount();

		/**
		 * The count comes through the callback rather than as a return value.
		 */
		void getLikesCount(LikesCallback callback);

		boolean wasLiked();
	}

	/**
	 * The header of a post's comments: the post, whose comments count the comments feed updates.
	 */
	interface IFacebookCommentsHeader extends IFacebookFeedItemData {
		void updateCommentsCount(int itemsCount);
	}

	interface IFacebookCommentData extends IFacebookLikeableItem {
		String getCommentMessage();

		String getFromPicture();

		String getFromName();

		String getObjectId();

		long getTime();

		int getLikesCount();

		boolean wasLiked();
	}
}
