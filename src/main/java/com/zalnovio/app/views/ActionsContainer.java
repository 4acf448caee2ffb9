/*
 * Shows a list of page actions as a row of icon buttons and moves the ones that do not fit into an
 * overflow popup. buildAction sorts the list, adds buttons from the front while the display limit
 * allows, and gives the rest to a popup opened by an extra overflow button. Both the buttons and
 * the popup rows toggle their action and then notify its responder, but only while this container
 * is enabled. The display limit and RTL flag are read only when buildAction runs, so they must be
 * set before it.
 */
package com.zalnovio.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActionsContainer extends LinearLayout {

	/**
	 * Upper bound on buttons shown directly. For example, a limit of 0 with a single action still
	 * shows that action, because 0 equals the one-leftover count checked in buildAction.
	 */
	private int mActionsLimit = 1;
	/**
	 * Holds the leftover actions from the last build; it is replaced on every build that has
	 * leftovers and set to null when all actions fit.
	 */
	private PopupWindow mMorePopup = null;
	/**
	 * When true, each new button is inserted at index 0, so the sorted order runs right to left.
	 */
	private boolean mIsRtl;
	
	/**
	 * Sorts higher priority first, except that an action without an icon goes after one with an
	 * icon. For example, priority 5 without an icon against priority 2 with an icon returns 1, so
	 * the priority 2 action comes first. Equal priorities return 0.
	 */
	private Comparator<Action> mActionsComparator = new Comparator<IPageEnvironment.Action>() {

		@Override
		public int compare(Action lhs, Action rhs) {
			int result = 0;
			if (lhs.getPriority() > rhs.getPriority()) {
				result = -1;
				if ((lhs.getIconRes() == 0) && (rhs.getIconRes() != 0)) {
					result = 1;
				}
			} else if (lhs.getPriority() < rhs.getPriority()) {
				result = 1;
				if ((lhs.getIconRes() != 0) && (rhs.getIconRes() == 0)) {
					result = -1;
				}
			}
			return result;
		}
	};
	
	public ActionsContainer(Context context) {
		super(context);
	}

	public ActionsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public ActionsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	public void setActionDisplayLimit(int displayLimit) {
		mActionsLimit = displayLimit;
	}
	
	public int getActionDisplayLimit() {
		return mActionsLimit;
	}
	
	public void setIsRtl(boolean isRtl) {
		mIsRtl = isRtl;
	}
	
	public boolean getIsRtl() {
		return mIsRtl;
	}
	
	/**
	 * An empty list returns at once and leaves the previous buttons and popup in place. The given
	 * list is sorted in place, so the caller sees the new order.
	 */
	public void buildAction(List<Action> actions) {
		final int actionCount = actions.size(); 
		if (actionCount == 0) {
			return;
		}
		// Clears the listeners before the views are removed, so the removed buttons no longer hold
		// listeners that reference the old actions.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			getChildAt(i).setOnClickListener(null);
		}
		removeAllViews();
		
		Collections.sort(actions, mActionsComparator);
		
		int maxItemToDisplay = mActionsLimit;
		if (maxItemToDisplay > actionCount) {
			maxItemToDisplay = actionCount;
		}
		// a single leftover action is shown directly instead of behind an overflow button
		if (maxItemToDisplay == (actionCount - 1)){
			maxItemToDisplay = actionCount;
		}
		int additionIndex = 0;
		Action action = actions.get(additionIndex);

		
		final Context context = getContext();
		final LayoutInflater inflater = LayoutInflater.from(context);

		// Stops at the first action that has no icon or a priority of 0 or less, even when the
		// limit is not reached, so everything from that point on goes to the popup.
		while ((additionIndex < maxItemToDisplay) && (action.getIconRes() != 0) && (action.getPriority() > 0)) {
			final View actionView = createActionButton(action, inflater, this);
			if (mIsRtl) {
				this.addView(actionView, 0);
			} else {
				this.addView(actionView);
			}
			additionIndex++;
			// Guards the read past the end after the last action is added; the loop test then ends
			// on additionIndex.
			if (additionIndex < actionCount) {
				action = actions.get(additionIndex);
			}
		}
		if (additionIndex != actionCount) {
			// The sublist is a view of the sorted list, so it shares elements with the caller's
			// list.
			List<Action> actionsForMore = actions.subList(additionIndex, actionCount);
			OnItemClickListener popupListener = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if (isEnabled()) {
						Action action = (Action) parent.getAdapter().getItem(position);
						if (action != null) {
							action.toggle();
							if (action.getResponder() != null) {
								action.getResponder().onActionPressed(action);
							}
						}
					}
				}
			};
			mMorePopup = PopupUtils.getPopupWindow(context, actionsForMore, mIsRtl, popupListener);
			final Action moreAction = new Action.Builder().setActionIcon(R.drawable.ic_action_overflow).setActionId(1).setActionPriority(0).build();
			// The overflow button still goes through the wrapper in createActionButton, so its
			// click does nothing while the container is disabled.
			final View actionMoreView = createActionButton(moreAction, inflater, this, new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupUtils.handlePopupWindowDisplaying(mMorePopup, v, (View)v.getParent());
				}
			});
			
			actionMoreView.setTag("clr_appHeaderAndroid_icn");
			
			if (mIsRtl) {
				this.addView(actionMoreView, 0);
			} else {
				this.addView(actionMoreView);
			}
		} else {
			mMorePopup = null;
		}
		// Colors are applied only after every button, including the tagged overflow button, has
		// been added.
		LayoutApplier.getInstance().applyColors(this);
		this.requestLayout();		
	}
	
	/**
	 * The default click handling only forwards the pressed action to its responder, if it has one.
	 */
	private View createActionButton(final Action action, LayoutInflater inflater, ViewGroup container) {
		return createActionButton(action, inflater, container, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action.getResponder() != null) {
					action.getResponder().onActionPressed(action);
				}
			}
		});
	}
	

	/**
	 * Builds one button from an action's icon, title and badge settings. The other overload and
	 * the overflow button both come through here.
	 */
	private View createActionButton(final Action action, LayoutInflater inflater, ViewGroup container, final OnClickListener onClickListener) {
		final BadgeImageView actionItem = (BadgeImageView)inflater.inflate(R.layout.action_bar_item_icon, container, false);
		actionItem.setImageResource(action.getIconRes());
		actionItem.setContentDescription(action.getTitle());
		actionItem.setBadgeCenter(action.getBadgeCenter());
		actionItem.setBadgeTextColorTag(action.getBadgeTextColorTag());
		// A value of -1 keeps the badge color the view already has.
		if (action.getBadgeBg() != -1) {
			actionItem.setBadgeBackgroundColor(ColorStateList.valueOf(action.getBadgeBg()));
		}
		if (action.getBadgeBorder() != -1) {
			actionItem.setBadgeBorderColor(ColorStateList.valueOf(action.getBadgeBorder()));
		}
		// The icon is reset after toggle so that an action whose icon depends on its toggled state
		// shows the new icon before the caller's listener runs.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled()) {
					action.toggle();
					actionItem.setImageResource(action.getIconRes());
					if (onClickListener != null) {
						onClickListener.onClick(v);
					}
				}
			}
		};
		actionItem.setOnClickListener(clickListener);
		actionItem.setBadge(action.getBadge());
		return actionItem;
	}
}
