package com.zalnovio.app.pages.photos;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;

/**
 * Its feeds are the page's albums; choosing one makes that album the active feed.
 */
public interface IPhotosController extends IFragmentListController<IPhotosPageData, IPhotosPageData.IPhotosFeedData> {

	/**
	 * Shows the photos of the album at that position of the page's albums.
	 */
	void onPhotosAlbumSelected(FragmentActivity activity, int position);
}
