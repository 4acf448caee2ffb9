/*
 * Declares the data contract for an Instagram page. It covers page data that can be cloned around
 * a new feed, and feeds that carry a header, a user name, a relation type and extra JSON. It also
 * covers feed items with image URLs, like and comment totals, and their like and comment lists.
 */
package com.zalnovio.app.pages.instagram.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.LinkedList;

import org.json.JSONObject;

public interface IInstagramPageData extends IPageData<IInstagramPageData.IInstagramFeedData> {

	IInstagramPageData cloneData(IInstagramFeedData newFeed);
	
	/**
	 * The header and item types are passed as the type arguments of the generic page feed.
	 */
	public interface IInstagramFeedData extends IPageFeedData<IInstagramHeader, IInstagramFeedItemData> {
		//Setters
		void setUserName(String userName);
		void setRelationType(String relationType);
		
		JSONObject getExtraInfo();
		String getUserName();
		String getType();
	}
	
	public interface IInstagramHeader {
		String getAlbumName();
		String getDisplayName();
		String getProfilePictureUrl();
		String getUsername();
		int getTotalPhotos();
		int getTotalFollows();
		int getTotalFollowers();
	}
	
	public interface IInstagramFeedItemData {
		String getId();
		String getTitle();
		String getDescription();
		long getTimeInMilliSeconds();
		String getThumbnailImage();
		String getLargestImage();
		String getUsername();
		String getDisplayName();
		String getProfilePictureUrl();
		int getTotalLikes();
		int getTotalComments();
		SocialInfo getSocialInfo();
		LinkedList<IInstagramFeedItemData> getLikesItemsList();
		LinkedList<IInstagramFeedItemData> getCommentsItemsList();
		String getComment();
		void parseLikes();
		void parseComments();
	}

	IInstagramFeedData createFeed(IInstagramFeedData instagramFeed);
}
