package com.zalnovio.app.pages.photos;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;

/**
 * The photos page: the albums' grid; an album opens its photos, beside the albums when the grid has a
 * details pane (tablets), else over them. A photo opens the full-screen gallery.
 */
public class PhotosController extends BaseCmsPageController<IPhotosPageData, IPhotosPageData.IPhotosFeedData> implements IPhotosController {

	public PhotosController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new PhotosGridFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		// Only the albums' grid takes part in dual-pane display; any other fragment of this page
		// does not.
		return fragment instanceof PhotosGridFragment;
	}

	@Override
	public void onPhotosAlbumSelected(FragmentActivity activity, int position) {
		// Set before the details fragment is built so that it finds this album as the active feed.
		setActiveFeed(position);
		PhotosDetailsFragment photos = new PhotosDetailsFragment(this);
		FragmentTransaction fragTran = activity.getSupportFragmentManager().beginTransaction();
		// The detail container is only in the two-pane layout. There the photos replace whatever
		// album was beside the grid, and nothing is added to the back stack.
		if (activity.findViewById(R.id.page_detail_container) != null) {
			photos.setMultiPaneDisplay(true);
			fragTran.replace(R.id.page_detail_container, photos);
			fragTran.commit();
		} else {
			// Single pane: the photos open over the grid instead.
			openListFragment(activity, photos, true, fragTran, true);
		}
	}
}
