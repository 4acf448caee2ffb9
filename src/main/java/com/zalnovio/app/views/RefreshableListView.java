/*
 * Each constructor runs init. init computes a static pull-area height once, then inflates the
 * layouts named by the headerView and footerView attributes and adds them to the list as
 * non-selectable header and footer views.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zalnovio.app.R;

/**
 * A ListView that adds an optional header and footer view,
 * given by the headerView and footerView attributes.
 */
public class RefreshableListView extends ListView {

	private boolean STATE_REFRESH_ENABLED;
	private float startY;
	/**
	 * Height in pixels of the pull area.
	 */
	private static int REFRESH_PULL_AREA = -1;

	public RefreshableListView(Context context) {
		super(context, null);
		init(context, null);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context, attrs);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (REFRESH_PULL_AREA == -1) {
			int DefaultRefreshPullArea = 150;
			//Convert DP to Pixels :
	        REFRESH_PULL_AREA = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DefaultRefreshPullArea, context.getResources().getDisplayMetrics());
		}
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RefreshableListView);
		// -1 means the attribute is absent, and that view is then skipped.
		int headerRes = attributes.getResourceId(R.styleable.RefreshableListView_headerView, -1);
		int footerRes = attributes.getResourceId(R.styleable.RefreshableListView_footerView, -1);

		if (headerRes != -1) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View header = inflater.inflate(headerRes, null);
			// Passing false for isSelectable keeps the header from acting as a selectable list
			// item.
			addHeaderView(header, null, false);
		}

		if (footerRes != -1) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footer = inflater.inflate(footerRes, null);
			//disable click on footer item
			footer.setOnClickListener(null);
			addFooterView(footer, null, false);
		}

		// Recycled once both resource ids have been read.
		attributes.recycle();
	}
}
