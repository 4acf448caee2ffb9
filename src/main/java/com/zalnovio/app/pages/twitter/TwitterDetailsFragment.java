/*
 * Shows the detail screen for one feed item, read from the controller's active feed when the
 * fragment is created. onCreate must run before onCreateView and buildActions, because setData
 * fills mEntry there and both methods dereference it. onCreateView picks a right-to-left or
 * left-to-right layout and fills in the user header, the post and follower counts, the linked
 * description, the relative time, the share button and the retweeter line, then applies theme
 * colors to the whole tree. buildActions offers share and follow actions to the page environment.
 * Localized strings use the active feed's custom translation as overrides.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TwitterDetailsFragment extends ConduitFragment implements IMultiPaneSupport{

    /**
     * Item shown on this screen; null until onCreate calls setData.
     */
    private ITwitterPageData.ITwitterFeedItemData mEntry;
    
    private ITwitterController mController;
    
    
    
    /**
     * The controller supplies the active feed, its current item and its custom translation, and is
     * also handed to the link handlers for the description and retweeter name.
     */
    public TwitterDetailsFragment(ITwitterController controller) {
		super();
		mController = controller;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the current item once; if the controller's current item changes later, this
        // fragment keeps showing the one read here.
        setData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	int layoutId;
    	if (Injector.getInstance().inject(IAppData.class).isRtl()) {
    		layoutId = R.layout.twitter_page_details_view_rtl;
    	} else {
    		layoutId = R.layout.twitter_page_details_view;
    	}
    	
        View root = inflater.inflate(layoutId, container, false);
        AQuery aq = new AQuery(getActivity(), root);
        // Fetched once and reused for most lookups below, although the follow button text fetches
        // it again through getCustomTranslation.
        final JSONObject overrideTranslation = getCustomTranslation();
        ImageView userImage = (ImageView)root.findViewById(R.id.twitter_list_header_user_image);
        ImageLoader.getInstance().loadImage(userImage, mEntry.getUser().getImageUrl());
        aq.id(R.id.twitter_list_header_screen_name).text(mEntry.getUser().getName());
        String account = mEntry.getUser().getAccountName();
        // Adds a leading "@" for display only: "news" becomes "@news" and "@news" stays as it is;
        // the follow handler below still receives the raw name.
        if (!account.startsWith("@")) {
            account = "@" + account;
        }
        aq.id(R.id.twitter_list_header_user_name).text(account);
        aq.id(R.id.twitter_list_header_user_follow_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwitterUtils.onFollowPressed(getActivity(), mEntry.getUser().getAccountName());
            }
        }).text(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextTwitterFollowButton}", getCustomTranslation(), null));
        
        // A negative count hides both the number and its label, while zero is still shown;
        // followers use the same rule below.
        if (mEntry.getUser().getTotalStatuses() < 0) {
        	aq.id(R.id.twitter_list_header_tweets_number).gone();
        	aq.id(R.id.twitter_list_header_tweets_string).gone();
        } else {
        	aq.id(R.id.twitter_list_header_tweets_string).visible().text(
        			Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextTwitterTweets}", overrideTranslation, null));
        	aq.id(R.id.twitter_list_header_tweets_number).visible().text(Injector.getInstance().inject(ILocalization.class).formatNumber(mEntry.getUser().getTotalStatuses()));
        }
        
        if (mEntry.getUser().getTotalFollowers() < 0) {
        	aq.id(R.id.twitter_list_header_followers_number).gone();
        	aq.id(R.id.twitter_list_header_followers_string).gone();
        } else {
        	aq.id(R.id.twitter_list_header_followers_string).visible().text(
        			Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextTwitterFollowers}", overrideTranslation, null));
        	aq.id(R.id.twitter_list_header_followers_number)
        		.visible().text(Injector.getInstance().inject(ILocalization.class)
        	.formatNumber(mEntry.getUser().getTotalFollowers()));
        }

        // Create clickable links for the twitter description
        TwitterUtils.setTextLinks(aq.id(R.id.twitter_details_page_description).getTextView(), mEntry.getDescription(), 
                new TwitterUtils.TwitterLinkedText(getActivity(), mController), aq.id(R.id.twitter_description_container).getView());
        // The item time is in milliseconds and is divided by 1000 before toTimeAgo, so 1500000
        // becomes 1500.
        aq.id(R.id.twitter_details_page_time).text(Utils.DateTime.toTimeAgo(mEntry.getTimeInMiliSeconds() / 1000, overrideTranslation));
        Utils.UI.addShareButton(mEntry.getShareInfo(), aq, getActivity(), overrideTranslation, mEntry.getId());
        
        final String retwitter = mEntry.getRetweeterName();
        // The retweeter container is only made visible here; when the name is blank it keeps its
        // default visibility from the layout.
        if (!Utils.Strings.isBlankString(retwitter)) {
        	aq.id(R.id.twitter_details_retweeter_container).visible();
        	aq.id(R.id.twitter_details_retweeter_text).text(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextTwitterRetweetDetails}", overrideTranslation, null));
        	aq.id(R.id.twitter_details_retweeter_name).text(retwitter).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Prepends "@" so the retweeter name is handled as a mention link; it does not
					// check for an existing "@".
					TwitterUtils.onLinkPressed(getActivity(), mController, "@" + retwitter);	
				}
			});
        }
        // Runs last, over the fully populated tree.
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

   @Override
    public void onPause() {
        super.onPause();
    }

    private void setData() {
        mEntry = mController.getActiveFeed().getCurrentFeedItem();
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        super.buildActions(pageEnvironment);
        // Without an entry, no share or follow action is added beyond what the superclass builds.
        if (mEntry != null) {
            List<IPageEnvironment.Action> actions = new LinkedList<IPageEnvironment.Action>();
            // The share action is added only when the item has share info.
            if (mEntry != null && mEntry.getShareInfo() != null) {
                actions.add(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                    
                    @Override
                    public void onActionPressed(IPageEnvironment.Action action) {
                    	// Translation and share text are looked up when the action is pressed, not
                    	// when it is built.
                    	JSONObject overrideTranslation = getCustomTranslation();
                    	String shareText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextShareButtonText}", overrideTranslation, null);
                        Utils.UI.openShareIntent(mEntry.getShareInfo(),shareText, getActivity(), overrideTranslation, mEntry.getId());
                    }
                }).setActionTitle("HtmlTextShareButtonText", getCustomTranslation()).setActionIcon(R.drawable.ic_action_share).setActionId(3).setActionPriority(4).build());
            }
            // The follow action uses id 6 and priority 5, the same values as the follow action on
            // the list screen.
            actions.add(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                
                @Override
                public void onActionPressed(IPageEnvironment.Action action) {
                    TwitterUtils.onFollowPressed(getActivity(), mEntry.getUser().getAccountName());
                }
            }).setActionTitle("HtmlTextTwitterFollowButton", getCustomTranslation()).setActionId(6).setActionPriority(5).build());
            
            // Both actions are handed over in a single call.
            pageEnvironment.addActions(actions);
        }
    }
    
    
    private JSONObject getCustomTranslation() {
        return mController.getActiveFeed().getCustomTranslation();
    }

	/**
	 * Passes the inverse flag, so actions are cleared on resume only when the screen is not shown
	 * in multiple panes.
	 */
	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		setClearActionsOnResume(!multiPaneDisplay);
	}

	/**
	 * Always returns false, whatever value setMultiPaneDisplay last received.
	 */
	@Override
	public boolean isMultiPaneDisplay() {
		return false;
	}
    
}
