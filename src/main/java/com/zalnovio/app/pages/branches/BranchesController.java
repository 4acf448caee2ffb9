/*
 * Picks the fragment a branches page shows and sorts branch feeds by distance. On phones,
 * getPageFragment shows a loading fragment while the first content feed is empty, a detail
 * fragment when the active feed holds one item, and otherwise defers to getDisplayFragment;
 * tablets, or pages without data, always get the list. When loading ends, dataFinishedLoading asks
 * getDisplayFragment for the same single-item-or-list choice and passes it to
 * doFragmentTransition. setDataSortByLocation installs LocationComparator, and
 * isDataSortedByLocation recognises it by its type id.
 */
package com.zalnovio.app.pages.branches;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedItemData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

public class BranchesController extends BaseCmsPageController<IBranchesPageData, IBranchesFeedData> implements IBranchesController ,ILoadingWait
{
	/**********************
	 * PRIVATE STATIC CONSTS
	 **********************/
	private static final int COMPARATOR_LOCATION = 1;
	
	/**********************
	 * CONTRUCTOR
	 **********************/
	public BranchesController(IPageData pageData) 
	{
		super(pageData);
	}
	
	/**********************
	 * PUBLIC METHODS
	 **********************/
	
	/************************
	 * IPageController
	 ************************/
	@Override
	public Fragment getPageFragment() 
	{
		Fragment fragment;
		
		// Tablet devices, missing page data or a missing first content feed all skip this branch
		// and get the plain list fragment.
		if (!DeviceSettings.isTablet() && mNewPageData != null && (mNewPageData.getContent(0) != null))
		{
			if (mNewPageData.getContent(0).getFeedItemsCount() == 0){
				// The controller is passed as the ILoadingWait, so dataFinishedLoading later swaps
				// this placeholder for the real fragment.
				fragment = new LoadingFragment(this,this);
			}
			else if(getActiveFeed()!= null)
			{
				// A feed with exactly one branch goes straight to its details instead of a one-row
				// list.
				if(getActiveFeed().getFeedItemsCount() == 1){
					fragment = getPageDetailFragment();
				}
				else{
					fragment = getDisplayFragment(mNewPageData.getContent(0));
				}
			}
			else{
				fragment = getDisplayFragment(mNewPageData.getContent(0));
			}
			
		}
		else{
			fragment = new BranchesListFragment(this);
		}
		
		return fragment;
	}
	
	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) 
	{
		return true;
	}
	
	@Override
	public Fragment getPageDetailFragment()
	{
		return new BranchesDetailsFragment(this);
	}
	
	/************************
	 * IBranchesIController
	 ************************/
	@Override
	public void calculateDistanceOfItems() {
		getActiveFeed().calculateDistanceOfItemsFromMe();
	}

	@Override
	public void setDataSortByLocation(IBranchesFeedData feed, boolean sortByLocation) {
		if (feed != null){
			// Passing false installs a null sort, which clears any location ordering set before.
			feed.setFeedSort(sortByLocation? new LocationComparator() : null);
		}
	}
	
	@Override
	public boolean isDataSortedByLocation(IBranchesFeedData feed){
		return COMPARATOR_LOCATION == feed.getSortType();
	}

	@Override
	public void dataFinishedLoading(FragmentActivity fragmentActivity, IPageFeedData feed, boolean success) 
	{
		// The feed is cast to the branches feed type; getDisplayFragment returns the list for
		// anything but a single item.
		Fragment f = getDisplayFragment((IBranchesFeedData) feed);
		if(f != null){
			doFragmentTransition(fragmentActivity, f);
		}
	}

	/**********************
	 * PRIVATE METHODS
	 **********************/

	private Fragment getDisplayFragment (IBranchesFeedData data){
		Fragment fragment;
		if(data != null && 1 == data.getFeedItemsCount())
		{	
			fragment = getPageDetailFragment();
			if(fragment ==null)
				fragment = null;
			else {
				// Only the single-item detail fragment is told it sits in a multi-pane display;
				// the list path never sets the flag.
				if (isMultiPaneDisplay(fragment) && fragment instanceof IMultiPaneSupport)
					((IMultiPaneSupport) fragment).setMultiPaneDisplay(true);
			}
		} 
		else{
			fragment = new BranchesListFragment(this);
		}
		return fragment;
	}
	
	/**********************
	 * PRIVATE HELPERS
	 **********************/
	
	private static class LocationComparator implements IPageData.IPageFeedData.ComparatorFeed<IBranchesFeedItemData>
	{
		@Override
		public int getType() {
			return COMPARATOR_LOCATION;
		}
		
		@Override
		public int compare(IBranchesFeedItemData lhs, IBranchesFeedItemData rhs) 
		{
			// A missing map or missing distance counts as Float.MAX_VALUE, so such branches sort
			// after every located one. For example 3.2 against a missing distance compares
			// negative and 3.2 comes first; two missing distances compare equal.
			Float leftDistance = lhs.getMap() == null ? Float.MAX_VALUE :
					lhs.getMap().getDistanceFromMe() == null ? Float.MAX_VALUE : 
						lhs.getMap().getDistanceFromMe().floatValue();
			
			Float rightDistance = rhs.getMap() == null ? Float.MAX_VALUE: 
				rhs.getMap().getDistanceFromMe() == null ? Float.MAX_VALUE : rhs.getMap().getDistanceFromMe().floatValue();
			
			return leftDistance.compareTo(rightDistance);
		}
	}
}
