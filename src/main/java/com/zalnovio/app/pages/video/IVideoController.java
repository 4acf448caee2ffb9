package com.zalnovio.app.pages.video;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.video.data.IVideoPageData;

/**
 * Adds the two selections of the video page, a video and a whole channel, to the shared list
 * controller.
 */
public interface IVideoController extends IFragmentListController<IVideoPageData, IVideoPageData.IVideoFeedData> {

    /**
     * Shows the details of the video at that position of the active channel.
     */
    void onVideoItemSelected(FragmentActivity activity, int position);

    /**
     * Shows all the videos of the channel at that index of the page's channels.
     */
    void onVideoFeedSelected(FragmentActivity activity, int feedIndex);
}
