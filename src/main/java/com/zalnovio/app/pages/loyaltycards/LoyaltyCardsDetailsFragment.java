/*
 * Builds the detail screen for one loyalty card. onCreateView picks an RTL or LTR container, takes
 * the controller's current feed item and refreshes it from cache, then fills the header, HTML
 * description, punch grid, info footer and share button before applying layout colors. The punch
 * grid is made of inflated rows of punch views, and each punch view gets its 1-based slot number
 * as its view id, which updateSlot reads back to find its slot. On a card that is not expired,
 * tapping any punch acts on the next unpunched slot and hands off to the controller's validation
 * screen. In multi-pane mode a configuration change rebuilds the grid with the per-row count for
 * the new configuration.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;

public class LoyaltyCardsDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

	/**
	 * Kept from onCreateView so that populatePunches can inflate rows again later, when
	 * onConfigurationChanged calls it.
	 */
	private LayoutInflater mInflater;
	/**
	 * Set through setMultiPaneDisplay. It decides whether a configuration change rebuilds the
	 * punches, and it is passed to the description web view loader.
	 */
	private boolean mMultiPane;
	private ILoyaltyCardsController mController;
	private ILoyaltyCardsFeedItemData mLoyaltyCardItemData;
	/**
	 * Static, so every instance shares it. It starts at 3, but each populatePunches call
	 * overwrites it from the punches_per_row resource, and the row count, the slot ids and the
	 * per-row loop all use the current value.
	 */
	public static int PUNCHES_PER_ROW_HANDSET = 3;

	public LoyaltyCardsDetailsFragment(ILoyaltyCardsController controller) {
		mController = controller;
	}

	/**
	 * The current feed item is read here rather than in the constructor, so the card shown is
	 * whichever one is current when the view is built.
	 */
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {

		mInflater = aInflater;
		final View view = mInflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl()
				?R.layout.loyalty_cards_details_container_rtl:R.layout.loyalty_cards_details_container_ltr,aContainer, false);

		mLoyaltyCardItemData = mController.getActiveFeed().getCurrentFeedItem();
		// Refreshes the item from cache before any view reads from it, so the punch state shown
		// comes from the cached copy.
		mLoyaltyCardItemData.updateLoyaltyCardFeedItemFromCache();
		populateView(view);

		// Runs after populateView so that the punch rows inflated at run time, and the tags set on
		// them, are part of the color pass.
		LayoutApplier.getInstance().applyColors(view);

		return view;

	}

	@SuppressWarnings("deprecation")
	private void populateView(final View view) {

		ImageLoader.getInstance().loadImage((ImageView)view.findViewById(R.id.headerImage), mLoyaltyCardItemData.getHeaderImage(),R.drawable.loyalty_placeholder);
		((TextView)view.findViewById(R.id.titleOfferTextView)).setText(mLoyaltyCardItemData.getOfferTitle());
		((TextView)view.findViewById(R.id.titleTextView)).setText(mLoyaltyCardItemData.getTitle());

		final String desc = mLoyaltyCardItemData.getDescription();
		final WebView description = (WebView)view.findViewById(R.id.descriptionWebView);

		// A null or empty description hides the web view instead of loading blank HTML.
		if (TextUtils.isEmpty(desc)) {
			description.setVisibility(View.GONE);
		}
		else {
			Utils.UI.loadHtmlInWebView(getActivity(), description, desc, isMultiPaneDisplay(), null, null, null, null ,null, mLoyaltyCardItemData.getId() );
		}
		
		// This only shows the overlay; nothing here hides it for a card that is not expired.
		if(mLoyaltyCardItemData.isExpired()){
			view.findViewById(R.id.OverlayContainer).setVisibility(View.VISIBLE);
		}
		
		populatePunches(view);
		populateBottomHeader(view);
		implementShareButton(view);
	}

	/**
	 * The container is cleared before rows are added, so a second call from a configuration change
	 * does not append duplicate rows. When there are zero rows the container is left untouched.
	 */
	private void populatePunches(View aView) {
		PUNCHES_PER_ROW_HANDSET = getActivity().getResources().getInteger(R.integer.punches_per_row);
		int totalNumberOfRows = calculateHowManyRowsOfPunchesNeeded();
		if (totalNumberOfRows > 0) {
			CheckedLinearLayout container = (CheckedLinearLayout) aView.findViewById(R.id.punchesContainer);
			container.removeAllViews();
			for (int i = 0; i < totalNumberOfRows; i++) {
				// Each row is inflated without a parent, filled, and then added to the container.
				CheckedLinearLayout loyaltyPunchesContainer = (CheckedLinearLayout) mInflater.inflate(R.layout.loyalty_punches_container, null);
				updateRowPunches(loyaltyPunchesContainer, i);
				container.addView(loyaltyPunchesContainer);
			}
		}
	}

	/**
	 * Ceiling division of the slot count by the per-row count. For example, 10 slots at 3 per row
	 * give 3.33, which truncates to 3, and the nonzero remainder makes 4 rows; 9 slots give
	 * exactly 3 rows. A null or empty slot list gives 0 rows.
	 */
	private int calculateHowManyRowsOfPunchesNeeded() {
		int totalNumberOfRows = 0;
		if (mLoyaltyCardItemData.getSlotsArray() != null) {
			float numOfSlots = (float)mLoyaltyCardItemData.getSlotsArray().size();
			if (numOfSlots > 0) {
				float numOfRowsFloat = (float) (numOfSlots / PUNCHES_PER_ROW_HANDSET);
				int numOfRowsNearestInt = (int) numOfRowsFloat;

				if (numOfRowsFloat - (float) numOfRowsNearestInt > 0 || numOfRowsNearestInt == 0)
					totalNumberOfRows = numOfRowsNearestInt + 1;
				
				else
					totalNumberOfRows = numOfRowsNearestInt;
			}
		}
		return totalNumberOfRows;
	}

	/**
	 * Slot numbers are 1-based and continue from row to row: with 3 per row, row 1 column 2 gets
	 * 3*1+2 = 5. Child views past the card's total slots, or missing from the row layout, are left
	 * as inflated.
	 */
	private void updateRowPunches(CheckedLinearLayout loyaltyPunchesContainer, int row) {
		for (int i = 1; i <= PUNCHES_PER_ROW_HANDSET; i++) {
			CheckedRelativeLayout punchView = (CheckedRelativeLayout) loyaltyPunchesContainer.getChildAt(i - 1);

			if (punchView!=null) {
				final int id = PUNCHES_PER_ROW_HANDSET * row + i;

				if(id <= mLoyaltyCardItemData.getTotalSlots()){
					// The view id carries the slot number into updateSlot and into the "$auto"
					// label.
					punchView.setId(id);
					punchView.setVisibility(View.VISIBLE);
					updateSlot(punchView);

				}
			}
		}
	}

	private void updateSlot(CheckedRelativeLayout punchView) {

		final ImageView punchBgImageView = (ImageView) punchView.findViewById(R.id.punchBgImageView);
		final ImageView punchImageView = (ImageView) punchView.findViewById(R.id.punchImageView);
		final TextView punchTextView = (TextView) punchView.findViewById(R.id.punchTextView);

		// Turns the 1-based id back into a 0-based index into the slot list, so id 5 reads slot 4.
		int viewId = punchView.getId() - 1;

		ILoyaltyCardsFeedItemSlot slot = mLoyaltyCardItemData.getSlotsArray().get( viewId );
		if(slot!=null){
			// Key 0 gives the slot's background image and key 1 its overlay image.
			String bgImage = mLoyaltyCardItemData.getImageForKey( slot, 0 );
			ImageLoader.getInstance().loadImage(punchBgImageView, bgImage);

			String overlayImage = mLoyaltyCardItemData.getImageForKey( slot, 1 );
			// The overlay image replaces the text only for slots whose type is not "punch". Punch
			// slots, and slots with no overlay image, show text instead.
			if (overlayImage != null && !slot.getSlotType().equalsIgnoreCase("punch") ){
				ImageLoader.getInstance().loadImage(punchImageView, overlayImage);
			}

			else {
				String slotText;
				if (slot.isSlotPunched())
					slotText = slot.getAfterPunchText();
				else
					slotText = slot.getPunchText();
				
				// "$auto" makes the label the slot number itself, for example "5" for the fifth
				// slot.
				if( slotText.equalsIgnoreCase( "$auto" ) )
					slotText = ""+punchView.getId();
				
				punchTextView.setText(slotText);
			}
			
			// Punched and unpunched slots get different tag strings. The tags are set before
			// onCreateView calls applyColors on the whole view.
			if (slot.isSlotPunched()){

				punchTextView.setTag( "clr_punch_slot_punch_txt" );
				punchBgImageView.setTag( "clr_punch_slot_punch_bg" );
				punchImageView.setTag( "clr_punch_slot_punch_overlay" );

			}
			else {
				punchTextView.setTag( "clr_punch_slot_whole_txt" );
				punchBgImageView.setTag( "clr_punch_slot_whole_bg" );
				punchImageView.setTag( "clr_punch_slot_whole_overlay" );
			}

			
		}

		// Expired cards get no click handler, so tapping their punches does nothing.
		if(!mLoyaltyCardItemData.isExpired()){
			punchView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Which punch was tapped does not matter here: the index is the count of slots
					// already punched. With 4 punched, it always takes index 4, the fifth slot.
					ILoyaltyCardsFeedItemSlot slot = mLoyaltyCardItemData.getSlotsArray().get( mLoyaltyCardItemData.getNumberOfSlotsPunched() );
					mLoyaltyCardItemData.setNextSlotToProcess( slot );

					// The slot's own index is 1-based; analytics receives the 0-based value.
					int slotIndex = slot.getSlotIndex() - 1;
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(11).status(0)
							.slotType(slot.getSlotType())
							.cardId(mLoyaltyCardItemData.getId())
							.slotIndex(slotIndex)
							.slotsCount(mLoyaltyCardItemData.getTotalSlots())
							.itemId(mLoyaltyCardItemData.getId())
							.build());

					String label;
					// Freebie slots are labelled by their type name; every other slot is labelled
					// by its 0-based index.
					if (slot.getSlotType().equalsIgnoreCase("mid-freebie") || slot.getSlotType().equalsIgnoreCase("freebie")) {
						label = slot.getSlotType();

					} else {
						label = String.valueOf(slotIndex);
					}

					Utils.Usages.sendAnalytics("loyaltycard.card.redeem_click", "loyaltycard.card", label, false);

					mController.openValidationFragment( getActivity(), mLoyaltyCardItemData, 0 );
				}
			});
		}
	}

	/**
	 * The label text is always set; only the click handler depends on the card not being expired.
	 */
	private void implementShareButton(View aView) {

		View shareView = aView.findViewById(R.id.share_button_container);
		TextView shareTextView = (TextView)shareView.findViewById(R.id.share_button_text);
		shareTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextShareButtonText}",mController.getActiveFeed().getCustomTranslation(), null));

		if(!mLoyaltyCardItemData.isExpired()){
			shareView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mController.executeShare(getActivity(),mLoyaltyCardItemData, false);

					Utils.Usages.sendAnalytics("loyaltycard.card.share_click", "loyaltycard.card", null, false);
				}
			});
		}
	}

	/**
	 * Fills the footer: a toggled info panel, the card's disclaimer, the validity dates and a
	 * product disclaimer, each shown only when it has content.
	 */
	private void populateBottomHeader( final View aView ) {

		String cardInfo = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsInfoTitle}",mController.getActiveFeed().getCustomTranslation(), null);
		((TextView)aView.findViewById(R.id.cardInfoTextView)).setText( cardInfo );

		aView.findViewById(R.id.infoClickingContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final View infoContainer = aView.findViewById(R.id.infoContainer);

				// Expanding swaps the icon, scrolls to the bottom and sends an analytics event.
				// Collapsing only swaps the icon back.
				if( infoContainer.getVisibility() == View.GONE ){
					infoContainer.setVisibility(View.VISIBLE);
					((ImageView)aView.findViewById(R.id.infoImage)).setImageResource(R.drawable.loyalty_open_info);

					final ScrollView sv = (ScrollView)aView.findViewById(R.id.scrollView);
					// Posted so the scroll runs after the newly visible panel is laid out;
					// scrolling at once would use the old content height.
					sv.post(new Runnable() {
						@Override
						public void run() {
							sv.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});


					Utils.Usages.sendAnalytics("loyaltycard.card.info_click", "loyaltycard.card", null, false);

				}
				else{
					infoContainer.setVisibility(View.GONE);
					((ImageView)aView.findViewById(R.id.infoImage)).setImageResource(R.drawable.loyalty_closed_info);
				}

			}
		});

		if(!Utils.Strings.isBlankString(mLoyaltyCardItemData.getDisclaimer())){
			aView.findViewById(R.id.disclaimerContainer).setVisibility(View.VISIBLE);
			((TextView)aView.findViewById(R.id.disclaimerTextView)).setText(mLoyaltyCardItemData.getDisclaimer());
		}
		
		// A value of 0 or less means there is no start date. The stored value is multiplied by
		// 1000 before formatting, so it is held in seconds and formatted as milliseconds.
		if(mLoyaltyCardItemData.getValidFrom() > 0){
			aView.findViewById(R.id.validityContainer).setVisibility(View.VISIBLE);
			String validityFromText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextCouponsValidFrom}", mController.getActiveFeed().getCustomTranslation(), null);
			((TextView)aView.findViewById(R.id.validFromTextView)).setText(validityFromText + " " + DateTimeFormatter.formatDate(Long.valueOf(mLoyaltyCardItemData.getValidFrom()*1000)));
			aView.findViewById(R.id.validFromTextView).setVisibility(View.VISIBLE);
		}
		
		// Either date on its own makes the shared validity container visible, and each date line
		// inside it is shown separately.
		if(mLoyaltyCardItemData.getValidUntil() > 0){
			aView.findViewById(R.id.validityContainer).setVisibility(View.VISIBLE);
			String validityFromText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextCouponsValidUntil}", mController.getActiveFeed().getCustomTranslation(), null);
			((TextView)aView.findViewById(R.id.validUntilTextView)).setText(validityFromText + " " + DateTimeFormatter.formatDate(Long.valueOf(mLoyaltyCardItemData.getValidUntil()*1000)));
			aView.findViewById(R.id.validUntilTextView).setVisibility(View.VISIBLE);
		}
		
		// The text comes from a translation key with the feed's custom translations, not from the
		// card. A blank result leaves the view untouched.
		String productDisclaimer = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsProductDisclaimer}",mController.getActiveFeed().getCustomTranslation(), null);
		if(!Utils.Strings.isBlankString(productDisclaimer)){
			aView.findViewById(R.id.productDesclimerTextView).setVisibility(View.VISIBLE);
			((TextView)aView.findViewById(R.id.productDesclimerTextView)).setText(productDisclaimer);
		}
	}

	/**
	 * Only multi-pane layouts rebuild the punches, re-reading punches_per_row for the new
	 * configuration. Colors are reapplied to the punches container alone because its rows were
	 * just inflated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMultiPane) {
			View view = getView();
			// getView returns null when the fragment has no view, in which case there is nothing
			// to rebuild.
			if (view!=null) {
				populatePunches(view);
				LayoutApplier.getInstance().applyColors(view.findViewById(R.id.punchesContainer));

			}
		}
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mMultiPane = multiPaneDisplay;

	}

	@Override
	public boolean isMultiPaneDisplay() {

		return mMultiPane;
	}

	/**
	 * The screen and card-view analytics events are sent on every resume, not only on first
	 * creation.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Utils.Usages.sendScreenAnalytics("loyaltycard.card_screen");
		Utils.Usages.sendAnalytics("loyaltycard.card.view", "loyaltycard.card", null, false);
	}
	
	
}
