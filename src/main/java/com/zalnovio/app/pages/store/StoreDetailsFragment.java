/*
 * Shows one store item's details page: name, price, description, shipping and tax, an image pager,
 * related items, variant and quantity pickers, and buy, add-to-cart, wishlist and share controls.
 * onCreate settles which item is shown, onCreateView binds every view and then updateUIByData
 * fills them from that item. When the variant layout reports a choice through onVariantSelected,
 * the description, prices, images and quantity are refilled from the variant, falling back to the
 * main item for blank fields. Buying passes through a VerificationDialog into startBuyProcess,
 * which registers this fragment with ECommerceManager and opens a checkout URL in the internal
 * browser. The purchase result later arrives as a URI in sendInternalMessage, which opens the
 * success page at once or defers it to the next onResume.
 */
package com.zalnovio.app.pages.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServiceMap.IServiceMapEntry;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.e_commerce.ECommerceManager.ECommerceImplementer;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.store.ImageViewPagerAdapter.OnImageViewClickedListener;
import com.zalnovio.app.pages.store.VerificationDialog.VerificationButtonsListener;
import com.zalnovio.app.pages.store.VerificationDialog.VerificationDialogType;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreBaseFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreItemVariant;
import com.zalnovio.app.utils.HTMLParsing;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;
import com.zalnovio.app.views.VariationLayout;
import com.zalnovio.app.views.VariationLayout.IVariant;
import com.zalnovio.app.views.VariationLayout.VariantSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store item details fragment
 * 
 */
public class StoreDetailsFragment extends ConduitFragment implements
		ECommerceImplementer, VariantSelectedListener {

	/**
	 * Values of the "result" query parameter: addResultParams writes them into the close URLs, and
	 * sendInternalMessage compares the returned parameter against SUCCESS_KEY.
	 */
	private static final String FAIL_KEY = "fail";
	private static final String SUCCESS_KEY = "success";
	/**
	 * Service map key used by startBuyProcess to look up the base checkout URL.
	 */
	private static final String STORE_CHECKOUT_BUYNOW = "STORE_CHECKOUT_BUYNOW";

	/**
	 * Keys read from the payment provider JSON. optInt returns 0 when "type" is missing, so a
	 * provider object without a type matches PAYPAL_PROVIDER_TYPE and gets the PayPal button.
	 */
	private static final String PROVIDER_KEY = "provider";
	private static final String TYPE_KEY = "type";
	private static final String PROVIDER_ID_KEY = "providerId";

	/**
	 * Keys of the parameter JSON handed to UrlGenerator. productId, globalAppId, provider and
	 * purchaseParams sit at the top level, while the success and failure URLs and the quantity sit
	 * inside purchaseParams.
	 */
	private static final String SUCCESS_URL_KEY = "successUrl";
	private static final String FAIL_URL_KEY = "failureUrl";
	private static final String PRODUCT_ID_KEY = "productId";
	private static final String GLOBAL_APP_ID_KEY = "globalAppId";
	private static final String PURCHASE_PARAMS_KEY = "purchaseParams";

	/**
	 * Serves both as the ECommerceManager implementer key and as the key_name query value in the
	 * close URLs, so the two places always carry the same name.
	 */
	private static final String STORE_RESPONDER = "store";
	private static final int PAYPAL_PROVIDER_TYPE = 0;

	private static final String QUANTITY_KEY = "quantity";

	/**
	 * Translation placeholder keys; each one is resolved together with the active feed's custom
	 * translation JSON from getFeedOverrideTranslation.
	 */
	private static final String LMS_STORE_ITEM_SHIPPING_PRICE = "{$StoreItemShippingPrice}";
	private static final String LMS_STORE_ITEM_TAX_RATE = "{$StoreItemTaxRate}";
	private static final String LMS_STORE_MORE_FROM_THE_SAME = "{$StoreMoreFromTheSame}";
	private static final String LMS_KEY_STORE_QUANTITY_SELECT = "{$StoreSelectQuantityTitle}";
	private static final String LMS_STORE_WISHLIST = "{$StoreWishlist}";
	private static final String LMS_STORE_SHARE = "{$HtmlTextShareButtonText}";
	private static final String LMS_KEY_STORE_VARIANT_DONE = "{$StoreVariantDone}";
	/**
	 * Tag strings put on the buy button and its text in populateBuyButton. That runs inside
	 * updateUIByData, before LayoutApplier.applyColors is applied to the whole view in
	 * onCreateView.
	 */
	private static String TAG_BUY_NOW_PAYPAL = "clr_donation_btn_bg round_edges_4_4_4_4";
	private static String TAG_BUY_NOW_PAYPAL_TEXT = "clr_donation_btn_hdlTxt";
	private static String TAG_BUY_NOW = "clr_contTypeA_actBtn_bg round_edges_4_4_4_4";
	private static String TAG_BUY_NOW_TEXT = "clr_contTypeA_actBtn_hdlTxt";
	private static final String LMS_STORE_ITEM_DESCRIPTION_READ_MORE = "{$StoreItemDescriptionReadMore}";
	private static final String LMS_STORE_ITEM_DESCRIPTION_READ_LESS = "{$StoreItemDescriptionReadLess}";
	private static final String LMS_STORE_ITEM_DESCRIPTION = "{$StoreItemDescription}";
	private static final String LMS_STORE_BUY_NOW_SOLD_OUT = "{$StoreBuyNowSoldOut}";
	private static final String LMS_STORE_BUY_NOW_WITH_KEY = "{$StoreBuyNowWith}";
	private static final String LMS_STORE_BUY_NOW_KEY = "{$CollectionsBuyNow}";

	/**
	 * Image counter format, for example index 1 of 5 images gives "2/5".
	 */
	private final String INDEX_STRING_FORMAT = "%d/%d";

	private ImageView mPaypalImage;
	private LinearLayout mAddToCartLayout;
	private ImageView mAddToCartIcon;
	private TextView mBuyNowText;

	/**
	 * Main item shown by the page. It may be null from the constructor, but onCreate fills it in,
	 * and onCreateView reads it before any null check.
	 */
	private IStoreFeedItemData mEntry;
	private TextView mItemName;
	private TextView mItemPrice;
	private View mItemDescriptionLayout;
	private EllipsizingTextView mItemDescription;
	private TextView mItemDescriptionHeader;
	private LinearLayout mItemBuyBtn;
	private TextView mItemShipping;
	private TextView mItemTax;
	private TextView mItemShippingHeader;
	private TextView mItemTaxHeader;
	private View mItemShippingLayout;
	private View mItemTaxLayout;
	private View mRelatedItemsLayout;
	private TextView mRelatedItemsHeader;
	private TextView mShowMore;
	private View mRelatedItemsMainLayout;

	private ViewPager mImagesViewPager;
	private TextView mImagesCounterView;

	private View mImagesMainView;

	/**
	 * Page last selected in the image pager. Reset to 0 by updateUIByData, and passed to the
	 * full-screen gallery as the starting image.
	 */
	private int mCurrentImageIndex;

	private VariationLayout mVariantLayout;
	private View mPricePadding;
	private LinearLayout mVariantQuantityLayout;
	private View mQuantityLayout;
	private TextView mQuantityTextView;
	private RelativeLayout mQuantitySelectionLayout;
	/**
	 * Comparison threshold used by populateQuantity. It starts from the item's stored selected
	 * quantity and is reset to 1 whenever a new variant is chosen.
	 */
	private int mSelectedQuantity;

	// AddToCart and Wish list
	private LinearLayout mShareLayout;
	private LinearLayout mWishlistLayout;
	private ImageView mWishlistIcon;
	private TextView mAddToWishlistText;
	private TextView mShareText;

	/**
	 * Rebuilt on every gallery open as parallel arrays, holding one title and one empty
	 * description per image URL.
	 */
	ArrayList<String> mTitleArray = new ArrayList<String>();
	ArrayList<String> mDescArray = new ArrayList<String>();

	/**
	 * Item or variant currently being bought. Set by startBuyProcess and handed to
	 * openSuccessFragment once the purchase succeeds.
	 */
	private IStoreBaseFeedItemData mCurrentEntry;
	private Action mCartAction;
	private IStoreController mController;

	private boolean mShowRelatedItems = true;
	/**
	 * Set when a success result arrives while the fragment is paused, and cleared by onResume
	 * after it opens the success page.
	 */
	private boolean mNeedToOpenSuccessFragment = false;
	/**
	 * True only between onResume and onPause; sendInternalMessage uses it to decide whether it can
	 * navigate right away.
	 */
	private boolean mResumed = false;

	// Add to cart + Variants
	private boolean variantsAvailable = false;
	/**
	 * Last variant passed to onVariantSelected, compared by reference so that repeating the same
	 * selection does not repopulate the page.
	 */
	private IStoreItemVariant mSelectedVariant = null;
	/**
	 * Quantity sent with a purchase or cart save. It is clamped to stock in populateQuantity and
	 * updated by the quantity picker and both verification dialogs.
	 */
	private int mQuantity = 1; // quantity selected by user
	/**
	 * Variant selection copied back from the add-to-cart dialog when it closes, and reapplied to
	 * the variant layout in onResume.
	 */
	private int mVariantSelection[] = null; // Selection by user (need to keep
											// them for change in selection)

	// Wishlist
	private boolean inWishlist = true;

	/**
	 * A null _entry is allowed; onCreate then takes the active feed's current item.
	 * showRelatedItems controls the related section here, and its inverse is passed to
	 * openSuccessFragment.
	 */
	public StoreDetailsFragment(IStoreFeedItemData _entry,
			IStoreController _controller, boolean showRelatedItems) {
		super();
		mController = _controller;
		mShowRelatedItems = showRelatedItems;
		mEntry = _entry;
	}

	/**
	 * Adds a toolbar cart action with priority 1, then refreshes the cart badge. Pressing the
	 * action opens the cart feed using the active feed header's payment provider JSON and this
	 * item's currency sign.
	 */
	@Override
	protected void buildActions(IPageEnvironment environment) {
		super.buildActions(environment);

		mCartAction = new Action.Builder()
				.setActionResponder(new Action.ActionResponder() {

					@Override
					public void onActionPressed(Action action) {

						mController.openCartFeed(
								getActivity(),
								mController.getActiveFeed()
										.getHeader().getPaymentProviderJson(),
								mEntry.getCurrencySign());

					}
				})
				.setActionTitle("cart", getFeedOverrideTranslation())
				.setActionId(14)
				.setActionIcon(R.drawable.cart)
				.setActionPriority(1).build();

		environment.addAction(mCartAction);
		mController.updateCartBadge(environment, getActivity());

	}

	/**
	 * Returns null when there is no controller or no active feed; every translation call in this
	 * class passes this value through.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null) ? mController
				.getActiveFeed().getCustomTranslation() : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if we have a static entry
		if (mEntry == null) {
			// Runs before onCreateView, which depends on mEntry being set.
			mEntry = mController.getActiveFeed().getCurrentFeedItem();
		}
	}

	/**
	 * Create the content view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Chooses the right-to-left or left-to-right layout based on the app data's RTL flag; both
		// layouts must contain every id looked up below.
		IAppData appData = Injector.getInstance().inject(IAppData.class);

		View fragmentView = inflater
				.inflate(
						appData.isRtl() ? R.layout.store_item_details_rtl
								: R.layout.store_item_details, container, false);

		mItemName = (TextView) fragmentView
				.findViewById(R.id.store_item_details_title_text);

		mItemPrice = (TextView) fragmentView
				.findViewById(R.id.store_item_details_price_value);
		mItemDescriptionLayout = fragmentView
				.findViewById(R.id.store_item_details_desc_layout);
		mItemDescription = (EllipsizingTextView) fragmentView
				.findViewById(R.id.store_item_details_desc_text);
		mItemDescriptionHeader = (TextView) fragmentView
				.findViewById(R.id.store_item_details_item_desc_header);
		mItemBuyBtn = (LinearLayout) fragmentView
				.findViewById(R.id.store_item_details_buy_button_layout);
		mItemShipping = (TextView) fragmentView
				.findViewById(R.id.store_item_details_shipping_price_value);
		mItemTax = (TextView) fragmentView
				.findViewById(R.id.store_item_details_tax_value);
		mItemShippingHeader = (TextView) fragmentView
				.findViewById(R.id.store_item_details_shipping_price_text);
		mItemTaxHeader = (TextView) fragmentView
				.findViewById(R.id.store_item_details_tax_text);
		mItemShippingLayout = fragmentView
				.findViewById(R.id.store_item_shipping_layout);
		mItemTaxLayout = fragmentView.findViewById(R.id.store_item_tax_layout);
		mRelatedItemsMainLayout = fragmentView
				.findViewById(R.id.store_item_related_items_main_layout);
		mRelatedItemsLayout = fragmentView
				.findViewById(R.id.store_item_related_items);
		mRelatedItemsHeader = (TextView) fragmentView
				.findViewById(R.id.store_item_details_related_items_title);
		mShowMore = (TextView) fragmentView
				.findViewById(R.id.store_item_details_desc_show_more);
		mImagesViewPager = (ViewPager) fragmentView
				.findViewById(R.id.store_item_details_image_pager);
		mImagesCounterView = (TextView) fragmentView
				.findViewById(R.id.store_item_details_image_index);
		mVariantLayout = (VariationLayout) fragmentView
				.findViewById(R.id.variants_layout);
		mImagesMainView = fragmentView
				.findViewById(R.id.store_item_details_image_layout);

		mBuyNowText = (TextView) fragmentView
				.findViewById(R.id.store_item_details_buynow_text);
		mPaypalImage = (ImageView) fragmentView
				.findViewById(R.id.store_item_details_paypal_icon);
		mPricePadding = fragmentView
				.findViewById(R.id.store_item_details_price_padding);

		// Add to cart + variant size data.
		mAddToCartLayout = (LinearLayout) fragmentView
				.findViewById(R.id.add_to_cart_layout);
		mAddToCartIcon = (ImageView) fragmentView
				.findViewById(R.id.add_to_cart_icon);

		mVariantQuantityLayout = (LinearLayout) fragmentView
				.findViewById(R.id.variant_quantity_layout);
		mQuantityLayout = fragmentView.findViewById(R.id.quantity_layout);
		mQuantityTextView = (TextView) mQuantityLayout
				.findViewById(R.id.variant_selection);
		mQuantitySelectionLayout = (RelativeLayout) mQuantityLayout
				.findViewById(R.id.variant_selection_layout);
		// Read directly from mEntry, so a null entry would fail here, before updateUIByData gets
		// to its own null check.
		mSelectedQuantity = mEntry.getSelectedQuantity();

		// Wish list + share data
		mShareLayout = (LinearLayout) fragmentView
				.findViewById(R.id.share_layout);
		mWishlistLayout = (LinearLayout) fragmentView
				.findViewById(R.id.wishlist_layout);
		mWishlistIcon = (ImageView) fragmentView
				.findViewById(R.id.wishlist_icon);
		mAddToWishlistText = (TextView) fragmentView
				.findViewById(R.id.add_to_wishlist_text);
		mShareText = (TextView) fragmentView.findViewById(R.id.share_text);

		// Populate data
		updateUIByData();

		// Apply colors
		LayoutApplier.getInstance().applyColors(fragmentView);

		return fragmentView;
	}

	/**
	 * Does all work only when mEntry is set. populateBuyButton runs before populateVariants so
	 * that a sold-out state found there can replace the buy label it wrote.
	 */
	private void updateUIByData() {

		if (mEntry != null) {

			mCurrentImageIndex = 0;
			mItemBuyBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBuyPressed();
				}
			});
			// Add to cart

			mAddToCartLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The add-to-cart dialog opens with the variant layout's current selections
					// and mQuantity, and the user can change both inside it.
					final VerificationDialog d = new VerificationDialog(
							getActivity(), R.style.verificationDialogStyle,
							mEntry, mVariantLayout.getVariantSelections(),
							getFeedOverrideTranslation(), mQuantity, mEntry
									.getPaymentProviderJson(),
							VerificationDialogType.AddToCart, mEntry
									.getCurrencySign(),
							new VerificationButtonsListener() {

								@Override
								public void OnPositiveButtonClicked(
										IStoreItemVariant variant, int quantity) {
									// Add to cart clicked, add item to cart.

									mQuantity = quantity;

									// With variants, the chosen variant is saved along with a
									// controller-built text describing it; without variants, the
									// item is saved with a null variant and empty text.
									if (variantsAvailable) {
										// If we have variants, save the
										// selected one
										String variantText = mController
												.buildVariantText(variant,
														mEntry);
										mController.saveCartItem(mEntry,
												variant, mQuantity,
												variantText, getActivity());

									} else {
										// No variants, this is the default
										mController.saveCartItem(mEntry, null,
												mQuantity, "", getActivity());
									}

									// Refreshes the badge through the injected page environment,
									// because no environment reference is kept after buildActions.
									mController
											.updateCartBadge(
													Injector.getInstance()
															.inject(IPageEnvironment.class),
													getActivity());
								}

								@Override
								public void OnNegativeButtonClicked(
										IStoreItemVariant variant, int quantity) {
								}
							});

					// Dismissal runs on every close, whichever button was used. With variants, the
					// dialog's selection is kept in mVariantSelection for onResume and pushed back
					// into the layout; the quantity label is resynced in all cases.
					d.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Return the selection to its place.
							if (variantsAvailable) {
								mVariantSelection = ((VerificationDialog) dialog)
										.getVariantSelection();
								mVariantLayout
										.setVariantSelections(mVariantSelection);
							}
							mQuantityTextView
									.setText(String.valueOf(mQuantity));
						}
					});

					d.show();
				}
			});

			mShareLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Share action
					mController.executeShare(getActivity(), mEntry, true);

				}
			});

			// WishList handling

			if (mController.isInWishlist(mEntry.getId(), getActivity())) {
				// Initial wishlist state comes from the controller; the flag and the icon are kept
				// in step on each later toggle.
				inWishlist = true;
				mWishlistIcon.setImageResource(R.drawable.added_towishist);
			} else {
				inWishlist = false;
				mWishlistIcon.setImageResource(R.drawable.addtowishist);
			}

			mWishlistLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag flips locally before the controller call, so the next tap toggles
					// back without asking the controller again.
					if (inWishlist) {
						// On the wish list, remove it

						inWishlist = false;
						// The last analytics argument is computed after the removal, so it is true
						// when this removal leaves the wishlist empty.
						mController.removeItemFromWishlist(mEntry.getId(),
								getActivity());
						// Analytics:
						Utils.Usages.sendListInteractionUsage(
								2,
								mEntry.getId(),
								mController
										.getWishlistUuid(((IStoreFeedData) mController
												.getActiveFeed())
												.getCollectionId()),
								0,
								1,
								null,
								mEntry.getId(),
								false,
								mController.getWishlistSize(getActivity()) == 0);
						mWishlistIcon
								.setImageResource(R.drawable.addtowishist);

					} else {
						// Not in wishlist. Add it.
						inWishlist = true;
						// Computed before the save, so it is true when this item becomes the first
						// one in the wishlist.
						boolean firstItem = (mController
								.getWishlistSize(getActivity()) == 0);
						mController.saveWishlistItem(mEntry.getId(), mEntry
								.getMeta().toString(), getActivity());
						// Analytics:
						Utils.Usages.sendListInteractionUsage(
								1,
								mEntry.getId(),
								mController
										.getWishlistUuid(((IStoreFeedData) mController
												.getActiveFeed())
												.getCollectionId()),
								0,
								1,
								null,
								mEntry.getId(),
								firstItem,
								false);

						mWishlistIcon.setImageResource(R.drawable.added_towishist);
					}

					// The pulse animation plays on both add and remove.
					Animation shake = AnimationUtils.loadAnimation(
							getActivity(), R.anim.wishlist_pulse);

					mWishlistIcon.startAnimation(shake);

				}
			});

			// Translate statics
			StoreUtils.setTranslatedString(mAddToWishlistText,
					LMS_STORE_WISHLIST, getFeedOverrideTranslation());
			StoreUtils.setTranslatedString(mShareText, LMS_STORE_SHARE,
					getFeedOverrideTranslation());

			// The description must be set before handleDescriptionSize, whose listener measures
			// the laid-out text.
			populateDescription(mEntry, false);
			handleDescriptionSize(); // Add size changed listener for
										// ellisepsized text description

			populateShippingAndTax(mEntry, false);
			populateRelatedItems();
			populateImages(mEntry, false);
			populateBuyButton();

			
			// If the item already has a selected variant, the quantity reflects that variant's
			// stock; otherwise it reflects the item's own stock.
			IStoreItemVariant variantSelection = mEntry.getSelectedVariantObject();
			if (variantSelection != null) {
				populateQuantity(variantSelection); // Display current selected variant
												// quantity

			} else {
			
				populateQuantity(mEntry);
			}

			// Runs last. It can disable the buy controls and overwrite the buy label written by
			// populateBuyButton.
			populateVariants();
		}
	}

	/**
	 * Populate quantity list for user selection. Max = stock quantity, if
	 * exists.
	 * 
	 * @param entry
	 */
	private void populateQuantity(final IStoreBaseFeedItemData entry) {

		// Sets the translated title, the quantity label and the selector's enabled state, then
		// replaces the click listener so the picker reads this entry's stock.
		TextView nameView = (TextView) mQuantityLayout
				.findViewById(R.id.variant_name);
		final String title = Utils.Strings.getTranslatedText(
				LMS_KEY_STORE_QUANTITY_SELECT, getFeedOverrideTranslation(),
				null);
		nameView.setText(title);

		if (entry != null) {

			// Clamps only when stock is positive. For example, stock 3 with mQuantity 5 gives
			// mQuantity 3, while stock 0 or a negative stock leaves mQuantity unchanged.
			if (entry.getInventoryStock() > 0
					&& mQuantity > entry.getInventoryStock()) {
				mQuantity = entry.getInventoryStock();
			}

			// The label shows the stock when it is known and no greater than mSelectedQuantity;
			// otherwise it shows mQuantity. Stock 2 with mSelectedQuantity 4 shows "2". Stock 10
			// with mSelectedQuantity 1 and mQuantity 3 shows "3". Negative stock always shows
			// mQuantity.
			if (entry.getInventoryStock() >= 0
					&& entry.getInventoryStock() <= mSelectedQuantity) {
				mQuantityTextView.setText(String.valueOf(entry
						.getInventoryStock()));
			} else {
				mQuantityTextView.setText(String.valueOf(mQuantity));
			}

			// Only exactly zero stock disables the selector; a negative stock keeps it enabled.
			if (entry.getInventoryStock() == 0) {
				// No more available, disable the selector
				mQuantitySelectionLayout.setEnabled(false);
			} else {
				mQuantitySelectionLayout.setEnabled(true);
			}

		} else {
			// No entry, set defaults
			mQuantityTextView.setText(String.valueOf(1));
			mQuantitySelectionLayout.setEnabled(true);

		}

		// Click handling

		mQuantitySelectionLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Prepare the dialog size for selection
				final NumberPicker np = new NumberPicker(getActivity());
				np.setMinValue(1);

				// Picker range mirrors the label rule. Known stock no greater than
				// mSelectedQuantity gives max and value equal to the stock. Otherwise max is the
				// stock, or max(20, mQuantity) when stock is negative, and the value is
				// min(mQuantity, max). For example, stock -1 and mQuantity 25 gives 1..25 at 25;
				// stock 8, mSelectedQuantity 1 and mQuantity 3 gives 1..8 at 3.
				if (entry != null) {

					if (entry.getInventoryStock() >= 0
							&& entry.getInventoryStock() <= mSelectedQuantity) {
						np.setMaxValue(entry.getInventoryStock());
						np.setValue(entry.getInventoryStock());
					} else {
						np.setMaxValue(entry.getInventoryStock() >= 0 ? entry
								.getInventoryStock() : Math.max(20, mQuantity));
						np.setValue(Math.min(mQuantity, np.getMaxValue())); // Auto select the last item
												// selected by user
					}

				} else {
					// With no entry the picker offers 1 to 20, starting at 1.
					np.setMaxValue(20);
					np.setValue(1);
				}

				// Wrapping is off so the value stops at its bounds, and focus is blocked for the
				// picker's child views so the value changes only by scrolling.
				np.setWrapSelectorWheel(false);
				np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(title);

				builder.setView(np);
				AlertDialog d = builder.create();

				final String okText = Utils.Strings.getTranslatedText(
						LMS_KEY_STORE_VARIANT_DONE,
						getFeedOverrideTranslation(), null);
				// Only a positive button exists; closing the dialog any other way leaves mQuantity
				// and the label unchanged.
				d.setButton(DialogInterface.BUTTON_POSITIVE, okText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// On 'OK' Selected
								// Save the settings.
								int selectedValue = np.getValue();
								mQuantity = selectedValue;
								mQuantityTextView.setText(String
										.valueOf(selectedValue));

							}
						});

				d.show();

			}
		});

	}

	/**
	 * Populate buy button button text.
	 */
	private void populateBuyButton() {

		// There are three cases. With no provider, buy and add-to-cart are hidden and the price
		// padding is shown. With provider type 0, the PayPal label, icon and tags are used. Any
		// other type gets the regular label and tags.
		if (mEntry.getPaymentProviderJson() == null) {
			// No provider, can't buy this item.
			mItemBuyBtn.setVisibility(View.GONE);
			mAddToCartLayout.setVisibility(View.GONE); // remove add to cart as
														// well
			mPricePadding.setVisibility(View.VISIBLE);
		} else if (mEntry.getPaymentProviderJson().optInt(TYPE_KEY) == PAYPAL_PROVIDER_TYPE) {
			StoreUtils.setTranslatedString(mBuyNowText,
					LMS_STORE_BUY_NOW_WITH_KEY, getFeedOverrideTranslation());
			mBuyNowText.setTag(TAG_BUY_NOW_PAYPAL_TEXT); // set paypal
															// text
			mPaypalImage.setVisibility(View.VISIBLE); // Show paypal image
			mPricePadding.setVisibility(View.GONE);
			mItemBuyBtn.setTag(TAG_BUY_NOW_PAYPAL); // set paypal background
		} else {
			StoreUtils.setTranslatedString(mBuyNowText, LMS_STORE_BUY_NOW_KEY,
					getFeedOverrideTranslation());
			mBuyNowText.setTag(TAG_BUY_NOW_TEXT); // set TAG regularly
			mPaypalImage.setVisibility(View.GONE); // Hide paypal image
			mItemBuyBtn.setTag(TAG_BUY_NOW); // set regular background
		}
	}

	/**
	 * Populate variant visible text for user selection.
	 */
	private void populateVariants() {

		// The item counts as having variants when its option list is non-empty. Unavailable
		// variants are filtered out before the layout is populated, and this fragment is
		// registered as its selection listener.
		if (mEntry.getOptions() != null && mEntry.getOptions().size() > 0) {
			// Have variants, handle them

			variantsAvailable = true;
			ArrayList<? extends IVariant> entryVariants = StoreUtils
					.removeUnavailableVariants((ArrayList) mEntry
							.getVariants());
			mVariantLayout.populateVariants(mEntry.getOptions(), entryVariants,
					getActivity(), getFeedOverrideTranslation(), this);
			mVariantLayout.setVisibility(View.VISIBLE);
			mVariantQuantityLayout.setVisibility(View.VISIBLE);

			// If every variant was filtered out, all buy and cart controls are disabled and the
			// label reads sold out.
			if (entryVariants.size() == 0) {
				// Not available, no variants with inventory

				mItemBuyBtn.setEnabled(false);
				mAddToCartLayout.setEnabled(false);
				mAddToCartIcon.setEnabled(false);
				mBuyNowText.setEnabled(false);
				StoreUtils.setTranslatedString(mBuyNowText,
						LMS_STORE_BUY_NOW_SOLD_OUT,
						getFeedOverrideTranslation());

			}

		} else {
			// No variants, product is default
			variantsAvailable = false;
			// Without variants, the item is shown as sold out when its inventory status is nonzero
			// or its stock is exactly 0; a negative stock alone does not disable it.
			mVariantLayout.setVisibility(View.GONE);
			mVariantQuantityLayout.setVisibility(View.GONE);

			// Check if the item should be disabled

			if (mEntry.getInventoryStatus() != 0
					|| mEntry.getInventoryStock() == 0) {
				// Disable the item

				mItemBuyBtn.setEnabled(false);
				mAddToCartLayout.setEnabled(false);
				mAddToCartIcon.setEnabled(false);
				mBuyNowText.setEnabled(false);
				StoreUtils.setTranslatedString(mBuyNowText,
						LMS_STORE_BUY_NOW_SOLD_OUT,
						getFeedOverrideTranslation());
			}
		}

	}

	/**
	 * Populate related items visible section
	 */
	private void populateRelatedItems() {

		// Display only if related items are available
		if (mShowRelatedItems
				&& mController.getRelatedItems(mEntry, mRelatedItemsLayout, 4,
						getActivity())) {

			// Shown only when mShowRelatedItems is true and the controller reports that it filled
			// the layout with up to 4 items. Because of &&, the controller is not called at all
			// when the flag is false.
			mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
			StoreUtils.setTranslatedString(mRelatedItemsHeader,
					LMS_STORE_MORE_FROM_THE_SAME, getFeedOverrideTranslation());
		} else {
			mRelatedItemsMainLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Load shipping and tax data if exists
	 */
	private void populateShippingAndTax(IStoreBaseFeedItemData entry,
			boolean withVariants) {

		// The currency sign falls back to the main item only in variant mode, when the variant's
		// own sign is blank.
		String currencySign = entry.getCurrencySign();
		if (Utils.Strings.isBlankString(currencySign) && withVariants) {
			// Take the currency sign from the main entry in case we use
			// variants
			currencySign = mEntry.getCurrencySign();
		}

		StoreUtils.setTranslatedString(mItemShippingHeader,
				LMS_STORE_ITEM_SHIPPING_PRICE, getFeedOverrideTranslation());
		StoreUtils.setTranslatedString(mItemTaxHeader, LMS_STORE_ITEM_TAX_RATE,
				getFeedOverrideTranslation());

		// Raw values are set first and then replaced by formatted text below, or their rows are
		// hidden when the value is zero.
		mItemShipping.setText(String.valueOf(entry.getShippingPrice()));
		mItemTax.setText(String.valueOf(entry.getTaxPrice()));

		// Fix price text
		if (entry.getPriceValue() == 0.0
				|| Double.isNaN(entry.getPriceValue())) {
			// A price of 0 or NaN hides the price. Otherwise the price is the currency sign plus
			// the localized number, for example "$" and 12.5 give "$" followed by
			// formatNumber(12.5f).
			mItemPrice.setVisibility(View.GONE);
		} else {
			mItemPrice.setVisibility(View.VISIBLE);
			String priceStr = currencySign
					+ Injector.getInstance().inject(ILocalization.class)
							.formatNumber((float) entry.getPriceValue());
			mItemPrice.setText(priceStr);
		}

		// Fix shipping text
		if (entry.getShippingPrice() == 0.0
				|| Double.isNaN(entry.getShippingPrice())) {
			mItemShippingLayout.setVisibility(View.GONE);
		} else {
			mItemShippingLayout.setVisibility(View.VISIBLE);
			String priceStr;

			// A fixed shipping price gets the currency sign in front; otherwise it is a
			// percentage, for example 5 becomes formatNumber(5f) + "%".
			if (entry.isShippingPriceFixed()) {
				// Item shipping price is not percentage, add currency sign
				priceStr = currencySign
						+ Injector.getInstance()
								.inject(ILocalization.class)
								.formatNumber((float) entry.getShippingPrice());
			} else {
				// items is percentage, add %
				priceStr = Injector.getInstance()
						.inject(ILocalization.class)
						.formatNumber((float) entry.getShippingPrice()) + "%";
			}

			mItemShipping.setText(priceStr);
		}

		// Fix tax text
		if (entry.getTaxPrice() == 0.0 || Double.isNaN(entry.getTaxPrice())) {
			mItemTaxLayout.setVisibility(View.GONE);
		} else {
			mItemTaxLayout.setVisibility(View.VISIBLE);
			String priceStr;

			// Tax follows the same fixed-or-percentage rule as shipping.
			if (entry.isTaxPriceFixed()) {
				// Item tax price is not percentage, add currency sign
				priceStr = currencySign
						+ Injector.getInstance().inject(ILocalization.class)
								.formatNumber((float) entry.getTaxPrice());
			} else {
				// items is percentage, add %
				priceStr = Injector.getInstance()
						.inject(ILocalization.class)
						.formatNumber((float) entry.getTaxPrice()) + "%";
			}
			mItemTax.setText(priceStr);
		}

	}

	/**
	 * In variant mode, a blank variant title or description falls back to the main item's. The
	 * description row is hidden when the raw text, or the text with HTML tags removed, is blank;
	 * for example "<p></p>" strips to blank and hides it.
	 */
	private void populateDescription(final IStoreBaseFeedItemData entry,
			boolean withVariants) {

		String title = entry.getName();
		if (Utils.Strings.isBlankString(title) && withVariants) {
			// Variant has no title, try the main item
			title = mEntry.getName();
		}

		String strippedDesc;
		String formattedDesc = entry.getDescription();
		if (Utils.Strings.isBlankString(formattedDesc) && withVariants) {
			// Variant has no text, try the main item
			formattedDesc = mEntry.getDescription();
		}

		mItemName.setText(title);
		strippedDesc = Utils.Strings.stripHTMLTags(formattedDesc);

		if (Utils.Strings.isBlankString(formattedDesc)
				|| Utils.Strings.isBlankString(strippedDesc)) {
			// remove the item if empty
			mItemDescriptionLayout.setVisibility(View.GONE);
		} else {
			mItemDescriptionLayout.setVisibility(View.VISIBLE);

			StoreUtils.setTranslatedString(mItemDescriptionHeader,
					LMS_STORE_ITEM_DESCRIPTION, getFeedOverrideTranslation());
			// The HTML is turned into styled text and stored as a spannable buffer.
			mItemDescription.setText(HTMLParsing.transformHtml(
					mItemDescription, formattedDesc), BufferType.SPANNABLE);
		}
		
	}

	/**
	 * Add size changed listener to the description field. In case there are more
	 * lines than the allowed maximum, truncate the text with ellipsis and display
	 * the hidden text further when clicking on the 'show more' button.
	 */
	private void handleDescriptionSize() {
		// Add listener for size change. After a size change, it is possible
		// to get the line count.

		mItemDescription
				.setmOnSizeChangedListener(new OnSizeChangedListener() {
					// The maximum line count comes from an integer resource. Before the text is
					// laid out, getLayout() is null and the listener stays registered for the next
					// size change. Once a layout exists, the check runs once and the listener
					// removes itself, so the later setMaxLines call does not trigger it again.
					@Override
					public void onSizeChanged(int w, int h) {

						// Get the maximum lines allowed.
						final int maxLinesDisplay = getResources()
								.getInteger(
										R.integer.store_item_description_lines_max);
						// Check that the bounds are filled
						if (mItemDescription.getLayout() != null) {

							int currentLinesNum = mItemDescription.getLayout()
									.getLineCount();

							if (currentLinesNum > maxLinesDisplay) {

								// Truncate the text and set the 'show more'
								// option
								mItemDescription.setMaxLines(maxLinesDisplay);

								StoreUtils.setTranslatedString(mShowMore,
										LMS_STORE_ITEM_DESCRIPTION_READ_MORE,
										getFeedOverrideTranslation());

								mShowMore
										.setVisibility(android.view.View.VISIBLE);
								mShowMore
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												// The toggle compares the current max lines with the
												// limit. When they are equal, it expands to
												// Integer.MAX_VALUE and shows "read less"; otherwise
												// it collapses back to the limit and shows "read
												// more".
												if (maxLinesDisplay == mItemDescription
														.getMaxLines()) {
													StoreUtils
															.setTranslatedString(
																	mShowMore,
																	LMS_STORE_ITEM_DESCRIPTION_READ_LESS,
																	getFeedOverrideTranslation());

													mItemDescription
															.setMaxLines(Integer.MAX_VALUE);
												} else {
													StoreUtils
															.setTranslatedString(
																	mShowMore,
																	LMS_STORE_ITEM_DESCRIPTION_READ_MORE,
																	getFeedOverrideTranslation());

													mItemDescription
															.setMaxLines(maxLinesDisplay);
												}

											}
										});
							}

							// Remove the listener, no further need.
							mItemDescription
									.setmOnSizeChangedListener(null);
						}
					}
				});
	}

	/**
	 * Populate images viewer
	 */
	private void populateImages(final IStoreBaseFeedItemData entry,
			boolean withVariants) {

		// A variant whose gallery is null keeps the images already shown. A variant with an empty
		// list, or the main item with a null or empty list, hides the image section.
		List<String> array = entry.getImageGallery();

		// A variant without images keeps the images currently displayed
		if (array != null || !withVariants) {

			if (array == null || array.size() == 0) {
				// No more images
				mImagesMainView.setVisibility(View.GONE);
			} else {

				final List<String> imagesArray = array;

				// Images exist, display them
				mImagesMainView.setVisibility(View.VISIBLE);
				// Each call builds a new adapter from an array copy of the URLs. The page listener
				// tracks the selected index for the gallery and updates the counter.
				ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(
						getActivity(),
						imagesArray.toArray(new String[imagesArray.size()]));
				mImagesViewPager.setAdapter(adapter);
				mImagesViewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageScrolled(int i, float v, int i2) {
							}

							@Override
							public void onPageSelected(int i) {
								mCurrentImageIndex = i;
								setImagesCounterText(i);
							}

							@Override
							public void onPageScrollStateChanged(int i) {
							}
						});

				// Set the selection listener
				adapter.setOnImageViewClickedListener(new OnImageViewClickedListener() {

					@Override
					public void onImageViewClicked() {
						// On tap, the gallery and title fall back to the main item's when the
						// variant has none. The gallery opens at mCurrentImageIndex, with every
						// image titled the same and given a blank description.
						List<String> array = entry.getImageGallery();
						if (array == null) {
							array = mEntry.getImageGallery();
						}

						String title = entry.getName();
						if (Utils.Strings.isBlankString(title)) {
							title = mEntry.getName();
						}

						String[] urlArray = array.toArray(new String[entry
								.getImageGallery().size()]);
						mTitleArray = new ArrayList<String>();
						mDescArray = new ArrayList<String>();

						int imageCount = array.size();
						for (int i = 0; i < imageCount; i++) {
							mTitleArray.add(title);
							mDescArray.add("");
						}

						String[] titleArray = mTitleArray
								.toArray(new String[mTitleArray.size()]);
						String[] descArray = mDescArray
								.toArray(new String[mDescArray.size()]);

						Utils.Navigation.showGallery(getActivity(),
								mCurrentImageIndex, urlArray, null, titleArray,
								descArray, null, null, null, mEntry.getId());

					}
				});

				// The counter starts at the first page of the new adapter.
				setImagesCounterText(0);
			}
		}
	}

	/**
	 * Reads the image count from the pager's current adapter. Fewer than 2 images leave the
	 * counter empty; otherwise it shows one-based text such as "1/3".
	 */
	private void setImagesCounterText(int index) {
		// Populate text with current image number
		int images = mImagesViewPager.getAdapter().getCount();

		if (2 > images) {
			// Remove page index text if we have only one image
			mImagesCounterView.setText("");
		} else {
			mImagesCounterView.setText(String.format(INDEX_STRING_FORMAT,
					index + 1, images));
		}
	}

	/**
	 * When a purchase succeeded while the fragment was paused, the deferred success page opens
	 * now. Otherwise the saved variant selection and quantity label are restored. In both cases
	 * the fragment is marked resumed and the cart badge is refreshed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ECommerceManager.getInstance().refresh();

		// Check if need to open the success fragment
		if (mNeedToOpenSuccessFragment) {
			mController.openSuccessFragment(getActivity(), mCurrentEntry,
					!mShowRelatedItems, mEntry);
			mNeedToOpenSuccessFragment = false;
		} else {

			// Check if need to re-set variant/quantity selection.
			if (variantsAvailable && (mVariantSelection != null)) {
				mVariantLayout.setVariantSelections(mVariantSelection);
			}

			mQuantityTextView.setText(String.valueOf(mQuantity));
		}

		mResumed = true;

		mController.updateCartBadge(Injector.getInstance().inject(
				IPageEnvironment.class), getActivity());

	}

	/**
	 * Clearing mResumed makes a later success result set the deferred flag instead of navigating
	 * away.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mResumed = false;
	}

	/**
	 * Handle buy button clicked.
	 */
	private void onBuyPressed() {

		// Start buy process for the currect item
		final VerificationDialog d = new VerificationDialog(getActivity(),
				R.style.verificationDialogStyle, mEntry,
				mVariantLayout.getVariantSelections(),
				getFeedOverrideTranslation(), mQuantity,
				mEntry.getPaymentProviderJson(),
				VerificationDialogType.BuyNow, mEntry.getCurrencySign(),
				new VerificationButtonsListener() {

					// A returned variant is bought; a null variant buys the main item only when it
					// has no variants. A null variant on an item with variants starts nothing.
					@Override
					public void OnPositiveButtonClicked(
							IStoreItemVariant variant, int quantity) {
						// Buy process, go on with it

						if (variant != null) {
							// Have variant, use it.
							mQuantity = quantity;
							startBuyProcess(variant);
						} else if (!variantsAvailable) {
							// This is a simple item, no variants available
							// use item for buy item process.
							mQuantity = quantity;
							startBuyProcess(mEntry);
						}
					}

					@Override
					public void OnNegativeButtonClicked(
							IStoreItemVariant variant, int quantity) {
					}
				});

		// Restores the layout's selection from the dialog. Unlike the add-to-cart dialog, it does
		// not store that selection in mVariantSelection.
		d.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Return the selection to its place.
				if (variantsAvailable) {
					mVariantLayout
							.setVariantSelections(((VerificationDialog) dialog)
									.getVariantSelection());
				}
			}
		});

		d.show();
	}

	/**
	 * Save the given entry (either the main item or a variant) in
	 * mCurrentEntry member and start the buy action in another page.
	 * 
	 * @param entry
	 *            Entry to buy
	 */
	private void startBuyProcess(IStoreBaseFeedItemData entry) {

		// Records the entry and registers this fragment under STORE_RESPONDER before opening the
		// browser, so the later result reaches sendInternalMessage. Any exception is only logged,
		// and how far the steps got depends on where it was thrown.
		if (entry != null) {

			try {

				mCurrentEntry = entry;
				ECommerceManager.getInstance().setImplementer(
						STORE_RESPONDER, this);

				IServiceMapEntry serviceMapEntry = Injector.getInstance()
						.inject(IServiceMap.class)
						.getServiceEntry(STORE_CHECKOUT_BUYNOW);

				// The resulting shape is {productId, globalAppId, provider,
				// purchaseParams:{quantity, successUrl, failureUrl}}, and it is expanded into the
				// service URL by UrlGenerator.
				JSONObject paramsJSON = new JSONObject();
				paramsJSON.put(PRODUCT_ID_KEY, entry.getId());
				paramsJSON.put(GLOBAL_APP_ID_KEY,
						AppEngine.getInstance().getAppId());

				JSONObject providerJSON = entry.getPaymentProviderJson();

				// Make sure to take the provider from the main entry
				// in case we have not provided one.
				if (providerJSON == null) {
					// A variant without its own provider inherits the main item's provider.
					providerJSON = mEntry.getPaymentProviderJson();
				}
				paramsJSON.put(PROVIDER_KEY, providerJSON);

				JSONObject purchaseParamsJSON = new JSONObject();
				purchaseParamsJSON.put(QUANTITY_KEY, mQuantity);

				// Must run before purchaseParams is attached, so that the close URLs travel inside
				// it.
				addResultParams(purchaseParamsJSON);

				paramsJSON.put(PURCHASE_PARAMS_KEY, purchaseParamsJSON);

				String url = UrlGenerator.getInstance().generateUrl(
						serviceMapEntry.getUrl(), paramsJSON);

				Utils.Navigation.openInternalBrowser(getActivity(), url, true,
						null, mCurrentEntry.getId());

				// Analytics
				AnalyticsBuilderObject builder = new AnalyticsBuilderObject.Builder()
						.category(0)
						.action(17)
						.status(0)
						.paymentType(1)
						.itemId(entry.getId())
						.providerType(
								entry.getPaymentProviderJson()
										.optInt(TYPE_KEY))
						.providerId(
								entry.getPaymentProviderJson()
										.optString(PROVIDER_ID_KEY))
						.build();

				Injector.getInstance().inject(IAnalytics.class)
						.addGlobalAnalyticsRecord(builder);

			} catch (Exception e) {
				Utils.Log.e("StoreDetailsFragment", "startBuyProcess", e);
			}
		}
	}

	private void addResultParams(JSONObject params) {
		try {
			Uri.Builder successUrl = new Uri.Builder();
			successUrl.scheme("cimp").authority("shouldclose")
					.appendQueryParameter("key_name", STORE_RESPONDER)
					.appendQueryParameter("result", SUCCESS_KEY);

			Uri.Builder failUrl = new Uri.Builder();
			failUrl.scheme("cimp").authority("shouldclose")
					.appendQueryParameter("key_name", STORE_RESPONDER)
					.appendQueryParameter("result", FAIL_KEY);

			params.put(SUCCESS_URL_KEY, successUrl.build().toString());
			params.put(FAIL_URL_KEY, failUrl.build().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always reports itself as active to ECommerceManager.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * Reads the "result" query parameter. On success, it opens the success page now if resumed or
	 * defers it to onResume, and logs analytics with status 1; any other value logs status 2. Both
	 * records use the main item's provider. The finally block always unregisters the implementer,
	 * so a registration handles only one result. Returns false if any step throws.
	 */
	@Override
	public boolean sendInternalMessage(String message) {

		try {

			Uri parsedUri = Uri.parse(message);
			String result = parsedUri.getQueryParameter("result");
			if (result.equals(SUCCESS_KEY)) {

				// Purchase succeeded, open success page
				if (mResumed) {
					mController.openSuccessFragment(getActivity(), mCurrentEntry,
							!mShowRelatedItems, mEntry);
				} else {
					mNeedToOpenSuccessFragment = true;
				}

				// Analytics
				AnalyticsBuilderObject builder = new AnalyticsBuilderObject.Builder()
						.category(0)
						.action(17)
						.status(1)
						.paymentType(1)
						.itemId(mEntry.getId())
						.providerType(
								mEntry.getPaymentProviderJson()
										.optInt(TYPE_KEY))
						.providerId(
								mEntry.getPaymentProviderJson()
										.optString(PROVIDER_ID_KEY))
						.build();

				Injector.getInstance().inject(IAnalytics.class)
						.addGlobalAnalyticsRecord(builder);
			} else {
				// Analytics
				AnalyticsBuilderObject builder = new AnalyticsBuilderObject.Builder()
						.category(0)
						.action(17)
						.status(2)
						.paymentType(1)
						.itemId(mEntry.getId())
						.providerType(
								mEntry.getPaymentProviderJson()
										.optInt(TYPE_KEY))
						.providerId(
								mEntry.getPaymentProviderJson()
										.optString(PROVIDER_ID_KEY))
						.build();

				Injector.getInstance().inject(IAnalytics.class)
						.addGlobalAnalyticsRecord(builder);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			ECommerceManager.getInstance().setImplementer(STORE_RESPONDER,
					null);
		}

		return true;
	}

	/**
	 * 
	 * VARIANT LAYOUT FUNCTIONS
	 * 
	 */
	@Override
	public void onVariantSelected(IVariant variant) {

		// Skips all repopulating when the same variant reference arrives again. A new variant
		// refills the fields with main-item fallbacks, re-enables the quantity selector and
		// records its id on mEntry. mSelectedQuantity is reset to 1 before populateQuantity, so a
		// variant with stock 1 shows 1 and its picker allows only 1. A null variant restores the
		// main item's description, prices and images, but not its quantity.
		IStoreItemVariant entry = (IStoreItemVariant) variant;

		if (mSelectedVariant != variant) {

			if (variant != null) {

				populateDescription(entry, true);
				populateShippingAndTax(entry, true);
				populateImages(entry, true);

				// Set default quantity state
				mQuantitySelectionLayout.setEnabled(true);

				// Set the selected variant
				mEntry.setSelectedVariant(((IStoreItemVariant) variant).getId());

				// Reset quantity for the newly selected variant
				mSelectedQuantity = 1;
				populateQuantity(entry);

			} else {
				// No variant selected, load default

				populateDescription(mEntry, false);
				populateShippingAndTax(mEntry, false);
				populateImages(mEntry, false);

			}
		}

		// Updated even when unchanged, holding the cast reference used by the next comparison.
		mSelectedVariant = entry;
	}

}
