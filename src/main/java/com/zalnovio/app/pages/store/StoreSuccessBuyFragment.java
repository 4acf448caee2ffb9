/*
 * Shows a confirmation screen for one purchased store item. onCreateView inflates an RTL or LTR
 * layout and binds its views, then updateUIByData fills them, and LayoutApplier then colors the
 * finished tree. Name, thumbnail, price and currency come from mCurrentEntry, and each falls back
 * to mEntry when it is blank (or, for price, zero or NaN). Texts are resolved through StoreUtils
 * with the active feed's custom translation, and the share button hands mEntry to the controller.
 * A related-items strip appears only when the screen is not reached from the wishlist and the
 * controller reports items.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreBaseFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import org.json.JSONObject;

public class StoreSuccessBuyFragment extends ConduitFragment {

	/**
	 * Localization keys are passed as-is, braces and dollar sign included, to the translation
	 * lookup in StoreUtils.
	 */
	private static final String LMS_PARAM_SHARE_BUTTON_TEXT = "{$StoreSharePurchase}";
	private static final String LMS_PARAM_THANKS_TEXT = "{$StoreThanksForYourPurchase}";
	private static final String LMS_STORE_MORE_FROM_THE_SAME = "{$StoreMoreFromTheSame}";
	private LinearLayout mShareLayout;
	private TextView mRelatedItemsHeader;
	private EllipsizingTextView mItemName;
	private ImageView mItemImage;
	private ImageView mItemDefaultImage;
	private TextView mItemPrice;
	private View mRelatedItemsMainLayout;
	private View mRelatedItemsLayout;
	private TextView mShareText;
	private TextView mThanksText;
	private final IStoreController mController;
	/**
	 * Primary data source for every displayed field; when null, updateUIByData leaves the layout
	 * untouched.
	 */
	private final IStoreBaseFeedItemData mCurrentEntry;
	private final boolean mIsFromWishlist;
	/**
	 * Fallback source for blank fields of mCurrentEntry, and the item handed to the share action.
	 */
	private IStoreBaseFeedItemData mEntry;

	public StoreSuccessBuyFragment(IStoreController controller, IStoreBaseFeedItemData currentEntry, boolean isFromWishlist,IStoreBaseFeedItemData entry) {
		super();
		this.mController = controller;
		// Called here and again in onCreateView, so the custom view is cleared each time the view
		// is recreated, not only on construction.
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		this.mCurrentEntry = currentEntry;
		this.mIsFromWishlist = isFromWishlist;
		this.mEntry = entry;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle extras) {
		// Both layout variants must define every id looked up below, because the results are cast
		// and used without null checks.
		View root = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.store_success_buy_rtl : R.layout.store_success_buy, container, false);
		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
		mShareLayout = (LinearLayout) root.findViewById(R.id.store_share_button_layout);
		mShareText = (TextView) root.findViewById(R.id.store_share_text);
		mItemName = (EllipsizingTextView) root.findViewById(R.id.catalog_name);
		mItemImage = (ImageView) root.findViewById(R.id.catalog_item_image);
		mItemDefaultImage = (ImageView) root.findViewById(R.id.catalog_item_default_image);
		mItemPrice = (TextView) root.findViewById(R.id.catalog_item_price);
		mRelatedItemsLayout = root.findViewById(R.id.store_item_related_items);
		mRelatedItemsMainLayout = root.findViewById(R.id.store_item_related_items_main_layout);
		mThanksText = (TextView) root.findViewById(R.id.success_thanks_header);
		mRelatedItemsHeader = (TextView) root.findViewById(R.id.store_item_details_related_items_title);

		// Must run after the findViewById lookups, since updateUIByData dereferences those fields.
		updateUIByData();
		LayoutApplier.getInstance().applyColors(root);
		Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
		return root;
	}

	private void updateUIByData() {
		// With a null entry, no text, price, share listener or related-items visibility is set, so
		// the layout's defaults remain.
		if (mCurrentEntry != null) {
			String name = mCurrentEntry.getName();
			if(Utils.Strings.isBlankString(name) && mEntry != null){
				name = mEntry.getName();
			}
			String image = mCurrentEntry.getThumbnailImage();
			if(Utils.Strings.isBlankString(image) && mEntry != null){
				image = mEntry.getThumbnailImage();
			}
			double price = mCurrentEntry.getPriceValue();
			// Zero and NaN both count as missing; e.g. current price 0 and mEntry price 12.5 gives
			// 12.5, while if mEntry is null the price stays 0 and is hidden below.
			if((price == 0 || Double.isNaN(price)) && mEntry != null){
				price = mEntry.getPriceValue();
			}
			String currency = mCurrentEntry.getCurrencySign();
			if(Utils.Strings.isBlankString(currency) && mEntry != null){
				currency = mEntry.getCurrencySign();
			}

			if (Utils.Strings.isBlankString(image)) {
				mItemDefaultImage.setVisibility(View.VISIBLE);
				mItemImage.setVisibility(View.GONE);
			} else {
				ImageLoader.getInstance().loadImage(mItemImage, image);
				mItemDefaultImage.setVisibility(View.GONE);
				mItemImage.setVisibility(View.VISIBLE);
			}

			mItemName.setText(name);

			// The currency sign is prepended to the localized number; a blank currency that also
			// had no fallback simply adds nothing before the number.
			if (price != 0 && !Double.isNaN(price)) {
				mItemPrice.setVisibility(View.VISIBLE);
				String priceStr = currency + Injector.getInstance().inject(ILocalization.class).formatNumber((float) price);
				mItemPrice.setText(priceStr);
			} else {
				mItemPrice.setVisibility(View.GONE);
			}
			// getActiveFeed() must be non-null here, since its custom translation is read
			// unconditionally.
			JSONObject overrideTranslation = mController.getActiveFeed().getCustomTranslation();
			StoreUtils.setTranslatedString(mShareText, LMS_PARAM_SHARE_BUTTON_TEXT, overrideTranslation);
			StoreUtils.setTranslatedString(mThanksText, LMS_PARAM_THANKS_TEXT, overrideTranslation);
			StoreUtils.setTranslatedString(mRelatedItemsHeader, LMS_STORE_MORE_FROM_THE_SAME, overrideTranslation);
			mShareLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shares mEntry, not mCurrentEntry, so the shared item is the fallback entry,
					// which may be null.
					mController.executeShare(getActivity(), mEntry, false);
				}
			});
			populateRelatedItems();
		}
	}
	private void populateRelatedItems() {
		// The && short-circuits, so from the wishlist the controller is never asked for related
		// items; 4 matches the four tile slots that StoreUtils.populateRelatedItemsView lays out.
		if(!mIsFromWishlist && mController.getRelatedItems(mCurrentEntry, mRelatedItemsLayout, 4,
				getActivity())){
			mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
		} else {
			mRelatedItemsMainLayout.setVisibility(View.GONE);
		}

	}
}
