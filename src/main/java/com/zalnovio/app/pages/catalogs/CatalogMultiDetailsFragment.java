/*
 * Shows one catalog feed entry in detail next to a list of the feed's entries: a main image with
 * up to three thumbnails, the name, a price split into units and cents, HTML description and
 * details, and buy, email and web link buttons. onCreate reads the current entry from the
 * controller's active feed. onCreateView inflates the layout, and setupView finds the fixed views,
 * binds the entry, wires the thumbnail and link click handlers and applies colors. Clicking a list
 * row moves the feed's current index and rebinds the detail pane. bindDetailsData fills the shared
 * image, title and description lists, and the main image click hands them to the gallery.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds single catalog item info
 *
 */
public class CatalogMultiDetailsFragment extends
        BaseListFragment<ICatalogsFeedData, ICatalogsFeedItemData> {

    /**
     * Holds non item specific layout data to avoid refind views
     */
    private static class CatalogItemViewHolder {
        LinearLayout catalogItemImageLayout;
        TextView catalogItemName;
        TextView catalogItemPrice;
        ImageView catalogItemImage;
    }

    /**
     * Localization key for the buy-now label; populateLinks looks it up together with the feed's
     * custom translation.
     */
    public final static String COLLECTIONS_BUY_NOW_KEY = "CollectionsBuyNow";

    private ImageView mItemImage, mItemMain1Image, mItemMain2Image, mItemMain3Image;
    private TextView mBuyNow;
    private ImageView mEmailImage;
    private ImageView mLinkImage;
    private LinearLayout mThumbImagesLayout;
    private LinearLayout mItemBuyBtn;
    private ICatalogsFeedItemData mEntry;
    private int mOrientation;
    private View root;
    /**
     * Position handed to the gallery as its starting image; a thumbnail click sets it to 0, 1 or
     * 2, and bindDetailsData resets it to 0 for every new entry.
     */
    private int mCurrentImageIndex;

    /**
     * Parallel lists passed to the gallery, one element per non-blank main image in the order
     * main1, main2, main3; each entry adds its name as the title and an empty description.
     */
    ArrayList<String> mImageArray = new ArrayList<String>();
    ArrayList<String> mTitleArray = new ArrayList<String>();
    ArrayList<String> mDescArray = new ArrayList<String>();

    public CatalogMultiDetailsFragment(ICatalogsController controller) {
        super(controller);
        // Multi-pane display is turned on here, so isMultiPaneDisplay() is true when the
        // description and details HTML are loaded.
        setMultiPaneDisplay(true);
    }

    @Override
    protected boolean shouldOpenFirstOnMultiPane() {
        // No list item is opened automatically; the detail pane starts on the feed's current item,
        // taken in onCreate.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry is read once here; after that only onItemClicked replaces it. Detaching and
        // reattaching on rotation rebuilds the view but keeps this entry.
        mEntry = mController.getActiveFeed().getCurrentFeedItem();
        mOrientation = getResources().getConfiguration().orientation;
    }

    private ICatalogsController getController() {
        return (ICatalogsController) mController;
    }

    @Override
    protected int getLayoutRes() {
        return mIsRTL ? R.layout.catalog_multi_details_layout_rtl : R.layout.catalog_multi_details_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root must be set before setupView, because bindDetailsData returns at once while root is
        // null.
        root = super.onCreateView(inflater, container, savedInstanceState);
        setupView();
        return root;
    }

    private void setupView() {
        mEmailImage = (ImageView) root.findViewById(R.id.catalog_item_details_email);
        mLinkImage = (ImageView) root.findViewById(R.id.catalog_item_details_link);
        mBuyNow = (TextView) root.findViewById(R.id.catalog_item_details_buy_now);
        mItemBuyBtn = (LinearLayout) root.findViewById(R.id.catalog_item_details_btn_layout);
        mItemImage = (ImageView) root.findViewById(R.id.catalog_item_details_image);
        mItemMain1Image = (ImageView) root.findViewById(R.id.catalog_item_details_main1_image);
        mItemMain2Image = (ImageView) root.findViewById(R.id.catalog_item_details_main2_image);
        mItemMain3Image = (ImageView) root.findViewById(R.id.catalog_item_details_main3_image);
        mThumbImagesLayout = (LinearLayout) root.findViewById(R.id.catalog_details_images_thumb_layout);

        // Binding runs after all fields above are found, because it changes the thumbnail views
        // and the thumbnail layout. Colors are applied last, over the bound views.
        bindDetailsData();
        populateImages();
        populateLinks();
        LayoutApplier.getInstance().applyColors(root);
    }

    /**
     * Click handlers are attached only when the matching link is non-empty. They read mEntry when
     * clicked, not when attached, so after a row click they act on the new entry. A handler left
     * from an earlier entry is not removed; bindDetailsData hides its view instead.
     */
    private void populateLinks() {
        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        mBuyNow.setText(localization.getTranslatedString(
                COLLECTIONS_BUY_NOW_KEY,
                getCustomTranslation(),
                null));

        if (!mEntry.getStoreLink().equals("")) {
            mItemBuyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getStoreLink(), true, null, mEntry.getId());
                }
            });
        }
        if (!mEntry.getEmail().equals("")) {
            mEmailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mailto = "mailto:" + mEntry.getEmail();
                    Utils.Navigation.openInternalBrowser(v.getContext(), mailto, true, null, mEntry.getId());
                }
            });
        }

        if (!mEntry.getWebLink().equals("")) {
            mLinkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getWebLink(), true, null, mEntry.getId());
                }
            });
        }
    }

    /**
     * Handlers are attached only once, from setupView. Each reads mEntry at click time, so
     * onItemClicked does not need to call this again. A thumbnail click swaps the large image and
     * records the gallery start index.
     */
    private void populateImages() {
        mItemMain1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentImageIndex = 0;
                ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
            }
        });
        mItemMain2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentImageIndex = 1;
                ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain2Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
            }
        });
        mItemMain3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentImageIndex = 2;
                ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain3Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
            }
        });
        mItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lists are copied to arrays at click time, so the gallery gets the images of
                // the entry bound last.
                Utils.Navigation.showGallery(getActivity(),
                        mCurrentImageIndex,
                        mImageArray.toArray(new String[mImageArray.size()]),
                        null,
                        mTitleArray.toArray(new String[mTitleArray.size()]),
                        mDescArray.toArray(new String[mDescArray.size()]),
                        null,
                        null,
                        null,
                        mEntry.getId());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        //Reset to load items feed
        getController().setFeedItemsOnly(mController.getActiveFeed(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Set to load only item feed
        getController().setFeedItemsOnly(mController.getActiveFeed(), true);
    }

    @Override
    public void onItemClicked(int panelIndex, AdapterView<?> parent, View currentView, int position, long id) {
        // Negative positions are clamped to the first row before they are stored or used as the
        // feed index.
        if (position < 0) {
            position = 0;
        }

        // The base class may not have allocated the selection array, so the panel's selection is
        // recorded only when it exists.
        if (mSelectedItemPosition != null) {
            mSelectedItemPosition[panelIndex] = position;
        }

        // The feed's index is moved first, and the entry is then read back from the feed. The
        // detail pane therefore shows exactly what the feed reports as current.
        mController.getActiveFeed().setCurrentItemIndex(position);
        mEntry = mController.getActiveFeed().getCurrentFeedItem();

        bindDetailsData();
        populateLinks();
    }

    @Override
    public void setConfiguration(Configuration newConfig) {
        super.setConfiguration(newConfig);

        // Only a real orientation change triggers the reattach. Detaching and reattaching destroys
        // the fragment's view and runs onCreateView again, so the layout is rebuilt for the new
        // orientation. commitAllowingStateLoss lets the commit go through even after the activity
        // has saved its state.
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            //Reattach the whole fragment on orientation change
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(this);
            ft.attach(this);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // The list has a single row type, 0. It maps to a pair of layout resources, the second
        // being the rtl variant.
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(
            0,
            new Pair<Integer, Integer>(
                R.layout.catalog_multi_details_list_item,
                R.layout.catalog_multi_details_list_item_rtl));
        return layouts;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // The row's views are found once, when the row is created, and stored under
        // VIEW_HOLDER_TAG, so bindRow only reads the holder back.
        CatalogItemViewHolder catalogViewHolder = new CatalogItemViewHolder();
        catalogViewHolder.catalogItemName = (TextView) rowView.findViewById(R.id.catalog_item_name);
        catalogViewHolder.catalogItemImage = (ImageView) rowView.findViewById(R.id.catalog_item_image);
        catalogViewHolder.catalogItemPrice = (TextView) rowView.findViewById(R.id.catalog_item_price);
        catalogViewHolder.catalogItemImageLayout = (LinearLayout) rowView.findViewById(R.id.catalog_item_image_layout);

        rowView.setTag(VIEW_HOLDER_TAG, catalogViewHolder);
    }

    @Override
    public void bindRow(View rowView, int rowType, ICatalogsFeedItemData object, int position, ViewGroup viewGroup) {

        CatalogItemViewHolder catalogViewHolder = (CatalogItemViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

        setValueIfNotEmpty(catalogViewHolder.catalogItemName, object.getName());

        //show/hide price
        if (object.isItem() && !Utils.Strings.isBlankString(object.getPrice())) {
            catalogViewHolder.catalogItemPrice.setVisibility(View.VISIBLE);
            String priceStr = object.getCurrencySign() +
                    Injector.getInstance().inject(ILocalization.class).formatNumber((float) object.getPriceValue());
            setValueIfNotEmpty(catalogViewHolder.catalogItemPrice, priceStr);
        }
        else {
            catalogViewHolder.catalogItemPrice.setVisibility(View.GONE);
        }

        // Image
        if (!Utils.Strings.isBlankString(object.getMainImage())) {
            ImageLoader.getInstance()
                .loadImage(
                    catalogViewHolder.catalogItemImage,
                    object.getMainImage(),
                    Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
        }
        else {
            catalogViewHolder.catalogItemImage.setImageResource(R.drawable.empty_image);
        }
    }

    private void bindDetailsData() {
        // The method can be reached from onItemClicked before the view exists, or with no current
        // entry; in either case nothing is bound.
        if (mEntry == null || root == null) {
            return;
        }

        //Init the current image index & array
        mCurrentImageIndex = 0;
        mImageArray.clear();
        mTitleArray.clear();
        mDescArray.clear();

        //Details fields
        TextView itemName = (TextView) root.findViewById(R.id.catalog_item_details_name);
        TextView itemPrice = (TextView) root.findViewById(R.id.catalog_item_details_price_value);
        TextView itemPriceCents = (TextView) root.findViewById(R.id.catalog_item_details_price_cents);
        LinearLayout itemPriceLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_price_layout);
        TextView itemCurrency = (TextView) root.findViewById(R.id.catalog_item_details_price_currency);
        WebView itemDescriptionWebView = (WebView) root.findViewById(R.id.catalog_item_details_description_webview);
        ImageView emailImage = (ImageView) root.findViewById(R.id.catalog_item_details_email);
        ImageView linkImage = (ImageView) root.findViewById(R.id.catalog_item_details_link);
        LinearLayout itemBuyBtn = (LinearLayout) root.findViewById(R.id.catalog_item_details_btn_layout);
        WebView itemDetailsWebView = (WebView) root.findViewById(R.id.catalog_item_details_details_webview);
        LinearLayout itemPriceBuyNowLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_price_buy_now_layout);

        //Hide the entire layout containing the thumbnails if no sec thumbnail was found
        if (Utils.Strings.isBlankString(mEntry.getMain2Image())) {
            mThumbImagesLayout.setVisibility(View.GONE);
        } else {
            mThumbImagesLayout.setVisibility(View.VISIBLE);
        }

        // Only main1 feeds the large image. If main1 is blank, the large image shows empty_image
        // even when main2 or main3 exist.
        if (!Utils.Strings.isBlankString(mEntry.getMain1Image())) {
            mItemMain1Image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image());
            ImageLoader.getInstance().loadImage(mItemMain1Image, mEntry.getMain1Image());

            mImageArray.add(mEntry.getMain1Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
        }
        else {
            mItemMain1Image.setVisibility(View.INVISIBLE);
            mItemImage.setImageResource(R.drawable.empty_image);
        }
        if (!Utils.Strings.isBlankString(mEntry.getMain2Image())) {
            mItemMain2Image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadImage(mItemMain2Image, mEntry.getMain2Image());

            mImageArray.add(mEntry.getMain2Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
        }
        else {
            mItemMain2Image.setVisibility(View.INVISIBLE);
        }
        if (!Utils.Strings.isBlankString(mEntry.getMain3Image())) {
            mItemMain3Image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadImage(mItemMain3Image, mEntry.getMain3Image());

            mImageArray.add(mEntry.getMain3Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
        }
        else {
            mItemMain3Image.setVisibility(View.INVISIBLE);
        }

        //Item Name
        itemName.setText(mEntry.getName());

        //Item Description
        Utils.UI.loadHtmlInWebView(getActivity(), itemDescriptionWebView, mEntry.getDescription(),
                isMultiPaneDisplay(), null, null, null, null, null, mEntry.getId());

        //Item Details
        if (!Utils.Strings.isBlankString(mEntry.getDetails())) {
            itemDetailsWebView.setVisibility(View.VISIBLE);
            Utils.UI.loadHtmlInWebView(getActivity(), itemDetailsWebView, mEntry.getDetails(),
                    isMultiPaneDisplay(), null, null, null, null, null, mEntry.getId());
        } else {
            itemDetailsWebView.setVisibility(View.GONE);
        }

        //Hide/Show Buy now layout
        if (Utils.Strings.isBlankString(mEntry.getStoreLink()) && (mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue()))) {
            itemPriceBuyNowLayout.setVisibility(View.GONE);
        } else {
            itemPriceBuyNowLayout.setVisibility(View.VISIBLE);
        }

        //Item Price
        if (mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue())) {
            itemPriceLayout.setVisibility(View.GONE);
        } else {
            itemPriceLayout.setVisibility(View.VISIBLE);
            // The units part is rounded to cents first and then divided as a long. For 12.345:
            // round(1234.5) = 1235, and 1235 / 100 = 12. For 19.999: round(1999.9) = 2000, which
            // gives 20.
            itemPrice.setText(Injector.getInstance().inject(ILocalization.class).formatNumber((int) (Math.round(mEntry.getPriceValue() * 100) / 100)));
            itemCurrency.setText(mEntry.getCurrencySign());

            // The cents come from the same rounded value: 1235 % 100 = 35 and 2000 % 100 = 0. Zero
            // cents leave the cents view empty, so 20.00 shows just "20".
            int cents = (int) (Math.round(mEntry.getPriceValue() * 100) % 100);
            if (cents != 0) {
                itemPriceCents.setText(Injector.getInstance().inject(ILocalization.class).formatNumber(cents, "00"));
            } else {
                itemPriceCents.setText("");
            }
        }

        //Buy Now button link
        if (Utils.Strings.isBlankString(mEntry.getStoreLink())) {
            itemBuyBtn.setVisibility(View.GONE);
        } else {
            itemBuyBtn.setVisibility(View.VISIBLE);
        }

        //Email Image link
        if (Utils.Strings.isBlankString(mEntry.getEmail())) {
            emailImage.setVisibility(View.GONE);
        } else {
            emailImage.setVisibility(View.VISIBLE);
        }

        //Link Image link
        if (Utils.Strings.isBlankString(mEntry.getWebLink())) {
            linkImage.setVisibility(View.GONE);
        } else {
            linkImage.setVisibility(View.VISIBLE);
        }
    }

    private JSONObject getCustomTranslation() {
        // Comes from the active feed on every call, so the buy-now label follows whichever feed is
        // active when populateLinks runs.
        return mController.getActiveFeed().getCustomTranslation();
    }
}
