/*
 * Declares the operations that store fragments call on their controller: cart contents, wishlists,
 * navigation between store fragments, sharing and toolbar badges. It extends the generic
 * fragment-list controller with the store page and feed data types. Through it, the empty-cart and
 * empty-store fragments read the active feed's custom translation.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.store.data.IStorePageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The type arguments bind the inherited list controller to store page data and store feed data.
 */
public interface IStoreController extends IFragmentListController<IStorePageData, IStorePageData.IStoreFeedData> {
	
	/**
	 * Size queries take a FragmentActivity, while wishlist membership and edits take a plain
	 * Context.
	 */
	public int getCartSize(FragmentActivity activity);
	public int getWishlistSize(FragmentActivity activity);
	public boolean isInWishlist(String itemId, Context context);
	public void saveWishlistItem(String itemId,String wishlistId, Context context);
	public void removeItemFromWishlist(String itemId, Context context);
	/**
	 * The id helpers take a page id and return a String id, and getWishlist takes such a wishlist
	 * id.
	 */
	public String generateWishlistId(String pageId);
	public ArrayList<IWishlistItem> getWishlist(Context context,String wishlistId);
	public void setFeedAsWishlist(IStorePageData.IStoreFeedData feedData);
	public boolean hasStockItems(List<ICartItem> items);
	public void openSearchFeed(FragmentActivity activity, IStorePageData.IStoreFeedData feedData, String searchString);
	public void openDetailsFragment(IStorePageData.IStoreFeedItemData feedItemData, FragmentActivity activity);
	public void openCartSuccessFragment(IStorePageData.IStoreFeedItemData itemData, FragmentActivity activity);
	/**
	 * Takes two base feed items, the second named as the related item, plus a flag for whether the
	 * details screen follows.
	 */
	public void openSuccessFragment(FragmentActivity activity,
			IStorePageData.IStoreBaseFeedItemData feedItemData,
			boolean openDetailsAfterSuccess,
			IStorePageData.IStoreBaseFeedItemData relatedItem);

	public boolean getRelatedItems(IStorePageData.IStoreBaseFeedItemData feedItemData, View view, int relatedItemsListHeight, FragmentActivity activity);
	public void executeShare(FragmentActivity fragmentActivity, IStorePageData.IStoreBaseFeedItemData feedData, boolean isDetailFragment);
	/**
	 * Both badge updates take the page environment together with the activity.
	 */
	public void updateCartBadge(IPageEnvironment pageEnvironment,FragmentActivity activity);
	public void updateWishlistBadge(IPageEnvironment pageEnvironment,FragmentActivity activity);

	public String getCartId(String pageId);
	public String generateCartId(String pageId);
	/**
	 * Stores one item with its chosen variant and quantity under the given cart id.
	 */
	public void saveCartItem(IStorePageData.IStoreBaseFeedItemData itemData, IStorePageData.IStoreItemVariant variant, int quantity, String cartId, Context context);
	public String buildVariantText(IStorePageData.IStoreItemVariant variant,
			IStorePageData.IStoreFeedItemData feedData);
	public void emptyCart(String cartId, Context context);
	public void setFeedAsCart(IStorePageData.IStoreFeedData feedData);
	public void openCartFeed(FragmentActivity activity, JSONObject feedJson, String feedTitle);
	public String getWishlistUuid(String pageId);
	public void openWishlistFeed(FragmentActivity activity,JSONObject feedJson,String title);
}
