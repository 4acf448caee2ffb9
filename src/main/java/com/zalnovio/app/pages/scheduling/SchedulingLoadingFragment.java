/*
 * Loads the scheduling page's first content entry as a feed and reports the result to the waiting
 * listener. While the refresh runs, an empty view is shown. If the page has no feed, a "no items"
 * view appears right away.
 */
package com.zalnovio.app.pages.scheduling;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

import java.util.List;

import org.json.JSONObject;

public class SchedulingLoadingFragment extends LoadingFragment {

    public SchedulingLoadingFragment(IController controller, ILoadingWait listener) {
        super(controller, listener);
    }

    /**
     * The returned view depends on pageData: a feed starts a refresh behind an empty placeholder,
     * and anything else falls through to the no-results view.
     */
    protected View loadCMSData(IPageData pageData, LayoutInflater inflater, ViewGroup container) {
        View view = null;
        JSONObject customTranslation = null;
        if (pageData != null) { 
            final IPageData.IPageContent feed = pageData.getContent(0);
            // The page-level translation is the default. It is replaced by the feed's own
            // translation only when the first content is a feed.
            customTranslation = pageData.getCustomTranslation();
            if (feed != null && feed instanceof IPageData.IPageFeedData) {
                customTranslation = ((IPageData.IPageFeedData) feed).getCustomTranslation();
                view = inflater.inflate(R.layout.page_empty_view, container, false);
                ((IPageData.IPageFeedData) feed).refreshFeedItems(new IPageData.IPageFeedData.IPageFeedCallback() {

                    @Override
                    public void getFeedItemsResult(Object pageFeedHeaderData, List feedItemsList, boolean isGetMore,
                            boolean result) {
                        FragmentActivity activity = getActivity();
                        // The refresh callback can arrive after the fragment has been detached.
                        // Skipping it then keeps the listener from getting a missing activity.
                        if (isAttached && activity != null) {

                            activity.getSupportFragmentManager().beginTransaction().remove(SchedulingLoadingFragment.this);
                            // The listener receives the refreshed feed and the result flag.
                            // SchedulingController uses the item count to choose the list or the
                            // preferences screen.
                            mListener.dataFinishedLoading(activity, (IPageData.IPageFeedData) feed, result);
                        }
                    }
                });

            }
        }
        // The view is still null when pageData is null or its first content is not a feed. In that
        // case no refresh is started and no listener call is made.
        if (view == null) {
            View noResult = inflater.inflate(R.layout.event_no_results, container, false);
            AQuery aq = new AQuery(noResult);
            // The title uses the page-level custom translation, or null when pageData was null.
            aq.id(R.id.title).text(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextNoItemsTitle}", customTranslation, null));
            aq.id(R.id.icon).gone();
            view = noResult;

        }
        LayoutApplier.getInstance().applyColors(view);
        return view;
    }

}
