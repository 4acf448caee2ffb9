/*
 * Holds both a GridView and a HorizontalScrollView of row LinearLayouts, and shows one of them
 * according to the direction set for the current orientation. The same adapter feeds both: the
 * GridView takes it directly, while layoutItems rebuilds every row view of the strip whenever the
 * data, the row count or the direction changes. Item clicks from either path go through
 * performItemClick. Visibility of the two children is set only in applyDirection, while
 * isHorizontal reads the configuration at each call.
 */
package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.zalnovio.app.R;

/**
 * Small replacement for the two-way-gridview library's grid (jess-anders/two-way-gridview, which no
 * registry serves): vertical, it is a GridView of numColumns columns; horizontal, numRows rows that
 * scroll sideways. The direction is set apart for portrait and landscape (in code, or by the layout's
 * scrollDirectionPortrait and scrollDirectionLandscape).
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	public static final int SCROLL_VERTICAL = 0;
	public static final int SCROLL_HORIZONTAL = 1;

	/**
	 * In vertical mode the grid draws the items and also owns the saved scroll state.
	 */
	private final GridView mGrid;
	private final HorizontalScrollView mStrip;
	private final LinearLayout mRows;
	private ListAdapter mAdapter;
	private int mNumColumns = 1;
	private int mNumRows = 1;
	private int mScrollDirectionPortrait = SCROLL_VERTICAL;
	private int mScrollDirectionLandscape = SCROLL_VERTICAL;
	/**
	 * One observer instance, so setAdapter can unregister it from the previous adapter.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			layoutItems();
		}

		@Override
		public void onInvalidated() {
			layoutItems();
		}
	};

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads both directions from the layout's attributes, each defaulting to vertical.
		TypedArray directions = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGridView);
		mScrollDirectionPortrait = directions.getInt(R.styleable.TwoWayGridView_scrollDirectionPortrait, SCROLL_VERTICAL);
		mScrollDirectionLandscape = directions.getInt(R.styleable.TwoWayGridView_scrollDirectionLandscape, SCROLL_VERTICAL);
		directions.recycle();
		mGrid = new GridView(context);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				performItemClick(view, position, id);
			}
		});
		addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mStrip = new HorizontalScrollView(context);
		mRows = new LinearLayout(context);
		mRows.setOrientation(LinearLayout.VERTICAL);
		mStrip.addView(mRows);
		addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Must run after both children exist, since it sets their visibility.
		applyDirection();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mGrid.setAdapter(adapter);
		layoutItems();
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		// Only the vertical grid uses the column count; the strip uses mNumRows.
		mGrid.setNumColumns(numColumns);
	}

	public void setNumRows(int numRows) {
		// Clamped so at least one row exists: 0 or a negative count becomes 1.
		mNumRows = Math.max(1, numRows);
		layoutItems();
	}

	public void setScrollDirectionPortrait(int direction) {
		mScrollDirectionPortrait = direction;
		applyDirection();
	}

	public void setScrollDirectionLandscape(int direction) {
		mScrollDirectionLandscape = direction;
		applyDirection();
	}

	public int getFirstVisiblePosition() {
		// The strip keeps no scroll position, so horizontal mode always reports 0.
		return isHorizontal() ? 0 : mGrid.getFirstVisiblePosition();
	}

	public void setSelection(int position) {
		// Only the GridView is told; the strip is not scrolled.
		mGrid.setSelection(position);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// View requires super to run here, or saving throws; its result is dropped and the grid's
		// state is returned instead.
		super.onSaveInstanceState();
		return mGrid.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// EMPTY_STATE satisfies View's check on the type of state it restores, while the grid's
		// own state goes to the grid.
		super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
		mGrid.onRestoreInstanceState(state);
	}

	private boolean isHorizontal() {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Chooses the landscape or portrait setting from the current configuration.
		return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) == SCROLL_HORIZONTAL;
	}

	private void applyDirection() {
		mGrid.setVisibility(isHorizontal() ? GONE : VISIBLE);
		mStrip.setVisibility(isHorizontal() ? VISIBLE : GONE);
		layoutItems();
	}

	/** Horizontal grids lay out every item, row after row, column by column. */
	private void layoutItems() {
		// The empty view is updated in both modes; the strip is rebuilt only when horizontal.
		updateEmptyStatus();
		if (!isHorizontal()) {
			return;
		}
		mRows.removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int row = 0; row < mNumRows; row++) {
			LinearLayout rowLayout = new LinearLayout(getContext());
			mRows.addView(rowLayout);
			// Deals items round-robin: 7 items over 3 rows puts 0, 3, 6 in row 0, then 1, 4 and 2,
			// 5, so positions run down each column and then across.
			for (int position = row; position < count; position += mNumRows) {
				final int itemPosition = position;
				// No convert view is passed, so every item view is made fresh on each rebuild.
				final View item = mAdapter.getView(position, null, rowLayout);
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Takes the id from the adapter, as the GridView's click path does.
						performItemClick(item, itemPosition, mAdapter.getItemId(itemPosition));
					}
				});
				rowLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
