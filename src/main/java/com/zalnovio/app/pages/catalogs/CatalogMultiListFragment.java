/*
 * Shows one catalog level as a tablet list of item and sub-catalog rows under a header with the
 * catalog's name, description and image, plus a search box. The same class serves a plain catalog
 * and a search result, chosen by the isSearch flag. A search typed in a plain catalog is handed to
 * the controller, which opens a new search-mode fragment. A search typed in search mode reloads
 * the current feed in place. Row binding shows prices only for item rows, and the empty view
 * changes its text and icon with the mode.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogHeader;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedItemData;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

import java.util.HashMap;

/**
 * Row layouts are picked per row type via getRowType and getRowViewTypesMap. Views are cached in a
 * CatalogItemViewHolder stored under VIEW_HOLDER_TAG.
 */
public class CatalogMultiListFragment extends BaseAdapterFragment<ICatalogsFeedData, ICatalogsFeedItemData> {
	
	// Layout types
	protected static final int LAYOUT_TYPE_ITEM = 0;
	protected static final int LAYOUT_TYPE_CATEGORY = 1;
	
	public static final String NODE_NAME_KEY = "node_name";
	public static final String QUERY_STRING_KEY = "query_string";
	public static final String EMPTY_STRING = "";
	
	public static final String COLLECTIONS_SEARCH_PLACEHOLDER_2_KEY = "{$CollectionsSearchPlaceholder2}";
	
	public static final String COLLECTIONS_SEARCH_NO_ITEMS_FOUND_KEY = "{$CollectionsSearchNoItemsFound}";
	public static final String COLLECTIONS_SEARCH_NO_ITEMS_FOUND_SUBTITLE_KEY = "{$CollectionsSearchNoItemsFoundSubtitle}";
	
	public static final String COLLECTIONS_SEARCH_NO_RESULTS_FOUND_KEY = "{$CollectionsSearchNoResultsFound}";
	public static final String COLLECTIONS_SEARCH_NO_RESULTS_FOUND_SUBTITLE_KEY = "{$CollectionsSearchNoResultsFoundSubtitle}";
	
	/**
	 * True when this fragment shows search results. This changes how startSearch, onResume and
	 * getNoItemsView behave, and which search buttons show at first.
	 */
	private boolean mIsSearch;
	
	private EditText mSearchEditText;
	private ImageView mSearchCancelBtn;
	private ImageView mClearSearchTextBtn;
	private ImageView mSearchBtn;
	private ImageView mSearchIcon;

	/**
	 * Orientation seen at the last onCreateView; setConfiguration compares against it to decide
	 * whether to rebuild the view.
	 */
	private int mOrientation;

	public CatalogMultiListFragment(ICatalogsController controller, boolean isSearch) {
		super(controller);
		mIsSearch = isSearch;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Stored so a later setConfiguration with the same orientation does nothing.
		mOrientation = getResources().getConfiguration().orientation;

		closeKeyboard();
		ImageView catalogImage = (ImageView) view.findViewById(R.id.catalog_image);
        view.findViewById(R.id.catalog_image_layout);

		ICatalogsFeedData feedData = mController.getActiveFeed();
		ICatalogHeader header = feedData.getHeader();
		
		setValueIfNotEmpty(view.findViewById(R.id.catalog_name), header.getName());
		setValueIfNotEmpty(view.findViewById(R.id.catalog_description), header.getDescription());
		setValueIfNotEmpty(view.findViewById(R.id.catalog_name_search), header.getName());
        if (!Utils.Strings.isBlankString(header.getHeaderImage())) {
			ImageLoader.getInstance().loadImage(catalogImage, header.getHeaderImage(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
        }

        // Must run before the mSearchEditText calls below, since it is what assigns the search
        // view fields.
        populateSearchViews(view, feedData);


        // Drops focus from the search box and hands it to the header image, so the box does not
        // open for typing as soon as the page appears.
        mSearchEditText.clearFocus();
        catalogImage.requestFocus();
        LayoutApplier.getInstance().applyColors(view);
		return view;
	}

	/**
	 * Wires up the search bar. Focus swaps the idle buttons for the editing ones. Search button
	 * and Enter both go through startSearch, and cancel pops this fragment off the back stack. The
	 * starting state depends on mIsSearch.
	 */
	private void populateSearchViews(View view, final ICatalogsFeedData feedData) {
		mSearchEditText = (EditText) view.findViewById(R.id.catalog_search_text);
		mClearSearchTextBtn = (ImageView) view.findViewById(R.id.catalog_search_clear_btn);
		mClearSearchTextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchEditText.setText("");
			}
		});
		mSearchBtn = (ImageView) view.findViewById(R.id.search_btn);
		mSearchCancelBtn = (ImageView) view.findViewById(R.id.catalog_cancel_search);
		mSearchIcon = (ImageView) view.findViewById(R.id.search_icon);

		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While editing, the clear button shows and the search button stands in for cancel
				// and the icon.
				if (hasFocus) {
					mClearSearchTextBtn.setVisibility(View.VISIBLE);
					mSearchCancelBtn.setVisibility(View.GONE);
					mSearchBtn.setVisibility(View.VISIBLE);
					mSearchIcon.setVisibility(View.GONE);
				} else {
					// On losing focus, the bar goes back to its idle state only when the box is
					// blank. Any text typed keeps the editing buttons visible.
					if (Utils.Strings.isBlankString(mSearchEditText.getText().toString())) {
						mClearSearchTextBtn.setVisibility(View.INVISIBLE);
						mSearchCancelBtn.setVisibility(View.GONE);
						mSearchBtn.setVisibility(View.VISIBLE);
						mSearchIcon.setVisibility(View.GONE);
						closeKeyboard();
					}
				}
			}
		});

		mSearchCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});

		// In search mode the box starts with the current query and shows the cancel button and
		// icon. A plain catalog shows only the search button.
		if (mIsSearch) {
			mSearchEditText.setText(feedData.getSearchString());
			mSearchCancelBtn.setVisibility(View.VISIBLE);
			mSearchBtn.setVisibility(View.GONE);
			mSearchIcon.setVisibility(View.VISIBLE);
		} else {
			mSearchCancelBtn.setVisibility(View.GONE);
			mSearchBtn.setVisibility(View.VISIBLE);
			mSearchIcon.setVisibility(View.GONE);
		}

        String searchHintText = getFeedTranslatedString(COLLECTIONS_SEARCH_PLACEHOLDER_2_KEY, null);
		mSearchEditText.setHint(searchHintText);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSearch(feedData);
			}
		});
		mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down of Enter starts a search, so the matching key-up does not
				// start a second one. Returning true consumes the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					startSearch(feedData);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Hides the soft keyboard using the window token of whatever view in the activity has focus.
	 * With no focused view, nothing is hidden.
	 */
	private void closeKeyboard() {
		InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View myView = getActivity().getCurrentFocus();
		if(myView!=null){
			inputMgr.hideSoftInputFromWindow(myView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * A plain catalog asks the controller to open a new search fragment for the typed text. In
	 * search mode the current feed gets the new query, is reloaded with refreshData(false), and
	 * the bar is reset to show the cancel button and icon.
	 */
	private void startSearch(ICatalogsFeedData feedData) {
		closeKeyboard();
		if(!mIsSearch){
			((ICatalogsController)mController).openSearchFeed(getActivity(), feedData, mSearchEditText.getText().toString());
		} else {
			feedData.setSearchString(mSearchEditText.getText().toString());
			refreshData(false);
			mSearchEditText.clearFocus();
			mClearSearchTextBtn.setVisibility(View.INVISIBLE);
			mSearchCancelBtn.setVisibility(View.VISIBLE);
			mSearchBtn.setVisibility(View.GONE);
			mSearchIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String searchHintText = getFeedTranslatedString(COLLECTIONS_SEARCH_PLACEHOLDER_2_KEY, null);
		// A plain catalog clears its box each time it resumes, for example on return from a search
		// it opened. A search fragment keeps its query.
		if(!mIsSearch){
			mSearchEditText.setText("");
			mSearchEditText.setHint(searchHintText);
		}
		mSearchEditText.clearFocus();
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		// On an orientation change, detaching and re-attaching the fragment rebuilds its view
		// through onCreateView, so the layout for the new orientation is inflated.
		// commitAllowingStateLoss lets this commit run even after the activity has saved its
		// state.
		if (configuration.orientation != mOrientation) {
			mOrientation = configuration.orientation;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.detach(this);
			ft.attach(this);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public int getRowType(ICatalogsFeedItemData object, int position) {
		return object.isItem() ? LAYOUT_TYPE_ITEM : LAYOUT_TYPE_CATEGORY;
	}

	@Override
	protected int getLayoutRes() {
		return mIsRTL ? R.layout.catalog_multi_list_layout_rtl : R.layout.catalog_multi_list_layout;
	}

	@Override
	protected int getStubId() {
		return mIsRTL ? R.layout.catalog_multi_list_grid_rtl : R.layout.catalog_multi_list_grid;
	}

	/**
	 * Maps each row type to a pair of layouts, the second being the _rtl variant.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		layouts.put(LAYOUT_TYPE_CATEGORY, new Pair<Integer, Integer>(
				R.layout.catalog_multi_list_catalog_item, R.layout.catalog_multi_list_catalog_item_rtl));
		layouts.put(LAYOUT_TYPE_ITEM, new Pair<Integer, Integer>(
				R.layout.catalog_multi_list_item, R.layout.catalog_multi_list_item_rtl));
		return layouts;
	}

	/**
	 * A single holder class is used for both row types. Views a layout lacks end up null, which is
	 * why bindRow touches the price views only for item rows.
	 */
	@Override
	public void processNewRowType(View rowView, int rowType) {
		CatalogItemViewHolder catalogViewHolder = new CatalogItemViewHolder();
		catalogViewHolder.catalogItemName = (TextView) rowView.findViewById(R.id.catalog_item_name);
		catalogViewHolder.catalogItemImage = ((ImageView) rowView.findViewById(R.id.catalog_multi_list_item_image));
		catalogViewHolder.itemPrice = (TextView) rowView.findViewById(R.id.catalog_item_price);
        catalogViewHolder.itemPriceCents = (TextView) rowView.findViewById(R.id.catalog_item_price_cents);
		catalogViewHolder.itemPriceLayout = (LinearLayout) rowView.findViewById(R.id.catalog_item_price_layout);
		catalogViewHolder.itemCurrency = (TextView) rowView.findViewById(R.id.catalog_item_price_currency);
		catalogViewHolder.catalogItemImageLayout = (LinearLayout) rowView.findViewById(R.id.catalog_item_image_layout);
		rowView.setTag(VIEW_HOLDER_TAG, catalogViewHolder);
	}

	@Override
	public void bindRow(View rowView, int rowType, ICatalogsFeedItemData object, int position, ViewGroup viewGroup) {
		CatalogItemViewHolder catalogViewHolder = (CatalogItemViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		// A row with no image gets the empty_image drawable. This also overwrites a previous image
		// left on a recycled row view.
		if(!Utils.Strings.isBlankString(object.getMainImage())) {
			ImageLoader.getInstance().loadImage(catalogViewHolder.catalogItemImage, object.getMainImage(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		} else {
			catalogViewHolder.catalogItemImage.setImageResource(R.drawable.empty_image);
		}
		setValueIfNotEmpty(catalogViewHolder.catalogItemName, object.getName());
		if(rowType == LAYOUT_TYPE_ITEM){
			// A zero or NaN price hides the whole price block instead of showing 0.
			if((object.getPriceValue() != 0) && !Double.isNaN(object.getPriceValue())){
				catalogViewHolder.itemPriceLayout.setVisibility(View.VISIBLE);

				// The price is rounded to whole cents first, then split. For 12.345: round(1234.5)
				// = 1235, so 1235 / 100 gives 12 for the main part and 1235 % 100 gives 35 for the
				// cents. For 12.999: round(1299.9) = 1300, giving 13 and cents 0.
				int digitsBeforePoint = (int) (Math.round(object.getPriceValue() * 100) / 100);
				ILocalization localization = Injector.getInstance().inject(ILocalization.class);
				catalogViewHolder.itemPrice.setText(localization.formatNumber(digitsBeforePoint));

				catalogViewHolder.itemCurrency.setText(object.getCurrencySign());

                int digitsAfterPoint = (int) (Math.round(object.getPriceValue() * 100) % 100);
                // Zero cents show as empty text, so 13.00 displays as just 13. Non-zero cents are
                // formatted to two digits, so 5 shows as 05.
                if (digitsAfterPoint != 0) {
                    catalogViewHolder.itemPriceCents.setText(localization.formatNumber(digitsAfterPoint, "00"));
                } else {
                    catalogViewHolder.itemPriceCents.setText(EMPTY_STRING);
                }
			} else {
				catalogViewHolder.itemPriceLayout.setVisibility(View.GONE);
			}
		}
		LayoutApplier.getInstance().applyColors(rowView);
	}

	@Override
	public void onItemClicked (int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
		closeKeyboard();
		mController.onItemClicked(getActivity(), position, false);
	}

	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view, int position, long itemId) {
	}
	
	/**
	 * Builds the view shown when the feed has no rows. Search mode uses the "no results" texts,
	 * with the node name and query as parameters, and the search icon. A plain catalog uses the
	 * "no items" texts with only the node name.
	 */
	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.catalog_multi_no_items, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.no_items_image);
		TextView title = (TextView) view.findViewById(R.id.catalog_no_items_title);
		TextView desc = (TextView) view.findViewById(R.id.catalog_no_items_description);

        int iconId;
        String titleKey;
		String descKey;
        ICatalogsFeedData feedData = mController.getActiveFeed();
		HashMap<String, String> descTranslationParams = new HashMap<String, String>();
		if(mIsSearch){
            titleKey = COLLECTIONS_SEARCH_NO_RESULTS_FOUND_KEY;
			descKey = COLLECTIONS_SEARCH_NO_RESULTS_FOUND_SUBTITLE_KEY;
			descTranslationParams.put(NODE_NAME_KEY, feedData.getHeader().getName());
			descTranslationParams.put(QUERY_STRING_KEY, feedData.getSearchString());
            iconId = R.raw.search;
		} else {
            titleKey = COLLECTIONS_SEARCH_NO_ITEMS_FOUND_KEY;
            descKey = COLLECTIONS_SEARCH_NO_ITEMS_FOUND_SUBTITLE_KEY;
			descTranslationParams.put(NODE_NAME_KEY, feedData.getHeader().getName());
            iconId = R.raw.noitems;
        }

        title.setText(getFeedTranslatedString(titleKey, null));
        // The description goes through Html.fromHtml, so the translated text may carry HTML
        // markup.
        desc.setText(Html.fromHtml(getFeedTranslatedString(descKey, descTranslationParams)));

		ImageLoader.getInstance().loadImage(image, iconId);

		return view;
	}

	private static class CatalogItemViewHolder {
		TextView itemPrice;
        TextView itemPriceCents;
        TextView itemCurrency;
		TextView catalogItemName;
		ImageView catalogItemImage;
		LinearLayout catalogItemImageLayout;
		LinearLayout itemPriceLayout;
	}
}
