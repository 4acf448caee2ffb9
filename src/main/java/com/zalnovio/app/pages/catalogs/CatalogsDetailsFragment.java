/*
 * Shows one catalog item from the controller's active feed: its name, a price split into whole and
 * cents parts, HTML details in a WebView, up to three images with a large preview, and buy, email
 * and web-link actions. updateUIByData is called from onCreate after setData stores the item, and
 * again from onCreateView after the views are bound. It does nothing until both the item and the
 * views exist, so whichever call comes second fills the screen. Thumbnail clicks set
 * mCurrentImageIndex, and the preview's click handler passes that index to the gallery together
 * with three parallel lists of images, titles and descriptions.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.Utils.UI;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

import static com.zalnovio.app.Utils.UI.PHOTO_PLACEHOLDER_ICON_ID;

public class CatalogsDetailsFragment extends ConduitFragment {
    
    /**
     * Localization keys for the "current price" and "buy now" labels, looked up with the feed's
     * custom translation.
     */
    public static final String COLLECTIONS_BUY_NOW_KEY = "CollectionsBuyNow";
    public static final String COLLECTIONS_CURRENT_PRICE_KEY = "CollectionsCurrentPrice";
    
    private TextView mItemName;
    private TextView mItemPrice;
    private TextView mItemCurrency;
    private TextView mItemPriceCents;
    private WebView mItemDetailsWebView;
    private LinearLayout mItemImagesLayout;
    private LinearLayout mItemBuyBtn;
    private LinearLayout mItemPriceLayout;
    private LinearLayout mMain3ImageLayout;
    private RelativeLayout mPriceAndBuyLayout;
    private LinearLayout mItemMainImageLayout;
    private ICatalogsFeedItemData mEntry;
    private ImageView mItemImage;
    private ImageView mLinkImage;
    private ImageView mEmailImage;
    private TextView mCurrentPrice;
    private TextView mBuyNow;
    /**
     * Gallery start position: reset to 0 on every UI update and set to 0, 1 or 2 by the thumbnail
     * click handlers.
     */
    private int mCurrentImageIndex;
    private ImageView mItemMain1Image;
    private ImageView mItemMain2Image;
    private ImageView mItemMain3Image;
    /**
     * Parallel lists kept at equal length: entry i of each describes the i-th non-blank main
     * image, and they are rebuilt on each populateImages call.
     */
    ArrayList<String> mImageArray = new ArrayList<String>();
    ArrayList<String> mTitleArray = new ArrayList<String>();
    ArrayList<String> mDescArray = new ArrayList<String>();
    
    private ICatalogsController mController;
    
    /**
     * The controller supplies the active feed, from which both the displayed item and the custom
     * translations are read.
     */
    public CatalogsDetailsFragment(ICatalogsController controller) {
        super();
        mController = controller;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setData();
    }
    
    /**
     * Captures the feed's current item once, in onCreate; later changes to the feed's current item
     * are not picked up by this fragment.
     */
    private void setData() {
        mEntry = mController.getActiveFeed().getCurrentFeedItem();
        updateUIByData();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        View rootView = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl()
                ? R.layout.catalog_page_details_item_rtl : R.layout.catalog_page_details_item, container, false);
        mEmailImage = (ImageView) rootView.findViewById(R.id.catalog_item_details_email);
        mLinkImage = (ImageView) rootView.findViewById(R.id.catalog_item_details_link);
        mCurrentPrice = (TextView) rootView.findViewById(R.id.catalog_item_details_current_price);
        mBuyNow = (TextView) rootView.findViewById(R.id.catalog_item_details_buy_now);
        mItemName = (TextView) rootView.findViewById(R.id.catalog_item_details_name);
        mItemPrice = (TextView) rootView.findViewById(R.id.catalog_item_details_price_value);
        mItemPriceCents = (TextView) rootView.findViewById(R.id.catalog_item_details_price_cents);
        mItemPriceLayout = (LinearLayout) rootView.findViewById(R.id.catalog_item_details_price_layout);
        mItemCurrency = (TextView) rootView.findViewById(R.id.catalog_item_details_price_currency);
        mItemDetailsWebView = (WebView) rootView.findViewById(R.id.catalog_item_details_details_webview);
        mItemBuyBtn = (LinearLayout) rootView.findViewById(R.id.catalog_item_details_btn_layout);
        mItemImagesLayout = (LinearLayout) rootView.findViewById(R.id.catalog_item_details_images_layout);
        mItemMainImageLayout = (LinearLayout) rootView.findViewById(R.id.catalog_item_details_main_image_layout);
        mPriceAndBuyLayout = (RelativeLayout) rootView.findViewById(R.id.catalog_details_price_and_buy_layout);
        mItemImage = (ImageView) rootView.findViewById(R.id.catalog_item_details_image);
        mItemMain1Image = (ImageView) rootView.findViewById(R.id.catalog_item_details_main1_image);
        mItemMain2Image = (ImageView) rootView.findViewById(R.id.catalog_item_details_main2_image);
        mItemMain3Image = (ImageView) rootView.findViewById(R.id.catalog_item_details_main3_image);
        mMain3ImageLayout = (LinearLayout) rootView.findViewById(R.id.catalog_item_details_main3_image_layout);
        
        LayoutApplier.getInstance().applyColors(rootView);
        
        updateUIByData();
        
        return rootView;
    }

    private void updateUIByData() {
        // mCurrentPrice is only assigned in onCreateView, so this guard skips the call made from
        // onCreate, when no views exist yet.
        if ((mEntry != null) && (mCurrentPrice != null)) {
            mCurrentImageIndex = 0;
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            
            mCurrentPrice.setText(localization.getTranslatedString(COLLECTIONS_CURRENT_PRICE_KEY, getCustomTranslation(), null));
            mBuyNow.setText(localization.getTranslatedString(COLLECTIONS_BUY_NOW_KEY, getCustomTranslation(), null));
            
            mItemName.setText(mEntry.getName());
            // A zero or NaN price hides the price with INVISIBLE, which keeps its space; the whole
            // price-and-buy bar is removed only when there is also no store link.
            if ((mEntry.getPriceValue() == 0) || (Double.isNaN(mEntry.getPriceValue()))) {
                mItemPriceLayout.setVisibility(View.INVISIBLE);
                if (Strings.isBlankString(mEntry.getStoreLink())) {
                    mPriceAndBuyLayout.setVisibility(View.GONE);
                }
            } else {
                // Math.round(price * 100) gives total cents, and integer division by 100 keeps the
                // whole part; for 19.999 this is round(1999.9) = 2000, so the whole part is 20 and
                // the cents are 0.
                mItemPrice.setText(localization.formatNumber((int) (Math.round(mEntry.getPriceValue() * 100) / 100)));
                mItemCurrency.setText(mEntry.getCurrencySign());
                // The remainder of the same rounded cent total; for 12.34 it is 1234 % 100 = 34,
                // and for 12.05 it is 5, formatted with the pattern "00".
                int cents = (int) (Math.round(mEntry.getPriceValue() * 100) % 100);
                if (cents != 0) {
                    mItemPriceCents.setText(localization.formatNumber(cents, "00"));
                } else {
                    // Whole-number prices show no cents text.
                    mItemPriceCents.setText("");
                }
            }
            
            // Renders the item's HTML details in the WebView, passing the item id along.
            UI.loadHtmlInWebView(getActivity(), mItemDetailsWebView, mEntry.getDetails(), false, null, null, null, null, null, mEntry.getId());
            
            populateImages();
            populateLinks();
        }
    }

    /**
     * Each action reads mEntry when it is clicked, so it uses the item stored at that moment.
     */
    private void populateLinks() {
        if (Strings.isBlankString(mEntry.getStoreLink())) {
            // The buy button is made INVISIBLE rather than GONE, so it keeps its place in the
            // layout; the email and link icons below are removed with GONE.
            mItemBuyBtn.setVisibility(View.INVISIBLE);
        } else {
            mItemBuyBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.Navigation.openInternalBrowser(v.getContext(),
                            mEntry.getStoreLink(), true, null, mEntry.getId());
                }
                
            });
        }
        
        if (Strings.isBlankString(mEntry.getEmail())) {
            mEmailImage.setVisibility(View.GONE);
        } else {
            mEmailImage.setVisibility(View.VISIBLE);
            mEmailImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a mailto URI from the item's address and opens it through the same
                    // internal-browser call as the other links.
                    String mailto = "mailto:" + mEntry.getEmail();
                    Utils.Navigation.openInternalBrowser(v.getContext(),
                            mailto, true, null, mEntry.getId());
                }
            });
        }
        
        if (Strings.isBlankString(mEntry.getWebLink())) {
            mLinkImage.setVisibility(View.GONE);
        } else {
            mLinkImage.setVisibility(View.VISIBLE);
            mLinkImage.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Utils.Navigation.openInternalBrowser(v.getContext(),
                            mEntry.getWebLink(), true, null, mEntry.getId());
                }
            });
        }
    }

    /**
     * Three cases: with no first image, the whole main-image area is hidden; with a first image
     * but no second, only the thumbnail strip is hidden and the preview still shows image one;
     * with both, the thumbnails are shown with click handlers, and the third thumbnail is
     * optional.
     */
    private void populateImages() {
        if (Strings.isBlankString(mEntry.getMain1Image())) {
            mItemMainImageLayout.setVisibility(View.GONE);
        } else if (Strings.isBlankString(mEntry.getMain2Image())) {
            mItemImagesLayout.setVisibility(View.GONE);
        } else {
            mItemImagesLayout.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadImage(mItemMain1Image, mEntry.getMain1Image(),
                    PHOTO_PLACEHOLDER_ICON_ID);
            mItemMain1Image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each thumbnail swaps the large preview and records its position, so the
                    // gallery opens at the image the user last picked.
                    mCurrentImageIndex = 0;
                    ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image(),
                            PHOTO_PLACEHOLDER_ICON_ID);
                }                                
            });
            ImageLoader.getInstance().loadImage(mItemMain2Image, mEntry.getMain2Image(),
                    PHOTO_PLACEHOLDER_ICON_ID);
            mItemMain2Image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentImageIndex = 1;
                    ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain2Image(),
                            PHOTO_PLACEHOLDER_ICON_ID);
                }                                
            });
            
            if (Strings.isBlankString(mEntry.getMain3Image())) {
                mMain3ImageLayout.setVisibility(View.GONE);
            } else {
                mMain3ImageLayout.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().loadImage(mItemMain3Image, mEntry.getMain3Image(),
                        PHOTO_PLACEHOLDER_ICON_ID);
                mItemMain3Image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentImageIndex = 2;
                        ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain3Image(),
                                PHOTO_PLACEHOLDER_ICON_ID);
                    }                                
                });
            }
        }
        
        // Cleared first so that a repeated call, such as when the view is recreated, does not
        // append duplicates.
        mImageArray.clear();
        mTitleArray.clear();
        mDescArray.clear();
        // Only non-blank images are added, each with the item name as its title and an empty
        // description. For example, with images one and three set and image two blank, the lists
        // hold 2 entries, and the thumbnail strip is hidden, so the index stays 0.
        if (!Strings.isBlankString(mEntry.getMain1Image())) {
            ImageLoader.getInstance().loadImage(mItemMain1Image, mEntry.getMain1Image(), PHOTO_PLACEHOLDER_ICON_ID);
            mImageArray.add(mEntry.getMain1Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
        }
        if (!Strings.isBlankString(mEntry.getMain2Image())) {
            ImageLoader.getInstance().loadImage(mItemMain2Image, mEntry.getMain2Image(), PHOTO_PLACEHOLDER_ICON_ID);
            mImageArray.add(mEntry.getMain2Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
        }
        if (!Strings.isBlankString(mEntry.getMain3Image())) {
            ImageLoader.getInstance().loadImage(mItemMain3Image, mEntry.getMain3Image(), PHOTO_PLACEHOLDER_ICON_ID);
            mImageArray.add(mEntry.getMain3Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
        }
            
        // The preview always starts on the first image, which matches the index being reset to 0
        // in updateUIByData.
        ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image(), PHOTO_PLACEHOLDER_ICON_ID);
        mItemImage.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               // The arrays are built at click time from the current lists, so the gallery sees
               // the latest images.
               String[] imagesUrl = mImageArray.toArray(new String[mImageArray.size()]);
               String[] titles = mTitleArray.toArray(new String[mTitleArray.size()]);
               String[] descs = mDescArray.toArray(new String[mDescArray.size()]);
               Utils.Navigation.showGallery(getActivity(),
                       mCurrentImageIndex,
                       imagesUrl,
                       null,
                       titles,
                       descs,
                       null,
                       null,
                       null,
                       mEntry.getId());
           }
        });
    }
    
    /**
     * The feed-level translation JSON, used as a custom source for the label lookups.
     */
    private JSONObject getCustomTranslation() {
        return mController.getActiveFeed().getCustomTranslation();
    }

}
