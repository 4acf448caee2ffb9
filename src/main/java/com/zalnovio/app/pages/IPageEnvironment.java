/*
 * Defines the page chrome around content: feed navigation, badges, a changeable set of actions,
 * back handling, an enabled state and a custom view over the back button. Actions are values that
 * can be made only through their nested Builder, which writes straight into the private fields and
 * hands the finished instance out once. A toggled flag on an Action switches its title and icon to
 * alternates, when those are set. Action ids are plain ints, so badge calls, removal and equality
 * all key on the id.
 */
package com.zalnovio.app.pages;

import android.view.View;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.core.Injector;

import java.util.List;

import org.json.JSONObject;

public interface IPageEnvironment {
	public void displayFeed(int index);
	public boolean setBadge(int actionId, String badge);
	public boolean clearBadge(int actionId);

	/**
	 * Update current new page loading
	 * @param pageUrl
	 */
	void onPageChanged(String pageUrl);

	void onNavigationPageDisplaying();

	void setHomeClickListener(View.OnClickListener listener);

	/**
	 * Callback given to setFeedsNavigation together with the feed list; it receives an int index.
	 */
	public interface OnFeedChangeListener
	{
		void onFeedChanged(int index);
	}
	void setFeedsNavigation(List<String> feeds, OnFeedChangeListener listener);

	/**
	 * An Action's identity is its id: titles, icons and badge are display state that can differ
	 * between equal instances.
	 */
	public static class Action
	{
		/**
		 * Predefined values for the Action id; setActionId accepts any int, so these are not
		 * enforced.
		 */
		public static final int ACTION_MORE = 1;
		public static final int ACTION_REFRESH = 2;
		public static final int ACTION_SHARE = 3;
		public static final int ACTION_LIKE = 4;
		public static final int ACTION_COMMENT = 5;
		public static final int ACTION_FOLLOW = 6;
		public static final int ACTION_ADD_PHOTO = 7;
		public static final int ACTION_INFO = 8;
		public static final int ACTION_VIEW_ORIGINAL = 9;
		public static final int ACTION_SEARCH = 10;
		public static final int ACTION_BUY_TICKET = 11;
		public static final int ACTION_MAP = 12;
		public static final int ACTION_ADD_TO_CALENDAR = 13;
		public static final int ACTION_CART = 14;
		public static final int ACTION_RECEIPT_LIST = 15;
		public static final int ACTION_PRIZE_LIST = 16;
		public static final int ACTION_WISHLIST = 17;




		private int mId;
		private String mTitle = null;
		private int mIconRes = 0;

		/**
		 * Starts false, so an Action shows its normal title and icon until toggle() or
		 * setActionToggle(true).
		 */
		private boolean mIsToggled = false;
		private int mToggledIconRes;
		private String mToggledTitle;

		private String mBadge = null;
		private String mBadgeTextColorTag;
		/**
		 * -1 is the value kept when setBadgeBg is never called; setBadgeBorder leaves mBadgeBorder
		 * at -1 the same way.
		 */
		private int mBadgeBg = -1;
		private int mBadgeBorder = -1;

		private ActionResponder mResponder;
		private boolean mBadgeCenter;

		private int mPriority;

		public static class Builder
		{
			/**
			 * The one Action this builder fills in; being nested in Action, the setters can write
			 * its private fields directly.
			 */
			private Action mAction = new Action();

			public Builder setActionId(int id)
			{
				mAction.mId = id;
				return this;
			}

			public Builder setBadgeCenter(boolean badgeCenter)
			{
				mAction.mBadgeCenter = badgeCenter;
				return this;
			}

			public Builder setBadgeTextColorTag(String textColorTag)
			{
				mAction.mBadgeTextColorTag = textColorTag;
				return this;
			}

			public Builder setBadgeBg(int resId)
			{
				mAction.mBadgeBg = resId;
				return this;
			}

			public Builder setBadgeBorder(int resId)
			{
				mAction.mBadgeBorder = resId;
				return this;
			}

			/**
			 * The title is translated when set, so the Action stores the translated string rather
			 * than the key passed in.
			 */
			public Builder setActionTitle(String title, JSONObject customTranslation)
			{
				mAction.mTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(title, customTranslation, null);
				return this;
			}

			public Builder setActionToggledTitle(String title, JSONObject customTranslation)
			{
				mAction.mToggledTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(title, customTranslation, null);
				return this;
			}


			public Builder setActionIcon(int resId)
			{
				mAction.mIconRes = resId;
				return this;
			}



			public Builder setActionmToggledIcon(int resId)
			{
				mAction.mToggledIconRes = resId;
				return this;
			}

			public Builder setActionPriority(int priority)
			{
				mAction.mPriority = priority;
				return this;
			}


			public Builder setActionResponder(ActionResponder responder)
			{
				mAction.mResponder = responder;
				return this;
			}


			public Builder setActionToggle(boolean toggle)
			{
				mAction.mIsToggled = toggle;
				return this;
			}


			/**
			 * Clearing mAction makes the builder single-use: a second build() returns null and any
			 * setter afterwards throws NullPointerException.
			 */
			public Action build()
			{
				Action action = mAction;
				mAction = null;
				return action;
			}
		}



		/**
		 * Private, so Builder is the only way to create an Action.
		 */
		private Action()
		{
			
		}
		
		public int getId() {
			return mId;
		}

		/**
		 * The toggled title wins only when it is non-null and the action is toggled; e.g. toggled
		 * with no toggled title still returns mTitle.
		 */
		public String getTitle() {
			return mToggledTitle != null && mIsToggled ? mToggledTitle : mTitle;
		}

		/**
		 * A toggled icon of 0 counts as unset, so mIconRes is returned even while toggled.
		 */
		public int getIconRes() {
			return mToggledIconRes != 0 && mIsToggled ? mToggledIconRes : mIconRes;
		}

		public void toggle() {
			mIsToggled = !mIsToggled;
		}

		public boolean isToggled() {
			return mIsToggled;
		}

		public int getPriority() {
			return mPriority;
		}

		/**
		 * Set the text of badge - set to null if you want to remove badge
		 * @param badge
		 */
		public void setBadge(String badge) {
			mBadge = badge;
		}

		public String getBadge() {
			return mBadge;
		}

		public boolean getBadgeCenter() {
			return mBadgeCenter;
		}

		public String getBadgeTextColorTag() {
			return mBadgeTextColorTag;
		}

		public int getBadgeBg() {
			return mBadgeBg;
		}

		public int getBadgeBorder() {
			return mBadgeBorder;
		}

		@Override
		public String toString() {
			return getTitle();
		}

		/**
		 * Two Actions with the same id are equal whatever their titles; any other object falls
		 * back to identity comparison.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof Action)
				return ((Action)o).getId() == mId;
			return super.equals(o);
		}

		public ActionResponder getResponder()
		{
			// Returns the responder set on the builder, or null when none was given.
			return mResponder != null ? mResponder : null;
		}

		public interface ActionResponder
		{
			void onActionPressed(Action action);
		}
	}

	
	/**
	 * Create/Add new action
	 * @param action
	 */
	void addAction(Action action);
	
	/**
	 * Add/override pre defined actions
	 * @param actions
	 */
	void addActions(List<Action> actions);
	
	/**
	 * Remove/hide existing action
	 * @param actionId
	 */
	void removeAction(int actionId);
	
	
	/**
	 * Remove all actions
	 */
	void emptyActions();
	
	/**
	 * Get false if clear or back navigation should be done now
	 * @return
	 */
	boolean handleBackAction();
	
	/**
	 * Supplied through setBackHandler; both methods return booleans for the environment to act on.
	 */
	interface BackListener
	{
		boolean handleBackPressed();
		boolean hasBackAction();
	}
	
	void setBackHandler(BackListener backListener);
	
	/**
	 * Hide back button
	 */
	void removeBackButton();

	/**
	 * Show back button default native back or custom BackListener
	 */
	void addBackButton();

	void setEnable(float alpha);

	/**
	 * Enable all actions, back, feeds etc.
	 * @param enable
	 */
	void setEnable(boolean enable);

	/**
	 * Get if the environment is enabled
	 */
	boolean isEnable();

	/**
	 * Set a custom view over the back button of the environment
	 * @param view
	 */
	void showCustomView(View view);

	/**
	 * remove the current custom view, can be used to return to the default state (back button, title etc) without closing
	 */
	void removeCustomView();

}
