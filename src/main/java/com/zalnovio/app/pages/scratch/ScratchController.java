/*
 * Chooses and switches the screens of the scratch page. A loading fragment shows until the first
 * content feed has items; after that the main scratch fragment shows, and dataFinishedLoading
 * swaps it in once loading completes. openNextFragment is the navigation hub the scratch fragments
 * call: it optionally pops the back stack, builds the requested screen and hands it to
 * openFragment. Two helpers record click and prize-interaction events through the injected
 * analytics service.
 */
package com.zalnovio.app.pages.scratch;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

public class ScratchController extends BasePageController<IScratchPageData> implements IScratchController, ILoadingWait {
    public ScratchController(IPageData data) {
        super(data);
    }
    @Override
    public Fragment getPageFragment() {
        // if no data yet or data not ready yet
        if(mNewPageData == null || mNewPageData.getContent(0) == null) return new LoadingFragment(this, this);

        // Only content index 0 is consulted; it was checked for null just above.
        IScratchPageData.IScratchFeedData data = mNewPageData.getContent(0);
        // if the feed is empty, show a loading page until the data arrives
        return data.getFeedItemsCount() == 0 ? new LoadingFragment(this, this)
                : getDisplayFragment(data);
    }

    /**
     * Returns null when content is missing or has no items. getPageFragment never reaches that
     * case because it checks item count first, and dataFinishedLoading skips the transition on
     * null.
     */
    private Fragment getDisplayFragment(IScratchPageData.IScratchFeedData content) {

        // check if data is ready
        return content == null || content.getFeedItemsCount() <= 0 ? null
                : new ScratchMainFragment(this);
    }

    /**
     * Pops the back stack down to and including the entry at index 1 when navigation has a home
     * page, otherwise index 0. Too few entries makes getBackStackEntryAt throw, which is logged
     * and swallowed so navigation just stops.
     */
    private void putMainMenuInTheBackStack(FragmentActivity activity) {
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            boolean isHomepage =  Injector.getInstance().inject(INavigationProvider.class).hasHomePage();
            FragmentManager.BackStackEntry mainMenu = fm.getBackStackEntryAt(isHomepage ? 1 : 0);
            fm.getBackStackEntryCount();
            fm.popBackStack(mainMenu.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Utils.Log.e(getClass().getName(), "Failed to putMainMenuInTheBackStack", e);
        }
    }

    @Override
    public void openNextFragment(FragmentActivity mActivity, ScratchFragmentType navigateTo, String prizeUrl, int prizeShown, boolean openedFromWin, boolean openedFromList) {
        Fragment fragment = null;
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // When called from the list flow, the caller's own entry is popped first, so the new
        // screen replaces it instead of stacking on top.
        if (openedFromList) {
            fm.popBackStack();
        }
        switch (navigateTo) {
            case MAIN:
                // MAIN leaves fragment null, so openFragment does nothing and the navigation is
                // done entirely by popping.
                putMainMenuInTheBackStack(mActivity);
                break;
            case CODE:
                fragment = new ScratchCodeFragment(this, prizeUrl, prizeShown, openedFromWin);
                break;
            case SCRATCH:
                fragment = new ScratchFragment(this);
                break;
            case THANK_YOU:
                fragment = new ScratchThankYouFragment(this);
                break;
            case CARD_INFO:
                fragment = new ScratchCardInfoFragment(this);
                break;
            case PRIZE_LIST:
                fragment = new ScratchPrizeListFragment(this);
                break;
            case REDEEM_PRIZE:
                // An extra pop happens when no specific prize was shown (-1) or the saved prize
                // list is empty.
                if(prizeShown == -1 || getIPageData().getCurrentContent().getPrizeList(mActivity).size() == 0){
                    fm.popBackStack();
                }
                fragment = new ScratchPrizeRedeemedFragment(this, prizeUrl);
                break;
            default:
                break;
        }
        openFragment(mActivity, fragment);
    }

    /**
     * openFragment
     *
     * @param mActivity - Activity
     * @param fragment  - Fragment
     */
    private void openFragment(FragmentActivity mActivity, Fragment fragment) {
        FragmentManager mFragmnetManager;
        if (fragment != null) {
            mFragmnetManager = mActivity.getSupportFragmentManager();
            openListFragment(mActivity, fragment, true, mFragmnetManager.beginTransaction(), true);
        }
    }
    @Override
    public void sendClickUsage(int selectedAction) {
        AnalyticsBuilderObject builder = new AnalyticsBuilderObject.Builder()
                .category(0).action(21)
                .schemeType(String.valueOf(selectedAction)).build();
        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(builder);
    }
    @Override
    public void prizeInteractionUsage(int prizeInteractionType, int location) {
        AnalyticsBuilderObject builder = new AnalyticsBuilderObject.Builder()
                .category(0).action(31)
                .prizeInteractionType(prizeInteractionType).prizeInteractionLocation(location).build();
        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(builder);
    }
    @Override
    public void dataFinishedLoading(FragmentActivity fragmentActivity, IPageData.IPageFeedData feedData, boolean needsControllerUpdate) {
        // The cast throws ClassCastException if the feed is not scratch feed data; null or empty
        // feeds yield no transition.
        Fragment pageFragment = getDisplayFragment((IScratchPageData.IScratchFeedData) feedData);
        if (pageFragment != null) {
            doFragmentTransition(fragmentActivity, pageFragment);
        }
    }
}
