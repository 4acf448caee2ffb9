/*
 * Builds the detail screen for the active feed's current branch. onCreateView picks RTL or LTR
 * layouts from the app direction, fills the header image and name, and adds one weighted button
 * per bottom button. It then walks the layout items in order and appends one row per known type:
 * url links, text collapsed to five lines, opening hours when the branch has them, and a static
 * map in a WebView. Clicks open the internal browser or a map intent through openMap, and
 * sendAnalytics turns an item's CP type into view or click event names. The touch fields let the
 * map's touch listener tell a tap from a drag.
 */
package com.zalnovio.app.pages.branches;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedLayoutItemData;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.businesshours.OpeningDay;
import com.zalnovio.app.utils.businesshours.OpeningHours;
import com.zalnovio.app.utils.businesshours.OpeningTime;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;

import java.util.ArrayList;
import java.util.HashMap;

public class BranchesDetailsFragment extends ConduitFragment implements IMultiPaneSupport{

	/**
	 * Supplies the active feed; its current item must be set before onCreateView, which reads it
	 * without a null check.
	 */
	private IBranchesController mController;

	/**
	 * Set by the controller through setMultiPaneDisplay and only read back through
	 * isMultiPaneDisplay.
	 */
	private boolean mIsLargeScreen = false;

	/**
	 * Touch position recorded on ACTION_DOWN over the map and compared against on every
	 * ACTION_MOVE.
	 */
	private float mDownPosX;
	private float mDownPosY;
	// define maximum point move to determine this touch is a move or a click
	private float MOVE_THRESHOLD_DP;
	/**
	 * Base distance that onCreateView scales by screen density, e.g. 20 at density 2.0 gives a 40
	 * pixel limit.
	 */
	private static final  float MOVE_THRESHOLD_PIXEL = 20;
	/**
	 * Reset on each ACTION_DOWN and set once movement passes the limit on either axis; ACTION_UP
	 * opens the map only while it is still false.
	 */
	private boolean mMoveOccured;
	/**
	 * Read once per onCreateView; it selects every inflated layout variant and the gravity of the
	 * hour text lines.
	 */
	private boolean mIsRtl;

	public BranchesDetailsFragment(IBranchesController controller) {
		mController = controller;
	}

	/**********************************************************************************
	 * Overrides
	 **********************************************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		final View root = inflater.inflate((mIsRtl)? R.layout.branches_page_details_view_rtl : R.layout.branches_page_details_view_ltr, container, false);
		// Computed here because the density comes from the activity, which is only available once
		// the view is created.
		MOVE_THRESHOLD_DP = MOVE_THRESHOLD_PIXEL*getActivity().getResources().getDisplayMetrics().density;
		final IBranchesPageData.IBranchesFeedItemData mBranchesFeedItemData = mController.getActiveFeed().getCurrentFeedItem();

		// An item without images passes a null URL together with the placeholder icon id.
		ImageLoader.getInstance().loadImage((ImageView)root.findViewById(R.id.header_img), mBranchesFeedItemData.getImages() != null ? mBranchesFeedItemData.getImages().getMainImageUrl() : null, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		TextView headerTextView =  (TextView)root.findViewById(R.id.header_text);
		headerTextView.setText(mBranchesFeedItemData.getName());
		ArrayList<IBranchesFeedLayoutItemData> buttonsArray = mBranchesFeedItemData.getBottomButtonsArray();
		//setting bottom options if exist
		if(buttonsArray != null && buttonsArray.size()>0)
		{
			LinearLayout buttonsLayout = (LinearLayout)root.findViewById(R.id.buttons_layout);
			// The buttons bar is only made visible when at least one button exists.
			buttonsLayout.setVisibility(View.VISIBLE);

			for(int i=0;i<buttonsArray.size();i++)
			{
				final IBranchesFeedLayoutItemData buttonData = buttonsArray.get(i);

				TextView newButton = new TextView(getActivity());
				newButton.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(buttonData.getTitle(),mController.getActiveFeed().getCustomTranslation(),null));

				// Weight 1 on every button splits the spare width equally, so three buttons each
				// get a third of the leftover space.
				LayoutParams params = new LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
				params.weight = 1;
				params.gravity = Gravity.CENTER_VERTICAL;
				newButton.setLayoutParams(params);
				newButton.setGravity(Gravity.CENTER);
				// The tag is left for the LayoutApplier pass at the end of this method, which runs
				// only after every dynamic view has been added.
				newButton.setTag("clr_contTypeA_vrtBrdrRight clr_images_catImage_txt");
				newButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// The browser call carries the button's URL and usage data plus the
						// current branch id.
						Utils.Navigation.openInternalBrowser(getActivity(), buttonData.getData().getUrl(), true, buttonData.getData().getUsageData(),mBranchesFeedItemData.getId());
					}
				});

				buttonsLayout.addView(newButton);
			}
		}

		//Setting the main layout (the buttons and hours layouts)
		final LinearLayout containerLayout = (LinearLayout)root.findViewById(R.id.container);
		ArrayList<IBranchesFeedLayoutItemData> layoutItemsArray = mBranchesFeedItemData.getLayoutItemsArray();

		// A null list counts as zero items, so the screen then shows only the header and buttons.
		int arrLength  = layoutItemsArray != null ? layoutItemsArray.size() : 0;
		for(int i=0;i<arrLength;i++)
		{
			final IBranchesFeedLayoutItemData layoutItem = layoutItemsArray.get(i);
			//check for URL
			if(layoutItem.getType().equals("url"))
			{
				int layoutId;
				if (mIsRtl)
					layoutId = R.layout.branches_url_item_rtl;
				else
					layoutId = R.layout.branches_url_item_ltr;

				RelativeLayout urlItem = (RelativeLayout)inflater.inflate(layoutId , containerLayout , false);
				TextView  contextTextView = (TextView)urlItem.findViewById(R.id.content);
				contextTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(layoutItem.getTitle(),mController.getActiveFeed().getCustomTranslation(),null));
				ImageView icon =(ImageView)urlItem.findViewById(R.id.icon);
				ImageLoader.getInstance().loadImage(icon, layoutItem.getIcon(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

				// The view event is sent once while the row is built; the click event follows each
				// time the browser is opened.
				sendAnalytics(layoutItem, true);
				urlItem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						Utils.Navigation.openInternalBrowser(getActivity(), layoutItem.getData().getUrl(), true, layoutItem.getData().getUsageData(),mBranchesFeedItemData.getId());
						sendAnalytics(layoutItem, false);
					}
				});
				containerLayout.addView(urlItem);
			}
			else if(layoutItem.getType().equals("text"))
			{

				int layoutId;
				if (mIsRtl)
					layoutId = R.layout.branches_text_item_rtl;
				else
					layoutId = R.layout.branches_text_item_ltr;

				RelativeLayout textItem = (RelativeLayout)inflater.inflate(layoutId , containerLayout , false);

				ImageLoader.getInstance().loadImage((ImageView)textItem.findViewById(R.id.icon), layoutItem.getIcon() , Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

				final TextView showMore = (TextView) textItem.findViewById(R.id.show_more);
				final EllipsizingTextView  description =(EllipsizingTextView)textItem.findViewById(R.id.description);
				description.setText(layoutItem.getTitle());

				// The line count is only known after layout, so the check waits for a size change.
				// Once a layout exists the listener removes itself; while the layout is still null
				// it stays registered for the next change.
				description.setmOnSizeChangedListener(new OnSizeChangedListener() {

					@Override
					public void onSizeChanged(int w, int h) {
						int maxLineDisplay = 5;

						if(description.getLayout() != null)
						{
							int currentLinesNum = description.getLayout().getLineCount();
							// For example, a text of eight lines is cut to five and shows the
							// read-more link, which lifts the limit and hides itself; four lines
							// leave everything as is.
							if(currentLinesNum > maxLineDisplay)
							{
								description.setMaxLines(maxLineDisplay);
								showMore.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextAboutUsReadMore}", null, null));
								showMore.setVisibility(View.VISIBLE);

								showMore.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										showMore.setVisibility(View.GONE);
										description.setMaxLines(Integer.MAX_VALUE);								
									}
								});
							}
							//remove listener
							description.setmOnSizeChangedListener(null);
						}

					}
				});
				containerLayout.addView(textItem);
			}
			else if(layoutItem.getType().equals("hours") && mBranchesFeedItemData.getBranchesOpeningTime() != null)
			{

				int layoutId;
				if (mIsRtl)
					layoutId = R.layout.branches_hour_layout_item_rtl;
				else
					layoutId = R.layout.branches_hour_layout_item_ltr;

				LinearLayout hourItemLayout = (LinearLayout)inflater.inflate(layoutId , containerLayout , false);
				ImageLoader.getInstance().loadImage((ImageView)hourItemLayout.findViewById(R.id.icon), layoutItem.getIcon(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				TextView hoursTitle = (TextView)hourItemLayout.findViewById(R.id.hours_title);
				OpeningTime openingTime = mBranchesFeedItemData.getBranchesOpeningTime();

				final LinearLayout hoursContainer =(LinearLayout)hourItemLayout.findViewById(R.id.hours_container);
				final ImageView downArrow = (ImageView) hourItemLayout.findViewById(R.id.arrow);

				// An always-open branch shows only the title, with no arrow and no expandable day
				// list.
				if(openingTime.getAlwaysOpen())
				{
					hoursTitle.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$BranchesOpeningHoursAlwaysOpen}", mController.getActiveFeed().getCustomTranslation(), null));
				}
				else
				{
					hoursTitle.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$BranchesOpeningHoursDefault}", mController.getActiveFeed().getCustomTranslation(), null));
					//show arrow image
					downArrow.setVisibility(View.VISIBLE);

					RelativeLayout hoursHeaderLayout =(RelativeLayout)hourItemLayout.findViewById(R.id.hours_header_layout);

					// The header toggles the day list between visible and gone and swaps the arrow
					// to match.
					hoursHeaderLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v)
						{
							if(hoursContainer.getVisibility() == View.VISIBLE)
							{
								hoursContainer.setVisibility(View.GONE);
								downArrow.setImageResource(R.drawable.arrow_down);

							}
							else
							{
								hoursContainer.setVisibility(View.VISIBLE);
								downArrow.setImageResource(R.drawable.arrow_up);
							}

						}
					});

					final int days = 7;
					int firstDayOfWeek = DateTimeFormatter.getFirstDayOfWeek();
					HashMap<Integer, OpeningDay> openingDays = openingTime.getOpeningDays();

					if (openingDays != null){
						for(int dayOfWeek = 0 ; dayOfWeek < days;dayOfWeek++)
						{
							// Days are keyed 0 to 6 and read starting at the locale's first
							// weekday, wrapping with modulo 7; a first day of 1 reads keys 1
							// through 6 and then 0. Missing days are skipped.
							OpeningDay openingDay = openingDays.get((firstDayOfWeek + dayOfWeek) % 7);

							if (openingDay != null){
								int currentDay = openingDay.getDay();
								ArrayList<OpeningHours> openingHoursList  = openingDay.getDayHours();

								int layoutId1;
								if (mIsRtl)
									layoutId1 = R.layout.branches_hour_item_rtl;
								else
									layoutId1 = R.layout.branches_hour_item_ltr;
								RelativeLayout hourItem = (RelativeLayout)inflater.inflate(layoutId1, containerLayout , false);
								TextView daysText = (TextView)hourItem.findViewById(R.id.days_text);
								LinearLayout hoursText = (LinearLayout)hourItem.findViewById(R.id.hours_text_container);

								// The label comes from the day's own number, taken modulo 7 to
								// index the seven names, not from the map key.
								daysText.setText(Utils.DateTime.getDaysNames(mController.getActiveFeed().getCustomTranslation())[currentDay % days]);
								Context cont = hoursContainer.getContext();
								// The dimension is already in pixels and is applied with
								// COMPLEX_UNIT_PX, so it is not scaled a second time.
								float textSize = cont.getResources().getDimensionPixelSize(R.dimen.text_size_1);
								//setting hours
								if(openingHoursList != null)
								{
									for (OpeningHours openingHours : openingHoursList)
									{
										int startTime = openingHours.getStartTime();
										int endTime = openingHours.getEndTime();

										// Each interval becomes one line of start and end times,
										// such as 09:00 - 17:30 before locale formatting.
										String newHours = getStringTime(startTime)+" - " + getStringTime(endTime);

										//create text view
										TextView tv = new TextView(cont);
										tv.setTag("clr_contTypeA_txt");
										tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
										tv.setText(newHours);
										LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
										// Times are aligned left in RTL layouts and right in LTR
										// layouts.
										ll.gravity = mIsRtl? Gravity.LEFT : Gravity.RIGHT ;
										hoursText.addView(tv, ll);
									}

									// A day row is added only when its hours list is non-null; an
									// empty list adds the day with no times.
									hoursContainer.addView(hourItem);
								}
							}
						}
					}
				}
				containerLayout.addView(hourItemLayout);
			}
			else if (layoutItem.getType().equals("map"))
			{
				// Without map data the map row is not built and its view analytics are not sent.
				final IBranchesPageData.IBranchesFeedItemMapData mapData= mBranchesFeedItemData.getMap();

				if (mapData!=null)
				{
					// Show the item only if map data exists
					sendAnalytics(layoutItem, true);
					LinearLayout mapItemLayout = (LinearLayout)inflater.inflate((mIsRtl)?R.layout.branches_map_item_rtl :R.layout.branches_map_item_ltr, containerLayout , false);

					// Load the icon.
					ImageLoader.getInstance().loadImage((ImageView)mapItemLayout.findViewById(R.id.icon), layoutItem.getIcon(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

					// Set the address title.
					TextView addressTitle = (TextView)mapItemLayout.findViewById(R.id.address_title);
					addressTitle.setText(mapData.getAddress());

					final WebView mapWebView = (WebView) mapItemLayout.findViewById(R.id.map_web_view);
					ViewTreeObserver viewTreeObserver = mapWebView.getViewTreeObserver();

					
					// Measured size is only known just before the first draw. Pixels are converted
					// to dp, e.g. 720 by 300 at density 2 gives 360x150, and scale=2 requests a
					// denser image. The listener removes itself, and returning false skips that
					// one frame.
					viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
							final int height = (int) (mapWebView.getMeasuredHeight() / metrics.density);
							final int width = (int) (mapWebView.getMeasuredWidth() / metrics.density);

							String mapUrl = "http://maps.google.com/maps/api/staticmap?center="+
									mapData.getAddress() + "&"+mapData.getLat()+","+mapData.getLong() + "&zoom=13&size=" + width + "x" + height + "&markers=" + mapData.getLat() + "," + mapData.getLong() + "&scale=2";
							mapWebView.loadUrl(mapUrl);

							mapWebView.getViewTreeObserver().removeOnPreDrawListener(this);
							return false;
						}
					});

					WebSettings mapSettings = mapWebView.getSettings();
					mapSettings.setJavaScriptEnabled(true);
					mapSettings.setLoadWithOverviewMode(true);
					mapSettings.setUseWideViewPort(true);
					mapWebView.requestFocusFromTouch();

					// Keeps any further navigation inside this WebView rather than handing it to
					// another app.
					mapWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
					});
					// open map
					mapItemLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							openMap(mapData);
						}
					});
					// Returning false lets the WebView still handle every touch; the listener only
					// watches for a tap.
					mapWebView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mMoveOccured = false;
								mDownPosX = event.getX();
								mDownPosY = event.getY();
								break;

							case MotionEvent.ACTION_MOVE:
								if ((Math.abs(event.getX() - mDownPosX) > MOVE_THRESHOLD_DP)||(Math.abs(event.getY() - mDownPosY) > MOVE_THRESHOLD_DP)) {
									mMoveOccured = true;
								}
								break;

							case MotionEvent.ACTION_UP:
								if (!mMoveOccured) {
									openMap(mapData);
								}
								break;

							default:
								break;
							}
							return false;
						}
					});
					containerLayout.addView(mapItemLayout);
				}
			}
		}
		// apply colors on new items
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	/**
	 * Maps the item's CP type to an event name, with isViewEvent choosing the view or the click
	 * variant, and sends it under the branches.branch category.
	 */
	private void sendAnalytics (IBranchesFeedLayoutItemData layoutItem, boolean isViewEvent) {
		
		String event = "";
		
		// Get the correct event type
		switch (layoutItem.getCPType()) {
		case "phone":
			event = (isViewEvent) ? "branches.branch.clicktocall_view" : "branches.branch.clicktocall_click";
			break;
		case "email":
			event = (isViewEvent) ? "branches.branch.email_view" : "branches.branch.email_click";			
			break;
		case "fb":
			event = (isViewEvent) ? "branches.branch.facebook_view" : "branches.branch.facebook_click";			
			break;
		case "twitter":
			event = (isViewEvent) ? "branches.branch.twitter_view" : "branches.branch.twitter_click";			
			break;
		case "website":
			event = (isViewEvent) ? "branches.branch.website_view" : "branches.branch.website_click";			
			break;
		case "sceduling":
			event = (isViewEvent) ? "branches.branch.scheduling_view" : "branches.branch.scheduling_click";			
			break;
		case "reviews":
			event = (isViewEvent) ? "branches.branch.reviews_view" : "branches.branch.reviews_click";			
			break;
		case "menu":
			event = (isViewEvent) ? "branches.branch.menu_view" : "branches.branch.menu_click";			
			break;
		case "book_table":
			event = (isViewEvent) ? "branches.branch.bookatable_view" : "branches.branch.bookatable_click";
			break;
		case "order_food":
			event = (isViewEvent) ? "branches.branch.orderfood_view" : "branches.branch.orderfood_click";
			break;
		case "map":
			event = (isViewEvent) ? "branches.branch.navigate_view" : "branches.branch.navigate_click";			
			break;

		default:
			break;
		}

		// Send the analytics
		Utils.Usages.sendAnalytics(
				event,
				"branches.branch",
				null,
		        false);
	}

	private void openMap(IBranchesPageData.IBranchesFeedItemMapData mapData) {
		String address = mapData.getAddress();
		Double lat = mapData.getLat();
		Double lng = mapData.getLong();

		String url = "http://maps.google.com/maps?f=d&daddr=";
		if(address != null && !address.isEmpty())
		{
			url += address;
		}
		else
		{
			url+= lat+","+lng; 
		}
		// The map intent is built from latitude and longitude only; it is followed by the
		// direction usage and a navigate_click event.
		Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+mapData.getLat()+","+ mapData.getLong()));
		startActivity(navigationIntent);
		//send usage
		Utils.Usages.sendGetDirectionUsage();

		// Send analytics
		Utils.Usages.sendAnalytics("branches.branch.navigate_click", 
				"branches.branch",
				null,
				false);
	}

	/**
	 * Converts seconds since midnight into hours and minutes, e.g. 34200 gives 9 and 30, so 09:30,
	 * then hands the text to DateTimeFormatter.formatTimeList.
	 */
	private String getStringTime(int secondsCount)
	{
		final int SECONDS_IN_HOUR = 3600;
		final int SECONDS_IN_MINUTE = 60;
		
		int hours = secondsCount / SECONDS_IN_HOUR;
		int minutes = (secondsCount % SECONDS_IN_HOUR) / SECONDS_IN_MINUTE;

		String time = twoDigitString(hours) + ":" + twoDigitString(minutes);
		return DateTimeFormatter.formatTimeList(time);
	}

	/**
	 * Pads to two digits: 0 gives 00, 7 gives 07, 12 stays 12.
	 */
	private String twoDigitString(int number) {
		if (number == 0) {
			return "00";
		}
		else if(number/10 == 0)
		{
			return "0" + String.valueOf(number);
		}
		else
		{
			return String.valueOf(number);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
	{
	}	

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mIsLargeScreen = multiPaneDisplay;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsLargeScreen;
	}

	/**
	 * Both analytics calls run on every resume, so returning to this screen counts as another
	 * view.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Send screen analytics
		Utils.Usages.sendScreenAnalytics("branches.branch_screen");

		// Send analytics
		Utils.Usages.sendAnalytics("branches.branch.view",
				"branches.branch",
				null,
				false);
	}	
}
