/*
 * Runs the store page: it picks the fragment for a feed and opens the list, detail, search, cart,
 * wishlist and success screens. Most screens are opened by building a new feed from the page data,
 * cloning the data around it, giving it a fresh StoreController and pushing the fragment through
 * openListFragment. Cart lines are saved in a file named by the active feed's collection id, and
 * wishlist entries in a file named "wishlist-" plus that id. The cart and wishlist ids are kept in
 * preferences and created on first read. The badge counts and stock sorting read that same stored
 * state.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.cart.CartItem;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.ComparatorFeed;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreBaseFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemCatalogData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ILoadingWait so a LoadingFragment it creates can hand the loaded feed back through
 * dataFinishedLoading.
 */
public class StoreController extends BaseCmsPageController<IStorePageData, IStorePageData.IStoreFeedData> implements IStoreController, ILoadingWait {
    /**
     * Preference key prefixes: the collection id is appended, so each collection keeps its own
     * cart id and wishlist id.
     */
    public static final String CART_ID_PREFIX = "CartId-";
    public static final String WISHLIST_ID_PREFIX = "WishlistId-";

    /**
     * Translation keys resolved through ILocalization in executeShare; the before/after pairs are
     * chosen by the beforePurchase flag.
     */
    public static final String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$StoreAfterPurchaseShareEmailTitle}";
    public static final String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$StoreAfterPurchaseShareEmailBody}";
    public static final String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$StoreBeforePurchaseShareEmailTitle}";
    public static final String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$StoreBeforePurchaseShareEmailBody}";
    /**
     * Parameter names filled in executeShare with the app label, the app link and the product
     * name, for the translations to substitute.
     */
    public static final String LMS_PARAM_APP_NAME = "appName";
    public static final String LMS_PARAM_APP_LINK = "appLink";
    public static final String LMS_PARAM_PRODUCT_NAME = "productName";
    public static final String LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_TWITTER = "{$StoreAfterPurchaseShareTwitter}";
    public static final String LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_TWITTER = "{$StoreBeforePurchaseShareTwitter}";
    public static final String LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_FACEBOOK = "{$StoreAfterPurchaseShareFacebook}";
    public static final String LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_FACEBOOK = "{$StoreBeforePurchaseShareFacebook}";

    public StoreController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // No data or no first content gives the empty page. A first content with zero items shows
        // a LoadingFragment, which later calls dataFinishedLoading. Otherwise getDisplayFragment
        // decides between list, drill-down and detail.
        if (mNewPageData != null && mNewPageData.getContent(0) != null) {
            return mNewPageData.getContent(0).getFeedItemsCount() == 0 ?
                    new LoadingFragment(this, this) : getDisplayFragment(mNewPageData.getContent(0));
        } else {
            return new StoreEmptyFragment(this);
        }
    }

    /**
     * Only delegates; dataFinishedLoading swaps fragments through this method.
     */
    @Override
    protected void doFragmentTransition(FragmentActivity activity, Fragment pageFragment) {
        super.doFragmentTransition(activity, pageFragment);
    }

    /**
     * Builds the plain list fragment for the given controller with the flag false; openSearchFeed
     * builds the same fragment type with true.
     */
    public Fragment getPageFragment(IStoreController controller) {
        return new StoreListFragment(controller, false);
    }

    /**
     * Detail fragment with no item and flag true; getDisplayFragment uses it when a feed's only
     * entry is a product. openDetailsFragment instead passes an explicit item and false.
     */
    @Override
    public Fragment getPageDetailFragment() {
        return new StoreDetailsFragment(null, this, true);
    }

    @Override
    public void onItemClicked(FragmentActivity activity, int position, boolean updateHeaderTabs) {
        Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
        IStoreFeedItemData item = getActiveFeed().getFeedItem(position);
        if (!item.isItem()) {
            mNewPageData.getCurrentContent().setCurrentItemIndex(position);
            Fragment newFragment = getNextFragment(item);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            openListFragment(activity, newFragment, true, ft, true);
        } else {
            super.onItemClicked(activity, position, updateHeaderTabs);
        }
        // The second argument is true exactly when the clicked entry is not a product.
        Utils.Usages.sendItemViewUsage(item.getId(), !item.isItem(), null, null);
        Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
    }

    @Override
    public void openSearchFeed(FragmentActivity activity, IStoreFeedData item, String metaString) {
        IStoreFeedData nextFeed = getIPageData().createSearchFeed(item, metaString);
        IPageData newData = getIPageData().cloneData(nextFeed);
        StoreController controller = new StoreController(newData);
        Fragment newFragment = new StoreListFragment(controller, true);

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        openListFragment(activity, newFragment, true, ft, true);
    }

    @Override
    public boolean getRelatedItems(IStoreBaseFeedItemData item, View relatedItemsView, int maxRelatedItem, FragmentActivity activity) {
        ArrayList<IStoreFeedItemData> relatedItems = new ArrayList<>();
        IStoreFeedItemData filterItem;
        int relatedFoundCounter = 0;
        for (int i = 0, size = getActiveFeed().getFeedItemsCount(); i < size; i++) {
            filterItem = getActiveFeed().getFeedItem(i);
            if (filterItem.isItem() && !filterItem.equals(item)) {
                relatedItems.add(filterItem);
                relatedFoundCounter++;
                if (relatedFoundCounter == maxRelatedItem) break;
            }
        }
        // With no other product, the view is left untouched and false is returned.
        if (relatedItems.size() > 0) {
            StoreUtils.populateRelatedItemsView(relatedItemsView, relatedItems, this, activity);
            return true;
        }
        return false;
    }

    @Override
    public void executeShare(FragmentActivity fragmentActivity, IStoreBaseFeedItemData itemData, boolean beforePurchase) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        String appName = appData.getApplicationLabel();
        String appLink = appData.getApplicationLink();

        ArrayMap<String, String> translationParamMap = new ArrayMap<String, String>();
        translationParamMap.put(LMS_PARAM_APP_NAME, appName);
        translationParamMap.put(LMS_PARAM_APP_LINK, appLink);
        translationParamMap.put(LMS_PARAM_PRODUCT_NAME, itemData.getName());
        JSONObject socialInfoJson = new JSONObject();
        String title;
        String emailTitle;
        String emailBody;
        String fb_title;
        String twitter_title;

        // title and fb_title both come from the same Facebook key, so within either branch they
        // hold the same text.
        if (beforePurchase) {
            title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
            emailTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), translationParamMap);
            emailBody = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), translationParamMap);
            fb_title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
            twitter_title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_BEFORE_PURCHASE_PARAM_STORE_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), translationParamMap);
        } else {
            title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
            emailTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), translationParamMap);
            emailBody = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), translationParamMap);
            fb_title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), translationParamMap);
            twitter_title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_AFTER_PURCHASE_PARAM_STORE_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), translationParamMap);
        }


        try {
            socialInfoJson.put("url", appLink);
            socialInfoJson.put("title", title);
            socialInfoJson.put("twitterTitle", twitter_title);
            socialInfoJson.put("fbDesc", fb_title);
            socialInfoJson.put("emailSubject", emailTitle);
            socialInfoJson.put("emailBody", emailBody);
        } catch (JSONException e) {
            // this should never happen
        }
        // The share link is the application link from IAppData, not an item-specific link; only
        // the item id is passed alongside.
        Utils.UI.openShareIntent(SocialInfo.build(socialInfoJson), null, fragmentActivity, getActiveFeed().getCustomTranslation(), itemData.getId());
    }

    @Override
    public void openSuccessFragment(FragmentActivity activity, IStoreBaseFeedItemData currentEntry, boolean isFromWishlist, IStoreBaseFeedItemData entry) {
        StoreSuccessBuyFragment fragment = new StoreSuccessBuyFragment(this, currentEntry, isFromWishlist, entry);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (!isFromWishlist) {
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        openListFragment(activity, fragment, true, ft, false);
    }

    @Override
    public void dataFinishedLoading(FragmentActivity fragmentActivity, IPageFeedData feed, boolean isLoadMore) {
        Fragment mNewFragment = getDisplayFragment((IStoreFeedData) feed);
        if (mNewFragment != null) {
            doFragmentTransition(fragmentActivity, mNewFragment);
        }

    }

    /**
     * Each drill-down level gets its own feed, its own cloned page data and its own controller,
     * which keeps each level's active feed separate.
     */
    private Fragment getNextFragment(IStoreFeedItemData item) {
        IStoreFeedData nextFeed = getIPageData().createFeed(item);
        IPageData newData = getIPageData().cloneData(nextFeed);
        StoreController controller = new StoreController(newData);
        return getPageFragment(controller);
    }

    /**
     * A feed with exactly one entry skips the list. Example: a lone category opens that category's
     * list at once, and a lone product opens the detail fragment. A null feed, an empty feed or
     * one with several entries shows this controller's list.
     */
    private Fragment getDisplayFragment(IStoreFeedData feed) {
        Fragment mNewFragment;
        IStoreFeedItemCatalogData item;
        if (feed != null && feed.getFeedItemsCount() == 1) {
            item = feed.getFeedItem(0);
            if (!item.isItem()) {
                mNewFragment = getNextFragment((IStoreFeedItemData) item);
            } else {
                mNewFragment = getPageDetailFragment();
            }
        } else {
            mNewFragment = getPageFragment(this);
        }
        return mNewFragment;
    }

    @Override
    public void saveCartItem(IStorePageData.IStoreBaseFeedItemData entry, IStorePageData.IStoreItemVariant mCurrentVariantCombination, int itemQuantity, String variantText, Context context) {
        CartItem entryToSaveInCart = new CartItem();
        boolean isFirstItemAdded = false;
        entryToSaveInCart.setId(entry.getId());
        entryToSaveInCart.setCollectionId(entry.getCollectionId());
        entryToSaveInCart.setQuantity(itemQuantity);
        entryToSaveInCart.setVariants(variantText);
        if (mCurrentVariantCombination != null) {
            entryToSaveInCart.setVariantMeta(mCurrentVariantCombination.getMeta().toString());
            entryToSaveInCart.setName(mCurrentVariantCombination.getName());
            entryToSaveInCart.setVariantId(mCurrentVariantCombination.getId());
            // A variant with a blank thumbnail falls back to the parent entry's thumbnail.
            if (!Utils.Strings.isBlankString(mCurrentVariantCombination.getThumbnailImage())) {
                entryToSaveInCart.setImageUrl(mCurrentVariantCombination.getThumbnailImage());
            } else {
                entryToSaveInCart.setImageUrl(entry.getThumbnailImage());
            }
            entryToSaveInCart.setPrice(mCurrentVariantCombination.getPriceValue());
            if (mCurrentVariantCombination.isShippingPriceFixed()) {
                entryToSaveInCart.setShipping(mCurrentVariantCombination.getShippingPrice());
            } else {
                entryToSaveInCart.setShipping((mCurrentVariantCombination.getShippingPrice() * (mCurrentVariantCombination.getPriceValue()) / 100.0));
            }

            if (mCurrentVariantCombination.isTaxPriceFixed()) {
                entryToSaveInCart.setTax(mCurrentVariantCombination.getTaxPrice());
            } else {
                entryToSaveInCart.setTax((mCurrentVariantCombination.getTaxPrice() * (mCurrentVariantCombination.getPriceValue()) / 100.0));
            }
            entryToSaveInCart.setOptionSelection(mCurrentVariantCombination.getOptionSelect());
        } else {
            entryToSaveInCart.setVariantMeta(entry.getMeta().toString());
            entryToSaveInCart.setVariantId(null);
            entryToSaveInCart.setName(entry.getName());
            entryToSaveInCart.setImageUrl(entry.getThumbnailImage());
            entryToSaveInCart.setPrice(entry.getPriceValue());
            if (entry.isShippingPriceFixed()) {
                entryToSaveInCart.setShipping(entry.getShippingPrice());
            } else {
                entryToSaveInCart.setShipping((entry.getShippingPrice() * (entry.getPriceValue()) / 100.0));
            }

            if (entry.isTaxPriceFixed()) {
                entryToSaveInCart.setTax(entry.getTaxPrice());
            } else {
                entryToSaveInCart.setTax((entry.getTaxPrice() * (entry.getPriceValue()) / 100.0));
            }
        }
        // A null read starts a new list and marks this as the first item, which is reported in the
        // usage event. An existing but empty list does not count as first.
        ArrayList<ICartItem> cartArray = (ArrayList<ICartItem>) Utils.FileManager.getObjectFromFile(getActiveFeed().getCollectionId(), context);
        if (cartArray == null) {
            cartArray = new ArrayList<ICartItem>();
            isFirstItemAdded = true;
        }
        // A line equal to an existing one, by CartItem equality, merges into it. Example: an
        // existing quantity 2 plus 3 added gives 5. The whole list is then written back.
        if (cartArray.contains(entryToSaveInCart)) {
            for (ICartItem item : cartArray) {
                if (item.equals(entryToSaveInCart)) {
                    item.setQuantity(item.getQuantity() + entryToSaveInCart.getQuantity());
                    break;
                }
            }
        } else {
            cartArray.add(entryToSaveInCart);
        }
        Utils.FileManager.saveObjectToFile(getActiveFeed().getCollectionId(), cartArray, context);
        //log to stats analytics to add products to cart
        Utils.Usages.sendCartInteractionUsage(1, getCartId(getActiveFeed().getCollectionId()), getActiveFeed().getParentId(), entryToSaveInCart.getId(), null, isFirstItemAdded, false, 1);
    }

    @Override
    public void emptyCart(String collectionId, Context context) {
        Utils.FileManager.deleteObjectFile(collectionId, context);
    }

    @Override
    public void openCartFeed(FragmentActivity activity, JSONObject paymentProviderJson, String currencySign) {
        List<ICartItem> cartArray = (ArrayList<ICartItem>) Utils.FileManager.getObjectFromFile(getActiveFeed().getCollectionId(), activity);
        IStoreFeedData nextFeed = getIPageData().createCartFeed(getActiveFeed(), getActiveFeed().getCollectionId(), activity);
        IPageData newData = getIPageData().cloneData(nextFeed);
        StoreController controller = new StoreController(newData);

        IStoreHeader feedHeader = getActiveFeed().getHeader();
        Fragment newFragment = new StoreCartListFragment(controller, getActiveFeed().getCollectionId(), activity, getActiveFeed().getCollectionId(), feedHeader.getPaymentProviderJson(), feedHeader.getCurrencySign(), feedHeader.getTaxable());
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        openListFragment(activity, newFragment, true, ft, false);
    }

    @Override
    public int getCartSize(FragmentActivity activity) {
        int cartSize = 0;
        List<ICartItem> cartArray = (ArrayList<ICartItem>) Utils.FileManager.getObjectFromFile(getActiveFeed().getCollectionId(), activity);
        if (cartArray != null && cartArray.size() > 0) {
            for (ICartItem entry : cartArray) {
                cartSize += entry.getQuantity();
            }
        }
        return cartSize;
    }

    /**
     * The prefix keeps the wishlist file apart from the cart file, which is named by the bare
     * collection id.
     */
    String getWishlistId(String pageId) {
        return "wishlist-" + pageId;
    }

    /**
     * Returns a positive value when only lhs has stock and a negative value when only rhs has
     * stock, so in ascending order entries without stock come first. Equal stock states compare as
     * 0. This one uses hasStock, while the cart comparator uses isInStock.
     */
    private static class WishlistOutOfStockComparator implements ComparatorFeed<IStoreFeedItemData> {
        @Override
        public int getType() {
            return 1;
        }

        @Override
        public int compare(IStoreFeedItemData lhs, IStoreFeedItemData rhs) {
            if (lhs.hasStock()) {
                if (!rhs.hasStock()) {
                    return 1;
                }
            } else {
                if (rhs.hasStock()) {
                    return -1;
                }
            }
            return 0;
        }
    }

    private static class CartOutOfStockComparator implements ComparatorFeed<IStoreFeedItemData> {
        @Override
        public int getType() {
            return 1;
        }

        @Override
        public int compare(IStoreFeedItemData lhs, IStoreFeedItemData rhs) {
            if (lhs.isInStock()) {
                if (!rhs.isInStock()) {
                    return 1;
                }
            } else {
                if (rhs.isInStock()) {
                    return -1;
                }
            }
            return 0;
        }
    }

    @Override
    public boolean hasStockItems(List<ICartItem> cartArray) {
        boolean isAnyItemInStock = false;
        for (int i = 0; i < cartArray.size(); i++) {
            IStoreFeedItemData storeFeedItemData = getActiveFeed().getFeedItem(i);
            if (storeFeedItemData.isInStock()) {
                isAnyItemInStock = true;
                break;
            }
        }
        return isAnyItemInStock;
    }

    @Override
    public void removeItemFromWishlist(String wishlistUuid, Context context) {
        ArrayList<IWishlistItem> wishlistArray = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
        if (wishlistArray != null) {
            Iterator<IWishlistItem> iterator = wishlistArray.iterator();
            while (iterator.hasNext()) {
                IWishlistItem item = iterator.next();
                if (item.getId().equals(wishlistUuid)) {
                    iterator.remove();
                    Utils.FileManager.saveObjectToFile(getWishlistId(getActiveFeed().getCollectionId()), wishlistArray, context);
                    break;
                }
            }
        }
    }

    @Override
    public boolean isInWishlist(String itemId, Context context) {
        ArrayList<IWishlistItem> wishlistArray = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
        if (wishlistArray != null) {
            for (IWishlistItem wishlistItem : wishlistArray) {
                if (wishlistItem.getId().equals(itemId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void updateWishlistBadge(IPageEnvironment pageEnv, FragmentActivity activity) {
        final int size = getWishlistSize(activity);
        if (size != 0) {
            pageEnv.setBadge(17, String.valueOf(size));
        } else {
            pageEnv.clearBadge(17);
        }
    }

    @Override
    public void saveWishlistItem(String wishlistUuid, String wishlistMeta, Context context) {
        ArrayList<IWishlistItem> wishlistArray = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
        if (wishlistArray == null) {
            wishlistArray = new ArrayList<IWishlistItem>();
        }
        //Entry to save
        WishlistItem entryToSaveInWishlist = new WishlistItem();
        entryToSaveInWishlist.setId(wishlistUuid);
        entryToSaveInWishlist.setMeta(wishlistMeta);
        if (!wishlistArray.contains(entryToSaveInWishlist)) {
            wishlistArray.add(entryToSaveInWishlist);
            Utils.FileManager.saveObjectToFile(getWishlistId(getActiveFeed().getCollectionId()), wishlistArray, context);
        }
    }

    @Override
    public ArrayList<IWishlistItem> getWishlist(Context context, String uuid) {
        return (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), context);
    }

    @Override
    public void openWishlistFeed(FragmentActivity activity, JSONObject paymentProviderJson, String currencySign) {
        IStoreFeedData nextFeed = getIPageData().createCartFeed(getActiveFeed(), getActiveFeed().getCollectionId(), activity);
        nextFeed.setIsWishlistRequest();
        IPageData newData = getIPageData().cloneData(nextFeed);
        StoreController controller = new StoreController(newData);
        Fragment newFragment = new StoreWishlistFragment(controller, getActiveFeed().getCollectionId(), activity, getActiveFeed().getCollectionId(), currencySign, paymentProviderJson);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        openListFragment(activity, newFragment, true, ft, false);
    }

    @Override
    public int getWishlistSize(FragmentActivity activity) {
        int wishlistSize = 0;
        ArrayList<IWishlistItem> wishlistArray = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(getWishlistId(getActiveFeed().getCollectionId()), activity);
        if (wishlistArray != null) {
            wishlistSize = wishlistArray.size();
        }
        return wishlistSize;
    }

    @Override
    public String buildVariantText(IStorePageData.IStoreItemVariant currentItem, IStoreFeedItemData item) {
        StringBuilder variantText = new StringBuilder();
        final String[] keys = item.getOptions().keySet().toArray(new String[0]);
        for (int i = 0; i < currentItem.getOptionSelect().size(); i++) {
            // The separator is added only once some text exists, so the first pair has no leading
            // comma.
            if (!Utils.Strings.isBlankString(variantText.toString())) {
                variantText.append(", ");
            }

            variantText.append(keys[i] + ": " + item.getOptions().get(keys[i]).get((int) currentItem.getOptionSelect().get(i)));
        }
        return variantText.toString();
    }

    @Override
    public void openCartSuccessFragment(IStoreFeedItemData feed, FragmentActivity activity) {
        IStoreFeedData nextFeed = getIPageData().createFeed(feed);
        nextFeed.setCatalogId(nextFeed.getCollectionId());
        IPageData newData = getIPageData().cloneData(nextFeed);
        StoreController controller = new StoreController(newData);

        CartSuccessBuyFragment fragment = new CartSuccessBuyFragment(controller, feed);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        activity.getSupportFragmentManager().popBackStackImmediate();
        openListFragment(activity, fragment, true, ft, true);
    }

    @Override
    public String generateCartId(String collectionId) {
        String cartId = UUID.randomUUID().toString();
        PreferencesWrapper.saveString(CART_ID_PREFIX + collectionId, cartId, true);
        return cartId;
    }

    @Override
    public String getCartId(String collectionId) {
        String cartId = PreferencesWrapper.getStringValue(CART_ID_PREFIX + collectionId);
        if (Utils.Strings.isBlankString(cartId)) {
            cartId = generateCartId(collectionId);
        }
        return cartId;
    }

    @Override
    public String generateWishlistId(String collectionId) {
        String uuidWishlist = UUID.randomUUID().toString();
        PreferencesWrapper.saveString(WISHLIST_ID_PREFIX + collectionId, uuidWishlist, true);
        return uuidWishlist;
    }

    @Override
    public String getWishlistUuid(String collectionId) {
        String uuidWishlist = PreferencesWrapper.getStringValue(WISHLIST_ID_PREFIX + collectionId);
        if (Utils.Strings.isBlankString(uuidWishlist)) {
            uuidWishlist = generateWishlistId(collectionId);
        }
        return uuidWishlist;
    }

    @Override
    public void updateCartBadge(IPageEnvironment pageEnv, FragmentActivity activity) {
        final int size = getCartSize(activity);
        if (size != 0) {
            pageEnv.setBadge(14, String.valueOf(size));
        } else {
            pageEnv.clearBadge(14);
        }
    }

    @Override
    public void openDetailsFragment(IStoreFeedItemData item, FragmentActivity activity) {
        StoreDetailsFragment fragment = new StoreDetailsFragment(item, this, false);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        openListFragment(activity, fragment, true, ft, true);
    }

    @Override
    public void setFeedAsCart(IStoreFeedData feed) {
        feed.setFeedSort(new CartOutOfStockComparator());
    }

    @Override
    public void setFeedAsWishlist(IStoreFeedData feed) {
        feed.setFeedSort(new WishlistOutOfStockComparator());
    }

}
