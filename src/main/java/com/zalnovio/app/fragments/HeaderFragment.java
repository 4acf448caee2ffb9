/*
 * Builds and drives the app's top header bar inside a fragment. It registers itself with the
 * Injector as the IPageEnvironment, inflates an LTR or RTL header layout into a stub, shows a text
 * or image title, and renders a list of actions into an ActionsContainer. Page, feed and
 * back-stack calls are passed to a controller chosen from the header display type: the base
 * controller switches between the app title and a page title with an icon, and its subclass keeps
 * the app title always shown. applyHeader must run after the view exists and before the
 * controller-forwarding methods, because it creates the controller and binds the actions
 * container.
 */
package com.zalnovio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.ActionsContainer;
import com.zalnovio.app.views.PopupUtils;

import java.util.LinkedList;
import java.util.List;

public class HeaderFragment extends Fragment implements IPageEnvironment
{
	private final static String TAG = "HeaderFragment";

	
	/**
	 * Kept in insertion order. Adding an action that is already present (matched by equals) moves
	 * it to the end, and every change is pushed to mActionsLayout through rebuildActionsLayout.
	 */
	private final List<Action> mActionBarActions = new LinkedList<Action>();
	/**
	 * Written by both setEnable overloads. The float overload counts only values close to 1 as
	 * enabled.
	 */
	private boolean mIsEnable = true;
	/**
	 * Runs from the back area click when the computed back stack size is zero. When it is null,
	 * the back area is made unclickable on the navigation page.
	 */
	private View.OnClickListener mHomeClickListener = null;
	/**
	 * Used by handleBackAction. It also adds one level to the back stack count while its
	 * hasBackAction returns true.
	 */
	private BackListener 	mBackListener = null;

	/**
	 * Read in applyHeader. It picks the header layout, title gravity, back icon drawable and which
	 * side gets extra padding.
	 */
	private boolean mIsRtl;
	/**
	 * Stays null until applyHeader binds it, so rebuildActionsLayout and emptyActions skip the
	 * container before then.
	 */
	private ActionsContainer mActionsLayout;
	
	/**
	 * Created in applyHeader. The forwarding methods below dereference it, so they need
	 * applyHeader to have run.
	 */
	private IHeaderController mHeaderController;

	// Custom layout specific
	private ViewGroup mCustomLayout = null;
	/**
	 * Set by showCustomView, so removeCustomView restores sibling views only when a custom view is
	 * actually showing.
	 */
	private boolean mCustomLayoutVisible = false;
	// Custom layout specific

	

	private static final float HEADER_TEXT_SIZE = 20f;
	
	public HeaderFragment()
	{
		// Registration happens at construction, before any view exists, so code that resolves
		// IPageEnvironment early can reach methods that depend on applyHeader.
		Injector.getInstance().registerInjection(IPageEnvironment.class, this);
	}
	
	/**
	 * Display type 1 selects the plain page-title controller, and every other value selects
	 * HeaderControllerAppHeader. Constructing either one adds it as a back stack listener on the
	 * fragment manager.
	 */
	protected IHeaderController getHeaderController(int headerDisplayType)
	{
		IHeaderController headerController = null;
		switch (headerDisplayType)
		{
		case 1:
			headerController = new HeaderControllerPageTitle();
			break;
		default:
			headerController = new HeaderControllerAppHeader();
			break;
		}
		
		return headerController;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates only the outer header containing the ViewStub. The LTR or RTL content is added
		// later by applyHeader.
		return inflater.inflate(R.layout.header_action, container, false);
	}
	
	/**
	 * Reads the RTL flag and header config from IAppData, picks a controller, and then fills the
	 * stub. A ViewStub replaces itself in its parent when inflated, so only the first call finds
	 * it and builds the header.
	 */
	public void applyHeader()
	{
		View root = getView();
		
		/* Retrieve RTL flag */
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		
		IAppData.IHeader appHeader = Injector.getInstance().inject(IAppData.class).getApplicationHeader();
		mHeaderController = getHeaderController(appHeader.getDisplay());
		
		// Switches to the inner view with id root when the layout has one, because the stub and
		// header children sit under it.
		root = getRoot(root);
		
		if(root != null)
		{
			/* Layout creating logic */
			ViewStub stub = (ViewStub) root.findViewById(R.id.stub);
			if (stub != null)
			{
				/* Inflate correct layout */
				stub.setLayoutResource(mIsRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr);
				stub.inflate();
				
				/* Bind UI elements */
				AQuery aq = new AQuery(getActivity(), root);
				AQuery headerLabel = aq.find(R.id.header_text);
				AQuery headerImage = aq.find(R.id.header_img);
				
				mActionsLayout = (ActionsContainer) root.findViewById(R.id.actions_container);
				mActionsLayout.setIsRtl(mIsRtl);
				
				View titleView = null;
				
				/* Set header content */
				switch (appHeader.getType())
				{
				case 0:
					headerImage.gone();
					
					String header = appHeader.getContent();
					headerLabel.visible().text(header)
						.textSize(HEADER_TEXT_SIZE);
					titleView = headerLabel.getView();
					break;
				
				case 1:
					headerLabel.gone();
					headerImage.visible();
					
					titleView  = headerImage.getView();

					break;
				}
				
				// Must come after the views are bound and before configureHeaderHeight. That
				// method calls the controller's onConfigurationChanged, which uses views that
				// setLayout looks up.
				mHeaderController.setLayout(root, titleView);
				
				LayoutApplier.getInstance().applyColors(root);
				
				configureHeaderHeight(root, getResources().getConfiguration());
				
				ImageView headerIv = headerImage.getImageView();
				// The image URL is loaded even for a text header. A loaded bitmap is scaled to the
				// portrait bar height whatever the current orientation.
				ImageLoader.getInstance().loadImage(headerIv,
						appHeader.getImageUrl(), new ImageLoaderCallbackWrapper() {
					@Override
					public void success(String url,
							ImageView iv, Bitmap bm, int status) {
						Resources res = getResources();
						int compHeight = res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
						Bitmap scaledImage = Utils.Images.scaleImage(bm, -1, compHeight, true);
						iv.setImageBitmap(scaledImage);
					}
				});
			}
		}
	}

	/**
	 * Returns the descendant with id root when one exists, otherwise the given view unchanged. A
	 * null input returns null.
	 */
	private View getRoot(View root)
	{
		if (root != null)
		{
			View tempRoot = root.findViewById(R.id.root);
			if (tempRoot != null)
				root = tempRoot;
		}
		
		return root;
	}

	
	@Override
	public void setHomeClickListener(View.OnClickListener homeClickListener)
	{
		mHomeClickListener = homeClickListener;
	}

	@Override
	public void onNavigationPageDisplaying()
	{
		mHeaderController.onNavigationPageDisplaying();
	}

	@Override
	public void onPageChanged(String pageName)
	{
		mHeaderController.onPageChanged(pageName);
	}

	@Override
	public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener)
	{
		mHeaderController.setFeedsNavigation(feedsTitles, listener);
	}


	@Override
	public void displayFeed(int feedIndex)
	{
		// The controller reads the feed popup, so setFeedsNavigation with a non-null list must
		// have been called first. Out-of-range indexes are ignored there.
		mHeaderController.setCurrentFeed(feedIndex);
	}

	@Override
	public void emptyActions()
	{
		// Clears the list and the container's views without a rebuild. Nothing is shown until the
		// next add triggers rebuildActionsLayout.
		mActionBarActions.clear();
		
		if (mActionsLayout != null)
		{
			mActionsLayout.removeAllViews();
		}
	}

	@Override
	public void addAction(Action action)
	{
		if (action != null)
		{
			// Re-adding moves the action to the end. For example, [A, B, C] plus addAction(A)
			// becomes [B, C, A] and is then rebuilt.
			int actIndex = mActionBarActions.indexOf(action);
			if (actIndex >= 0)
				mActionBarActions.remove(actIndex);

			mActionBarActions.add(action);
			
			rebuildActionsLayout();
		}
	}

	@Override
	public void addActions(List<Action> actions)
	{
		if (actions != null)
		{
			// Any non-empty list sets this, so only a null or empty list skips the rebuild.
			// Duplicates inside the list follow the same move-to-end rule as addAction.
			boolean modified = false;
			for (Action act : actions)
			{
				int actIndex = mActionBarActions.indexOf(act);
				if (actIndex >= 0)
					mActionBarActions.remove(actIndex);

				mActionBarActions.add(act);
				modified = true;
			}

			if (modified)
			{
				rebuildActionsLayout();
			}
		}
	}

	@Override
	public void removeAction(int actionId)
	{
		// The removal runs in the visitor after performOnAction has left its loop, so the list is
		// not changed while it is being iterated. An unknown id changes nothing.
		performOnAction(actionId, new Visitor<Action>()
		{
			@Override
			public boolean perform(Action visited)
			{
				synchronized (mActionBarActions)
				{
					mActionBarActions.remove(visited);
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Finds the first action with the given id, runs the visitor on it, and rebuilds the layout,
	 * returning true. It ignores the visitor's return value. When no action matches, it returns
	 * false and skips the rebuild.
	 */
	private boolean performOnAction(int actionId, Visitor<Action> visitor)
	{
		boolean result;
		
		Action toRemove = null;
		for (Action act : mActionBarActions)
		{
			if (act.getId() == actionId)
			{
				toRemove = act;
				break;
			}
		}

		if (toRemove != null)
		{			
			if (visitor != null)
				visitor.perform(toRemove);
			
			rebuildActionsLayout();
			
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}
	
	@Override
	public boolean isEnable()
	{
		return mIsEnable;
	}

	@Override
	public void setEnable(float enabled)
	{
		// The value doubles as the container's alpha. Only values above 0.9999 count as enabled:
		// 0.5 gives half alpha and disabled, while 1.0 gives full alpha and enabled. View.setAlpha
		// exists only from Honeycomb on.
		mIsEnable = enabled > 0.9999;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mActionsLayout.setAlpha(enabled);
		}
		
		mActionsLayout.setEnabled(mIsEnable);
	}
	
	@Override
	public void setEnable(boolean enabled)
	{
		mIsEnable = enabled;
		Utils.Log.i(TAG, "isEnable: " + mIsEnable);
		// Unlike the float overload, this hides or shows the whole container rather than fading
		// it.
		mActionsLayout.setVisibility(mIsEnable ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void addBackButton()
	{
		// Adds a virtual back level on top of the fragment back stack, so the back icon appears
		// without a fragment transaction.
		mHeaderController.addBackRecord();
	}
	
	@Override
	public void removeBackButton()
	{
		mHeaderController.resetBackStack();
	}
	
	@Override
	public void setBackHandler(BackListener listener)
	{
		mBackListener = listener;
	}
	
	@Override
	public boolean handleBackAction()
	{
		// Returns false when no listener is set, leaving the back press to the caller.
		return mBackListener != null && mBackListener.handleBackPressed();
	}

	@Override
	public boolean setBadge(int actionId, final String badge)
	{
		// Returns false when no action has this id. A null badge, as clearBadge passes, goes to
		// the action's setBadge like any other value.
		return performOnAction(actionId, new Visitor<Action>()
		{
			@Override
			public boolean perform(Action visited)
			{
				visited.setBadge(badge);
				
				return true;
			}
		});
	}
	
	@Override
	public boolean clearBadge(int actionId)
	{
		return setBadge(actionId, null);
	}
	
	@Override
	public void showCustomView(View customView)
	{
		View root = getView();
		root = getRoot(root);
		
		if (root != null)
		{
			// Clears any earlier custom view first, so only one custom view is hosted at a time.
			mCustomLayout = (ViewGroup) root.findViewById(R.id.custom_layout);
			mCustomLayout.removeAllViews();
			mCustomLayout.addView(customView);
			mCustomLayout.setVisibility(View.VISIBLE);
			mCustomLayoutVisible = true;
			
			if (root instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) root;
				int count = group.getChildCount();
				
				// Hides every direct child of the root except the custom container.
				// removeCustomView later sets them all to VISIBLE, not to their earlier state.
				for (int i = 0; i < count; i++)
				{
					View temp = group.getChildAt(i);
					
					if (temp != mCustomLayout)
					{
						temp.setVisibility(View.GONE);
					}
				}
			}
			
			// Re-applied so the newly added custom view picks up the header colors.
			LayoutApplier.getInstance().applyColors(root);
		}
	}
	
	@Override
	public void removeCustomView()
	{
		// Does nothing unless showCustomView has run since the last removal.
		if (mCustomLayoutVisible)
		{
			View root = getView();
			root = getRoot(root);
			
			if (mCustomLayout != null && root != null)
			{
				mCustomLayout.setVisibility(View.GONE);
				mCustomLayout.removeAllViews();
				
				if (root instanceof ViewGroup)
				{
					ViewGroup group = (ViewGroup) root;
					int count = group.getChildCount();
					
					for (int i = 0; i < count; i++)
					{
						View temp = group.getChildAt(i);
						
						if (temp != mCustomLayout)
						{
							temp.setVisibility(View.VISIBLE);
						}
					}
				}
				
				
				mCustomLayoutVisible = false;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// rebuildActionsLayout reads the orientation from the resources, while
		// configureHeaderHeight uses newConfig.
		rebuildActionsLayout();
		
		View rootView = getView();
		configureHeaderHeight(rootView, newConfig);
		if (rootView != null)
			rootView.invalidate();
	}
	
	/**
	 * Sets how many actions the container may show. Tablets (isMultipane) get 5 in landscape and 4
	 * in portrait. Phones get 3 in landscape and 1 in portrait. A phone in portrait gets 0 when
	 * the header type is 1 and the app-header controller is active.
	 */
	private void rebuildActionsLayout()
	{
		if (mActionsLayout != null)
		{
			int maxItemsCount;
			
			Resources res = getResources();
			boolean isTablet = res.getBoolean(R.bool.isMultipane);
			boolean isLandScape = Configuration.ORIENTATION_LANDSCAPE == res.getConfiguration().orientation; 
			
			
			if (isTablet)
			{
				if (isLandScape)
				{
					maxItemsCount = 5;
				}
				else
				{
					maxItemsCount = 4;
				}
			}
			else
			{
				if (isLandScape)
				{
					maxItemsCount = 3;
				}
				else
				{
					maxItemsCount = 1;
					
					if (Injector.getInstance().inject(IAppData.class).getApplicationHeader().getType() == 1)
					{
						if (mHeaderController != null &&
								mHeaderController instanceof HeaderControllerAppHeader)
							maxItemsCount = 0;
					}
				}
			}
			
			mActionsLayout.setActionDisplayLimit(maxItemsCount);
			mActionsLayout.buildAction(mActionBarActions);
		}
	}
	
	/**
	 * getDimensionPixelSize returns pixels, so the value goes straight into the layout height. The
	 * controller then adjusts its own text sizes and feed area.
	 */
	private void configureHeaderHeight(View view, Configuration config)
	{
		int heightInDp;
		
		if (Configuration.ORIENTATION_LANDSCAPE == config.orientation)
		{
			heightInDp = getResources().getDimensionPixelSize(R.dimen.action_bar_height_landscape);
		}
		else
		{
			heightInDp = getResources().getDimensionPixelSize(R.dimen.action_bar_height_portrait);
		}
		
		view.getLayoutParams().height = heightInDp;
		
		if (mHeaderController != null)
			mHeaderController.onConfigurationChanged(config);
	}
	
	// //////////////////////////////////////////////////////////////////
	// INTERNAL
	private interface IHeaderController extends FragmentManager.OnBackStackChangedListener
	{
		/**
		 * Extends the back stack listener so each controller refreshes its back icon and title
		 * when fragment entries change.
		 */
		void setLayout(View container, View actionLayout);
		void onNavigationPageDisplaying();
		void onPageChanged(String pageName);
		void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener);
		void setCurrentFeed(int feedNumber);
		void onConfigurationChanged(Configuration config);
		void resetBackStack();
		void addBackRecord();
		View getCustomView();
	}
	
	private class HeaderControllerPageTitle implements IHeaderController
	{
		protected View mAppIcon;
		protected TextView mPageTitle;
		protected View mTitleView;
		protected ImageView mBackIcon;
		protected View mBackArea;
		protected TextView mFeedSpinnerTitle;
		protected ImageView mFeedSpinnerIcon;
		protected View mFeedSelectionView;
		protected OnFeedChangeListener mFeedChangeListener;
		protected PopupWindow mFeedWindow;
		/**
		 * Virtual back levels from addBackRecord. They are added to the fragment manager's entry
		 * count in getBackStackSize.
		 */
		protected int mBackStackSize = 0;
		
		public HeaderControllerPageTitle()
		{
			getFragmentManager().addOnBackStackChangedListener(this);
		}
		
		@Override
		public void setLayout(final View layout, View title)
		{
			mTitleView = title;
			mBackArea = layout.findViewById(R.id.back_area);

			mPageTitle = (TextView) layout.findViewById(R.id.title);
			mBackIcon = (ImageView) mBackArea.findViewById(R.id.back_icon);
			mAppIcon = mBackArea.findViewById(R.id.icon);
			
			// A drawable named icon in the app package is shown first, if it exists, since
			// getIdentifier returns 0 otherwise. It is replaced only when the loader delivers a
			// non-null bitmap.
			String iconUrl = Injector.getInstance().inject(IAppData.class).getApplicationIcon();
			int fallbackId = getResources().getIdentifier("icon", "drawable", getActivity().getPackageName());
			if (fallbackId != 0)
				((ImageView) mAppIcon).setImageResource(fallbackId);
			
			ImageLoader.getInstance().loadImage((ImageView) mAppIcon, iconUrl, new ImageLoaderCallbackWrapper()
			{
				@Override
				public void success(String url, ImageView iv, Bitmap bm, int status)
				{
					if (bm != null)
						iv.setImageBitmap(bm);
				}
			});
			
			mBackArea.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Hides the soft keyboard, then either sends a Back key down/up pair through
					// the activity when any back level exists, or calls the home listener.
					int backStackSize = getBackStackSize();
					
					InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					View focused = getActivity().getCurrentFocus();
					if (focused != null)
						inputMgr.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					if (backStackSize > 0)
					{
						getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					}
					else if (mHomeClickListener != null)
					{
						mHomeClickListener.onClick(v);
					}
				}
			});
			
			mFeedSpinnerTitle = (TextView) layout.findViewById(R.id.description);
			mFeedSpinnerIcon = (ImageView) layout.findViewById(R.id.spinner_icon);
			mFeedSelectionView = layout.findViewById(R.id.feed_selection_area);
			mFeedSelectionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopupUtils.handlePopupWindowDisplaying(mFeedWindow, v, layout);
				}
			});
			// Stays unclickable until setFeedsNavigation receives more than one title.
			mFeedSelectionView.setClickable(false);
			
			mFeedSpinnerTitle.setVisibility(View.GONE);
			mFeedSpinnerIcon.setVisibility(View.GONE);
			
			// Syncs the back icon, padding and title mode with the current back stack as soon as
			// the views are bound.
			onBackStackChanged();
		}
		
		/**
		 * true shows the header title view and hides the app icon and page title, and false does
		 * the reverse. The feed spinner parts are hidden in both cases.
		 */
		protected void setTitleVisible(boolean isVisible)
		{
			int visibility = isVisible ? View.GONE : View.VISIBLE;
			
			mTitleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			mAppIcon.setVisibility(visibility);
			mPageTitle.setVisibility(visibility);
			mFeedSpinnerTitle.setVisibility(View.GONE);
			mFeedSpinnerIcon.setVisibility(View.GONE);
		}

		@Override
		public void onNavigationPageDisplaying()
		{
			setTitleVisible(true);
			
			mFeedSelectionView.setClickable(false);
			((View) mFeedSelectionView.getParent()).setVisibility(View.GONE);
			
			// On the navigation page an image title may use the full screen width. On other pages
			// setPageTitle limits it to half.
			if (mTitleView instanceof ImageView)
			{
				DisplayMetrics displayMetric = getResources().getDisplayMetrics();
				int maxWidth = Utils.UI.getScreenDimensions(getActivity(),
						null, displayMetric).x;
				((ImageView) mTitleView).setMaxWidth(maxWidth);
			}
			
			if (mHomeClickListener == null)
				mBackArea.setClickable(false);
		}

		@Override
		public void onPageChanged(String pageName)
		{
			setPageTitle(pageName, true);
		}
		
		/**
		 * A null pageName keeps the previous text. Clearing the feed listener means feeds must be
		 * set again after each page change. The title is centred vertically until
		 * setFeedsNavigation moves it to the top.
		 */
		protected void setPageTitle(String pageName, boolean shouldResetBackStack)
		{
			if (shouldResetBackStack)
				resetBackStack();
			
			setTitleVisible(false);
			
			if (pageName != null)
				mPageTitle.setText(pageName);
			
			mFeedChangeListener = null;
			mFeedSelectionView.setClickable(false);

			((View) mFeedSelectionView.getParent()).setVisibility(View.VISIBLE);
			mActionsLayout.setVisibility(View.VISIBLE);
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
			params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
			
			mBackArea.setClickable(true);
			
			if (mTitleView instanceof ImageView)
			{
				DisplayMetrics displayMetric = getResources().getDisplayMetrics();
				int maxWidth = Utils.UI.getScreenDimensions(getActivity(),
						null, displayMetric).x / 2;
				((ImageView) mTitleView).setMaxWidth(maxWidth);
			}
		}

		@Override
		public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener)
		{
			if (feedsTitles != null)
			{
				mFeedChangeListener = listener;
				// A new popup is built on each call. Picking an item reports its position to the
				// listener and shows the item's text as the feed title.
				mFeedWindow = PopupUtils.getPopupWindow(mFeedSelectionView.getContext(), feedsTitles, mIsRtl, new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
					{
						mFeedChangeListener.onFeedChanged(position);
						
						Object item = adapterView.getAdapter().getItem(position);
						mFeedSpinnerTitle.setText(item.toString());
					}
				});
				
				// With a single title the popup still exists but the area stays unclickable, and
				// the spinner and title stay hidden.
				if (feedsTitles.size() > 1)
				{
					mFeedSpinnerTitle.setVisibility(View.VISIBLE);
					
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
					params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
					
					mFeedSelectionView.setClickable(true);
					mFeedSpinnerIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void setCurrentFeed(int feedNumber)
		{
			// Needs mFeedWindow from an earlier setFeedsNavigation call.
			ViewGroup popup = (ViewGroup) mFeedWindow.getContentView();
			ListView listView = (ListView) popup.findViewById(android.R.id.list);
			Adapter adapter = listView.getAdapter();
			
			if (feedNumber >= 0 && feedNumber < adapter.getCount())
			{
				Object item = adapter.getItem(feedNumber);
				mFeedSpinnerTitle.setText(item.toString());
			}
		}
		
		@Override
		public void onConfigurationChanged(Configuration configuration)
		{
			Resources res = getResources();
			int containerHeight = res.getDimensionPixelSize(R.dimen.action_bar_feed_selection_height);
			// These are pixel values, so COMPLEX_UNIT_PX below applies them without further
			// scaling.
			float valuePageTitle = res.getDimensionPixelSize(R.dimen.action_bar_page_title_font_size);
			float valueFeedTitle = res.getDimensionPixelSize(R.dimen.action_bar_feed_title_font_size);
			
			boolean isTablet = res.getBoolean(R.bool.isMultipane);
			boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Bold is used only on a phone in landscape.
			boolean isFeedTitleBold = !isTablet && isLandscape;
			
			mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, valuePageTitle);
			mFeedSpinnerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFeedTitle);
			mFeedSpinnerTitle.setTypeface(null, isFeedTitleBold ? Typeface.BOLD : Typeface.NORMAL);
			mFeedSelectionView.getLayoutParams().height = containerHeight;
		}
		
		/**
		 * Hook for extra back icon padding. The base returns 0, and the app-header subclass
		 * returns 40dp when the title is an image.
		 */
		protected int getAdditionalPadding()
		{
			return 0;
		}
		
		@Override
		public void onBackStackChanged()
		{
			mBackIcon.setImageResource(mIsRtl ? R.drawable.ic_action_back_rtl : R.drawable.ic_action_back_ltr);
			int pBottom = mBackIcon.getPaddingBottom();
			int pTop = mBackIcon.getPaddingTop();
			
			int sidesPadding = getResources().getDimensionPixelSize(R.dimen.action_bar_back_icon_padding);
			// Extra padding goes on the left in RTL and on the right in LTR. The side padding
			// applies in both cases.
			mBackIcon.setPadding(sidesPadding + (mIsRtl ? getAdditionalPadding() : 0), pTop, 
					sidesPadding + (!mIsRtl ? getAdditionalPadding() : 0), pBottom);
			
			int backStackSize = getBackStackSize();
			Injector.getInstance().inject(INavigationProvider.class).handleBackIcon(mBackIcon,
					backStackSize);
			
			handleBackStackChanged(backStackSize);
			
			// Passing false keeps mBackStackSize. Resetting here would drop the very records that
			// made the count positive.
			if (backStackSize > 0)
				setPageTitle(null, false);
		}
		
		private int getBackStackSize()
		{
			// Example: 2 fragment entries, 1 back record and a listener whose hasBackAction is
			// true give 4.
			int backStackSize = getFragmentManager().getBackStackEntryCount();
			backStackSize += mBackStackSize;
			if (mBackListener != null && mBackListener.hasBackAction())
				backStackSize++;
			
			return backStackSize;
		}
		
		protected void handleBackStackChanged(int backStackSize)
		{
			if (mTitleView instanceof TextView)
			{
				final float defAddPadding = 18f; // dp
				final float extraPadding = 5f; // dp
				
				int righPadding = 0;
				int leftPadding = 0;

				// The title is padded 18dp on the left in LTR or the right in RTL when there is
				// nothing to go back to, and 5dp otherwise.
				if (mIsRtl)
					righPadding = Utils.UI.convertDpToPx(backStackSize != 0 ? extraPadding : defAddPadding);
				else 
					leftPadding = Utils.UI.convertDpToPx(backStackSize != 0 ? extraPadding : defAddPadding);
				
				mTitleView.setPadding(leftPadding, 0, righPadding, 0);
			}
		}
		
		@Override
		public void addBackRecord()
		{
			mBackStackSize++;
			
			// The counter changes on the caller's thread, but the view refresh is posted to the UI
			// thread because onBackStackChanged touches views.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onBackStackChanged();
				}
			});
		}
		
		@Override
		public void resetBackStack()
		{
			// Refreshes only when records exist. setPageTitle calls this on every page change, so
			// the check avoids needless UI posts.
			if (mBackStackSize != 0)
			{
				mBackStackSize = 0;
				
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onBackStackChanged();
					}
				});
			}
		}
		
		@Override
		public View getCustomView()
		{
			// Returns the custom view container, or null when the fragment has no view.
			View root = HeaderFragment.this.getView();
			if (root != null)
				return root.findViewById(R.id.custom_layout);
			
			return null;
		}
	}
	
	private class HeaderControllerAppHeader extends HeaderControllerPageTitle
	{		
		@Override
		public void setLayout(View container, View actionLayout)
		{
			super.setLayout(container, actionLayout);
			
			// The app icon stays hidden for this controller, and setTitleVisible keeps it hidden.
			mAppIcon.setVisibility(View.GONE);
			
			// The 8dp is added to the margins the layout already has, lifting both spinner parts.
			int additionalMargin = Utils.UI.convertDpToPx(8);
			
			((FrameLayout.LayoutParams) mFeedSpinnerTitle.getLayoutParams()).bottomMargin += additionalMargin;
			((RelativeLayout.LayoutParams) mFeedSpinnerIcon.getLayoutParams()).bottomMargin += additionalMargin;
		}
		
		@Override
		protected void setTitleVisible(boolean isVisible)
		{
			/**
			 * Title  vs. App Icon & Text
			 */
			int iconAndTitleVis = isVisible ? View.GONE : View.VISIBLE;
			// The app header title is always visible here. Only the page title toggles.
			mTitleView.setVisibility(View.VISIBLE);
			
			mAppIcon.setVisibility(View.GONE);
			mPageTitle.setVisibility(iconAndTitleVis);
			mFeedSpinnerTitle.setVisibility(View.GONE);
			mFeedSpinnerIcon.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageChanged(String pageName)
		{
			/**
			 * We never change title here
			 */
			setPageTitle(null, true);
		}
		
		@Override
		protected void setPageTitle(String pageName, boolean shouldResetBackStack)
		{
			super.setPageTitle(pageName, shouldResetBackStack);
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
			// Restores vertical centring and hides the spinner's container after the base class
			// has shown it.
			params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
			
			((View) mFeedSpinnerIcon.getParent()).setVisibility(View.GONE);
		}
		
		@Override
		public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener)
		{
			super.setFeedsNavigation(feedsTitles, listener);
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
			// Keeps vertical centring even with several feeds, overriding the TOP gravity set by
			// the base class, and shows the spinner container.
			params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
			
			((View) mFeedSpinnerIcon.getParent()).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected int getAdditionalPadding()
		{
			// Returns 40dp only when the title is an image, otherwise the base value of 0.
			return mTitleView instanceof ImageView ? Utils.UI.convertDpToPx(40f) : super.getAdditionalPadding();
		}
	}
	
	/**
	 * performOnAction ignores the value returned by perform.
	 */
	private interface Visitor<A>
	{
		boolean perform(A visited);
	}
	// INTERNAL END
	// //////////////////////////////////////////////////////////////////
}
