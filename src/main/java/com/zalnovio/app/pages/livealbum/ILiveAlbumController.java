package com.zalnovio.app.pages.livealbum;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData;

/**
 * The controller of a live album page: each feed is an album, whose items are its photos.
 */
public interface ILiveAlbumController extends IFragmentListController<ILiveAlbumPageData, ILiveAlbumPageData.ILiveAlbumFeedData> {

	/**
	 * Shows the photos of the album at that position of the page's albums.
	 */
	void onAlbumSelected(FragmentActivity activity, int position);
}
