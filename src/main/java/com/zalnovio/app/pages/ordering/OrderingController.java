/*
 * Drives a shopping flow inside a content page: it picks which fragment to show for the page's
 * feed and moves the user through the order, delivery, payment and result screens. Tapping a
 * category builds a new controller over a narrowed clone of the feed, while tapping a product is
 * handled by the base controller. The current order, the personal details and a flag saying the
 * delivery dialog was shown live on the page data. Each write goes both to the page data of the
 * controller in focus and to this controller's own, and only when the one in focus is also an
 * ordering page. Personal details are read lazily from a local file the first time they are
 * needed.
 */
package com.zalnovio.app.pages.ordering;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable and ILoadingWait, so the same instance is handed to the loading fragment and gets
 * the callback when the feed arrives.
 */
public class OrderingController extends BaseCmsPageController<IOrderingPageData, IOrderingPageData.IOrderingFeedData> implements IOrderingController, ILoadingWait, Serializable {

	// parameters substituted into the translated share messages
	public static final String LMS_PARAM_PRODUCT_NAME = "productName";
	public static final String LMS_PARAM_APP_LINK = "appLink";
	public static final String LMS_PARAM_APP_NAME = "appName";

	// translation keys used in share messages
	public static final String LMS_BEFORE_PURCHASE_PARAM_SHARE_FACEBOOK = "{$OrderingBeforePurchaseShareFacebook}";
	public static final String LMS_BEFORE_PURCHASE_PARAM_SHARE_TWITTER = "{$OrderingBeforePurchaseShareTwitter}";
	public static final String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$OrderingBeforePurchaseShareEmailTitle}";
	public static final String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$OrderingBeforePurchaseShareEmailBody}";

	/**
	 * Same four keys as the before-purchase set; executeShare picks one set from its
	 * beforePurchase flag.
	 */
	public static final String LMS_AFTER_PURCHASE_PARAM_SHARE_FACEBOOK = "{$OrderingAfterPurchaseShareFacebook}";
	public static final String LMS_AFTER_PURCHASE_PARAM_SHARE_TWITTER = "{$OrderingAfterPurchaseShareTwitter}";
	public static final String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$OrderingAfterPurchaseShareEmailTitle}";
	public static final String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$OrderingAfterPurchaseShareEmailBody}";

	/**
	 * Per instance: set once the file has been read, so a null in the page data later does not
	 * trigger a second read. Controllers built in getNextFragment start with it false.
	 */
	private boolean mPersonalDetailsLoadedFromFile = false;

	public OrderingController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// Asks the location service to refresh its address each time the page fragment is built,
		// before any fragment is chosen.
		Injector.getInstance().inject(ILocation.class).refreshCurrentAddress();

		// No page data or no first content gives the empty fragment; a first content with zero
		// feed items shows a loading fragment; otherwise the fragment is picked from that content.
		if (mNewPageData != null && mNewPageData.getContent(0) != null){
			if (mNewPageData.getContent(0).getFeedItemsCount() == 0) {

				return new LoadingFragment(this, this);
			} else {

				return getDisplayFragment(mNewPageData.getContent(0));
			}
		} else {
			return new OrderingEmptyFragment(this);
		}

	}

	@Override
	protected void doFragmentTransition(FragmentActivity activity, Fragment pageFragment) {
		super.doFragmentTransition(activity, pageFragment);
	}

	/**
	 * Builds the list fragment for whichever controller is passed in, which may be a nested one
	 * from getNextFragment rather than this.
	 */
	public Fragment getPageFragment(IOrderingController orderingController) {
		return new OrderingListFragment(orderingController);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new OrderingDetailsFragment(this);
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab) {
		
		// remove custom view since we enter another fragment
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		
		IOrderingPageData.IOrderingFeedItemData feedItemData = getActiveFeed().getFeedItem(itemIndex);
		boolean isInner = true;
		// A non-item entry acts as a category and opens a nested list over a narrowed feed; a real
		// item goes to the base controller.
		if (!feedItemData.isItem()) {
			// fix current item index
			mNewPageData.getCurrentContent().setCurrentItemIndex(itemIndex);
			Fragment fragment = getNextFragment(feedItemData);
			FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
			openListFragment(activity, fragment, true, fragmentTransaction, true);
		} else {
			isInner = false;
			super.onItemClicked(activity, itemIndex, addSelectedTab);
		}
		// The usage event reports true for category taps and false for product taps.
		Utils.Usages.sendItemViewUsage(feedItemData.getId(), isInner, null, null);
		
		// remove custom view since we have entered another fragment
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
	}

	@Override
	public boolean getRelatedItems(IOrderingPageData.IOrderingFeedItemData item, View relatedItemsView, int maxItems, FragmentActivity activity) {

		ArrayList<IOrderingPageData.IOrderingFeedItemData> items = new ArrayList<IOrderingPageData.IOrderingFeedItemData>();

		int itemsCount = getActiveFeed().getFeedItemsCount();
		for (int i = 0; i < itemsCount; i++) {

			IOrderingPageData.IOrderingFeedItemData currentItem = getActiveFeed().getFeedItem(i);

			// Categories and the clicked item itself (by equals) are skipped. Example: feed
			// [category, A, B, C, D], item B, maxItems 2 gives [A, C].
			if (currentItem.isItem() && !currentItem.equals(item)) {
				items.add(currentItem);
				// A maxItems of zero or less never equals the size after an add, so in that case
				// every other item is collected.
				if (items.size() == maxItems) {
					break;
				}
			}

		}

		// Returns false and leaves the view untouched when no other items exist.
		if (items.size() > 0) {
			OrderingUtils.populateRelatedItemsView(relatedItemsView, items, this, activity);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void executeShare(FragmentActivity fragmentActivity, IOrderingPageData.IOrderingFeedItemData itemData, boolean beforePurchase) {
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		String appName = appData.getApplicationLabel();
		String appLink = appData.getApplicationLink();

		// prepare some data about the application and the product
		String title;
		String twitterTitle;
		String fbDesc;
		String emailSubject;
		String emailBody;

		// prepare data for translate - special tags
		HashMap<String, String> translationParamMap = new HashMap<String, String>();
		// These three values fill the placeholders inside the translated share texts.
		translationParamMap.put(LMS_PARAM_APP_NAME, appName);
		translationParamMap.put(LMS_PARAM_APP_LINK, appLink);
		translationParamMap.put(LMS_PARAM_PRODUCT_NAME, itemData.getName());

		// share data sent to the share window
		JSONObject jsonData = new JSONObject();

		if (beforePurchase) {
			// Every text uses the active feed's custom translation; title and fbDesc both come
			// from the Facebook key and so carry the same text.
			title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
			emailSubject = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), translationParamMap);
			emailBody = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), translationParamMap);
			fbDesc = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
			twitterTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), translationParamMap);
		} else {
			title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
			emailSubject = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), translationParamMap);
			emailBody = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), translationParamMap);
			fbDesc = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
			twitterTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), translationParamMap);
		}

		// store data in the json structure that will be sent to the share
		// window

		try {
			// A JSONException stops the remaining puts, and the share window is still opened with
			// the fields set so far.
			jsonData.put("url", appLink);
			jsonData.put("title", title);
			jsonData.put("twitterTitle", twitterTitle);
			jsonData.put("fbDesc", fbDesc);
			jsonData.put("emailSubject", emailSubject);
			jsonData.put("emailBody", emailBody);

		} catch (JSONException e) { /* Do nothing here */
		}

		// open dialog of share
		Utils.UI.openShareIntent(SocialInfo.build(jsonData), null, fragmentActivity, getActiveFeed().getCustomTranslation(), itemData.getId());
	}

	@Override
	public void dataFinishedLoading(FragmentActivity fragmentActivity, IPageData.IPageFeedData feed, boolean fromCache) {

		// Picks the fragment the same way getPageFragment does for a loaded feed; a null result
		// means nothing is shown.
		Fragment fragment = getDisplayFragment((IOrderingPageData.IOrderingFeedData) feed);
		if (fragment != null) {
			doFragmentTransition(fragmentActivity, fragment);
		}

	}

	@Override
	public void openNextFragment(FragmentActivity activity, IOrderingController.FragmentType type, boolean clearMainFragments) {

		Fragment fragment = null;
		// Only the fragment types listed here create a fragment; MAIN and unknown types leave it
		// null, so openFragment does nothing after the back stack work.
		switch (type) {
		case ORDER:
			// ORDER clears back to the main menu only when the caller asks for it; MAIN, SUCCESS
			// and DELETED_ORDER always do.
			if (clearMainFragments) {
				putMainMenuInTheBackStack(activity);
			}
			fragment = new OrderingDisplayOrderFragment(this);
			break;
		case DELIVERY_OPTIONS:
			fragment = new OrderingDeliveryOptionsFragment(this);
			break;
		case DELIVERY_DETAILS:
			fragment = new OrderingDeliveryDetailsFragment(this);
			break;
		case PAYMENT_OPTIONS:
			fragment = new OrderingPaymentOptionsFragment(this);
			break;
		case CREDIT_CARD_INFORMATION:
			fragment = new OrderingCreditCardInformationFragment(this);
			break;
		case MAIN:
			putMainMenuInTheBackStack(activity);
			break;
		case SUCCESS:
			putMainMenuInTheBackStack(activity);
			fragment = new OrderingSuccessFragment(this);
			// SUCCESS opens its fragment directly and passes false as the last flag, where
			// openFragment passes true, then returns to skip openFragment.
			openListFragment(activity, fragment, true, activity.getSupportFragmentManager().beginTransaction(), false);
			return;
		case FAILURE:
			fragment = new OrderingFailureFragment(this);
			break;
		case DELETED_ORDER:
			putMainMenuInTheBackStack(activity);
			fragment = new OrderingDeletedOrderFragment(this);
			break;
		default:
			break;
		}

		openFragment(activity, fragment);
	}

	private void putMainMenuInTheBackStack(FragmentActivity activity){
		FragmentManager fm;
		try {

			fm = activity.getSupportFragmentManager();
			
			// pop the fragments until we reach the main menu in the stack.
			boolean hasHomepage = Injector.getInstance().inject(INavigationProvider.class).hasHomePage();
			// The entry to pop is at index 1 when a home page sits below the main menu, else at
			// index 0. Popping inclusive removes that entry and all above it. Example: with a home
			// page, [home, menu, list, order] leaves [home].
			FragmentManager.BackStackEntry mainMenu = fm.getBackStackEntryAt(hasHomepage?1:0);
			fm.popBackStack(mainMenu.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

			
		} catch (Exception e) {

			// just log the exception, no need to do something special here.
			Utils.Log.e(this.getClass().getName(), "Failed to putMainMenuInTheBackStack", e);
		}
	}
	
	private void openFragment(FragmentActivity activity, Fragment fragment) {
		if (fragment != null) {
			openListFragment(activity, fragment, true, activity.getSupportFragmentManager().beginTransaction(), true);
		}
	}

	/**
	 * Works on a clone so that extractDataFromItem narrows a copy of the feed and not the one this
	 * controller shows. The new controller wraps cloned page data built around that copy.
	 */
	private Fragment getNextFragment(IOrderingPageData.IOrderingFeedItemData feedItemData) {
		// get clone of feed
		IOrderingPageData.IOrderingFeedData newFeed = getActiveFeed().clone();

		// extract necessary data from item
		newFeed.extractDataFromItem(feedItemData);

		// get clone of data
		IOrderingPageData newData = getIPageData().cloneData(newFeed);

		// build new controler from current controller
		OrderingController newOrderingController = new OrderingController(newData);

		return getPageFragment(newOrderingController);
		
	}

	private Fragment getDisplayFragment(IOrderingPageData.IOrderingFeedData feedData) {
		Fragment fragment = null;
		// if feed
		if (feedData != null && feedData.getFeedItemsCount() == 1) {
			IOrderingPageData.IOrderingFeedItemData feedItemData = feedData.getFeedItem(0);
			if (!feedItemData.isItem()) {
				fragment = getNextFragment(feedItemData);
			} else {
				fragment = getPageDetailFragment();
			}
		} else {
			fragment = getPageFragment(this);
		}
		return fragment;
	}
	
	/**
	 * displays dialog with delivery area 
	 */
	@Override
	public void displayDeliveryAreasDialog(Context context, boolean openfromMenu) {

		IOrderingPageData pageData = getIPageData();
		
		// Opened from the menu, the dialog always shows. Otherwise it shows only until the page
		// data records that it was displayed.
		if (!openfromMenu && pageData.isDeliveryDialogDisplayed())
			return;

		IOrderingPageData.IOrderingFeedData activeFeed = getActiveFeed();
		
		if (activeFeed != null){			
			// get data to display
			String deliveryAreas = activeFeed.getDeliveryAreas();
			String deliveryHours = activeFeed.getDeliveryHours();
			// Nothing happens when delivery areas are null or empty; delivery hours may be null.
			if (deliveryAreas != null && !deliveryAreas.isEmpty()){
				IPageData foregroundPageData = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs().getIPageData();
				// The displayed flag is set only when the page in focus is an ordering page;
				// otherwise it stays unset and the automatic dialog can appear again.
				if (foregroundPageData instanceof IOrderingPageData) {
					((IOrderingPageData) foregroundPageData).setDialogDisplayed(true);
					getIPageData().setDialogDisplayed(true);
				}				
				Dialog d = OrderingUtils.displayDeliveryAreaDialog(context, pageData.getCustomTranslation(), deliveryAreas, deliveryHours);
				// The analytics record is added each time the dialog is shown, whether it was
				// opened from the menu or automatically.
				d.show();
				
				// set analytics_view in case the dialog appears
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0)
						.action(24).type(1).build());
			}	
		}
	}
	
	/**
	 * return true if payment providers supported and false if not.
	 */
	@Override
	public boolean isPaymentProviderSupported() {
		// extract data from current feed
		IOrderingPageData.IOrderingFeedData activeFeed = getActiveFeed();
		// True only when the active feed exists and its provider map has at least one entry.
		if (activeFeed != null){
			HashMap<Integer, OrderingPaymentProvider> paymentProvidersMap = activeFeed.getPaymentProvidersMap();
			if (paymentProvidersMap != null && paymentProvidersMap.size() > 0){
				return true;
			}
		}
		
		return false;
	}
	
	// //////////////////////////////////////////////
	// methods to work with order
	// //////////////////////////////////////////////

	/**
	 * this method is used to add item to order object
	 */
	@Override
	public boolean addItemToOrder(IOrderingPageData.IOrderingFeedItemData feedItemData, Context context) {
		// The context is not used by getOrder; a missing order starts a fresh Order.
		Order order = getOrder(context);
		if (order == null) {
			order = new Order();
		}
		
		// save the flag that indicates new order
		boolean isNewOrder = order.isNewOrder();

		// add item to the order
		order.addOrderItem(feedItemData);

		// save order to page
		setOrderToPage(order);
		
		return isNewOrder;
	}
	
	@Override
	public void deleteOrder(Context context){
		// clear order object
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		// Clears the order on the page in focus and on this page, but only when the page in focus
		// is an ordering page; otherwise both are left unchanged.
		IPageData foregroundPageData = appData.getCurrentPageControllerInFoucs().getIPageData();
		if (foregroundPageData instanceof IOrderingPageData) {
			//use the foreground object 
			((IOrderingPageData) foregroundPageData).setOrder(null);
			
			getIPageData().setOrder(null);
		}
		
	}

	/**
	 * retrieve order object from the page data
	 */
	@Override
	public Order getOrder(Context context) {

		Order order = getIPageData().getOrder();

		return order;
	}

	/**
	 * set order to page object
	 * 
	 * @param order
	 */
	private void setOrderToPage(Order order) {
		// set order object
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		// Both page data objects get the same Order instance, so later changes to it show on both.
		// If the page in focus is not an ordering page, neither is updated.
		IPageData foregroundPageData = appData.getCurrentPageControllerInFoucs().getIPageData();
		if (foregroundPageData instanceof IOrderingPageData) {
			//use the foreground object 
			((IOrderingPageData) foregroundPageData).setOrder(order);
			getIPageData().setOrder(order);
		}
	}

	// //////////////////////////////////////////////
	// methods to work with personal details
	// //////////////////////////////////////////////

	private String getPersonalDetailsFileName() {
		return "personalDetails";
	}

	@Override
	public void savePersonalDetails(Context context, PersonalDetails personalDetails) {
		// Sets the details on the page first, then saves whatever getPersonalDetails returns. If
		// the page in focus is not an ordering page the set is skipped, and the saved object may
		// be the previous one.
		setPersonalDetailsToPage(personalDetails);
		savePersonalDetails(context);
	}

	@Override
	public void savePersonalDetails(Context context) {
		String fileName = getPersonalDetailsFileName();
		// May read the file here if nothing is on the page yet; the result is written back to the
		// page after saving.
		PersonalDetails personalDetails = getPersonalDetails(context);
		Utils.FileManager.saveObjectToFile(fileName, personalDetails, context);
		setPersonalDetailsToPage(personalDetails);
	}

	@Override
	public PersonalDetails getPersonalDetails(Context context) {

		// check if loaded
		PersonalDetails personalDetails = getIPageData().getPersonalDetails();
		// Returns the page's value when present. Otherwise it reads the file only on this
		// instance's first try, and after that returns null.
		if (personalDetails == null && !mPersonalDetailsLoadedFromFile) {
			personalDetails = loadPersonalDetails(context);
		}

		// return personalDetails
		return personalDetails;
	}

	private PersonalDetails loadPersonalDetails(Context context) {

		String fileName = getPersonalDetailsFileName();
		
		PersonalDetails personalDetails = (PersonalDetails) Utils.FileManager.getObjectFromFile(fileName, context);

		// A missing or unreadable file gives an empty PersonalDetails, so the first load never
		// returns null.
		if (personalDetails == null) {
			personalDetails = new PersonalDetails();
		}

		setPersonalDetailsToPage(personalDetails);
		// Set after the page is updated, so even an empty result counts as loaded for this
		// instance.
		mPersonalDetailsLoadedFromFile = true;
		

		return personalDetails;
	}

	private void setPersonalDetailsToPage(PersonalDetails personalDetails) {
		// set personal details object
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IPageData foregroundPageData = appData.getCurrentPageControllerInFoucs().getIPageData();
		// The same guard as for the order: both page data objects are updated together, or neither
		// is.
		if (foregroundPageData instanceof IOrderingPageData) {
			//use the foreground object 
			((IOrderingPageData) foregroundPageData).setPersonalDetails(personalDetails);
			getIPageData().setPersonalDetails(personalDetails);
		}
	}
	
}
