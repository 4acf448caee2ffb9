package com.zalnovio.app.pages.audio;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

/**
 * Albums are picked in the page's grid before their tracks list opens.
 */
public interface IAudioController extends IFragmentListController<IAudioPageData, IAudioPageData.IAudioFeedData> {

    /**
     * Shows the tracks of the album at that position of the page's albums.
     */
    void onAlbumSelected(FragmentActivity activity, int position);
}
