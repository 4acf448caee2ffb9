/*
 * Lists the items of a catalog feed below one header, which has a search box, an optional header
 * image, and the catalog name and description. Each row shows a name, description, optional price
 * and optional thumbnail. The view-type maps give layout pairs whose second entry is the RTL
 * variant. processNewRowType caches a row's child views in a holder tagged on the row view, and
 * bindRow reads that holder back by the same tag, so it must run on a view first. Searching, by
 * the button or the Enter key, hides the keyboard and asks the controller to open a search feed
 * for the typed text. mIsSearch suppresses the header image when the list shows search results.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogHeader;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

import static com.zalnovio.app.Utils.UI.PHOTO_PLACEHOLDER_ICON_ID;

public class CatalogsListFragment extends BaseListFragment<ICatalogsFeedData, ICatalogsFeedItemData> {

    public static final String COLLECTIONS_SEARCH_PLACEHOLDER_KEY = "CollectionsSearchPlaceholder";
    public static final String CATEGORY_SEARCH_KEY = "category";
    
    /**
     * Caches a row's child views so that bindRow avoids repeated findViewById lookups.
     */
    private static class CatalogItemViewHolder {
        TextView catalogItemName;
        TextView catalogItemPrice;
        TextView catalogItemDescription;
        ImageView catalogItemImage;
        LinearLayout catalogItemImageLayout;
    }
    
    /**
     * True when this list shows search results; the header image is then not shown.
     */
    private boolean mIsSearch = false;

    public CatalogsListFragment(ICatalogsController controller, boolean isSearch) {
        super(controller);
        mIsSearch = isSearch;
    }
    
    @Override
    public void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
    }
    
    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        // A single header type 0, which matches getHeaderType returning 0 for every feed.
        layouts.put(0, new Pair<Integer, Integer>(R.layout.catalog_page_header_item, 
                R.layout.catalog_page_header_item_rtl));
        return layouts;
    }

    /**
     * Hides the soft keyboard using the window of the currently focused view; it does nothing when
     * no view has focus.
     */
    private void closeKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = getActivity().getCurrentFocus();
        if (currentView != null) {
            inputMgr.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    @Override
    public int getHeaderType(ICatalogsFeedData feedData) {
        return 0;
    }
    
    @Override
    public boolean bindHeaderView(View itemView, final ICatalogsFeedData catalogsFeedData, int headerType) {
        final EditText searchEditText = (EditText) itemView.findViewById(R.id.catalog_search_text);
        final View searchBtn = itemView.findViewById(R.id.catalog_search_btn_layout);
        final ICatalogHeader header = catalogsFeedData.getHeader();
        
        HashMap<String,String> searchStringParams = new HashMap<String, String>();
        // The header name is passed as the "category" parameter of the placeholder translation, so
        // the hint can name the catalog being searched.
        searchStringParams.put(CATEGORY_SEARCH_KEY, header.getName());
        String searchHintText = getFeedTranslatedString(COLLECTIONS_SEARCH_PLACEHOLDER_KEY, searchStringParams);
        searchEditText.setHint(searchHintText);
        searchBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is closed before the search feed opens, so it does not stay over
                // the results.
                closeKeyboard();
                ((ICatalogsController) mController).openSearchFeed(getActivity(), catalogsFeedData,
                        searchEditText.getText().toString());
            }
        });
        
        searchEditText.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the down event of Enter starts a search, so the matching up event does not
                // trigger a second one; other keys return false and reach the EditText as normal
                // typing.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    closeKeyboard();
                    ((ICatalogsController) mController).openSearchFeed(getActivity(), catalogsFeedData,
                            searchEditText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        
        // The header is made visible and its image loaded only outside search mode and when an
        // image URL exists; otherwise its visibility is left unchanged.
        if (!mIsSearch && !Strings.isBlankString(header.getHeaderImage())) {
            itemView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadImage((ImageView) itemView.findViewById(R.id.catalog_image), header.getHeaderImage(),
                    PHOTO_PLACEHOLDER_ICON_ID);
        }
        
        LinearLayout titleLayout = (LinearLayout) itemView.findViewById(R.id.catalog_title_layout);
        // The title block is hidden only when both the name and the description are blank.
        if (Strings.isBlankString(header.getName()) && Strings.isBlankString(header.getDescription())) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            
            setValueIfNotEmpty(itemView.findViewById(R.id.catalog_name),
                    header.getName());
            setValueIfNotEmpty(itemView.findViewById(R.id.catalog_description),
                    header.getDescription());
        }

        return false;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.catalog_page_list_item, 
                R.layout.catalog_page_list_item_rtl));
        return layouts;
    }
    
    @Override
    public void processNewRowType(View itemView, int rowType) {
        CatalogItemViewHolder catalogViewHolder = new CatalogItemViewHolder();
        
        catalogViewHolder.catalogItemName = (TextView)itemView.findViewById(R.id.catalog_item_name);
        catalogViewHolder.catalogItemDescription = (TextView)itemView.findViewById(R.id.catalog_item_description);
        catalogViewHolder.catalogItemImage = (ImageView)itemView.findViewById(R.id.catalog_item_image);
        catalogViewHolder.catalogItemPrice = (TextView)itemView.findViewById(R.id.catalog_item_price);
        catalogViewHolder.catalogItemImageLayout = (LinearLayout) itemView.findViewById(R.id.catalog_item_image_layout);
        
        itemView.setTag(VIEW_HOLDER_TAG, catalogViewHolder);
    }

    @Override
    public void bindRow(
            View itemView,
            int rowType,
            final ICatalogsFeedItemData object,
            int position,
            ViewGroup parent) {
        // Reads back the holder that processNewRowType stored under the same tag.
        CatalogItemViewHolder catalogViewHolder = (CatalogItemViewHolder)itemView.getTag(VIEW_HOLDER_TAG);
        
        setValueIfNotEmpty(catalogViewHolder.catalogItemName, object.getName());
        setValueIfNotEmpty(catalogViewHolder.catalogItemDescription, object.getDescription());
        // A price is shown only for entries that are items and have a non-zero, non-NaN price. It
        // is formatted as a float, with the currency sign put in front.
        if ((object.isItem()) && (object.getPriceValue() != 0) &&
                (!Double.isNaN(object.getPriceValue()))) {
            String priceStr = object.getCurrencySign() +
                    Injector.getInstance().inject(ILocalization.class).formatNumber((float)object.getPriceValue());
            setValueIfNotEmpty(catalogViewHolder.catalogItemPrice, priceStr);
        } else {
            catalogViewHolder.catalogItemPrice.setVisibility(View.GONE);
        }
        // Rows with a blank image URL drop the image area entirely; otherwise it is loaded and
        // made visible.
        if (Strings.isBlankString(object.getMainImage())) {
            catalogViewHolder.catalogItemImageLayout.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().loadImage(catalogViewHolder.catalogItemImage, object.getMainImage(),
                    PHOTO_PLACEHOLDER_ICON_ID);
            catalogViewHolder.catalogItemImageLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldSendItemViewUsage() {
        return false;
    }
}
