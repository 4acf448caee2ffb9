/*
 * Binds a paged feed to either a ListView-style AdapterView or a TwoWayGridView through one inner
 * BaseAdapter, while a pluggable data source supplies layouts, row types, header binding and click
 * handling. The constructor wires the target view, an optional flipper of empty-state views, an
 * optional swipe-refresh pane and, for AdapterViews, a header flipper. Rows appear only after
 * displayFeed is given feed data, because the adapter counts zero without it. displayFeed loads
 * the first page and refreshData reloads it, while getView calls requestNext near the end of the
 * list to fetch later pages. Each load callback either flips the empty container to the retry or
 * no-items child or hands the adapter to the completion handler.
 */
package com.zalnovio.app.pages.generic;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;
import android.widget.WrapperListAdapter;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * One instance serves as the click listener for either view kind and as the refresh listener for
 * the swipe pane.
 */
public class AdapterController<F extends IPageFeedData, T> implements OnItemClickListener, TwoWayAdapterView.OnItemClickListener, OnRefreshListener {

	private static final String TAG = "AdapterController";

	/**
	 * Marks an empty-state child that was never added; any such value sent to the empty-view
	 * handler falls back to the loading child.
	 */
	public static final int VALUE_NOT_SET = -1;
	/**
	 * Notified only when a next-page load finishes, with the milliseconds elapsed since
	 * mLoadingStartTime.
	 */
	private LoadingActionListener mLoadingListener;
	
	public void setLoadingListener(LoadingActionListener listener) {
	    mLoadingListener = listener;
	}
	
	public LoadingActionListener getLoadingListener() {
	    return mLoadingListener;
	}

	/**
	 * Created only in buildEmptyViews, so switchEmptyView does nothing when empty views were not
	 * built.
	 */
	private Handler mEmptyViewsHandler;
	private int mEmptyLoadingViewPosition = VALUE_NOT_SET, mEmptyRetryViewPosition = VALUE_NOT_SET, mEmptyNoItemsViewPosition = VALUE_NOT_SET;
	private ViewFlipper mHeaderContainer, mEmptyContainer;
	private SwipeRefreshLayout mRefreshPane;
	private AdapterView mAdapterView;
	/**
	 * Set only when the supplied view is a TwoWayGridView; mAdapterView then stays null.
	 */
	private TwoWayGridView mGridAdapter;
	private AdapterDataSource<F, T> mDataSource;
	private F mFeedData;
	private AdapterDataSource.OnDataCompletionHandler<F> mDataHandler;
	/**
	 * Blocks overlapping refreshes; cleared inside the refresh callback.
	 */
	private boolean mCurrentlyRefreshing = false;
	private boolean mIsRTL;
	/**
	 * True while a next page is pending; it is mirrored into the adapter so a footer row is shown.
	 */
	private boolean mPagingLoadingNext;
	private long mLoadingStartTime;

	private int mRowItemsTypesMapSize = 0;
	private boolean isGrid = false;

	/**
	 * Keyed by row type; each Pair holds the LTR layout first and the RTL layout second, as read
	 * in getView.
	 */
	private SparseArray<Pair<Integer, Integer>> mRowItemsTypesMap;	

	private int mHeaderOccupiedPositions = 0;
	private SparseArray<Pair<Integer, Integer>> mHeaderTypesMap = null;
	/**
	 * Header types in the order their views were added, so slot i matches flipper child i;
	 * mHeaderOccupiedPositions counts the used slots.
	 */
	private int[] mHeaderPositions = null;
	private int mFeedIndex;

	/**
	 * False when the header bind in displayFeed failed; the header is then bound again once the
	 * initial items arrive.
	 */
	private boolean mHeaderWasSet;

	private boolean mPagingHasMore;

	protected ListGlobalAdapter mRowItemsAdapter;

	/**
	 * adapterView must be an AdapterView or a TwoWayGridView, because one of them receives the
	 * adapter at the end. The adapter is created last, so the earlier setPagingState(false) only
	 * sets the flag.
	 */
	public AdapterController(LayoutInflater inflater, ViewGroup adapterView, ViewFlipper emptyViewsFlipper, SwipeRefreshLayout refreshPane, AdapterDataSource<F, T> dataSource, boolean isRtl) {
		mIsRTL = isRtl;
		mDataSource = dataSource;
		mDataHandler = dataSource.getDataHandler();
		// Without a handler from the source, the default notifies the adapter and then tries to
		// open the first item.
		if (mDataHandler == null)
			mDataHandler = new DefaultDataHandler<F>() {
				@Override
				public void handleData(BaseAdapter adapter, F feedData) {
					super.handleData(adapter, feedData);
					openFirstIfNotSelected();
				}
			};

		if (adapterView instanceof AdapterView) {
			mAdapterView = (AdapterView) adapterView;
		} else if (adapterView instanceof TwoWayGridView) {
			mGridAdapter = (TwoWayGridView) adapterView;
			isGrid = true;
		}

		mEmptyContainer = emptyViewsFlipper;
		if (mEmptyContainer != null) {
			// When the source wants no empty views, the flipper is detached from its parent and
			// dropped, which makes every later switchEmptyView call a no-op.
			if(mDataSource.shouldHaveEmptyViews()) {
				buildEmptyViews(inflater);
			}
			else {
				try {
					ViewGroup parent = (ViewGroup) mEmptyContainer.getParent();
					if(parent != null) {
						parent.removeView(mEmptyContainer);					
					}				
					mEmptyContainer = null;
				} catch(ClassCastException e) {
				}
			
			}
		}

		if(refreshPane != null) {
			mRefreshPane = refreshPane;
			// Colors come from LayoutApplier tags; a pane that cannot refresh is disabled instead.
			if(dataSource.isRefreshable()) {
				refreshPane.setOnRefreshListener(this);
				final int colorForArrow = LayoutApplier.getInstance().getColorForTag(
						"clr_contTypeB_hdlTxt", "default");
				final int colorForBg = LayoutApplier.getInstance().getColorForTag("clr_contTypeB_bg",
						"default");
				refreshPane.setColorSchemeColors(colorForArrow);
				refreshPane.setProgressBackgroundColorSchemeColor(colorForBg);
			}
			else {
				refreshPane.setEnabled(false);
			}				
		}

		setPagingState(false);

		mHeaderTypesMap = mDataSource.getHeaderViewTypesMap();
		// Headers are supported only on the AdapterView path, through a reflective
		// addHeaderView(View, Object, boolean) as ListView declares it. If the method or the
		// header map is missing, headers are turned off by nulling the map.
		if (mAdapterView != null) {
			Method methodToFind = null;
			try {
				methodToFind = mAdapterView.getClass().getMethod("addHeaderView", View.class, Object.class, boolean.class);
			} catch (NoSuchMethodException e) {
				Utils.Log.e(TAG, "Unable To Find Method: addHeaderView", e);//$NON-NLS-1$
			} catch (Exception e) {
				Utils.Log.e(TAG, "mAdapterView is NULL", e);//$NON-NLS-1$
			}
			if (mHeaderTypesMap != null && methodToFind != null) {
				mHeaderPositions = new int[mHeaderTypesMap.size()];
				mHeaderOccupiedPositions = 0;
				
				// A single flipper acts as the header, with one child per header type;
				// measureAllChildren(false) lets its height follow the displayed child.
				mHeaderContainer = new ViewFlipper(inflater.getContext());
				mHeaderContainer.setMeasureAllChildren(false);
				mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				try {
					// The header is added with no data object and as non-selectable.
					methodToFind.invoke(mAdapterView, mHeaderContainer, null, false);
				} catch (IllegalAccessException e) {
					Utils.Log.e(TAG, "Unable To Access Method: addHeaderView", e);//$NON-NLS-1$
				} catch (InvocationTargetException e) {
					Utils.Log.e(TAG, "Unable To Invoke Method: addHeaderView", e);//$NON-NLS-1$
				}
			} else {
				// TODO: this means the suer has put something that's
				// unacceptible in the methods!
				mHeaderTypesMap = null;
			}
		}

		mRowItemsTypesMap = mDataSource.getRowViewTypesMap();
		mRowItemsTypesMapSize = mDataSource.getRowViewTypesMap().size();

		if (mRowItemsTypesMap != null && mRowItemsTypesMap.size() == 0) {
			// TODO: User Error!
		}

		// Both branches build the same adapter; only the view it is attached to differs.
		if (isGrid) {
			mRowItemsAdapter = new ListGlobalAdapter();
			mGridAdapter.setAdapter(mRowItemsAdapter);
			mGridAdapter.setOnItemClickListener(this);
		} else {
			mRowItemsAdapter = new ListGlobalAdapter();
			mAdapterView.setAdapter(mRowItemsAdapter);
			mAdapterView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onRefresh() {
		refreshData();
	}

	/**
	 * Only notifies the adapter so it re-reads the feed.
	 */
	public static class DefaultDataHandler<F extends IPageFeedData> implements AdapterDataSource.OnDataCompletionHandler<F> {
		@Override
		public void handleData(BaseAdapter adapter, F feedData) {
			adapter.notifyDataSetChanged();
		}
	}

	public static View createDefaultLoadingView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.page_empty_view, parent, false);
	}

	public AdapterController(LayoutInflater inflater, ViewGroup adapterView, ViewFlipper view, AdapterDataSource<F, T> dataSource, boolean isRtl) {
		this(inflater, adapterView, view, null, dataSource, isRtl);
	}

	/**
	 * Sets the flipper as the view's empty view, so it shows only while the adapter count is zero.
	 * With all three views present the positions are loading=0, retry=1 and noItems=2; without a
	 * retry view, noItems=1 and retry stays -1.
	 */
	private void buildEmptyViews(LayoutInflater inflater) {
		if (mEmptyContainer != null) {
			if (isGrid) {
				mGridAdapter.setEmptyView(mEmptyContainer);
			} else {
				mAdapterView.setEmptyView(mEmptyContainer);
			}
			int indexPosition = 0;
			View view = mDataSource.getLoadingView(inflater, mEmptyContainer);
			if (view == null) {
				view = createDefaultLoadingView(inflater, mEmptyContainer);
			}
			ViewGroup.LayoutParams lpParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mEmptyContainer.addView(view, indexPosition, lpParams);// ADD AT
																	// POSITION 0
			mEmptyLoadingViewPosition = indexPosition++;

			view = mDataSource.getRetryView(inflater, mEmptyContainer);
			if (view != null) {
				lpParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mEmptyContainer.addView(view, indexPosition++, lpParams);// ADD
																			// AT
																			// POSITION
																			// 1
				mEmptyRetryViewPosition = indexPosition - 1;
			}
			view = mDataSource.getNoItemsView(inflater, mEmptyContainer);
			if (view != null) {
				lpParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mEmptyContainer.addView(view, indexPosition, lpParams);
				mEmptyNoItemsViewPosition = indexPosition++;
			}
			// msg.what carries the child index. A value of -1, or any value that is neither the
			// retry nor the no-items position, shows the loading child.
			mEmptyViewsHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (mEmptyContainer != null) {
						int whichChild = msg.what;
						if (whichChild == -1 || (whichChild != mEmptyNoItemsViewPosition && whichChild != mEmptyRetryViewPosition))
							whichChild = mEmptyLoadingViewPosition;
						mEmptyContainer.setDisplayedChild(whichChild);
					}
					return false;
				}
			});
			// The retry child is shown first if it exists, otherwise the loading child through the
			// fallback.
			switchEmptyView(mEmptyRetryViewPosition);
		}
	}

	private void setPagingState(boolean nextState) {
		mPagingLoadingNext = nextState;
		if (mRowItemsAdapter != null) {
			mRowItemsAdapter.setIsLoading(nextState);
		}
	}

	/**
	 * The flip happens later, when the handler processes its message, not during this call.
	 */
	private void switchEmptyView(int which) {
		if (mEmptyViewsHandler != null) {
			mEmptyViewsHandler.sendEmptyMessage(which);
		}
	}

	/**
	 * Converts the raw position to an adapter position by removing header rows. For example, on a
	 * ListView with the header flipper added, a click at 3 is passed on as 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
		if (parent instanceof ListView) {
			position -= ((ListView) parent).getHeaderViewsCount();
		} else {
			if (parent.getAdapter() instanceof WrapperListAdapter) {
				position -= parent.getAdapter().getCount() - ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter().getCount();
			}
		}
		mDataSource.onItemClicked(mFeedIndex, parent, arg1, position, id);
		// The item at the adjusted position is reported only if the source opts in and a feed is
		// set.
		if (mDataSource.shouldSendItemViewUsage() && mFeedData != null) {
			Utils.Usages.sendFeedItemViewUsage((T) mFeedData.getFeedItem(position));
		}
	}

	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View arg1, int position, long id) {
		if (parent.getAdapter() instanceof WrapperListAdapter) {
			position -= parent.getAdapter().getCount() - ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter().getCount();
		}
		mDataSource.onItemClicked(mFeedIndex, parent, arg1, position, id);
		if (mDataSource.shouldSendItemViewUsage() && mFeedData != null) {
			Utils.Usages.sendFeedItemViewUsage((T) mFeedData.getFeedItem(position));
		}
	}

	@SuppressWarnings("unchecked")
	public void displayFeed(F feedData, int feedIndex) {
		if (feedData != null) {
			final int headerType;
			mFeedData = feedData;
			mFeedIndex = feedIndex;
			mRowItemsAdapter.notifyDataSetChanged();
			switchEmptyView(mEmptyLoadingViewPosition);
			headerType = mDataSource.getHeaderType(mFeedData);
			if (mHeaderTypesMap != null) {
				if (headerType != -1) {
					int headerPosition;
					for (headerPosition = 0; headerPosition < mHeaderOccupiedPositions; headerPosition++) {
						if (mHeaderPositions[headerPosition] == headerType) {
							break;
						}
					}
					if (headerPosition == mHeaderOccupiedPositions) {
						mHeaderPositions[mHeaderOccupiedPositions++] = headerType;
						final int headerLayout = mIsRTL ? mHeaderTypesMap.get(headerType).second : mHeaderTypesMap.get(headerType).first;
						final View newFlippedInView = LayoutInflater.from(mAdapterView.getContext()).inflate(headerLayout, mHeaderContainer,false);
						mHeaderContainer.addView(newFlippedInView, headerPosition, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						LayoutApplier.getInstance().applyColors(newFlippedInView);
					}
					mHeaderContainer.setDisplayedChild(headerPosition);
					View view = mHeaderContainer.getCurrentView();
					mHeaderWasSet = mDataSource.bindHeaderView(view, mFeedData, headerType);
					mHeaderContainer.setVisibility(View.VISIBLE);
				} else {
					mHeaderWasSet = true;
					mHeaderContainer.setVisibility(View.GONE);
				}
			}

			// Paging is reset so that no footer appears and no next request starts until the
			// callback reports hasMore.
			mPagingHasMore = false;
			setPagingState(false);

			mFeedData.getFeedInitialItems(new IPageFeedData.IPageFeedCallback<Object, T>() {
				@Override
				public void getFeedItemsResult(Object feedObject, List<T> feedItems, boolean hasMore, boolean usedCache) {
					mPagingHasMore = hasMore;
					// A null list means the load failed and shows the retry view, and an empty
					// list shows the no-items view. A non-empty list raises the adapter count,
					// which hides the empty container by itself.
					if(feedItems == null) {
						switchEmptyView(mEmptyRetryViewPosition);
					} else {
						if (feedItems.size() == 0) {
							switchEmptyView(mEmptyNoItemsViewPosition);
						} else {
							if (mHeaderTypesMap != null && !mHeaderWasSet) {
								mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, headerType);
								mHeaderWasSet = true;
							}
							mDataHandler.handleData(mRowItemsAdapter, mFeedData);
						}
					}
				}
			});	
		}
	}

	public final void refreshData() {
		refreshData(true);
	}

	@SuppressWarnings("unchecked")
	public final void refreshData(boolean checkCache) {
		if (mFeedData != null && !mCurrentlyRefreshing) {
			mCurrentlyRefreshing = true;
			setPagingState(false);
			switchEmptyView(mEmptyLoadingViewPosition);	
			
			mLoadingStartTime = System.currentTimeMillis();
			mFeedData.refreshFeedItems(new IPageFeedData.IPageFeedCallback<Object, T>() {
				@Override
				public void getFeedItemsResult(Object feedObject, List<T> feedItems, boolean hasMore, boolean usedCache) {
					mPagingHasMore = hasMore;
					mCurrentlyRefreshing = false;
					if(mRefreshPane != null) {
						mRefreshPane.setRefreshing(false);
					}
					if(feedItems == null) {
						switchEmptyView(mEmptyRetryViewPosition);
					} else if (feedItems.size() == 0) {
						switchEmptyView(mEmptyNoItemsViewPosition);
					} else {
						int headerType = -1;
						if (mHeaderContainer != null) {
							// The header type is recovered from the displayed flipper child
							// through mHeaderPositions.
							int viewDisplayingIndex = mHeaderContainer.getDisplayedChild();
							headerType = mHeaderPositions[viewDisplayingIndex];
						}
						if (headerType != -1) {
							mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, headerType);
						}
						mDataHandler.handleData(mRowItemsAdapter, mFeedData);
						mDataSource.onDataFinishedLoading();									
					}				
				}
			});
			// Runs right away, before the asynchronous result arrives.
			getAdapter().notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unchecked")
	private void requestNext() {
		if (mPagingHasMore && !mPagingLoadingNext) {		
			mLoadingStartTime = System.currentTimeMillis();
			setPagingState(true);
			mFeedData.getFeedNextItems(new IPageFeedData.IPageFeedCallback<Object, T>() {
				@Override
				public void getFeedItemsResult(Object feedObject, List<T> feedItems, boolean hasMore, boolean usedCache) {
					// A result is ignored if paging was reset in the meantime, for example by
					// displayFeed or refreshData, so a stale page does not touch the adapter or
					// report timing.
					if(mPagingLoadingNext) {
						setPagingState(false);
						mPagingHasMore = hasMore;
						mDataHandler.handleData(mRowItemsAdapter, mFeedData);
						if(mLoadingListener != null) {
							mLoadingListener.loadingFinished(LoadingActionListener.ACTION_SHOW_MORE, System.currentTimeMillis() - mLoadingStartTime);
						}
					}
				}
			});					
		}
	}

	/**
	 * Reads the controller's state directly and adds one footer row while a page is loading.
	 */
	private class ListGlobalAdapter extends BaseAdapter {

		/**
		 * With 20 items and no footer, binding position 18 or 19 (greater than 17) triggers
		 * requestNext.
		 */
		public static final int PAGING_AHEAD = 3;
		private boolean mIsLoading = false;

		public ListGlobalAdapter() {}

		public void setIsLoading(boolean nextState) {
			// Notifies only when the state actually changes, so repeated calls with the same value
			// cause no relayout.
			boolean shouldNotify = (mIsLoading != nextState) ? true : false;
			mIsLoading = nextState;
			if(shouldNotify) {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getViewTypeCount() {
			// The extra type is the footer, whose index equals the map size, one past the last row
			// type.
			return mRowItemsTypesMap.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (mIsLoading && position == getCount() - 1) {
				return mRowItemsTypesMap.size();
			} else {
				int rowType = mDataSource.getRowType(getItem(position), position);
				return validateRowType(rowType);
			}
		}

		/**
		 * Clamps into [0, size-1]. For example, with a map size of 3, -2 becomes 0, 1 stays 1 and
		 * 5 becomes 2.
		 */
		private int validateRowType(int rowType) {
			if (rowType <= 0) {
				rowType = 0;
			} else {
				try {
					if (rowType >= mRowItemsTypesMapSize) {
						rowType = mRowItemsTypesMapSize -1;
					}
				} catch (Exception e) {
					rowType = 0;
				}
			}
			return rowType;
		}

		@Override
		public int getCount() {
			if (mFeedData == null) {
				return 0;
			} else {
				int count = mFeedData.getFeedItemsCount();
				// The footer is added only when there is at least one item, so an empty feed keeps
				// a count of 0 and the empty view stays visible.
				if (mIsLoading && count > 0)
					count += 1;
				return count;
			}
		}

		@Override
		public T getItem(int position) {
			return mFeedData != null ? (T) mFeedData.getFeedItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return mDataSource.isRowEnabled(position);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;

			// A recycled footer is reused as is, since its view type matches, and its visibility
			// follows mPagingLoadingNext.
			if (mIsLoading && position == getCount() - 1) {
				if (view == null) {
					view = mDataSource.getListLoadingView(LayoutInflater.from(parent.getContext()), null);
				}
				view.setVisibility(mPagingLoadingNext ? View.VISIBLE : View.GONE);
			} else {
				final T item = getItem(position);
				final int rowType = validateRowType(mDataSource.getRowType(item, position));
				// Inflation, processNewRowType and color application run only for fresh views;
				// recycled views of the same type are only rebound.
				if (view == null) {
					int layoutId = mIsRTL ? mRowItemsTypesMap.get(rowType).second : mRowItemsTypesMap.get(rowType).first;
					view = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
					mDataSource.processNewRowType(view, rowType);
					LayoutApplier.getInstance().applyColors(view);
				}
				mDataSource.bindRow(view, rowType, item, position, parent);
				if (position > getCount() - PAGING_AHEAD)
					requestNext();
			}
			return view;
		}

	}

	public BaseAdapter getAdapter() {
		return mRowItemsAdapter;
	}

	/**
	 * Applies only on the AdapterView path and only when rows exist.
	 */
	public void openFirstIfNotSelected() {
		if (mAdapterView != null && mRowItemsAdapter != null && mRowItemsAdapter.getCount() > 0) {
			mDataSource.openFirstIfNotSelected(mFeedIndex, mAdapterView);
		}
	}

	/**
	 * Rebinds the displayed header child using the feed's current header type.
	 */
	public void refreshHeader() {
		if (mHeaderTypesMap != null) {
			mDataSource.bindHeaderView(mHeaderContainer.getCurrentView(), mFeedData, mDataSource.getHeaderType(mFeedData));
		}
	}

	/**
	 * Of these codes, ACTION_SHOW_MORE is the one this controller sends.
	 */
	public interface LoadingActionListener {
	    public static final int ACTION_TAB_CHANGE_LOAD = 0;
	    public static final int ACTION_SHOW_MORE = 1;
	    public static final int ACTION_REFRESH = 2;
	    
	    public void loadingFinished(int actionType, long loadingTimeMillis);
	}
	
	public interface AdapterDataSource<F extends IPageFeedData, T> {
		public View getLoadingView(LayoutInflater inflater, ViewGroup parent);

		public View getListLoadingView(LayoutInflater inflater, ViewGroup parent);

		public View getRetryView(LayoutInflater inflater, ViewGroup parent);

		public View getNoItemsView(LayoutInflater inflater, ViewGroup parent);

		/**
		 * The key is the row type and the value is (LTR layout, RTL layout).
		 */
		public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap();

		public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap();

		/**
		 * The result is clamped into the row map's range before use.
		 */
		public int getRowType(T item, int position);

		/**
		 * Returning -1 means the feed has no header.
		 */
		public int getHeaderType(F data);

		public boolean shouldHaveEmptyViews();

		public void processNewRowType(View view, int rowType);

		public void onDataFinishedLoading();

		public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id);

		public void onItemClicked(int feedIndex, TwoWayAdapterView<?> parent, View view, int position, long id);

		public boolean shouldSendItemViewUsage();

		/**
		 * Returning false makes the controller bind again once the initial items arrive.
		 */
		public boolean bindHeaderView(View view, F data, int headerType);

		public void bindRow(View view, int rowType, T itemData, int position, ViewGroup parent);

		public boolean isRowEnabled(int position);

		public boolean isRefreshable();

		/**
		 * Returning null selects the controller's default handler.
		 */
		public OnDataCompletionHandler<F> getDataHandler();

		public void openFirstIfNotSelected(int feedIndex, AdapterView adapterView);

		public interface OnDataCompletionHandler<F extends IPageFeedData> {
			public void handleData(BaseAdapter adapter, F data);
		}
	}
}
