/*
 * setViewPager builds one tab per page title and takes over the pager's page change listener,
 * forwarding each callback to the listener set with setOnPageChangeListener. onPageSelected
 * updates mCurrent and the tabs' selected state, and onDraw paints the highlight, indicator,
 * dividers and underline from mCurrent. Tabs are built once from the adapter the pager has at that
 * call, and every color stays 0 (transparent) until it is set.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The titles of a ViewPager's pages in a scrolling strip: a tap shows the page, the current page's title
 * is underlined by the indicator.
 */
public class ViewPagerTabStrip extends HorizontalScrollView {

	private final LinearLayout mTabs;
	private final Paint mPaint = new Paint();
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mPageChangeListener;
	private int mDividerColor;
	private int mIndicatorColor;
	private int mTabBackgroundColor;
	private int mUnderlineColor;
	private int mUnderlineHeight;
	private int mCurrent;

	public ViewPagerTabStrip(Context context) {
		this(context, null);
	}

	public ViewPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to at least the strip's width, so the weights spread a short row
		// across it.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; without this nothing below would be painted.
		setWillNotDraw(false);
		mTabs = new LinearLayout(context);
		addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setDividerColor(int color) {
		mDividerColor = color;
		invalidate();
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setTabBackgroundColor(int color) {
		mTabBackgroundColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		mUnderlineColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int height) {
		mUnderlineHeight = height;
		invalidate();
	}

	/**
	 * Read at each callback, so it may be set before or after setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mPageChangeListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		mTabs.removeAllViews();
		if (pager == null) {
			return;
		}
		PagerAdapter adapter = pager.getAdapter();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		// A pager without an adapter gets no tabs.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setTag("clr_tabAndroidBar_item_txt");
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Wrap content with weight 1: any width left over when the row is stretched is shared
			// equally.
			mTabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		// Only records the starting page; tabs are marked selected on later page changes.
		mCurrent = pager.getCurrentItem();
		// Replaces any listener already on the pager, so other listeners must come through
		// setOnPageChangeListener.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageScrolled(position, offset, offsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				mCurrent = position;
				for (int i = 0; i < mTabs.getChildCount(); i++) {
					mTabs.getChildAt(i).setSelected(i == position);
				}
				// Redraws so the highlight and indicator move under the new tab.
				invalidate();
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		// getChildAt gives null when mCurrent is out of range, as with no tabs, and the highlight
		// is skipped.
		View current = mTabs.getChildAt(mCurrent);
		if (current != null) {
			mPaint.setColor(mTabBackgroundColor);
			canvas.drawRect(current.getLeft(), 0, current.getRight(), height, mPaint);
			mPaint.setColor(mIndicatorColor);
			// The indicator is twice the underline height, at least 2 px: underline 3 gives a 6 px
			// band, 0 gives 2 px.
			canvas.drawRect(current.getLeft(), height - 2 * Math.max(1, mUnderlineHeight), current.getRight(), height, mPaint);
		}
		mPaint.setColor(mDividerColor);
		// One divider at the left edge of each tab but the first, over the middle half of the
		// height: 12 to 36 for a height of 48.
		for (int i = 1; i < mTabs.getChildCount(); i++) {
			int x = mTabs.getChildAt(i).getLeft();
			canvas.drawLine(x, height / 4, x, height * 3 / 4, mPaint);
		}
		mPaint.setColor(mUnderlineColor);
		// Painted last, over the bottom of the indicator, across the whole tab row.
		canvas.drawRect(0, height - mUnderlineHeight, mTabs.getWidth(), height, mPaint);
	}
}
