/*
 * Builds the scratch card entry screen from the controller's page data. onCreateView inflates the
 * layout and asks the current feed for its initial items; the callback fills the title and
 * motivation from the first item, or swaps in the empty page when there are no items or the lock
 * type is not 1. It also shows the localized tap-to-unlock text and an optional underlined terms
 * link, and makes the main image open the CODE fragment unless the empty page is showing.
 * buildActions adds a prize list header action with a count badge when the content has prizes, and
 * onResume reports analytics each time the screen resumes.
 */
package com.zalnovio.app.pages.scratch;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

import java.util.List;

import org.json.JSONObject;

/**
 * Entry page of the scratch flow; every navigation and usage report goes through the controller
 * given to the constructor.
 */
public class ScratchMainFragment extends ConduitFragment {
	private static final String TAG = ScratchMainFragment.class.getName();

	/**
	 * Localization key resolved through ILocalization with the page's custom translation; it is
	 * public, unlike the terms key below.
	 */
	public static final String SCRATCH_CARD_TAP_TO_UNLOCK = "{$ScratchCardTapToUnlock}";
	private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
	
	/**
	 * Lock type compared in the feed callback; an item with any other lock type switches the page
	 * to the empty view.
	 */
	private static final int CODE_LOCK_TYPE = 1;
	
	/**
	 * Supplies page data, usage reporting and fragment navigation; it is assigned only in the
	 * constructor.
	 */
	private IScratchController mController;
	
	public ScratchMainFragment(IScratchController controller) {
		mController = controller;
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflated without attaching, since the fragment returns the view to its container.
    	final View root = inflater.inflate(R.layout.scratch_main_page, container, false);
    	
    	// The null checks on page data and current content guard only this block; the code after
    	// it reads the same data without checks.
    	IScratchPageData pageData = mController.getIPageData();
    	if (pageData != null) {
    		IScratchPageData.IScratchFeedData feedData = pageData.getCurrentContent();
    		if (feedData != null) {
    			final JSONObject customTranslation = feedData.getCustomTranslation();
    			// The result callback finds its views through root, which is why root is final.
    			feedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, IScratchPageData.IScratchFeedItemData>() {
    				@Override
    				public void getFeedItemsResult(Void pageFeedHeaderData, List<IScratchPageData.IScratchFeedItemData> feedItemsList, boolean bHasPaging, boolean bDataFromCache) {
    					// Only the first item is used; a null or empty list shows the empty view
    					// instead.
    					if (feedItemsList != null && feedItemsList.size() > 0) {
    						IScratchPageData.IScratchFeedItemData feedItemData = feedItemsList.get(0);
    						String title = feedItemData.getTitle();
    						// The title is translated with the feed's custom translation, while
    						// the motivation on the next lines is set as given.
    						String translatedTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(title, customTranslation, null);
    						TextView titleView = (TextView)root.findViewById(R.id.title);
    						Utils.Strings.setTextToTextView(translatedTitle, titleView);
    						
    						TextView motivationView = (TextView)root.findViewById(R.id.motivation);
    						Utils.Strings.setTextToTextView(feedItemData.getMotivation(), motivationView);
    						// Even after title and motivation are filled in, a lock type other
    						// than 1 hides the main content behind the empty page.
    						if (feedItemData.getLockType() != CODE_LOCK_TYPE) {
    							// Icon resource 0 makes createEmptyView hide the empty icon.
    							createEmptyView(root, "UserSearchNoResultsFound", customTranslation, 0);
    						}
    					}
    					else {
    						createEmptyView(root, "UserSearchNoResultsFound", customTranslation, 0);
    					}
    				}
    			});
    		}
    	}
    	
    	final TextView tapToUnlock = (TextView)root.findViewById(R.id.tap_to_unlock);
    	tapToUnlock.setText(Injector.getInstance().
    			inject(ILocalization.class).getTranslatedString(
    			SCRATCH_CARD_TAP_TO_UNLOCK, mController.getIPageData().getCustomTranslation(), null));
    	
    	// The URL comes from the current feed item; a blank URL leaves the terms view without text
    	// or a click listener.
    	final String cardTermsUrl = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
    	
    	if (!Utils.Strings.isBlankString(cardTermsUrl)) {
    		final TextView termsOfUse = (TextView)root.findViewById(R.id.terms_text_main);
    	
    		SpannableString content = new SpannableString(Injector.getInstance().
        			inject(ILocalization.class).getTranslatedString(
        			LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation(), null));
    		
    		// Underlines the whole translated text, from index 0 to its length.
    		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    		termsOfUse.setText(content);
    	
    		termsOfUse.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Utils.Navigation.openInternalBrowser(getActivity(), cardTermsUrl,
    						true, null, null);
    			}
    		});
    	}
    	final ImageView mainImage = (ImageView)root.findViewById(R.id.scratch_main_image);
    	mainImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation and click reporting happen only while the empty page is hidden.
				if(shouldOpenNextFragment(root)) {
					mController.sendClickUsage(0);
					Utils.Usages.sendAnalytics("scratch.join.enter_click", "scratch.join", null, false);
	    			// Passes no image URL and index -1, unlike the prize list redeem path, which
	    			// passes a prize's URL and list index.
	    			mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CODE, null, -1, false, false);
				}
				
			}
		});
    	
    	// Colours are applied after all views are set up, so the terms and title views are
    	// included.
    	LayoutApplier.getInstance().applyColors(root);
    	return root;
	}
    
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
    	Context ctx = getActivity().getApplicationContext();
    	// The prize list action is added only when the current content reports prizes for this
    	// context.
    	if (mController.getIPageData().getCurrentContent().hasPrizes(ctx)) {
	    	IPageEnvironment.Action prizeListIcon = new IPageEnvironment.Action.Builder()
	    	.setActionResponder(new IPageEnvironment.Action.ActionResponder() {						
				@Override
				public void onActionPressed(IPageEnvironment.Action action) {
					mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false,false);
					mController.sendClickUsage(19);
				}
			})
			.setActionId(16)
			.setActionIcon(R.drawable.prize_list)
			.setActionPriority(1)
			.setBadgeCenter(true)
			.setBadgeTextColorTag("clr_appHeader_btn_icnTxt")
			.setBadgeBg(0)
			.setBadgeBorder(0)
			.build();
	    	
	    	// The badge shows the prize count as plain text, e.g. 3 prizes give the badge "3".
	    	prizeListIcon.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(ctx)));
	    	pageEnvironment.addAction(prizeListIcon);
    	}
    }
    
    /**
     * Swaps the main content for the empty-page layout: the translated message goes into
     * empty_title, the icon is shown only for a non-zero resource, empty_page becomes visible and
     * R.id.root is hidden. shouldOpenNextFragment later reads empty_page's visibility.
     */
    private void createEmptyView(View root, String translationNoItems, JSONObject overrideTranslation, int iconRes) {
		Utils.Log.i(TAG, this + ": createEmptyView - start");
		String translatedString = Injector.getInstance().inject(ILocalization.class).
				getTranslatedString(translationNoItems, overrideTranslation, null);
		
		AQuery noResultsAq = new AQuery(root);
		noResultsAq.id(R.id.empty_title).text(translatedString);
		if (iconRes != 0) {
			noResultsAq.id(R.id.empty_icon).visible().image(iconRes);
		}
		else {
			noResultsAq.id(R.id.empty_icon).gone();
		}
		
		noResultsAq.id(R.id.empty_page).visible();
		noResultsAq.id(R.id.root).gone();
		
		Utils.Log.i(TAG, this + ":createEmptyView - finish");
	}
    
    /**
     * checks if current page is not the empty page
     * @return true if action is allowed
     */
    private boolean shouldOpenNextFragment(View root) {
    	// The visibility of empty_page is the only state checked here.
    	View empty = root.findViewById(R.id.empty_page);
    	if(empty.getVisibility() == View.VISIBLE) {
    		return false;
    	}
    	return true;
    }

    @Override
	public void onResume() {
		super.onResume();
		// Both a screen event and a join view event are sent on every resume, not just the first.
		Utils.Usages.sendScreenAnalytics("scratch.join_screen");
		Utils.Usages.sendAnalytics("scratch.join.view", "scratch.join", null, false);
   }
}
