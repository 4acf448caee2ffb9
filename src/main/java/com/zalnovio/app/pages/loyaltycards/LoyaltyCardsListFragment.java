/*
 * Supplies the rows of the loyalty card list on top of BaseListFragment: one row type with LTR and
 * RTL layouts, a setup step for each new row view and a bind step for each item. processNewRowType
 * caches the row's child views in a holder stored under VIEW_HOLDER_TAG and sets the parts that do
 * not change from card to card. bindRow reads that holder back, so it depends on setup having run
 * on the same view. Resuming and item clicks send analytics events.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.graphics.Color;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class LoyaltyCardsListFragment extends BaseListFragment<ILoyaltyCardsFeedData, ILoyaltyCardsFeedItemData>{


	public static final String EXPIRED_KEY = "{$HtmlTextLoyaltyCardsExpired}";

	public static final String LEFT_RIGHT_OVERLAY_TAG = "";

	public static final String LEFT_RIGHT_TABLET_OVERLAY_TAG = "clr_sideTabletOverlay_bg";
	
	/**
	 * Black with alpha 0x33, used as the translucent background of the expired banner.
	 */
	private static final int OVERLAY_COLOR = Color.parseColor("#33"+"000000");

	public LoyaltyCardsListFragment(ILoyaltyCardsController controller) {
		super(controller);
	}

	/**
	 * A single row type, key 0, whose pair holds the LTR layout first and the RTL layout second.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.loyalty_page_list_item_ltr, R.layout.loyalty_page_list_item_rtl));

		return layouts;
	}


	@Override
	public void processNewRowType(View aRowView, int aRowType) {

		LoyaltyCardViewHolder holder = new LoyaltyCardViewHolder();

		holder.mHeaderImage = (ImageView)aRowView.findViewById(R.id.headerImage);
		holder.mOfferTitleTextView = (TextView)aRowView.findViewById(R.id.titleOfferTextView);
		holder.mDescriptionTextView = (TextView)aRowView.findViewById(R.id.descriptionTextView);
		holder.expiredContainer = aRowView.findViewById(R.id.expiredContainer);
		// The overlay tag follows the multi-pane mode at the time the row view is set up, not when
		// it is bound.
		aRowView.findViewById(R.id.overlay).setTag(isMultiPaneDisplay()?LEFT_RIGHT_TABLET_OVERLAY_TAG : LEFT_RIGHT_OVERLAY_TAG);

		holder.expiredContainer.setBackgroundColor(OVERLAY_COLOR);
		TextView expiredTextView = (TextView)aRowView.findViewById(R.id.expiredTextView);
		// The expired label is the same translated text for every row, so it is set once here
		// rather than in bindRow.
		expiredTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsExpired}", mController.getActiveFeed().getCustomTranslation(), null));

		aRowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View aRowView, int aRowType, ILoyaltyCardsFeedItemData aFeedItem, int position,
			ViewGroup aParent) {
		LoyaltyCardViewHolder holder = (LoyaltyCardViewHolder)aRowView.getTag(VIEW_HOLDER_TAG);

		holder.mOfferTitleTextView.setText(aFeedItem.getOfferTitle());
		holder.mDescriptionTextView.setText(aFeedItem.getTitle());

		// Both branches set visibility, so a view that is bound again keeps no banner left over
		// from an earlier expired card.
		if(aFeedItem.isExpired()){
			holder.expiredContainer.setVisibility(View.VISIBLE);

		} else {
			holder.expiredContainer.setVisibility(View.GONE);
		}
		
		ImageLoader.getInstance().loadImage(holder.mHeaderImage, aFeedItem.getHeaderImage(), R.drawable.loyalty_placeholder);
	}

	/**
	 * Holds the row's child views, looked up once in processNewRowType, so bindRow does not search
	 * the view tree each time.
	 */
	private static class LoyaltyCardViewHolder {

		ImageView mHeaderImage;
		TextView mOfferTitleTextView;
		TextView mDescriptionTextView;
		View expiredContainer;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.Usages.sendScreenAnalytics("loyaltycard.list_view_screen");
		Utils.Usages.sendAnalytics("loyaltycard.loyaltylist.view", "loyaltycard.loyaltylist", null, false);
	}
	
	/**
	 * Keeps the base class's click handling and then sends the card-click analytics event.
	 */
	@Override
	public void onItemClicked(int aClickIndex, AdapterView<?> parent, View view, int position, long id) {
		super.onItemClicked(aClickIndex, parent, view, position, id);

		Utils.Usages.sendAnalytics("loyaltycard.loyaltylist.card_click", "loyaltycard.loyaltylist", null, false);
	}
}
