/*
 * Shows one video feed's items in a grid inside a single fragment, built on
 * BaseCollectionFragment. When a row view is created, processNewRowType caches its child views in
 * a VideoViewHolder, and bindRow later fills them with the image, title, optional description,
 * view count, time ago and duration. configureAdapterView picks the column count from orientation
 * and multi-pane mode. bindRow reads that count to choose between a fixed row height and
 * wrap-content. Item clicks pass the position to the controller, which must be a VideoController.
 */
package com.zalnovio.app.pages.video;

import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.BaseCollectionFragment;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;

public class VideoCollectionFragment extends BaseCollectionFragment<IVideoPageData.IVideoFeedData, IVideoPageData.IVideoFeedItemData> {
    /**
     * Set by configureAdapterView and 0 until then; a value of 1 makes bindRow use wrap-content
     * for the row height.
     */
    private int mGridNumOfColumns = 0;

    public VideoCollectionFragment(IVideoController controller) {
        super(controller);
    }

    @Override
    protected boolean shouldHaveOverlay() {
        return true;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Only row type 0 is mapped, paired with two grid-item layouts.
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(0,
                new Pair<Integer, Integer>(R.layout.video_page_grid_item, R.layout.video_page_grid_item_rtl));
        return layouts;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // Runs once per new row view; the holder is stored under VIEW_HOLDER_TAG so bindRow can
        // skip further findViewById calls for these fields.
        VideoViewHolder videoViewHolder = new VideoViewHolder();
        videoViewHolder.videoImage = (ImageView) rowView.findViewById(R.id.image);
        videoViewHolder.title = (TextView) rowView.findViewById(R.id.title);
        videoViewHolder.description = (TextView) rowView.findViewById(R.id.description);
        videoViewHolder.numberOfViews = (TextView) rowView.findViewById(R.id.count);
        videoViewHolder.time = (TextView) rowView.findViewById(R.id.time);
        videoViewHolder.videoDuration = (TextView) rowView.findViewById(R.id.duration);
        videoViewHolder.separator = rowView.findViewById(R.id.separator);
        // The placeholder is set as the background, so the image slot shows it while no image has
        // loaded.
        videoViewHolder.videoImage.setBackgroundDrawable(mVideoImagePlaceholder);
        videoViewHolder.mQuery = new AQuery(rowView);
        rowView.setTag(VIEW_HOLDER_TAG, videoViewHolder);
    }

    @Override
    public void bindRow(View rowView, int rowType, IVideoPageData.IVideoFeedItemData object, int position, ViewGroup viewGroup) {
        VideoViewHolder videoViewHolder = (VideoViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
        CheckedLinearLayout videoListItemRoot = (CheckedLinearLayout) rowView
                .findViewById(R.id.video_list_item_root);
        ViewGroup.LayoutParams videoListItemRootParams = videoListItemRoot
                .getLayoutParams();
        ImageView videoImage = (ImageView) rowView
                .findViewById(R.id.image);
        ViewGroup.LayoutParams videoImageParams = videoImage.getLayoutParams();
        // The image height is always mParamsHeight. The row uses mHeight unless the grid has a
        // single column. Example: portrait without multi-pane gives 1 column, so the row wraps its
        // content.
        int height = mHeight;
        videoImageParams.height = mParamsHeight;
        if (1 == mGridNumOfColumns) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        videoListItemRootParams.height = height;
        // A blank image value skips loading.
        if (!Utils.Strings.isBlankString(object.getVideoImage())) {
            ImageLoader.getInstance().loadImage(videoViewHolder.videoImage, object.getVideoImage(),
                    Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
        }
        setValueIfNotEmpty(videoViewHolder.title, object.getVideoTitle());

        LinearLayout.LayoutParams titleParams = ((LinearLayout.LayoutParams) videoViewHolder.title
                .getLayoutParams());
        // Title weight starts at 1 on every bind, because recycled rows may carry 0 from an
        // earlier item.
        titleParams.weight = 1;

        // Multi-pane shows the description. If one is present, the title weight drops to 0 so the
        // title no longer takes the spare space. Single pane hides the description and adds a 6 dp
        // bottom margin to the title.
        if (mIsMultiPane) {
            titleParams.setMargins(0, 0, 0, 0);
            videoViewHolder.description.setVisibility(View.VISIBLE);
            setValueIfNotEmpty(videoViewHolder.description, object.getVideoDescription());
            if (!Utils.Strings.isBlankString(object.getVideoDescription())) {
                titleParams.weight = 0;
            }

        } else {
            videoViewHolder.description.setVisibility(View.GONE);
            titleParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(6));
        }

        String views = null;
        // A negative count leaves views null and hides the count view; zero still shows a count.
        if (object.getNumberOfViews() >= 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("number", Injector.getInstance().inject(ILocalization.class)
                    .formatNumber(object.getNumberOfViews()));
            views = getFeedTranslatedString("{$HtmlTextYoutubeViewsCount}", params);
        }

        String times = null;
        // A time of 0 means no time text.
        if (object.getVideoTime() != 0) {
            times = Utils.DateTime.toTimeAgo(object.getVideoTime(), getFeedOverrideTranslation());
        }

        // Add separator only for both exist
        if (times != null && views != null) {
            // The bullet goes before the time only when the count text is also present, so a lone
            // time has no leading bullet.
            times = "\u2022 " + times;
        }

        setValueIfNotEmpty(videoViewHolder.numberOfViews, views);
        setValueIfNotEmpty(videoViewHolder.time, times);
        // The separator is hidden only when both the count and the time are missing.
        videoViewHolder.separator.setVisibility(times == null && views == null ? View.GONE
                : View.VISIBLE);

        // The duration text is shown only when the numeric duration is positive.
        String duration = (object.getVideoDurationInt() > 0) ? object.getVideoDuration() : null;
        setValueIfNotEmpty(videoViewHolder.videoDuration, duration);
    }

    /**
     * feedIndex is ignored and the item position is forwarded; the cast requires the controller to
     * be a VideoController, not just an IVideoController.
     */
    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position,
            long id) {
        ((VideoController) mController).onVideoItemSelected(getActivity(), position);
    }

    /**
     * Same handling for clicks coming from a TwoWayAdapterView.
     */
    @Override
    public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view, int position,
            long id) {
        ((VideoController) mController).onVideoItemSelected(getActivity(), position);
    }

    @Override
    protected void configureAdapterView(ViewGroup adapterView, Configuration configuration) {
        super.configureAdapterView(adapterView, configuration);
        TwoWayGridView mGrid = null;
        // Uses the passed view if it is a grid, otherwise looks one up in the fragment's view; if
        // neither is a TwoWayGridView, no padding or columns are set.
        if (adapterView instanceof TwoWayGridView) {
            mGrid = (TwoWayGridView) adapterView;
        } else {
            View adapterViewTemp = getView().findViewById(R.id.adapter_view);
            if (adapterViewTemp instanceof TwoWayGridView) {
                mGrid = (TwoWayGridView) adapterViewTemp;
            }
        }
        if (mGrid != null) {

            int padding = Utils.UI.convertDpToPx(6);
            mGrid.setPadding(padding, 0, padding, 0);
            // Landscape gives 5 columns in multi-pane or 2 otherwise, and portrait gives 3 or 1.
            // Other orientations keep the previous count.
            switch (configuration.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (mIsMultiPane) {
                        mGridNumOfColumns = 5;
                    } else {
                        mGridNumOfColumns = 2;
                    }
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    if (mIsMultiPane) {
                        mGridNumOfColumns = 3;
                    } else {
                        mGridNumOfColumns = 1;
                    }
                default:
                    break;
            }

            mGrid.setNumColumns(mGridNumOfColumns);
        }
    }

    @Override
    public void setConfiguration(Configuration configuration) {
    }

    private static class VideoViewHolder {
        AQuery mQuery;
        ImageView videoImage;
        TextView title;
        TextView description;
        TextView time;
        TextView numberOfViews;
        TextView videoDuration;
        View separator;
    }

    @Override
    protected int getStubId() {
        // Layout that the base class uses for this fragment's adapter view.
        return R.layout.feed_display_grid;
    }
}
