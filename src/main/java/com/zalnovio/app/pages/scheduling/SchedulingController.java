/*
 * Decides which scheduling screen to show and moves the user between screens. The first screen
 * depends on the first content entry of the page data: a loading screen if its feed has no items
 * yet, the appointments list if it has items, or an empty screen if there is no content. The
 * controller also acts as the loading listener. When loading ends, it shows either the list or the
 * preferences screen. The three selected indices live here so that the scheduling screens opened
 * through this controller can share them between steps.
 */
package com.zalnovio.app.pages.scheduling;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.util.HashMap;

public class SchedulingController extends BaseCmsPageController<ISchedulingPageData, ISchedulingPageData.ISchedulingFeedData> implements ISchedulingController, ILoadingWait
{
    private int locationIndex;
    private int personIndex;
    private int serviceIndex;

    public SchedulingController(IPageData pageData)
    {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment()
    { 
        // Both checks are needed because getContent(0) may return null even when page data exists;
        // in that case the empty fragment is returned.
        if (mNewPageData != null && mNewPageData.getContent(0) != null)
        {
            // A count of zero means the items have not arrived yet. The LoadingFragment gets this
            // controller both as its controller and as its ILoadingWait listener, so
            // dataFinishedLoading here decides what follows.
            if (mNewPageData.getContent(0).getFeedItemsCount() == 0) {
                return new LoadingFragment(this, this);
            } else {
                return new SchedulingAppointmentsListFragment(this);
            }
        }

        return new SchedulingEmptyFragment(this);
    }

    @Override
    public void openNextFragment(FragmentActivity activity, FragmentType fragmentType, HashMap<String, String> params)
    {
        Fragment fragment = null;

        // Any type without a case leaves fragment null, and nothing is opened.
        switch (fragmentType)
        {
        case CONFIRMATION:
            fragment = new SchedulingConfirmationFragment(this, params);
            break;
        case TIME_SLOT:
            fragment = new SchedulingTimeSlotView(this, params);
            break;
        case PREFERENCES:
            fragment = new SchedulingPreferencesFragment(this);
            break;
        // Clearing the back stack first makes the reloaded appointments screen a fresh start
        // rather than something stacked on the booking steps. Falling into default is harmless
        // because it only breaks.
        case APPOINTMENTS:
            clearBackStack(activity);
            fragment = new SchedulingLoadingFragment(this, this);
        default:
            break;
        }
        
        if (fragment != null) {
            // The new fragment goes through a transaction started on the activity's support
            // fragment manager.
            openListFragment(activity, fragment, true, activity.getSupportFragmentManager().beginTransaction(), true);
        }
    }

    /**
     * The location, service and person indices start at 0 and are stored without range checks.
     * Callers must keep them valid for the lists they index.
     */
    @Override
    public void setCurrentLocationIndex(int index)
    {
        locationIndex = index;
    }

    @Override
    public int getCurrentLocationIndex()
    {
        return locationIndex;
    }

    @Override
    public void setCurrentServiceIndex(int index)
    {
        serviceIndex = index;
    }

    @Override
    public int getCurrentServiceIndex()
    {
        return serviceIndex;
    }

    @Override
    public void setCurrentPersonIndex(int index)
    {
        personIndex = index;
    }

    @Override
    public int getCurrentPersonIndex()
    {
        return personIndex;
    }


    @Override
    public void dataFinishedLoading(
            FragmentActivity fragmentActivity,
            IPageData.IPageFeedData feed,
            boolean success)
    {
        Fragment fragment = null;
        
        // If feed is null, fragment stays null and is still handed to doFragmentTransition.
        if (feed != null) { 
            // A feed that loaded with at least one item shows the appointments list. An empty feed
            // sends the user to preferences to start a booking.
            if (feed.getFeedItemsCount() > 0) {
                fragment = new SchedulingAppointmentsListFragment(this);
            } else {
                fragment = new SchedulingPreferencesFragment(this);
            }
        }
        
        doFragmentTransition(fragmentActivity, fragment);
    }

    @Override
    public void sendClickUsage(int type) {
        // The record is built with fixed category 0 and action 21, and the click type becomes its
        // scheme type as a decimal string. For example, type 3 gives "3".
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        AnalyticsBuilderObject usage = new AnalyticsBuilderObject.Builder()
                .category(0)
                .action(21)
                .schemeType(String.valueOf(type))
                .build();
        analytics.addGlobalAnalyticsRecord(usage);
    }

    private void putMainMenuInTheBackStack(FragmentActivity activity)
    {
        try
        {
            FragmentManager fm = activity.getSupportFragmentManager();
            boolean hasHomePage = Injector.getInstance().inject(INavigationProvider.class).hasHomePage();
            
            FragmentManager.BackStackEntry mainMenuBackStackEntry = fm.getBackStackEntryAt(hasHomePage ? 1 : 0);
            
            int backStackCount = fm.getBackStackEntryCount();
            
            fm.popBackStack(mainMenuBackStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch (Exception e)
        {
            Utils.Log.e(this.getClass().getName(), "Failed to putMainMenuInTheBackStack", e);
        }
    }
}
