/*
 * Declares the album header, the track, and the album feed that ties the two together.
 */
package com.zalnovio.app.pages.audio.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * Audio page data: each content is an album of tracks.
 */
public interface IAudioPageData extends IPageData<IAudioPageData.IAudioFeedData> {

	public interface IAudioFeedHeader {
		String getTitle();

		String getAuthor();

		String getImageUrl();
	}

	public interface IAudioFeedItemData {
		String getId();

		String getTitle();

		String getDescription();

		/**
		 * When this is null, AudioController uses the album header's image for the track instead.
		 */
		String getTrackImage();

		String getTrackUrl();

		String getBuyLink();
	}

	public interface IAudioFeedData extends IPageFeedData<IAudioFeedHeader, IAudioFeedItemData> {
	}
}
