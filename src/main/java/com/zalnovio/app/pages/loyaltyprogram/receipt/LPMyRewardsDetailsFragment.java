/*
 * Shows the details of one loyalty-program credit item. onCreateView inflates the mirrored or
 * normal layout and reads the controller's current feed item into mFeedItem. It then fills in the
 * price, the points and status, the activity label and the time-ago text. For receipt items a
 * loader stays visible, and onViewCreated asks the controller for the receipt: success loads the
 * image URL into the receipt view, and failure hides the loader. Because onViewCreated and every
 * display helper read mFeedItem, onCreateView must run first, and the controller must be supplied
 * through the constructor.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import org.json.JSONObject;

/**
 * The class displays a specified rewards item.
 */

@SuppressWarnings ("unused")
public class LPMyRewardsDetailsFragment extends ConduitFragment {

    // Source of the active feed, the translation overrides, the page data and receipt fetching; it
    // is assigned only in the constructor and is never replaced.
    private ILPController                                   mController;
    // Captured in onCreateView and read later by onViewCreated and the display helpers, so it is
    // null until the view has been created.
    private ILPPageData.ILoyaltyProgramCreditItemData       mFeedItem;
    private int                                             mActivityType;

    public LPMyRewardsDetailsFragment(ILPController controller) {
        mController = controller;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IAppData iAppData = Injector.getInstance().inject(IAppData.class);

        boolean isRtl = iAppData.isRtl();
        // Both layouts must define the same view ids, because every later lookup goes by id
        // whichever layout was inflated.
        int resId = (isRtl) ? R.layout.loyalty_program_my_rewards_details_rtl : R.layout.loyalty_program_my_rewards_details;
        View root = inflater.inflate(resId, container, false);
        JSONObject feedOverrideTranslation = mController.getFeedOverrideTranslation();
        // The cast requires the active feed's current item to be a credit item; any other item
        // type throws a ClassCastException here.
        mFeedItem = (ILPPageData.ILoyaltyProgramCreditItemData)mController.getActiveFeed().getCurrentFeedItem();
        mActivityType = mFeedItem.getActivityType();
        //If the item is a receipt, we need to show the loader
        View imageLoaderView = root.findViewById(R.id.image_loader);
        // Receipts keep the loader visible until onViewCreated's receipt request resolves; other
        // items hide it at once.
        if(mFeedItem.isReceipt()) {
            //Displayed the loader
            imageLoaderView.setVisibility(View.VISIBLE);
        }
        else {
            imageLoaderView.setVisibility(View.INVISIBLE);
            displayItemInformation(null);
        }

        //UI, Finds all views
        ImageView statusIcon = (ImageView)root.findViewById(R.id.status_icon);
        // The status icon is hidden for every item; only the separate status view below gets an
        // image.
        statusIcon.setVisibility(View.GONE);
        TextView amountView = (TextView)root.findViewById(R.id.amount);
        EllipsizingTextView timeAgoView = (EllipsizingTextView)root.findViewById(R.id.time_ago);
        TextView activityTypeView = (TextView)root.findViewById(R.id.activity_type);
        TextView pointsView = (TextView)root.findViewById(R.id.points_value);
        TextView pointsSignView = (TextView)root.findViewById(R.id.points_sign);
        ImageView statusView = (ImageView)root.findViewById(R.id.status);
        TextView statusTextView = (TextView)root.findViewById(R.id.status_text);
        View smallDividerView = root.findViewById(R.id.small_divider);
        ViewGroup pointsLayoutView = (ViewGroup)root.findViewById(R.id.points_layout);
        // Order matters: displayActivityType runs after displayPrice and hides amountView again
        // for non-receipt items, so those never show an amount even when the price is valid.
        displayPrice(mFeedItem, amountView);
        displayStatus(feedOverrideTranslation, pointsView, pointsSignView, statusView, statusTextView, pointsLayoutView);
        displayActivityType(mFeedItem, feedOverrideTranslation, amountView, activityTypeView, smallDividerView);

        displayTimeAgo(feedOverrideTranslation, timeAgoView);

        ImageView zigzag = (ImageView)root.findViewById(R.id.zigzag);
        // The zigzag edge is always tinted white here, before applyColors runs over the whole
        // tree.
        zigzag.setColorFilter(Color.WHITE);

        LayoutApplier.getInstance().applyColors(root);

        return root;
    }

    private void displayTimeAgo(JSONObject feedOverrideTranslation, EllipsizingTextView timeAgoView){
        // A timestamp of zero or less counts as missing, and the time-ago view keeps whatever text
        // the layout gave it.
        long unixTimeDateSec = mFeedItem.getTimeInUTCSeconds();
        if(unixTimeDateSec > 0){
            String timeAgo = Utils.DateTime.toTimeAgo(unixTimeDateSec, feedOverrideTranslation, true);
            Utils.Strings.setTextToTextView(timeAgo, timeAgoView);
        }
    }

    /**
     * The method builds the LMS key for the activity type label.<br>
     * The LMS key format is:<br>
     * {$LoyaltyProgramMyRewards + activity name + status (if given) + }
     */
    private String getActivityTypeAndStatusLMSKey(String activityType, ILPPageData.CreditStatus status){
        // For example, activity name "Purchase" with a status whose getName() is "Pending" builds
        // "{$LoyaltyProgramMyRewardsPurchasePending}"; with a null status it is
        // "{$LoyaltyProgramMyRewardsPurchase}".
        String key = "{$LoyaltyProgramMyRewards" + activityType;
        if(status != null){
            key += status.getName();
        }
        key += "}";
        return key;
    }

    /**
     * The method displays the activity type value for the current feed item.
     */
    private void displayActivityType(ILPPageData.ILoyaltyProgramCreditItemData feedItem, JSONObject feedOverrideTranslation, TextView amountView,
                                     TextView activityTypeView, View smallDividerView){
        // No status is passed, so the label key depends only on the activity name, while
        // displayStatus builds its own key with the status appended.
        String lmsKey = getActivityTypeAndStatusLMSKey(feedItem.getActivityName(), null);
        activityTypeView.setVisibility(View.VISIBLE);
        smallDividerView.setVisibility(View.VISIBLE);
        // Both views are made visible first so that only non-receipt items end up with the amount
        // and the divider hidden.
        if(!feedItem.isReceipt()){
            amountView.setVisibility(View.GONE);
            smallDividerView.setVisibility(View.GONE);
        }
        Utils.Strings.setTranslatedString(activityTypeView, lmsKey, feedOverrideTranslation);
    }


    private void displayStatus(JSONObject feedOverrideTranslation, TextView pointsView, TextView pointsSignView,
                               ImageView statusView, TextView statusTextView, ViewGroup pointsLayoutView){
        ILPPageData.CreditStatus creditStatus = mFeedItem.getStatus();
        // With no status, the points, the status image and the status text all stay as the layout
        // inflated them.
        if (creditStatus != null) {
            String lmsKey = getActivityTypeAndStatusLMSKey(mFeedItem.getActivityName(), creditStatus);
            int points = mFeedItem.getPoints();
            displayPoints(pointsView, pointsSignView, feedOverrideTranslation, points);
            // DENIED and FAILED share the error image; any other status value leaves the status
            // view's image unchanged.
            switch (creditStatus) {
                case APPROVED:
                    //Show status
                    statusView.setImageResource(R.drawable.approved);
                    break;
                case PENDING:
                    //Show status
                    statusView.setImageResource(R.drawable.pending);
                    break;
                case DENIED:
                    //Show status
                    statusView.setImageResource(R.drawable.error);
                    break;
                case FAILED:
                    //Show status
                    statusView.setImageResource(R.drawable.error);
                    break;
                default:
                    break;
            }

            Utils.Strings.setTranslatedString(statusTextView, lmsKey, feedOverrideTranslation);

            // Four or more digits widen the points area to at least 116dp, converted to pixels;
            // for example, 1000 points triggers it and 999 does not.
            if(points > 999){
                pointsLayoutView.setMinimumWidth(Utils.UI.convertDpToPx(116));
            }
        }
    }

    /**
     * The method displays the points amount value on the view.
     */
    private void displayPoints(TextView pointsView, TextView pointsSignView, JSONObject feedOverrideTranslation, int points) {
        // Negative points leave both the value and the sign views untouched.
        if(points >= 0){
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String formattedPoints = localization.formatNumber(points);
            pointsView.setText(formattedPoints);
            Utils.Strings.setTranslatedString(pointsSignView, "{$LoyaltyProgramPointsSign}", feedOverrideTranslation);
        }
    }

    /**
     * The method displays the price on the price view.
     */
    public void displayPrice(ILPPageData.ILoyaltyProgramCreditItemData creditItemData, TextView amountView) {
        final double amount = creditItemData.getAmount();
        final String currencySign = getCurrencySign();
        // The amount is hidden when it is negative, NaN, or when the program profile has no
        // currency sign; for example, -1 or a blank sign hides it, while 12.5 with sign "$" shows
        // "$" followed by the localized 12.5.
        if (amount < 0 || Double.isNaN(amount) || Utils.Strings.isBlankString(currencySign)) {
            amountView.setVisibility(View.GONE);
        }
        else {
            amountView.setVisibility(View.VISIBLE);
            // The amount is narrowed to float before localized formatting.
            String priceStr = currencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)amount);
            setValueIfNotEmpty(amountView, priceStr);
        }
    }

    /**
     * The method returns the currency sign of the program profile as string.
     */
    private String getCurrencySign() {
        return mController.getIPageData().getProgramProfile().getCurrencySign();
    }

    /**
     * Receives a view and a value.
     * In case the value is not null or an empty string - show the view and sets the text if possible (view instance of TextView)
     * Return the view if the value is not empty or null. Returning null in case the value is empty.
     *
     */
    private View setValueIfNotEmpty(View view, String value) {
        // A null view is returned as null with nothing changed.
        if (view != null) {
            if (!Utils.Strings.isBlankString(value)) {
                view.setVisibility(View.VISIBLE);
                if (view instanceof TextView) {
                    ((TextView)view).setText(value);
                }
            }
            else {
                view.setVisibility(View.GONE);
                // A blank value hides the view and returns null, so a caller can tell from the
                // result that nothing is shown.
                view = null;
            }
        }

        return view;
    }

    /**
     * If the current activity item is with type receipt the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * method initialize the view in a preloader stage.
     * At {@link #onViewCreated(View, Bundle)} the method fetches the current receipt information
     * through the controller and receives the receipt image url.
     * Eventually the method loads the receipt image.
     */

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Only receipt items make the network request; the null check covers a fragment whose
        // onCreateView did not set the item.
        if(mFeedItem != null && mFeedItem.isReceipt()){
            int id = mFeedItem.getId();
            mController.getReceipt(id, new CallBack<JSONObject>(){

                @Override
                public void success(JSONObject dataJson) {
                    if(dataJson != null){
                        // The response is expected to look like {"data": {"imageUrl": ...}}; if
                        // the body or "data" is missing, nothing changes.
                        JSONObject resultJson = dataJson.optJSONObject("data");
                        if(resultJson != null){
                            String imageUrl = resultJson.optString(("imageUrl"));
                            displayItemInformation(imageUrl);
                        }
                    }
                }

                @Override
                public void fail(String errorMsg) {
                    // On failure the loader is hidden, with no receipt image shown.
                    displayItemInformation(null);
                }
            });
        }
    }

    private void displayItemInformation(String imageUrl){
        // getView() is null while no view exists, for example when the callback arrives after the
        // view was destroyed, so views are only touched while it exists.
        View root = getView();
        if(root != null) {
            ImageView receiptImageView = (ImageView) root.findViewById(R.id.receipt_image);
            if (imageUrl != null) {
                ImageLoader.getInstance().loadImage(receiptImageView, imageUrl, -1);
            } else {
                root.findViewById(R.id.image_loader).setVisibility(View.INVISIBLE);
            }
        }
    }
}
