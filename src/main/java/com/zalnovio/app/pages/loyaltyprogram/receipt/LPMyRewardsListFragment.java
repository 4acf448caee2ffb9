/*
 * Shows the loyalty program's credit history as a list with one translated header and one row
 * type, each backed by a pair of layouts whose second has the rtl name. Binding a row whose status
 * is READY_FOR_UPLOAD starts a receipt upload in two network steps: the image files go as a
 * multipart post to the image uploader service, then the returned image URL and the amount are
 * posted as JSON to the receipt service with the user's access token. The CallBack from
 * getCallback then sets that row to pending or error. The current step is kept in the shared
 * LPReceiptUtil instance, so that a later upload can skip or drop a step already begun, and
 * clearQueuedReceipt resets it after each receipt post and when the view is destroyed. The fields
 * mPendingItem, mUploading and mClickEnabled tie row binding, the network callbacks, the progress
 * animation and the pull-to-refresh lock together.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.AdapterController.AdapterDataSource.OnDataCompletionHandler;
import com.zalnovio.app.pages.generic.AdapterController.DefaultDataHandler;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IPullToRefreshView;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimationListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimatorListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.ProgressBarAnimation;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditStatus;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCreditItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramFeedData;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;
import com.zalnovio.app.views.EllipsizingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List fragment typed by feed data (the whole page) and credit item data (one row); the base class
 * drives the header, row and data-handler hooks overridden here.
 */
public class LPMyRewardsListFragment extends BaseListFragment<ILoyaltyProgramFeedData, ILoyaltyProgramCreditItemData> {
    /**
     * Keys in the {$...} form are passed to the Utils.Strings translation helpers together with
     * the controller's feed override JSON.
     */
    private static final String LMS_HEADER_TITLE = "{$LoyaltyProgramCreditHistoryTitle}";
    private static final String LMS_UPLOADED_RECEIPT_SUCCESSFULLY_TOAST = "{$LoyaltyProgramUploadReceiptSuccess}";
    public static final String LMS_UPLOADED_RECEIPT_FAILED_TOAST = "{$LoyaltyProgramUploadReceiptFailed}";
    private static final String LMS_SENDING_RECEIPT = "{$LoyaltyProgramSendingReceipt}";
    /**
     * Only view type used, as the key in both the header and the row layout maps.
     */
    protected static final int LAYOUT_TYPE_DEFAULT = 0;
    /**
     * Item whose receipt is being uploaded; the callbacks read this field when they finish rather
     * than when they start, so if a later bind reassigns it they update the newer item.
     */
    private ILoyaltyProgramCreditItemData mPendingItem;
    /**
     * Read only in onActivityResult, which re-sends a receipt only when both this and mPendingItem
     * are set.
     */
    private ItemViewHolder mPendingViewHolder;
    /**
     * Set by the data handler once any item has more than 999 points; nothing in this class sets
     * it back to false, so it stays on for later loads.
     */
    private boolean mAddPointsCellWidth = false;
    /**
     * True from the start of uploadReceipt until a CallBack's success or fail runs; it blocks a
     * second upload on tablets and a second start for the same item in bindRow.
     */
    private boolean mUploading = false;
    /**
     * Mirrors the last value passed to setRefreshable; while false, item clicks do not open the
     * details page.
     */
    private boolean mClickEnabled = true;

    private final ILPController mController;

    /**
     * The controller provides the translation overrides, page data, registration details and
     * navigation used throughout.
     */
    public LPMyRewardsListFragment(ILPController controller) {
        super(controller);
        this.mController = controller;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        // Maps view type to a Pair of layouts, the first the default and the second the rtl
        // variant.
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(LAYOUT_TYPE_DEFAULT, new Pair<Integer, Integer>(R.layout.loyalty_program_credit_history_header,
                R.layout.loyalty_program_credit_history_header_rtl));
        return layouts;
    }

    @Override
    public boolean bindHeaderView(View view, ILoyaltyProgramFeedData feed, int position) {
        // Only the title is filled, from a fixed translation key; the feed and position are not
        // used.
        TextView title = (TextView) view.findViewById(R.id.title);
        Utils.Strings.setTranslatedString(title, LMS_HEADER_TITLE, mController.getFeedOverrideTranslation());
        return false;
    }

    @Override
    public OnDataCompletionHandler<ILoyaltyProgramFeedData> getDataHandler() {
        // Scans the feed before delegating so that the wide-points flag is already set when the
        // adapter creates row views for this data.
        return new DefaultDataHandler<ILoyaltyProgramFeedData>() {

            @Override
            public void handleData(BaseAdapter adapter, ILoyaltyProgramFeedData data) {
                if (data != null){
                    for (int i = 0; i< data.getFeedItemsCount(); i++){
                        // The cast assumes every feed item is credit item data; any other type
                        // throws ClassCastException.
                        ILoyaltyProgramCreditItemData loyaltyProgramCreditItemData = (ILoyaltyProgramCreditItemData) data.getFeedItem(i);
                        // Stops at the first large value: an item with 1000 points sets the flag,
                        // while 999 does not.
                        if (loyaltyProgramCreditItemData.getPoints() > 999){
                            mAddPointsCellWidth = true;
                            break;
                        }
                    }
                }
                super.handleData(adapter, data);
            }
        };
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(LAYOUT_TYPE_DEFAULT, new Pair<Integer, Integer>(R.layout.loyalty_program_credit_history_item,
                R.layout.loyalty_program_credit_history_item_rtl));
        return layouts;
    }

    @Override
    public void processNewRowType(View view, int type) {
        // Built once for each new row view and cached under VIEW_HOLDER_TAG, so bindRow reuses the
        // looked-up views when rows are recycled.
        ItemViewHolder holder = new ItemViewHolder();
        holder.mAmount = (TextView) view.findViewById(R.id.amount);
        holder.mTimeAgo = (EllipsizingTextView) view.findViewById(R.id.time_ago);
        holder.mActivityType = (TextView) view.findViewById(R.id.activity_type);
        holder.mPoints = (TextView) view.findViewById(R.id.points_value);
        holder.mPointsSign = (TextView) view.findViewById(R.id.points_sign);
        holder.mStatusIcon = (ImageView) view.findViewById(R.id.status_icon);
        holder.mDivider = view.findViewById(R.id.divider);
        holder.mSmallDivider = view.findViewById(R.id.small_divider);
        holder.mPointsLayout = (ViewGroup) view.findViewById(R.id.points_layout);
        holder.mItemLayout = (ViewGroup) view.findViewById(R.id.item_layout);
        holder.mProgressBarLayout = (ViewGroup) view.findViewById(R.id.progress_bar_layout);
        holder.mProgressBarTitle = (TextView) view.findViewById(R.id.progress_title);
        // The progress title does not depend on the item, so it is translated once here rather
        // than on every bind.
        Utils.Strings.setTranslatedString(holder.mProgressBarTitle, LMS_SENDING_RECEIPT, mController.getFeedOverrideTranslation());
        holder.mProgressBar = (ProgressBar) view.findViewById(R.id.receipt_send_progress_bar);
        view.setTag(VIEW_HOLDER_TAG, holder);
        // Applies only to views created after the flag is set; views made earlier keep their
        // width. With the flag on, the points column is at least 116dp wide.
        if (mAddPointsCellWidth){
            int width = Utils.UI.convertDpToPx(116);
            holder.mPointsLayout.setMinimumWidth(width);
        }
    }

    @Override
    protected int getStubId() {
        return R.layout.loyalty_program_feed_display_list;
    }

    @Override
    public void bindRow(View view, int type, ILoyaltyProgramCreditItemData feedItem, int position,
                        ViewGroup parent) {
        ItemViewHolder holder = (ItemViewHolder) view.getTag(VIEW_HOLDER_TAG);
        JSONObject overridesTranslations = mController.getFeedOverrideTranslation();

        // The price is set first; for non-receipt items it is hidden again further down.
        displayPrice(feedItem,holder);

        CreditStatus creditStatus = feedItem.getStatus();
        // With a null status, the points, icon and the item or progress visibility keep whatever
        // the recycled view last showed.
        if (creditStatus != null) {
            int points = feedItem.getPoints();
            displayPoints((ItemViewHolder) view.getTag(VIEW_HOLDER_TAG), overridesTranslations, points);
            //display the status icon
            holder.mProgressBarLayout.setVisibility(View.GONE);
            holder.mItemLayout.setVisibility(View.VISIBLE);
            switch (creditStatus) {
                case APPROVED:
                    holder.mStatusIcon.setImageResource(R.drawable.approved);
                    break;
                case PENDING:
                    holder.mStatusIcon.setImageResource(R.drawable.pending);
                    break;
                // DENIED and FAILED share the error icon.
                case DENIED:
                    holder.mStatusIcon.setImageResource(R.drawable.error);
                    break;
                case FAILED:
                    holder.mStatusIcon.setImageResource(R.drawable.error);
                    break;
                case READY_FOR_UPLOAD:
                    holder.mProgressBarLayout.setVisibility(View.VISIBLE);
                    holder.mItemLayout.setVisibility(View.GONE);
                    // Rebinding the item already uploading, for example while scrolling, does not
                    // start it again; a different item, or the same one once mUploading is false,
                    // becomes mPendingItem and triggers uploadReceipt.
                    if (!mUploading || mPendingItem != feedItem) {
                        mPendingItem = feedItem;
                        uploadReceipt(holder, getCallback(holder));
                    }
                    break;
                // Any other status value hides the progress layout only.
                default:
                    holder.mProgressBarLayout.setVisibility(View.GONE);
                    break;
            }

        }

        //display the activity type
        String convertedResultType = feedItem.getActivityName();
        // Builds the key from the activity name, so "Receipt" gives
        // "{$LoyaltyProgramMyRewardsReceipt}"; concatenation always yields a string, even for a
        // null name.
        String activityTypeLMSKey = getActivityTypeLMSKey(convertedResultType);

        // Reset on every bind because recycled views may carry the hidden state of a non-receipt
        // row.
        holder.mActivityType.setVisibility(View.VISIBLE);
        holder.mSmallDivider.setVisibility(View.VISIBLE);

        //hide the amount field if the entry is non customer receipt type
        if (!feedItem.isReceipt()) {
            holder.mAmount.setVisibility(View.GONE);
            holder.mSmallDivider.setVisibility(View.GONE);
        }

        if (activityTypeLMSKey != null) {
            Utils.Strings.setTranslatedString(holder.mActivityType, activityTypeLMSKey, overridesTranslations);
        }

        //display the timestamp
        long unixTimeDateMs = feedItem.getTimeInUTCSeconds();
        if (unixTimeDateMs > 0) {
            String timeAgo = Utils.DateTime.toTimeAgo(unixTimeDateMs, overridesTranslations, true);
            Utils.Strings.setTextToTextView(timeAgo, holder.mTimeAgo);
        }
    }

    /**
     * Wraps the name in the translation key form, for example "Receipt" becomes
     * "{$LoyaltyProgramMyRewardsReceipt}".
     */
    private String getActivityTypeLMSKey(String convertedResultType) {
        return "{$LoyaltyProgramMyRewards" + convertedResultType + "}";
    }

    /**
     * Negative points leave both text views untouched; otherwise the number is formatted by the
     * injected ILocalization and the sign text is translated.
     */
    private void displayPoints(ItemViewHolder holder, JSONObject translation, int points) {
        if (points >= 0) {
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String formattedPoint = localization.formatNumber(points);
            holder.mPoints.setText(formattedPoint);
            Utils.Strings.setTranslatedString(holder.mPointsSign, "{$LoyaltyProgramPointsSign}", translation);
        }
    }


    /**
     * Hides the amount when it is negative or NaN, or when the program profile has a blank
     * currency sign. Otherwise the sign is put in front of the number formatted by ILocalization;
     * with sign "$" and amount 12.5, the text is "$" followed by the formatted 12.5.
     */
    public void displayPrice(ILoyaltyProgramCreditItemData feedItem, ItemViewHolder holder) {
        //display the amount
        double amount = feedItem.getAmount();
        String sign = getCurrencySign();
        if (amount < 0 || Double.isNaN(amount) || Utils.Strings.isBlankString(sign)) {
            holder.mAmount.setVisibility(View.GONE);
        } else {
            //make the amount visible and set the text of the amount
            holder.mAmount.setVisibility(View.VISIBLE);
            // The cast to float keeps about seven significant digits, so very large amounts are
            // rounded before formatting.
            String priceStr = sign + Injector.getInstance().inject(ILocalization.class).formatNumber((float) amount);
            setValueIfNotEmpty(holder.mAmount, priceStr);
        }
    }

    /**
     * Reads through the page data to the program profile on each call; nothing here checks the
     * chain for null.
     */
    private String getCurrencySign() {
        return mController.getIPageData().getProgramProfile().getCurrencySign();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1 with RESULT_OK; any other result is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (mPendingViewHolder != null && mPendingItem != null) {
                mPendingViewHolder.mProgressBarLayout.setVisibility(View.VISIBLE);
                mPendingViewHolder.mItemLayout.setVisibility(View.GONE);
                // Looks up the ready receipt under this page's id; if none is found, the pending
                // item keeps its earlier receipt details before the upload is retried.
                LPReceiptUtil receipt = LPReceiptUtil.getInstance(getActivity(), mController.getIPageData().getId());
                LPReceiptDetails receiptDetails = receipt.getReadyForUploadReceipt();
                if (receiptDetails != null) {
                    mPendingItem.setReceiptDetails(receiptDetails);
                }
                uploadReceipt(mPendingViewHolder, getCallback(mPendingViewHolder));
            }
        }
    }

    @Override
    public void onItemClicked(int headerRowCount, AdapterView<?> parent, View view, int position, long id) {
        // The base handling always runs; navigation is skipped while setRefreshable(false) is in
        // effect, during the upload animation.
        super.onItemClicked(headerRowCount, parent, view, position, id);
        if (mClickEnabled) {
            this.mController.openNextFragment(getActivity(), ILPController.FragmentType.MY_REWARDS_DETAILS, false, true);
        }
    }

    /**
     * The returned CallBack captures the given holder but reads mPendingItem when it fires. Both
     * paths clear mUploading, restore the normal row and re-enable refresh and clicks.
     */
    public CallBack getCallback(final ItemViewHolder holder) {
        CallBack callBack = new CallBack() {

            @Override
            public void success(Object data) {
                //release progress bar, and set status to pending
                mUploading = false;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(LMS_UPLOADED_RECEIPT_SUCCESSFULLY_TOAST, getFeedOverrideTranslation()), Toast.LENGTH_SHORT).show();
                }
                if (holder != null) {
                    holder.mProgressBarLayout.setVisibility(View.GONE);
                    holder.mItemLayout.setVisibility(View.VISIBLE);
                    if (mPendingItem != null) {
                        mPendingItem.setStatus(CreditStatus.PENDING);
                        holder.mStatusIcon.setImageResource(R.drawable.pending);
                        Utils.Strings.setTranslatedString(holder.mActivityType,
                                getActivityTypeLMSKey("Receipt"), mController.getFeedOverrideTranslation());
                        displayPrice(mPendingItem, holder);
                        displayPoints(holder, getFeedOverrideTranslation(), mPendingItem.getPoints());
                    }
                }
                setRefreshable(true);
            }

            @Override
            public void fail(String status) {
                //set to failed status
                mUploading = false;
                if (holder != null){
                    holder.mProgressBarLayout.setVisibility(View.GONE);
                    holder.mItemLayout.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setImageResource(R.drawable.error);
                    Utils.Strings.setTranslatedString(holder.mActivityType,
                            getActivityTypeLMSKey("Receipt"), mController.getFeedOverrideTranslation());
                    if (mPendingItem != null){
                        mPendingItem.setStatus(CreditStatus.FAILED);
                    }
                }
                setRefreshable(true);
            }
        };
        return callBack;
    }

    @Override
    protected void buildActions(IPageEnvironment env) {
        // Nothing specific
    }

    /**
     * On tablets a call during an upload is ignored; on other devices it always goes ahead and
     * sets mUploading again.
     */
    private void uploadReceipt(final ItemViewHolder holder, final CallBack callback) {
        boolean isTablet = DeviceSettings.isTablet();
        if (!isTablet || !mUploading) {
            mUploading = true;
            Utils.Log.d(this.getClass().getName(), "upload receipt start");
            final ProgressBar progressBar = holder.mProgressBar;
            try {
                if (mPendingItem != null) {
                    LPReceiptDetails receiptDetails = mPendingItem.getReceiptDetails();

                    //retrieve info from the receipt details
                    if (receiptDetails != null) {
                        ArrayList<String> fileNames = receiptDetails.getFileNames();

                        if (fileNames != null) {
                            //get the proper files to upload
                            List<File> imageFiles = new ArrayList<File>();
                            // Paths whose file does not exist are logged and dropped; if none
                            // remain, nothing is sent.
                            for (int i = 0; i < fileNames.size(); i++) {
                                String path = fileNames.get(i);
                                File file = new File(path);
                                if (file.exists()) {
                                    imageFiles.add(file);
                                } else {
                                    Utils.Log.e(this.getClass().getName(), "Failed to upload file. file: " + path + " does not exist");
                                }
                            }
                            if (imageFiles.size() > 0) {
                                // The progress animation starts only when a request was sent; a
                                // false return means a stale receipt step was cleared instead.
                                boolean animate = uploadAquery(progressBar, imageFiles, receiptDetails.getAmount(), callback);
                                if (animate){
                                    // The animation runs on its own timer, apart from the network
                                    // result: its end marks the row pending, and a CallBack that
                                    // runs later can still replace that with the error state.
                                    startFakeProgressBarAnimation(progressBar, new OnProgressEndListener() {

                                        @Override
                                        public void onProgressEnd() {
                                            //release progress bar, and set status to pending
                                            if (holder != null){
                                                holder.mProgressBarLayout.setVisibility(View.GONE);
                                                holder.mItemLayout.setVisibility(View.VISIBLE);
                                                if (mPendingItem != null){
                                                    mPendingItem.setStatus(CreditStatus.PENDING);
                                                    holder.mStatusIcon.setImageResource(R.drawable.pending);
                                                    Utils.Strings.setTranslatedString(holder.mActivityType,
                                                            getActivityTypeLMSKey("Receipt"), mController.getFeedOverrideTranslation());
                                                    displayPrice(mPendingItem, holder);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Utils.Log.e(getClass().getName(), "Failed to upload files", e);
            }
        }
    }

    /**
     * Returns true when a request was sent. It first checks the shared LPReceiptUtil state (looked
     * up with a null id): MULTIPART_START with a stored image URL skips straight to the receipt
     * post, while RECEIPT_URL_START discards the queued receipt and sends nothing.
     */
    private boolean uploadAquery(final View progressBar, List<File> imageFiles, final double amount,
                                 final CallBack callback) {
        LPReceiptUtil queuedReceipt = LPReceiptUtil.getInstance(getActivity(), null);
        if (queuedReceipt != null) {
            LPReceiptUtil.UploadStep uploadStep = queuedReceipt.getUploadStep();
            String uploadImageUrl = queuedReceipt.getUploadImageUrl();
            if (LPReceiptUtil.UploadStep.MULTIPART_START.equals(uploadStep) && uploadImageUrl != null) {
                //case - the image is already uploaded, post only the receipt object
                upload(amount, callback, uploadImageUrl);
                return true;
            } else if (LPReceiptUtil.UploadStep.RECEIPT_URL_START.equals(uploadStep)) {
                //case - receipt post was already attempted, clean
                clearQueuedReceipt();
                setRefreshable(true);
                return false;
            }
        }
        String url = Injector.getInstance().inject(IServiceMap.class)
                .getServiceEntry("IMAGE_UPLOADER_MULTI_POST").getUrl();

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // Part names are "source" for the first file and then "source1", "source2", and so on, so
        // three files give source, source1 and source2; the LinkedHashMap keeps them in file
        // order.
        int i = 0;
        for (File imageFile : imageFiles) {
            String name = "source";
            if (i > 0) {
                name += i;
            }
            i++;
            params.put(name, imageFile);
        }

        AQuery aq = new AQuery(getActivity());

        //set queued receipt state
        setQueuedReceiptUploadStep(LPReceiptUtil.UploadStep.MULTIPART_START, null);

        // The progress bar is attached to the AQuery request as well as to the timed animation.
        aq.progress(progressBar).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A non-null JSON response moves on to the receipt post; a null one shows the
                // failure toast, clears the queue and reports failure.
                if (json != null) {
                    uploadReceiptImageUrl(amount, json, callback);
                }
                //alert the user about the upload receipt result
                else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(LMS_UPLOADED_RECEIPT_FAILED_TOAST, getFeedOverrideTranslation()), Toast.LENGTH_SHORT).show();
                    }
                    //clear the current queued receipt
                    clearQueuedReceipt();
                    callback.fail(null);
                }
            }
        });
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared receipt state so that a half-finished upload step is not picked up by
        // the next view.
        clearQueuedReceipt();
    }

    /**
     * Restarts the shared receipt list and detaches the details from the pending item, so a later
     * bind of that item finds nothing to upload.
     */
    public void clearQueuedReceipt() {
        LPReceiptUtil queuedReceipt = LPReceiptUtil.getInstance(getActivity(), null);
        queuedReceipt.restartReceiptList();
        if (mPendingItem != null) {
            mPendingItem.setReceiptDetails(null);
        }
    }

    /**
     * Stores the step and the image URL together; passing null for the URL clears any earlier one.
     */
    public void setQueuedReceiptUploadStep(LPReceiptUtil.UploadStep step, String imageUrl) {
        LPReceiptUtil queuedReceipt = LPReceiptUtil.getInstance(getActivity(), null);
        queuedReceipt.setUploadStep(step);
        queuedReceipt.setUploadImageUrl(imageUrl);
    }

    /**
     * Expects a response shaped like {"result":[{"imageUrl":X}]} and posts the receipt using the
     * first element's URL; a missing or empty array sends nothing.
     */
    private void uploadReceiptImageUrl(final double amount, JSONObject json, final CallBack callback) {
        JSONArray resultArr = json.optJSONArray("result");
        if (resultArr != null && resultArr.length() > 0) {
            String url = ParseUtils.getStringValueNotNull(resultArr.optJSONObject(0), "imageUrl");
            upload(amount, callback, url);
        }
    }

    /**
     * Second step: the access token goes into the service URL through UrlGenerator, and the JSON
     * body carries imageUrl and amount.
     */
    private void upload(final double amount, final CallBack callback, String url) {
        String accessToken = mController.getRegistrationDetails().getAccessToken();


        JSONObject urlParams = new JSONObject();
        try {
            // put with a non-null key and a String value does not throw, so the catch stays empty.
            urlParams.put("accessToken", accessToken);
        } catch (JSONException e) {
            //can't happen
        }

        String urlStr = Injector.getInstance().inject(IServiceMap.class)
                .getServiceEntry("LOYALTY_PROGRAM_RECEIPT_POST").getUrl();

        urlStr = UrlGenerator.getInstance().generateUrl(urlStr, urlParams);

        JSONObject params = new JSONObject();
        try {
            // putOpt leaves out a null URL; a NaN or infinite amount makes org.json throw, which
            // clears the queue and reports failure without sending.
            params.putOpt("imageUrl", url);
            params.putOpt("amount", amount);
        } catch (JSONException e) {
            clearQueuedReceipt();
            callback.fail(null);
            return;
        }
        AQuery aq = new AQuery(getActivity());
        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    // The "result" object of the response updates the pending item before success
                    // is reported.
                    if (mPendingItem != null) {
                        mPendingItem.convertReceiptUploadResponse(json.optJSONObject("result"));
                    }
                    callback.success(null);
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(LMS_UPLOADED_RECEIPT_FAILED_TOAST, getFeedOverrideTranslation()), Toast.LENGTH_SHORT).show();
                    }
                    callback.fail(null);
                }
                // Runs after either outcome, so the stored step never outlives a finished receipt
                // post.
                clearQueuedReceipt();
            }
        };

        ajaxCallback.header("Content-Type", "application/json");
        // Marks this step before posting, so a later uploadAquery finds RECEIPT_URL_START and
        // drops the receipt instead of posting it twice.
        setQueuedReceiptUploadStep(LPReceiptUtil.UploadStep.RECEIPT_URL_START, url);
        aq.post(urlStr, params, JSONObject.class, ajaxCallback);
    }

    private interface OnProgressEndListener {
        void onProgressEnd();
    }

    /**
     * Disables refresh and clicks, then animates the bar from 0 to its max of 1000 over 500ms
     * after a 500ms delay, so it ends about one second after starting. A sound plays when it
     * starts; refresh and clicks are turned back on by the upload CallBack, not here.
     */
    private void startFakeProgressBarAnimation(final ProgressBar progressBar,
                                               final OnProgressEndListener onProgressEndListener) {
        setRefreshable(false);
        progressBar.setMax(1000);
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, 1000);
        anim.setDuration(500);
        anim.setStartOffset(500);
        anim.setAnimationListener(new AnimationListenerWrapper() {

            @Override
            public void onAnimationStart(Animation animation) {
                MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.send_receipt);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onProgressEndListener != null) {
                    onProgressEndListener.onProgressEnd();
                }
            }
        });

        progressBar.startAnimation(anim);
    }


    /**
     * Pull-to-refresh is toggled only when the list view implements IPullToRefreshView;
     * mClickEnabled is updated even when the fragment has no view.
     */
    private void setRefreshable(boolean refreshable){
        View rootView = this.getView();
        if(rootView != null) {
            ViewGroup adapterView = (ViewGroup)rootView.findViewById(R.id.adapter_view);
            if (adapterView instanceof IPullToRefreshView){
                ((IPullToRefreshView)adapterView).setRefreshable(refreshable);
            }
        }
        mClickEnabled = refreshable;
    }

    public class BackgroundAsyncTask extends AsyncTask<Void, Integer, Void> {
        int mMyProgress = 0;

        private int mSleepTime = 1;

        ProgressBar mProgressBar;

        /**
         * Holds the bar that the task's UI-thread hooks update.
         */
        public BackgroundAsyncTask(ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so resetting the bar here is allowed.
            mProgressBar.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sets up an animator for the bar's "progress" property from 1 to 100 over 2500ms with
            // an accelerating curve; its listener plays the send sound at the start and, at the
            // end, calls the end listener and re-enables refresh.
            Animator counter = ObjectAnimator.ofInt(mProgressBar, "progress", 1, 100);
            counter.setDuration(2500);
            counter.setInterpolator(new AccelerateInterpolator());
            counter.addListener(new AnimatorListenerWrapper() {

                @Override
                public void onAnimationStart(Animator animation) {
                    MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.send_receipt);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnProgressEndListener != null) {
                        mOnProgressEndListener.onProgressEnd();
                    }
                    setRefreshable(true);
                }

            });
            return null;
        }

        /**
         * Checked for null before use in the animator's end handler.
         */
        private OnProgressEndListener mOnProgressEndListener;

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Takes the first published value as the new progress.
            mProgressBar.setProgress(progress[0]);
        }
    }

    /**
     * Views of one row, looked up once in processNewRowType; the item and progress layouts swap
     * visibility while an upload runs.
     */
    private static class ItemViewHolder {
        public TextView mAmount;
        public TextView mActivityType;
        public TextView mTimeAgo;
        public TextView mPoints;
        public TextView mPointsSign;
        public ImageView mStatusIcon;
        public View mDivider;
        public View mSmallDivider;
        public ViewGroup mPointsLayout;
        public ViewGroup mItemLayout;
        public ViewGroup mProgressBarLayout;
        public TextView mProgressBarTitle;
        public ProgressBar mProgressBar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen-view analytics event each time the fragment resumes.
        Utils.Usages.sendScreenAnalytics("frequentbuyer.myrewards_screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reports the back-click analytics event whenever the fragment detaches.
        Utils.Usages.sendAnalytics("frequentbuyer.myrewards.back_click", "frequentbuyer.myrewards", null, false);
    }

}
