/*
 * Shows a store feed as a list of item and category rows under a header that carries an item count
 * and a sort control, plus an empty-state page when the feed has nothing. The controller supplies
 * the active feed and handles navigation to search, the cart and search results. The constructor
 * flag decides whether this instance is the browse feed or a search feed. Each header bind
 * rebuilds the page actions (search and cart) in the injected page environment, and the search
 * action shows an inflated search bar as the environment's custom view. Row and header layouts
 * come in left-to-right and right-to-left pairs, and each row keeps a view holder in its tag.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreHeader;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.StoreSortLayout;

import java.util.HashMap;

public class StoreListFragment extends BaseListFragment<IStoreFeedData, IStoreFeedItemData> {
	/**
	 * Values returned by getRowType; they must match the keys registered in getRowViewTypesMap.
	 */
	private static final int LAYOUT_TYPE_ITEM = 0;
	private static final int LAYOUT_TYPE_CATEGORY = 1;
	/**
	 * Header type returned by getHeaderType for root feeds; bindHeaderView compares the header
	 * type with the literal 1 and getHeaderViewTypesMap registers key 1.
	 */
	private static final int LAYOUT_TYPE_ROOT = 1;

	/**
	 * Translation keys in brace form, resolved through StoreUtils.setTranslatedString or
	 * getFeedTranslatedString against the feed's override translation.
	 */
	private static final String LMS_STORE_ERROR_SORRY_NO_PRODUCTS_HERE = "{$StoreErrorSorryNoProductsHere}";
	private static final String LMS_STORE_ERROR_KEEP_SHOPPING = "{$StoreErrorKeepShopping}";
	private static final String LMS_STORE_ERROR_CATEGORY_EMPTY = "{$StoreErrorCategoryEmpty}";
	private static final String LMS_STORE_ERROR_NOTHING_TO_BUY_YET = "{$StoreErrorNothingToBuyYet}";
	private static final String LMS_STORE_ERROR_COME_BACK_SOON = "{$StoreErrorComeBackSoon}";
	private static final String LMS_COLLECTIONS_CATEGORY_ITEMS_COUNT_KEY = "{$CollectionsCategoryItemsCount}";
	private static final String LMS_STORE_SEARCH_RESULTS_ITEMS_COUNT_KEY = "{$StoreSearchItemsCount}";
	private static final String LMS_COLLECTIONS_SEARCH_NO_RESULTS_FOUND = "{$StoreSearchNoResultsFound}";
	private static final String LMS_STORE_SEARCH_NO_RESULT_SUBTITLE = "{$StoreSearchNoResultSubtitle}";
	/**
	 * Placeholder names filled from the parameter maps handed to the translation calls.
	 */
	private static final String COUNT_KEY = "count";
	private static final String QUERY_STRING_KEY = "query_string";

	private IStoreController mController;
	/**
	 * Set only by the constructor; it switches the search bar prefill, what Enter does, the header
	 * count text and the empty-page text.
	 */
	private boolean mIsSearch = false;
	/**
	 * Description view of the most recently built no-items page, kept so startSearch can rewrite
	 * its subtitle with a new query; null until getNoItemsView runs.
	 */
	private TextView mErrorPageDesc;
	
	/**
	 * Header type string that marks a root feed; getHeaderType treats a null type the same way.
	 */
	private static final String TYPE_ROOT = "1";
	/**
	 * Label of the last chosen sort option, passed back to the sort layout on each header bind so
	 * the choice stays shown after a reload; empty until the user sorts.
	 */
	private String mSelectedSortText = "";
	private Action mCartAction;
	
	/**
	 * The controller goes to the base list and is also kept under its store-specific type for
	 * cart, search and feed access.
	 */
	public StoreListFragment(IStoreController controller, boolean isSearch){
		super(controller);
		mController = controller;
		mIsSearch = isSearch;
	}
	
	@Override
	public void setConfiguration(Configuration configuration) {
		super.setConfiguration(configuration);
	}

	@Override
	public boolean shouldSendItemViewUsage() {
		return false;
	}
	
	@Override
	protected int getStubId() {
		return R.layout.store_feed_display_list;
	}
	
	@Override
	public boolean isRefreshable() {
		return false;
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment, final IStoreFeedData feedData) {
		if (getView() == null) {
			return;
		} 
		pageEnvironment.emptyActions();
		if(feedData != null && !feedData.getHeader().getHideSearch() && feedData.getFeedItemsCount() != 0){
		
			// The bar is inflated once per build, and that same view instance is shown every time
			// the search action is pressed.
			final View customView = getSearchView();
	
			pageEnvironment.addAction(
				new Action.Builder()
					.setActionResponder(new Action.ActionResponder() {
						@Override
						public void onActionPressed(Action action) {
							Injector.getInstance().inject(IPageEnvironment.class).showCustomView(customView);
						}
					})
					.setActionTitle("{$Search}", getFeedOverrideTranslation())
					.setActionId(10)
					.setActionPriority(1)
					.setActionIcon(R.drawable.search)
					.build()
			);
		}
		
		mCartAction =
				new Action.Builder()
					.setActionResponder(new Action.ActionResponder() {
						@Override
						public void onActionPressed(Action action) {
							// The cart responder reads the payment provider and currency from the
							// feed that was captured when the actions were built.
							mController.openCartFeed(getActivity(), feedData.getHeader().getPaymentProviderJson(), feedData.getHeader().getCurrencySign());
						}
					})
					.setActionTitle("cart", getFeedOverrideTranslation())
					.setActionId(14)
					.setActionIcon(R.drawable.cart)
					.setActionPriority(1)
					.build();
		pageEnvironment.addAction(mCartAction);
		mController.updateCartBadge(pageEnvironment, getActivity());
	}
	
	/**
	 * Inflates a new search bar on every call, using the RTL layout when mIsRTL is set. In search
	 * mode it prefills the active query. Otherwise it waits for the first layout pass, then
	 * focuses the field and shows the keyboard.
	 */
	public View getSearchView(){
		int searchLayoutId = R.layout.header_action_search_ltr;
		
		if(mIsRTL){
			searchLayoutId = R.layout.header_action_search_rtl;
		}
		
		View view = View.inflate(getActivity(), searchLayoutId, null);
		
		final ImageView cancelImage = (ImageView) view.findViewById(R.id.search_cancel_image);
		final EditText searchEditText = (EditText) view.findViewById(R.id.search_text);
		
		if(mIsSearch){
			searchEditText.setText(mController.getActiveFeed().getSearchString());
		}else{
			ViewTreeObserver vto = searchEditText.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			    	// Focus and keyboard are requested only if the field is visible at that first
			    	// layout pass.
			    	if(searchEditText.getVisibility() == View.VISIBLE){
			    		searchEditText.requestFocus();
			    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
			    	}
			        ViewTreeObserver obs = searchEditText.getViewTreeObserver();
			        // Removing the listener inside its own callback makes the focus step run once
			        // per inflated bar.
			        obs.removeGlobalOnLayoutListener(this);
			    }
			});
		}
		
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard. The activity check covers a fragment that is no
				// longer attached.
				if(! hasFocus){
					FragmentActivity activity = getActivity();
					if(activity != null){
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		});
		
		cancelImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel always closes the bar and the keyboard. If the active feed has a
				// non-blank search string, it also pops the back stack at once and leaves the
				// results page.
				Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
				closeKeyboard();
				if(!Utils.Strings.isBlankString(mController.<IStoreFeedData>getActiveFeed().getSearchString())){
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			}
		});
		
		searchEditText.setOnKeyListener(new View.OnKeyListener() {	
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    boolean handled = false;
			    // Only the key-down event of Enter starts a search, so one press runs one search;
			    // any other key returns false and reaches the field as normal.
			    if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			    	startSearch(searchEditText);
			        handled = true;
			    }
			    return handled;
			    }
		});
		
		return view;
	}
	
	/**
	 * In browse mode this opens a new search feed built from the current feed and the typed text.
	 * In search mode it reuses this fragment: it stores the text on the active feed and refreshes
	 * the no-results subtitle before reloading, so an empty result names the new query.
	 */
	private void startSearch(EditText searchEditText){
		closeKeyboard();
		if(!mIsSearch){
			mController.openSearchFeed(getActivity(), mController.getActiveFeed(), searchEditText.getText().toString());
		}else{
			mController.<IStoreFeedData>getActiveFeed().setSearchString(searchEditText.getText().toString());
			HashMap<String, String> translationParams = new HashMap<String, String>();
			translationParams.put(QUERY_STRING_KEY, mController.<IStoreFeedData>getActiveFeed().getSearchString());
			StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_SEARCH_NO_RESULT_SUBTITLE, getFeedOverrideTranslation(), translationParams);
			
			refreshData(false);
		}
	}
	
	@Override
	public int getRowType(IStoreFeedItemData object, int position) {
		if(object.isItem()){
			return LAYOUT_TYPE_ITEM;
		}
		return LAYOUT_TYPE_CATEGORY;
	}
	
	/**
	 * Hides the keyboard for whichever view holds focus; it does nothing when the activity, the
	 * focused view or the input manager is missing.
	 */
	private void closeKeyboard(){
		FragmentActivity activity = getActivity();
		
		if(activity !=null){
			InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			View currentFocus = activity.getCurrentFocus();
			if(currentFocus!= null){
				if(inputMgr != null){
					inputMgr.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		
		layouts.put(LAYOUT_TYPE_CATEGORY, new Pair<Integer, Integer>(R.layout.store_page_list_category, R.layout.store_page_list_category_rtl));
			
		layouts.put(LAYOUT_TYPE_ITEM, new Pair<Integer, Integer>(R.layout.store_page_list_item, R.layout.store_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mIsSearch){
			View customView = getSearchView();
			Injector.getInstance().inject(IPageEnvironment.class).showCustomView(customView);
		}
		
		
		mController.updateCartBadge(Injector.getInstance().inject(IPageEnvironment.class), getActivity());
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		CatalogItemViewHolder catalogViewHolder = new CatalogItemViewHolder();
		
		catalogViewHolder.catalogItemName = (EllipsizingTextView) rowView.findViewById(R.id.catalog_name);
		catalogViewHolder.catalogItemImage = (ImageView) rowView.findViewById(R.id.catalog_item_image);
		catalogViewHolder.catalogItemDefaultImage = (ImageView) rowView.findViewById(R.id.catalog_item_default_image);
		rowView.setTag(VIEW_HOLDER_TAG, catalogViewHolder);
	}
	
	@Override
	public void bindRow(View rowView, int rowType, IStoreFeedItemData object, int position, ViewGroup viewGroup) {
		CatalogItemViewHolder catalogViewHolder = (CatalogItemViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		setValueIfNotEmpty(catalogViewHolder.catalogItemName, object.getName());

		if(object.isItem()){
			TextView itemPrice = (TextView) rowView.findViewById(R.id.catalog_item_price);
			// A price of 0 or NaN hides the label. For example, a price of 12.5 with sign "$"
			// shows "$" followed by 12.5 formatted as a float by the localization service.
			if(object.getPriceValue() == 0 || Double.isNaN(object.getPriceValue())){
				itemPrice.setVisibility(View.GONE);
			}else{
				itemPrice.setVisibility(View.VISIBLE);
				String priceStr = object.getCurrencySign() + Injector.getInstance().inject(ILocalization.class).formatNumber((float) object.getPriceValue());
				setValueIfNotEmpty(itemPrice, priceStr);
			}
		}else{
			TextView totalItems = (TextView)rowView.findViewById(R.id.catalog_items_count);
			if(object.getHideCounters()){
				totalItems.setVisibility(View.GONE);
			}else{
				totalItems.setVisibility(View.VISIBLE);
				HashMap<String, String> totalItemsStringParams = new HashMap<String, String>();
				// The total goes into the count placeholder as a string; a total of 7 fills it
				// with "7".
				totalItemsStringParams.put(COUNT_KEY, String.valueOf(object.getTotalItems()));
				String totalItemsString = getFeedTranslatedString(LMS_COLLECTIONS_CATEGORY_ITEMS_COUNT_KEY, totalItemsStringParams);
				setValueIfNotEmpty(totalItems, totalItemsString);
			}
		}
		
		
		// A blank thumbnail shows the default image; otherwise the image loader fills the item
		// image.
		if(Utils.Strings.isBlankString(object.getThumbnailImage())){
			catalogViewHolder.catalogItemImage.setVisibility(View.GONE);
			catalogViewHolder.catalogItemDefaultImage.setVisibility(View.VISIBLE);
		}else{
			ImageLoader.getInstance().loadImage(catalogViewHolder.catalogItemImage, object.getThumbnailImage());
			catalogViewHolder.catalogItemImage.setVisibility(View.VISIBLE);
			catalogViewHolder.catalogItemDefaultImage.setVisibility(View.GONE);
		}
    }
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.store_list_header, R.layout.store_list_header_rtl));
		layouts.put(1, new Pair<Integer, Integer>(R.layout.store_list_header, R.layout.store_list_header_rtl));
		return layouts;
	}
	
	@Override
	public int getHeaderType(IStoreFeedData catalogsFeedData) {
		if(catalogsFeedData.getHeader().getType() == null || catalogsFeedData.getHeader().getType().equals(TYPE_ROOT)){
			return LAYOUT_TYPE_ROOT;
		}
		return 0;
	}
	
	@Override
	public boolean bindHeaderView(View headerView, IStoreFeedData catalogsFeedData, int headerType) {
		buildActions(Injector.getInstance().inject(IPageEnvironment.class), catalogsFeedData);
		if(1 == headerType && !mIsSearch){
			headerView.setVisibility(View.GONE);
		}else{
			IStoreHeader header = catalogsFeedData.getHeader();
			if(header.getHideCounters() && header.getHideSort()){
				headerView.setVisibility(View.GONE);
			}else{
				headerView.setVisibility(View.VISIBLE);
				TextView totalItems = (TextView)headerView.findViewById(R.id.category_item_count);
				
				if(header.getHideCounters()){
					totalItems.setVisibility(View.GONE);
				}else{
					totalItems.setVisibility(View.VISIBLE);
					HashMap<String, String> totalItemsStringParams = new HashMap<String, String>();
					totalItemsStringParams.put(COUNT_KEY, String.valueOf(header.getTotalItems()));
					String totalItemsString; 
					// Search and browse use different wordings, but both fill the count
					// placeholder with the header's total.
					if(mIsSearch){
						totalItemsString = getFeedTranslatedString(LMS_STORE_SEARCH_RESULTS_ITEMS_COUNT_KEY, totalItemsStringParams);
					}else{
						totalItemsString = getFeedTranslatedString(LMS_COLLECTIONS_CATEGORY_ITEMS_COUNT_KEY, totalItemsStringParams);
					}
					
					totalItems.setText(totalItemsString);
				}
				

				StoreSortLayout sortLayout = (StoreSortLayout) headerView.findViewById(R.id.sort_root_layout);
				if(header.getHideSort()){
					sortLayout.setVisibility(View.GONE);
				}else{
					sortLayout.setVisibility(View.VISIBLE);
					sortLayout.populate(mSelectedSortText, getActivity(), getFeedOverrideTranslation(), new StoreSortLayout.SortValueChangedListener() {
						
						@Override
						public void OnSortValueChanged(String sortField, int sortOrder, String sortValue) {
							//Only when the selection changed
							if(!mController.<IStoreFeedData>getActiveFeed().getSortField().equals(sortField) || mController.<IStoreFeedData>getActiveFeed().getSortOrder() != sortOrder){
								mController.<IStoreFeedData>getActiveFeed().setSortParams(sortField, sortOrder);
								mSelectedSortText = sortValue;
								refreshData(true);
								refreshData(false);
							}
						}
					});
				}
			}
			
			// Colors are applied after the visibility changes, to every header that is not hidden
			// as a root.
			LayoutApplier.getInstance().applyColors(headerView);
		}
		return false;
	}
	
	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.store_no_items, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.no_items_image);
		TextView title = (TextView) view.findViewById(R.id.no_items_title);
		mErrorPageDesc = (TextView) view.findViewById(R.id.no_items_description);
		TextView keepShoppingText = (TextView) view.findViewById(R.id.keep_shopping_text);
		StoreUtils.setTranslatedString(keepShoppingText, LMS_STORE_ERROR_KEEP_SHOPPING, getFeedOverrideTranslation());
		FrameLayout keepShoppingLayout = (FrameLayout) view.findViewById(R.id.keep_shopping_layout);
		keepShoppingLayout.setVisibility(View.GONE);
		// "Keep shopping" pops the back stack, returning to the previous page.
		keepShoppingLayout.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		int iconRes;
		IStoreFeedData feedData = mController.getActiveFeed();
		HashMap<String, String> translationParams = new HashMap<String, String>();
		if(mIsSearch){
			translationParams.put(QUERY_STRING_KEY, feedData.getSearchString());
			StoreUtils.setTranslatedString(title, LMS_COLLECTIONS_SEARCH_NO_RESULTS_FOUND, getFeedOverrideTranslation());
			StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_SEARCH_NO_RESULT_SUBTITLE, getFeedOverrideTranslation(), translationParams);
			iconRes = R.raw.search;
			keepShoppingLayout.setVisibility(View.VISIBLE);
		} else if(feedData != null && !feedData.getCollectionId().equals(feedData.getParentId())){
			keepShoppingLayout.setVisibility(View.VISIBLE);
			StoreUtils.setTranslatedString(title, LMS_STORE_ERROR_SORRY_NO_PRODUCTS_HERE, getFeedOverrideTranslation());
			StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_ERROR_CATEGORY_EMPTY, getFeedOverrideTranslation());
			iconRes = R.raw.noitems;
		} else {
			// Collection is empty
			StoreUtils.setTranslatedString(title, LMS_STORE_ERROR_NOTHING_TO_BUY_YET, getFeedOverrideTranslation());
			StoreUtils.setTranslatedString(mErrorPageDesc, LMS_STORE_ERROR_COME_BACK_SOON, getFeedOverrideTranslation());
			iconRes = R.raw.noitems;
		}
		// The icon is loaded from a raw resource chosen by the branch above.
		ImageLoader.getInstance().loadImage(image, iconRes);
		
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}
	
	/**
	 * Holds the row views looked up once in processNewRowType and reused in bindRow.
	 */
	private static class CatalogItemViewHolder {
		EllipsizingTextView catalogItemName;
		ImageView catalogItemImage;
		ImageView catalogItemDefaultImage;
	}
}
