package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Video page data: each content is a channel of videos.
 */
public interface IVideoPageData extends IPageData<IVideoPageData.IVideoFeedData> {

	/**
	 * Times and durations here are in seconds, while tweet times are in milliseconds.
	 */
	public interface IVideoFeedItemData {
		String getId();

		String getVideoTitle();

		String getVideoDescription();

		String getVideoImage();

		String getVideoUrl();

		/**
		 * @return the time the video was published, in seconds; 0 when unknown
		 */
		long getVideoTime();

		String getVideoUploader();

		/**
		 * @return the number of views, -1 when unknown
		 */
		int getNumberOfViews();

		/**
		 * @return the duration as the player shows it (m:ss, or h:mm:ss)
		 */
		String getVideoDuration();

		/**
		 * @return the duration in seconds, 0 when unknown
		 */
		int getVideoDurationInt();

		SocialInfo getSocialInfo();
	}

	/**
	 * Channels have no header data. The header type is Object, and the parser always hands back
	 * the previous header.
	 */
	public interface IVideoFeedData extends IPageFeedData<Object, IVideoFeedItemData> {
	}
}
