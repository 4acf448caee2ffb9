/*
 * Shows a feed of events as a list on top of BaseListFragment, which calls these hooks: one row
 * type with a pair of layouts, a holder that caches each row's child views, and a binder that
 * fills a row from one event item. Each row gets the date split into day, month and year, the
 * title and venue, an optional time range with its GMT offset, ticket and map icons, and a
 * background image. An empty feed shows a view built from a translated string key and a drawable.
 */
package com.zalnovio.app.pages.events;

import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.Calendar;
import java.util.List;

public class EventsListFragment extends BaseListFragment<IEventsPageData.IEventsFeedData, IEventsPageData.IEventsFeedItemData>
{
	private static class EventsViewHolder 
	{
		ImageView mBackgroundImage;
		TextView mMonth;
		TextView mDay;
		TextView mYear;
		TextView mTitle;
		TextView mVenueName;
		ImageView mTickets;
		ImageView mLocation;
		TextView mDate;
		AQuery mQuery;
	}
	
	public EventsListFragment(IEventsController controller) 
	{
		super(controller);
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup container) 
	{
		return createEmptyView(inflater, 
	 			   container, 
	 			   "HtmlTextEventsNoEventsStr", 
	 			   R.drawable.event_not_events_display);
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() 
	{
		SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer,Integer>>();
		// Key 0 is the only row type, so every event row uses the same pair; the second layout is
		// the one named for right-to-left.
		map.put(0, new Pair<Integer, Integer>(R.layout.events_page_list_item, R.layout.events_page_list_item_rtl));
		return map;
	}

	@Override
	public void processNewRowType(View view, int rowType) 
	{
		// Runs when a new row view is made; bindRow reads this holder back with the same
		// VIEW_HOLDER_TAG key, so both must use that key.
		EventsViewHolder holder = new EventsViewHolder();
		holder.mBackgroundImage = (ImageView)view.findViewById(R.id.item_image);
		holder.mMonth = (TextView)view.findViewById(R.id.item_month);
		holder.mDay = (TextView)view.findViewById(R.id.item_day);
		holder.mYear  =(TextView)view.findViewById(R.id.item_year);
		holder.mTitle = (TextView)view.findViewById(R.id.item_title);
		holder.mVenueName = (TextView)view.findViewById(R.id.item_location);
		holder.mTickets = (ImageView)view.findViewById(R.id.item_ticket_image);
		holder.mLocation = (ImageView)view.findViewById(R.id.item_location_image);
		holder.mDate = (TextView)view.findViewById(R.id.date);
		// Made once per row view and kept in the holder rather than recreated on each bind.
		holder.mQuery = new AQuery(holder.mBackgroundImage);
		view.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View view, int rowType, IEventsPageData.IEventsFeedItemData object, int position, ViewGroup parent) 
	{
		EventsViewHolder holder = (EventsViewHolder)view.getTag(VIEW_HOLDER_TAG);
		
		// Calendar.getInstance uses the device's default time zone, so the day, month and year are
		// in that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(object.getTime());
		
		int day   = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		
		holder.mDay.setText(Integer.toString(day));
		// Calendar.MONTH is zero-based, so March (2) looks up the key "_month3s".
		holder.mMonth.setText(getFeedTranslatedString("_month" + (month + 1) + "s", null));
		holder.mYear.setText(Integer.toString(year));
		
		setValueIfNotEmpty(holder.mTitle, object.getTitle());
		setValueIfNotEmpty(holder.mVenueName, object.getLocation());
		// Rows are reused, so the time line is hidden first; otherwise a row that last showed a
		// timed event would keep its old text.
		holder.mDate.setVisibility(View.GONE);
		if (! object.isAllDayEvent()) {
			List<IEventsPageData.IEventTime> times = object.getTimes();
			if (times != null && times.size() > 0) {
				// Only the first time slot is shown; with no end hour the text holds just the
				// start time.
				IEventsPageData.IEventTime eventTime = times.get(0);
				IEventsPageData.IEventTime.EventHour mStartHour = eventTime.getStartLocal();
				int gmtOffset = eventTime.getStartLocal().getTimeZoneOffset();
				StringBuilder time = new StringBuilder(DateTimeFormatter.formatTime(mStartHour.getLocalTime()));
				IEventsPageData.IEventTime.EventHour mEndHour = eventTime.getEndLocal();
				if (mEndHour != null) {
					time.append(" - ").append(DateTimeFormatter.formatTime(mEndHour.getLocalTime()));
				}
				// An offset of 3 gives "(GMT+3)", and -5 gives "(GMT-5)" because a negative int
				// prints its own sign. An offset of 0 gives "(GMT)".
				time.append(" (GMT");
				if (gmtOffset != 0) {
					if (gmtOffset > 0) {
						time.append('+');
					}
					time.append(gmtOffset);
				}
				time.append(")");
				holder.mDate.setText(time.toString());
				holder.mDate.setVisibility(View.VISIBLE);
			}
		}
		setValueIfNotEmpty(holder.mTickets, object.getTicketUrl());
		// The map icon shows only when there is a venue and it reports a GPS map location.
		holder.mLocation.setVisibility(object.getVenue() != null
				&& object.getVenue().hasGPSMapLocation() ? View.VISIBLE : View.GONE);
	
		// With a blank URL the drawable is cleared, so a reused row does not show the previous
		// event's image.
		if (!Utils.Strings.isBlankString(object.getImageUrl()))
			ImageLoader.getInstance().loadImage(holder.mBackgroundImage, object.getImageUrl(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		else
			holder.mBackgroundImage.setImageDrawable(null);
	}	
}
