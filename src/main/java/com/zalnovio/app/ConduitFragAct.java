/*
 * The main screen hands loading of the app to AppEngine as its observer. It shows a loading view,
 * then a retry view if loading fails, or on success builds the header, an optional home page, the
 * navigation and one page controller per shown page. AppEngine callbacks are posted to the main
 * thread before they touch views. Notification actions that arrive before the app is built wait in
 * mPendingNotificationActions and run at the end of buildApp. While the activity is resumed, local
 * broadcasts show an in-app dialog or run actions at once.
 */
package com.zalnovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.audioplayer.AudioPanelFragment;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.NavigationAdapter;
import com.zalnovio.app.gcm.Notification;
import com.zalnovio.app.gcm.NotificationDialogFragment;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity: loads the app through AppEngine, then shows the header, the navigation and the pages.
 */
public class ConduitFragAct extends FragmentActivity implements AppEngine.AppEngineObserver {

	private static final String TAG = "ConduitFragAct";

	/**
	 * Bound to the main looper, so a callback posted from any thread runs on the UI thread, after
	 * the current message such as onCreate has finished.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept in step with the pages given to the navigation adapter, so adapter position i opens
	 * controller i.
	 */
	private final List<BasePageController> mControllers = new ArrayList<BasePageController>();
	private HeaderFragment mHeaderFragment;
	/**
	 * Starts as an empty placeholder and becomes the home page in buildApp when the app has one;
	 * the back stack listener only acts once it is a ConduitFragment.
	 */
	private Fragment mWebViewFrag;
	/**
	 * Starts as the side list and becomes the grid for grid navigation; setNavigationVisible and
	 * onBackPressed act on whichever it holds.
	 */
	private AbsListView mNavigationList;
	private View mLoadingView;
	private View mRetryView;
	/**
	 * Actions from a launching notification, held until the controllers exist; null means none are
	 * waiting.
	 */
	private List<Notification.Action> mPendingNotificationActions;
	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The two actions registered in onResume carry different extras: ACTION carries in-app
			// data for a dialog, and the other carries a list of actions to run.
			if (NotificationHandler.ACTION.equals(intent.getAction())) {
				showNotificationDialog(NotificationDialogFragment.newInstance(intent.<Parcelable>getParcelableExtra(NotificationHandler.IN_APP_DATA)));
			} else {
				runNotificationActions(intent.<Notification.Action>getParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the pages are rebuilt from the loaded app, not restored
		super.onCreate(null);
		setContentView(R.layout.conduit_main);
		mNavigationList = (AbsListView) findViewById(R.id.navigation_list);
		mLoadingView = findViewById(R.id.loading_view);
		mRetryView = findViewById(R.id.retry_view);

		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		((TextView) mRetryView.findViewById(R.id.title)).setText(localization.getTranslatedString("{$DialogCaptionNetworkUnavailable}", null, null));
		((TextView) mRetryView.findViewById(R.id.description)).setText(localization.getTranslatedString("{$DialogCaptionNetworkUnavailableDescription}", null, null));
		TextView retryButton = (TextView) mRetryView.findViewById(R.id.reload_btn);
		retryButton.setText(localization.getTranslatedString("{$ButtonRetry}", null, null));
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back to the loading view; AppEngine answers the retry through
				// updateFinishUploadData or appLoadingFailed again.
				showState(mLoadingView);
				AppEngine.getInstance().startRetryProcess();
			}
		});

		mHeaderFragment = new HeaderFragment();
		mWebViewFrag = new Fragment();
		// The header and placeholder are added without a back stack entry, so back never removes
		// them.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.header_container, mHeaderFragment)
				.add(R.id.webview_container, mWebViewFrag)
				.commit();

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// back on the home page, which stayed resumed under the pages
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && mWebViewFrag instanceof ConduitFragment) {
					mHeaderFragment.onNavigationPageDisplaying();
					((ConduitFragment) mWebViewFrag).showInHeader();
				}
			}
		});

		AppEngine appEngine = AppEngine.getInstance();
		// An id that AppEngine already holds is kept; the resource id is used only when none is
		// set.
		if (appEngine.getAppId() == null) {
			appEngine.setAppId(getString(R.string.app_id));
		}
		// Because both callbacks post to mHandler, even a report made during registration runs
		// after onCreate returns and the views exist.
		appEngine.registerObserver(this);
		((ConduitApplication) getApplication()).setAudioResumeActivityClass(getClass());
		// On a cold start mControllers is still empty, so the actions only wait for buildApp.
		onNotificationIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets later getIntent calls see the newest notification intent.
		setIntent(intent);
		onNotificationIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NotificationHandler.getInstance().setMainActivity(this);
		IntentFilter filter = new IntentFilter(NotificationHandler.ACTION);
		filter.addAction(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
		LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, filter);
		// The dialog is tagged with ACTION, so an in-app notification stored in preferences is
		// shown only when no such dialog is already up. A null dialog is skipped by
		// showNotificationDialog.
		if (getSupportFragmentManager().findFragmentByTag(NotificationHandler.ACTION) == null) {
			showNotificationDialog(NotificationDialogFragment.newInstance(PreferencesWrapper.getStringValue("notification_inapp")));
		}
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: broadcasts are received only while the activity is resumed.
		NotificationHandler.getInstance().setMainActivity(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Runnables already posted can still run after this, which is why buildApp checks
		// isFinishing.
		AppEngine.getInstance().unregisterObserver(this);
		super.onDestroy();
	}

	// AppEngine may call these off the main thread, and while this activity is still being created
	@Override
	public void updateFinishUploadData() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				buildApp();
			}
		});
	}

	@Override
	public void appLoadingFailed() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showState(mRetryView);
			}
		});
	}

	private void showState(View state) {
		// Passing null hides both views; buildApp does this once the app is built.
		mLoadingView.setVisibility(state == mLoadingView ? View.VISIBLE : View.GONE);
		mRetryView.setVisibility(state == mRetryView ? View.VISIBLE : View.GONE);
	}

	private void buildApp() {
		// A posted build can land after the activity started finishing.
		if (isFinishing()) {
			return;
		}
		showState(null);
		LayoutApplier.getInstance().applyColors(findViewById(R.id.root));
		mHeaderFragment.applyHeader();
		// The audio panel is added only once, even if buildApp runs again.
		if (getSupportFragmentManager().findFragmentById(R.id.audio_player_container) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.audio_player_container, new AudioPanelFragment()).commit();
		}
		mHeaderFragment.setHomeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header's home button toggles the navigation.
				setNavigationVisible(mNavigationList.getVisibility() != View.VISIBLE);
			}
		});

		INavigationProvider navigation = Injector.getInstance().inject(INavigationProvider.class);
		if (navigation.hasHomePage()) {
			AppWebViewFragment homePage = new AppWebViewFragment();
			homePage.setArgUrl(navigation.getHomePageUrl());
			homePage.setHasRefreshButton(navigation.hasHomePageRefreshButton());
			mWebViewFrag = homePage;
			// The home page replaces the placeholder and stays beneath the pages; getWebViewFrag
			// now returns it.
			getSupportFragmentManager().beginTransaction().replace(R.id.webview_container, homePage).commit();
		}

		List<IPageData> pages = new ArrayList<IPageData>();
		// Cleared so a second build doesn't add duplicates. Pages with no controller are left out
		// of both lists: with pages A, B and C, where B has no controller, the adapter shows A and
		// C, and position 1 opens C's controller.
		mControllers.clear();
		for (IPageData page : Injector.getInstance().inject(IAppData.class).getPages()) {
			BasePageController controller = PagesRegistery.getInstance().createController(page);
			if (controller != null) {
				pages.add(page);
				mControllers.add(controller);
			}
		}

		int placement;
		switch (navigation.getNavigationType()) {
		case INavigationProvider.NAVIGATION_TABS:
			placement = Utils.TAB_PLACEMENT;
			break;
		case INavigationProvider.NAVIGATION_GRID:
			placement = Utils.GRID_PLACEMENT;
			// Grid navigation shows in the grid view; the side list is then left without an
			// adapter.
			mNavigationList = (AbsListView) findViewById(R.id.navigation_grid);
			break;
		default:
			placement = Utils.LIST_PLACEMENT;
			break;
		}
		NavigationAdapter adapter = new NavigationAdapter(this, R.layout.navigation_item, R.id.list_item_text, pages, placement);
		mNavigationList.setAdapter(adapter);
		mNavigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPage(position, -1);
			}
		});
		// tabs stay on the screen, under the pages
		if (placement == Utils.TAB_PLACEMENT) {
			TwoWayGridView tabs = (TwoWayGridView) findViewById(R.id.navigation_tabs);
			tabs.setAdapter(adapter);
			tabs.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
					openPage(position, -1);
				}
			});
			tabs.setVisibility(View.VISIBLE);
		}

		// with a home page the app starts on it, under the pages
		if (!mControllers.isEmpty() && !navigation.hasHomePage()) {
			openPage(0, -1);
		}
		// Runs here because jumpToPage needs the controllers built above.
		runNotificationActions(mPendingNotificationActions);
	}

	private void openPage(int index, int tab) {
		// The navigation closes before the page opens; a tab of -1 asks for no particular tab.
		setNavigationVisible(false);
		BasePageController controller = mControllers.get(index);
		// The controller is marked as current in IAppData before it selects its page.
		Injector.getInstance().inject(IAppData.class).setCurrentPageControllerInFoucs(controller);
		controller.selectPage(this, tab);
		mHeaderFragment.onPageChanged(controller.getIPageData().getLabel());
	}

	/**
	 * The app was opened from a push notification: its actions run once the app is built.
	 */
	private void onNotificationIntent(Intent intent) {
		if (NotificationHandler.RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY.equals(intent.getAction())) {
			NotificationHandler.getInstance().sendPushIndicationToAnalyticsIfHaveAny();
			mPendingNotificationActions = intent.getParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
			// If the app is already built (a new intent while running), the actions run now;
			// otherwise they wait for buildApp.
			if (!mControllers.isEmpty()) {
				runNotificationActions(mPendingNotificationActions);
			}
		}
	}

	private void showNotificationDialog(NotificationDialogFragment dialog) {
		if (dialog != null) {
			dialog.show(getSupportFragmentManager(), NotificationHandler.ACTION);
		}
	}

	private void runNotificationActions(List<Notification.Action> actions) {
		// Cleared first, so pending actions run at most once, even when the list passed in is
		// null.
		mPendingNotificationActions = null;
		if (actions == null) {
			return;
		}
		for (Notification.Action action : actions) {
			// Only JumpToPage and OpenAdmin actions do anything; other kinds are passed over.
			if (action instanceof Notification.Action.JumpToPage) {
				jumpToPage((Notification.Action.JumpToPage) action);
			} else if (action instanceof Notification.Action.OpenAdmin) {
				Utils.Navigation.openComoToGo(this, ((Notification.Action.OpenAdmin) action).getRelativePath());
			}
		}
	}

	private void jumpToPage(Notification.Action.JumpToPage action) {
		for (int i = 0; i < mControllers.size(); i++) {
			IPageData page = mControllers.get(i).getIPageData();
			// An action whose page id matches no controller opens nothing.
			if (page.getId().equals(action.getPageId())) {
				int tab = -1;
				// The tab stays -1 when the action has no tab id or no content matches; if several
				// contents match, the last wins. For example, tab id "t2" on content index 2 gives
				// openPage(i, 2).
				for (int t = 0; t < page.getNumberOfContents(); t++) {
					if (action.getTabId() != null && action.getTabId().equals(page.getContent(t).getId())) {
						tab = t;
					}
				}
				openPage(i, tab);
				return;
			}
		}
	}

	private void setNavigationVisible(boolean visible) {
		mNavigationList.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the navigation, then lets the page environment consume it, and only
		// then falls to the default behaviour.
		if (mNavigationList.getVisibility() == View.VISIBLE) {
			setNavigationVisible(false);
			return;
		}
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment != null && pageEnvironment.handleBackAction()) {
			return;
		}
		super.onBackPressed();
	}

	public void hideInputBox() {
		View focused = getCurrentFocus();
		if (focused != null) {
			// The keyboard can only be hidden through the window token of a focused view, so
			// nothing happens without one.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public Fragment getWebViewFrag() {
		return mWebViewFrag;
	}

	/**
	 * Shows the page's background image, or the app's when the page has none.
	 */
	public void displayCustomBackground(String url) {
		ImageView background = (ImageView) findViewById(R.id.custom_background);
		// A blank page image falls back to the app's background image.
		if (Utils.Strings.isBlankString(url)) {
			url = Injector.getInstance().inject(IAppData.class).getBackgroundImage();
		}
		// Cleared first, so an earlier page's image doesn't stay up when both URLs are blank.
		background.setImageDrawable(null);
		if (!Utils.Strings.isBlankString(url)) {
			ImageLoader.getInstance().loadImage(background, url);
		}
	}
}
