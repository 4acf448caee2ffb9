/*
 * Builds the detail screen for the coupon that the controller's active feed marks as current. It
 * fills a left-to-right or right-to-left layout with the title, a collapsible description, the
 * image, a price or offer block, the disclaimer, validity dates, opening hours, HTML deal details
 * and a terms link. onCreateView reads the item once and hands it to private helpers, which only
 * set the text and visibility of views already in the layout. The price block depends on the
 * item's type, offer type and discount type, and its amounts and percentages are computed inline
 * and formatted with one shared DecimalFormat. Redemption state is stored in preferences keyed by
 * the coupon id: confirming the redeem dialog saves it, switches the screen to the redeemed state
 * and records analytics, and a later view of the same coupon starts in that state.
 */
package com.zalnovio.app.pages.coupons;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Detail fragment for a single coupon. Its layout is built in onCreateView and is then changed
 * only by click handlers, the redeem dialog and the one-time size listener on the description.
 */
public class CouponsDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

    /**
     * A description that lays out to more lines than this is cut to this many lines until the
     * show-more label is tapped.
     */
    public static final int MAX_LINE_NUMBER = 4;

    /**
     * Source of the active feed, the current item, custom translations, page data and the share
     * action. onCreateView calls it without a null check, so it must be set before the view is
     * created.
     */
    private ICouponsController mController;

    /**
     * Set from outside through setMultiPaneDisplay and passed to the HTML loader for the deal
     * details. It must be set before onCreateView runs to affect that call.
     */
    private boolean mIsLargeScreen = false;
    /**
     * Assigned at the start of onCreateView and read again in buildHoursItem, so the page and each
     * hours row use the same text direction.
     */
    boolean mIsRtl;
    /**
     * Taken from the current item in onCreateView before any price view is filled. Both
     * showCurrencySymbol and setDiscountLayout read it.
     */
    private String mCurrencySymbol;
    /**
     * Pattern "##.###" prints at most three fraction digits and drops trailing zeros. For example,
     * 60.0 prints as "60" and 12.34567 prints as "12.346".
     */
    private NumberFormat formatter;

    /**
     * Only stores the controller and builds the formatter. All view work waits until onCreateView.
     */
    public CouponsDetailsFragment(ICouponsController controller) {
    	mController = controller;
        formatter = new DecimalFormat("##.###");
    }

    /**
     * Inflates the page and fills it top to bottom. Each section stays hidden unless its data is
     * present, and it becomes visible only in the branch that sets its text. Colours are applied
     * once at the end so that they reach every view, including ones made visible above.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The direction must be known before inflating, because it selects between two separate
        // layout files.
        mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        final View root = inflater.inflate(mIsRtl ? R.layout.coupons_page_details_view_rtl : R.layout.coupons_page_details_view_ltr, container, false);
        // This one item is captured by every click listener below. Redeem, share and terms actions
        // therefore use the coupon that was current when the view was built. The link spans are
        // the exception, because CouponsLinkedText reads the current item again on each click.
        final ICouponsPageData.ICouponsFeedItemData mCouponFeedItemData = mController.getActiveFeed().getCurrentFeedItem();
        // Cached before the price switch, because showCurrencySymbol and setDiscountLayout read
        // the field rather than the item.
        mCurrencySymbol = mCouponFeedItemData.getCurrencySymbol();

        //**** Title  ****//
        if (!Utils.Strings.isBlankString(mCouponFeedItemData.getTitle())) {
            TextView titleTextView = (TextView)root.findViewById(R.id.title);
            titleTextView.setText(mCouponFeedItemData.getTitle());
            titleTextView.setVisibility(View.VISIBLE);
        }

        //**** Description  ****//
        String descriptionString = mCouponFeedItemData.getCouponDescription();
        final TextView showMore = (TextView)root.findViewById(R.id.show_more);
        final EllipsizingTextView description = (EllipsizingTextView)root.findViewById(R.id.description);
        // The text is set even when it is blank, so the view never keeps stale layout text. It is
        // only shown when non-blank.
        description.setText(descriptionString);

        if (!Utils.Strings.isBlankString(descriptionString)) {
            description.setVisibility(View.VISIBLE);
            // Turns links found in the description into clickable spans. The spans use
            // CouponsLinkedText, so a tap opens the internal browser.
            TwitterUtils.setTextLinks(description, descriptionString, new CouponsLinkedText(), container);

            // The line count is only known after the text has been laid out at its real width.
            // Because of that, the collapse check waits for the first size change instead of
            // running here.
            description.setmOnSizeChangedListener(new OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int width, int height) {

                    int currentLinesNum;
                    int maxLinesDisplay = MAX_LINE_NUMBER;

                    // If no layout exists yet, the listener stays attached and the check runs
                    // again on the next size change.
                    if (description.getLayout() != null) {
                        currentLinesNum = description.getLayout().getLineCount();

                        // Example: a description that lays out to 6 lines is cut to 4 and shows
                        // the label. A description of 4 lines or fewer is left untouched, and the
                        // label stays hidden.
                        if (currentLinesNum > maxLinesDisplay)
                        {
                            // Must be set before the label appears, so the collapsed state and the
                            // label show together.
                            description.setMaxLines(maxLinesDisplay);

                            showMore.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextAboutUsReadMore}", getOverrideTranslation(), null));
                            showMore.setVisibility(View.VISIBLE);

                            showMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMore.setVisibility(View.GONE);
                                    // Removes the cap completely. The label is hidden at the same
                                    // time, so the text cannot be collapsed again from here.
                                    description.setMaxLines(Integer.MAX_VALUE);
                                }
                            });
                        }
                        // Detaches itself after the first measured pass. The later change to max
                        // lines, and any resize, then cannot collapse the text a second time or
                        // reset the label.
                        description.setmOnSizeChangedListener(null);
                    }
                }
            });
        }

        // Used by every translated caption below. Each caption lookup passes
        // getOverrideTranslation, so the feed's own wording, if present, is used.
        ILocalization localization = Injector.getInstance().inject(ILocalization.class);

        //**** Image  ****//
        ImageLoader.getInstance().loadImage(
                (ImageView)root.findViewById(R.id.image),
                mCouponFeedItemData.getCouponImage(),
                Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

        //**** Price * discount (Left top) ****//
        TextView currencySymbolView = (TextView)root.findViewById(R.id.currency_symbol);
        TextView discountPercentView = (TextView)root.findViewById(R.id.discount_percent);
        TextView percentSymbolView = (TextView)root.findViewById(R.id.percent_symbol);

        // True only when both discount and price are positive. Every branch that calls
        // setDiscountLayout checks this first, so its divisions by price never see zero.
        boolean showDiscountLayout = shouldShowDiscountLayout(mCouponFeedItemData);

        // Chooses the headline block. In the branches shown, type 1 shows a computed price or
        // discount, type 2 shows the special-offer badge, and type 3 shows the item's offer title
        // as plain text. Any other value leaves every headline view hidden.
        switch (mCouponFeedItemData.getType()) {
            case 1:
                // Shown before the inner switch, so for type 1 the discount layout is visible for
                // every offer type whenever the item has a positive price and discount. It is
                // filled only in the branches that call setDiscountLayout.
                if (showDiscountLayout) {
                    root.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                }
                // The offer type decides what the headline shows. Offer type 1 shows the discount
                // itself, offer type 2 shows the price after discount, and offer type 4 shows the
                // special-offer badge. Any other offer type shows only the discount layout, left
                // with its default texts.
                switch (mCouponFeedItemData.getDiscountOfferType()) {
                    case 1: {

                        // Stays empty if the discount type is neither 0 nor 1. The headline view
                        // is still made visible, but with no text.
                        String display = "";

                        // Discount type 1 is handled as an amount in the coupon's currency, so the
                        // currency symbol is shown. Discount type 0 is handled as a percentage, so
                        // the percent symbol is shown.
                        if (mCouponFeedItemData.getDiscountType() == 1) {
                            showCurrencySymbol(currencySymbolView);
                            display = String.valueOf(formatter.format(mCouponFeedItemData.getDiscount()));
                        } else if (mCouponFeedItemData.getDiscountType() == 0) {
                            percentSymbolView.setVisibility(View.VISIBLE);
                            display = String.valueOf(formatter.format(mCouponFeedItemData.getDiscount()));
                        }

                        // For discount type 1, a discount of 20 shows as the currency symbol
                        // followed by "20". For discount type 0, a discount of 15.5 shows as
                        // "15.5" followed by the percent symbol.
                        discountPercentView.setText(display);
                        discountPercentView.setVisibility(View.VISIBLE);

                        ((TextView)root.findViewById(R.id.discount_sub_title)).setText(localization.getTranslatedString("{$HtmlTextCouponsPriceOff}",
                                getOverrideTranslation(),
                                null));
                        // The "off" caption is shown under the number for both discount types.
                        root.findViewById(R.id.discount_sub_title).setVisibility(View.VISIBLE);


                        //**** Discount Layout ****//

                        if (showDiscountLayout) {
                            // Fills the three columns with the original price, the new price, and
                            // the savings.
                            if (mCouponFeedItemData.getDiscountType() == 1) {
                                // Example: price 80 and discount 20 give a new price of 60.
                                double newPrice = mCouponFeedItemData.getPrice() - mCouponFeedItemData.getDiscount();
                                // The savings column is a whole-number percentage, cut down rather
                                // than rounded. With price 80 and discount 20, (int)(20 / 80 *
                                // 100) gives "25", shown with the percent symbol.
                                setDiscountLayout(root,
                                        String.valueOf(formatter.format(mCouponFeedItemData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}",
                                                getOverrideTranslation(),
                                                null),
                                        String.valueOf(formatter.format(newPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}",
                                                getOverrideTranslation(),
                                                null),
                                                String.valueOf((int) (mCouponFeedItemData.getDiscount() / mCouponFeedItemData.getPrice() * 100)),
                                                localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}",
                                                        getOverrideTranslation(),
                                                        null),
                                                        false,
                                                        true);
                            } else  if (mCouponFeedItemData.getDiscountType() == 0) {
                                // The discount is taken as a percentage. Example: price 80 and
                                // discount 25 give (100 - 25) * 80 / 100 = 60.
                                double newPrice = (100 - mCouponFeedItemData.getDiscount()) * mCouponFeedItemData.getPrice() / 100;
                                // In this case the savings column is a currency amount: 80 - 60
                                // prints as "20" next to the currency symbol.
                                setDiscountLayout(root,
                                        String.valueOf(formatter.format(mCouponFeedItemData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}",
                                                getOverrideTranslation(),
                                                null),
                                        String.valueOf(formatter.format(newPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}",
                                                getOverrideTranslation(),
                                                null),
                                                String.valueOf(formatter.format(mCouponFeedItemData.getPrice() - newPrice)),
                                                localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}",
                                                        getOverrideTranslation(),
                                                        null),
                                                        false,
                                                        false);
                            }
                        }


                        break;

                    }

                    // Headline shows the price after the discount, not the discount itself. The
                    // discount layout then puts the discount in its centre column.
                    case 2: {
                        // Stays 0 if the discount type is neither 0 nor 1. The headline then shows
                        // the currency symbol and "0".
                        double discountPrice = 0;
                        if (mCouponFeedItemData.getDiscountType() == 1) {
                            // This value is computed even when the discount layout is hidden,
                            // because the headline needs it whether or not the layout is shown.
                            discountPrice = mCouponFeedItemData.getPrice() - mCouponFeedItemData.getDiscount();
                            if (showDiscountLayout) {
                                double newPrice = mCouponFeedItemData.getPrice() - mCouponFeedItemData.getDiscount();
                                // Example: price 80 and discount 20. The centre column shows "20"
                                // with the currency symbol. The right column shows (int)((1 - 60 /
                                // 80) * 100), which is "25", with the percent symbol.
                                setDiscountLayout(root,
                                        String.valueOf(formatter.format(mCouponFeedItemData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}",
                                                getOverrideTranslation(),
                                                null),
                                        formatter.format(mCouponFeedItemData.getDiscount()),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleDiscount}",
                                                getOverrideTranslation(),
                                                null),
                                                String.valueOf((int)((1 - newPrice / mCouponFeedItemData.getPrice()) * 100)),
                                                localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}",
                                                        getOverrideTranslation(),
                                                        null),
                                                        false,
                                                        true);
                            }

                        } else if (mCouponFeedItemData.getDiscountType() == 0) {
                            // Turns a percentage into a price factor. Example: discount 25 gives
                            // 0.75, so a price of 80 becomes 60.
                            double newPriceMultiplier = (1 - (mCouponFeedItemData.getDiscount() / 100));
                            discountPrice = mCouponFeedItemData.getPrice() * newPriceMultiplier;

                            if (showDiscountLayout) {
                                // Here the centre column holds the percentage itself, so
                                // newPriceAsPercent is true: "25" with the percent symbol. The
                                // savings column shows 80 - 60 = "20" with the currency symbol.
                                setDiscountLayout(root,
                                        String.valueOf(formatter.format(mCouponFeedItemData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}",
                                                getOverrideTranslation(),
                                                null),
                                        formatter.format(mCouponFeedItemData.getDiscount()),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleDiscount}",
                                                getOverrideTranslation(),
                                                null),
                                                String.valueOf(formatter.format(mCouponFeedItemData.getPrice() - discountPrice)),
                                                localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}",
                                                        getOverrideTranslation(),
                                                        null),
                                                        true,
                                                        false);
                            }
                        }

                        // The currency symbol is shown for both discount types, because the
                        // headline is the reduced price.
                        showCurrencySymbol(currencySymbolView);
                        discountPercentView.setText(String.valueOf(formatter.format(discountPrice)));
                        discountPercentView.setVisibility(View.VISIBLE);
                        break;
                    }

                    // Shows the special-offer badge instead of a number. It still fills the
                    // discount layout with exactly the same figures as offer type 1.
                    case 4: {
                        root.findViewById(R.id.specialOfferImageView).setVisibility(View.VISIBLE);

                        ((TextView)root.findViewById(R.id.offer_text)).setText(
                                localization.getTranslatedString("{$HtmlTextCouponsTitleOffer}",
                                        getOverrideTranslation(),
                                        null));
                        root.findViewById(R.id.offer_text).setVisibility(View.VISIBLE);

                        // The same pair of calculations as offer type 1. Discount type 1 gives a
                        // percentage for the savings, and discount type 0 gives a currency amount.
                        if (showDiscountLayout) {
                            if (mCouponFeedItemData.getDiscountType() == 1) {
                                double newPrice = mCouponFeedItemData.getPrice() - mCouponFeedItemData.getDiscount();
                                setDiscountLayout(root,
                                        String.valueOf(formatter.format(mCouponFeedItemData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}",
                                                getOverrideTranslation(),
                                                null),
                                        String.valueOf(formatter.format(newPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}",
                                                getOverrideTranslation(),
                                                null),
                                                String.valueOf((int) (mCouponFeedItemData.getDiscount() / mCouponFeedItemData.getPrice() * 100)),
                                                localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}",
                                                        getOverrideTranslation(),
                                                        null),
                                                        false,
                                                        true);
                            } else  if (mCouponFeedItemData.getDiscountType() == 0) {
                                double newPrice = (100 - mCouponFeedItemData.getDiscount()) * mCouponFeedItemData.getPrice() / 100;
                                setDiscountLayout(root,
                                        String.valueOf(formatter.format(mCouponFeedItemData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}",
                                                getOverrideTranslation(),
                                                null),
                                        String.valueOf(formatter.format(newPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}",
                                                getOverrideTranslation(),
                                                null),
                                                String.valueOf(formatter.format(mCouponFeedItemData.getPrice() - newPrice)),
                                                localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}",
                                                        getOverrideTranslation(),
                                                        null),
                                                        false,
                                                        false);
                            }
                        }
                        break;
                    }

                }
                break;

            // Type 2 shows only the badge and the caption. The discount layout stays hidden,
            // because only type 1 makes it visible.
            case 2:
                root.findViewById(R.id.specialOfferImageView).setVisibility(View.VISIBLE);

                ((TextView)root.findViewById(R.id.offer_text)).setText(
                        localization.getTranslatedString("{$HtmlTextCouponsTitleOffer}",
                                getOverrideTranslation(),
                                null));
                root.findViewById(R.id.offer_text).setVisibility(View.VISIBLE);
                break;

            case 3:
                // The offer title is shown as given, with no currency or percent symbol next to
                // it.
                discountPercentView.setText(mCouponFeedItemData.getOfferTitle());
                discountPercentView.setVisibility(View.VISIBLE);
                break;
        }

        //**** Disclaimer  ****//
        if (!Utils.Strings.isBlankString(mCouponFeedItemData.getCouponDisclaimer())) {
            ((TextView)root.findViewById(R.id.disclaimer)).setText(mCouponFeedItemData.getCouponDisclaimer());
            // The whole disclaimer block is shown only when there is text for it.
            root.findViewById(R.id.disclaimer_layout).setVisibility(View.VISIBLE);
        }

        //**** Validity (From / Until)  ****//
        if ((mCouponFeedItemData.getValidFrom() > 0) || (mCouponFeedItemData.getValidUntil() > 0)) {
            // Shown when at least one bound is positive. A value of zero or less counts as absent.
            root.findViewById(R.id.validity_layout).setVisibility(View.VISIBLE);
            boolean hasFromValidity = false;
            boolean hasUntilValidity = false;
            String validityStr = "";

            if (mCouponFeedItemData.getValidFrom() > 0) {
                hasFromValidity = true;
                // Multiplying by 1000L turns seconds into milliseconds in long arithmetic before
                // formatting.
                validityStr = DateTimeFormatter.formatDate(mCouponFeedItemData.getValidFrom() * 1000L);
            }

            if (mCouponFeedItemData.getValidUntil() > 0) {
                hasUntilValidity = true;
                // With both bounds the text becomes "<from> - <until>". With only the end bound it
                // is just that date.
                validityStr += ((hasFromValidity ? " - " : "") + DateTimeFormatter.formatDate(mCouponFeedItemData.getValidUntil() * 1000L));
            }

            // This check guards against a formatted date that comes back blank. In that case the
            // date view keeps its layout text.
            if (!Utils.Strings.isBlankString(validityStr)) {
                ((TextView)root.findViewById(R.id.validityDateTextView)).setText(validityStr);
            }

            if (hasFromValidity || hasUntilValidity) {
                // The label matches the bounds present. Both bounds give the general validity
                // caption, only a start gives "valid from", and only an end gives "valid until".
                if (hasFromValidity && hasUntilValidity) {
                    ((TextView)root.findViewById(R.id.validityTextView)).setText(localization.getTranslatedString("{$CouponsTitleValid}",
                                    getOverrideTranslation(),
                                    null));
                } else if (hasFromValidity) {
                    ((TextView)root.findViewById(R.id.validityTextView)).setText(localization.getTranslatedString("{$ValidFrom}",
                            getOverrideTranslation(),
                            null));
                } else if (hasUntilValidity) {
                    ((TextView)root.findViewById(R.id.validityTextView)).setText(localization.getTranslatedString("{$ValidUntil}",
                            getOverrideTranslation(),
                            null));
                }
            }
        }

        //**** Opening Dates  ****//
		ICouponsPageData.ICouponsOpeningDates openingDates = mCouponFeedItemData.getOpeningDates();
        // Opening hours are shown only when the item has an opening-dates object and that object
        // holds a non-empty list. Otherwise the hours block stays hidden.
        if (openingDates != null) {
        	List<ICouponsPageData.ICouponsOpeningHours> openingHoursList = openingDates.getOpeningHours();
        	CheckedLinearLayout hoursLayout = (CheckedLinearLayout) root.findViewById(R.id.hours_layout);
        	// The feed's custom translation is passed to Utils.DateTime.getDaysNames so the day
        	// labels can use the feed's wording.
        	JSONObject translation = mController.getActiveFeed().getCustomTranslation();

        	if ((openingHoursList != null) && (openingHoursList.size() > 0)) {
        		CheckedLinearLayout mainHoursLayout = (CheckedLinearLayout) root.findViewById(R.id.main_hours_layout);
        		mainHoursLayout.setVisibility(View.VISIBLE);
        		String[] daysNames = Utils.DateTime.getDaysNames(translation);
        		// Rows are added to the inner hours layout, while the outer block is the one made
        		// visible. This makes the block appear only when there is at least one entry.
        		buildHoursItem(inflater, hoursLayout, daysNames, openingHoursList);
        	}
        }

        //**** Deal Details  ****//
        if (!Utils.Strings.isBlankString(mCouponFeedItemData.getDealDetails())) {
            // Both the section and its web view are made visible before loading. The loader
            // receives the multi-pane flag and the coupon id along with the HTML.
            root.findViewById(R.id.deal_details_layout).setVisibility(View.VISIBLE);
            WebView dealDetailsWebView = (WebView)root.findViewById(R.id.deal_details);
            dealDetailsWebView.setVisibility(View.VISIBLE);

            Utils.UI.loadHtmlInWebView(getActivity(),
                    dealDetailsWebView,
                    mCouponFeedItemData.getDealDetails(),
                    isMultiPaneDisplay(),
                    null,
                    null,
                    null,
                    "margin:0;padding:0;",
                    null,
                    mCouponFeedItemData.getId());

        }

        //**** Terms And Conditions ****//

        TextView termsAndConditions = (TextView)root.findViewById(R.id.coupon_detail_page_terms_link);
        // Resolves the link once, before the check. The same final string is then both tested and
        // used by the click listener.
        final String termAmdConditionsUrl = validateUrl(mCouponFeedItemData.getUrl());

        // Both conditions must pass for the terms row to be shown. A null or empty url also makes
        // validateUrl return null.
        if (!Utils.Strings.isBlankString(mCouponFeedItemData.getUrl()) && termAmdConditionsUrl != null) {
            root.findViewById(R.id.terms_layout).setVisibility(View.VISIBLE);
            termsAndConditions.setText(localization.getTranslatedString("{$HtmlTextCouponsTermsTitle}",
                    getOverrideTranslation(),
                    null));

            termsAndConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.Navigation.openInternalBrowser(getActivity(), termAmdConditionsUrl, true, null, mCouponFeedItemData.getId());
                }
            });
        }

        //**** Redeem State / Share Button  ****//
        boolean isClaimed = PreferencesWrapper.getBooleanValue(mCouponFeedItemData.getId());

        // The claimed flag just above is read from preferences under the coupon id. It is written
        // to that same key when the redeem dialog is confirmed.
        View couponClaimLayout = root.findViewById(R.id.coupon_claim_layout);

        //**** Coming Soon Badge ****//
        if (mCouponFeedItemData.getIsComingSoon()) {
            // A coupon that is coming soon gets a badge, no check image, no claim button, and a
            // share button instead.
            root.findViewById(R.id.badgeLinearLayout).setVisibility(View.VISIBLE);
            ((TextView)root.findViewById(R.id.badgeTextView)).setText(localization.getTranslatedString("{$HtmlTextCouponsComingSoon}",
                    getOverrideTranslation(),
                    null));
            root.findViewById(R.id.veeImageView).setVisibility(View.GONE);

            couponClaimLayout.setVisibility(View.GONE);
            // If the coupon is also claimed, setClaimState runs after this block. It replaces the
            // badge text and shows the check image, so the claimed state wins over coming soon.
            addShareButton(root, localization, mCouponFeedItemData);
        }

        // A claimed flag only counts for items that offer claiming. An item whose getClaim is
        // false shows neither the claim button nor the redeemed state.
        if (isClaimed && mCouponFeedItemData.getClaim()) {
            setClaimState(root, localization, mCouponFeedItemData);
        } else if (!isClaimed && mCouponFeedItemData.getClaim() && !mCouponFeedItemData.getIsComingSoon()) {
            // The top share icon appears only while the coupon can still be redeemed.
            // setClaimState hides it again once the coupon is redeemed.
            View shareTopImageView = root.findViewById(R.id.shareTopImageView);
            shareTopImageView.setVisibility(View.VISIBLE);

            shareTopImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.shareAction(mCouponFeedItemData, getActivity());
                }
            });

            // Made visible here because the layout may hide it by default. For coming-soon items
            // this branch is skipped, and the earlier GONE stays in effect.
            root.findViewById(R.id.coupon_claim_layout).setVisibility(View.VISIBLE);
            TextView claimButton = (TextView)root.findViewById(R.id.coupon_claim_text_button);
            claimButton.setVisibility(View.VISIBLE);
            claimButton.setText(localization.getTranslatedString("{$CouponsRedeemDialogCaption}",
                                                                getOverrideTranslation(),
                                                                null));
            // Opens a confirmation dialog. Each tap records an analytics event with status 0, then
            // builds a new dialog.
            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //***** Add Analytics ******//
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                            .category(0)
                            .action(10)
                            .couponId(mCouponFeedItemData.getId())
                            .status(0)
                            .shouldDispatchImmediate(true)
                            .itemId(mCouponFeedItemData.getId())
                            .build());

                    // A new dialog is created on each tap. Its cancel and redeem handlers close
                    // over this dialog, so each handler dismisses its own dialog.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coupons_redeem_dialog, null));
                    // A touch outside the dialog closes it in the same way Cancel does, with no
                    // state saved.
                    dialog.setCanceledOnTouchOutside(true);

                    View rootDialog = dialog.findViewById(R.id.main_layout);
                    // Colours are applied to the dialog's own root, because the page-level call at
                    // the end of onCreateView does not reach views created later.
                    LayoutApplier.getInstance().applyColors(rootDialog);

                    // The dialog texts use the page data's custom translation rather than
                    // getOverrideTranslation, so they come from the page's translations, not the
                    // feed's.
                    TextView titleView = (TextView)dialog.findViewById(R.id.dialogTextView);
                    titleView.setText(localization.getTranslatedString("{$CouponsRedeemDialogText}",
                            mController.getIPageData().getCustomTranslation(),
                            null));

                    TextView cancel = (TextView)dialog.findViewById(R.id.cancelTextView);
                    cancel.setText(localization.getTranslatedString("{$HtmlTextLoyaltyCardsDialogButtonCancel}",
                            mController.getIPageData().getCustomTranslation(),
                            null));

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    TextView redeem = (TextView)dialog.findViewById(R.id.redeemTextView);
                    redeem.setText(localization.getTranslatedString("{$CouponsRedeemOkButton}",
                            mController.getIPageData().getCustomTranslation(),
                            null));

                    // Confirming redemption saves the flag, switches the page to the redeemed
                    // state, records analytics with status 1, closes the dialog and shows a
                    // success toast.
                    redeem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Saved first, so later views of the page start in the redeemed state.
                            // The flag is read back through PreferencesWrapper.getBooleanValue
                            // with the same coupon id.
                            PreferencesWrapper.saveBoolean(mCouponFeedItemData.getId(), true, true);
                            //***** Set Claim State *****//
                            setClaimState(root, localization, mCouponFeedItemData);

                            //****  Add Analytics ******//
                            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                                    .category(0)
                                    .action(10)
                                    .couponId(mCouponFeedItemData.getId())
                                    .status(1)
                                    .shouldDispatchImmediate(true)
                                    .itemId(mCouponFeedItemData.getId())
                                    .build());

                            // A named usage event, separate from the global analytics record just
                            // above.
                            Utils.Usages.sendAnalytics("coupons.coupon.redeem_click", "coupons.coupon", null, false);

                            dialog.dismiss();

                            // ***** Show Toast After Success Redemption ****

                            showToast(localization.getTranslatedString(
                                    "{$CouponsToastMessageRedeemSuccess}",
                                    mController.getIPageData().getCustomTranslation(),
                                    null));
                        }
                    });

                    // Shown only after every caption and listener is set, so the dialog never
                    // appears half built.
                    dialog.show();
                }
            });
        }

        // Runs last, so it also colours the sections made visible in the steps above.
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    /**
     * Switches the page to the redeemed look. It shows the badge with the redeemed caption and the
     * check image, swaps the claim button for the share button, hides the discount block and the
     * top share icon, and shows the overlay. It is called on load for claimed coupons and again
     * after a confirmed redeem.
     */
    private void setClaimState(View root, ILocalization localization, ICouponsPageData.ICouponsFeedItemData mCouponFeedItemData) {
        View couponClaimLayout = root.findViewById(R.id.coupon_claim_layout);
        root.findViewById(R.id.badgeLinearLayout).setVisibility(View.VISIBLE);
        ((TextView)root.findViewById(R.id.badgeTextView)).setText(localization.getTranslatedString("{$CouponsRedeemedText}",
                getOverrideTranslation(),
                null));
        root.findViewById(R.id.veeImageView).setVisibility(View.VISIBLE);

        addShareButton(root, localization, mCouponFeedItemData);

        couponClaimLayout.setVisibility(View.GONE);
        // Hidden even when shouldShowDiscountLayout made it visible, so redeemed coupons never
        // show the price columns.
        root.findViewById(R.id.discount_layout).setVisibility(View.GONE);
        root.findViewById(R.id.redeemOverlayView).setVisibility(View.VISIBLE);
        root.findViewById(R.id.shareTopImageView).setVisibility(View.GONE);
    }

    /**
     * Makes the whole share container clickable. A tap runs the controller's share action for this
     * item and records a usage event. The same setup can run twice on one view, once for coming
     * soon and once for claimed, and the second call just replaces the listener.
     */
    private void addShareButton(View root, ILocalization localization, final ICouponsPageData.ICouponsFeedItemData mCouponFeedItemData) {

        RelativeLayout shareContainerRelativeLayout = (RelativeLayout)root.findViewById(R.id.shareContainerRelativeLayout);
        shareContainerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.shareAction(mCouponFeedItemData, getActivity());
                Utils.Usages.sendAnalytics("coupons.coupon.share_click", "coupons.coupon", null, false);
            }
        });

        ((TextView)root.findViewById(R.id.share_button_text)).setText(
                localization.getTranslatedString(
                        "{$CouponsShareButtonCaption}",
                        mController.getIPageData().getCustomTranslation(),
                        null));
        shareContainerRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the cached field, so it relies on onCreateView having set mCurrencySymbol first.
     */
    private void showCurrencySymbol(TextView currencySymbolView) {
        currencySymbolView.setText(mCurrencySymbol);
        currencySymbolView.setVisibility(View.VISIBLE);
    }

    /**
     * Example: price 0 with discount 10 gives false. Every discount layout is then skipped, along
     * with its divisions by price.
     */
    private boolean shouldShowDiscountLayout(ICouponsPageData.ICouponsFeedItemData couponsFeedItemData) {
        return (couponsFeedItemData.getDiscount() > 0) && (couponsFeedItemData.getPrice() > 0);
    }

    /**
     * Fills the three discount columns, each with a value on top and a caption below. The left
     * value always gets the currency symbol. For the centre and right columns, the flag picks
     * either the percent symbol or the currency symbol, and only the chosen one is made visible.
     */
    private void setDiscountLayout(View root,
                                   String leftTop, String leftBottom,
                                   String centerTop, String centerBottom,
                                   String rightTop, String rightBottom,
                                   boolean newPriceAsPercent, boolean savingsAsPercent) {
        TextView currencyTopSymbolView = (TextView)root.findViewById(R.id.left_top_currency_symbol);
        // The left column is always the original price, so it gets the currency symbol and no
        // percent choice.
        currencyTopSymbolView.setText(mCurrencySymbol);
        ((TextView)root.findViewById(R.id.left_top)).setText(leftTop);
        ((TextView)root.findViewById(R.id.left_bottom)).setText(leftBottom);

        TextView percentCenterSymbolView = (TextView)root.findViewById(R.id.center_top_percent_symbol);
        TextView currencyCenterSymbolView = (TextView)root.findViewById(R.id.center_top_currency_symbol);

        // True only for offer type 2 with a percentage discount, where the centre column holds the
        // percentage itself.
        if (newPriceAsPercent) {
            percentCenterSymbolView.setVisibility(View.VISIBLE);
        } else {
            currencyCenterSymbolView.setText(mCurrencySymbol);
            currencyCenterSymbolView.setVisibility(View.VISIBLE);
        }
        ((TextView)root.findViewById(R.id.center_top)).setText(centerTop);
        ((TextView)root.findViewById(R.id.center_bottom)).setText(centerBottom);

        TextView percentRightSymbolView = (TextView)root.findViewById(R.id.right_top_percent_symbol);
        TextView currencyRightSymbolView = (TextView)root.findViewById(R.id.right_top_currency_symbol);

        // True where the savings are computed as a whole-number percentage. That happens when the
        // discount type is 1.
        if (savingsAsPercent) {
            percentRightSymbolView.setVisibility(View.VISIBLE);
        } else {
            currencyRightSymbolView.setText(mCurrencySymbol);
            currencyRightSymbolView.setVisibility(View.VISIBLE);
        }
        ((TextView)root.findViewById(R.id.right_top)).setText(rightTop);
        ((TextView)root.findViewById(R.id.right_bottom)).setText(rightBottom);
    }

    /**
     * Returns null when there is no controller or no active feed. In that case the translation
     * lookups get no override.
     */
    protected JSONObject getOverrideTranslation() {
        return (mController != null && mController.getActiveFeed() != null) ? mController.getActiveFeed().getCustomTranslation() : null;
    }

    /**
     * Groups the opening-hours entries by day and adds one row per day, starting at the locale's
     * first day of the week. Each row lists every start-end range for that day, one per line. Days
     * with no entries get no row.
     */
    private void buildHoursItem(LayoutInflater inflater, LinearLayout container, String[] daysNames, List<ICouponsPageData.ICouponsOpeningHours> openingHours) {
		// This value decides which day comes first in the rows.
		int firstDayOfWeek = DateTimeFormatter.getFirstDayOfWeek();

		// Each key holds the entries that list that day number. An entry that lists several days
		// is added under each of them.
		Map<Integer, List<ICouponsPageData.ICouponsOpeningHours>> hoursForDays = new HashMap<Integer, List<ICouponsPageData.ICouponsOpeningHours>>(7);

		for (ICouponsPageData.ICouponsOpeningHours openingHour : openingHours) {
			List<Integer> daysArray = openingHour.getDays();
			// A day listed twice in one entry adds that entry twice, and its range is then printed
			// twice in that day's row.
			for (int day : daysArray) {
				List<ICouponsPageData.ICouponsOpeningHours> hours = hoursForDays.get(day);
				if (hours == null) {
					hours = new ArrayList<ICouponsPageData.ICouponsOpeningHours>();
					hoursForDays.put(day ,hours);
				}

				hours.add(openingHour);
			}
		}

		for (int day = 0; day < 7; ++day) {
			// Example with a first day of 1. The loop visits indexes 1 to 6, then 0. The 0 is
			// raised to 7 by the check below, so the last day looks up key 7 before key 0.
			int index = (firstDayOfWeek + day) % 7;
			if (index < firstDayOfWeek) { // days that wrap past the week's end are counted from 7 upward
				index += 7;
			}

			// A key at or above 7 is tried first. If it is missing, the lookup falls back to the
			// key 7 lower. For days that did not wrap, that fallback key is negative and finds
			// nothing.
			List<ICouponsPageData.ICouponsOpeningHours> hours = hoursForDays.get(index);
			if (hours == null) {
				hours = hoursForDays.get(index - 7);
			}
			if (hours != null && hours.size() > 0) {
				// Each row is inflated with the same direction as the page and attached only after
				// its texts are set.
				View root = inflater.inflate(mIsRtl ? R.layout.coupons_item_hours_rtl : R.layout.coupons_item_hours_ltr, container, false);

				TextView daysText = (TextView)root.findViewById(R.id.days_text);
				TextView hoursText = (TextView)root.findViewById(R.id.hours_text);
				StringBuilder sb = new StringBuilder();
				for (ICouponsPageData.ICouponsOpeningHours hour : hours) {
					// A newline goes before every range except the first. Two entries for one day
					// print as "start - end" on two lines.
					if (sb.length() != 0) {
						sb.append("\n");
					}
					sb.append(hour.getStartHour()).append(" - ").append(hour.getEndHour());
				}

				hoursText.setText(sb);
				// index % 7 maps a raised key such as 7 back to a position in the 0 to 6 names
				// array.
				daysText.setText(daysNames[index % 7]);
				container.addView(root);
			}
		}
	}

    /**
     * The stored value is only read when onCreateView loads the deal details.
     */
    @Override
    public void setMultiPaneDisplay(boolean multiPaneDisplay) {
        mIsLargeScreen = multiPaneDisplay;
    }

    @Override
    public boolean isMultiPaneDisplay() {
        return mIsLargeScreen;
    }

    private String validateUrl(String url) {
        String newUrl = url;
        if (newUrl != null && newUrl.length() != 0) {
            // The length checks come before each substring, so inputs shorter than a prefix never
            // reach substring.
            boolean isUrl =((newUrl.length() > 6) && newUrl.substring(0, 7).equalsIgnoreCase("http://"))
                    | ((newUrl.length() > 7) && newUrl.substring(0, 8).equalsIgnoreCase("https://"));
            if (!isUrl) {
                newUrl = "http://" + newUrl;
            }
        } else {
            newUrl = null;
        }

        return newUrl;
    }

    /**
     * Link span used in the description text. A tap opens the link in the internal browser, tagged
     * with the id of the feed's current item at the moment of the tap.
     */
    private class CouponsLinkedText extends LinkedText {
        @Override
        public void onClick(View widget) {
            // mLink is inherited from LinkedText. The coupon id is read through the controller on
            // each click, not taken from the item captured in onCreateView.
            Utils.Navigation.openInternalBrowser(getActivity(), mLink, true, null, mController.getActiveFeed().getCurrentFeedItem().getId());
        }

        @Override
        public LinkedText newInstance() {
            // Returns this subclass rather than a base LinkedText, so copies made through
            // newInstance keep the coupon click behaviour.
            return new CouponsLinkedText();
        }
    }

    /**
     * Shows the given text in a custom toast layout, centred on the screen for the long duration.
     * It needs an attached activity for the inflater and the context.
     */
    private void showToast(String translationText) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView toastTextView = (TextView) layout.findViewById(R.id.toastTextView);

        toastTextView.setText(translationText);

        Toast toast = new Toast(getActivity());
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Sends the screen event and the coupon view event on every resume, not only the first time
     * the page is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        Utils.Usages.sendScreenAnalytics("coupons.coupon_screen");
        Utils.Usages.sendAnalytics("coupons.coupon.view", "coupons.coupon", null, false);
    }
}
