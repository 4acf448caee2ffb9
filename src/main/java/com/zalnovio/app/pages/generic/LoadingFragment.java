/*
 * Waits on the page's first content. If that content is a feed, shows an empty view, refreshes the
 * feed and passes the outcome to the listener. Otherwise shows a translated "no items" message.
 * onAttach sets isAttached and onDetach clears it, so a refresh result that arrives after
 * detaching is dropped.
 */
package com.zalnovio.app.pages.generic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * Shows the loading view while the page's first feed loads, then tells the listener, which shows the page.
 */
public class LoadingFragment extends ConduitFragment {

	protected boolean isAttached = false;
	protected final IController mController;
	protected final ILoadingWait mListener;

	public LoadingFragment(IController controller, ILoadingWait listener) {
		mController = controller;
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return loadCMSData(mController.getIPageData(), inflater, container);
	}

	protected View loadCMSData(IPageData pageData, LayoutInflater inflater, ViewGroup container) {
		View view;
		// Null page data gives a null feed, and instanceof is false on null, so both a missing
		// page and a first content that is not a feed go to the no-results branch.
		final IPageData.IPageContent feed = pageData == null ? null : pageData.getContent(0);
		if (feed instanceof IPageData.IPageFeedData) {
			view = inflater.inflate(R.layout.page_empty_view, container, false);
			((IPageData.IPageFeedData) feed).refreshFeedItems(new IPageData.IPageFeedData.IPageFeedCallback() {
				@Override
				public void getFeedItemsResult(Object header, List feedItems, boolean isNextPageAvailable, boolean result) {
					FragmentActivity activity = getActivity();
					// The refresh can finish after the fragment has left its activity; in that
					// case neither check passes and the listener is not called.
					if (isAttached && activity != null) {
						mListener.dataFinishedLoading(activity, (IPageData.IPageFeedData) feed, result);
					}
				}
			});
		} else {
			view = inflater.inflate(R.layout.event_no_results, container, false);
			AQuery aq = new AQuery(view);
			// Uses the page's custom translations when page data exists, and null otherwise.
			aq.id(R.id.title).text(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextNoItemsTitle}",
					pageData == null ? null : pageData.getCustomTranslation(), null));
			aq.id(R.id.icon).gone();
		}
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// Set before super.onAttach, so the flag is already true while the attach runs.
		isAttached = true;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		isAttached = false;
		super.onDetach();
	}
}
