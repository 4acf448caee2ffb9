/*
 * Controls the audio page, with the albums grid as its page fragment and track details as its
 * detail fragment. Choosing an album makes it the active feed before the tracks list opens, so
 * that list shows the chosen album. Clicking a track hands the whole album's track list to
 * AudioService, starting at that track, and then runs the base click handling.
 */
package com.zalnovio.app.pages.audio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.audioplayer.AudioService;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio page: the albums' grid; an album opens its tracks, and a track plays (with the album's next
 * ones after it) while its details show.
 */
public class AudioController extends BaseCmsPageController<IAudioPageData, IAudioPageData.IAudioFeedData> implements IAudioController {

    public AudioController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        return new AudioAlbumsGridFragment(this);
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new AudioTrackDetailsFragment(this);
    }

    @Override
    public void onAlbumSelected(FragmentActivity activity, int position) {
        setActiveFeed(position);
        openListFragment(activity, new AudioTracksListFragment(this), true, activity.getSupportFragmentManager().beginTransaction(), true);
    }

    @Override
    public void onItemClicked(FragmentActivity activity, int position, boolean addSelectedTab) {
        IAudioPageData.IAudioFeedData album = getActiveFeed();
        IAudioPageData.IAudioFeedHeader header = album.getHeader();
        List<AudioService.Track> tracks = new ArrayList<AudioService.Track>();
        for (int i = 0; i < album.getFeedItemsCount(); i++) {
            IAudioPageData.IAudioFeedItemData track = album.getFeedItem(i);
            // A track without its own image uses the album header's image; the header is read
            // before the loop, so it must be non-null whenever any track lacks an image.
            tracks.add(new AudioService.Track(track.getTitle(), track.getTrackImage() != null ? track.getTrackImage() : header.getImageUrl(), track.getTrackUrl()));
        }
        // With 3 tracks, positions 0 to 2 start playback; any other position skips it but still
        // reaches super.onItemClicked.
        if (position >= 0 && position < tracks.size()) {
            AudioService.play(activity, tracks, position);
        }
        super.onItemClicked(activity, position, addSelectedTab);
    }
}
