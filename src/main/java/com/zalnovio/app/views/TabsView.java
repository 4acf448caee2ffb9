/*
 * setTabs rebuilds one equal-width TextView per title, clears the selection and hides the row when
 * there are fewer than two titles. selectTab marks exactly one child selected and tells the
 * listener only when the position actually changes, so a click on the current tab is silent.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

/**
 * A row of tabs, one per feed title; the selected tab is marked selected.
 */
public class TabsView extends LinearLayout {

	public interface OnTabChangedListener {
		void onTabChanged(int position);
	}

	private OnTabChangedListener mListener;
	/**
	 * -1 means no tab is selected, so the first selectTab after setTabs always counts as a change.
	 */
	private int mSelected = -1;

	public TabsView(Context context) {
		this(context, null);
	}

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		mListener = listener;
	}

	public void setTabs(List<String> titles, boolean isRtl) {
		removeAllViews();
		mSelected = -1;
		setLayoutDirection(isRtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < titles.size(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(titles.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setTag("clr_tabAndroidBar_item_bg clr_tabAndroidBar_item_txt");
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(position, true);
				}
			});
			// Width 0 with weight 1 shares the row's width equally among all tabs.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		LayoutApplier.getInstance().applyColors(this);
		setVisibility(titles.size() > 1 ? VISIBLE : GONE);
	}

	public void selectTab(int position, boolean notifyListener) {
		// Out-of-range positions are ignored, including every position after setTabs with an empty
		// list.
		if (position < 0 || position >= getChildCount()) {
			return;
		}
		boolean changed = position != mSelected;
		mSelected = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		// With notifyListener false the selection moves silently, as when following a change made
		// elsewhere.
		if (changed && notifyListener && mListener != null) {
			mListener.onTabChanged(position);
		}
	}
}
