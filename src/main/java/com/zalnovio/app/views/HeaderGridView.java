/*
 * Headers are held as HeaderInfo records, each view wrapped in a FullWidthLayout so it spans the
 * grid's content width. setAdapter wraps the caller's adapter in a HeaderAdapter only if headers
 * exist at that moment, so headers must be added first. The wrapper's position arithmetic depends
 * on mNumColumns. setNumColumns and every measure pass keep it in step with the grid and send a
 * data change when it moves.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above its cells, each header as wide as the grid. The adapter it shows
 * wraps the given one: each header takes a whole row (the header, then blank cells), so the given
 * adapter's cells start at header count x columns. Like a ListView's, it counts as empty while the given
 * adapter is.
 */
public class HeaderGridView extends GridView {

	private final List<HeaderInfo> mHeaders = new ArrayList<HeaderInfo>();
	/**
	 * Column count used for the header arithmetic; it stays 1 until the grid reports a positive
	 * count.
	 */
	private int mNumColumns = 1;

	private static class HeaderInfo {
		ViewGroup mContainer;
		Object mData;
		boolean mSelectable;
	}

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View view, Object data, boolean isSelectable) {
		HeaderInfo header = new HeaderInfo();
		header.mContainer = new FullWidthLayout(getContext());
		header.mContainer.addView(view);
		header.mData = data;
		header.mSelectable = isSelectable;
		mHeaders.add(header);
		// A header added after wrapping is announced so the grid recounts its cells.
		if (getAdapter() instanceof HeaderAdapter) {
			((HeaderAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(mHeaders.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		setColumns(numColumns);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The grid may settle its column count only while measuring (for example with auto-fit),
		// so the count is read again after every measure.
		setColumns(getNumColumns());
	}

	private void setColumns(int numColumns) {
		// Non-positive counts, such as the auto-fit constant before measuring, are ignored.
		if (numColumns > 0 && numColumns != mNumColumns) {
			mNumColumns = numColumns;
			if (getAdapter() instanceof HeaderAdapter) {
				((HeaderAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/** A header's frame: as wide as the grid's content, whatever the column it sits in. */
	private class FullWidthLayout extends FrameLayout {

		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The header takes the grid's measured width less its padding, ignoring the column
			// width offered, while keeping the grid's measure mode.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
		}
	}

	private class HeaderAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;
		private final DataSetObservable mObservable = new DataSetObservable();

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		void notifyDataSetChanged() {
			mObservable.notifyChanged();
		}

		private int headerCells() {
			// Each header fills a whole row. With 2 headers on 3 columns, cells 0 to 5 are header
			// cells: header 0 is at cell 0, header 1 at cell 3, and wrapped position 0 at cell 6.
			return mHeaders.size() * mNumColumns;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerCells()) {
				// Only the cell that holds the header itself can be enabled, and only if the
				// header was added as selectable; its blank cells never are.
				return position % mNumColumns == 0 && mHeaders.get(position / mNumColumns).mSelectable;
			}
			return mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public Object getItem(int position) {
			if (position < headerCells()) {
				return position % mNumColumns == 0 ? mHeaders.get(position / mNumColumns).mData : null;
			}
			return mAdapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return mAdapter.getView(position - headerCells(), convertView, parent);
			}
			ViewGroup header = mHeaders.get(position / mNumColumns).mContainer;
			if (position % mNumColumns == 0) {
				return header;
			}
			// The other cells of a header row are invisible views given the header's current
			// height, so the row is as tall as the header.
			View blank = convertView != null ? convertView : new View(parent.getContext());
			blank.setVisibility(View.INVISIBLE);
			blank.setMinimumHeight(header.getHeight());
			return blank;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCells()) {
				// Blank cells get a type one past the wrapped adapter's last, which is why
				// getViewTypeCount adds one. Header cells use the header/footer type.
				return position % mNumColumns == 0 ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getViewTypeCount();
			}
			return mAdapter.getItemViewType(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount() + 1;
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The observer is registered on both, so header and column changes sent through
			// mObservable and changes in the wrapped data both reach the grid.
			mObservable.registerObserver(observer);
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mObservable.unregisterObserver(observer);
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
