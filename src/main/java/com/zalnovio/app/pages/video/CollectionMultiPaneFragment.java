/*
 * Shows several feeds of a page as a vertical list, where each row has a header above a horizontal
 * grid of that feed's items. onCreateView asks each feed in the controller's page data for its
 * initial items. A feed that answers with a non-empty list gets a row, placed so the shown feeds
 * keep their page-data order, and mPositions records its page-data index at the same row position.
 * Subclasses build each row's grid adapter in setFeedAdapter and fill its header in setFeedHeader.
 * Orientation sets how many grid rows a list row shows, and getView applies that value on every
 * bind.
 */
package com.zalnovio.app.pages.video;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public abstract class CollectionMultiPaneFragment<F extends IPageData.IPageFeedData, T> extends ConduitFragment implements AdapterController.AdapterDataSource<F, T> {
    /**
     * Key for View.setTag, used both for list-row holders here and for grid-cell holders in
     * subclasses.
     */
    protected static final int VIEW_HOLDER_TAG = R.id.view_holder;
    /**
     * Page-data indices of the feeds that have a row, in row order, so mPositions.get(row) gives
     * the feed's index in the controller's page data.
     */
    protected LinkedList<Integer> mPositions;
    private CollectionFeedsAdapter mCollectionAdapter;
    IFragmentListController<? extends IPageData<F>, F> mController;
    /**
     * Read once at construction and used to pick the header layout when a row is first inflated.
     */
    private boolean mIsRtl;

    public CollectionMultiPaneFragment(IFragmentListController<? extends IPageData<F>, F> controller) {
        super();
        mController = controller;
        mPositions = new LinkedList<Integer>();
        mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.collection_list_layout, container, false);
        // The adapter is recreated with each view, so rows from an earlier view are not carried
        // over; getView inflates its own layout and ignores the simple_list_item_1 id passed here.
        mCollectionAdapter = new CollectionFeedsAdapter(getActivity(), android.R.layout.simple_list_item_1);
        ListView listView = (ListView) root.findViewById(android.R.id.list);
        listView.setAdapter(mCollectionAdapter);
        // Every feed is asked, but a feed only gets a row if its callback later delivers items.
        for (int i = 0; i < mController.getIPageData().getNumberOfContents(); i++) {
            // Copied into a final local so the callback can use this loop's page-data index.
            final int index = i;
            final F feed = mController.getIPageData().getContent(i);
            feed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Object, T>() {
                @Override
                public void getFeedItemsResult(Object pageFeedHeaderData, List<T> feedItemsList, boolean hasMore, boolean success) {
                    // A null or empty list adds no row, and hasMore and success are ignored.
                    if ((null != feedItemsList) && (feedItemsList.size() > 0)) {

                        // Keep the shown feeds ordered by their original index
                        int positionToInsert = 0;
                        // Finds the first row whose stored index is not below this one. Example:
                        // with mPositions [0, 3, 5] and index 4, the scan passes 0 and 3 and stops
                        // at row 2, giving [0, 3, 4, 5]. The same index arriving twice would be
                        // inserted again, before its earlier entry.
                        while (positionToInsert < mPositions.size()) {
                            if (index > mPositions.get(positionToInsert)) {
                                positionToInsert++;
                            } else {
                                break;
                            }
                        }

                        // mPositions and the adapter must be changed at the same position so row n
                        // and mPositions.get(n) stay in step.
                        mPositions.add(positionToInsert, index);
                        mCollectionAdapter.insert(feed, positionToInsert);
                    }
                }
            });
        }
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the current orientation once the view exists; onConfigurationChanged needs
        // mCollectionAdapter, which onCreateView has already created.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied so the next onCreateView starts with no positions while it rebuilds the adapter.
        mPositions.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the configuration from resources instead of using newConfig.
        Configuration configuration = getResources().getConfiguration();
        // Landscape gives one grid row per list row and portrait gives two. Any other orientation
        // keeps the previous value, which starts at 0.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mCollectionAdapter.mRowNumbers = 1;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mCollectionAdapter.mRowNumbers = 2;
            default:
                break;
        }
    }

    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View v, int position, long id) {
    }

    @Override
    public void openFirstIfNotSelected(int feedIndex, AdapterView castedAdapter) {
    }

    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<F> getDataHandler() {
        return null;
    }

    /**
     * Shows the view and sets its text for a non-blank value, returning the view. A blank value
     * hides it with GONE and returns null, and a null view also returns null. Only TextView
     * instances receive text.
     */
    protected View setValueIfNotEmpty(View textView, String value) {
        if (null != textView) {
            if (!Utils.Strings.isBlankString(value)) {
                textView.setVisibility(View.VISIBLE);
                if (textView instanceof TextView) {
                    ((TextView) textView).setText(value);
                }
                return textView;
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        return null;
    }

    /**
     * Custom translation of the controller's active feed, or null when there is no controller or
     * no active feed.
     */
    protected JSONObject getFeedOverrideTranslation() {
        return mController != null && mController.getActiveFeed() != null ? mController.getActiveFeed().getCustomTranslation() : null;
    }

    @Override
    public boolean shouldSendItemViewUsage() {
        return true;
    }

    @Override
    public void onDataFinishedLoading() {
    }

    @Override
    public int getRowType(T object, int position) {
        return 0;
    }

    @Override
    public boolean isRowEnabled(int rowType) {
        return true;
    }

    @Override
    public View getLoadingView(LayoutInflater inflater, ViewGroup container) {
        return AdapterController.createDefaultLoadingView(inflater, container);
    }

    @Override
    public View getListLoadingView(LayoutInflater inflater, ViewGroup container) {
        return AdapterController.createDefaultLoadingView(inflater, container);
    }

    @Override
    public View getRetryView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public boolean shouldHaveEmptyViews() {
        return true;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        return null;
    }

    /**
     * Must set holder.feedsAdapter, because getView calls displayFeed on it for every bound row.
     */
    public abstract void setFeedAdapter(CollectionMultiPaneViewHolder holder, LayoutInflater from, ViewFlipper emptyContainer, TwoWayGridView feedGridView);

    /**
     * position is the list row position, not the page-data index; mPositions converts between
     * them.
     */
    public abstract void setFeedHeader(View collectionHeader, F feeds, int position);

    @Override
    public int getHeaderType(F feed) {
        return -1;
    }

    @Override
    public boolean bindHeaderView(View header, F object, int headerType) {
        return false;
    }

    private class CollectionFeedsAdapter extends ArrayAdapter<F> {

        /**
         * Written by the outer onConfigurationChanged and read on every getView.
         */
        private int mRowNumbers;

        public CollectionFeedsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Used only for a newly inflated row; a recycled row replaces it with the holder saved
            // in its tag.
            CollectionMultiPaneViewHolder collectionHolder = new CollectionMultiPaneViewHolder();
            F feedData = getItem(position);
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.collection_feeds_list_item, null);
                ViewStub stub = (ViewStub) view.findViewById(R.id.collection_header_stub);
                collectionHolder.collectionHeaderStub = stub;
                collectionHolder.feedGridView = (TwoWayGridView) view.findViewById(R.id.grid_view_feed_collection);
                ViewFlipper emptyContainer = (ViewFlipper) view.findViewById(R.id.empty_flipper);
                // Called once per inflated row, so recycled rows keep their AdapterController and
                // only get a new feed through displayFeed.
                setFeedAdapter(collectionHolder, LayoutInflater.from(view.getContext()), emptyContainer, collectionHolder.feedGridView);
                int headerLayoutId = mIsRtl ? R.layout.video_collection_header_rtl : R.layout.video_collection_header;
                collectionHolder.collectionHeaderStub.setLayoutResource(headerLayoutId);
                // A ViewStub can be inflated once, so the header is kept in the holder and reused
                // when the row is recycled.
                collectionHolder.collectionHeader = collectionHolder.collectionHeaderStub.inflate();

                LayoutApplier.getInstance().applyColors(view);

                view.setTag(VIEW_HOLDER_TAG, collectionHolder);
            } else {
                collectionHolder = (CollectionMultiPaneViewHolder) view.getTag(VIEW_HOLDER_TAG);
            }
            // Row count and height are set on each bind so rows pick up a changed orientation.
            // Example: portrait gives 2 rows, so the grid is 214 dp times 2, 428 dp, converted to
            // pixels.
            collectionHolder.feedGridView.setNumRows(mRowNumbers);
            collectionHolder.feedGridView.getLayoutParams().height = Utils.UI.convertDpToPx(214) * mRowNumbers;
            // A null item leaves the row's previous feed and header content as they were.
            if (null != feedData) {
                collectionHolder.feedsAdapter.displayFeed(feedData, position);
                setFeedHeader(collectionHolder.collectionHeader, feedData, position);
            }
            return view;
        }
    }

    /**
     * Views of one list row, kept in its tag under VIEW_HOLDER_TAG.
     */
    protected class CollectionMultiPaneViewHolder {
        ViewStub collectionHeaderStub;
        View collectionHeader;
        TwoWayGridView feedGridView;
        AdapterController<F, T> feedsAdapter;
    }
}
