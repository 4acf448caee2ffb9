package com.zalnovio.app.pages;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

/**
 * Base for page controllers. It holds the page data and the selected tab, and renders the page
 * fragment into app_content. Subclasses supply the fragment and may opt out of the back stack or
 * in to dual pane display.
 */
public abstract class BasePageController<P extends IPageData> implements IController<P> {

	private static final String TAG = "BasePageController";
	
	protected P mNewPageData;
	protected int mDefaultTab = 0;
	protected int mSelectedTab;
	protected int mPageIndex = 0;
	
	public BasePageController(IPageData pageData){
		
		if(pageData != null){
			// The cast is unchecked, so pageData must really be a P. With null data the page index
			// stays 0.
			mNewPageData = (P) pageData;
			
			// The page index is looked up once, when the controller is built, not on each
			// selection.
			mPageIndex = Injector.getInstance().inject(IAppData.class).getPageIndexWithPageId(pageData.getId());
		}
		
		mDefaultTab = 0;
	}
	
	public int getPageIndex(){
		return mPageIndex;
	}
	
	/**
	 * Select and display all the matching information for this page on screen.
	 * This will trigger Tab selections, content loading, analytics reporting etc.  
	 * Will that will load according to the page/tab definition found
	 * @param selectedTab will be selected from activity if any, otherwise will take previously saved tab and otherwise will take the specified defaultTab
	 * @return true if this is a new page or a new tab within same page was selected, false otherwise.
	 */
	public boolean selectPage(FragmentActivity activity, int selectedTab){
		
		// The activity must be a ConduitFragAct, otherwise this cast throws ClassCastException.
		ConduitFragAct conduitFragAct = (ConduitFragAct) activity;
		conduitFragAct.hideInputBox();
		
		IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);
		if(pageEnv != null){
			// Clears all actions so those of the previous page don't carry over to this one.
			pageEnv.emptyActions();
		}
		
		// Tab priority is an explicit tab >= 0, then the last selected tab, then the current
		// default.
		if(selectedTab >= 0){
			mDefaultTab = selectedTab;
		}
		else if(mSelectedTab >= 0){
			mDefaultTab = mSelectedTab;
		}
		
		// Resetting to -1 means selectTab never matches the previous tab, so selecting a page
		// always renders. For example, with mSelectedTab 2 and selectedTab -1, the default becomes
		// 2, then selectTab(2) renders.
		mSelectedTab = -1;
					
		return selectTab(activity, mDefaultTab);		
	}
	
	
	public boolean selectTab(FragmentActivity activity, int defaultTabIndex){
		// Reselecting the current tab does nothing and returns false.
		if(mSelectedTab != defaultTabIndex){
			return renderUI(activity, defaultTabIndex);
		}
		else{
			return false;
		}
	}
	public abstract Fragment getPageFragment();
	
	public String getControllerType() {
		return mNewPageData.getType();
	}
	
	public String getControllerId() {
		return mNewPageData.getId();
	}
	
	@Override
	public P getIPageData() {
		return mNewPageData;
	}
		
	@Override
	public boolean showMap(FragmentActivity activity, List<IMapDisplay.MapMarker> markers){
		return showMap(activity, markers, false);
	}
	
	protected boolean showMap(FragmentActivity activity, List<IMapDisplay.MapMarker> markers, boolean useDetailContainer){

		String title = null;
		if(mNewPageData!=null){
			title = mNewPageData.getLabel();
		}
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IMapDisplay map =   appData.getMapDisplayer();
		// Only a Fragment result is shown here and returns true. An Intent, null or any other
		// result returns false.
		Object mapResult = map.showMap(activity, title, markers);

		if(mapResult != null){
			if(mapResult instanceof Fragment){
				if(useDetailContainer){
					
					doFragmentTransition(activity, (Fragment)mapResult);
				}
				else{
					// This path keeps the back stack, adds to it and slides in, unlike
					// doFragmentTransition.
					FragmentTransaction fragTran = activity.getSupportFragmentManager().beginTransaction();
					openListFragment(activity, (Fragment)mapResult, true, fragTran, true);
				}
				return true;
			}
			else if(mapResult instanceof Intent){
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param activity
	 * @param tabIndex the tab to render
	 * @return false if this request wasn't processed
	 */
	protected boolean renderUI(FragmentActivity activity, int tabIndex){
		// Set before the fragment is fetched, so it is recorded even when false is returned.
		mSelectedTab = tabIndex;

		Fragment pageFragment = getPageFragment();

		if(pageFragment != null){
			// Usage is reported only when a fragment is actually shown.
			reportUsageForPage();
	        
			doFragmentTransition(activity, pageFragment);
				
			return true;		
		}
		else{
			return false;
		}
	}

	/**
	 * Report for analytics based on regular page data
	 */
	protected void reportUsageForPage(){
		String type = null;
		String id = null;
		String label = null;
		
		if(mNewPageData != null){
			type = mNewPageData.getType();
			label = mNewPageData.getLabel();
			id = mNewPageData.getId();
		}
		
		// Without page data, the record is still sent with null id, label and type.
		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
		.category(0).action(1)
		.pageId(id)
		.pageLabel(label)
		.pageType(type)
		.build());
	}

	protected void doFragmentTransition(FragmentActivity activity,
			Fragment pageFragment) {
		// Pops the whole back stack so this page becomes the root entry.
		clearBackStack(activity);
		
		View view = activity.findViewById(R.id.app_content);
		if(view!=null){
			view.setVisibility(View.VISIBLE);
		}
		
		view = activity.findViewById(R.id.detail_content);
		if(view!=null){
			view.setVisibility(View.VISIBLE);
		}
		
		ConduitFragAct conduitFragAct = (ConduitFragAct) activity;
		
		boolean addToBackStack = false;
		
		//remove detail fragment
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragTran = fragmentManager.beginTransaction();
		// The detail fragment is removed in the same transaction that replaces the main content.
		Fragment detailsFrag = fragmentManager.findFragmentById(R.id.detail_content);
		
		if(detailsFrag != null){
			fragTran.remove(detailsFrag);
		}
		
		Utils.UI.setTransactionAnimByNav(fragTran);
		
		// check if page navigation has home
		if(Injector.getInstance().inject(INavigationProvider.class).hasHomePage()) { 
			// it has home - check if this page should be added to the back stack
			if(addToBackStack()) {
				addToBackStack = true;
			}
		} 
		else { // nav does not have home
			// hide the WebView
			Fragment webViewFrag = conduitFragAct.getWebViewFrag();
			// Without a home page the web view is hidden and the page is never added to the back
			// stack. webview_container must exist in this layout.
			fragTran.hide(webViewFrag);
			
			View webViewContainer = activity.findViewById(R.id.webview_container);
			webViewContainer.setVisibility(View.GONE);
		}
		
		displayCustomBackground(conduitFragAct);
		// No slide animation here. The animation comes from setTransactionAnimByNav.
		openListFragment(activity, pageFragment, addToBackStack, fragTran, false);
        
	}

	@Override
	public void displayCustomBackground(ConduitFragAct conduitFragAct) {
		String url = null;
		if(mNewPageData != null){
			url = mNewPageData.getCustomBackground();
		}
		
		conduitFragAct.displayCustomBackground(url);
	}
	
	/**
	 * 
	 * @return true if need to add this transaction to back stack, false otherwise
	 */
	protected boolean addToBackStack() {
		return true;
	}
	
	protected boolean supportDualPaneDisplay(Fragment fragment){
		return false;
	}
	
	protected boolean isMultiPaneDisplay(Fragment fragment){
		// Needs both subclass support and a tablet.
		return supportDualPaneDisplay(fragment) && DeviceSettings.isTablet();
	}

	protected void clearBackStack(FragmentActivity activity) {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, not
		// immediate.
		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	public void openListFragment(FragmentActivity activity, Fragment pageFragment, boolean addToBackStack, FragmentTransaction fragTransaction, boolean animations) {
		if(addToBackStack)
			fragTransaction.addToBackStack(null);
		
		if(animations){
			// In RTL the slide directions are mirrored.
			if(Injector.getInstance().inject(IAppData.class).isRtl())
			{
				fragTransaction.setCustomAnimations(
							R.anim.slide_in_left, R.anim.slide_out_right, 
							R.anim.slide_in_right, R.anim.slide_out_left
						);
			}
			else{
				fragTransaction.setCustomAnimations(
										R.anim.slide_in_right, R.anim.slide_out_left, 
										R.anim.slide_in_left, R.anim.slide_out_right
										);
			}
		}
				
		//set dual panes display support only if in dual pane mode and fragment supports it
		if(isMultiPaneDisplay(pageFragment) && pageFragment instanceof IMultiPaneSupport){
			((IMultiPaneSupport)pageFragment).setMultiPaneDisplay(true);
		}
		
		// The fragment is tagged with the page id, so page data must not be null here.
		fragTransaction.replace(R.id.app_content, pageFragment, getIPageData().getId());
		// commit() runs asynchronously and throws IllegalStateException after the activity state
		// is saved.
		fragTransaction.commit();
	}
	
	
}
