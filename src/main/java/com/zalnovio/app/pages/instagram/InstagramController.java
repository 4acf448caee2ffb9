/*
 * Builds the Instagram page's fragments: the grid as the page fragment, and fragments opened over
 * it on request. DETAILS shows the given feed directly. A followers or following list gets a new
 * feed built from the given one and set to the user name and relation. That feed is wrapped in
 * cloned page data and given its own controller.
 */
package com.zalnovio.app.pages.instagram;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedData;

/**
 * The Instagram page: the user's profile and photo grid; a photo opens its details, the followers and
 * following counts open those users, each list over the grid.
 */
public class InstagramController extends BaseCmsPageController<IInstagramPageData, IInstagramFeedData> implements IInstagramController {

	/**
	 * Relation values written to the users feed.
	 */
	private static final String RELATION_FOLLOWERS = "followed-by";
	private static final String RELATION_FOLLOWING = "follows";

	public InstagramController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new InstagramGridFragment(this);
	}

	@Override
	public void openInnerFragment(FragmentActivity activity, InstagramFragmentType fragmentType, IInstagramFeedData feed, String userName) {
		Fragment fragment;
		if (fragmentType == InstagramFragmentType.DETAILS) {
			fragment = new InstagramDetailsFragment(feed);
		} else {
			IInstagramFeedData usersFeed = mNewPageData.createFeed(feed);
			usersFeed.setUserName(userName);
			// DETAILS went to the other branch, so here any type other than FOLLOWERS is
			// FOLLOWING.
			usersFeed.setRelationType(fragmentType == InstagramFragmentType.FOLLOWERS ? RELATION_FOLLOWERS : RELATION_FOLLOWING);
			fragment = new InstagramUsersFragment(new InstagramController(mNewPageData.cloneData(usersFeed)));
		}
		openListFragment(activity, fragment, true, activity.getSupportFragmentManager().beginTransaction(), true);
	}
}
