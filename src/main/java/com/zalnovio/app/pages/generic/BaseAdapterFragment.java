package com.zalnovio.app.pages.generic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.WrapperListAdapter;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.IQuickReturnView;
import com.zalnovio.app.views.TabsView;
import com.zalnovio.app.views.ThumbnailView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;
import com.zalnovio.app.views.ViewPagerTabStrip;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A generic fragment for displaying an adapter view.<br>
 * this fragment can contain pager tabs in order to support multiple lists.<br>
 */

public abstract class BaseAdapterFragment<F extends IPageData.IPageFeedData, I> extends ConduitFragment implements IMultiPaneSupport, AdapterController.AdapterDataSource<F, I>, AdapterController.LoadingActionListener {
	
    protected static final int LAYOUT_TYPE_DEFAULT = 0;
	protected static final String TAG_ROUNDED_RECT_PATTERN = " round_edges_%d_%d_%d_%d";
	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;
	private static final String TAG = "BaseAdapterFragment";
	
	protected boolean mIsMultiPane;
	protected boolean mIsRTL;
    protected FeedNavigationController<F> mFeedNavigation;
    protected IFragmentListController<? extends IPageData<F>, F> mController;
    protected int[] mSelectedItemPosition;
    protected int mLayoutType;
    public static final int VALUE_NOT_SET = -1;
	protected static final String LAYOUT_OVERLAY_TAG = "clr_contTypeB_fullPage4_bg";
    protected static final String LAYOUT_TRANSPARENT_TAG = "clr_contTypeB_fullPage5_bg";
	
    public BaseAdapterFragment(IFragmentListController<? extends IPageData<F>, F> controller) {
		// The RTL flag is read once here, and every navigation controller uses it to mirror feed
		// order.
		Utils.Log.i(TAG, this + ": BaseAdapterFragment - start");
		this.mController = controller;
		mIsMultiPane = false;
		mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();
        IPageData<F> pageData = controller.getIPageData();
		if (pageData != null) {
	        this.mLayoutType = pageData.getLayout();
		}

        int feed = controller.getActiveFeedIndex();
		// A negative active feed index is replaced by the first feed, so later code can index by
		// the active feed.
		if (feed < 0) {
			controller.setActiveFeed(0);
		}
		// Without page data the layout type keeps its default of 0. A negative layout from the
		// page data also falls back to the default.
		if (mLayoutType < 0) {
			mLayoutType = LAYOUT_TYPE_DEFAULT;
		}
		//store the positions of clicked rows, used for maintaining position in multipane
		mSelectedItemPosition = controller.getFeedItemPositions();
		Utils.Log.i(TAG, this + ": BaseAdapterFragment - finish");
	};
    
    /**
     * Adds four pixel radius to all corners of a given {@link ViewGroup}.
     * @param cellContainer The ViewGroup to add the corner radius to its first child in children array.
     */
	protected static void addRoundEdges(ViewGroup cellContainer) {
		addRoundEdges(cellContainer, 4);
	}
    
    /**
     * Adds radius to all corners of a given {@link ViewGroup}.
     * @param cellContainer The viewGroup to add the corner radius to.
     * @param radius The radius of the rounded corners.
     */
	protected static void addRoundEdges(ViewGroup cellContainer, int radius) {
		// The container must have at least one child. The tag goes on that first child, not on the
		// container.
		View child = cellContainer.getChildAt(0);
		Object childTag = child.getTag();
		// With radius 4 the suffix is " round_edges_4_4_4_4". The leading space keeps it apart
		// from an existing string tag it is appended to.
		String rectPattern = String.format(TAG_ROUNDED_RECT_PATTERN, radius, radius, radius, radius);
		String tag;
		// A non-string tag is replaced, not kept. Calling again on the same child appends a second
		// suffix.
		if (childTag == null || !(childTag instanceof String)) {
			tag = rectPattern;
		} else {
			tag = childTag + rectPattern;
		}
		child.setTag(tag);
	}
	
    
	/**
     * Check if the transmitted {@link String} s is blankString and display the View.
     * Return {@code null} if s is an empty String, otherwise return the View.
     * @param view The View to display.
     * @param string The {@link String} to check.
	 */
	protected static View setValueIfNotEmpty(View view, String string) {
		// Returns the view only when it is shown. A blank string hides it with GONE and returns
		// null, and a null view returns null.
		if (view != null) {
			if (!Utils.Strings.isBlankString(string)) {
				view.setVisibility(View.VISIBLE);
				if (view instanceof TextView)
					((TextView)view).setText(string);
				return view;
			} else {
				view.setVisibility(View.GONE);
			}
		}			
		return null;
	}

	/**
	 * Need to be touched only if you override setMultiPaneDisplay, and set the value of mIsMultiPane member here, without calling super.
	 */
	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}
	
	@Override
	public boolean isRefreshable() {
		return true;
	}

	@Override
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay) {
		mIsMultiPane = isMultiPaneDisplay;
	}
	
	/**
	 * Should have an overlay background of this fragment, default is false.
	 */
    protected boolean shouldHaveOverlay() {
        return false;
    }
    /**
     * Should override the overlay background of this fragment, default is true.
     */
    protected boolean shouldOverrideOverlay() {
        return true;
    }

    /**
     * This method is inflating the container view of the adapter fragment.
     * Also, is inflating the FeedNavigationController layout in attention to the feed navigation type.
     * @param inflater The LayoutInflater.
     * @param container The viewGroup of the fragment.
     * @param savedInstanceState The Bundle of the previous state.
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.Log.i(TAG, this + ": onCreateView - start");
		int layoutRes = getLayoutRes();

        Utils.Log.i(TAG, this + ": onCreateView: getChannels - start");
        List<IPageData.IPageContent.IChannel> feedsChannels = this.mController.getFeedsChannels();
        Utils.Log.i(TAG, this + ": onCreateView: getChannels - finish");
        // Navigation is created only once per fragment and is reused when the view is recreated.
        // Its type is fixed by the page data at the first onCreateView.
        if (mFeedNavigation == null) {
            Utils.Log.i(TAG, this + ": onCreateView: set feed navigation (data only) - start");
            IPageData<F> pageData = mController.getIPageData();
            int contentNav = 0;
            if (pageData != null) {
                contentNav = pageData.getContentsNavigation();
                // a single feed gets no navigation, unless the navigation type is 2
                if (1 >= pageData.getNumberOfContents() && contentNav != 2) {
                    contentNav = 0;
                }
            }
            mFeedNavigation = getFeedNavigation(contentNav);

            Utils.Log.i(TAG, this + ": onCreateView: set feed navigation (data only) - finish");
        }

        Utils.Log.i(TAG, this + ": onCreateView: Inflating view container - start");
        View  view = inflater.inflate(layoutRes, container, false);
        // The background tag is set on the root before applyColors runs on this view. When
        // shouldOverrideOverlay returns false, the layout's own tag stays.
        if (shouldOverrideOverlay()) {
            String tag;
            if (shouldHaveOverlay()) {
                tag = LAYOUT_OVERLAY_TAG;
            } else {
                tag = LAYOUT_TRANSPARENT_TAG;
            }
            view.setTag(tag);
        }

        Utils.Log.i(TAG, this + ": onCreateView: Inflating view container - finish");

        ViewStub feedViewStub = (ViewStub) view.findViewById(R.id.feed_layout_stub);
        // A container layout without the feed stub never has its navigation laid out. For the
        // list-based types this leaves the adapter controller null.
        if (feedViewStub != null) {
            Utils.Log.i(TAG, this + ": onCreateView: Inflating Feed navigation - start");
            // The stub has to be inflated before processLayout, which looks up views inside the
            // inflated layout. processLayout in turn must run before setFeedsChannels and
            // displayFeed, which use those views.
            feedViewStub.setLayoutResource(mFeedNavigation.getLayoutResId());
            feedViewStub.inflate();
            Utils.Log.i(TAG, this + ": onCreateView: Inflating Feed navigation - finish");

            Utils.Log.i(TAG, this + ": onCreateView: Processing Feed navigation - start");
            mFeedNavigation.processLayout(view);
            Utils.Log.i(TAG, this + ": onCreateView: Processing Feed navigation - finish");

            Utils.Log.i(TAG, this + ": onCreateView: Setting Feeds channels - start");
            ArrayList<IPageData.IPageContent.IChannel> feedsChannelsWrapper = null;
            if (feedsChannels != null) {
                feedsChannelsWrapper = new ArrayList<IPageData.IPageContent.IChannel>(feedsChannels.size());
                for (final IPageData.IPageContent.IChannel channel : feedsChannels) {
                    // Each channel is wrapped so its title is translated with the page's custom
                    // translation every time it is read. The image request goes to the original
                    // channel.
                    feedsChannelsWrapper.add(new IPageData.IPageContent.IChannel() {
                        @Override
                        public String getTitle() {
                            return getPageTranslatedString(channel.getTitle(), null);
                        }

                        @Override
                        public void getImage(IPageData.IPageContent.IChannel.ImageCallback imageCallback) {
                            channel.getImage(imageCallback);
                        }
                    });
                }
            }
            Utils.Log.i(TAG, this + ": onCreateView: Setting Feeds channels - after translation wrapper...");
            // Passes null when the controller has no channels.
            mFeedNavigation.setFeedsChannels(feedsChannelsWrapper);
            Utils.Log.i(TAG, this + ": onCreateView: Setting Feeds channels - finish");

            Utils.Log.i(TAG, this + ": onCreateView: Displaying active feed - start");
            int selectedFeed = mController.getActiveFeedIndex();
            F feedData = mController.getActiveFeed();
            // With no active feed nothing is displayed, and actions are not rebuilt for a feed
            // here.
            if (feedData != null) {
                mFeedNavigation.displayFeed(feedData, selectedFeed);
            }
            Utils.Log.i(TAG, this + ": onCreateView: Displaying active feed - finish");
        }

        Utils.Log.i(TAG, this + ": onCreateView: Applying colors on feed - start");
        LayoutApplier.getInstance().applyColors(view);
        Utils.Log.i(TAG, this + ": onCreateView: Applying colors on feed - finish");
        Utils.Log.i(TAG, this + ": onCreateView - finish");

        return view;
    }
	
    /**
     * Called from the Activity when device configuration is changed.
     * @param newConfig The new configuration.
     */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        Utils.Log.i(TAG, this + ": onConfigurationChanged - start");
        super.onConfigurationChanged(newConfig);
        // The subclass is given the new configuration before the navigation reconfigures its
        // adapter views, so configureAdapterView sees the updated state. mFeedNavigation is
        // created in onCreateView and must exist here.
        setConfiguration(newConfig);

        mFeedNavigation.adaptForConfiguration(newConfig);
        Utils.Log.i(TAG, this + ": onConfigurationChanged - finish");
    }
	
	@Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Preform all the required tasks in order to close the fragment.
     * This method will call to:
     *  * viewDestroyed() of FeedNavigationController
     *  * super.onDestroyView()
     */
    @Override
    public void onDestroyView() {
        Utils.Log.i(TAG, this + ": onDestroyView - start");
        // The navigation drops its view references before the fragment's view is torn down. The
        // navigation object itself is kept for the next onCreateView.
        mFeedNavigation.viewDestroyed();

        super.onDestroyView();
        Utils.Log.i(TAG, this + ": onDestroyView - finish");
    }
	
    /**
     * Rebuilds the page actions when the displayed feed changes.
     *
     * @param feedData The feed that is now displayed.
     */
	protected void onDisplayedFeedChanged(F feedData) {
		Utils.Log.i(TAG, this + ": onDisplayedFeedChanged - start");
		// Actions are rebuilt from the page environment so the refresh action uses the
		// translations of the new feed.
		buildActions(Injector.getInstance().inject(IPageEnvironment.class), feedData);
		Utils.Log.i(TAG, this + ": onDisplayedFeedChanged - finish");
	}

    /**
     * @return boolean, indicates if this fragment can have the {@link BaseAdapterFragment#getLoadingView(LayoutInflater, ViewGroup)}
     */
	@Override
	public boolean shouldHaveEmptyViews() {
		return true;
	}
	
    /**
     * Override this function in order to add a custom loading view.
     *
     * @return A {@link View} that displays a loading indication.
     */
	@Override
	public View getLoadingView(LayoutInflater inflater, ViewGroup emptyContainer) {
		Utils.Log.i(TAG, this + ": getLoadingView - start");
		View temp =  AdapterController.createDefaultLoadingView(inflater, emptyContainer);
		Utils.Log.i(TAG, this + ": getLoadingView - finish");
		return temp;
	}
	
	@Override
	public void onDataFinishedLoading() {
		mFeedNavigation.onDataFinishedLoading();
	}

    /**
     * Called when loading data in {@link com.zalnovio.app.pages.generic.AdapterController} fails with exception
     *
     * @param inflater The {@link android.view.LayoutInflater} to use for inflating the view.
     * @param emptyContainer The root container for the view.
     * @return a view that display some reloading indication (or a click area for reloading).
     */
	@Override
	public View getRetryView(LayoutInflater inflater, ViewGroup emptyContainer) {
		Utils.Log.i(TAG, this + ": getRetryView - start");
		View reloadList = inflater.inflate(R.layout.reload_list, emptyContainer, false);
		AQuery reloadListAq = new AQuery(reloadList);
		// Texts use the active feed's custom translation. The button reloads while keeping the old
		// data shown until the new data arrives.
		reloadListAq.id(R.id.reload_title).text(getFeedTranslatedString("ErrorHandleTitle",null));
		reloadListAq.id(R.id.reload_subTitle).text(getFeedTranslatedString("ErrorHandleSubTitle",null));
		reloadListAq.id(R.id.reload_btn).text(getFeedTranslatedString("ErrorHandleReloadButtonTitle",null)).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData(true);
			}
		});
		Utils.Log.i(TAG, this + ": getRetryView - finish");
		return reloadList;
	}

    /**
     * Create a view that show case nothing found.<br>
     * The view is built by {@link BaseAdapterFragment#createEmptyView(LayoutInflater, ViewGroup, String, int)}
     * <br><br>The view om layout R.layout.event_no_results with R.id.title, R.id.icon.
     *
     * @param inflater The inflater to use in case we need to inflate a layout (if we wish to add it to a container)
     * @param emptyContainer The parent container, in case we return a view to be added into this container.
     * @return a view to shows nothing found, if null nothing will be shown if no items are there.
     */
	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup emptyContainer) {
		Utils.Log.i(TAG, this + ": getNoItemsView - start");
		// No image is passed, so the icon is hidden.
		View temp = createEmptyView(inflater, emptyContainer, "UserSearchNoResultsFound", 0);
		Utils.Log.i(TAG, this + ": getNoItemsView - finish");
		return temp;
	}

    /**
     * Map of the header view types used by the list.
     * @return null by default, meaning no header types.
     */
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		return null;
	}

    /**
     * By default this function will return 0.
     * @param feedData
     * @return The feed's header type for the listView
     */
	@Override
	public int getHeaderType(F feedData) {
		return 0;
	}

    /**
     * Called when header needs to match the feedData.
     * @param headerView The view to customize
     * @param feedData The current feed that is selected.
     * @param headerType The type of the header.
     * @return true
     */
	@Override
	public boolean bindHeaderView(View headerView, F feedData, int headerType) {
		return true;
	}

    /**
     * Called for updating the layout of view that presents the row in adapter.
     *
     * @param rowView The root view
     * @param rowType A number expected to match with the a number sent from {@link #getRowViewTypesMap()}
     * @param rowItem An object of type I that represents the row, this can be any object type and it is defined by the generic class BaseAdapterFragment<br>
     *           if this is a BaseAdapterFragment that uses strings then the row object is a String
     * @param rowPosition The position of the row in adapter, starting at 0.
     * @param mParent The adapter view that is holding the view that we need to update.
     * @note This is an abstract method!
     */
	@Override
	public abstract void bindRow(View rowView, int rowType, I rowItem, int rowPosition, ViewGroup mParent);

    /**
     * @return the layout resource of the fragment's container view.
     */
	protected abstract int getLayoutRes();

    /**
     * @return the layout resource that replaces the adapter view stub.
     */
	protected abstract int getStubId();

    /**
     * Attach the corresponding layoutResource per rowType that is being updated in by the listView
     * @param rowView The rowView.
     * @param rowType The rowType as defined in {@link #getRowViewTypesMap()}
     */
	@Override
	public abstract void processNewRowType(View rowView, int rowType);
	
	/**
	 * Get the ids of default layout mapped to a key that can be defined in the module config.
	 * Or create new ids.
	 *
	 */
	@Override
	public abstract SparseArray<Pair<Integer, Integer>> getRowViewTypesMap();
	/**
	 * Called on resume and on every configuration change, before the navigation adapts its views.
	 */
	public abstract void setConfiguration(Configuration newConfig);

    /**
     * @param rowPosition the position of the row
     * @return true by default
     */
	@Override
	public boolean isRowEnabled(int rowPosition) {
		return true;
	}

    /**
     * A function used to determine the row type of the each row in the AdapterView.
     * If different types are expected in different rows then this can be dependent on the type of cell.
     * <br><br>Override for a different type, this function assumes that only m mLayoutType is used in UI.
     * @param row The row parameters
     * @param position the position of the row in the adapter view
     * @return an int that corresponds to the rowId from the map.
     */
	@Override
	public int getRowType(I row, int position) {
		// Every row uses the page layout type unless a subclass overrides this.
		return mLayoutType;
	}

    /**
     * A function used for the loading view that appears in the bottom of the list during loading result.  <br>
     * Override this method in order to return a new view.
     *
     * @param inflater The {@link android.view.LayoutInflater} to use for inflating the view.
     * @param emptyContainer The root container for the view.
     * @return A {@link View} that displays a loading view.
     */
	@Override
	public View getListLoadingView(LayoutInflater inflater, ViewGroup emptyContainer) {
		Utils.Log.i(TAG, this + ": getListLoadingView - start");
		View temp = AdapterController.createDefaultLoadingView(inflater, emptyContainer);
		Utils.Log.i(TAG, this + ": getListLoadingView - finish");
		return temp;
	}

    /**
     * In multi pane mode, opens the saved (or first) item of the active feed,
     * or closes the details when the list is empty.
     */
	@Override
	public final void openFirstIfNotSelected(int currentPage, AdapterView currentAdapterView) {
		Utils.Log.i(TAG, this + ": openFirstIfNotSelected - start");
		// Acts only in multi pane mode and only for the page of the active feed. A negative page
		// index is ignored.
		if( mIsMultiPane && currentPage == mController.getActiveFeedIndex() && currentPage > -1) {
			//open first now
			if (shouldOpenFirstOnMultiPane()) {
				Adapter adapter = currentAdapterView.getAdapter();
				if (adapter != null && !adapter.isEmpty()) {
					int position = 0;
					if (mSelectedItemPosition != null) {
						// -1 (VALUE_NOT_SET) means no row was chosen for this feed, so the first
						// row is chosen and stored. The array is indexed by feed and must be long
						// enough for currentPage.
						if( mSelectedItemPosition[currentPage] == -1)
							mSelectedItemPosition[currentPage] = 0;
						position = mSelectedItemPosition[currentPage];
					}

                    // A wrapping adapter is taken to put one header row before the data, so the
                    // saved data index is moved down by one row.
                    if( adapter  instanceof WrapperListAdapter ) {
                        position ++;
                    }
					// Clamps to the last row when the saved index is past the end. With a saved
					// position of 5 and a count of 3, position 2 is opened.
					if (position >= adapter.getCount()) {
						position = adapter.getCount() - 1;
					}
	
					// Opens the row through the normal click path with no clicked view and an id
					// of -1, so the item listener runs as for a user click.
					currentAdapterView.performItemClick(null, position, -1);
				} else {
					// An absent or empty adapter closes the details pane so it does not keep
					// showing a row from another feed.
					mController.closeDetailsFragment(getActivity());
				}
				
			}
		}
		Utils.Log.i(TAG, this + ": openFirstIfNotSelected - finish");
	}


    /**
     * Override this method to perform task after new data was loaded.
     * @return null
     */
	@Override
	public AdapterController.AdapterDataSource.OnDataCompletionHandler<F> getDataHandler() {
		return null;
	}
	
    /**
     * Creating a View that is used also for {@link #getNoItemsView(LayoutInflater, ViewGroup)}<br>
     * The view shows {@link android.widget.TextView} or {@link android.widget.ImageView}
     *
     * @param inflater The {@link android.view.LayoutInflater} that will inflate the view to return.
     * @param parent Used only need to return a root {@link View}
     * @param txtResName The String representing text to display in the empty View
     * @param imgResId The resourceId of the image to display in the empty view.
     * @return a view to shows no items found in a listView.
     */
    protected final View createEmptyView(LayoutInflater inflater, ViewGroup parent, String txtResName, int imgResId) {
		Utils.Log.i(TAG, this + ": createEmptyView - start");
		View noResults = inflater.inflate(R.layout.event_no_results, parent, false);
		AQuery noResultsAq = new AQuery(noResults);
		noResultsAq.id(R.id.title).text(getFeedTranslatedString(txtResName, null));
		// An image id of 0 means no image, and the icon view is set to GONE.
		if (imgResId != 0) {
			noResultsAq.id(R.id.icon).visible().image(imgResId);
		} else {
			noResultsAq.id(R.id.icon).gone();
		}
		Utils.Log.i(TAG, this + ":openFirstIfNotSelected - finish");
		return noResults;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.Log.i(TAG, this + ": onResume - start");
		// The configuration is applied again on resume because it may have changed while the
		// fragment was not in the foreground.
		setConfiguration(getResources().getConfiguration());

		FragmentActivity activity = this.getActivity();
		// The custom background is applied only when hosted by a ConduitFragAct.
		if (activity instanceof ConduitFragAct)
			mController.displayCustomBackground((ConduitFragAct) activity);
		Utils.Log.i(TAG, this + ": onResume - finish");
	};
	/**
	 *	Build the default refresh action for the feed.<br>
	 *	The default icon is set to R.drawable.ic_action_refresh.
	 * 	@param pageEnv The environment that should support the action bar.
	 */
	@Override
	protected void buildActions(IPageEnvironment pageEnv) {
		Utils.Log.i(TAG, this + ": buildActions - start");
		super.buildActions(pageEnv);
		buildActions(pageEnv, mController.getActiveFeed());
		Utils.Log.i(TAG, this + ": buildActions - finish");
	}

	protected void buildActions(IPageEnvironment pageEnv, F feed) {
		Utils.Log.i(TAG, this + ": buildActions2 - start");

		// Existing actions are cleared first so each feed change leaves a single refresh action.
		pageEnv.emptyActions();
        // The refresh title is translated with the active feed's custom translation. Pressing it
        // keeps the old data shown until the new data is loaded.
        pageEnv.addAction(new IPageEnvironment.Action.Builder().setActionIcon(R.drawable.ic_action_refresh).setActionTitle("HtmlTextPaginationRefreshButton", getFeedOverrideTranslation()).setActionPriority(1).setActionId(2).setActionResponder(new IPageEnvironment.Action.ActionResponder() {
            @Override
            public void onActionPressed(IPageEnvironment.Action action) {
                refreshData(true);
            }
        }).build());
        Utils.Log.i(TAG, this + ": buildActions2 - finish");
	}
	
	/**
	 * Should the first item be automatically opened in multi pane mode.
	 * @return true by default.
	 */
	protected boolean shouldOpenFirstOnMultiPane() {
		return true;
	}

    /**
     * Reset the selected item of the active feed, refresh it and call:
     * {@link BaseAdapterFragment#onRefreshButtonPressed()}
     *
     * @param keepOldDataUntilInitializationCompleted whether the old data stays until the new data is loaded
     */
	public final void refreshData(boolean keepOldDataUntilInitializationCompleted) {
		Utils.Log.i(TAG, this + ": refreshData - start");

		// Without page data a single feed is assumed. Zero feeds means nothing is refreshed and
		// onRefreshButtonPressed is not called.
		int feedCount = 1;
		if (mController.getIPageData() != null) {
			feedCount = mController.getIPageData().getNumberOfContents();
		}
		if( feedCount > 0 ) {//a force here, always open first.
			if (mSelectedItemPosition != null) {
			    int selectedFeed = mController.getActiveFeedIndex();
				// Clears the remembered row of the active feed, so the next openFirstIfNotSelected
				// opens the first row again.
				mSelectedItemPosition[selectedFeed] = -1;
			}
			mFeedNavigation.refreshData(keepOldDataUntilInitializationCompleted);
			onRefreshButtonPressed();
		}
		Utils.Log.i(TAG, this + ": refreshData - finish");
	}
	
	public final void refreshHeader() {
        Utils.Log.i(TAG, this + ": refreshHeader - start");
		mFeedNavigation.refreshHeader();
		Utils.Log.i(TAG, this + ": refreshData - finish");
	}
	
	/**
	 * Called when the refresh icon in actionbar is pressed
	 */
	protected void onRefreshButtonPressed() {
		
	}
	
	@Override
	public void loadingFinished(int type, long loadingTime) {
		Utils.Log.i(TAG, this + ": loadingFinished - start");
		Integer theType = null;
		try{
            // map the loading type to the analytics action
            if(type == 2)
                theType = -1;
            else if(type == 1)
                theType = -2;
            else if(type == 0)
                theType = 6;
            // Any exception while building or sending the record, including one from a missing
            // active feed, is logged and not passed on. Loading finishes the same way either way.
            if(mController.getIPageData() != null){
                String pageID = mController.getIPageData().getId();
                String pageLabel = mController.getIPageData().getLabel();
                String pageType = mController.getIPageData().getType();
                String tabIndex = "" + mController.getActiveFeedIndex();
                String tabID = mController.getActiveFeed().getId();
                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(theType).pageId(pageID).pageLabel(pageLabel).pageType(pageType).tabIndex(tabIndex).tabId(tabID).loadingTime(loadingTime).build());
            }
		}
        catch(Exception e){
            Utils.Log.e(TAG, "Analytics call Error", e);
        }
		Utils.Log.i(TAG, this + ": loadingFinished - finish");
	}

    protected void configureAdapterView(ViewGroup adapterView, Configuration configuration) {};

    public FeedNavigationController getFeedNavigation(int type) {
        FeedNavigationController feedNavigation;

        // Maps the page navigation type to its controller. Unknown types fall back to tabs.
        switch (type) {
            case 0:
                feedNavigation = this.new FeedNavigationControllerNone();
                break;
            case 1:
                feedNavigation = this.new FeedNavigationControllerTabs();
                break;
            case 2:
                feedNavigation = this.new FeedNavigationControllerSpinner();
                break;
            case 3:
                feedNavigation = this.new FeedNavigationControllerPager();
                break;
            case 4:
                feedNavigation =  this.new FeedNavigationControllerThumbnail();
                break;
            case 5:
                feedNavigation =  this.new FeedNavigationControllerNoRefresh();
                break;
            default:
                feedNavigation =  this.new FeedNavigationControllerTabs();
                break;
        }
        return feedNavigation;
    }
	private void sendTabChangeAnalyticsReport(){
		Utils.Log.i(TAG, this + ": sendTabChangeAnalyticsReport - start");

        if(mController.getIPageData() != null){
            String pageID = mController.getIPageData().getId();
            String pageLabel = mController.getIPageData().getLabel();
            String pageType = mController.getIPageData().getType();
            String tabIndex = "" + mController.getActiveFeedIndex();
            String tabID = mController.getActiveFeed().getId();
            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(6).pageId(pageID).pageLabel(pageLabel).pageType(pageType).tabIndex(tabIndex).tabId(tabID).build());
        }

		Utils.Log.i(TAG, this + ": sendTabChangeAnalyticsReport - finish");
	}
    protected JSONObject getFeedOverrideTranslation() {
        // Returns null when there is no controller or no active feed, so lookups then use no
        // feed-specific override.
        return mController == null || mController.getActiveFeed() == null ? null : mController.getActiveFeed().getCustomTranslation();
    }
    protected String getFeedTranslatedString(String key, Map<String, String> replacements) {
        return Injector.getInstance().inject(ILocalization.class).getTranslatedString(key, getFeedOverrideTranslation(), replacements);
    }
    protected String getPageTranslatedString(String key, Map<String, String> replacements) {
        // Uses the page's custom translation, not the feed's. It is null when there is no page
        // data.
        return Injector.getInstance().inject(ILocalization.class).getTranslatedString(key, mController == null || mController.getIPageData() == null ? null : mController.getIPageData().getCustomTranslation(), replacements);
    }

    @Override
    public boolean shouldSendItemViewUsage() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////START - FEED NAVIGATION CONTROLLERS DEFINITION//////////////////////
    //////////////////////////////////////////////////////////////////////////////////////

    protected interface FeedNavigationController<F> {
        /**
         * Got a layout that should replace the feed layout stub
         * @return resourceLayout ID
         */
        public abstract int getLayoutResId();

        /**
         * Should set up anything related to navigation ui view
         * @param rootView
         */
        public abstract void processLayout(View rootView);

        /**
         * Call in order to prepare the navigation ui components
         * @param channels that gonna be enclosed in feed-navigation group
         */
        public abstract void setFeedsChannels(List<IPageData.IPageContent.IChannel> channels);

        /**
         * Call in order to change the displayed feed.
         * @param feed
         * @param position
         */
        public abstract void displayFeed(F feed, int position);

        /**
         * Refresh the data of the current displayed feed.
         */
        void refreshData(boolean keepOldDataUntilInitializationCompleted);

        /**
         * Refresh the header of the current displayed feed.
         */
        void refreshHeader();

        /**
         * UI is should be destroyed, take care of all objects and their references that might cause memory leak.
         * make sure listeners that binding UI objects are freed.
         */
        void viewDestroyed();

        /**
         * Should apply configuration onto the internal adapter view
         */
        void adaptForConfiguration(Configuration newConfig);

        /**
         * Called when the internal AdapterController finished loading data.
         */
        public abstract void onDataFinishedLoading();

        /**
         * The controller that maintain the ListView functionalities.
         * @return null if not ready
         */
        AdapterController getAdapterController();
    }

    /**
     * The default or "none" navigation.
     *
     */
    private class FeedNavigationControllerNone implements FeedNavigationController<F> {
        protected ViewGroup mAdapterView;
        protected AdapterController<F, I> mAdapterController;

        /**
         * The base for the list-based navigations. Subclasses change only the layout and how the
         * feed is chosen.
         */
        @Override
        public int getLayoutResId() {
            return R.layout.feed_view_none;
        }

        @Override
        public void processLayout(View rootView) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - start");
            // setInflatedId gives the inflated view the adapter_view id, which the line below and
            // ListPageState use to find it.
            ViewStub adapterViewStub = (ViewStub) rootView.findViewById(R.id.adapter_stub);
            adapterViewStub.setLayoutResource(getStubId());
            adapterViewStub.setInflatedId(R.id.adapter_view);
            adapterViewStub.inflate();
            this.mAdapterView = (ViewGroup) rootView.findViewById(R.id.adapter_view);
            ViewFlipper emptyContainer = (ViewFlipper) rootView.findViewById(R.id.empty_flipper);
            SwipeRefreshLayout mRefreshView = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshPane);

            this.mAdapterController = new AdapterController<F, I>(LayoutInflater.from(rootView.getContext()), mAdapterView, emptyContainer, mRefreshView, BaseAdapterFragment.this, mIsRTL);
			this.mAdapterController.setLoadingListener(BaseAdapterFragment.this);
            // The adapter view is configured once at creation. Later changes come through
            // onConfigurationChanged.
            adaptForConfiguration(getResources().getConfiguration());
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - finish");
        }

        @Override
        public void setFeedsChannels(List<IPageData.IPageContent.IChannel> channels) {
            // in this implementation we do nothing with the channels
        }

        @Override
        public void displayFeed(F feed, int position) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
            // Actions are rebuilt for the new feed before the adapter controller switches to it.
            // The tab-change report is sent after that.
            BaseAdapterFragment.this.onDisplayedFeedChanged(feed);
            this.mAdapterController.displayFeed(feed, position);
            sendTabChangeAnalyticsReport();
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - finish");
        }

        @Override
        public void refreshData(boolean keepOldDataUntilInitializationCompleted) {
            // This is guarded because viewDestroyed clears the controller while the fragment can
            // still be asked to refresh.
            if (mAdapterController != null)
                mAdapterController.refreshData(keepOldDataUntilInitializationCompleted);
        }

        @Override
        public void refreshHeader() {
            mAdapterController.refreshHeader();
        }
        @Override
        public void viewDestroyed() {
            // Only the controller is released. mAdapterView is kept until processLayout replaces
            // it.
            mAdapterController = null;
        }

        @Override
        public void adaptForConfiguration(Configuration newConfig) {
            configureAdapterView(this.mAdapterView, newConfig);
        }

        @Override
        public void onDataFinishedLoading() {
        }

        @Override
        public AdapterController getAdapterController() {
            return mAdapterController;
        }
    }

    private class FeedNavigationControllerNoRefresh extends FeedNavigationControllerNone {
        @Override
        public int getLayoutResId() {
            // Same behaviour as the base navigation, with a different container layout.
            return R.layout.feed_view_no_refresh;
        }
    }

    /**
     * Navigation between the feeds by tabs.
     *
     */
    private class FeedNavigationControllerTabs extends FeedNavigationControllerNone implements TabsView.OnTabChangedListener {
        private TabsView mTabsHolder;

        @Override
        public void onTabChanged(int position) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onTabChanged - start");
            // The controller's active feed is set first, and the feed it returns is the one
            // displayed.
            F feed = BaseAdapterFragment.this.mController.setActiveFeed(position);
            this.displayFeed(feed, position);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onTabChanged - finish");
        }

        @Override
        public int getLayoutResId() {
            return R.layout.feed_view_tabs;
        }

        @SuppressLint("WrongViewCast")
        @Override
        public void processLayout(View rootView) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - start");
            super.processLayout(rootView);
            this.mTabsHolder = (TabsView) rootView.findViewById(R.id.tabs_container);
            this.mTabsHolder.setOnTabChangedListener(this);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - finish");
        }

        @Override
        public void setFeedsChannels(List<IPageData.IPageContent.IChannel> channels) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - start");
            List<String> channelTitles = new LinkedList<String>();
            for (IPageData.IPageContent.IChannel channel : channels) {
                channelTitles.add(channel.getTitle());
            }
            // The tab titles come from the translating wrappers, so they are resolved once, here.
            this.mTabsHolder.setTabs(channelTitles, BaseAdapterFragment.this.mIsRTL);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - finish");
        }

        @Override
        public void displayFeed(F feed, int position) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
            super.displayFeed(feed, position);
            this.mTabsHolder.selectTab(position, false);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - finish");
        }

        @Override
        public void viewDestroyed() {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - start");
            super.viewDestroyed();
            this.mTabsHolder = null;
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - finish");
        }
    }

    private class FeedNavigationControllerSpinner extends FeedNavigationControllerNone implements IPageEnvironment.OnFeedChangeListener {
        @Override
        public void onFeedChanged(int position) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onFeedChanged - start");
            // The page environment calls back here with the chosen index. The active feed is
            // updated before it is displayed.
            F feed = BaseAdapterFragment.this.mController.setActiveFeed(position);
            this.displayFeed(feed, position);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onFeedChanged - finish");
        }

        @Override
        public void setFeedsChannels(List<IPageData.IPageContent.IChannel> channels) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - start");
            super.setFeedsChannels(channels);
            List<String> channelTitles = new LinkedList<String>();
            for (IPageData.IPageContent.IChannel channel : channels) {
                channelTitles.add(channel.getTitle());
            }
            // The titles and this listener are handed to the page environment, which shows the
            // choice outside this fragment's view.
            Injector.getInstance().inject(IPageEnvironment.class).setFeedsNavigation(channelTitles, this);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - finish");
        }

        @Override
        public void displayFeed(F feed, int position) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
            super.displayFeed(feed, position);
            // Keeps the page environment's selection in step when the feed is changed from this
            // side.
            Injector.getInstance().inject(IPageEnvironment.class).displayFeed(position);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - finish");
        }

    }

    private class FeedNavigationControllerPager implements FeedNavigationController<F>, ViewPager.OnPageChangeListener {
            private ViewPager mPager;
            private ViewPagerTabStrip mTabStrip;
            private PagesFragmentAdapter mAdapter;
            private List<String> mPagesTitles;
            /**
             * Weak references, so a page's controller does not outlive its view because of this
             * array.
             */
            private WeakReference[] mControllers;
            private ListPageState[] mFeedsStates;

            @Override
            public int getLayoutResId() {
                return R.layout.feed_view_pager;
            }

            @SuppressLint("WrongViewCast")
            @Override
            public void processLayout(View rootView) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - start");
                mPager = (ViewPager) rootView.findViewById(R.id.pager);
                mTabStrip = (ViewPagerTabStrip) rootView.findViewById(R.id.tabs_container);

                // set the colors
                mTabStrip.setDividerColor(LayoutApplier.getInstance().getBorderColorForTag("clr_tabAndroidBar_sepBrdr", "default", 3));
                mTabStrip.setIndicatorColor(LayoutApplier.getInstance().getBorderColorForTag("clr_tabAndroidBar_item_brdr", "clicked", 1));
                mTabStrip.setTabBackgroundColor(LayoutApplier.getInstance().getColorForTag("clr_tabAndroidBar_item_bg", "clicked"));
                mTabStrip.setUnderlineColor(LayoutApplier.getInstance().getBorderColorForTag("clr_tabAndroidBar_bottomBrdr", "default", 1));
                mTabStrip.setUnderlineHeight(LayoutApplier.getInstance().getBorderHeightForTag("clr_tabAndroidBar_bottomBrdr", "default", 1));

                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - finish");

            }

            @Override
            public void setFeedsChannels(List<IPageData.IPageContent.IChannel> channels) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - start");
                List<String> channelTitles = new LinkedList<String>();
                for (IPageData.IPageContent.IChannel channel : channels) {
                    channelTitles.add(channel.getTitle());
                }
                mPagesTitles = channelTitles;
                // A new adapter is set for each channel list. getCount reads mPagesTitles, so the
                // titles are assigned first.
                mAdapter = new PagesFragmentAdapter();
                mPager.setAdapter(mAdapter);
                int pagesCount = mPagesTitles == null ? 0 : mPagesTitles.size();

                // With zero or one page the tab strip is hidden and never bound to the pager, so
                // this controller gets no page-change callbacks from it.
                if (pagesCount <= 1) {
                    // Hidden strips are not recoloured.
                    mTabStrip.setVisibility(View.GONE);
                } else {
                    mTabStrip.setViewPager(mPager);
                    mTabStrip.setOnPageChangeListener(this);
                    mTabStrip.setVisibility(View.VISIBLE);
                    LayoutApplier.getInstance().applyColors(mTabStrip);
                }

                //for saving state
                if (mPagesTitles != null) {
                    mControllers = new WeakReference[pagesCount];
                    // The scroll states are allocated only once and survive view recreation. The
                    // controller slots are reallocated each time because their pages are rebuilt.
                    if (mFeedsStates == null)
                        mFeedsStates = (ListPageState[]) Array.newInstance(ListPageState.class, pagesCount);
                }
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - finish");
            }

            @Override
            public void displayFeed(F feed, int position) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
                // The feed index is converted to the pager position before it is selected.
                mPager.setCurrentItem(getRealPosition(position));
                BaseAdapterFragment.this.onDisplayedFeedChanged(feed);
                sendTabChangeAnalyticsReport();
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - finish");
            }

            @Override
            public void refreshData(boolean keepOldDataUntilInitializationCompleted) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": refreshData - start");
                int position = BaseAdapterFragment.this.mController.getActiveFeedIndex();

                WeakReference reference = mControllers[position];
                if (reference != null && reference.get() != null)
                    ((AdapterController)reference.get()).refreshData(keepOldDataUntilInitializationCompleted);
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": refreshData - finish");
            }

            @Override
            public void refreshHeader() {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": refreshHeader - start");
                int position = BaseAdapterFragment.this.mController.getActiveFeedIndex();

                WeakReference reference = mControllers[position];
                if (reference != null && reference.get() != null)
                    ((AdapterController)reference.get()).refreshData();
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": refreshHeader - finish");
            }

            @Override
            public void adaptForConfiguration(Configuration newConfig) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": PagesFragmentAdapter-adaptForConfiguration - finish");
                // Only pages the pager has instantiated have a tagged view. The others are skipped
                // here and are configured in instantiateItem when they are created.
                for (int i = 0; i < mPagesTitles.size(); i++) {
                    View fragmentView = mPager.findViewWithTag("PAGE" + i);
                    if (fragmentView != null) {
                        fragmentView = fragmentView.findViewById(R.id.adapter_view);
                        if (fragmentView instanceof ViewGroup)
                        BaseAdapterFragment.this.configureAdapterView((ViewGroup)fragmentView, newConfig);
                    }
                }
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": PagesFragmentAdapter-adaptForConfiguration - finish");
            }

            @Override
            public void onDataFinishedLoading() {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onPageSelected - start");
                int realPosition = getRealPosition(position);
                // The active feed is changed and actions are rebuilt before multi pane opening, so
                // the opened row belongs to the new feed.
                BaseAdapterFragment.this.onDisplayedFeedChanged(BaseAdapterFragment.this.mController.setActiveFeed(realPosition));
                if (BaseAdapterFragment.this.isMultiPaneDisplay()) {
                    // first find the view of the current displayed page.
                    View view = mPager.findViewWithTag("PAGE" + position);
                    if (view != null) {
                        // get the adapterView of that tab.
                        view = view.findViewById(R.id.adapter_view);
                        // check if the adapterView exists
                        if ((view != null) && (view instanceof AdapterView)) {
                            BaseAdapterFragment.this.openFirstIfNotSelected(getRealPosition(position), (AdapterView)view);
                        }
                    }
                }
                sendTabChangeAnalyticsReport();
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onPageSelected - finish");
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }

	        @Override
	        public void viewDestroyed() {
	            // State must be saved while mPager and the page views still exist, so this runs
	            // before the references are cleared. mFeedsStates is kept, so a new view can
	            // restore scroll positions after recreation.
	            saveFeedNavigationState();
		        mTabStrip.setViewPager(null);
                mPager = null;
                mAdapter = null;
                mPagesTitles = null;
                mControllers = null;
			}
            @Override
            public AdapterController getAdapterController() {
                // Returns null when the page for the active feed is not instantiated or its
                // controller has been collected.
                int position = BaseAdapterFragment.this.mController.getActiveFeedIndex();
                WeakReference reference = mControllers[position];
                return reference == null || reference.get() == null ? null : (AdapterController)reference.get();
            }

            private class PagesFragmentAdapter extends PagerAdapter {
                @Override
                public int getCount() {
                    return mPagesTitles == null ? 0 : mPagesTitles.size();
                }


                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": PagesFragmentAdapter-instantiateItem - start");
                    //Create the page for this position.
                    Context context = container.getContext();
                    LayoutInflater inflater =  LayoutInflater.from(context);
                    // Each page reuses the single-feed layout and gets its own AdapterController.
                    View fragmentView = inflater.inflate(R.layout.feed_view_none, container, false);

                    Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": PagesFragmentAdapter-instantiateItem: inflatingStub - start");
                    ViewStub adapterViewStub = (ViewStub) fragmentView.findViewById(R.id.adapter_stub);
                    adapterViewStub.setLayoutResource(getStubId());
                    adapterViewStub.setInflatedId(R.id.adapter_view);
                    adapterViewStub.inflate();
                    Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": PagesFragmentAdapter-instantiateItem: inflatingStub - finish");

                    ViewGroup adapterView = (ViewGroup) fragmentView.findViewById(R.id.adapter_view);
                    // Each page is configured for the current configuration as it is created,
                    // because adaptForConfiguration only reaches existing pages.
                    configureAdapterView(adapterView, getResources().getConfiguration());
                    ViewFlipper emptyContainer = (ViewFlipper) fragmentView.findViewById(R.id.empty_flipper);
                    SwipeRefreshLayout refreshPane = (SwipeRefreshLayout) fragmentView.findViewById(R.id.refreshPane);

                    AdapterController<F, I> contoller = new AdapterController<F, I>(inflater, adapterView, emptyContainer, refreshPane, BaseAdapterFragment.this, mIsRTL);
                    contoller.setLoadingListener(BaseAdapterFragment.this);
                    LayoutApplier.getInstance().applyColors(fragmentView);

                    int realPosition = getRealPosition(position);
                    // Page data must be present here. The feed comes from the mirrored index, so
                    // the page at pager position 0 shows the last feed under RTL.
                    F currentFeedData = (F)BaseAdapterFragment.this.mController.getIPageData().getContent(realPosition);

                    // The per-page controllers are indexed by feed index, not pager position. The
                    // slot is weak, so a page the pager has dropped or that was collected reads
                    // back as null. destroyItem clears the slot.
                    mControllers[realPosition] = new WeakReference<AdapterController<F, I>>(contoller);
                    contoller.displayFeed(currentFeedData, realPosition);

                    container.addView(fragmentView);
                    // Pages are found later through this tag. It carries the pager position, not
                    // the feed index, so lookups must use the pager position.
                    fragmentView.setTag("PAGE" + position);
                    if (mFeedsStates != null) {
                        // The saved scroll states are indexed by pager position, unlike
                        // mControllers. The state is restored only after the view is added and
                        // tagged, so each page gets back the state saved for the same pager slot.
                        if (mFeedsStates[position] != null)
                            mFeedsStates[position].restoreState(fragmentView);
                    }

                    Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": PagesFragmentAdapter-instantiateItem - finish");
                    return fragmentView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": PagesFragmentAdapter-destroyItem - start");
                    if (object instanceof View) {
                        //save just in case we coming back to an older view.
                        if (mFeedsStates != null) {
                            try {
                                // Saves the scroll position before the view is removed, so
                                // returning to this page restores it. Any failure is logged and
                                // ignored so that destroying the page still completes.
                                mFeedsStates[position] = new ListPageState((View)object);
                            } catch (Throwable e) {
                                Utils.Log.w(TAG, "Error when saving state: " , e);
                            }
                        }

                        container.removeView((View) object);
                        mControllers[getRealPosition(position)] = null;
                    }
                    Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": PagesFragmentAdapter-destroyItem - finish");
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the page view itself as the key object, so identity
                    // comparison is enough.
                    return view == object;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // The title is mirrored the same way as the content, so each tab label matches
                    // the feed shown in its page.
                    return mPagesTitles == null ? "" : mPagesTitles.get(getRealPosition(position));
                }
            }

        /**
         * Maps between pager positions and feed indexes. Under RTL the order is mirrored, so with
         * four feeds pager position 0 is feed 3 and position 3 is feed 0. The mirror is its own
         * inverse, so the same call converts in both directions. It reads mPagesTitles, so it
         * needs the titles to be set.
         */
        private int getRealPosition(int position) {
            // check on what mode we are running
            if (BaseAdapterFragment.this.mIsRTL) {
                // we are running in RTL, so take the last element and go backwards... ;-)
                return (mPagesTitles.size() - 1 - position);
            }
            // if we are not RTL just send the position as usual
            return position;
        }

        private class ListPageState {
	        /**
	         * -1 marks a position that was never read from the view.
	         */
	        private int mFirstItemIndex = -1;
	        private int mFirstItemOffset = -1;
	        private Parcelable mSavedState;

            public ListPageState(View fragmentView) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": ListPageState (constructor) - start");
                ViewGroup scrollable = (ViewGroup) fragmentView.findViewById(R.id.adapter_view);
                if (scrollable != null) {
                    try{
                        // List views store the first visible position and its pixel offset from
                        // the top. A missing top child counts as offset 0.
                        if (scrollable instanceof AbsListView) {
                            mFirstItemIndex = ((AbsListView) scrollable).getFirstVisiblePosition();
                            View topView = scrollable.getChildAt(0);
                            mFirstItemOffset = topView != null ? topView.getTop() : 0;
                        } else if (scrollable instanceof TwoWayGridView) {
                            // TwoWayGridView uses its own saved state. Only when that is null does
                            // it fall back to the first visible position.
                            mSavedState = ((TwoWayGridView) scrollable).onSaveInstanceState();
                            if (mSavedState == null) {
                                mFirstItemIndex = ((TwoWayGridView) scrollable).getFirstVisiblePosition();
                            }
                        }
                    } catch(Throwable t) {
                        // if anything goes wrong return an empty object.
                        Utils.Log.w(TAG, "Error saving state: " , t);
                    }
                }
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": ListPageState (constructor) - finish");
            }

            public void restoreState(View fragmentView) {
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": ListPageState-restoreState - start");
                ViewGroup scrollable = (ViewGroup) fragmentView.findViewById(R.id.adapter_view);
                if (scrollable != null) {
                    // ListView restores both index and offset. GridView restores only the index.
                    if (scrollable instanceof ListView) {
                        ((ListView) scrollable).setSelectionFromTop(mFirstItemIndex, mFirstItemOffset);
                    } else if (scrollable instanceof GridView) {
                        ((GridView) scrollable).setSelection(mFirstItemIndex);
                    }else if (scrollable instanceof TwoWayGridView) {
                        if (mSavedState != null) {
                            ((TwoWayGridView)scrollable).onRestoreInstanceState(mSavedState);
                        } else {
                            ((TwoWayGridView)scrollable).setSelection(mFirstItemIndex);
                        }
                    }
                }
                Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + FeedNavigationControllerPager.this + ": ListPageState-restoreState - finish");
            }
        }

        public void saveFeedNavigationState() {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": saveFeedNavigationState - start");
            if (mPager != null && mFeedsStates != null) {
                int currentPage = FeedNavigationControllerPager.this.mPager.getCurrentItem();

                // Saves the current page and one page on each side, matching the pager's default
                // of keeping one neighbour alive. Indexes outside the pages, such as -1, find no
                // tagged view and are skipped.
                for (int i = -1; i < 2; i++) {
                    int pageIndex = currentPage + i;
                    View pageView = mPager.findViewWithTag("PAGE"+ pageIndex);
                    if (pageView != null) {
                        // Walk up to the ancestor that is a direct child of the pager.
                        while (pageView.getParent() != mPager) {
                            Object parent = pageView.getParent();
                            if (parent instanceof View)
                                pageView = (View) parent;
                            else {
                                pageView = null;
                                break;
                            }
                        }
                        if (pageView != null) {
                            try{
                                mFeedsStates[pageIndex] = new ListPageState(pageView);
                            }catch(Throwable t){
                                Utils.Log.w(TAG, "Error when saving state: " , t);
                            }
                        }
                    }
                }
            }
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": saveFeedNavigationState - finish");
        }
    }

    private class FeedNavigationControllerThumbnail extends FeedNavigationControllerNone implements ThumbnailView.OnThumbnailChangedListener, IQuickReturnView.QuickReturnListener{
        private ThumbnailView mThumbnailHolder;
        //the wrapper container
        private CheckedLinearLayout mThumbnailWrapperContainer;

        @Override
        public int getLayoutResId() {
            return R.layout.feed_view_thumbnail;
        }

        @Override
        public void onThumbnailChanged(int index) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onThumbnailChanged - start");
            F feed = BaseAdapterFragment.this.mController.setActiveFeed(index);
            this.displayFeed(feed, index);

            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onThumbnailChanged - finish");
        }

        @Override
        public void setFeedsChannels(List<IPageData.IPageContent.IChannel> channels) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - start");
            mThumbnailHolder.setThumbnails(channels, BaseAdapterFragment.this.mIsRTL);

            //set the padding after the add of the thumbnails. in order to set correct padding
            mThumbnailHolder.measure(mThumbnailHolder.getWidth(), mThumbnailHolder.getHeight());
            // Kept for onScroll, which uses it as the limit of the upward translation.
            mThumbnailViewHeight = mThumbnailHolder.getMeasuredHeight();

            int upperPadding = mThumbnailHolder.getUpperPadding();

            // The thumbnails sit over the list, so the adapter view's top padding becomes
            // thumbnail height plus upper padding. This keeps the first row from starting under
            // them.
            mAdapterView.setPadding(mAdapterView.getPaddingLeft(), mThumbnailViewHeight + upperPadding, mAdapterView.getPaddingRight(), mAdapterView.getPaddingBottom());
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": setFeedsChannels - finish");
        }

        //Need to be used for knowing where to start translation
        private float initialTranslation;
        private int mThumbnailViewHeight;
        @Override
        public void onScrollDown() {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScrollDown - start");
            // Records where the wrapper was when the gesture began. onScroll measures the scroll
            // relative to this value.
            initialTranslation = this.animationProxyClass.getTranslationY();
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScrollDown - finish");
        }

        @Override
        public void processLayout(View rootView) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - start");
            super.processLayout(rootView);
            this.mThumbnailHolder = (ThumbnailView) rootView.findViewById(R.id.thumbnail_container);
            this.mThumbnailWrapperContainer = (CheckedLinearLayout) rootView.findViewById(R.id.thumbnail_wrapper_container);

            // This must be created after mThumbnailWrapperContainer is found, because on old API
            // levels the constructor wraps that view.
            animationProxyClass = new AnimationProxyClass();
            mThumbnailHolder.setOnThumbnailChanedListener(this);
            if (mAdapterView instanceof IQuickReturnView)
                ((IQuickReturnView) mAdapterView).setQuickReturnListener(this);

            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": processLayout - finish");
        }

        @Override
        public void onScroll(float scroll, boolean up){
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScroll - start");
            if(up){
                // The wrapper is already fully hidden when the starting translation is at least
                // the thumbnail height, so scrolling up moves nothing.
                if(Math.abs(initialTranslation)>= mThumbnailViewHeight){
                    //already translated by something.
                } else {
                    // Moves the thumbnails up by the scroll distance, but no further than their
                    // height. With height 120 and start -30, a scroll of 50 gives -80 and a scroll
                    // of 200 gives -120.
                    animationProxyClass.setTranslationY(Math.max( initialTranslation-scroll, -mThumbnailViewHeight));
                }
            } else {
                float y = animationProxyClass.getTranslationY();
                // Scrolling down only acts while the thumbnails are partly hidden. The value is
                // capped at 0, so with start -80 a scroll of 50 gives -30 and a scroll of 100
                // gives 0.
                if(y<0){
                    animationProxyClass.setTranslationY(Math.min( initialTranslation+scroll, 0));
                }
            }
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": onScroll - finish");
        }

        // Uses AnimatorProxy on API levels that lack View translation.
        @SuppressLint("NewApi")
        private class AnimationProxyClass{
            private AnimatorProxy proxy;
            /**
             * False from Honeycomb on, where the wrapper's own translation is used directly.
             */
            boolean needProxy = false;

            public AnimationProxyClass(){
                int sdk = android.os.Build.VERSION.SDK_INT;
                // View translation methods exist only from Honeycomb, so older versions go through
                // the NineOldAndroids AnimatorProxy wrapper.
                if(sdk  < android.os.Build.VERSION_CODES.HONEYCOMB){
                    needProxy = true;
                    proxy = AnimatorProxy.wrap(mThumbnailWrapperContainer);
                }
            }

            public float getTranslationY(){
                return  needProxy? proxy.getTranslationY(): mThumbnailWrapperContainer.getTranslationY();
            }

            public void setTranslationY(float y){
                if(needProxy)
                    proxy.setTranslationY(y);
                else
                    mThumbnailWrapperContainer.setTranslationY(y);
            }
        }

        AnimationProxyClass animationProxyClass;

        @Override
        public void adaptForConfiguration(Configuration newConfig) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": adaptForConfiguration - start");
            super.adaptForConfiguration(newConfig);
            // This is null-checked because the parent processLayout calls adaptForConfiguration
            // before animationProxyClass is assigned. A rotation also puts the thumbnails back
            // fully visible.
            if(animationProxyClass != null)
                animationProxyClass.setTranslationY(0);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": adaptForConfiguration - finish");
        }
        @Override
        public void onDataFinishedLoading() {
            //reset the translation, (such that we need to scroll to top before view will move)
            if(animationProxyClass != null)
                animationProxyClass.setTranslationY(0);
        }

        @Override
        public void displayFeed(F feed, int position) {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": displayFeed - start");
            super.displayFeed(feed, position);
            // Keeps the thumbnail selection in step with the displayed feed.
            this.mThumbnailHolder.selectTab(position, false);
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": refreshData - finish");
        }

        @Override
        public void viewDestroyed() {
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - start");
            // The thumbnail view reference is dropped along with the adapter controller.
            super.viewDestroyed();
            this.mThumbnailHolder = null;
            Utils.Log.i(TAG, BaseAdapterFragment.this + "-" + this + ": viewDestroyed - finish");
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////
    /////////////////END - FEED NAVIGATION CONTROLLERS DEFINITION/////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

}
