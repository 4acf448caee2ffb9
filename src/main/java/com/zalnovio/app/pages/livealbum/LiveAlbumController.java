package com.zalnovio.app.pages.livealbum;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData;

/**
 * The live album page: its albums; an album opens its photos over them, where its users add their own.
 * A page without albums shows that there is nothing yet.
 */
public class LiveAlbumController extends BaseCmsPageController<ILiveAlbumPageData, ILiveAlbumPageData.ILiveAlbumFeedData> implements ILiveAlbumController {

	public LiveAlbumController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// With no page data or no contents, the empty fragment is shown, never the list.
		if (mNewPageData == null || mNewPageData.getNumberOfContents() == 0) {
			return new LiveAlbumEmptyFragment(this);
		}
		return new LiveAlbumListFragment(this);
	}

	@Override
	public void onAlbumSelected(FragmentActivity activity, int position) {
		// The album is made active before the details fragment is made, since that fragment is
		// given only this controller.
		setActiveFeed(position);
		openListFragment(activity, new LiveAlbumDetailsFragment(this), true, activity.getSupportFragmentManager().beginTransaction(), true);
	}
}
