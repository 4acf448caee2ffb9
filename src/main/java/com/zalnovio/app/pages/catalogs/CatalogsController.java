/*
 * Drives the catalog pages. It picks which fragment to show for a feed, opens sub-catalogs and
 * searches as new fragments, and filters feeds to items only. Each deeper level or search gets its
 * own CatalogsController over cloned page data holding the new feed, so the controller for each
 * level keeps its own state. If the first feed has no rows yet, a LoadingFragment is shown with
 * this controller as its wait callback. dataFinishedLoading then swaps in the real fragment. A
 * feed holding a single entry skips its list and goes straight to that entry's sub-catalog or
 * details.
 */
package com.zalnovio.app.pages.catalogs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemCatalogData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.FilterFeed;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

public class CatalogsController extends BaseCmsPageController<ICatalogsPageData, ICatalogsFeedData> implements ICatalogsController,ILoadingWait {

	public CatalogsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment(){
		// With no page data or no first content this returns null. With content but zero rows, it
		// waits for data via LoadingFragment.
		if(mNewPageData != null && mNewPageData.getContent(0) != null){
			return mNewPageData.getContent(0).getFeedItemsCount() == 0 ? new LoadingFragment(this,this) : getDisplayFragment(mNewPageData.getContent(0));
		} else {
			return null;
		}
	}
	
	/**
	 * Tablets get the multi-list fragment and phones the list fragment, both in non-search mode
	 * and bound to the given controller, which may be a child controller.
	 */
	public Fragment getPageFragment(ICatalogsController controller) {
		return DeviceSettings.isTablet() ? new CatalogMultiListFragment(controller, false) : new CatalogsListFragment(controller, false);
	}

	private static final int FILTER_ITEMS = 1;
	
	@Override
	public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab) {
		// Sub-catalog rows remember the clicked index and push a fragment for the child catalog.
		// Item rows are handled by the base controller.
		ICatalogsFeedItemData feedItemData = getActiveFeed().getFeedItem(itemIndex);
		if (!feedItemData.isItem()) {
			mNewPageData.getCurrentContent().setCurrentItemIndex(itemIndex);
			
			Fragment fragment = getNextFragment(feedItemData);
			FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
			this.openListFragment(activity, fragment, true, fragmentTransaction, true);
		} else {
			super.onItemClicked(activity, itemIndex, addSelectedTab);
		}
		// The second argument is true for a sub-catalog row and false for an item.
		Utils.Usages.sendItemViewUsage(feedItemData.getId(), 
                feedItemData.isItem() ? false : true, null, null);
	}
	
	@Override
	public Fragment getPageDetailFragment() {
		return (DeviceSettings.isTablet()) ? new CatalogMultiDetailsFragment(this) : new CatalogsDetailsFragment(this);
	}

	/**
	 * Builds a feed for the clicked sub-catalog, wraps it in cloned page data and a fresh
	 * controller, and returns that controller's list fragment.
	 */
	private Fragment getNextFragment(ICatalogsFeedItemData feed) {
		ICatalogsFeedData newFeed = getIPageData().createFeed (feed);
		ICatalogsPageData newData = getIPageData().cloneData(newFeed);
		CatalogsController newCatalogController = new CatalogsController(newData);
		return getPageFragment(newCatalogController);
	}
	
	@Override
	public void openSearchFeed (FragmentActivity activity, ICatalogsFeedData feedData, String searchStr) {
		ICatalogsFeedData newFeed = getIPageData().createSearchFeed(feedData, searchStr);
		ICatalogsPageData newData = getIPageData().cloneData(newFeed);
		CatalogsController newCatalogController = new CatalogsController(newData);
		// Tablets open a search-mode multi-list without animation. Phones open a list fragment
		// built over the search feed.
		Fragment catalogListFragment = null;
		boolean useAnimation = true;
		if (DeviceSettings.isTablet()){
			catalogListFragment = new CatalogMultiListFragment(newCatalogController, true);
			useAnimation = false;
		} else {
			catalogListFragment = new CatalogsListFragment(newCatalogController, false);
		}
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		this.openListFragment(activity, catalogListFragment, true, fragmentTransaction, useAnimation);
		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
		.category(0).action(16).term(searchStr).itemId(feedData.getId()).build());
	}

	/**
	 * Filter that keeps only item rows. Its type, FILTER_ITEMS, is what isFeedItemsOnly checks
	 * for.
	 */
	private static class ItemsFilter implements FilterFeed<ICatalogsFeedItemData> {

		@Override
		public int getType() {
			return FILTER_ITEMS;
		}

		@Override
		public boolean isValid(ICatalogsFeedItemData object) {
			return object.isItem();
		}
		
	}

	@Override
	public void setFeedItemsOnly(ICatalogsFeedData feed, boolean itemsOnly) {
		// Passing false clears the filter. A null feed is ignored.
		if (feed != null) feed.setFeedFilter(itemsOnly ? new ItemsFilter() : null);
	}
	
	@Override
	public boolean isFeedItemsOnly(ICatalogsFeedData feed) {
		return FILTER_ITEMS == feed.getFilterType();
	}

	@Override
	public void dataFinishedLoading(FragmentActivity fragmentActivity,IPageFeedData feed, boolean success) {

		// Called when loading ends. If getDisplayFragment returns a fragment, it replaces the
		// loading screen.
		Fragment fragment = getDisplayFragment((ICatalogsFeedData)feed);
		if(fragment != null){
			doFragmentTransition(fragmentActivity, fragment);
		}
	}
	
	private Fragment getDisplayFragment(ICatalogsFeedData feedData){
		Fragment fragment;
		// A feed with exactly one entry skips its own list. A sub-catalog entry opens the child
		// list directly, and an item entry opens details. Any other count, including zero or a
		// null feed, gets the normal list for this controller.
		if(feedData != null && feedData.getFeedItemsCount() == 1){
			ICatalogsFeedItemCatalogData feedItemData = feedData.getFeedItem(0);
			if (!feedItemData.isItem()) {
				fragment = getNextFragment((ICatalogsFeedItemData) feedItemData);
			} else {
				fragment = getPageDetailFragment();
			}
		} else {
			fragment = getPageFragment(this);
		}
		return fragment;
	}
}
