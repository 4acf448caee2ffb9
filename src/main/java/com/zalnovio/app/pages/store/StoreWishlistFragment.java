/*
 * Shows a store page's wishlist as a list of swipeable rows built from the active feed, and keeps
 * the wishlist entries in a file named after the page id. A swipe reveals a delete area. The cart
 * icon opens a verification dialog that either moves the item into the cart or starts an immediate
 * purchase in the internal browser. For a purchase the fragment registers itself with
 * ECommerceManager, and the result returns through sendInternalMessage. That method opens the
 * success page at once if the fragment is resumed, or sets a flag that onResume acts on. The data
 * handler reconciles the stored entries with the feed on every load and writes them back.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.EllipsizingTextView;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the generic list fragment to store feed types and also acts as the ECommerceManager
 * implementer that receives checkout results. Purchase state lives in mCurrentEntry, mEntry and
 * mQuantity, and resume state in mResumed and mNeedToOpenSuccessFragment.
 */
public class StoreWishlistFragment extends BaseListFragment<IStorePageData.IStoreFeedData, IStorePageData.IStoreFeedItemData> implements ECommerceManager.ECommerceImplementer {

    /**
     * Key for the service map entry whose URL template startBuyProcess fills with the purchase
     * parameters.
     */
    private static final String STORE_CHECKOUT_BUYNOW = "STORE_CHECKOUT_BUYNOW";
    // Params' keys
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String PROVIDER_KEY = "provider";
    private static final String PROVIDER_ID_KEY = "providerId";
    private static final String GLOBAL_APP_ID_KEY = "globalAppId";
    private static final String PURCHASE_PARAMS_KEY = "purchaseParams";
    private static final String FAIL_KEY = "fail";
    private static final String FAIL_URL_KEY = "failureUrl";
    private static final String SUCCESS_KEY = "success";
    private static final String SUCCESS_URL_KEY = "successUrl";
    private static final String QUANTITY_KEY = "quantity";

    /**
     * Name used to register with ECommerceManager, and the key_name in both result URIs, so that a
     * checkout result is routed back to this fragment.
     */
    private static final String WISHLIST_RESPONDER = "wishlist";

    /**
     * Localization placeholders, resolved through the feed's translation override when shown.
     */
    private static final String LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK = "{$StoreCartItemOutOfStock}";
    private static final String LMS_KEY_STORE_WISHLIST_IS_EMPTY = "{$WishlistIsEmpty}";

    private static final String KEY_ID = "id";
    /**
     * Field read from the provider JSON to fill the analytics provider type.
     */
    private static final String TYPE_KEY = "type";
    private final Context mContext;
    private IStoreController mController;
    private IPageEnvironment.Action mCartAction;
    private final String mCurrencySign;
    private final String mCollectionId;
    private String mPageId;
    /**
     * Fallback provider JSON, used when a purchased entry has none of its own, and also passed to
     * the cart feed and the dialog.
     */
    private final JSONObject mPaymentProviderJson;
    /**
     * File name "wishlist-" plus the page id; onCreate and the data handler both rebuild it the
     * same way.
     */
    private String mWishlistId;
    /**
     * Set when a success result arrives while the fragment is paused, so that onResume finishes
     * the success steps later.
     */
    private boolean mNeedToOpenSuccessFragment = false;
    private boolean mResumed = false;
    /**
     * Quantity picked in the dialog; startBuyProcess writes it into the purchase params.
     */
    private int mQuantity = 1;
    /**
     * In-memory copy of the stored wishlist entries, written back to the file after each change.
     */
    private ArrayList<IWishlistItem> mWishlistArray;
    /**
     * The item or variant being bought; it supplies the ids for analytics and the success page.
     */
    private IStorePageData.IStoreBaseFeedItemData mCurrentEntry;
    /**
     * Lets the first onResume skip refreshData; every later resume reloads the list.
     */
    private boolean mFirstTimeResume = true;
    /**
     * The wishlist row's data; its id is what gets removed from the wishlist after a successful
     * purchase, even when a variant was bought.
     */
    private IStorePageData.IStoreBaseFeedItemData mEntry;

    /**
     * The activity doubles as the Context for file reads; the controller is handed to the base
     * class and also kept for store calls.
     */
    public StoreWishlistFragment(StoreController controller, String pageId, FragmentActivity activity, String collectionId,
                                 String currencySign, JSONObject providerJson)
    {
        super(controller);
        mController = controller;
        mPageId = pageId;
        mContext = activity;
        mCurrencySign = currencySign;
        mCollectionId = collectionId;
        mPaymentProviderJson = providerJson;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWishlistId = "wishlist-" + mPageId;
        // The data handler treats a null result here as no stored entries.
        mWishlistArray = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(mWishlistId, mContext);
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        // Adds a cart action that opens the cart feed with the fallback provider JSON and currency
        // sign, then asks the controller to refresh the cart badge.
        mCartAction = new IPageEnvironment.Action.Builder()
                .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                    @Override
                    public void onActionPressed(IPageEnvironment.Action action) {
                        mController.openCartFeed(getActivity(), mPaymentProviderJson, mCurrencySign);
                    }
                })
                .setActionTitle("cart", getFeedOverrideTranslation())
                .setActionId(14)
                .setActionIcon(R.drawable.cart)
                .setActionPriority(1)
                .build();

        pageEnvironment.addAction(mCartAction);
        mController.updateCartBadge(pageEnvironment, getActivity());
    }

    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        // Builds the empty-list view: hides the keep-shopping area and the description, and shows
        // the translated "wishlist is empty" title with the wishlist icon.
        View root = inflater.inflate(R.layout.store_no_items, parent, false);
        ImageView image = (ImageView) root.findViewById(R.id.no_items_image);
        TextView title = (TextView) root.findViewById(R.id.no_items_title);
        TextView desc = (TextView) root.findViewById(R.id.no_items_description);
        FrameLayout keepShoppingLayout = (FrameLayout) root.findViewById(R.id.keep_shopping_layout);
        keepShoppingLayout.setVisibility(View.GONE);

        StoreUtils.setTranslatedString(title, LMS_KEY_STORE_WISHLIST_IS_EMPTY, getFeedOverrideTranslation());
        desc.setVisibility(View.GONE);
        int iconRes;

        iconRes = R.drawable.wishlist_no_items;

        ImageLoader.getInstance().loadImage(image, iconRes);

        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
        // The adapter's item id is cast to int and used as the index into the active feed.
        mController.openDetailsFragment(mController.getActiveFeed().getFeedItem((int) itemId), getActivity());
    }

    /**
     * Removes the entry at pos from the stored list. If the list is now empty the file is deleted,
     * otherwise the shorter list is saved; either way the list is refreshed. For example, a list
     * holding one entry becomes empty, so the file is deleted and the usage call reports true as
     * its last argument.
     */
    private void deleteWishlistItem(int pos)
    {
        // Keeps a reference before removal so the item's id is still available for the usage
        // record.
        IWishlistItem currentItem = mWishlistArray.get(pos);
        mWishlistArray.remove(pos);

        if(mWishlistArray.size() == 0)
        {
            Utils.FileManager.deleteObjectFile(mWishlistId,mContext);
            refreshData(false);
        }
        else
        {
            Utils.FileManager.saveObjectToFile(mWishlistId,mWishlistArray,getActivity());
            refreshData(false);
        }

        Utils.Usages.sendListInteractionUsage(2,
                currentItem.getId(), mController
                .getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                0, 2,
                1, currentItem.getId(), false, mWishlistArray.size() == 0 ? true : false);
    }

    private IStoreController getController() {
        return mController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On view creation, marks the active feed as the wishlist in the controller and sends a
        // module-opened usage with the wishlist uuid and the cart id.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        LayoutApplier.getInstance().applyColors(root);

        getController().setFeedAsWishlist(mController.getActiveFeed());
        Utils.Usages.sendModuleOpenedUsage(mController.getWishlistUuid(mCollectionId), 2
        ,0, mController.getCartId(mPageId));
        return root;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Only one row type (0) exists; it maps to an LTR layout and an RTL layout, and getRowType
        // always returns 0.
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.wishlist_list_item, R.layout.wishlist_list_item_rtl));
        return layouts;
    }

    @Override
    public int getRowType(IStorePageData.IStoreFeedItemData object, int position) {
        return 0;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // Looks up each row's child views once and stores the holder under VIEW_HOLDER_TAG;
        // bindRow reads it back for recycled rows.
        CartViewHolder CartViewHolder = new CartViewHolder();
        CartViewHolder.itemName = (EllipsizingTextView) rowView.findViewById(R.id.catalog_name);
        CartViewHolder.itemImage = (ImageView) rowView.findViewById(R.id.catalog_item_image);
        CartViewHolder.itemDefaultImage = (ImageView) rowView.findViewById(R.id.catalog_item_default_image);
        CartViewHolder.itemPrice = (TextView) rowView.findViewById(R.id.catalog_item_price);
        CartViewHolder.outOfStockLayout = (LinearLayout) rowView.findViewById(R.id.cart_item_out_of_stock_layout);
        CartViewHolder.outOfStockText = (TextView) rowView.findViewById(R.id.cart_item_out_of_stock_text);
        CartViewHolder.addToCartIcon = (ImageView) rowView.findViewById(R.id.wishlist_to_cart_icon);

        rowView.setTag(VIEW_HOLDER_TAG, CartViewHolder);
    }

    @Override
    public void bindRow(View rowView, int rowType, final IStorePageData.IStoreFeedItemData data, int position, ViewGroup viewGroup) {

        // Captured as final so the delete click listener can read the row position.
        final int pos = position;

        CartViewHolder CartViewHolder = (CartViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

        final ViewGroup itemRootLayout = (ViewGroup) rowView.findViewById(R.id.cart_item_root_layout);
        SwipeLayout swipeLayout = ((SwipeLayout) rowView.findViewById(R.id.cart_item_swipe_layout));
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        // The reveal direction follows text direction: RTL rows swipe left to show bottom_wrapper
        // from the right edge, and LTR rows do the reverse.
        if(mIsRTL) {
            swipeLayout.setLeftSwipeEnabled(true);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper));
        } else {
            swipeLayout.setRightSwipeEnabled(true);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
        }

        // While the row is open, a touch listener that consumes every event on the item's root
        // layout blocks taps on the item; closing the row removes that listener.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout swipeLayout) {
                itemRootLayout.setOnTouchListener(null);
            }

            @Override
            public void onUpdate(SwipeLayout swipeLayout, int i, int i2) {

            }

            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {

            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                itemRootLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {

            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float v, float v2) {

            }
        });

        // Tapping the revealed area deletes the stored entry at this row position.
        ViewGroup deleteLayout = (ViewGroup) rowView.findViewById(R.id.bottom_wrapper);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteWishlistItem(pos);
            }
        });

        CartViewHolder.itemName.setText(data.getName());
        // Price text is the currency sign followed by the localized number; for example, sign "$"
        // and price 12.5 give "$" plus formatNumber(12.5f).
        CartViewHolder.itemPrice.setText(mCurrencySign + (Injector.getInstance().inject(ILocalization.class).formatNumber((float) data.getPriceValue())));
        // A blank thumbnail URL shows the default image. Otherwise the loaded image is shown and
        // the bitmap is set once the load succeeds.
        if(Utils.Strings.isBlankString(data.getThumbnailImage())) {
            CartViewHolder.itemDefaultImage.setVisibility(View.VISIBLE);
            CartViewHolder.itemImage.setVisibility(View.GONE);
        } else {
            CartViewHolder.itemDefaultImage.setVisibility(View.GONE);
            CartViewHolder.itemImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadImage((ImageView) rowView.findViewById(R.id.catalog_item_image),
                    data.getThumbnailImage(), new ImageLoaderCallbackWrapper() {
                        @Override
                        public void success(String url, ImageView iv, Bitmap bm, int cache_rc) {
                            iv.setImageBitmap(bm);
                        }
                    });

        }

        // An out-of-stock item gets a half-transparent image, a translated notice, a hidden price
        // and a disabled cart icon. The else branch restores all four, because recycled rows may
        // carry the old state.
        if (!data.hasStock()) {
            CartViewHolder.itemImage.setAlpha((float) 0.5);
            CartViewHolder.outOfStockLayout.setVisibility(View.VISIBLE);
            Utils.Strings.setTranslatedString(CartViewHolder.outOfStockText,
                    LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK, getFeedOverrideTranslation());
            CartViewHolder.itemPrice.setVisibility(View.GONE);
            CartViewHolder.addToCartIcon.setEnabled(false);
        } else {
            CartViewHolder.itemImage.setAlpha(1);
            CartViewHolder.outOfStockLayout.setVisibility(View.GONE);
            CartViewHolder.itemPrice.setVisibility(View.VISIBLE);
            CartViewHolder.addToCartIcon.setEnabled(true);
        }

        // Opens a WishlistToCart verification dialog, starting at quantity 1. The positive button
        // buys now and the negative button moves the item to the cart.
        CartViewHolder.addToCartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                VerificationDialog dialog = new VerificationDialog(getActivity(),R.style.verificationDialogStyle,
                data,null,
                getFeedOverrideTranslation(),1,mPaymentProviderJson, VerificationDialog.VerificationDialogType.WishlistToCart,
                mCurrencySign, new VerificationDialog.VerificationButtonsListener() {
                    @Override
                    public void OnPositiveButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity) {
                        // Both fields must be set before startBuyProcess runs: it reads mQuantity
                        // into the params, and the success handling later removes mEntry's id from
                        // the wishlist.
                        mQuantity = quantity;
                        mEntry = data;
                        // If a variant was chosen, the variant is bought; otherwise the item
                        // itself is bought.
                        if(variant!=null) {
                            startBuyProcess(variant);
                        }
                        else startBuyProcess(data);
                    }

                    @Override
                    public void OnNegativeButtonClicked(IStorePageData.IStoreItemVariant variant, int quantity) {
                        // Items with options are saved together with the chosen variant and its
                        // built text; items without options get no variant and an empty text.
                        if(data.getOptions()!= null && data.getOptions().size() > 0) {
                            String variantText = mController.buildVariantText(variant,data);
                            mController.saveCartItem(data, variant, quantity, variantText,getActivity());
                        }
                        else mController.saveCartItem(data, null, quantity, "",getActivity());

                        // After saving to the cart, the item leaves the wishlist, a usage record
                        // is sent, the cart badge is updated and the list is refreshed.
                        mController.removeItemFromWishlist(data.getId(),getActivity());
                        Utils.Usages.sendListInteractionUsage(2,
                        data.getId(), mController
                        .getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                        0, 2,
                        1, mController.getWishlistUuid(mPageId), false, mController.getWishlistSize(getActivity()) == 0);
                        mController.updateCartBadge(Injector.getInstance().inject(IPageEnvironment.class), getActivity());
                        refreshData(false);
                    }
                });
                dialog.show();
            }
        });

        LayoutApplier applier = LayoutApplier.getInstance();
        applier.applyColors(rowView);
    }

    /**
     * A null entry does nothing. The fragment registers as responder before the browser opens, so
     * the result message can reach sendInternalMessage. Params hold the product id, app id,
     * provider and purchaseParams; the URL comes from the service map template. Any exception is
     * logged and the browser is not opened if it happens first.
     */
    private void startBuyProcess(IStorePageData.IStoreBaseFeedItemData entry) {
        if (entry != null) {
            try {
                mCurrentEntry = entry;
                ECommerceManager.getInstance().setImplementer(WISHLIST_RESPONDER, this);
                IServiceMap.IServiceMapEntry smEntry = Injector.getInstance().inject(IServiceMap.class).
                        getServiceEntry(STORE_CHECKOUT_BUYNOW);
                JSONObject params = new JSONObject();
                params.put(PRODUCT_ID_KEY, entry.getId());
                params.put(GLOBAL_APP_ID_KEY, AppEngine.getInstance().getAppId());
                JSONObject providerJson = entry.getPaymentProviderJson();
                // An entry without its own provider JSON uses the fragment's fallback.
                if (providerJson == null) providerJson = mPaymentProviderJson;
                params.put(PROVIDER_KEY, providerJson);
                JSONObject serviceParams = new JSONObject();
                serviceParams.put(QUANTITY_KEY, mQuantity);
                // purchaseParams carries the quantity plus the success and failure URLs.
                addResultParams(serviceParams);
                params.put(PURCHASE_PARAMS_KEY, serviceParams);
                String url = UrlGenerator.getInstance().generateUrl(smEntry.getUrl(), params);

                Utils.Navigation.openInternalBrowser(getActivity(), url, true,null,mCurrentEntry.getId());

                // Records the purchase start with status 0; sendInternalMessage records status 1
                // for a success result and status 2 for any other result.
                Injector.getInstance()
                        .inject(IAnalytics.class)
                        .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                                .category(0)
                                .action(17)
                                .status(0)
                                .paymentType(1)
                                .itemId(entry.getId())
                                .providerType(entry.getPaymentProviderJson().optInt(
                                        TYPE_KEY))
                                .providerId(entry.getPaymentProviderJson().optString(
                                        PROVIDER_ID_KEY))
                                .build());

            } catch (Exception e) {
                Utils.Log.e("StoreDetailsFragment", "startBuyProcess", e);
            }
        }
    }

    private void addResultParams(JSONObject params) {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("cimp").authority("shouldclose").
                    appendQueryParameter("key_name", WISHLIST_RESPONDER).appendQueryParameter(
                            "result", SUCCESS_KEY);
            Uri.Builder fail = new Uri.Builder();
            fail.scheme("cimp").authority("shouldclose").
                    appendQueryParameter("key_name", WISHLIST_RESPONDER).appendQueryParameter(
                            "result", FAIL_KEY);
            params.put(SUCCESS_URL_KEY, builder.build().toString());
            params.put(FAIL_URL_KEY, fail.build().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean sendInternalMessage(String message) {

        try {
            Uri uri = Uri.parse(message);
            if (uri.getQueryParameter("result").equals(SUCCESS_KEY)) {
                if(mResumed)
                {
                    mController.removeItemFromWishlist(mEntry.getId(),getActivity());
                    Utils.Usages.sendListInteractionUsage(2,
                            mCurrentEntry.getId(), mController.getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                            0, 2,
                            1, mController.getWishlistUuid(mPageId),
                            false, mController.getWishlistSize(getActivity()) == 0);
                    mController.openSuccessFragment(getActivity(), mCurrentEntry, true, mEntry);
                }
                else mNeedToOpenSuccessFragment = true;

                Injector.getInstance()
                        .inject(IAnalytics.class)
                        .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                                .category(0)
                                .action(17)
                                .status(1)
                                .paymentType(1)
                                .itemId(mCurrentEntry.getId())
                                .providerType(mCurrentEntry.getPaymentProviderJson().optInt(
                                        TYPE_KEY))
                                .providerId(mCurrentEntry.getPaymentProviderJson().optString(
                                        PROVIDER_ID_KEY))
                                .build());
            } else {
                Injector.getInstance()
                        .inject(IAnalytics.class)
                        .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                                .category(0)
                                .action(17)
                                .status(2)
                                .paymentType(1)
                                .itemId(mCurrentEntry.getId())
                                .providerType(mCurrentEntry.getPaymentProviderJson().optInt(
                                        TYPE_KEY))
                                .providerId(mCurrentEntry.getPaymentProviderJson().optString(
                                        PROVIDER_ID_KEY))
                                .build());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ECommerceManager.getInstance().setImplementer(WISHLIST_RESPONDER, null);
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ECommerceManager.getInstance().refresh();
        if (mNeedToOpenSuccessFragment) {

            IStorePageData.IStoreFeedItemData dataObject = mController.getActiveFeed().getFeedItem(0);
            dataObject.setCollectionId(mWishlistArray.get(0).getId());
            mController.removeItemFromWishlist(mEntry.getId(),getActivity());
            Utils.Usages.sendListInteractionUsage(2,
                    mCurrentEntry.getId(), mController.getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                    0, 2,
                    1, mController.getWishlistUuid(mPageId), false, mController.getWishlistSize(getActivity()) == 0);
            mController.openSuccessFragment(getActivity(),mCurrentEntry, true, mEntry);
            mNeedToOpenSuccessFragment = false;
        }

        mResumed = true;
        // The first resume does not reload; later resumes call refreshData(false).
        if(!mFirstTimeResume)
        {
            refreshData(false);
        }
        mFirstTimeResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next onResume, a success result only sets the deferred flag.
        mResumed = false;
    }

    @Override
    public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int position) {
        // Ignores the requested position and always asks the base class for navigation at position
        // 5.
        return super.getFeedNavigation(5);
    }

    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<IStorePageData.IStoreFeedData> getDataHandler() {
        // On every data load, rereads the stored entries and builds a new list in feed order,
        // keeping for each feed item the first stored entry with the same id. For example, stored
        // [A,B,C] with feed [C,A] gives [C,A], and B is dropped. A missing file yields an empty
        // list, which is then saved.
        return new AdapterController.AdapterDataSource.OnDataCompletionHandler<IStorePageData.IStoreFeedData>() {
            @Override
            public void handleData(BaseAdapter adapter, IStorePageData.IStoreFeedData data) {
                mWishlistId = "wishlist-" + mPageId;
                mWishlistArray = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(mWishlistId,mContext);
                ArrayList<IWishlistItem> newWishlistArray = new ArrayList<>();

                if(mWishlistArray != null) {
                    for (int j = 0; j < data.getFeedItemsCount(); j++) {
                        IStorePageData.IStoreFeedItemData itemData = data.getFeedItem(j);
                        for (IWishlistItem item : mWishlistArray) {
                            if (itemData.getId().equals(item.getId())) {
                                newWishlistArray.add(item);
                                break;
                            }
                        }
                    }
                }

                // The feed is re-sorted and the adapter notified before the reconciled list
                // replaces the old one and is saved.
                data.refreshFeedSorting();
                adapter.notifyDataSetChanged();

                mWishlistArray = newWishlistArray;
                Utils.FileManager.saveObjectToFile(mWishlistId,mWishlistArray, getActivity());
            }
        };
    }

    /**
     * Cached row views, filled in processNewRowType and read in bindRow.
     */
    private static class CartViewHolder {
        EllipsizingTextView itemName;
        ImageView itemImage;
        ImageView itemDefaultImage;
        TextView itemPrice;
        LinearLayout outOfStockLayout;
        TextView outOfStockText;
        ImageView addToCartIcon;
    }
}
