/*
 * Displays the saved shopping cart as a list of store feed items, keeps it in step with a file
 * stored under the page id, and runs checkout. Whenever the feed loads, the data handler reads the
 * saved cart entries and matches them to feed items by id. It copies each entry's variant,
 * quantity and options onto its feed item, then reorders the cart list to follow the feed's sorted
 * order, so a row position indexes both the feed and mCartArray. Row clicks, swipe-to-delete and
 * move-to-wishlist change mCartArray, write it back to the file and call refreshData. The buy
 * button fetches a token, opens a checkout URL in the internal browser, and registers this
 * fragment so sendInternalMessage receives the result.
 */
package com.zalnovio.app.pages.store;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.FileManager;
import com.zalnovio.app.Utils.Usages;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreBaseFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreItemVariant;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.EllipsizingTextView;
import com.daimajia.swipe.SwipeLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class StoreCartListFragment.
 */
public class StoreCartListFragment extends BaseListFragment<IStoreFeedData, IStoreFeedItemData> implements ECommerceManager.ECommerceImplementer {

    /** The Constant KEY_APP_VERSION. */
    private static final String KEY_APP_VERSION = "appVersion";

    /** The Constant KEY_DEVICE_TYPE. */
    private static final String KEY_DEVICE_TYPE = "deviceType";

    /** The Constant KEY_GLOBAL_APP_ID. */
    private static final String KEY_GLOBAL_APP_ID = "globalAppId";

    /** The Constant KEY_TOKEN. */
    private static final String KEY_TOKEN = "token";

    /** The Constant KEY_ID. */
    private static final String KEY_ID = "id";

    /** The Constant KEY_META. */
    private static final String KEY_META = "meta";

    /** The Constant KEY_QUANTITY. */
    private static final String KEY_QUANTITY = "quantity";

    /** The Constant KEY_ITEMS. */
    private static final String KEY_ITEMS = "items";

    /** The Constant KEY_CATALOG_ID. */
    private static final String KEY_CATALOG_ID = "catalogId";

    /** The Constant PROVIDER_ID_KEY. */
    private static final String PROVIDER_ID_KEY = "providerId";

    /** The Constant PROVIDER_KEY. */
    private static final String PROVIDER_KEY = "provider";

    /** The Constant KEY_PROVIDER. */
    private static final String KEY_PROVIDER = "provider";

    /** The Constant KEY_PROVIDER_ID. */
    private static final String KEY_PROVIDER_ID = "providerId";

    /** The Constant PURCHASE_PARAMS_KEY. */
    private static final String PURCHASE_PARAMS_KEY = "purchaseParams";

    /** The Constant SUCCESS_URL_KEY. */
    private static final String SUCCESS_URL_KEY = "successUrl";

    /** The Constant FAIL_URL_KEY. */
    private static final String FAIL_URL_KEY = "failureUrl";

    /** The Constant CART_RESPONDER. */
    private static final String CART_RESPONDER = "cart";

    /** The Constant SUCCESS_KEY. */
    private static final String SUCCESS_KEY = "success";

    /** The Constant FAIL_KEY. */
    private static final String FAIL_KEY = "fail";

    /** The Constant TYPE_KEY. */
    private static final String TYPE_KEY = "type";

    /** The Constant PAYPAL_PROVIDER_TYPE. */
    private static final int PAYPAL_PROVIDER_TYPE = 0;

    /** The Constant KEY_DATA. */
    private static final String KEY_DATA = "data";

    /** The Constant STORE_CHECKOUT_CART. */
    private static final String STORE_CHECKOUT_CART = "STORE_CHECKOUT_CART";

    /** The Constant STORE_CHECKOUT_CART_TOKEN_POST. */
    private static final String STORE_CHECKOUT_CART_TOKEN_POST = "STORE_CHECKOUT_CART_TOKEN_POST";

    /** The Constant LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK. */
    private static final String LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK = "{$StoreCartItemOutOfStock}";

    /** The Constant LMS_KEY_STORE_QUANTITY. */
    private static final String LMS_KEY_STORE_QUANTITY = "{$StoreQuantity}";

    /** The Constant LMS_KEY_STORE_CHECKOUT_FAIL. */
    private static final String LMS_KEY_STORE_CHECKOUT_FAIL = "{$StoreCheckoutFail}";

    /** The Constant LMS_KEY_STORE_CART_SHIPPING. */
    private static final String LMS_KEY_STORE_CART_SHIPPING = "{$StoreCartShipping}";

    /** The Constant LMS_KEY_STORE_CART_TAX. */
    private static final String LMS_KEY_STORE_CART_TAX = "{$StoreCartTax}";

    /** The Constant LMS_KEY_STORE_CART_SUBTOTAL. */
    private static final String LMS_KEY_STORE_CART_SUBTOTAL = "{$StoreCartSubtotal}";

    /** The Constant LMS_STORE_BUY_NOW_WITH_KEY. */
    private static final String LMS_STORE_BUY_NOW_WITH_KEY = "{$StoreBuyNowWith}";

    /** The Constant LMS_STORE_BUY_NOW_KEY. */
    private static final String LMS_STORE_BUY_NOW_KEY = "{$CollectionsBuyNow}";

    /** The Constant LMS_KEY_STORE_CART_TOTAL. */
    private static final String LMS_KEY_STORE_CART_TOTAL = "{$StoreCartTotal}";

    /** The Constant LMS_KEY_STORE_CART_IS_EMPTY. */
    private static final String LMS_KEY_STORE_CART_IS_EMPTY = "{$StoreCartIsEmpty}";

    /** The Constant LMS_KEY_PLEASE_WAIT. */
    private static final String LMS_KEY_PLEASE_WAIT = "{$StoreCartCheckoutPleaseWait}";

    /** The Constant TAG_BUY_NOW_PAYPAL. */
    private static String TAG_BUY_NOW_PAYPAL = "clr_donation_btn_bg round_edges_4_4_4_4";

    /** The Constant TAG_BUY_NOW. */
    private static String TAG_BUY_NOW = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";

    /** The Constant TAG_BUY_NOW_PAYPAL_TEXT. */
    private static String TAG_BUY_NOW_PAYPAL_TEXT = "clr_donation_btn_hdlTxt";

    /** The Constant TAG_BUY_NOW_TEXT. */
    private static String TAG_BUY_NOW_TEXT = "clr_contTypeA_actBtn_hdlTxt";

    /** The m wishlist action. */
    private Action mWishlistAction;

    /** The m buy button. */
    private LinearLayout mBuyButton;

    /** The m paypal image. */
    private ImageView mPaypalImage;

    /** The m buy now text. */
    private TextView mBuyNowText;

    /**
     * Shown in place of the buy button when no payment provider JSON was supplied, so the footer
     * keeps its spacing.
     */
    private View mBuyNowPadding;

    /** The m footer. */
    private LinearLayout mFooter;

    /**
     * The m is taxable.
     */
    private boolean mTaxable = true;

    /** The m items total. */
    private TextView mItemsTotal;

    /** The m items shipping. */
    private TextView mItemsShipping;

    /** The m items tax. */
    private TextView mItemsTax;

    /** The m total. */
    private TextView mTotal;

    /** The m list footer. */
    private View mListFooter;

    /** The m need to open success fragment. */
    private boolean mNeedToOpenSuccessFragment = false;

    /** The m resumed. */
    private boolean mResumed = false;

    /** The m page id. */
    private String mPageId;

    /** The m items total value. */
    private double mItemsTotalValue = 0;

    /** The m shipping value. */
    private double mShippingValue = 0;

    /** The m tax value. */
    private double mTaxValue = 0;

    /** The m cart array. */
    private ArrayList<ICartItem> mCartArray;

    /** The m submit report dlg. */
    private ProgressDialog mSubmitReportDlg;

    /** The m first time resume. */
    private boolean mFirstTimeResume = true;

    /** The m context. */
    private final Context mContext;

    /** The m payment provider json. */
    private final JSONObject mPaymentProviderJson;

    /** The m collection id. */
    private final String mCollectionId;

    /** The m currency sign. */
    private final String mCurrencySign;

    /**
     * Stores the page id (also the key of the cart file), collection id, provider JSON and
     * currency sign for later use. A null provider hides the buy button in populateBuyNowButton. A
     * false taxable flag hides the subtotal/tax/shipping footer in onCreateView.
     */
    public StoreCartListFragment(StoreController controller, String pageId, FragmentActivity activity, String collectionId,
            JSONObject paymentProviderJson, String currencySign, boolean taxable) {
        super(controller);
        mPageId = pageId;
        mContext = activity;
        mCollectionId = collectionId;
        mPaymentProviderJson = paymentProviderJson;
        mCurrencySign = currencySign;
        mTaxable = taxable;

    }

    /**
     * Ignores the requested navigation resource id and passes 5 to the base implementation in
     * every case.
     */
    @Override
    public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int navigationResId) {
        return super.getFeedNavigation(5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the cart list from the file keyed by mPageId and casts it to an ArrayList of cart
        // items; handleData and onResume reload it from the same file, so the file stays the
        // source the list is rebuilt from.
        mCartArray = (ArrayList<ICartItem>) FileManager.getObjectFromFile(mPageId, mContext);

    }

    /**
     * Gets the controller.
     * 
     * @return the controller
     */
    private IStoreController getController() {
        // Casts the generic base controller to the store controller interface; the controller
        // passed to the constructor must implement it or every caller of this method throws.
        return (IStoreController) mController;
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        // Builds the wishlist navigation action; pressing it opens the wishlist feed with the same
        // provider JSON and currency sign this cart uses.
        mWishlistAction = new Action.Builder().setActionResponder(new ActionResponder() {

            @Override
            public void onActionPressed(Action action) {
                getController().openWishlistFeed(getActivity(), mPaymentProviderJson, mCurrencySign);

            }
        }).setActionTitle("wishlist", getFeedOverrideTranslation()).setActionId(17).setActionIcon(R.drawable.wishlist_navigation_bar)
                .setActionPriority(1).build();
        pageEnvironment.addAction(mWishlistAction);
        // Refreshes the wishlist badge right after the action is added, so the count appears on
        // first display.
        getController().updateWishlistBadge(pageEnvironment, getActivity());
    }

    @Override
    protected int getStubId() {
        // Right-to-left locales get a mirrored stub layout; getLayoutRes and the row layouts make
        // the same choice.
        return mIsRTL ? R.layout.cart_feed_display_list_rtl : R.layout.cart_feed_display_list;
    }

    @Override
    public boolean isRefreshable() {
        // No pull-to-refresh; the list is reloaded through refreshData(false) after each cart edit
        // and on later resumes instead.
        return false;
    }

    @Override
    public void onItemClicked(int pageId, AdapterView<?> parent, View view, final int position, long id) {

        // The position indexes the active feed, and handleData orders mCartArray the same way, so
        // the dialog callback below can use the same position on mCartArray.
        final IStoreFeedItemData realObject = mController.getActiveFeed().getFeedItem(position);

        IStoreItemVariant selectedQuantity = realObject.getSelectedVariantObject();

        // optionSelect stays null unless the item has an option selection and the selected variant
        // (or the plain item when no variant is chosen) has inventory status 0 and non-zero stock.
        // For example, a variant with status 0 and stock 3 gets its options preselected in the
        // dialog, while stock 0 leaves the dialog with none.
        int[] optionSelect = null;
        if (selectedQuantity == null) {
            if (realObject.getOptionSelection() != null && (realObject.getInventoryStatus() == 0 && realObject.getInventoryStock() != 0)) {
                optionSelect = getOptionSelect(realObject.getOptionSelection());
            }
        } else {
            if (realObject.getOptionSelection() != null && (selectedQuantity.getInventoryStatus() == 0 && selectedQuantity.getInventoryStock() != 0)) {
                optionSelect = getOptionSelect(realObject.getOptionSelection());
            }
        }

        // The dialog starts at the item's current quantity; its positive button applies the chosen
        // variant and quantity to the cart entry, and its negative button removes the entry.
        VerificationDialog dialog = new VerificationDialog(getActivity(), R.style.verificationDialogStyle, realObject, optionSelect,
                getFeedOverrideTranslation(), realObject.getSelectedQuantity(), mPaymentProviderJson, VerificationDialog.VerificationDialogType.CartItem, mCurrencySign,
                new VerificationDialog.VerificationButtonsListener() {

                    @Override
                    public void OnPositiveButtonClicked(IStoreItemVariant buyableItem, int quantity) {
                        boolean isVariant = false;
                        // The cart entry at the clicked position is updated in place; its quantity
                        // is set before any merge below, so a merge adds the new quantity, not the
                        // old one.
                        ICartItem item = mCartArray.get(position);
                        item.setQuantity(quantity);

                        //Set first to support simple items
                        String oldItemId = realObject.getId();
                        // Both ids start as the product id, so a simple item with no variant
                        // reports the same id as old and new in the usage call.
                        String newItemId  = realObject.getId();

                        if (buyableItem != null) {
                            oldItemId = item.getId();
                            newItemId  = buyableItem.getId();

                            // Choosing a different variant first looks for another cart entry that
                            // already holds that variant. If found, the quantity is merged into it
                            // and the edited entry is dropped. Example: entry A (variant v1, qty
                            // 2) and entry B (variant v2, qty 1); switching A to v2 leaves only B
                            // with qty 3.
                            if (!realObject.getSelectedVariant().equals(buyableItem.getId())) {
                                for (ICartItem catalogItemArray : mCartArray) {
                                    if (!Utils.Strings.isBlankString(catalogItemArray.getVariantId())) {
                                        if (catalogItemArray.getVariantId().equals(buyableItem.getId())) {
                                            catalogItemArray.setQuantity(catalogItemArray.getQuantity() + item.getQuantity());
                                            mCartArray.remove(item);
                                            isVariant = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // When no merge took place, the entry is rewritten in place with the
                            // new variant's id, label text, meta, name, options, image, price,
                            // shipping and tax.
                            if (!isVariant) {
                                String buildVariantText = getController().buildVariantText(buyableItem, realObject);
                                item.setVariantId(buyableItem.getId());
                                item.setVariants(buildVariantText);
                                item.setVariantMeta(buyableItem.getMeta().toString());
                                item.setName(buyableItem.getName());
                                item.setOptionSelection(buyableItem.getOptionSelect());

                                // The variant's own thumbnail wins; a blank one falls back to the
                                // product thumbnail.
                                if (!Utils.Strings.isBlankString(buyableItem.getThumbnailImage())) {
                                    item.setImageUrl(buyableItem.getThumbnailImage());
                                } else {
                                    item.setImageUrl(realObject.getThumbnailImage());
                                }
                                
                                item.setPrice(buyableItem.getPriceValue());
                                // A fixed shipping price is stored as is; otherwise it is a
                                // percentage of the price, e.g. shipping 10 on a price of 50
                                // stores 5.
                                if (buyableItem.isShippingPriceFixed()) {
                                    item.setShipping(buyableItem.getShippingPrice());
                                } else {
                                    item.setShipping(buyableItem.getShippingPrice() * buyableItem.getPriceValue() / 100);
                                }
                                // Tax follows the same rule: a percentage tax of 8 on a price of
                                // 50 stores 4.
                                if (buyableItem.isTaxPriceFixed()) {
                                    item.setTax(buyableItem.getTaxPrice());
                                } else {
                                    item.setTax(buyableItem.getTaxPrice() * buyableItem.getPriceValue() / 100);
                                }
                            }

                            // The buy button is enabled only while the controller reports at least
                            // one in-stock entry in the updated list.
                            if (!getController().hasStockItems(mCartArray)) {
                                mBuyButton.setEnabled(false);
                            } else {
                                mBuyButton.setEnabled(true);
                            }

                        }

                        // The file must be written before refreshData, because handleData rebuilds
                        // mCartArray from this file on reload.
                        FileManager.saveObjectToFile(mPageId, mCartArray, getActivity());

                        refreshData(false);

                        // Reports the edit with the cart id and the new and old item ids computed
                        // above.
                        Usages.sendCartInteractionUsage(3, getController().getCartId(mPageId), mPageId, newItemId, oldItemId, false, false,
                                1);
                    }

                    @Override
                    public void OnNegativeButtonClicked(IStoreItemVariant buyableItem, int quantity) {

                        // The dialog's negative button removes the entry at the position captured
                        // when the dialog opened.
                        deleteCartItem(position);

                    }
                });
        dialog.show();

    }

    /**
     * Delete cart item.
     * 
     * @param position the position
     */
    private void deleteCartItem(int position) {
        // The id is read before removal, because the usage report at the end still needs it.
        String itemId = mCartArray.get(position).getId();
        mCartArray.remove(position);

        // Removing the last entry deletes the file instead of saving an empty list, and hides the
        // footer here. handleData does nothing for an empty cart, so it would not hide the footer
        // itself.
        if (mCartArray.size() == 0) {
            FileManager.deleteObjectFile(mPageId, mContext);
            mListFooter.setVisibility(View.INVISIBLE);
            refreshData(false);
        } else {
            FileManager.saveObjectToFile(mPageId, mCartArray, getActivity());
            refreshData(false);
        }

        // Updates the wishlist badge through the injected page environment, since this method also
        // runs from the move-to-wishlist button.
        getController().updateWishlistBadge(Injector.getInstance().inject(IPageEnvironment.class), getActivity());

        // mCartArray.isEmpty() is checked after the removal, so it tells the report whether this
        // deletion emptied the cart.
        Usages.sendCartInteractionUsage(2, getController().getCartId(mPageId), mPageId, itemId, null, false, mCartArray.isEmpty(), 2);
    }

    /**
     * Gets the option select.
     * 
     * @param optionSelect the option select
     * @return the option select
     */
    private int[] getOptionSelect(List<Integer> optionSelect) {
        // Copies the boxed list into a primitive array of the same length; an empty list gives a
        // zero-length array. Callers check the list for null before calling.
        int[] retValOptionSelectArray = null;
        retValOptionSelectArray = new int[optionSelect.size()];
        for (int i = 0; i < optionSelect.size(); i++) {
            retValOptionSelectArray[i] = optionSelect.get(i);
        }

        return retValOptionSelectArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the list view; the footer and total views are then looked up
        // from it and kept in fields for populateTotals.
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        mListFooter = v.findViewById(R.id.list_footer);
        // The totals footer stays hidden until handleData finds a non-empty cart.
        mListFooter.setVisibility(View.GONE);
        mItemsTotal = (TextView) v.findViewById(R.id.cart_items_total);
        mItemsShipping = (TextView) v.findViewById(R.id.cart_items_shipping);
        mFooter = (LinearLayout) v.findViewById(R.id.cart_list_footer_layout);
        mItemsTax = (TextView) v.findViewById(R.id.cart_items_tax);
        mTotal = (TextView) v.findViewById(R.id.cart_total);
        TextView totalTitle = (TextView) v.findViewById(R.id.cart_total_title);
        TextView itemTotalTitle = (TextView) v.findViewById(R.id.item_total_title);
        TextView itemTaxTitle = (TextView) v.findViewById(R.id.item_tax_title);
        TextView itemShippingTitle = (TextView) v.findViewById(R.id.item_shipping_title);
        View totalPadding = v.findViewById(R.id.total_padding);

        // A non-taxable store hides the subtotal/tax/shipping breakdown and shows a padding view
        // in its place; the grand total stays visible.
        if (!mTaxable) {
            mFooter.setVisibility(View.GONE);
            totalPadding.setVisibility(View.VISIBLE);
        }

        // The row titles come from localization keys, resolved through the page's override
        // translation.
        Utils.Strings.setTranslatedString(totalTitle, LMS_KEY_STORE_CART_TOTAL, getFeedOverrideTranslation());
        Utils.Strings.setTranslatedString(itemTotalTitle, LMS_KEY_STORE_CART_SUBTOTAL, getFeedOverrideTranslation());
        Utils.Strings.setTranslatedString(itemTaxTitle, LMS_KEY_STORE_CART_TAX, getFeedOverrideTranslation());
        Utils.Strings.setTranslatedString(itemShippingTitle, LMS_KEY_STORE_CART_SHIPPING, getFeedOverrideTranslation());

        mPaypalImage = (ImageView) v.findViewById(R.id.store_item_details_paypal_icon);
        mBuyNowText = (TextView) v.findViewById(R.id.store_item_details_buynow_text);
        mBuyButton = (LinearLayout) v.findViewById(R.id.buy_button_layout);
        mBuyNowPadding = v.findViewById(R.id.buy_now_padding);
        // Buy click: shows the wait dialog, then POSTs to the token service. The app id, version
        // and device type from getParams are sent as parameters, and the cart JSON from postParams
        // is sent as the body.
        mBuyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	try{
	                startProgressDialog();
	                Map<String, String> headers = new ArrayMap<String, String>();
	                // The body is a JSON string entity, so the request declares a JSON content
	                // type.
	                headers.put("Content-Type", "application/json");
	
	                Injector
	                    .getInstance()
	                    .inject(IServices.class)
	                    .executeService(STORE_CHECKOUT_CART_TOKEN_POST, getParams(), new CallBack<JSONObject>() {
	
	                        @Override
	                        public void success(JSONObject json) {
	                            // The wait dialog is dismissed before either branch, so it closes
	                            // whether or not a token came back.
	                            dismissProgressDialog();
	                            String token = "";
	
	                            // The token is read from the "data" object. A missing data object
	                            // or a blank token leads to the same checkout-failed toast as a
	                            // service failure.
	                            JSONObject dataJson = json.optJSONObject(KEY_DATA);
	                            if (dataJson != null) {
	                                token = ParseUtils.getStringValueNotNull(dataJson, KEY_TOKEN, null);
	                            }
	                            if (!Utils.Strings.isBlankString(token)) {
	                                // A non-blank token moves on to building the checkout URL and
	                                // opening the browser.
	                                startBuyProcess(token);
	                            } else {
	                                String key = Utils.Strings.getTranslatedText(LMS_KEY_STORE_CHECKOUT_FAIL, getFeedOverrideTranslation(), null);
	                                Toast.makeText(mContext, key, Toast.LENGTH_LONG).show();
	                                Utils.Log.e(getClass().getSimpleName(), "onCreateView - onClick - success - token is empty");
	                            }
	                        }
	
	                        @Override
	                        public void fail(String data) {
	                            // A service failure shows the translated checkout-failed message
	                            // and logs the returned data.
	                            dismissProgressDialog();
	                            String key = Utils.Strings.getTranslatedText(LMS_KEY_STORE_CHECKOUT_FAIL, getFeedOverrideTranslation(), null);
	                            Toast.makeText(mContext, key, Toast.LENGTH_LONG).show();
	                            
	                            Utils.Log.e(getClass().getSimpleName(), "onCreateView - onClick - fail - " + data);
	                        }
	                    }, postParams(), IServices.ExecType.FORCE_NETWORK, null, headers);
            	}catch (Exception e) {
				}
            }
        });
        // Marks the active feed as the cart feed before the totals are computed from it and the
        // buy button is labelled.
        getController().setFeedAsCart(mController.getActiveFeed());
        populateTotals();
        populateBuyNowButton();

        // With no click listener and the touch listener below consuming every event, taps on the
        // footer never reach the list rows underneath.
        mFooter.setOnClickListener(null);
        // Swallow touches so they don't reach the list behind the footer
        mFooter.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        // Colors are applied to the whole inflated view, and then separately to the footer.
        LayoutApplier.getInstance().applyColors(v);

        LayoutApplier.getInstance().applyColors(mFooter);

        return v;
    }

    /**
     * Empty-cart view: shows the cart-empty title and image, hides the description, and offers a
     * keep-shopping control.
     */
    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        View noItemsView = inflater.inflate(R.layout.store_no_items, parent, false);
        ImageView noDataImage = (ImageView) noItemsView.findViewById(R.id.no_items_image);
        TextView noDataTitle = (TextView) noItemsView.findViewById(R.id.no_items_title);
        TextView noDataDesc = (TextView) noItemsView.findViewById(R.id.no_items_description);

        FrameLayout keepShoppingLayout = (FrameLayout) noItemsView.findViewById(R.id.keep_shopping_layout);
        keepShoppingLayout.setVisibility(View.VISIBLE);

        keepShoppingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Keep shopping pops the fragment back stack, returning to the screen that opened
                // the cart.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        StoreUtils.setTranslatedString(noDataTitle, LMS_KEY_STORE_CART_IS_EMPTY, getFeedOverrideTranslation());
        noDataDesc.setVisibility(View.GONE);

        int resId = R.drawable.cart_empty;

        ImageLoader.getInstance().loadImage(noDataImage, resId);

        LayoutApplier.getInstance().applyColors(noItemsView);
        return noItemsView;

    }

    /**
     * Populate buy now button.
     */
    private void populateBuyNowButton() {
        // Without a provider JSON there is no way to check out, so the button is hidden and
        // padding takes its space.
        if (mPaymentProviderJson == null) {
            mBuyButton.setVisibility(View.GONE);
            mBuyNowPadding.setVisibility(View.VISIBLE);
        } else {
            // optInt returns 0 when "type" is absent, so a provider JSON with no type takes this
            // branch too. This branch shows the provider icon and the "buy now with" text.
            if (mPaymentProviderJson.optInt(TYPE_KEY) == PAYPAL_PROVIDER_TYPE) {
                StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_WITH_KEY, getFeedOverrideTranslation());
                // Tags are set here, before onCreateView calls LayoutApplier.applyColors on the
                // view tree.
                mBuyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT);
                mPaypalImage.setVisibility(View.VISIBLE);
                mBuyButton.setTag(TAG_BUY_NOW_PAYPAL);
            } else {
                // Any other provider type gets the plain buy-now label, hides the provider icon
                // and uses the plain button tags.
                StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_KEY, getFeedOverrideTranslation());
                mBuyNowText.setTag(TAG_BUY_NOW_TEXT);
                mPaypalImage.setVisibility(View.GONE);
                mBuyButton.setTag(TAG_BUY_NOW);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return mIsRTL ? R.layout.cart_list_view_rtl : R.layout.cart_list_view;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // One row type, 0, mapped to its left-to-right and right-to-left layouts; getRowType
        // returns 0 for every row.
        SparseArray<Pair<Integer, Integer>> retVal = new SparseArray<Pair<Integer, Integer>>();

        retVal.put(0, new Pair<Integer, Integer>(R.layout.store_cart_item, R.layout.store_cart_item_rtl));

        return retVal;
    }

    @Override
    public int getRowType(IStoreFeedItemData object, int rowNum) {
        return 0;
    }

    @Override
    public void processNewRowType(View newView, int type) {
        // Caches the row's child views in a holder under VIEW_HOLDER_TAG, so bindRow can skip
        // findViewById on recycled rows.
        CartViewHolder holder = new CartViewHolder();
        holder.itemName = (EllipsizingTextView) newView.findViewById(R.id.catalog_name);
        holder.itemImage = (ImageView) newView.findViewById(R.id.catalog_item_image);
        holder.itemDefaultImage = (ImageView) newView.findViewById(R.id.catalog_item_default_image);
        holder.itemPrice = (TextView) newView.findViewById(R.id.catalog_item_price);
        holder.quantity = (TextView) newView.findViewById(R.id.catalog_item_qty);
        holder.cartVariants = (TextView) newView.findViewById(R.id.catalog_item_variants);
        holder.outOfStockLayout = (LinearLayout) newView.findViewById(R.id.cart_item_out_of_stock_layout);
        holder.outOfStockText = (TextView) newView.findViewById(R.id.cart_item_out_of_stock_text);

        newView.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View view, int type, IStoreFeedItemData data, final int position, ViewGroup parent) {
        // The row data is taken from the active feed at this position rather than from the data
        // argument; the click handlers below use the same position.
        CartViewHolder holder = (CartViewHolder) view.getTag(VIEW_HOLDER_TAG);
        final IStoreFeedItemData realObject = mController.getActiveFeed().getFeedItem(position);

        String itemName = null;
        String itemImage = null;
        double itemPrice = 0;
        int itemStatus = 0;
        int inventoryStock = 0;
        String buildVariantText = null;

        
    	// The swipe row reveals the bottom wrapper (delete and wishlist) from the right edge in
    	// right-to-left layouts and from the left edge otherwise. This setup runs on every bind.
    	final ViewGroup itemRootLayout = (ViewGroup) view.findViewById(R.id.cart_item_root_layout);
        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.cart_item_swipe_layout);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        if (mIsRTL) {
        	swipeLayout.setLeftSwipeEnabled(true);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));
        } else {
            swipeLayout.setRightSwipeEnabled(true);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        }
        
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            
            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }
            
            @Override
            public void onStartOpen(SwipeLayout layout) {
                
            }
            
            @Override
            public void onStartClose(SwipeLayout layout) {
                
            }
            
            @Override
            public void onOpen(SwipeLayout layout) {
                // Block touches on the row while the swipe menu is open
				itemRootLayout.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						return true;
					}
				});
            }
            
            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                
            }
            
            @Override
            public void onClose(SwipeLayout layout) {
            	// Closing the swipe menu removes the blocking listener, so row taps work again.
            	itemRootLayout.setOnTouchListener(null);
                
            }
        });
        // Delete uses the position captured at bind time, which matches mCartArray because
        // handleData orders it like the feed.
        ViewGroup deleteLayout = (ViewGroup) view.findViewById(R.id.delete_layout);
        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                deleteCartItem(position);
            }
        });

        IStoreItemVariant selectedVariant = realObject.getSelectedVariantObject();
        
        ViewGroup addToWishlistLayout = (ViewGroup) view.findViewById(R.id.add_to_wishlist_layout);
        addToWishlistLayout.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				// Whether the wishlist was empty is read before the item is saved, so the usage
				// report can tell that this item started the wishlist.
				boolean wasEmptyList = getController().getWishlistSize(getActivity()) == 0;
				
				// The item is fetched again at click time from the active feed at the bound
				// position.
				final IStoreFeedItemData realObject = ((IStoreFeedData) mController.getActiveFeed()).getFeedItem(position);
				
					// Saves the item's id and meta to the wishlist, then removes it from the cart.
					// deleteCartItem also updates the wishlist badge and saves or deletes the cart
					// file.
					getController().saveWishlistItem(realObject.getId(), realObject.getMeta().toString(), getActivity());
					deleteCartItem(position);
				
				Utils.Usages.sendListInteractionUsage(1, realObject.getId(), getController().getWishlistUuid(((IStoreFeedData) mController.getActiveFeed()).getCollectionId()), 0, 2,
						0, getController().getCartId(mPageId), wasEmptyList, false);
			}
		});

        // With no feed item at this position, none of the row's fields are updated.
        if (realObject != null) {

            // Variant values override the product's only when present: a blank name or image, or a
            // price of 0, falls back to the product. A variant priced 0 on a product priced 20
            // shows 20.
            if (selectedVariant != null) {

                if (Utils.Strings.isBlankString(selectedVariant.getName())) {
                    itemName = realObject.getName();
                } else {
                    itemName = selectedVariant.getName();
                }

                if (selectedVariant.getPriceValue() != 0) {
                    itemPrice = selectedVariant.getPriceValue();
                } else {
                    itemPrice = realObject.getPriceValue();
                }

                if (Utils.Strings.isBlankString(selectedVariant.getThumbnailImage())) {
                    itemImage = realObject.getThumbnailImage();
                } else {
                    itemImage = selectedVariant.getThumbnailImage();
                }

                buildVariantText = getController().buildVariantText(selectedVariant, realObject);
                itemStatus = selectedVariant.getInventoryStatus();
                inventoryStock = selectedVariant.getInventoryStock();

            } else {
                itemName = realObject.getName();
                itemImage = realObject.getThumbnailImage();
                itemPrice = realObject.getPriceValue();
                itemStatus = realObject.getInventoryStatus();
                inventoryStock = realObject.getInventoryStock();
            }

            holder.itemName.setText(itemName);
            // Price is the currency sign followed by the localized number; the double is cast to
            // float for formatting.
            holder.itemPrice.setText(mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float) itemPrice));

            // A blank image URL shows the default placeholder and hides the remote image view.
            if (Utils.Strings.isBlankString(itemImage)) {
                holder.itemDefaultImage.setVisibility(View.VISIBLE);
                holder.itemImage.setVisibility(View.GONE);
            } else {
                holder.itemDefaultImage.setVisibility(View.GONE);
                holder.itemImage.setVisibility(View.VISIBLE);

                ImageView imageView = (ImageView) view.findViewById(R.id.catalog_item_image);
                // The loaded bitmap is set on the view the loader passes back to the callback.
                ImageLoader.getInstance().loadImage(imageView, itemImage, new ImageLoaderCallbackWrapper() {
                    @Override
                    public void success(String url, ImageView view, Bitmap bitmap, int position) {

                        view.setImageBitmap(bitmap);
                    }
                });
            }

            holder.itemName.setText(itemName);

            // The quantity label is the translated quantity word, a space, then the selected
            // quantity, e.g. "Qty 2".
            holder.quantity.setText(Utils.Strings.getTranslatedText(LMS_KEY_STORE_QUANTITY, getFeedOverrideTranslation(), null) + " "
                    + String.valueOf(realObject.getSelectedQuantity()));

            // The variant label row is hidden when the controller builds no text for the
            // selection.
            if (Utils.Strings.isBlankString(buildVariantText)) {
                holder.cartVariants.setVisibility(View.GONE);
            } else {
                holder.cartVariants.setVisibility(View.VISIBLE);
                holder.cartVariants.setText(buildVariantText);
            }
            // A negative stock means unlimited inventory
            if (itemStatus != 0 || inventoryStock >= 0 && inventoryStock < realObject.getSelectedQuantity()) {
                // Example: status 0, stock 2 and selected quantity 3 counts as out of stock;
                // status 0 and stock -1 never does, whatever the quantity. Out-of-stock rows are
                // dimmed, show the label and hide the price.
                holder.itemImage.setAlpha(0.5f);
                holder.outOfStockLayout.setVisibility(View.VISIBLE);
                Utils.Strings.setTranslatedString(holder.outOfStockText, LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK, getFeedOverrideTranslation());
                holder.itemPrice.setVisibility(View.GONE);
            } else {
                // In-stock rows reset alpha and visibility explicitly, because recycled views may
                // still carry the out-of-stock state.
                holder.itemImage.setAlpha(1f);
                holder.outOfStockLayout.setVisibility(View.GONE);
                holder.itemPrice.setVisibility(View.VISIBLE);
            }

            LayoutApplier.getInstance().applyColors(view);

        }
    }

    /**
     * Populate totals.
     */
    private void populateTotals() {
        // Totals are reset on each call, so repeated calls from handleData and onCreateView do not
        // add up.
        mItemsTotalValue = 0;
        mShippingValue = 0;
        mTaxValue = 0;

        for (int i = 0; i < mController.getActiveFeed().getFeedItemsCount(); i++) {

            IStoreFeedItemData feedItem = mController.getActiveFeed().getFeedItem(i);

            // When a variant is selected, its price, shipping and tax are used in place of the
            // product's.
            IStoreItemVariant selectedVariant = feedItem.getSelectedVariantObject();
            IStoreBaseFeedItemData dataItem = feedItem;

            if (selectedVariant != null) {
                dataItem = selectedVariant;
            }

            // Only items whose feed item reports in stock are counted. Out-of-stock entries add
            // nothing to any total and are also left out of the checkout body.
            if (feedItem.isInStock()) {
                double tax;
                double shipping;

                // Shipping and tax are per unit: a fixed amount, or a percentage of the unit
                // price. Example: price 40, non-fixed shipping 5, quantity 3 gives subtotal 120
                // and shipping 2 × 3 = 6.
                if (dataItem.isShippingPriceFixed()) {
                    shipping = dataItem.getShippingPrice();
                } else {
                    shipping = (dataItem.getShippingPrice() * dataItem.getPriceValue()) / 100;
                }

                if (dataItem.isTaxPriceFixed()) {
                    tax = dataItem.getTaxPrice();
                } else {
                    tax = (dataItem.getTaxPrice() * dataItem.getPriceValue()) / 100;
                }

                mItemsTotalValue += dataItem.getPriceValue() * feedItem.getSelectedQuantity();
                mShippingValue += feedItem.getSelectedQuantity() * shipping;
                mTaxValue += feedItem.getSelectedQuantity() * tax;
            }
        }

        // Grouped thousands with exactly two decimals; each total is cast to float before
        // formatting.
        String formatPattern = "###,###,###,###,##0.00";
        // Each total view is null-checked, so nothing is written to a view that has not been
        // looked up yet.
        if (mItemsTotal != null) {
            mItemsTotal.setText(mCurrencySign
                    + Injector.getInstance().inject(ILocalization.class).formatNumber((float) mItemsTotalValue, formatPattern));
        }
        if (mItemsShipping != null) {
            mItemsShipping.setText(mCurrencySign
                    + Injector.getInstance().inject(ILocalization.class).formatNumber((float) mShippingValue, formatPattern));
        }
        if (mItemsTax != null) {
            mItemsTax.setText(mCurrencySign
                    + Injector.getInstance().inject(ILocalization.class).formatNumber((float) mTaxValue, formatPattern));
        }
        if (mTotal != null) {
            // The grand total is the sum of subtotal, shipping and tax, even when the breakdown
            // footer is hidden for non-taxable stores.
            mTotal.setText(mCurrencySign
                    + Injector.getInstance().inject(ILocalization.class)
                            .formatNumber((float) (mItemsTotalValue + mShippingValue + mTaxValue), formatPattern));
        }

    }

    /**
     * Post params.
     * 
     * @return the post entities map
     */
    private Map<String, Object> postParams() {
        // Builds the checkout body: an items array of in-stock entries (id, quantity, and meta
        // when present), plus the provider JSON and the catalog id. The JSON text is wrapped as a
        // UTF-8 string entity under the "%entity" key.
        JSONObject json = new JSONObject();
        JSONArray items = new JSONArray();
        Map<String, Object> entities = new ArrayMap<String, Object>();

        try {
            ICartItem catalogItem;
            IStoreFeedItemData parseFeed;
            for (int i = 0; i < mCartArray.size(); i++) {
                catalogItem = mCartArray.get(i);

                // Cart index i is paired with feed index i; handleData keeps both lists in the
                // same order, and the feed must hold at least as many items as the cart.
                parseFeed = mController.getActiveFeed().getFeedItem(i);
                if (parseFeed.isInStock()) {
                    JSONObject item = new JSONObject();
                    item.put(KEY_ID, catalogItem.getId());

                    // Meta is sent only for entries that carry variant meta; simple items send
                    // just id and quantity.
                    if (catalogItem.getVariantMeta() != null) {
                        item.put(KEY_META, catalogItem.getVariantMeta());
                    }
                    item.put(KEY_QUANTITY, catalogItem.getQuantity());
                    items.put(item);
                }
            }
            json.put(KEY_ITEMS, items);
            json.put(KEY_PROVIDER, mPaymentProviderJson);

            json.put(KEY_CATALOG_ID, mCollectionId);

            // The empty entity is kept only if building the UTF-8 string entity throws.
            HttpEntity postEntity = new BasicHttpEntity();
            try {
                postEntity = new StringEntity(json.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            entities.put("%entity", postEntity);

        } catch (JSONException e) {
            // On a JSON error the returned map lacks the entity.
            Utils.Log.e("StoreCartListFragment", "postParams", e);
        }

        return entities;
    }

    /**
     * Gets the params.
     * 
     * @return the params
     */
    private JSONObject getParams() {
        // Identifies the app and device for the token request: global app id, app version and
        // device type.
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_GLOBAL_APP_ID, AppEngine.getInstance().getAppId());
            json.put(KEY_APP_VERSION, AppEngine.getInstance().getAppVersion());
            json.put(KEY_DEVICE_TYPE, DeviceSettings.getDeviceType());
        } catch (JSONException e) {
            Utils.Log.e("StoreCartListFragment", "getParams", e);
        }

        return json;
    }

    @Override
    public boolean isActive() {
        // Always reports active, so the e-commerce manager can deliver results to this fragment.
        return true;
    }

    /**
     * Start buy process.
     * 
     * @param token the token
     */
    private void startBuyProcess(String token) {
        try {
            // Registering under the "cart" key before the browser opens lets the result message
            // reach sendInternalMessage; the registration is cleared there in a finally block.
            ECommerceManager.getInstance().setImplementer(CART_RESPONDER, this);
            // The checkout URL template comes from the service map and is filled with the token,
            // the provider JSON, and the success and failure return URLs.
            IServiceMap.IServiceMapEntry smEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(STORE_CHECKOUT_CART);
            JSONObject urlTemplateParams = new JSONObject();
            urlTemplateParams.put(KEY_TOKEN, token);
            urlTemplateParams.put(KEY_PROVIDER, mPaymentProviderJson);
            JSONObject purchaseParams = new JSONObject();
            addResultParams(purchaseParams);
            urlTemplateParams.put(PURCHASE_PARAMS_KEY, purchaseParams);
            String url = UrlGenerator.getInstance().generateUrl(smEntry.getUrl(), urlTemplateParams);

            // Opens the generated URL in the in-app browser, tagged with the current cart id.
            Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, getController().getCartId(mPageId));
            // Logs the checkout start with the cart id and the provider's type and id; any
            // exception in these steps is logged and checkout does not open.
            Injector
                .getInstance()
                .inject(IAnalytics.class)
                .addGlobalAnalyticsRecord(
                        new AnalyticsBuilderObject.Builder().category(0).action(17).status(0)
                                .paymentType(3).itemId(getController().getCartId(mPageId)).providerType(mPaymentProviderJson.optInt(TYPE_KEY))
                                .providerId(mPaymentProviderJson.optString(PROVIDER_ID_KEY)).build());

        } catch (Exception e) {
            Utils.Log.e("StoreCartListFragment", "startBuyProcess", e);
        }

    }

    /**
     * Adds the result params.
     * 
     * @param purchaseParams the purchase params
     */
    private void addResultParams(JSONObject purchaseParams) {
        try {
            // The success and failure URIs share a scheme, authority and key_name=cart, and differ
            // only in the result query parameter, which sendInternalMessage reads.
            Uri.Builder success = new Uri.Builder();
            success.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", CART_RESPONDER)
                    .appendQueryParameter("result", SUCCESS_KEY);

            Uri.Builder fail = new Uri.Builder();
            fail.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", CART_RESPONDER)
                    .appendQueryParameter("result", FAIL_KEY);

            purchaseParams.put(SUCCESS_URL_KEY, success.build().toString());
            purchaseParams.put(FAIL_URL_KEY, fail.build().toString());
        } catch (JSONException e) {
            Utils.Log.e("StoreCartListFragment", "addResultParams", e);
        }
    }

    @Override
    public boolean sendInternalMessage(String message) {
        try {
            // The result parameter picks the branch; any value other than success, including fail,
            // only records the outcome. A message with no result parameter makes equals throw, and
            // the catch logs it and returns false.
            Uri uri = Uri.parse(message);
            String result = uri.getQueryParameter("result");
            if (result.equals(SUCCESS_KEY)) {
                if (mResumed) {
                    // If the fragment is on screen, the success page opens at once with the first
                    // feed item; otherwise the flag defers it to onResume.
                    getController().openCartSuccessFragment(mController.getActiveFeed().getFeedItem(0), getActivity());
                } else {
                    mNeedToOpenSuccessFragment = true;
                }
                // A new cart id is generated before the cart is emptied, so the success record
                // below carries the new id, not the one used at checkout start.
                getController().generateCartId(mPageId);
                getController().emptyCart(mPageId, mContext);
                Injector
                    .getInstance()
                    .inject(IAnalytics.class)
                    .addGlobalAnalyticsRecord(
                            new AnalyticsBuilderObject.Builder().category(0).action(17).status(1)
                                    .paymentType(3).itemId(getController().getCartId(mPageId)).providerType(mPaymentProviderJson.optInt(TYPE_KEY))
                                    .providerId(mPaymentProviderJson.optString(PROVIDER_ID_KEY)).build());
            } else {
                Injector
                    .getInstance()
                    .inject(IAnalytics.class)
                    .addGlobalAnalyticsRecord(
                            new AnalyticsBuilderObject.Builder().category(0).action(17).status(2)
                                    .paymentType(3).itemId(getController().getCartId(mPageId)).providerType(mPaymentProviderJson.optInt(TYPE_KEY))
                                    .providerId(mPaymentProviderJson.optString(PROVIDER_ID_KEY)).build());

            }

        } catch (Exception e) {

            Utils.Log.e("StoreCartListFragment", "sendInternalMessage", e);
            return false;
        } finally {
            // Runs in every case, so after one result this fragment no longer receives checkout
            // messages until startBuyProcess registers it again.
            ECommerceManager.getInstance().setImplementer(CART_RESPONDER, null);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the shared e-commerce manager on each resume.
        ECommerceManager.getInstance().refresh();

        if (mNeedToOpenSuccessFragment) {
            // A deferred success uses the first feed item and copies the collection id from the
            // first cart entry. mCartArray still holds the pre-checkout contents here, because it
            // is reloaded from the possibly emptied file only at the end of this method.
            IStoreFeedItemData feedItem = mController.getActiveFeed().getFeedItem(0);
            feedItem.setCollectionId(mCartArray.get(0).getCollectionId());
            getController().openCartSuccessFragment(mController.getActiveFeed().getFeedItem(0), getActivity());
            mNeedToOpenSuccessFragment = false;
        } else if (!mFirstTimeResume) {
            refreshData(false);
        }
        mResumed = true;
        mFirstTimeResume = false;
        // Reloads the cart list from the file last, after any deferred success has used the old
        // list.
        mCartArray = (ArrayList<ICartItem>) FileManager.getObjectFromFile(mPageId, mContext);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, a success message sets the deferred flag instead of opening the success
        // page.
        mResumed = false;
    }

    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<IStoreFeedData> getDataHandler() {

        return new AdapterController.AdapterDataSource.OnDataCompletionHandler<IStoreFeedData>() {

            @Override
            public void handleData(BaseAdapter adapter, IStoreFeedData data) {
                // Each feed load re-reads the cart from its file; a null or empty cart leaves the
                // adapter, totals and footer untouched.
                mCartArray = (ArrayList<ICartItem>) FileManager.getObjectFromFile(mPageId, mContext);

                if (mCartArray != null && mCartArray.size() != 0) {

                    IStoreFeedItemData parseFeed;
                    ArrayList<ICartItem> newCatalogItemArray = new ArrayList<ICartItem>();
                    // Each cart entry is matched at most once, and each feed item takes the first
                    // unmatched entry with the same id. So two feed items sharing an id can take
                    // two entries with different variants. Entries with no matching feed item are
                    // dropped. Example: cart [A, B, C] with feed [C, A] keeps A and C and drops B.
                    ArrayList<ICartItem> unmatchedItems = new ArrayList<ICartItem>(mCartArray);
                    // Keys are compared by reference, so distinct feed items that share an id stay
                    // separate keys.
                    Map<IStoreFeedItemData, ICartItem> feedCartItems = new IdentityHashMap<IStoreFeedItemData, ICartItem>();

                    for (int i = 0; i < data.getFeedItemsCount(); i++) {
                        parseFeed = data.getFeedItem(i);
                        Iterator<ICartItem> iterator = unmatchedItems.iterator();
                        while (iterator.hasNext()) {
                            ICartItem catalogItemArray = iterator.next();

                            if (parseFeed.getId().equals(catalogItemArray.getId())) {

                                parseFeed.setSelectedVariant(catalogItemArray.getVariantId());
                                parseFeed.setSelectedQuantity(catalogItemArray.getQuantity());
                                parseFeed.setOptionSelection(catalogItemArray.getOptionSelection());
                                feedCartItems.put(parseFeed, catalogItemArray);
                                iterator.remove();
                                break;
                            }

                        }
                    }
                    // Matching is done in the feed's current order, then the feed is re-sorted and
                    // the cart list is rebuilt from the sorted order below.
                    data.refreshFeedSorting();
                    // the cart follows the feed's (sorted) order, so that row positions index it
                    for (int i = 0; i < data.getFeedItemsCount(); i++) {
                        if (feedCartItems.containsKey(data.getFeedItem(i))) {
                            newCatalogItemArray.add(feedCartItems.get(data.getFeedItem(i)));
                        }
                    }
                    // The rebuilt list replaces mCartArray before the adapter redraws, so
                    // bind-time positions index the new order.
                    mCartArray = newCatalogItemArray;
                    adapter.notifyDataSetChanged();
                    populateTotals();

                    // Saving the rebuilt list also removes dropped entries from the file.
                    FileManager.saveObjectToFile(mPageId, newCatalogItemArray, getActivity());

                    // The buy button follows stock: disabled when no entry is in stock, enabled
                    // otherwise.
                    if (mBuyButton != null) {
                        if (!getController().hasStockItems(mCartArray)) {
                            mBuyButton.setEnabled(false);
                        } else {
                            mBuyButton.setEnabled(true);
                        }
                    }

                    // The totals footer becomes visible once a non-empty cart has been matched.
                    if (mCartArray != null && mListFooter != null && mCartArray.size() != 0) {
                        mListFooter.setVisibility(View.VISIBLE);
                    }

                    if (!getController().hasStockItems(mCartArray)) {
                        mBuyButton.setEnabled(false);
                    }
                }

            }
        };
    }

    /**
     * Start progress dialog.
     */
    private void startProgressDialog() {
        // A new dialog is created on each call; it is cancelable, so the user can close it while
        // the token request runs.
        mSubmitReportDlg = new ProgressDialog(getActivity());
        String msg = Utils.Strings.getTranslatedText(LMS_KEY_PLEASE_WAIT, getFeedOverrideTranslation(), null);
        mSubmitReportDlg.setMessage(msg);

        mSubmitReportDlg.setCancelable(true);
        mSubmitReportDlg.show();
    }

    /**
     * Dismiss progress dialog.
     */
    private void dismissProgressDialog() {
        // Clears the field after dismissing, so a second call does nothing.
        if (mSubmitReportDlg != null) {
            mSubmitReportDlg.dismiss();
            mSubmitReportDlg = null;
        }

    }

    /**
     * The Class CartViewHolder.
     */
    private static class CartViewHolder {

        /** The item name. */
        EllipsizingTextView itemName;

        /** The quantity. */
        TextView quantity;

        /** The item price. */
        TextView itemPrice;

        /** The item image. */
        ImageView itemImage;

        /** The out of stock layout. */
        LinearLayout outOfStockLayout;

        /** The out of stock text. */
        TextView outOfStockText;

        /** The cart variants. */
        TextView cartVariants;

        /** The item default image. */
        ImageView itemDefaultImage;
    }
}
