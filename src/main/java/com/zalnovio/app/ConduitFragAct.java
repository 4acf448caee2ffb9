package com.zalnovio.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.NavigationAdapter;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity: loads the app through AppEngine, then shows the header, the navigation and the pages.
 */
public class ConduitFragAct extends FragmentActivity implements AppEngine.AppEngineObserver {

	private static final String TAG = "ConduitFragAct";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BasePageController> mControllers = new ArrayList<BasePageController>();
	private HeaderFragment mHeaderFragment;
	private Fragment mWebViewFrag;
	private ListView mNavigationList;
	private View mLoadingView;
	private View mRetryView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the pages are rebuilt from the loaded app, not restored
		super.onCreate(null);
		setContentView(R.layout.conduit_main);
		mNavigationList = (ListView) findViewById(R.id.navigation_list);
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
				showState(mLoadingView);
				AppEngine.getInstance().startRetryProcess();
			}
		});

		mHeaderFragment = new HeaderFragment();
		mWebViewFrag = new Fragment();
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
		if (appEngine.getAppId() == null) {
			appEngine.setAppId(getString(R.string.app_id));
		}
		appEngine.registerObserver(this);
	}

	@Override
	protected void onDestroy() {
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
		mLoadingView.setVisibility(state == mLoadingView ? View.VISIBLE : View.GONE);
		mRetryView.setVisibility(state == mRetryView ? View.VISIBLE : View.GONE);
	}

	private void buildApp() {
		if (isFinishing()) {
			return;
		}
		showState(null);
		LayoutApplier.getInstance().applyColors(findViewById(R.id.root));
		mHeaderFragment.applyHeader();
		mHeaderFragment.setHomeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNavigationVisible(mNavigationList.getVisibility() != View.VISIBLE);
			}
		});

		INavigationProvider navigation = Injector.getInstance().inject(INavigationProvider.class);
		if (navigation.hasHomePage()) {
			AppWebViewFragment homePage = new AppWebViewFragment();
			homePage.setArgUrl(navigation.getHomePageUrl());
			homePage.setHasRefreshButton(navigation.hasHomePageRefreshButton());
			mWebViewFrag = homePage;
			getSupportFragmentManager().beginTransaction().replace(R.id.webview_container, homePage).commit();
		}

		List<IPageData> pages = new ArrayList<IPageData>();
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
			break;
		default:
			placement = Utils.LIST_PLACEMENT;
			break;
		}
		mNavigationList.setAdapter(new NavigationAdapter(this, R.layout.navigation_item, R.id.list_item_text, pages, placement));
		mNavigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPage(position);
			}
		});

		// with a home page the app starts on it, under the pages
		if (!mControllers.isEmpty() && !navigation.hasHomePage()) {
			openPage(0);
		}
	}

	private void openPage(int index) {
		setNavigationVisible(false);
		BasePageController controller = mControllers.get(index);
		Injector.getInstance().inject(IAppData.class).setCurrentPageControllerInFoucs(controller);
		controller.selectPage(this, -1);
		mHeaderFragment.onPageChanged(controller.getIPageData().getLabel());
	}

	private void setNavigationVisible(boolean visible) {
		mNavigationList.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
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
		if (Utils.Strings.isBlankString(url)) {
			url = Injector.getInstance().inject(IAppData.class).getBackgroundImage();
		}
		background.setImageDrawable(null);
		if (!Utils.Strings.isBlankString(url)) {
			ImageLoader.getInstance().loadImage(background, url);
		}
	}
}
