/*
 * Shows the coupon feed as a list in which each row shows a coupon's image, price or offer,
 * validity dates and status badges. processNewRowType runs once per new row view, looks up its
 * child views into a CouponsViewHolder and stores it on the row; bindRow runs on every (re)use of
 * a row, first hiding every optional element and then showing only those the current coupon needs.
 * The share button hands its coupon to the controller's shareAction, and screen views and item
 * clicks send usage analytics. Translated strings use the active feed's custom translation as an
 * override when one is present.
 */
package com.zalnovio.app.pages.coupons;

import static com.zalnovio.app.pages.coupons.CouponsController.DATE_SHORT_YEAR_KEY;
import static com.zalnovio.app.pages.coupons.CouponsController.HTML_TEXT_COUPONS_VALIDITY;
import static com.zalnovio.app.pages.coupons.CouponsController.HTML_TEXT_COUPONS_VALID_FROM;
import static com.zalnovio.app.pages.coupons.CouponsController.HTML_TEXT_COUPONS_VALID_UNTIL;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

public class CouponsListFragment extends BaseListFragment<ICouponsPageData.ICouponsFeedData,ICouponsPageData.ICouponsFeedItemData>{
    private ICouponsController mController;
	/**
	 * Style tags put on each row's main container; the tablet variant adds the side-overlay style
	 * and is used when the list is part of a multi-pane display.
	 */
	public static final String  LEFT_RIGHT_OVERLAY_TAG = "clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_shadowBrdr";
	public static final String  LEFT_RIGHT_TABLET_OVERLAY_TAG = "clr_contTypeB_bubbleItem_bg  clr_contTypeB_bubbleItem_shadowBrdr clr_sideTabletOverlay_bg";
    private NumberFormat formatter;
    public CouponsListFragment(ICouponsController controller)
    {
        super(controller);
        mController = controller;
        // "##.###" drops trailing zeros and keeps at most three fraction digits without limiting
        // the integer part: 10.0 gives "10", 12.5 gives "12.5", 3.14159 gives "3.142".
        formatter = new DecimalFormat("##.###");//for display price with at most 3 digits after decimal.

    }

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer,Integer>>();
		// There is one row type, key 0, mapped to a pair of layouts: left-to-right first,
		// right-to-left second.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.coupons_page_list_item_ltr, R.layout.coupons_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		CouponsViewHolder holder = new CouponsViewHolder();

		holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
		holder.upperLeftTextView = (TextView) rowView.findViewById(R.id.upperLeftTextView);
		holder.upperRightTextView = (TextView) rowView.findViewById(R.id.upperRightTextView);
		holder.validityTextView = (TextView) rowView.findViewById(R.id.validityTextView);
		holder.badgeTextView = (TextView) rowView.findViewById(R.id.badgeTextView);
		holder.validityDateTextView = (TextView) rowView.findViewById(R.id.validityDateTextView);
		holder.bottomTextView = (TextView) rowView.findViewById(R.id.bottomTextView);

		holder.image = (ImageView) rowView.findViewById(R.id.image);
		holder.redeemOverlayView = rowView.findViewById(R.id.redeemOverlayView);

        holder.shareImageView = (ImageView) rowView.findViewById(R.id.shareImageView);
        holder.specialOfferImageView = (ImageView) rowView.findViewById(R.id.specialOfferImageView);
        holder.veeImageView = (ImageView) rowView.findViewById(R.id.veeImageView);
        holder.badgeLinearLayout = (LinearLayout) rowView.findViewById(R.id.badgeLinearLayout);
        holder.mainContainer = (LinearLayout) rowView.findViewById(R.id.root);
        holder.squareRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.squareRelativeLayout);
        // layer for SHADOW
       holder.mainContainer.setTag(isMultiPaneDisplay() ? LEFT_RIGHT_TABLET_OVERLAY_TAG
				: LEFT_RIGHT_OVERLAY_TAG );
		// The holder is stored under VIEW_HOLDER_TAG so bindRow can reuse the looked-up views; the
		// container's style tag is set only here, so a recycled row keeps the tag from when it was
		// created.
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int rowType, final ICouponsPageData.ICouponsFeedItemData object, int position, ViewGroup parent) {
		CouponsViewHolder holder = (CouponsViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		// Rows are recycled, so every optional view is hidden first; without this a row would keep
		// the price, badge or overlay of the coupon it showed before.
		holder.upperLeftTextView.setVisibility(View.GONE);
		holder.upperRightTextView.setVisibility(View.GONE);
		holder.bottomTextView.setVisibility(View.GONE);
		holder.validityTextView.setVisibility(View.GONE);
		holder.validityDateTextView.setVisibility(View.GONE);
		holder.image.setVisibility(View.INVISIBLE);
		holder.redeemOverlayView.setVisibility(View.GONE);
        holder.specialOfferImageView.setVisibility(View.INVISIBLE);
        holder.badgeLinearLayout.setVisibility(View.GONE);

		holder.titleTextView.setText(object.getTitle());

		holder.image.setVisibility(View.VISIBLE);
		// The placeholder icon shows until the coupon image has loaded.
		ImageLoader.getInstance().loadImage(holder.image, object.getCouponImage(),Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

		// coupon type: 1 = discount, 2 = special offer, 3 = free text
		switch(object.getType()){
			// Only discount coupons look at the discount offer type; type values not handled below
			// leave just the title and image.
			case 1:
				// discount offer type: 1 = price off, 2 = final price, 4 = special offer
				switch(object.getDiscountOfferType()){
                    case 1:
                        // With a discount type other than 1 or 0 the price stays empty, yet the
                        // upper-left text and the price-off label are still shown.
                        String price = "";
                        // discount type: 1 = currency value, 0 = percentage
                        if(object.getDiscountType() == 1){
                            showCurrencySymbol(object, holder);
                            // A currency discount of 15 shows "15" with the coupon's currency
                            // symbol in the upper-right text; the percentage branch shows "%"
                            // there instead.
                            price = String.valueOf(formatter.format(object.getDiscount()));
                        }else if(object.getDiscountType() == 0){
                            holder.upperRightTextView.setVisibility(View.VISIBLE);
                            holder.upperRightTextView.setText("%");
                            price = String.valueOf(formatter.format(object.getDiscount()));
                        }
                        holder.upperLeftTextView.setText(price);
                        holder.upperLeftTextView.setVisibility(View.VISIBLE);
                        holder.bottomTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextCouponsPriceOff}", getOverrideTranslation(),null));
                        holder.bottomTextView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // Final price from the coupon price and discount, e.g. price 80 with a 25
                        // currency discount gives 80 - 25 = 55, with a 25 percent discount gives
                        // (100 - 25) * 80 / 100 = 60; any other discount type leaves 0.
                        double finalPrice = 0;
                        if(object.getDiscountType() == 1)
                            finalPrice = object.getPrice() - object.getDiscount();
                        else if(object.getDiscountType() == 0)
                            finalPrice = (100 - object.getDiscount())*object.getPrice()/100;
                        
                        showCurrencySymbol(object, holder);
                        holder.upperLeftTextView.setText(String.valueOf(formatter.format(finalPrice)));
                        holder.upperLeftTextView.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        holder.specialOfferImageView.setVisibility(View.VISIBLE);
                        break;
                }
				break;

			case 2:
                holder.specialOfferImageView.setVisibility(View.VISIBLE);
                break;

            case 3:
                holder.upperLeftTextView.setText(object.getOfferTitle());
                holder.upperLeftTextView.setVisibility(View.VISIBLE);
			    break;
		}

		String displayValidityFrom = "";
		String displayValidUntil = "";
		boolean hasFromValidity = false;
        boolean hasUntilValidity = false;
		
		Injector.getInstance().inject(ILocalization.class).getTranslatedString(DATE_SHORT_YEAR_KEY, getOverrideTranslation(), null);
		String validityDateString = "";
		if (object.getValidFrom() > 0)
        {
			// Validity values are multiplied by 1000 before formatting, read as seconds and turned
			// into milliseconds; the long literal keeps the multiplication in long arithmetic, and
			// a value of zero or below means no bound.
			Long validFrom = Long.valueOf(object.getValidFrom() * 1000L);
			displayValidityFrom = DateTimeFormatter.formatDate(validFrom);
			hasFromValidity  = true;
			validityDateString = displayValidityFrom;
        }
		if (object.getValidUntil() > 0)
        {
			Long validUntil = Long.valueOf(object.getValidUntil() * 1000L);
			displayValidUntil = DateTimeFormatter.formatDate(validUntil);
			hasUntilValidity  = true;
			// The dash is only added when a start date exists: both dates give "from - until",
			// only an end date gives just that date.
			validityDateString = validityDateString  + (hasFromValidity ? " - " : "") + displayValidUntil;
        }
		if (!Utils.Strings.isBlankString(validityDateString))
		{
			holder.validityDateTextView.setText(validityDateString);
			holder.validityDateTextView.setVisibility(View.VISIBLE);
		}
		
		
		// The label key follows the bounds present: both use the validity title, a start only uses
		// the valid-from text, an end only uses the valid-until text.
		if ( hasFromValidity || hasUntilValidity )
        {
            String validityString = null;
            if(hasFromValidity && hasUntilValidity)
                validityString = Injector.getInstance().inject(ILocalization.class).getTranslatedString(HTML_TEXT_COUPONS_VALIDITY, getOverrideTranslation(),null);
            else if(hasFromValidity)
                validityString = Injector.getInstance().inject(ILocalization.class).getTranslatedString(HTML_TEXT_COUPONS_VALID_FROM, getOverrideTranslation(),null);
            else if(hasUntilValidity)
                validityString = Injector.getInstance().inject(ILocalization.class).getTranslatedString(HTML_TEXT_COUPONS_VALID_UNTIL, getOverrideTranslation(),null);
            
			if (!Utils.Strings.isBlankString(validityString))
	    	{            
                boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
	            // The colon follows the label in reading order, so it is appended for
	            // left-to-right text and put first for right-to-left text.
	            validityString = rtl ? ":" + validityString : validityString + ":";
	    		holder.validityTextView.setText(validityString);
	    		holder.validityTextView.setVisibility(View.VISIBLE);
	    	}
        }
		
        // Coming-soon coupons show the badge without the check mark.
        if(object.getIsComingSoon())
        {
            holder.badgeLinearLayout.setVisibility(View.VISIBLE);
            holder.badgeTextView.setText(getFeedTranslatedString("{$HtmlTextCouponsComingSoon}", null));
            holder.veeImageView.setVisibility(View.GONE);
        }
        // The claimed flag is read from preferences under the coupon id; the redeemed overlay and
        // badge show only for claim coupons with that flag set, and since this runs after the
        // coming-soon block its badge text wins when both apply.
        boolean couponWasClaimed = PreferencesWrapper.getBooleanValue(object.getId());
        if(object.getClaim() && couponWasClaimed)
        {
            holder.redeemOverlayView.setVisibility(View.VISIBLE);
            holder.badgeLinearLayout.setVisibility(View.VISIBLE);
            holder.badgeTextView.setText(getFeedTranslatedString("{$CouponsRedeemedText}", null));
            holder.veeImageView.setVisibility(View.VISIBLE);
            holder.squareRelativeLayout.setEnabled(false);
        }else{
            // Re-enabled explicitly because a recycled row may have been disabled by a redeemed
            // coupon.
            holder.squareRelativeLayout.setEnabled(true);
        }
        // A new listener is set on every bind so the share button always acts on the coupon now in
        // this row, which the final parameter captures.
        holder.shareImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                mController.shareAction(object,CouponsListFragment.this.getActivity());
			}
		});

	}
    
    /**
     * Puts the coupon's currency symbol in the upper-right text, next to the amount shown at the
     * upper left.
     */
    private void showCurrencySymbol(ICouponsPageData.ICouponsFeedItemData feedItemData, CouponsViewHolder  holder){
        holder.upperRightTextView.setText(feedItemData.getCurrencySymbol());
        holder.upperRightTextView.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Gives the active feed's custom translation JSON, or null when there is no controller or no
	 * active feed, so lookups then go ahead without an override.
	 */
	protected JSONObject getOverrideTranslation()
	{
		return (mController != null && mController.getActiveFeed()!=null) ? mController.getActiveFeed().getCustomTranslation() : null;
	}

	/**
	 * Child views of one row, looked up once per row view and reused on every bind.
	 */
	private static class CouponsViewHolder{
		TextView titleTextView;
		TextView upperLeftTextView;
		TextView upperRightTextView;
		TextView validityTextView;
		TextView badgeTextView;
		TextView validityDateTextView;
		TextView bottomTextView;
		ImageView image;
		View redeemOverlayView;
        ImageView shareImageView;
        ImageView specialOfferImageView;
        ImageView veeImageView;
        LinearLayout badgeLinearLayout;
        LinearLayout mainContainer;
        RelativeLayout squareRelativeLayout;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Each resume counts as a list screen view, so coming back to the list reports again.
        Utils.Usages.sendScreenAnalytics("coupons.list_screen");
        Utils.Usages.sendAnalytics("coupons.list.view", "coupons.list", null, false);
    }

    @Override
    public void onItemClicked(int index, AdapterView<?> parent, View view, final int position, long id) {
        // The base class handles the click first; the click analytics event is sent after it.
        super.onItemClicked(index, parent, view, position, id);
        Utils.Usages.sendAnalytics("coupons.list.coupon_click", "coupons.list", null, false);
    }
    
}
