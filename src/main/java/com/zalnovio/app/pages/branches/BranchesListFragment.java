/*
 * Shows branches in a list: it supplies row and header layouts, binds each branch's name, image,
 * address, opening status and distance, and offers a sort switch between publisher order and
 * distance. bindHeaderView stores the SortLayout in a field that the sort listener, the data
 * handler and the location callback use later. Choosing the location sort asks the controller to
 * reorder the active feed and then refreshes the adapter; if no current location is known, it
 * shows a dialog that leads to location settings instead. While attached, the fragment is
 * registered for a one-time location callback, which recalculates distances and selects the
 * location sort. A map action builds markers from the items that have coordinates.
 */
package com.zalnovio.app.pages.branches;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.UnitLocale;
import com.zalnovio.app.utils.businesshours.OpeningTime;
import com.zalnovio.app.views.SortLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The first type argument is the feed with its count and sort state; the second is the single
 * branch item bound into each row.
 */
public class BranchesListFragment extends BaseListFragment<IBranchesPageData.IBranchesFeedData,IBranchesPageData.IBranchesFeedItemData> 
								  implements ILocation.IGetLocationOnceWhenBecameAvailable{

	/**
	 * getRowType returns mLayoutType for every row, so one list uses only one of these two row
	 * layouts.
	 */
	private static final int ROW_LAYOUT_TYPE_0 = 0;
	private static final int ROW_LAYOUT_TYPE_1 = 1;
	private static final int BRANCHES_PAGE_HEADER = 0;
	
	public static final String BRANCHES_SORT_BY_LOCATION_LMS_KEY = "{$BranchesSortByLocation}";
	public static final String SORTING_PUBLISHERS_CHOICE_LMS_KEY = "{$SortingPublishersChoice}";
	
	/**
	 * Only rows of layout type 0 get this tag, set on their root container. The tablet variant
	 * adds a third name and is used on multi-pane displays.
	 */
	public static final String LEFT_RIGHT_OVERLAY_TAG = "clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_shadowBrdr";
	public static final String LEFT_RIGHT_TABLET_OVERLAY_TAG = "clr_contTypeB_bubbleItem_bg " +
																" clr_contTypeB_bubbleItem_shadowBrdr" +
																" clr_sideTabletOverlay_bg ";
	
	/**
	 * Distances above the cap are not printed exactly. They are shown as "500+" in kilometres or
	 * "300+" in miles.
	 */
	public static final int MAXIMAL_DISTANCE_CONST_KM = 500;
	public static final int MAXIMAL_DISTANCE_CONST_MILE = 300;
	
	private SortLayout mSortLayout;            
	private SortLayout.SortValueChangedListener mSortListener;
	
	/**
	 * These ids are the keys of the sort menu map and the values that OnSortValueChanged passes
	 * back to sort.
	 */
	private static final int SORT_PUBLISHERS_CHOICE = 0; 	
	private static final int SORT_LOCATION = 1; 	
	
	/**
	 * Prints one decimal with at least one integer digit, so 3.456 becomes "3.5" and 0.04 becomes
	 * "0.0".
	 */
	private DecimalFormat formatter = new DecimalFormat("#0.0");;
	
	public BranchesListFragment(IBranchesController controller) { 
		super(controller);
	}
	
	
	private IBranchesController getController() {
		return (IBranchesController) mController;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		
		// Each row type maps to a pair of layout ids: the left-to-right layout first and the
		// right-to-left layout second.
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer,Integer>>(2);
		layouts.put(ROW_LAYOUT_TYPE_1,new Pair<Integer, Integer> (R.layout.branches_page_list_item_1_ltr, R.layout.branches_page_list_item_1_rtl));		
		layouts.put(ROW_LAYOUT_TYPE_0,new Pair<Integer, Integer> (R.layout.branches_page_list_item_0_ltr, R.layout.branches_page_list_item_0_rtl));
		return layouts;
	}

	@Override
	public int getRowType(IBranchesPageData.IBranchesFeedItemData rowItem, int position) {
		return mLayoutType;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// The holder is built once per new row view and stored under VIEW_HOLDER_TAG, so bindRow
		// can reuse the looked-up views on recycled rows.
		BranchesViewHolder holder = new BranchesViewHolder();
		 
		holder.image  = (ImageView)rowView.findViewById(R.id.image);
		holder.title = (TextView)rowView.findViewById(R.id.title);
		holder.address = (TextView)rowView.findViewById(R.id.address);
		holder.distance = (TextView)rowView.findViewById(R.id.distance);
		holder.openingTime = (TextView)rowView.findViewById(R.id.openingTime);
		holder.delimiter = (TextView)rowView.findViewById(R.id.delimiter);
		// Only layout type 0 has the root container. In type 1 rows, mainContainer stays null.
		if(mLayoutType == ROW_LAYOUT_TYPE_0)
		{
			holder.mainContainer= (LinearLayout)rowView.findViewById(R.id.root);			
			holder.mainContainer.setTag(isMultiPaneDisplay() ?  LEFT_RIGHT_TABLET_OVERLAY_TAG : LEFT_RIGHT_OVERLAY_TAG);
		}
			
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}
	
	private static class BranchesViewHolder{
		ImageView image;
		TextView title;
		TextView address;
		TextView distance;
		TextView openingTime;
		TextView delimiter;
		LinearLayout mainContainer;
	}

	@Override
	public void bindRow(View rowView, int rowType, IBranchesPageData.IBranchesFeedItemData object,
						int position, ViewGroup viewGroup) {
		// The holder was stored by processNewRowType when this row view was created.
		BranchesViewHolder holder = (BranchesViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

		// A null item returns before any view is reset.
		if (object== null) return;
		holder.title.setText(object.getName());
		// Row views are recycled, so every optional field is cleared and hidden first. Otherwise
		// the previous branch's address, distance or hours would remain visible.
		holder.distance.setText(null);
		holder.address.setText(null);
		holder.openingTime.setText(null);
		holder.distance.setVisibility(View.GONE); 
		holder.address.setVisibility(View.GONE); 
		holder.openingTime.setVisibility(View.GONE); 
		holder.delimiter.setVisibility(View.GONE); 
		
		// Records whether opening text is visible, so the delimiter appears only when both opening
		// text and distance are shown.
		boolean displayOpeningTime = false;
		OpeningTime openingTime = object.getBranchesOpeningTime();
		if((openingTime != null)){
			holder.openingTime.setText(null);
			// Always-open wins over open-now. When neither holds, the opening text stays hidden.
			if(openingTime.getAlwaysOpen() == true)
			{
				holder.openingTime.setText(Injector.getInstance().inject(ILocalization.class).
						getTranslatedString("{$BranchesOpeningHoursAlwaysOpen}", mController.getActiveFeed().getCustomTranslation(), null));
				holder.openingTime.setVisibility(View.VISIBLE);	
				displayOpeningTime = true;
			}
			else if(openingTime.isOpenNow() == true)
			{
				holder.openingTime.setText(Injector.getInstance().inject(ILocalization.class).
						getTranslatedString("{$BranchesOpeningHoursOpenNow}", mController.getActiveFeed().getCustomTranslation(), null));
				holder.openingTime.setVisibility(View.VISIBLE);	
				displayOpeningTime = true;
			}
		}
		if(object.getImages()!=null){
			String imageStr = null; 
			// Type 0 loads the main image and type 1 loads the thumbnail. Any other type passes a
			// null URL to the loader.
			if(mLayoutType == ROW_LAYOUT_TYPE_0){
				imageStr = object.getImages().getMainImageUrl(); 
			}
			else if(mLayoutType == ROW_LAYOUT_TYPE_1){
				imageStr = object.getImages().getThumbnailUrl();
			}
			
			ImageLoader.getInstance().loadImage(holder.image, imageStr, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		}
		
		IBranchesPageData.IBranchesFeedItemMapData mapObject = object.getMap();	
		if(mapObject != null){			
			String address = mapObject.getAddress();
			if(address != null && !address.isEmpty()){
				holder.address.setText(address);
				holder.address.setVisibility(View.VISIBLE);
			}
			
			// The distance arrives in metres. For example, 2345 becomes 2.345 km and shows as
			// "2.3" plus the km unit. On non-metric locales, the km value is first converted by
			// UnitLocale.getDistanceFromKM.
			Float distance = mapObject.getDistanceFromMe();
			if(distance != null){
				//convert distance from meters to KM
				distance /= 1000;
				boolean isMetric = UnitLocale.isMetric();
				distance = isMetric ?  distance : (float) UnitLocale.getDistanceFromKM(distance);
				String distanceUnitStr = getFeedTranslatedString(isMetric ?  "BranchesDistanceKM" : "BranchesDistanceMiles", null);
				String distanceText;
				// Example: 612000 m is 612 km, which is above 500, so the text is "500+ km" left
				// to right or "km 500+" right to left, with the unit being its translated string.
				if(distance > (isMetric ?  MAXIMAL_DISTANCE_CONST_KM : MAXIMAL_DISTANCE_CONST_MILE)){
					if(mIsRTL){
						distanceText =  distanceUnitStr+ " " + (isMetric ?  MAXIMAL_DISTANCE_CONST_KM : MAXIMAL_DISTANCE_CONST_MILE) +"+";
					}else{
						distanceText =  (isMetric ?  MAXIMAL_DISTANCE_CONST_KM : MAXIMAL_DISTANCE_CONST_MILE) +"+" + " " + distanceUnitStr;
					}			}
				else{
					if(mIsRTL){ // for RTL languages place KM (or Mile) string to left from number
						distanceText =  distanceUnitStr+ " " + formatter.format(distance);
					}else{
						distanceText =  formatter.format(distance) + " " + distanceUnitStr;
					}
				}
				if(!distanceText.isEmpty()){
					// The delimiter separates the opening text from the distance, so it is shown
					// only when both are visible.
					if(displayOpeningTime){
						holder.delimiter.setVisibility(View.VISIBLE);
					}
					holder.distance.setText(distanceText);
					holder.distance.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>(1);
		layouts.put(BRANCHES_PAGE_HEADER, new Pair<Integer, Integer>(R.layout.branches_page_header_ltr, R.layout.branches_page_header_rtl));
		
		return layouts;
	}

	@Override
	public boolean bindHeaderView(View header, IBranchesPageData.IBranchesFeedData feedData, int headerType) {
		
		// The field is kept because sort, the data handler and the location callback use it after
		// the header is bound. With zero or one located item, sorting by distance is pointless, so
		// the sort control is hidden.
		mSortLayout = (SortLayout) header.findViewById(R.id.sort_root_layout);
		if(feedData.getNumberOfItemsWithKnownLocation() > 1){
			mSortLayout.setVisibility(View.VISIBLE);
			Map<Integer,String> menuItemsMap = new ArrayMap<Integer,String>();
			
			menuItemsMap.put(SORT_PUBLISHERS_CHOICE,SORTING_PUBLISHERS_CHOICE_LMS_KEY);
			menuItemsMap.put(SORT_LOCATION,BRANCHES_SORT_BY_LOCATION_LMS_KEY);
			mSortLayout.populate(menuItemsMap, getActivity(),getFeedOverrideTranslation(),getSortListener());
		}else{
			mSortLayout.setVisibility(View.GONE);
		}
		
		Map<String, String> map = new ArrayMap<String, String>();
		// The value is stored under the "count" key, which is substituted into the translated
		// header string.
		map.put("count", "" + feedData.getFeedItemsCount());
		
		TextView viewAlbumName = (TextView) header.findViewById(R.id.header_text);
		String albumName = getFeedTranslatedString("{$BranchesBranchesCount}", map);
		viewAlbumName.setText(albumName);
		
		return false;
	}
	
	/**
	 * The listener is created lazily and reused, so every header bind hands the same instance to
	 * the SortLayout.
	 */
	public SortLayout.SortValueChangedListener getSortListener() {
		if (mSortListener == null){
			mSortListener = new SortLayout.SortValueChangedListener() {
				
				@Override
				public void OnSortValueChanged(int selectedItemId) {
					sort(selectedItemId);
				}
			};
		}
		return mSortListener;
	}
 
	/**
	 * Any id other than SORT_LOCATION falls through to the publisher order.
	 */
	private void sort(int selectedItemId) {
		if(selectedItemId == SORT_LOCATION){
			// The location sort proceeds only with a known current location. Otherwise the dialog
			// is shown and the data order is left unchanged.
			Location currLocation = Injector.getInstance().inject(ILocation.class).getCurrentLocation();
			if(currLocation != null){
				refreshAdapter(true);
			}
			else{
				buildAlertMessageNoLocation();
			}
		}
		else // means selectedItemId == SORT_PUBLISHERS_CHOICE
		{
			refreshAdapter(false);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is registered here and removed in onDetach, so the one-time callback only
		// reaches an attached fragment.
		Injector.getInstance().inject(ILocation.class).addLocationOnceWhenBecameAvailableListener(this);
	}

	@Override
	public void onDetach() {	
		super.onDetach();
		Injector.getInstance().inject(ILocation.class).removeLocationOnceWhenBecameAvailableListener(this);
	}
	
	private void refreshAdapter(boolean isChecked){
		
		// The controller reorders the data first, so the adapter notification below shows the new
		// order.
		IBranchesPageData.IBranchesFeedData feed = mController.getActiveFeed();
		getController().setDataSortByLocation(feed, isChecked);
		if (mFeedNavigation.getAdapterController() == null) {
			return; // no list on the screen (details over it): it shows the new order when it comes back
		}

		mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();

		// In multi-pane mode, the stored selection for the active feed is cleared to -1, so
		// openFirstIfNotSelected opens the first item of the new order.
		if (isMultiPaneDisplay()) {
			mSelectedItemPosition[mController.getActiveFeedIndex()] = -1;
			mFeedNavigation.getAdapterController().openFirstIfNotSelected();
		}
	}
	
	private void buildAlertMessageNoLocation() {
		// The dialog cannot be dismissed by tapping outside it. OK opens the system location
		// settings and Cancel just closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getFeedTranslatedString("DialogMessageCannotDetermineLocationQuestionText", null))
				.setTitle(getFeedTranslatedString("DialogMessageCannotDetermineLocationTitle", null))
				.setCancelable(false).setPositiveButton(getFeedTranslatedString("ButtonOk", null), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						Intent anIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
						startActivity(anIntent);
					}
				}).setNegativeButton(getFeedTranslatedString("ButtonCancel", null), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public AdapterController.AdapterDataSource.OnDataCompletionHandler<IBranchesPageData.IBranchesFeedData> getDataHandler() {
		return new AdapterController.AdapterDataSource.OnDataCompletionHandler<IBranchesPageData.IBranchesFeedData>() {
			@Override
			public void handleData(BaseAdapter adapter, IBranchesPageData.IBranchesFeedData feed) {

				// mSortLayout is used here without a null check, so the header must be bound
				// before data arrives. The control is then set to match the order the controller
				// reports for this feed.
				boolean sortByLocation = getController().isDataSortedByLocation(feed);
				// select the sort option matching the current order of the data
				mSortLayout.setSelectedItemId(sortByLocation ? SORT_LOCATION : SORT_PUBLISHERS_CHOICE);
				adapter.notifyDataSetChanged();
				if (mSortLayout.getVisibility() != View.VISIBLE) { // a shown sort's listener has opened the first already
					mFeedNavigation.getAdapterController().openFirstIfNotSelected();
				}
			}
		};
	}
	
	@Override
	public void getLocationOnceWhenBecameAvailable(Location location) {
		// Distances are recalculated as soon as a location exists. The null check covers a
		// callback that arrives before the header has been bound.
		getController().calculateDistanceOfItems();
		if (mSortLayout != null) {
			mSortLayout.setSelectedItemId(SORT_LOCATION);
		}
	}


	@Override
	protected void buildActions(IPageEnvironment pageEnv, IBranchesPageData.IBranchesFeedData feed) {
		super.buildActions(pageEnv, feed);
		// Adds a map action with priority 2 to the page environment. Pressing it runs
		// showBranchesOnMap.
		pageEnv.addAction(new IPageEnvironment.Action.Builder().setActionIcon(R.drawable.show_on_map)
				.setActionTitle("HtmlTextShowOnMapButtonStr", getFeedOverrideTranslation()).setActionPriority(2)
				.setActionId(IPageEnvironment.Action.ACTION_MAP).setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						showBranchesOnMap();
					}
				}).build());
	}

	private void showBranchesOnMap() {
		IBranchesPageData.IBranchesFeedData feed = mController.getActiveFeed();
		List<IMapDisplay.MapMarker> markers = new ArrayList<IMapDisplay.MapMarker>();
		// A null feed gives an empty marker list. Items missing either latitude or longitude are
		// skipped.
		for (int i = 0; feed != null && i < feed.getFeedItemsCount(); i++) {
			IBranchesPageData.IBranchesFeedItemData item = feed.getFeedItem(i);
			IBranchesPageData.IBranchesFeedItemMapData map = item.getMap();
			if (map != null && map.getLat() != null && map.getLong() != null) {
				markers.add(new IMapDisplay.MapMarker(map.getLat(), map.getLong(), item.getName(), map.getAddress()));
			}
		}
		// The controller is called even when no marker was collected.
		getController().showMap(getActivity(), markers);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both analytics events are sent on every resume, not only on the first display.
		Utils.Usages.sendScreenAnalytics("branches.list_screen");
		Utils.Usages.sendAnalytics("branches.list.view", "branches.list", null, false);
	}

	@Override
	public void onItemClicked(int index, AdapterView<?> adapterView, View view, int position, long itemId) {
		// The base click handling runs first, and then the click event is sent to analytics.
		super.onItemClicked(index, adapterView, view, position, itemId);
		Utils.Usages.sendAnalytics("branches.list.branch_click", "branches.list", null, false);		
	}
}
