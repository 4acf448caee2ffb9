/*
 * Renders the bottom bar of the ordering screens and drives a two-step external checkout.
 * buildLayout inflates an LTR or RTL footer, setFragmentType picks which sections and translated
 * button label to show, and setOrder keeps the order that every analytics method and the payment
 * request read. startPayPalBuyProcess posts the order to a token service and, once both a cart
 * token and an order number come back, calls startPayPalBuyCIMPProcess. That method registers this
 * view as the "ordering" ECommerceManager implementer and opens an internal browser. The browser's
 * result reaches sendInternalMessage, which reports to the stored callback and unregisters the
 * view.
 */
package com.zalnovio.app.pages.ordering;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ECommerceManager.ECommerceImplementer lets ECommerceManager hand the browser's
 * result URL back to sendInternalMessage while this view is registered.
 */
public class OrderingFooterLayout extends RelativeLayout implements ECommerceManager.ECommerceImplementer {

    /**
     * Computed per instance from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    private static final String DATA_KEY = "data";

    public static final String ORDER_NUMBER_KEY = "orderNumber";
    private static final String TOKEN_KEY = "token";

    /**
     * Translation keys; each is resolved through the Utils.Strings translation helpers, never
     * shown as raw text.
     */
    private static final String LMS_ADD_KEY = "{$OrderingAddOption}";
    private static final String LMS_ORDER_NOW = "{$OrderingOrderTotal}";
    private static final String LMS_CHECKOUT = "{$OrderingCheckout}";
    private static final String LMS_SEND_MY_ORDER = "{$OrderingSendMyOrder}";
    private static final String LMS_CHECKOUT_WITH = "{$OrderingCheckoutWith}";
    private static final String LMS_NEXT = "{$OrderingNext}";
    private static final String LMS_DONE = "{$OrderingFooterDone}";
    private static final String LMS_PLEASE_WAIT = "{$OrderingPleaseWait}";

    /**
     * Keys read from the "data" object of the token response, together with ORDER_NUMBER_KEY.
     */
    private static final String CART_TOKEN_KEY = "cartToken";
    private static final String APP_VERSION_KEY = "appVersion";
    private static final String DEVICE_TYPE_KEY = "deviceType";


    /**
     * Service-map key whose URL template startPayPalBuyCIMPProcess fills to build the browser
     * link.
     */
    public static final String ORDERING_CHECKOUT_BUYNOW_EXTERNAL = "ORDERING_CHECKOUT_BUYNOW_EXTERNAL";

    /**
     * Service id passed to executeService to request the cart token and order number.
     */
    private static final String ORDERING_CHECKOUT_ORDER_TOKEN = "ORDERING_CHECKOUT_ORDER_TOKEN";

    /**
     * Stays MAIN until setFragmentType runs; sendUsage branches on it.
     */
    private IOrderingController.FragmentType mType = IOrderingController.FragmentType.MAIN;

    /**
     * Set only by setOrder; sendUsage, the analytics helpers and startPayPalBuyProcess dereference
     * it, so setOrder must run before them.
     */
    private Order mOrder;
    /**
     * Callback from the most recent buy call, kept so sendInternalMessage can report the browser
     * result to it.
     */
    private CallBack mPayPalCallback;
    /**
     * Order number from the token response; sendInternalMessage returns it inside the success
     * result.
     */
    private String mPayPalOrderNumber;

    /**
     * Null whenever no dialog is showing; dismissProgressDialog resets it to null.
     */
    private ProgressDialog mPleaseWaitProgressDlg = null;


    /**
     * All constructors call buildLayout, so the child views the setters look up exist as soon as
     * the view is constructed.
     */
    public OrderingFooterLayout(Context context) {
        super(context);
        buildLayout();
    }

    public OrderingFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public OrderingFooterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout();
    }

    /**
     * Hides all four sections first and then shows only those for the new type, so no section from
     * the previous type stays visible. For example, ITEM_DETAILS shows the basic payment layout
     * and the per-item price, while the footer price layout stays hidden.
     */
    public void setFragmentType(IOrderingController.FragmentType type) {

        View basicPaymentLayout = findViewById(R.id.basic_payment_layout);
        View paypalLayout = findViewById(R.id.paypal_button_layout);
        View priceLayout = findViewById(R.id.footer_price_layout);
        View addItemPriceView = findViewById(R.id.add_item_price);

        priceLayout.setVisibility(View.GONE);
        addItemPriceView.setVisibility(View.GONE);

        basicPaymentLayout.setVisibility(View.GONE);
        paypalLayout.setVisibility(View.GONE);
        switch (type) {
            // Listed first but still taken only when no other case matches, so it covers MAIN and
            // any type without its own case.
            default:
                setButtonText(LMS_ORDER_NOW);
                basicPaymentLayout.setVisibility(View.VISIBLE);
                priceLayout.setVisibility(View.VISIBLE);
                break;
            case ITEM_DETAILS:
                setButtonText(LMS_ADD_KEY);
                addItemPriceView.setVisibility(View.VISIBLE);
                basicPaymentLayout.setVisibility(View.VISIBLE);
                break;
            case ORDER:
                setButtonText(LMS_CHECKOUT);
                basicPaymentLayout.setVisibility(View.VISIBLE);
                break;
            // Shows only the alternative button layout with its "checkout with" label; footer_text
            // is not changed here.
            case PAYPAL:

                TextView checkoutWithTextView = (TextView)findViewById(R.id.checkout_with_text);
                Utils.Strings.setTranslatedString(checkoutWithTextView, LMS_CHECKOUT_WITH, null);

                paypalLayout.setVisibility(View.VISIBLE);
                break;
            case CREDIT_CARD_INFORMATION:
                setButtonText(LMS_SEND_MY_ORDER);
                basicPaymentLayout.setVisibility(View.VISIBLE);
                break;
            case DELIVERY_DETAILS:
                setButtonText(LMS_NEXT);
                basicPaymentLayout.setVisibility(View.VISIBLE);
                break;
            case DELIVERY_DETAILS_ACTIVITY:
                setButtonText(LMS_DONE);
                basicPaymentLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Stored after the views are updated; sendUsage reads it later.
        mType = type;
    }

    /**
     * A zero or NaN price leaves the previous text untouched rather than clearing it. For example,
     * 12.5 with "$" shows "$" followed by ILocalization's formatting of 12.5f. The value is
     * narrowed to float before formatting.
     */
    public void setItemTotalPriceValue(double price, String currencySign) {
        String priceStr = "";
        TextView priceTextView = (TextView) findViewById(R.id.add_item_price);
        if (price != 0 && !Double.isNaN(price)) {
            priceStr = currencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)price);
            Utils.Strings.setTextToTextView(priceStr, priceTextView);
        }
    }

    /**
     * Sends one record for DELIVERY_DETAILS, ORDER and MAIN and nothing for any other type; the
     * ORDER branch passes -1, so no provider error is recorded.
     */
    public void sendUsage() {
        if (mType == IOrderingController.FragmentType.DELIVERY_DETAILS) {
            sendClickUsage(8);
        } else if (mType == IOrderingController.FragmentType.ORDER) {
            sendPaymentCheckoutUsage(0, -1, 4);
        } else if (mType == IOrderingController.FragmentType.MAIN) {
            sendClickUsage(7);
        }
    }

    /**
     * In the layout editor (isInEditMode) the Injector lookup is skipped and the LTR footer is
     * used.
     */
    private void buildLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        int layoutId;

        if (isInEditMode()) {
            layoutId = R.layout.ordering_footer;
        } else {
            boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
            layoutId = isRtl ?  R.layout.ordering_footer_rtl : R.layout.ordering_footer;
        }

        // Inflates into this view, so the layout's views become children that the findViewById
        // calls elsewhere can find.
        inflater.inflate(layoutId, this);
        // The initial label matches MAIN, the default mType.
        setButtonText(LMS_ORDER_NOW);
    }

    private void setButtonText(String key) {
        TextView footerTextView = (TextView) findViewById(R.id.footer_text);
        Utils.Strings.setTranslatedString(footerTextView, key, null);
    }

    /**
     * Applies the state to the layout and to footer_text; the null check lets this run on a layout
     * without footer_text.
     */
    public void setFooterEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
        TextView footerTextView = (TextView) findViewById(R.id.footer_text);
        if ( footerTextView != null ) {
            footerTextView.setEnabled(isEnabled);
        }
    }

    /**
     * Stores the order, then updates the footer total unless the price is zero or NaN, in which
     * case the last shown total stays. A newly added item plays the pulse animation once.
     */
    public void setOrder(Order order) {
        mOrder = order;
        double price = order.getPrice();
        String sign = order.getCurrencySign();
        String priceStr = "";
        TextView priceTextView = (TextView) findViewById(R.id.footer_price);
        if (price != 0 && !Double.isNaN(price)) {
            // The total is narrowed to float and formatted with the grouped pattern passed here,
            // in place of the single-argument format that setItemTotalPriceValue uses.
            priceStr = sign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)price, "###,###,###,###,###.##");
            Utils.Strings.setTextToTextView(priceStr, priceTextView);
        }
        if (order.isNewItemAdded()) {
            View footerPriceLayout = findViewById(R.id.footer_price_layout);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
            footerPriceLayout.startAnimation(animation);
            // Clearing the flag stops the pulse from replaying when the same order is set again.
            order.setNewItemAdded(false);
        }
    }

    /**
     * The callback is stored even when feedData or callBack is null, but in that case no request
     * is sent. The request body comes from getPaymentPostParams with no token, and postParams
     * carries the app id, version, device type and, when present, the provider JSON. FORCE_NETWORK
     * is passed as the exec type.
     */
    public void startPayPalBuyProcess(final IOrderingPageData.IOrderingFeedData feedData, final CallBack callBack
            , final String menuItemId, PersonalDetails personalDetails) {
        mPayPalCallback = callBack;
        if (feedData != null && callBack != null) {
            try {

                // The dialog is dismissed in the success callback, the fail callback and the catch
                // block, so every exit from this step closes it.
                startProgressDialog();

                JSONObject postParams = new JSONObject();

                postParams.put("globalAppId", AppEngine.getInstance().getAppId());
                postParams.put(APP_VERSION_KEY, AppEngine.getInstance().getAppVersion());
                postParams.put(DEVICE_TYPE_KEY, DeviceSettings.getDeviceType());
                OrderingPaymentProvider paymentProvider = feedData.getPaypalPaymentProvider();
                if ( paymentProvider != null ) {
                    JSONObject providerObj = paymentProvider.getJson();
                    if ( providerObj != null ) {
                        postParams.put("provider", providerObj);
                    }
                }

                Map<String, String> headers = new ArrayMap<String, String>();
                headers.put("Content-Type", "application/json");

                IServices services = Injector.getInstance().inject(IServices.class);
                services.executeService(ORDERING_CHECKOUT_ORDER_TOKEN,
                        postParams,
                        new CallBack<JSONObject>() {
                            @Override
                            public void success(JSONObject object) {
                                dismissProgressDialog();
                                // Stays empty when the response has no "data" object, which makes
                                // the blank check below fail the callback.
                                String orderToken = "";

                                JSONObject dataJson = object.optJSONObject(DATA_KEY);
                                if ( dataJson != null ) {
                                    orderToken = ParseUtils.getStringValueNotNull(dataJson, CART_TOKEN_KEY, null);
                                    mPayPalOrderNumber = ParseUtils.getStringValueNotNull(dataJson, ORDER_NUMBER_KEY, null);
                                }

                                // Both values are required: the token fills the browser URL and
                                // the order number is returned on success.
                                if (Utils.Strings.isBlankString(orderToken) || Utils.Strings.isBlankString(mPayPalOrderNumber)) {
                                    callBack.fail("token for pay pal payment order is empty");
                                } else {
                                    // Chains into the browser step with the same callback, which
                                    // then receives the final result.
                                    startPayPalBuyCIMPProcess(feedData, callBack, orderToken);
                                }
                            }

                            @Override
                            public void fail(String errorMessage) {
                                dismissProgressDialog();
                                callBack.fail("Failed to get token for pay pal payment order");
                            }
                        },
                        getPaymentPostParams( null, menuItemId, mOrder, personalDetails),
                        IServices.ExecType.FORCE_NETWORK,
                        null,
                        headers);

            } catch (Exception e) {
                // Any exception while building or sending, such as JSONException or
                // UnsupportedEncodingException from getPaymentPostParams, fails the callback after
                // closing the dialog.
                dismissProgressDialog();
                Utils.Log.e(TAG, "Ordering paypal payment error, startBuyProcess", e);
                callBack.fail("Ordering paypal payment error, startBuyProcess");
            }
        }
    }

    /**
     * Builds {"order": {...}} and returns it as a UTF-8 StringEntity in a map under "%entity".
     * org.json putOpt skips null values, so missing personal details or comments are simply
     * omitted. The token entry is added only when token is not blank; startPayPalBuyProcess passes
     * null, so that request never includes it.
     */
    @NonNull
    public HashMap<String, Object> getPaymentPostParams(String token, String itemId, Order order,  PersonalDetails personalDetails) throws JSONException, UnsupportedEncodingException {

        JSONObject data = new JSONObject();
        JSONArray items = order.convertOrderToJSONArray();

        JSONObject personalDetailsObj = new JSONObject();


        personalDetailsObj.putOpt("fullName", personalDetails.getFullName());
        personalDetailsObj.putOpt("phoneNumber", personalDetails.getPhoneNumber());
        personalDetailsObj.putOpt("email", personalDetails.getEmail());

        // Address fields are sent only for delivery orders; take-away orders carry just name,
        // phone and email.
        if ( !order.isTakeAway() ) {
            personalDetailsObj.putOpt("address1", personalDetails.getAddress1());
            personalDetailsObj.putOpt("address2", personalDetails.getAddress2());
            personalDetailsObj.putOpt("city", personalDetails.getCity());
            personalDetailsObj.putOpt("state", personalDetails.getState());
            personalDetailsObj.putOpt("zipCode", personalDetails.getZipCode());
        }


        data.putOpt("menuItemId", itemId);
        data.putOpt("items", items);
        data.putOpt("totalPrice", order.getTotalPrice());

        data.putOpt("personalDetails", personalDetailsObj);
        if (!Utils.Strings.isBlankString(token)) {
            data.putOpt("stripeToken", token);
        }
        data.putOpt("comments", order.getComments());
        data.putOpt("tip", order.getTip());
        // isPickup mirrors the same isTakeAway flag that decided whether the address was included.
        data.putOpt("isPickup", order.isTakeAway());

        JSONObject buyObj = new JSONObject();
        buyObj.putOpt("order", data);

        // The explicit UTF-8 charset is why this method declares UnsupportedEncodingException.
        StringEntity entity = new StringEntity(buyObj.toString(),"UTF-8");
        HashMap<String,Object> params = new HashMap<>();
        params.put("%entity",entity);
        return params;
    }

    /**
     * Registers this view under "ordering" before opening the browser, so the result URL can be
     * delivered to sendInternalMessage. The URL is generated from the
     * ORDERING_CHECKOUT_BUYNOW_EXTERNAL entry with token, provider and purchaseParams
     * placeholders. The browser opens only when the feed has a provider with JSON. Exceptions here
     * are only logged.
     */
    public void startPayPalBuyCIMPProcess(IOrderingPageData.IOrderingFeedData feedData, CallBack callBack, String token) {
        mPayPalCallback = callBack;
        if (feedData != null) {
            try {

                startProgressDialog();

                ECommerceManager.getInstance().setImplementer("ordering", this);

                //set parameters
                IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
                IServiceMap.IServiceMapEntry entry = serviceMap.getServiceEntry(ORDERING_CHECKOUT_BUYNOW_EXTERNAL);

                JSONObject placeHoldersObject = new JSONObject();
                placeHoldersObject.put(TOKEN_KEY, token);

                OrderingPaymentProvider paymentProvider = feedData.getPaypalPaymentProvider();
                if ( paymentProvider != null ) {
                    JSONObject providerObj = paymentProvider.getJson();
                    if ( providerObj != null ) {
                        placeHoldersObject.put("provider", providerObj);

                        JSONObject resultParamsObject = new JSONObject();
                        // Adds the success and failure return URLs that the browser page uses to
                        // report back.
                        addResultParams(resultParamsObject);
                        placeHoldersObject.put("purchaseParams", resultParamsObject);

                        //generate cimp openBrowser link
                        String cimpLink = UrlGenerator.getInstance().generateUrl(entry.getUrl(), placeHoldersObject);

                        Utils.Navigation.openInternalBrowser(getContext(), cimpLink, true, null, feedData.getId());

                        // Checkout usage with status 0 and payment type 1 after the browser opens;
                        // the global record below adds no payment sum.
                        sendPaymentCheckoutUsage(0, -1, 1);

                        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
                        AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder();
                        analytics.addGlobalAnalyticsRecord(builder.category(0)
                                .action(17)
                                .status(0)
                                .paymentType(1)
                                .itemId(mOrder.getSessionId())
                                .providerType(mOrder.getPaymentProviderType())
                                .providerId(mOrder.getPaymentProviderId()).build());

                    }
                }
            } catch (Exception e) {
                Utils.Log.e(TAG, "Ordering paypal payment error, startBuyProcess", e);
            }
        }
    }

    private void addResultParams(JSONObject resultParamsObject) {
        try {
            Uri.Builder builderSuccess = new Uri.Builder();
            builderSuccess.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", "ordering").appendQueryParameter("result", "success");

            Uri.Builder builderFail = new Uri.Builder();
            builderFail.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", "ordering").appendQueryParameter("result", "fail");

            resultParamsObject.put("successUrl", builderSuccess.build().toString());
            resultParamsObject.put("failureUrl", builderFail.build().toString());
        } catch (JSONException e) {
            Utils.Log.e(TAG, "Ordering paypal payment error, addResultParams", e);
        }
    }

    /**
     * Always reports itself as active while registered.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Parses the message as a URI. result "success" passes {"data":{"orderNumber":...}} to the
     * callback, and any other value calls fail(null). Any exception, including a missing result
     * parameter, also calls fail(null) and returns false. The finally block clears the "ordering"
     * implementer whatever the outcome.
     */
    @Override
    public boolean sendInternalMessage(String message) {
        boolean isSucceeded = true;
        try {
            Uri uri = Uri.parse(message);
            String result = uri.getQueryParameter("result");
            Utils.Log.d(TAG, "sendInternalMessage with order number: " + mPayPalOrderNumber);
            if (result.equals("success")) {
                // org.json parses this unquoted key leniently, giving an object with an empty
                // "data" object.
                JSONObject successResult = new JSONObject("{data: {}}");
                JSONObject data = successResult.optJSONObject("data");
                // putOpt skips a null order number, so in that case "data" stays empty.
                data.putOpt("orderNumber", mPayPalOrderNumber);

                if (mPayPalCallback != null) {
                    mPayPalCallback.success(successResult);
                }

                sendPaymentCheckoutUsage(1, -1, 1);
            } else {
                if (mPayPalCallback != null) {
                    mPayPalCallback.fail(null);
                }

                sendPaymentCheckoutUsage(2, -1, 1);
            }
        } catch (Exception e) {
            Utils.Log.e(TAG, "Ordering paypal payment error, sendInternalMessage", e);
            isSucceeded = false;
            if (mPayPalCallback != null) {
                mPayPalCallback.fail(null);
            }
        } finally {
            ECommerceManager.getInstance().setImplementer("ordering", null);
        }

        return isSucceeded;
    }

    /**
     * Sends the descriptor as the scheme type string with the order's session id, so mOrder must
     * be set.
     */
    private void sendClickUsage(int descriptor) {
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder();
        analytics.addGlobalAnalyticsRecord(builder.category(0).action(21).schemeType(String.valueOf(descriptor)).sessionId(mOrder.getSessionId()).build());
    }

    /**
     * A providerError of -1 or less leaves that field out; every caller in this class passes -1.
     */
    public void sendPaymentCheckoutUsage(int status, int providerError, int paymentType) {
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder();
        builder = builder.category(0)
                .action(17)
                .status(status)
                .paymentType(paymentType)
                .paymentSum(mOrder.getTotalPrice())
                .itemId(mOrder.getSessionId())
                .providerType(mOrder.getPaymentProviderType())
                .providerId(mOrder.getPaymentProviderId());

        if (providerError > -1) {
            builder = builder.providerError(providerError);
        }

        analytics.addGlobalAnalyticsRecord(builder.build());
    }

    /**
     * Creates a new cancelable dialog with the translated "please wait" text; the back button can
     * close it.
     */
    public void startProgressDialog(){
        mPleaseWaitProgressDlg = new ProgressDialog(getContext());
        String pleaseWaitStr = Utils.Strings.getTranslatedText(LMS_PLEASE_WAIT, null, null);
        mPleaseWaitProgressDlg.setMessage(pleaseWaitStr);
        mPleaseWaitProgressDlg.setCancelable(true);
        mPleaseWaitProgressDlg.show();
    }

    /**
     * The null check and reset make repeated calls harmless, as happens when fail paths dismiss
     * twice.
     */
    public void dismissProgressDialog(){
        if (mPleaseWaitProgressDlg != null){
            mPleaseWaitProgressDlg.dismiss();
            mPleaseWaitProgressDlg = null;
        }
    }

}
