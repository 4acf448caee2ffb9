/*
 * Renders a feed as a list with a header by supplying the hooks that BaseListFragment calls.
 * getHeaderType reads the feed header's type, and getHeaderViewTypesMap maps that type to a pair
 * of layouts; bindHeaderView then fills in a user header for type 0, hides the header for type 1
 * and shows a query header for any other type. For rows, processNewRowType finds the child views
 * once per new row view and stores them in a TwitterViewHolder under VIEW_HOLDER_TAG. bindRow
 * reads that holder back, so processNewRowType must have run on a view before bindRow is called
 * for it. buildActions adds a follow action, but only for feeds whose header type is 0.
 */
package com.zalnovio.app.pages.twitter;

import android.app.Activity;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class TwitterListFragment extends BaseListFragment<ITwitterPageData.ITwitterFeedData, ITwitterPageData.ITwitterFeedItemData> {

    /**
     * The controller is handed to the base class and later cast back to ITwitterController in
     * bindRow.
     */
    public TwitterListFragment(ITwitterController controller) {
		super(controller);
	}
    
	@Override
    protected void buildActions(IPageEnvironment pageEnvironment, ITwitterPageData.ITwitterFeedData feedData) {
        super.buildActions(pageEnvironment,feedData);
        // A null feed adds nothing beyond the superclass actions.
        if (feedData != null) {
            final ITwitterPageData.ITwitterFeedHeader twitterFeedData = feedData.getHeader();
            // Only header type 0 gets a follow action; any other type falls through the switch and
            // adds nothing.
            switch (twitterFeedData.getType()) {
            case 0:
                pageEnvironment.addAction(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                    
                    @Override
                    public void onActionPressed(IPageEnvironment.Action action) {
                        TwitterUtils.onFollowPressed(getActivity(), twitterFeedData.getUser().getAccountName());
                    }
                }).setActionTitle("HtmlTextTwitterFollowButton", getFeedOverrideTranslation()).setActionId(6).setActionPriority(5).build());
                break;
            }
        }
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
	/**
	 * Types 1 and 2 put the same query header layout in both slots of the pair, so only type 0 has
	 * two different layouts.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.twitter_user_list_header, R.layout.twitter_user_list_header_rtl));
		layouts.put(1, new Pair<Integer, Integer>(R.layout.twitter_query_list_header, R.layout.twitter_query_list_header));
		layouts.put(2, new Pair<Integer, Integer>(R.layout.twitter_query_list_header, R.layout.twitter_query_list_header));
		return layouts;
	}

	@Override
	public int getHeaderType(ITwitterPageData.ITwitterFeedData feedData) {
		return feedData.getHeader().getType();
	}

	@Override
	public boolean bindHeaderView(View header, ITwitterPageData.ITwitterFeedData feedData, int headerType) {
		AQuery headerAq = new AQuery(header);
		// Stays true unless a user count is missing. For example, followers -1 and posts 42 hide
		// the followers, show 42 posts and return false. Types other than 0 always return true.
		boolean isFullyLoaded = true;
		final ITwitterPageData.ITwitterFeedHeader twitterFeedData = feedData.getHeader();
		switch (headerType){
		case 0:
			headerAq.id(R.id.twitter_list_header_user_follow_btn).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TwitterUtils.onFollowPressed(getActivity(), twitterFeedData.getUser().getAccountName());
				}
			}).text(getFeedTranslatedString("HtmlTextTwitterFollowButton", null));
			String imageUrl = twitterFeedData.getUser().getImageUrl();
			ImageLoader.getInstance().loadImage(headerAq.id(R.id.twitter_list_header_user_image).getImageView(), imageUrl);
			headerAq.id(R.id.twitter_list_header_screen_name).text(twitterFeedData.getUser().getName());
			String userName = twitterFeedData.getUser().getAccountName();
			// Unlike bindRow, there is no blank or null check before adding the "@" prefix.
			if (!userName.startsWith("@")) {
				userName = "@" + userName;
			}
			headerAq.id(R.id.twitter_list_header_user_name).text(userName);
			int count = twitterFeedData.getUser().getTotalFollowers();
			// Equivalent to count >= 0, so a count of zero is displayed and only negative values
			// are hidden.
			if (-1 < count) {
				headerAq.id(R.id.twitter_list_header_followers_string).visible().text(getFeedTranslatedString("{$HtmlTextTwitterFollowers}", null));
				headerAq.id(R.id.twitter_list_header_followers_number)
				.visible().text(Injector.getInstance().inject(ILocalization.class).formatNumber(count));
			} else {
				headerAq.id(R.id.twitter_list_header_followers_string).gone();
				headerAq.id(R.id.twitter_list_header_followers_number).gone();
				isFullyLoaded = false;
			}
			count = twitterFeedData.getUser().getTotalStatuses();
			if (-1 < count) {
				headerAq.id(R.id.twitter_list_header_tweets_string).visible().text(
						getFeedTranslatedString("{$HtmlTextTwitterTweets}", null));
				headerAq.id(R.id.twitter_list_header_tweets_number).visible()
				.text(Injector.getInstance().inject(ILocalization.class).formatNumber(count));
			} else {
				headerAq.id(R.id.twitter_list_header_tweets_string).gone();
				headerAq.id(R.id.twitter_list_header_tweets_number).gone();
				isFullyLoaded = false;
			}
			break;
		case 1:
			// For type 1 the whole header view is hidden and the method still reports it as fully
			// loaded.
			header.setVisibility(View.GONE);
			break;
		// Covers type 2 and any unmapped type. The account name is shown as a hashtag, so
		// "android" becomes "#android"; a null name leaves the layout's text unchanged.
		default:
			if (twitterFeedData.getUser().getAccountName() != null) {    	
				headerAq.id(R.id.twitter_list_header_query).text("#" + twitterFeedData.getUser().getAccountName());
			}
			break;
		}
		return isFullyLoaded;	
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer,Integer>> layouts = new SparseArray<Pair<Integer,Integer>>();
		// Row types 0 and 1 share the same layouts, and processNewRowType builds the same holder
		// for both.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));
		layouts.put(1, new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		TwitterViewHolder twitterViewHolder = new TwitterViewHolder();
		twitterViewHolder.tweetImage = (ImageView) rowView.findViewById(R.id.twitter_list_item_icon);
		twitterViewHolder.screenName = (TextView) rowView.findViewById(R.id.twitter_list_item_screen_name);
		twitterViewHolder.userName = (TextView) rowView.findViewById(R.id.twitter_list_item_user_name);
		twitterViewHolder.description = (TextView) rowView.findViewById(R.id.twitter_list_item_description);
		// In multi-pane mode the description is limited to three lines.
		if (mIsMultiPane) {
			twitterViewHolder.description.setMaxLines(3);	
		}
		twitterViewHolder.time = (TextView) rowView.findViewById(R.id.twitter_list_item_time);
		twitterViewHolder.retwitterName = (TextView) rowView.findViewById(R.id.retweeter_name);
		twitterViewHolder.retwitterNameContainer = (LinearLayout) rowView.findViewById(R.id.retweeter_name_container);

		// Stored under a key so bindRow can fetch the views without searching the tree again.
		rowView.setTag(VIEW_HOLDER_TAG, twitterViewHolder);
		ViewGroup convertViewVg = (ViewGroup) rowView;
		// Layout type 0 gets the contTypeB bubble styling with round edges, type 1 gets the flat
		// contTypeA styling with no padding, and any other value leaves the row as inflated. Both
		// branches expect the row to be a ViewGroup with at least one child.
		if (mLayoutType == 0) {
			convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
			Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeB");
			addRoundEdges(convertViewVg);
		} else if (mLayoutType == 1) {
			rowView.setPadding(0, 0, 0, 0);
			convertViewVg.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
			Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeA");
		}
	}

	@Override
	public void bindRow(View rowView, int rowType, ITwitterPageData.ITwitterFeedItemData object, int position, ViewGroup viewGroup) {
		TwitterViewHolder twitterViewHolder = (TwitterViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

		twitterViewHolder.screenName.setText(object.getUser().getName());

		TwitterUtils.setTextLinks(twitterViewHolder.description, object.getDescription(), 
				new TwitterUtils.TwitterLinkedText(getActivity(), (ITwitterController)mController), rowView);
		String account = object.getUser().getAccountName();
		// A blank account is hidden rather than shown as "@". A non-blank account without "@" gets
		// one, so "news" becomes "@news".
		if (!Utils.Strings.isBlankString(account) && !account.startsWith("@")) {
			account = "@" + account;
		}
		if (Utils.Strings.isBlankString(account)) {
			// Both branches set visibility, so a row view bound again reflects the current item
			// and not the previous one.
			twitterViewHolder.userName.setVisibility(View.GONE);
		} else {
			twitterViewHolder.userName.setText(account);
			twitterViewHolder.userName.setVisibility(View.VISIBLE);
		}

		// Milliseconds are divided by 1000 before toTimeAgo, as on the details screen.
		twitterViewHolder.time.setText(Utils.DateTime.toTimeAgo(object.getTimeInMiliSeconds() / 1000, getFeedOverrideTranslation()));
		String imageUrl = object.getUser().getImageUrl();
		ImageLoader.getInstance().loadImage(twitterViewHolder.tweetImage, imageUrl);

		String retwitterName = object.getRetweeterName();
		// The retweeter name is shown as plain text with no "@" prefix and no click handler,
		// unlike on the details screen.
		if (!Utils.Strings.isBlankString(retwitterName)) {
			twitterViewHolder.retwitterName.setText(retwitterName);
			twitterViewHolder.retwitterNameContainer.setVisibility(View.VISIBLE);
		} else {
			twitterViewHolder.retwitterNameContainer.setVisibility(View.GONE);
		}
	}


	/**
	 * Views found once in processNewRowType and reused on every bindRow call for that row view.
	 */
	private static class TwitterViewHolder {
		ImageView tweetImage;
		TextView screenName;
		TextView userName;
		TextView description;
		TextView time;
		TextView retwitterName;
		LinearLayout retwitterNameContainer;
	}
}
