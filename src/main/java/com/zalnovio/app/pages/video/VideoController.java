package com.zalnovio.app.pages.video;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData;

/**
 * The video page: on phones the active channel's videos in a grid, on tablets every channel in a row with
 * "see all". A video opens its details (beside the grid on tablets), where play hands it to the device's player.
 */
public class VideoController extends BaseCmsPageController<IVideoPageData, IVideoPageData.IVideoFeedData> implements IVideoController {

    public VideoController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // Tablets show every channel at once, while phones show the grid of the active channel
        // only.
        return DeviceSettings.isTablet() ? new VideoCollectionMultiPaneFragment(this) : new VideoCollectionFragment(this);
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new VideoDetailsFragment(this);
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        // Only the single-channel grid and the details can share the screen. The multi-pane
        // collection is never shown in dual pane.
        return fragment instanceof VideoCollectionFragment || fragment instanceof VideoDetailsFragment;
    }

    @Override
    public void onVideoItemSelected(FragmentActivity activity, int position) {
        onItemClicked(activity, position, true);
    }

    @Override
    public void onVideoFeedSelected(FragmentActivity activity, int feedIndex) {
        // The feed is made active first, so the new grid shows the chosen channel.
        setActiveFeed(feedIndex);
        openListFragment(activity, new VideoCollectionFragment(this), true, activity.getSupportFragmentManager().beginTransaction(), true);
    }
}
