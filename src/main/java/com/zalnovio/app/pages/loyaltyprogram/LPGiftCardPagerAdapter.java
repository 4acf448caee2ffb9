/*
 * Supplies the ViewPager pages for loyalty program gift cards, each inflated from an LTR or RTL
 * layout and colored from the program profile that the controller holds. The feed items list sets
 * the page count and whether each page shows as locked or open. Taps arrive through the gesture
 * detector, which needs setCurrentViewTouched to be given the pager first. A tap then shakes a
 * locked card or flips an open one, filling its back face through a status check, an optional
 * branch geofence and an asynchronous reveal request to the controller. The context, colors and
 * profile fields are overwritten by every instantiateItem call and read later by the click and
 * reveal paths, and unlockCard changes the list in place before notifying the pager.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.ShakeAnimation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltyprogram.animation.FlipAnimator;
import com.zalnovio.app.pages.loyaltyprogram.animation.FlipRelativeLayout;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Helper class which responsible to  handle the Gift Card pages in the Loyalty program
 */
public class LPGiftCardPagerAdapter extends PagerAdapter{

    /**
     * Name of the object inside the reveal response whose ccNumber and cvn fields are read in the
     * success callback.
     */
    public static final String DATA_KEY = "data";
    /**
     * Translation keys resolved through Utils.Strings together with the controller's feed override
     * translation.
     */
    private static final String LMS_CONNECTING_TO_THE_STORE = "{$LoyaltyProgramConnecting}";
    private static final String LMS_GO_TO_THE_STORE = "{$LoyaltyProgramGoToTheStore}";
    private static final String LMS_CARD_IS_LOCKED = "{$LoyaltyProgramCardIsLocked}";
    private static final String LMS_SOMETHING_WENT_WRONG = "{$LoyaltyProgramCardSomethingWentWrong}";
    private static final String LMS_SUSPENDED = "{$LoyaltyProgramSuspendedStatusMessage}";
    private static final String LMS_EXPIRATION_DATE = "{$LoyaltyProgramExpirationDate}";
    private static final String LMS_SHOW_CARD = "{$LoyaltyProgramShowCard}";
    private static final String LMS_CVV = "{$LoyaltyProgramExpirationDateCVV}";
    /**
     * The zip line on the card back appears only when both of these keys translate to non-blank
     * text.
     */
    public static final String LMS_ZIP_CODE_TITLE = "{$LoyaltyProgramZipcodeKey}";
    public static final String LMS_ZIP_CODE_VALUE = "{$LoyaltyProgramZipcodeValue}";

    /**
     * Supplies the page data and profile, the translation overrides and the reveal request; fixed
     * by the constructor.
     */
    private final ILPController mController;
    private final OnCardClickListener mClickListener;

    /**
     * Elements are cast to ILoyaltyProgramCardItemData wherever they are read, so every element
     * must implement that type or the cast throws ClassCastException.
     */
    private List<ILPPageData.ILoyaltyProgramFeedItemData> mFeedItemsList;
    /**
     * Color strings go through Color.parseColor, which throws IllegalArgumentException on text it
     * cannot parse. instantiateItem sets grey and white defaults, then replaces them with the
     * profile's colors when a profile exists.
     */
    private String mBackgroundColor;
    private String mTextColor;
    /**
     * Taken from the container in instantiateItem. The error message size, the lock fade and the
     * vibrator all read it, so at least one page must be instantiated before those paths run.
     */
    private Context mContext;
    private LPProfile mProgramProfile;
    /**
     * While true, handleCardClick returns early for open cards, with no flip and no listener call.
     */
    private boolean mFlipAnimationRunning = false;
    /**
     * The last view that reached the open-card branch of handleCardClick; flipCardToFront turns
     * this view back.
     */
    private View mCurrentFlippedView;
    private FlipAnimator mAnimation;

    /**
     * The view whose touch events are fed to the detector. Taps only resolve to a page when it is
     * a ViewPager.
     */
    private View mCurrentViewTouched;

    // Gesture detector for img pager
    final GestureDetector tapGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener()
    {
        // Maps a tap to the visible page. It reads the pager's current item index and looks up the
        // child tagged with that index by instantiateItem. For example, current item 2 finds the
        // page tagged with Integer 2. Returning false reports the event as not consumed.
        @Override public boolean onSingleTapUp(MotionEvent ev) {

            if (mCurrentViewTouched != null && mCurrentViewTouched instanceof ViewPager)
            {
                int currentItemPos = ((ViewPager) mCurrentViewTouched).getCurrentItem();

                // findViewWithTag compares with equals, so the autoboxed position matches the
                // Integer tag set in instantiateItem.
                View currentView = mCurrentViewTouched.findViewWithTag(currentItemPos);
                if (currentView != null) {
                    handleCardClick(currentView, currentItemPos);
                }
            }

            return false;
        }
    });

    /**
     * Listener interface for click events on pager cards
     */
    public interface OnCardClickListener {

        /**
         * A card was selected
         * @param feedItemData
         *              The card data
         * @param position
         *              The position of the card item
         */
        void onCardItemSelected(ILPPageData.ILoyaltyProgramCardItemData feedItemData, int position);
    }

    /**
     * Ctor
     * @param controller
     *          The loyalty program MVC controller instance
     */
    public LPGiftCardPagerAdapter(ILPController controller, OnCardClickListener clickListener) {
        this.mController = controller;
        this.mClickListener = clickListener;
    }

    @Override
    public int getCount() {
        // Zero until setFeedItemsList supplies a list, so the pager shows no pages before then.
        return mFeedItemsList != null ? mFeedItemsList.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The key object returned by instantiateItem is the page view itself, so identity is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        int itemLayoutId;
        // Cached for the later click, animation and error-message paths that have no container of
        // their own.
        mContext = container.getContext();

        if (Injector.getInstance().inject(IAppData.class).isRtl()) {
            itemLayoutId = R.layout.loyalty_program_card_list_item_rtl;
        } else {
            itemLayoutId = R.layout.loyalty_program_card_list_item;
        }

        // attachToRoot is false because the view is added to the container explicitly further
        // down.
        View view = LayoutInflater.from(mContext).inflate(itemLayoutId, container, false);
        // Defaults that stay in effect when the controller has no program profile.
        mBackgroundColor = "#ff888888";
        mTextColor = "#FFFFFF";

        ImageView giftCardView = (ImageView) view.findViewById(R.id.gift_card);

        // The profile is re-read for each page and stored in a shared field that displayPrice, the
        // lock tint and the back-card checks all read.
        mProgramProfile = mController.getIPageData().getProgramProfile();
        if (mProgramProfile != null) {

            mBackgroundColor = mProgramProfile.getBackgroundColor();
            mTextColor = mProgramProfile.getTextColor();

            String cardImageUrl = mProgramProfile.getCardImageUrl();

            // A non-blank URL goes through AQuery, showing the placeholder bitmap until the
            // network image fades in. A blank URL loads only the placeholder drawable.
            if (!Utils.Strings.isBlankString(cardImageUrl)) {
                AQuery mQuery = new AQuery(giftCardView);

                // The cast requires card_placeholder to be a bitmap drawable.
                Bitmap preset = ((BitmapDrawable)giftCardView.getResources().getDrawable(R.drawable.card_placeholder)).getBitmap();
                mQuery.image(cardImageUrl, true, true, 399, R.drawable.card_placeholder, preset, AQuery.FADE_IN_NETWORK);
            } else {
                ImageLoader.getInstance().loadImage(giftCardView, R.drawable.card_placeholder, false);
            }
        }

        TextView frontPriceValueView = (TextView) view.findViewById(R.id.front_price_value);
        // The front price is shown or hidden by displayPrice's rules.
        displayPrice(frontPriceValueView, mProgramProfile);

        TextView giftCardTitleView = (TextView) view.findViewById(R.id.gift_card_title);
        Utils.Strings.setTranslatedString(giftCardTitleView, "{$LoyaltyProgramGiftCardTitle}", mController.getFeedOverrideTranslation());
        giftCardTitleView.setTextColor(Color.parseColor(mTextColor));

        ImageView appIconView = (ImageView) view.findViewById(R.id.app_icon);
        // A non-blank logo URL is loaded into the icon; otherwise the icon placeholder is shown.
        String logoUrl = mProgramProfile.getLogoUrl();

        if (!Utils.Strings.isBlankString(logoUrl)) {
            ImageLoader.getInstance().loadImage(appIconView, logoUrl);
        } else {
            ImageLoader.getInstance().loadImage(appIconView, R.drawable.app_icon_placeholder, false);
        }

        // Set the background color of the back card
        View frontCardLayout;
        // The back layout's background must be a GradientDrawable for this cast. Its fill takes
        // the profile background color.
        View backCardLayout = view.findViewById(R.id.back_card_layout);

        GradientDrawable drawable = (GradientDrawable) backCardLayout.getBackground();
        drawable.setColor(Color.parseColor(mBackgroundColor));

        // animate is false, so an open card's lock is hidden at once instead of fading.
        populateCardInformation(position, view, false);

        frontCardLayout =  view.findViewById(R.id.front_card_layout);

        // The view is attached before LayoutApplier recolors it, and the position tag is what the
        // tap detector searches for.
        container.addView(view);
        LayoutApplier.getInstance().applyColors(view);

        view.setTag(position);

        return view;
    }

    /**
     * Sets a page's locked or open state. Locked cards show a tinted lock and a translated locked
     * title. Open cards hide the locked layout and show the expiration date and price. It is
     * called with animate false from instantiateItem and animate true from unlockCard. It does
     * nothing when the list is null, and position must be in range because get throws otherwise.
     */
    protected void populateCardInformation(int position, View view, boolean animate) {

        ImageView lock = (ImageView) view.findViewById(R.id.lock);
        View lockedCardLayoutView = view.findViewById(R.id.locked_card_layout);
        TextView lockedCardTitleView = (TextView) view.findViewById(R.id.locked_card_title);

        if (mFeedItemsList != null) {
            ILPPageData.ILoyaltyProgramCardItemData feedItemData = (ILPPageData.ILoyaltyProgramCardItemData) mFeedItemsList.get(position);
            ILPPageData.ILoyaltyProgramCardItemData.CardType cardType = feedItemData.getCardType();

            if (ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED.equals(cardType)) {
                lock.setVisibility(View.VISIBLE);
                lock.setColorFilter(Color.parseColor(mTextColor));

                lockedCardLayoutView.setVisibility(View.VISIBLE);
                Utils.Strings.setTranslatedString(lockedCardTitleView, LMS_CARD_IS_LOCKED, mController.getFeedOverrideTranslation());
            } else {
                lockedCardLayoutView.setVisibility(View.GONE);

                // When animating, the lock fades out over 400 ms instead of being set to GONE
                // immediately.
                if (animate) {

                    Animation fadeOutLockAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
                    fadeOutLockAnimation.setDuration(400);
                    lock.startAnimation(fadeOutLockAnimation);

                } else {
                    lock.setVisibility(View.GONE);
                }

                String expirationDate = feedItemData.getExpirationDate();
                TextView expirationView = (TextView) view.findViewById(R.id.expiration_date);
                // isFront true selects the long month-name format.
                displayExpirationDate(expirationDate, expirationView, true);

                TextView priceValueView = (TextView) view.findViewById(R.id.price_value);

                displayPrice(priceValueView, mProgramProfile);
            }
        }
    }

    /**
     * Parses the expiration string, formats it and inserts it as the date parameter of the
     * translated template. The view becomes visible only when parsing yields a positive time;
     * otherwise only its text color changes.
     */
    private void displayExpirationDate(String expirationDate, TextView expirationView, boolean isFront) {

        expirationView.setTextColor(Color.parseColor(mTextColor));
        if (!Utils.Strings.isBlankString(expirationDate)) {

            // A value without a trailing Z gets one appended, so it matches the pattern's literal
            // 'Z'.
            if (!expirationDate.endsWith("Z")) {
                expirationDate += "Z";
            }

            long time = Utils.DateTime.dateToLong("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", expirationDate);

            if (time > 0) {
                String formatter = "MM/yy";

                // The front uses "MMM d, yyyy"; the back (isFront false) uses "MM/yy".
                if (isFront) {
                    formatter = "MMM d, yyyy";
                }

                // time is divided by 1000 before reaching the UNIX formatter, so dateToLong's
                // result is treated as milliseconds.
                String strDate = Utils.DateTime.dateStringFromUNIXWithFormat(formatter, time/1000);

                // The "date" entry fills the matching placeholder in the translated expiration
                // template.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("date", strDate);

                Utils.Strings.setTranslatedString(expirationView, LMS_EXPIRATION_DATE, mController.getFeedOverrideTranslation(), params);
                expirationView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the card back in order: analytics start event, colors, hiding the detail fields, a
     * connecting message, then the program status gate and the geofence gate, and finally the
     * asynchronous reveal. Each failed gate replaces the message, sends status 2 with its error
     * type and stops there.
     */
    private void populateBackCardInformation(final View view, final ILPPageData.ILoyaltyProgramCardItemData feedItemData) {

        // Stays null when no item is given, and is passed to analytics as null.
        String cardToken = null;

        //Check if a specific gift card was chosen
        if (feedItemData != null) {
            cardToken = feedItemData.getCardToken();
        }

        //Send analytics info
        sendFlipUsage(0, null, cardToken);

        final TextView cardNumberView = (TextView) view.findViewById(R.id.card_number);
        final TextView cardInfoTextView = (TextView) view.findViewById(R.id.card_info);

        // Set the color of the text and background
        cardNumberView.setTextColor(Color.parseColor(mBackgroundColor));
        // The card number uses inverted colors, with the profile background as text color and the
        // profile text color as background.
        cardNumberView.setBackgroundColor(Color.parseColor(mTextColor));
        cardInfoTextView.setTextColor(Color.parseColor(mTextColor));

        final TextView cvvView = (TextView) view.findViewById(R.id.cvv);
        final TextView expirationView = (TextView) view.findViewById(R.id.back_expiration_date);
        final TextView zipCodeView = (TextView) view.findViewById(R.id.zip_code);

        // Hidden on each population, so details from an earlier reveal stay hidden unless the new
        // response fills them again.
        cvvView.setVisibility(View.INVISIBLE);
        expirationView.setVisibility(View.INVISIBLE);
        zipCodeView.setVisibility(View.INVISIBLE);

        // Show a "Connecting to store" message
        showInvalidCardNumber(cardNumberView, cardInfoTextView, LMS_CONNECTING_TO_THE_STORE, null);

        // Without an active program profile, show a suspend message
        if (!(mProgramProfile != null && ILPPageData.ProgramStatus.ACTIVE.equals(mProgramProfile.getStatus()))) {
            // A null profile or any non-ACTIVE status shows the suspended message and sends error
            // type 1.
            showInvalidCardNumber(cardNumberView, cardInfoTextView, LMS_SUSPENDED, "SuspendedStatusMessage");
            sendFlipUsage(2, 1, cardToken);
            return;
        }

        boolean canView = true;

        if (mProgramProfile.isUseBranchesGeolocation()) {

            boolean isInsideStore = false;
            ArrayList<LPProfile.Branch> branches = mProgramProfile.getBranches();

            // Get Location
            ILocation.IAddressWrapper location = Injector.getInstance().inject(ILocation.class).getCurrentAddress();

            // A missing address, last location or branch list counts as being outside every store,
            // giving error type 0.
            if (location == null || location.getLastLocation() == null || branches == null) {
                showInvalidCardNumber(cardNumberView, cardInfoTextView, LMS_GO_TO_THE_STORE, "GoToTheStore");
                sendFlipUsage(2, 0, cardToken);
                return;
            }

            // Stops at the first branch whose distance is below its radius. For example, a
            // distance of 80 against a radius of 100 counts as inside, and 100 against 100 does
            // not.
            for (LPProfile.Branch branch : branches) {
                double lat = branch.getLat();
                double lng = branch.getLon();

                Float distanceFromMe = location.getDistanceFromMyLocation(lat, lng);

                if (distanceFromMe < branch.getRadius()) {
                    isInsideStore = true;
                    break;
                }
            }

            // When branch geolocation is off, canView stays true and the reveal goes ahead.
            canView = isInsideStore;
        }

        // An effectively final copy so the anonymous callback can capture the token.
        final String finalCardToken = cardToken;

        // Move to next interaction after user is close enough
        if (canView && feedItemData != null) {

            // Ask the controller to reveal the card details
            mController.revealGiftCard(finalCardToken, new CallBack<JSONObject>() {
                // Counts as a success only when the response has a data object with a non-blank
                // ccNumber. The CVV, expiration and zip lines are each shown only when their own
                // values exist.
                @Override
                public void success(JSONObject jsonObject) {

                    boolean success = false;

                    if (jsonObject != null) {
                        JSONObject cardInfo = jsonObject.optJSONObject(DATA_KEY);

                        if (cardInfo != null) {
                            String cardNumber = ParseUtils.getStringValueNotNull(cardInfo, "ccNumber");
                            String cvvNumber = ParseUtils.getStringValueNotNull(cardInfo, "cvn");

                            if (!Utils.Strings.isBlankString(cardNumber)) {
                                cardNumberView.setText(cardNumber);
                                // The card number switches back to the title size, undoing the
                                // smaller size set by showInvalidCardNumber.
                                float titleSize = mContext.getResources().getDimension(R.dimen.text_title_size_3);
                                cardNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
                                success = true;

                                Utils.Usages.sendAnalytics(
                                        "frequentbuyer.main.flipgiftcard_click",
                                        "frequentbuyer.main",
                                        "ValidCardNumber", false);

                                Utils.Strings.setTranslatedString(cardInfoTextView, LMS_SHOW_CARD, mController.getFeedOverrideTranslation());

                                String expirationDateText = feedItemData.getExpirationDate();
                                if (!Utils.Strings.isBlankString(expirationDateText)) {
                                    // isFront false gives the short month/year format on the back.
                                    displayExpirationDate(expirationDateText, expirationView, false);
                                }

                                if (!Utils.Strings.isBlankString(cvvNumber)) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("number", cvvNumber);

                                    Utils.Strings.setTranslatedString(cvvView, LMS_CVV, mController.getFeedOverrideTranslation(), params);
                                    cvvView.setVisibility(View.VISIBLE);
                                    cvvView.setTextColor(Color.parseColor(mTextColor));
                                }

                                // Both the zip title and value come from translations, not from
                                // the response.
                                String zipTitle = Utils.Strings.getTranslatedText(LMS_ZIP_CODE_TITLE, mController.getFeedOverrideTranslation());
                                String zipValue = Utils.Strings.getTranslatedText(LMS_ZIP_CODE_VALUE, mController.getFeedOverrideTranslation());

                                if (!Utils.Strings.isBlankString(zipTitle) && !Utils.Strings.isBlankString(zipValue)) {
                                    zipCodeView.setText(zipTitle + " " + zipValue);
                                    zipCodeView.setVisibility(View.VISIBLE);
                                    zipCodeView.setTextColor(Color.parseColor(mTextColor));
                                }

                                // send usage of successful flip
                                sendFlipUsage(1, null, finalCardToken);
                            }
                        }
                    }

                    // Any missing response, data object or card number leads to the same error
                    // message and failure usage.
                    if (!success) {
                        // Invalid card number
                        showInvalidCardNumber(cardNumberView, cardInfoTextView, LMS_SOMETHING_WENT_WRONG, "CardSomethingWentWrong");

                        // Send usage of failed flip
                        sendFlipUsage(2, null, finalCardToken);
                    }
                }

                // A request failure is reported exactly like an unusable response.
                @Override
                public void fail(String s) {
                    // Invalid card number
                    showInvalidCardNumber(cardNumberView, cardInfoTextView, LMS_SOMETHING_WENT_WRONG, "CardSomethingWentWrong");

                    // Send usage
                    sendFlipUsage(2, null, finalCardToken);

                }
            });
        } else {
            // Invalid card number
            showInvalidCardNumber(cardNumberView, cardInfoTextView, LMS_GO_TO_THE_STORE, "GoToTheStore");

            // Send usage
            sendFlipUsage(2, 0, finalCardToken);
        }
    }

    /**
     * Puts a translated message in the card number field at the smaller text size and clears the
     * info line. Analytics are sent only when a label is given, so the initial connecting message
     * passes null and is not reported.
     */
    private void showInvalidCardNumber(TextView cardNumberView, TextView cardInfoTextView, String errorMessageKey, String analyticMessage) {

        Utils.Strings.setTranslatedString(cardNumberView, errorMessageKey, mController.getFeedOverrideTranslation());
        float textSize = mContext.getResources().getDimension(R.dimen.text_size_0);
        cardNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX , textSize);
        cardInfoTextView.setText("");

        if (analyticMessage != null) {
            Utils.Usages.sendAnalytics(
                    "frequentbuyer.main.flipgiftcard_click",
                    "frequentbuyer.main",
                    analyticMessage, false);
        }
    }

    private void handleCardClick(View view, int position) {

        // Ignores positions outside the list, which can happen when the list changes under the
        // visible pager.
        if (mFeedItemsList != null && mFeedItemsList.size() > position) {
            ILPPageData.ILoyaltyProgramCardItemData feedItemData = (ILPPageData.ILoyaltyProgramCardItemData) mFeedItemsList.get(position);
            ILPPageData.ILoyaltyProgramCardItemData.CardType cardType = feedItemData.getCardType();

            // Locked cards only shake and vibrate; the listener is not called for them.
            if (ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED.equals(cardType)) {
                startShakeAnimation(view);
            } else { // Open card

                if (mFlipAnimationRunning) {
                    return;
                }

                // Recorded before the FlipRelativeLayout check, so flipCardToFront only acts when
                // the stored view really is one.
                mCurrentFlippedView = view;

                if (view != null && view instanceof FlipRelativeLayout) {
                    FlipRelativeLayout flipView = (FlipRelativeLayout)view;

                    // The back is filled, and the reveal requested, only when flipping to the
                    // back; flipping back to the front skips it.
                    if (! flipView.isFlipped()) {
                        populateBackCardInformation(flipView.findViewById(flipView.getFlippedViewId()), feedItemData);
                    }

                    LayoutApplier.getInstance().applyColors(view);
                    flipView.toggleFlip();
                }

                // Notify when card was selected
                if (mClickListener != null) {
                    // Called for every accepted tap on an open card, whether it flips to the back
                    // or to the front.
                    mClickListener.onCardItemSelected(feedItemData, position);
                }
            }
        }
    }

    /**
     * The host must forward the pager's touch events to this detector for taps to reach
     * handleCardClick.
     */
    public GestureDetector getTapGestureDetector() {
        return tapGestureDetector;
    }

    /**
     * Must be given the ViewPager, because onSingleTapUp ignores any other view.
     */
    public void setCurrentViewTouched(View mCurrentViewTouched) {
        this.mCurrentViewTouched = mCurrentViewTouched;
    }

    /**
     *  Display the price value in the text view
     * @param textView
     *          The text box to fill
     * @param programProfile
     *          The program's profile bundle
     */
    public void displayPrice(TextView textView, LPProfile programProfile) {

        // A null profile leaves the view exactly as it is.
        if (programProfile != null) {
            double cashValue = programProfile.getCashValue();
            String currencySign = programProfile.getCurrencySign();

            // A price needs a non-zero, non-NaN value and a non-blank currency sign. For example,
            // 25.0 with "$" becomes "$" followed by the localized form of 25.0f; a value of 0
            // hides the view.
            if (cashValue != 0 && !Double.isNaN(cashValue) && !Utils.Strings.isBlankString(currencySign)) {
                textView.setVisibility(View.VISIBLE);
                String priceValue = currencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float) cashValue);
                Utils.Strings.setTextToTextView(priceValue, textView);

                // The price text takes the profile's text color.
                String bgColor = programProfile.getTextColor();
                textView.setTextColor(Color.parseColor(bgColor));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when no open card has been tapped yet.
     */
    public void flipCardToFront() {

        if (mCurrentFlippedView != null && mCurrentFlippedView instanceof FlipRelativeLayout) {
            ((FlipRelativeLayout)mCurrentFlippedView).setFlipped(false, true);
        }

    }

    private void startShakeAnimation(View view)
    {
        // One shake over 160 ms, followed by a 500 ms vibration where the device has a vibrator;
        // Vibrator.vibrate needs the VIBRATE permission.
        ShakeAnimation shakeAnimation = new ShakeAnimation(view).setNumOfShakes(1).setDuration(160);
        shakeAnimation.animate();

        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator())
        {
            v.vibrate(500);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem added.
        container.removeView((View) object);
    }

    /**
     * Set the feed items list
     * @param feedItemsList
     *          The list of items
     */
    public void setFeedItemsList(List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList) {
        // Keeps the caller's list reference, so unlockCard and addFeedItemsList change it in
        // place. This call does not notify the pager.
        mFeedItemsList = feedItemsList;
    }

    /**
     * Unlocking a locked card if it is possible, or add a new card item to the available gift cards list.
     * Unlocking a locked card also fades out its lock icon.
     *
     * @param view
     *          The current page's view
     * @param cardToken
     *          The card token
     * @param expirationDate
     *          The card details' expiration date
     * @param cardPosition
     *          The position of the gift card
     */
    public int unlockCard(View view, String cardToken, String expirationDate, int cardPosition) {

        // With a null list, cardPosition comes back unchanged and nothing is notified.
        if (mFeedItemsList != null) {
            if (mFeedItemsList.size() == 1) {
                ILPPageData.ILoyaltyProgramCardItemData feedItemData = (ILPPageData.ILoyaltyProgramCardItemData) mFeedItemsList.get(0);
                ILPPageData.ILoyaltyProgramCardItemData.CardType cardType = feedItemData.getCardType();

                // A single locked card is unlocked in place and its lock fades out. The returned
                // position is unchanged.
                if (ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED.equals(cardType)) {
                    feedItemData.setCardType(ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN);
                    feedItemData.setCardToken(cardToken);
                    feedItemData.setExpirationDate(expirationDate);
                    populateCardInformation(0, view, true);
                } else {
                    // A single open card gets a new card inserted at index 0, so 1 is returned,
                    // which is the old card's new index.
                    addNewCardItem(cardToken, expirationDate);
                    cardPosition = 1;
                }
            } else {
                // With several cards, or none, the new card goes to index 0 and shifts the rest.
                // For example, position 2 out of 3 cards returns 3, still pointing at the same old
                // card.
                addNewCardItem(cardToken, expirationDate);
                cardPosition++;
            }
            // Makes the pager re-read getCount after the insertion or the state change.
            this.notifyDataSetChanged();
        }

        return cardPosition;
    }

    /**
     * Builds an open card item from a null source and puts it first. The list must be non-null and
     * accept insertion.
     */
    private void addNewCardItem(String cardToken, String expirationDate) {

        ILPPageData.ILoyaltyProgramCardItemData newFeedItemData = new LPPageData.LoyaltyProgramCardItemData(null);
        newFeedItemData.setCardType(ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN);
        newFeedItemData.setCardToken(cardToken);
        newFeedItemData.setExpirationDate(expirationDate);

        mFeedItemsList.add(0, newFeedItemData);
    }

    /**
     * Add the list items into the feed list
     * @param feedItemsList
     *          The list
     */
    public void addFeedItemsList(List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList) {
        if (feedItemsList != null) {
            // Appends after the existing items without notifying the pager; the list must already
            // have been set.
            mFeedItemsList.addAll(feedItemsList);
        }
    }

    /**
     * Adds a global analytics record for the flip. Status 0 is sent when back population starts, 1
     * on a successful reveal and 2 on each failure. The error type is 1 for a suspended program, 0
     * for being outside a store and null for reveal errors.
     */
    private void sendFlipUsage(int status, Integer errorType, String cardToken) {
        IAnalytics analyticsData = Injector.getInstance().inject(IAnalytics.class);

        analyticsData.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                .category(0)
                .action(27)
                .status(status)
                .cardToken(cardToken)
                .flipError(errorType)
                .build());
    }
}
