/*
 * Shows a modal confirmation for a store item before it is bought, added to the cart, moved from
 * the wishlist to the cart, or updated as a cart line. The constructor inflates an RTL or LTR
 * layout and fills name, price and thumbnail from the entry. It then wires a VariationLayout whose
 * selection callback swaps in the chosen variant's details and enables or disables the action
 * buttons. The dialog type sets the positive label, view tags and whether the negative button
 * shows. populateQuantity caps the shown quantity at the variant's inventory stock and opens a
 * NumberPicker to change it; both action buttons pass the selected variant and mQuantity to the
 * listener.
 */
package com.zalnovio.app.pages.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreBaseFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreItemVariant;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.VariationLayout;
import com.zalnovio.app.views.VariationLayout.IVariant;
import com.zalnovio.app.views.VariationLayout.VariantSelectedListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class VerificationDialog extends Dialog {

	/**
	 * Receives the variant held when the button was clicked, which is null if no variant has been
	 * selected yet, and the current mQuantity after any stock cap or picker change.
	 */
	public interface VerificationButtonsListener {
		public void OnPositiveButtonClicked(IStoreItemVariant selectedVariant, int quantity);
		public void OnNegativeButtonClicked(IStoreItemVariant selectedVariant, int quantity);
	}

	/**
	 * Compared with optInt(TYPE_KEY), which returns 0 when the key is absent, so a provider JSON
	 * without a type also gets the PayPal label, icon and tags.
	 */
	private static final int PAYPAL_PROVIDER_TYPE = 0;
	/**
	 * Localization keys resolved through StoreUtils or Utils.Strings, with overrideTranslation
	 * passed along for lookup.
	 */
	private static final String LMS_STORE_BUY_NOW_KEY = "{$CollectionsBuyNow}";
	private static final String LMS_STORE_BUY_NOW_WITH_KEY = "{$StoreBuyNowWith}";
	public static final String LMS_KEY_STORE_ADD_TO_CART = "{$StoreAddToCart}";
	public static final String LMS_KEY_STORE_CART_ITEM_UPDATE = "{$StoreCartItemUpdate}";
	public static final String LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK = "{$StoreCartItemOutOfStock}";
	private static final String LME_KEY_STORE_VARIANT_DONE = "{$StoreVariantDone}";
	public static final String LMS_KEY_STORE_QUANTITY_SELECT = "{$StoreSelectQuantityTitle}";

	private static final String TYPE_KEY = "type";
	/**
	 * Tags assigned to the positive button and its label in the type branch, before
	 * LayoutApplier.applyColors runs on the root layout.
	 */
	private static String TAG_BUY_NOW_PAYPAL = "clr_donation_btn_bg round_edges_4_4_4_4";
	private static String TAG_BUY_NOW = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";
	private static String TAG_CART_ITEM = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";
	private static String TAG_BUY_NOW_PAYPAL_TEXT = "clr_donation_btn_hdlTxt";
	private static String TAG_BUY_NOW_TEXT = "clr_contTypeA_actBtn_hdlTxt";
	private static String TAG_CART_ITEM_TEXT = "clr_contTypeA_actBtn_hdlTxt";
	
	private final IStoreFeedItemData mEntry;
	private final VariationLayout mVariationLayout;
	private final JSONObject mPaymentProviderJson;
	private VerificationButtonsListener mListener = null;
	private IStoreItemVariant mSelectedVariant;
	private final JSONObject mOverrideTranslation;
	private RelativeLayout mQuantitySelectionLayout;
	private final Context mContext;
	private final TextView mSelectionTextView;
	private final View mQuantityLayout;
	/**
	 * The quantity passed in, never changed afterwards; populateQuantity uses it as the threshold
	 * for capping at stock, while mQuantity is the live value reported to the listener.
	 */
	private int mSelectedQuantity;
	private int mQuantity;
	private final String mCurrencySign;
	
	public enum VerificationDialogType { BuyNow, AddToCart, WishlistToCart, CartItem }

	/**
	 * variantSelection may be null; paymentProviderJson is read with optInt for the BuyNow and
	 * WishlistToCart types, so it must be non-null for those.
	 */
	public VerificationDialog(Context context, int theme, IStoreFeedItemData entry, int[] variantSelection, JSONObject overrideTranslation, int quantity, JSONObject paymentProviderJson, final VerificationDialogType type, String currencySign, final VerificationButtonsListener listener) {
		super(context, theme);
		this.mEntry = entry;
		mContext =  context; 
		mListener = listener;
		mQuantity = quantity;
		mCurrencySign = currencySign; 
		mPaymentProviderJson = paymentProviderJson;
		mOverrideTranslation = overrideTranslation;
		mSelectedQuantity = mQuantity;
		int rtl = R.layout.store_verification_layout_rtl;
		int ltr = R.layout.store_verification_layout;
		// Both layouts must contain every view id looked up below, since the results are cast and
		// used without null checks.
		int layout =   Injector.getInstance().inject(IAppData.class).isRtl() ? rtl : ltr;
		setContentView(layout);
		mVariationLayout = ((VariationLayout) findViewById(R.id.variant_layout));
		final EllipsizingTextView itemName = (EllipsizingTextView)findViewById(R.id.catalog_name);
		final TextView itemPrice = (TextView)findViewById(R.id.catalog_item_price);
		final TextView buyNowText = (TextView)findViewById(R.id.store_item_details_buynow_text);
		final ImageView paypalImage = (ImageView)findViewById(R.id.store_item_details_paypal_icon);
		final ImageView itemImage = (ImageView)findViewById(R.id.catalog_item_image);
		final ImageView itemDefaultImage = (ImageView)findViewById(R.id.catalog_item_default_image);
		final LinearLayout negativeButtonLayout = (LinearLayout)findViewById(R.id.negative_button_layout);
		final ImageView negativeButtonImage = (ImageView)findViewById(R.id.negative_button_image);
		
		// Reports the current variant and quantity, then closes the dialog.
		negativeButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnNegativeButtonClicked(mSelectedVariant,mQuantity);
				dismiss();
			}
		});
		// Initial price is the entry's price as a float, formatted by ILocalization and prefixed
		// with the currency sign.
		String priceStr = mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)mEntry.getPriceValue());
		itemPrice.setText(priceStr);
		itemName.setText(mEntry.getName());
		mQuantityLayout = (View)findViewById(R.id.quantity_layout);
		mQuantitySelectionLayout = (RelativeLayout) mQuantityLayout.findViewById(R.id.variant_selection_layout);
		mSelectionTextView = (TextView) mQuantityLayout.findViewById(R.id.variant_selection);
		
		// A blank thumbnail shows the default image in place of the loaded one.
		if (Utils.Strings.isBlankString(mEntry.getThumbnailImage())){
			itemDefaultImage.setVisibility(View.VISIBLE);
			itemImage.setVisibility(View.GONE);
		}
		else{
			ImageLoader.getInstance().loadImage(itemImage, mEntry.getThumbnailImage());
			itemDefaultImage.setVisibility(View.GONE);
			itemImage.setVisibility(View.VISIBLE);
		}
		
		final LinearLayout buyNowLayout = (LinearLayout)findViewById(R.id.store_item_details_buy_button_layout);
		buyNowLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener the click does nothing and the dialog stays open.
				if (null != mListener){
					mListener.OnPositiveButtonClicked(mSelectedVariant,mQuantity);
					dismiss();
				}
			}
		});
		
		ImageView closeImage = (ImageView)findViewById(R.id.dismiss_image);
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Variants that removeUnavailableVariants drops never reach the VariationLayout and cannot
		// be chosen.
		ArrayList<? extends IVariant> filteredVariants = StoreUtils.removeUnavailableVariants((ArrayList) mEntry.getVariants());
		mVariationLayout.populateVariants(mEntry.getOptions(), filteredVariants, context, overrideTranslation,  new VariantSelectedListener() {
			
			@Override
			public void onVariantSelected(IVariant itemVariant) {
				// A non-null variant takes over name, image and price, each falling back to the
				// entry's value when the variant's is blank.
				IStoreItemVariant variant = (IStoreItemVariant) itemVariant;
				if (null != variant){
					String name;
					if (Utils.Strings.isBlankString(variant.getName())){
						name = mEntry.getName();
					}
					else{
						name = variant.getName();
					}
					itemName.setText(name);
					
					String image;
					if (Utils.Strings.isBlankString(variant.getThumbnailImage())){
						image = mEntry.getThumbnailImage();
					}
					else{
						image = variant.getThumbnailImage();
					}
					
					if (Utils.Strings.isBlankString(image)){
						itemDefaultImage.setVisibility(View.VISIBLE);
						itemImage.setVisibility(View.GONE);
					}
					else{
						ImageLoader.getInstance().loadImage(itemImage, image);
						itemDefaultImage.setVisibility(View.GONE);
						itemImage.setVisibility(View.VISIBLE);
					}
					
					// A zero or NaN price hides the price view rather than showing a zero amount.
					if (variant.getPriceValue() == 0 || Double.isNaN(variant.getPriceValue())){
						itemPrice.setVisibility(View.GONE);
					}
					else{
						itemPrice.setVisibility(View.VISIBLE);
						String priceStr = mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)variant.getPriceValue());
						itemPrice.setText(priceStr);
					}
					
					buyNowLayout.setEnabled(true);
					buyNowText.setEnabled(true);
					paypalImage.setImageResource(R.drawable.paypal);
					// Stored before populateQuantity so the buttons report this variant and the
					// quantity row is capped by its stock.
					mSelectedVariant = variant;	
					mQuantitySelectionLayout.setEnabled(true);
					negativeButtonLayout.setEnabled(true);
					negativeButtonImage.setEnabled(true);
					populateQuantity(variant);
				}
				else{
					// A null variant restores the entry's name and price and disables both
					// buttons; mSelectedVariant keeps its previous value.
					itemName.setText(mEntry.getName());
					if (mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue())){
						itemPrice.setVisibility(View.GONE);
					}
					else{
						itemPrice.setVisibility(View.VISIBLE);
						String priceStr = mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)mEntry.getPriceValue());
						itemPrice.setText(priceStr);
					}
					buyNowLayout.setEnabled(false);
					buyNowText.setEnabled(false);
					negativeButtonLayout.setEnabled(false);
					negativeButtonImage.setEnabled(false);
					paypalImage.setImageResource(R.drawable.paypal_disable);
				}
			}
		});
		
		// BuyNow hides the negative button; a PayPal provider gets the "buy now with" label, the
		// PayPal icon and tags, any other provider the plain label.
		if (VerificationDialogType.BuyNow == type){
			negativeButtonLayout.setVisibility(View.GONE);
			if (mPaymentProviderJson.optInt(TYPE_KEY) == PAYPAL_PROVIDER_TYPE){
				StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_WITH_KEY, overrideTranslation);		
				paypalImage.setVisibility(View.VISIBLE);
				buyNowLayout.setTag(TAG_BUY_NOW_PAYPAL);
				buyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT);
			}
			else{
				StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_KEY, overrideTranslation);
				paypalImage.setVisibility(View.GONE);
				buyNowLayout.setTag(TAG_BUY_NOW);
				buyNowText.setTag(TAG_BUY_NOW_TEXT);
				
			}
		}
		else if (VerificationDialogType.CartItem == type){
			negativeButtonLayout.setVisibility(View.VISIBLE);
			negativeButtonImage.setImageResource(R.drawable.cart_delete);
			Utils.Strings.setTranslatedString(buyNowText, LMS_KEY_STORE_CART_ITEM_UPDATE, overrideTranslation);
			paypalImage.setVisibility(View.GONE);
			buyNowText.setTag(TAG_CART_ITEM_TEXT);
			buyNowLayout.setTag(TAG_CART_ITEM);
		}

		else if (VerificationDialogType.WishlistToCart == type){
			negativeButtonLayout.setVisibility(View.VISIBLE);
			negativeButtonImage.setImageResource(R.drawable.add_to_cart);
			if (mPaymentProviderJson.optInt(TYPE_KEY) == PAYPAL_PROVIDER_TYPE){
				StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_WITH_KEY, overrideTranslation);		
				paypalImage.setVisibility(View.VISIBLE);
				buyNowLayout.setTag(TAG_BUY_NOW_PAYPAL);
				buyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT);
			}
			else{
				StoreUtils.setTranslatedString(buyNowText, LMS_STORE_BUY_NOW_KEY, overrideTranslation);
				paypalImage.setVisibility(View.GONE);
				buyNowLayout.setTag(TAG_BUY_NOW);
				buyNowText.setTag(TAG_BUY_NOW_TEXT);
			}
		}
		else {
			negativeButtonLayout.setVisibility(View.GONE);
			Utils.Strings.setTranslatedString(buyNowText, LMS_KEY_STORE_ADD_TO_CART, overrideTranslation);	
			paypalImage.setVisibility(View.GONE);
			buyNowText.setTag(TAG_CART_ITEM_TEXT);	
			buyNowLayout.setTag(TAG_CART_ITEM);
		}
		
		// When the item has options but every variant was filtered out, the out-of-stock text
		// replaces whatever label the type branch set.
		if (filteredVariants.size() == 0 && null != mEntry.getOptions() && mEntry.getOptions().size() > 0 ){
			Utils.Strings.setTranslatedString(buyNowText, LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK, overrideTranslation);

		}
		
		// A null selection leaves the VariationLayout's own default selection in place.
		if (null != variantSelection){
			mVariationLayout.setVariantSelections(variantSelection);
		}
		// Runs after the type branch so the tags set there are already on the views.
		LayoutApplier.getInstance().applyColors(findViewById(R.id.root_layout));		
		//Sending analytics
		Injector.getInstance().inject(IAnalytics.class)
        .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                .category(0)
                .action(24)
                .itemId(mEntry.getId())
                .isDataSelected(isAnyOptionSelected())
                .build());
		
		// populating inventory stock
		IStoreItemVariant selectedVariant = mEntry.getSelectedVariantObject();
		// The entry's selected variant may be null, which takes populateQuantity's no-entry path:
		// show mQuantity and keep the row enabled.
		populateQuantity(selectedVariant);
	}
	
	/**
	 * A stock in the range 0 to mSelectedQuantity caps the display and mQuantity; a negative or
	 * larger stock leaves mQuantity unchanged. For a request of 5, stock 3 shows 3 and sets
	 * mQuantity to 3, while stock 10 or -1 shows 5. Each call replaces the row's click listener so
	 * the picker uses the latest entry.
	 */
	private void populateQuantity(final IStoreBaseFeedItemData entry) {

		TextView nameView = (TextView)mQuantityLayout.findViewById(R.id.variant_name);
		final String title = Utils.Strings.getTranslatedText(LMS_KEY_STORE_QUANTITY_SELECT, mOverrideTranslation, null);
		nameView.setText(title);
		if (entry != null){
			if (entry.getInventoryStock() >= 0 && entry.getInventoryStock() <= mSelectedQuantity){

				mSelectionTextView.setText(String.valueOf(entry.getInventoryStock()));
				mQuantity = entry.getInventoryStock();
			}
			else{
				mSelectionTextView.setText(String.valueOf(mQuantity));
			}
			
			// Zero stock disables the quantity row so the picker cannot be opened.
			if (entry.getInventoryStock() == 0){
				mQuantitySelectionLayout.setEnabled(false);
			}
			else{
				mQuantitySelectionLayout.setEnabled(true);
			}
		}
		else{
			mSelectionTextView.setText(String.valueOf(mQuantity));
			mQuantitySelectionLayout.setEnabled(true);
		}
		
		mQuantitySelectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minimum is 1. With stock within the cap, max and value are the stock; otherwise
				// max is the larger of mQuantity and the stock, or 20 when stock is negative. For
				// stock -1 and mQuantity 25 the max is 25; for stock 8 and mSelectedQuantity 5 it
				// is 8.
				final NumberPicker picker = new NumberPicker(mContext);
				final int defaultMax = 20;
				picker.setMinValue(1);
				if (entry != null){
					if (entry.getInventoryStock() >= 0 && entry.getInventoryStock() <= mSelectedQuantity){
						picker.setMaxValue(entry.getInventoryStock());
						picker.setValue(entry.getInventoryStock());
					}
					else{
						int max = entry.getInventoryStock() >= 0 ? entry.getInventoryStock() : defaultMax;
						picker.setMaxValue(Math.max(max, mQuantity));
						picker.setValue(mQuantity);
					}
				}
				else{
					picker.setMaxValue(defaultMax);
					picker.setValue(mQuantity);
				}
				// Blocking descendant focus keeps the picker's text field from taking focus, so
				// the value changes only by scrolling.
				picker.setWrapSelectorWheel(false);
				picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				
				builder.setTitle(title);
				builder.setView(picker);

				AlertDialog alertDialog = builder.create();
				String okText = Utils.Strings.getTranslatedText(LME_KEY_STORE_VARIANT_DONE, mOverrideTranslation, null);
				// Only Done writes the picker value to mQuantity and the label; closing the alert
				// any other way leaves both unchanged.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int selectedValue =  picker.getValue();
						mQuantity = selectedValue;
						mSelectionTextView.setText(String.valueOf(selectedValue));
					}
				});
				alertDialog.show();
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * One index per option, as held by the VariationLayout.
	 */
	public int[] getVariantSelection(){
		return mVariationLayout.getVariantSelections();
	}

	/**
	 * True if any option index is not -1, where -1 marks an option with no choice; an empty array
	 * gives false. Sent with the analytics record in the constructor.
	 */
	public boolean isAnyOptionSelected() {
		boolean someVarientSelected = false;
		int[] variantSelectedIndexs = mVariationLayout.getVariantSelections();

		for (int index : variantSelectedIndexs) {
			if (-1 != index) {
				someVarientSelected = true;
				break;
			}
		}
		return someVarientSelected;
	}
}
