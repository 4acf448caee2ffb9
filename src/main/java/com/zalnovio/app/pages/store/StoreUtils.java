/*
 * Static helpers for store pages. They fill up to four related-item tiles with name, price and
 * thumbnail and wire each tile's click to the controller. They also resolve localization keys
 * through the injected ILocalization with optional per-feed overrides and parameters, and filter
 * item variants down to the available ones. The tile code hides everything first and then shows
 * only what it fills, so tiles from an earlier call with more items do not stay visible.
 */
package com.zalnovio.app.pages.store;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreItemVariant;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.VariationLayout.IVariant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class StoreUtils {

	/**
	 * All four tiles are hidden first, then filled from the highest used slot down; a list of size
	 * 0 or larger than 4 matches no case and leaves every tile hidden.
	 */
	public static void populateRelatedItemsView(View relatedItemsView, final ArrayList<IStoreFeedItemData> relatedItems, final IStoreController controller,
			final FragmentActivity activity) {
		View relatedItem1Layout = relatedItemsView.findViewById(R.id.store_item_details_related_item1);
		View relatedItem2Layout = relatedItemsView.findViewById(R.id.store_item_details_related_item2);
		View relatedItem3Layout = relatedItemsView.findViewById(R.id.store_item_details_related_item3);
		View relatedItem4Layout = relatedItemsView.findViewById(R.id.store_item_details_related_item4);
		relatedItem1Layout.setVisibility(View.GONE);
		relatedItem2Layout.setVisibility(View.GONE);
		relatedItem3Layout.setVisibility(View.GONE);
		relatedItem4Layout.setVisibility(View.GONE);

		int relatedItemsCount = relatedItems.size();

		// Cases fall through without break, so a count of 3 enters at case 3 and fills slots 3, 2
		// and 1 before breaking after case 1.
		switch(relatedItemsCount){
		case 4 : 
			populateRelatedItemView(relatedItem4Layout, relatedItems.get(3));
			relatedItem4Layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The active feed is read and cast to IStoreFeedData at click time, so the
					// index is resolved against whichever feed is active then, and that feed must
					// be an IStoreFeedData.
					controller.onItemClicked(activity, ((IStoreFeedData) controller.getActiveFeed()).getItemIndex(relatedItems.get(3)), false);
				}
			});
		case 3 : 
			populateRelatedItemView(relatedItem3Layout, relatedItems.get(2));
			relatedItem3Layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					controller.onItemClicked(activity, ((IStoreFeedData) controller.getActiveFeed()).getItemIndex(relatedItems.get(2)), false);
				}
			});
		case 2 : 
			populateRelatedItemView(relatedItem2Layout, relatedItems.get(1));
			relatedItem2Layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					controller.onItemClicked(activity, ((IStoreFeedData) controller.getActiveFeed()).getItemIndex(relatedItems.get(1)), false);
				}
			});
		case 1 :
			populateRelatedItemView(relatedItem1Layout, relatedItems.get(0));
			relatedItem1Layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					controller.onItemClicked(activity, ((IStoreFeedData) controller.getActiveFeed()).getItemIndex(relatedItems.get(0)), false);
				}
			});
			break;
		}

	}

	/**
	 * Makes the tile visible, then hides each part that has no data: name when blank, price when
	 * zero or NaN, and the real image in favor of the default when the thumbnail is blank.
	 */
	private static void populateRelatedItemView(View relatedItemView, IStoreFeedItemData relatedItem) {
		relatedItemView.setVisibility(View.VISIBLE);
		EllipsizingTextView catalogItemName = (EllipsizingTextView) relatedItemView.findViewById(R.id.catalog_name);
		ImageView catalogItemImage = (ImageView) relatedItemView.findViewById(R.id.catalog_item_image);
		ImageView catalogItemDefaultImage = (ImageView) relatedItemView.findViewById(R.id.catalog_item_default_image);

		setValueIfNotEmpty(catalogItemName, relatedItem.getName());
		TextView itemPrice = (TextView) relatedItemView.findViewById(R.id.catalog_item_price);
		// As in the purchase screen, a price of 0 means no price is shown, e.g. a free item gets
		// no price label at all.
		if (relatedItem.getPriceValue() != 0 && !Double.isNaN(relatedItem.getPriceValue())) {
			itemPrice.setVisibility(View.VISIBLE);
			String priceStr = relatedItem.getCurrencySign() + Injector.getInstance().inject(ILocalization.class).formatNumber((float) relatedItem.getPriceValue());
			setValueIfNotEmpty(itemPrice, priceStr);
		} else {
			itemPrice.setVisibility(View.GONE);
		}
		if (Utils.Strings.isBlankString(relatedItem.getThumbnailImage())) {
			catalogItemDefaultImage.setVisibility(View.VISIBLE);
		} else {
			ImageLoader.getInstance().loadImage(catalogItemImage, relatedItem.getThumbnailImage());
			catalogItemDefaultImage.setVisibility(View.GONE);
		}
	}

	/**
	 * A non-blank value makes the view visible and, for a TextView, sets its text; a blank value
	 * hides it. Returns the view, or null when hidden or when the view was null.
	 */
	private static View setValueIfNotEmpty(View view, String value) {
		if (view != null) {
			if (!Utils.Strings.isBlankString(value)) {
				view.setVisibility(View.VISIBLE);
				if (view instanceof TextView) {
					((TextView) view).setText(value);
				}
			} else {
				view.setVisibility(View.GONE);
				view = null;
			}
		}
		return view;
	}
	
	public static void setTranslatedString(TextView view, String lmsKey, JSONObject overrideTranslation) {
		// Same as the four-argument overload with null parameters.
		view.setText(getTranslatedText(lmsKey, overrideTranslation, null));
	}

	public static String getTranslatedText(String lmsKey, JSONObject overrideTranslation, HashMap<String, String> translationParams) {
		// All translation goes through ILocalization.getTranslatedString, which receives the
		// override JSON and parameter map unchanged.
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(lmsKey, overrideTranslation, translationParams);
	}
	
	public static void setTranslatedString(TextView view, String lmsKey, JSONObject overrideTranslation, HashMap<String, String> translationParams) {
		view.setText(getTranslatedText(lmsKey, overrideTranslation, translationParams));
	}
	
	/**
	 * This method removes unavailable Variants from Variants List
	 * Available is defined as follows: InventoryStock != 0 && InventoryStatus == 0
	 * @param variants ArrayList<IStoreItemVariant> on which the filter will be applied
	 * @return New ArrayList<IStoreItemVariant> which is a clone of the given list with available only Variants
	 */
	public static ArrayList<? extends IVariant> removeUnavailableVariants(ArrayList<IStoreItemVariant> variants) {
		// Works on a copy so the caller's list is not modified; removing through the iterator
		// avoids a ConcurrentModificationException during the loop.
		ArrayList<IStoreItemVariant> newVariants = new ArrayList<IStoreItemVariant>(variants);
		Iterator<? extends IStoreItemVariant> it = newVariants.iterator();
		while (it.hasNext()) {
			IStoreItemVariant next = it.next();
			// Examples: stock 5 with status 0 is kept; stock 0 is removed; stock 5 with status 2
			// is removed; a negative stock with status 0 is kept, since only zero stock is
			// excluded.
			if (!(next.getInventoryStock() != 0 && next.getInventoryStatus() == 0)) {
				it.remove();
			}
		}
		return newVariants;
	}
}
