/*
 * Video version of the multi-pane collection, where each list row is one video feed. The row's
 * header shows the feed's title, its item count and a show-all button, above a grid of that feed's
 * videos. setFeedAdapter gives each new row an AdapterController with this fragment as its data
 * source, so the processNewRowType and bindRow here build and fill each video cell. The show-all
 * button and item clicks both turn a row position into a page-data index through mPositions before
 * making that feed active on the controller.
 */
package com.zalnovio.app.pages.video;

import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;

public class VideoCollectionMultiPaneFragment extends
        CollectionMultiPaneFragment<IVideoPageData.IVideoFeedData, IVideoPageData.IVideoFeedItemData> {

    public VideoCollectionMultiPaneFragment(IVideoController controller) {
        super(controller);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setFeedHeader(View collectionHeader, IVideoPageData.IVideoFeedData feed, final int position) {
        // A new header holder is made and its views are looked up on every bind instead of being
        // cached.
        VideoFeedHeader videoHeader = new VideoFeedHeader();

        videoHeader.videoFeedTitle = (TextView) collectionHeader.findViewById(R.id.video_feed_title);
        videoHeader.videoFeedVideosNumber = (TextView) collectionHeader
                .findViewById(R.id.video_feed_videos_number);
        videoHeader.videoFeedSeeMore = (TextView) collectionHeader
                .findViewById(R.id.see_more_button_text);
        setValueIfNotEmpty(videoHeader.videoFeedTitle, feed.getTitle());

        // The formatted item count is passed as "number" to both the count text and the show-all
        // text.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("number", Injector.getInstance().inject(ILocalization.class)
                .formatNumber(feed.getFeedItemsCount()));
        setValueIfNotEmpty(
                videoHeader.videoFeedVideosNumber,
                Injector.getInstance()
                        .inject(ILocalization.class)
                        .getTranslatedString("{$HtmlTextVideoChannelItemsCount}",
                                feed.getCustomTranslation(), params));
        // Set directly, so the show-all text stays visible even when the translation is blank.
        videoHeader.videoFeedSeeMore.setText(Injector.getInstance().inject(ILocalization.class)
                .getTranslatedString("{$HtmlTextVideoShowAllChannelItems}",
                        feed.getCustomTranslation(), params));
        // The listener is replaced on each bind, so it captures the row position currently shown.
        videoHeader.videoFeedSeeMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Converts the row position to the page-data index at click time. Example: with
                // mPositions [0, 2, 5], tapping show-all on row 2 activates feed 5.
                mController.setActiveFeed(mPositions.get(position));
                ((IVideoController) mController).onVideoFeedSelected(getActivity(),
                        mPositions.get(position));
            }
        });

    }

    @Override
    public void setFeedAdapter(CollectionMultiPaneFragment<IVideoPageData.IVideoFeedData, IVideoPageData.IVideoFeedItemData>.CollectionMultiPaneViewHolder holder,
            LayoutInflater from, ViewFlipper emptyContainer, TwoWayGridView feedGridView) {
        // The grid comes from holder.feedGridView, which getView sets to the same grid it passes
        // as feedGridView.
        holder.feedsAdapter = new AdapterController<IVideoPageData.IVideoFeedData, IVideoPageData.IVideoFeedItemData>(from,
                holder.feedGridView, emptyContainer, this, false);
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Only row type 0 is mapped, to the tablet grid-item layouts.
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(
                0,
                new Pair<Integer, Integer>(R.layout.video_page_grid_item_tablet,
                        R.layout.video_page_grid_item_tablet_rtl));
        return layouts;
    }

    @Override
    public void processNewRowType(View view, int type) {
        // Unlike the single-pane fragment, no description view is looked up and no placeholder
        // background is set.
        VideoViewHolder videoViewHolder = new VideoViewHolder();
        videoViewHolder.videoImage = (ImageView) view.findViewById(R.id.image);
        videoViewHolder.title = (TextView) view.findViewById(R.id.title);
        videoViewHolder.numberOfViews = (TextView) view.findViewById(R.id.count);
        videoViewHolder.time = (TextView) view.findViewById(R.id.time);
        videoViewHolder.videoDuration = (TextView) view.findViewById(R.id.duration);
        videoViewHolder.separator = view.findViewById(R.id.separator);
        videoViewHolder.mQuery = new AQuery(view);
        view.setTag(VIEW_HOLDER_TAG, videoViewHolder);
    }

    @Override
    public void bindRow(View view, int type, IVideoPageData.IVideoFeedItemData object, int position,
            ViewGroup parent) {
        VideoViewHolder videoViewHolder = (VideoViewHolder) view.getTag(VIEW_HOLDER_TAG);

        if (!Utils.Strings.isBlankString(object.getVideoImage())) {
            ImageLoader.getInstance().loadImage(videoViewHolder.videoImage, object.getVideoImage(),
                    Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
        }

        setValueIfNotEmpty(videoViewHolder.title, object.getVideoTitle());

        ILocalization lm = Injector.getInstance().inject(ILocalization.class);
        String views = null;
        // Same rules as the single-pane rows: a negative count gives no count text and a zero time
        // gives no time text. Both texts use the active feed's translation, not this row's feed.
        if (object.getNumberOfViews() >= 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("number", lm.formatNumber(object.getNumberOfViews()));
            views = lm.getTranslatedString("{$HtmlTextYoutubeViewsCount}",
                    getFeedOverrideTranslation(), params);
        }
        String times = null;
        if (object.getVideoTime() != 0) {
            times = Utils.DateTime.toTimeAgo(object.getVideoTime(), getFeedOverrideTranslation());
        }

        // Add separator only for both exist
        if (times != null && views != null) {
            times = "\u2022 " + times;
        }

        setValueIfNotEmpty(videoViewHolder.numberOfViews, views);
        setValueIfNotEmpty(videoViewHolder.time, times);

        String duration = (object.getVideoDurationInt() > 0) ? object.getVideoDuration() : null;
        setValueIfNotEmpty(videoViewHolder.videoDuration, duration);
    }

    @Override
    public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view,
            int position, long id) {
        // feedIndex is treated as the list row and mapped through mPositions to make that feed
        // active; position is the item's place within that feed's grid.
        mController.setActiveFeed(mPositions.get(feedIndex));
        ((IVideoController) mController).onVideoItemSelected(getActivity(), position);
    }

    /**
     * Views of one row header, found again on each setFeedHeader call.
     */
    private static class VideoFeedHeader {
        TextView videoFeedTitle;
        TextView videoFeedVideosNumber;
        TextView videoFeedSeeMore;
    }

    /**
     * Views of one video cell, stored under VIEW_HOLDER_TAG by processNewRowType.
     */
    protected static class VideoViewHolder {
        AQuery mQuery;
        ImageView videoImage;
        TextView title;
        TextView time;
        TextView numberOfViews;
        TextView videoDuration;
        View separator;
    }

}
