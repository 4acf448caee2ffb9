package com.zalnovio.app.pages.livealbum.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONObject;

/**
 * Live album page data: the albums, each a feed of the photos its users uploaded.
 */
public interface ILiveAlbumPageData extends IPageData<ILiveAlbumPageData.ILiveAlbumFeedData> {

	public interface ILiveAlbumHeader {
		String getAlbumName();

		String getAlbumDescription();

		String getCoverPhotoUrl();

		String getAlbumDisplayName();

		int getTotalPhotosNum();

		String getOpeanSearch();
	}

	public interface ILiveAlbumFeedItemFromData {
		String getFromId();

		String getFromImageUrl();

		String getFromName();

		String getFromType();
	}

	/**
	 * A photo in an album.
	 */
	public interface ILiveAlbumFeedItemData {
		String getId();

		String getTitle();

		String getLargestImage();

		String getThumbnailImage();

		Long getPhotoTime();

		String getPhotoDescription();

		ILiveAlbumFeedItemFromData getFromData();

		SocialInfo getSocialInfoData();
	}

	/**
	 * An album: a feed of its photos.
	 */
	public interface ILiveAlbumFeedData extends IPageFeedData<ILiveAlbumHeader, ILiveAlbumFeedItemData> {
		String getType();

		String getUserName();

		String getGroupID();

		/**
		 * @return the album's AMS params (groupId, and the picker's watermark and filters), or null
		 */
		JSONObject getAlbumParams();
	}

	/**
	 * An album's channel, carrying the album's photo count.
	 */
	public interface ILiveAlbumChannel extends IPageContent.IChannel {
		int getTotalPhotosNum();
	}
}
