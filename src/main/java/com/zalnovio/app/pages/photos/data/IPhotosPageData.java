/*
 * Interfaces for photos page data: an album header, individual photo items, a feed that pairs the
 * header with the items, and a channel that also reports the total photo count.
 */
package com.zalnovio.app.pages.photos.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Photos page data.
 */
public interface IPhotosPageData extends IPageData<IPhotosPageData.IPhotosFeedData> {

	/**
	 * Album information shown above the photo list, including the total photo count.
	 */
	public interface IPhotoHeader {
		String getAlbumName();
		
		String getAlbumDescription();
		
		String getCoverPhotoUrl();
		
		String getAlbumDisplayName();
		
		int getTotalPhotosNum();
	}
	
	public interface IPhotosFeedItemData {
		public String getPhotoTitle();
		
		public String getPhotoDescription();
		
		public String getPhotoId();
		
		public String getLargestImage();
		
		public String getThumbnailImage();
		
		public long getPhotoTime();
		
		public SocialInfo getPhotoSocialInfo();
	}
	
	public interface IPhotosFeedData 
			extends IPageFeedData<IPhotoHeader, IPhotosFeedItemData> {
	}

	/**
	 * Channel view of the photos feed that adds a total photo count.
	 */
	public interface IPhotoChannel extends IPageContent.IChannel {
		int getTotalPhotosNum();
	}
	
}
