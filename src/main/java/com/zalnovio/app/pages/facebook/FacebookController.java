/*
 * Supplies the fragments for a Facebook page: a list fragment, and a comments fragment for the
 * detail pane, with dual-pane display allowed for any fragment. One inner controller is created
 * lazily and then reused; onItemClicked stores the tapped feed item in it before the base class
 * handles the click. The comments fragment is built on that same instance, so it reads the chosen
 * post. The inner controller presents that single item as its active feed and returns null, zero,
 * false or nothing for the list-style calls it does not serve.
 */
package com.zalnovio.app.pages.facebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;
import com.zalnovio.app.pages.facebook.IFacebookController.IFacebookCommentsController;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.map.IMapDisplay.MapMarker;

import java.util.List;

public class FacebookController extends BaseCmsPageController<IFacebookPageData, IFacebookFeedData> implements IFacebookController {

	/**
	 * Created by whichever of onItemClicked or getPageDetailFragment runs first, then shared by
	 * both.
	 */
	private FacebookFeedItemController mItemController;
	
	public FacebookController(IPageData pageData) {
		super(pageData);
	}
    
    @Override
    public Fragment getPageFragment() {
        return new FacebookListFragment(this);
    }
    
    @Override
	protected boolean supportDualPaneDisplay(Fragment currFrag) {
    	return true;
	}
	
    @Override
    public void onItemClicked(FragmentActivity activity, int position, boolean addSelectedTab) {
    	if(mItemController==null){
    		mItemController = new FacebookFeedItemController();
    	}
    	// Stored before the base call, which may open the detail view; position indexes the active
    	// feed's items.
    	mItemController.setFacebookItem(getActiveFeed().getFeedItem(position));
    	super.onItemClicked(activity, position, addSelectedTab);
    }

	@Override
	public Fragment getPageDetailFragment() {
		if(mItemController == null){
			mItemController = new FacebookFeedItemController();
		}
		return new FacebookCommentsFragment(mItemController);
	}
	
	private class FacebookFeedItemController implements IFacebookCommentsController{

		/**
		 * Null until setFacebookItem is first called; setActiveFeed and getActiveFeed both return
		 * it.
		 */
		private IFacebookFeedItemData mFacebookItem; 
		
		public void setFacebookItem(IFacebookFeedItemData pieceOfData) {
			mFacebookItem = pieceOfData;
		}

		@Override
		public IFacebookFeedData getIPageData() {
			// Reads the outer controller's current content on each call instead of keeping its own
			// reference.
			return FacebookController.this.getIPageData().getCurrentContent();
		}

		@Override
		public boolean showMap(FragmentActivity activity, List<MapMarker> markers) {
			return false;
		}

		@Override
		public void displayCustomBackground(ConduitFragAct activity) {
		}

		@Override
		public List<IChannel> getFeedsChannels() {
			return null;
		}

		@Override
		public IFacebookFeedItemData setActiveFeed(int viewPagerIndex) {
			// The index is ignored because only the one stored item exists, which is also why
			// getActiveFeedIndex reports 0.
			return mFacebookItem;
		}

		@Override
		public int getActiveFeedIndex() {
			return 0;
		}

		@Override
		public IFacebookFeedItemData getActiveFeed() {
			return mFacebookItem;
		}

		@Override
		public void onItemClicked(FragmentActivity activity, int position, boolean addSelectedTab) {
		}

		@Override
		public int[] getFeedItemPositions() {
			return null;
		}

		@Override
		public void closeDetailsFragment(FragmentActivity activity) {
		}
		
	}
}
