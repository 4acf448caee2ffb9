/*
 * Base for list feeds. Both click paths, the standard AdapterView and the TwoWayAdapterView, go
 * through openItem. openItem records the tapped position for that feed, then asks the controller
 * to open the item.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

/**
 * A feed shown as a list: a tap opens the item through the controller.
 */
public abstract class BaseListFragment<F extends IPageData.IPageFeedData, I> extends BaseAdapterFragment<F, I> {

	public BaseListFragment(IFragmentListController<? extends IPageData<F>, F> controller) {
		super(controller);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	protected int getStubId() {
		return R.layout.feed_display_list;
	}

	@Override
	public void setConfiguration(Configuration newConfig) {
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id) {
		openItem(feedIndex, position);
	}

	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id) {
		openItem(feedIndex, position);
	}

	private void openItem(int feedIndex, int position) {
		// A null array or an index outside it, such as -1, skips recording the position, but the
		// controller still opens the item.
		if (mSelectedItemPosition != null && feedIndex >= 0 && feedIndex < mSelectedItemPosition.length) {
			mSelectedItemPosition[feedIndex] = position;
		}
		mController.onItemClicked(getActivity(), position, true);
	}
}
