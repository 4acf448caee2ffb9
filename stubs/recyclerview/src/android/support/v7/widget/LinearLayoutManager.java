/*
 * Stand-in for the support library's LinearLayoutManager (com.android.support:recyclerview-v7, which no
 * registry here serves), with the members the app calls: the items one after another, vertically or
 * horizontally, from the first item in view at its offset; the list never scrolls past its first or last
 * item. A wrap_content RecyclerView takes the size of its items.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = VERTICAL;
	private int mFirstPosition;
	private int mFirstOffset;
	private int mPendingPosition = RecyclerView.NO_POSITION;
	private int mPendingOffset;
	private final List<RecyclerView.ViewHolder> mMeasured = new java.util.ArrayList<RecyclerView.ViewHolder>();

	public LinearLayoutManager(Context context) {
	}

	public void setOrientation(int orientation) {
		if (orientation != mOrientation) {
			mOrientation = orientation;
			if (mRecyclerView != null) {
				mRecyclerView.requestLayout();
			}
		}
	}

	public void scrollToPositionWithOffset(int position, int offset) {
		mPendingPosition = position;
		mPendingOffset = offset;
		if (mRecyclerView != null) {
			mRecyclerView.requestLayout();
		}
	}

	public int findFirstVisibleItemPosition() {
		List<RecyclerView.ViewHolder> attached = attached();
		for (RecyclerView.ViewHolder holder : attached) {
			if (end(holder.itemView) > 0) {
				return holder.mPosition;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public int findLastVisibleItemPosition() {
		List<RecyclerView.ViewHolder> attached = attached();
		for (int i = attached.size() - 1; i >= 0; i--) {
			if (start(attached.get(i).itemView) < space()) {
				return attached.get(i).mPosition;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public View findViewByPosition(int position) {
		for (RecyclerView.ViewHolder holder : attached()) {
			if (holder.mPosition == position) {
				return holder.itemView;
			}
		}
		return null;
	}

	@Override
	boolean canScrollHorizontally() {
		return mOrientation == HORIZONTAL;
	}

	private List<RecyclerView.ViewHolder> attached() {
		return mRecyclerView.attached();
	}

	private boolean vertical() {
		return mOrientation == VERTICAL;
	}

	/** The room for items along the orientation, inside the padding. */
	private int space() {
		RecyclerView rv = mRecyclerView;
		return vertical() ? rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom()
				: rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
	}

	private int start(View view) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return vertical() ? view.getTop() - lp.topMargin - mRecyclerView.getPaddingTop()
				: view.getLeft() - lp.leftMargin - mRecyclerView.getPaddingLeft();
	}

	private int end(View view) {
		return start(view) + extent(view);
	}

	private int extent(View view) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return vertical() ? view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
				: view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
	}

	private int cross(View view) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return vertical() ? view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
				: view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	}

	/** Measures an item: the cross side is the list's (crossSpec), the side along the orientation is free. */
	private void measureItem(View view, int crossSpec) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		if (vertical()) {
			view.measure(ViewGroup.getChildMeasureSpec(crossSpec, lp.leftMargin + lp.rightMargin, lp.width),
					ViewGroup.getChildMeasureSpec(free, lp.topMargin + lp.bottomMargin, lp.height));
		} else {
			view.measure(ViewGroup.getChildMeasureSpec(free, lp.leftMargin + lp.rightMargin, lp.width),
					ViewGroup.getChildMeasureSpec(crossSpec, lp.topMargin + lp.bottomMargin, lp.height));
		}
	}

	private int crossSpec() {
		RecyclerView rv = mRecyclerView;
		int size = vertical() ? rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight()
				: rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom();
		return View.MeasureSpec.makeMeasureSpec(Math.max(0, size), View.MeasureSpec.EXACTLY);
	}

	/** The extent of the item at the position, measured through a holder of its own that goes back to the scrap after the pass. */
	private int itemExtent(int position, int crossSpec) {
		RecyclerView.ViewHolder holder = mRecyclerView.bindHolder(position);
		measureItem(holder.itemView, crossSpec);
		mMeasured.add(holder);
		return extent(holder.itemView);
	}

	private void scrapMeasured() {
		for (RecyclerView.ViewHolder holder : mMeasured) {
			mRecyclerView.scrap(holder);
		}
		mMeasured.clear();
	}

	@Override
	int[] measure(int widthSpec, int heightSpec) {
		RecyclerView rv = mRecyclerView;
		int alongSpec = vertical() ? heightSpec : widthSpec;
		int crossSpecOfList = vertical() ? widthSpec : heightSpec;
		int alongPadding = vertical() ? rv.getPaddingTop() + rv.getPaddingBottom() : rv.getPaddingLeft() + rv.getPaddingRight();
		int crossPadding = vertical() ? rv.getPaddingLeft() + rv.getPaddingRight() : rv.getPaddingTop() + rv.getPaddingBottom();
		boolean alongExact = View.MeasureSpec.getMode(alongSpec) == View.MeasureSpec.EXACTLY;
		boolean crossExact = View.MeasureSpec.getMode(crossSpecOfList) == View.MeasureSpec.EXACTLY;
		int along = View.MeasureSpec.getSize(alongSpec);
		int cross = View.MeasureSpec.getSize(crossSpecOfList);
		if (!alongExact || !crossExact) {
			int limit = View.MeasureSpec.getMode(alongSpec) == View.MeasureSpec.AT_MOST ? along - alongPadding : Integer.MAX_VALUE;
			int crossForItems = View.MeasureSpec.getMode(crossSpecOfList) == View.MeasureSpec.UNSPECIFIED
					? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
					: View.MeasureSpec.makeMeasureSpec(Math.max(0, cross - crossPadding), crossExact ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
			int total = 0;
			int widest = 0;
			for (int position = 0; position < rv.itemCount() && total < limit; position++) {
				total += itemExtent(position, crossForItems);
				widest = Math.max(widest, cross(mMeasured.get(mMeasured.size() - 1).itemView));
			}
			scrapMeasured();
			if (!alongExact) {
				along = Math.min(total, limit) + alongPadding;
			}
			if (!crossExact) {
				int wanted = widest + crossPadding;
				cross = View.MeasureSpec.getMode(crossSpecOfList) == View.MeasureSpec.AT_MOST ? Math.min(wanted, cross) : wanted;
			}
		}
		return vertical() ? new int[] { cross, along } : new int[] { along, cross };
	}

	@Override
	void layoutChildren() {
		RecyclerView rv = mRecyclerView;
		rv.recycleAll();
		int count = rv.itemCount();
		if (count == 0) {
			mFirstPosition = 0;
			mFirstOffset = 0;
			return;
		}
		if (mPendingPosition != RecyclerView.NO_POSITION) {
			mFirstPosition = mPendingPosition;
			mFirstOffset = mPendingOffset;
			mPendingPosition = RecyclerView.NO_POSITION;
		}
		mFirstPosition = Math.max(0, Math.min(mFirstPosition, count - 1));
		int space = space();
		int crossSpec = crossSpec();
		for (int pass = 0; pass < 2; pass++) {
			scrapMeasured();
			while (mFirstOffset > 0 && mFirstPosition > 0) {
				mFirstPosition--;
				mFirstOffset -= itemExtent(mFirstPosition, crossSpec);
			}
			if (mFirstPosition == 0 && mFirstOffset > 0) {
				mFirstOffset = 0;
			}
			int end = mFirstOffset;
			for (int position = mFirstPosition; position < count && end < space; position++) {
				end += itemExtent(position, crossSpec);
			}
			if (end >= space || (mFirstPosition == 0 && mFirstOffset == 0)) {
				break;
			}
			mFirstOffset += space - end;
		}
		scrapMeasured();
		int offset = mFirstOffset;
		for (int position = mFirstPosition; position < count && offset < space; position++) {
			RecyclerView.ViewHolder holder = rv.bindHolder(position);
			measureItem(holder.itemView, crossSpec);
			int extent = extent(holder.itemView);
			if (offset + extent <= 0) {
				rv.scrap(holder);
				mFirstPosition = position + 1;
				mFirstOffset = offset + extent;
			} else if (vertical()) {
				rv.attach(holder, rv.getPaddingLeft(), rv.getPaddingTop() + offset);
			} else {
				rv.attach(holder, rv.getPaddingLeft() + offset, rv.getPaddingTop());
			}
			offset += extent;
		}
	}

	@Override
	int scrollBy(int delta) {
		List<RecyclerView.ViewHolder> attached = attached();
		if (attached.isEmpty() || delta == 0) {
			return 0;
		}
		RecyclerView.ViewHolder reference = attached.get(0);
		int position = reference.mPosition;
		int before = start(reference.itemView);
		mFirstPosition = position;
		mFirstOffset = before - delta;
		layoutChildren();
		View after = findViewByPosition(position);
		return after == null ? delta : before - start(after);
	}
}
