/*
 * Shows the screen that follows a successful cart checkout. It sets the thanks, share and
 * related-items titles from translation keys, using the active feed's custom translation. A tap on
 * the share button hands the purchased item to the controller. It then asks the active feed for
 * its initial items, and the related-items section, hidden at first, is shown only if the
 * controller reports that it filled it.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreHeader;

import java.util.List;

import org.json.JSONObject;

/**
 * The cart's checkout succeeded: thanks, share, and more products of the store's catalog.
 */
public class CartSuccessBuyFragment extends ConduitFragment {

	/**
	 * Each key is passed to StoreUtils.setTranslatedString together with the active feed's custom
	 * translation JSON.
	 */
	private static final String LMS_PARAM_SHARE_BUTTON_TEXT = "{$StoreSharePurchase}";
	private static final String LMS_PARAM_THANKS_TEXT = "{$StoreThanksForYourPurchase}";
	private static final String LMS_STORE_MORE_FROM_THE_SAME = "{$StoreMoreFromTheSame}";

	/**
	 * Set only in the constructor. The share click and the feed callback read them after
	 * onCreateView has returned.
	 */
	private final StoreController mController;
	private final IStoreFeedItemData mFeedItem;
	/**
	 * Kept as fields because the asynchronous feed callback fills and reveals them after
	 * onCreateView has returned.
	 */
	private View mRelatedItemsMainLayout;
	private View mRelatedItemsLayout;

	public CartSuccessBuyFragment(StoreController controller, IStoreFeedItemData feedItem) {
		mController = controller;
		mFeedItem = feedItem;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.cart_success_buy, container, false);
		// The page environment's custom view is removed here, and its actions are emptied at the
		// end of onCreateView.
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		JSONObject overrideTranslation = mController.getActiveFeed().getCustomTranslation();
		StoreUtils.setTranslatedString((TextView) root.findViewById(R.id.success_thanks_header), LMS_PARAM_THANKS_TEXT, overrideTranslation);
		StoreUtils.setTranslatedString((TextView) root.findViewById(R.id.store_share_text), LMS_PARAM_SHARE_BUTTON_TEXT, overrideTranslation);
		StoreUtils.setTranslatedString((TextView) root.findViewById(R.id.store_item_details_related_items_title), LMS_STORE_MORE_FROM_THE_SAME, overrideTranslation);
		root.findViewById(R.id.store_share_button_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.executeShare(getActivity(), mFeedItem, false);
			}
		});
		mRelatedItemsMainLayout = root.findViewById(R.id.store_item_related_items_main_layout);
		mRelatedItemsLayout = root.findViewById(R.id.store_item_related_items);
		// Stays hidden unless the callback below gets true from getRelatedItems, so the section
		// never appears empty.
		mRelatedItemsMainLayout.setVisibility(View.GONE);
		// The callback ignores the header and items it is given. The arrival of the initial items
		// is only the cue to ask the controller for related items.
		mController.getActiveFeed().getFeedInitialItems(new IPageFeedCallback<IStoreHeader, IStoreFeedItemData>() {
			@Override
			public void getFeedItemsResult(IStoreHeader header, List<IStoreFeedItemData> feedItems, boolean isNextPageAvailable, boolean notMoreData) {
				// The callback may come after the fragment is detached, when getActivity() is
				// null. The && then skips getRelatedItems, and the section stays hidden.
				if (getActivity() != null && mController.getRelatedItems(mFeedItem, mRelatedItemsLayout, 4, getActivity())) {
					mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
		return root;
	}
}
