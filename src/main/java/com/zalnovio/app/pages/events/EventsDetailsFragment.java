/*
 * Shows the detail screen for the events feed's current item: title, a description cut off behind
 * a read-more link, an image, rows for dates, hours, location and venue, and action buttons.
 * onCreateView takes the item from the controller's active feed and decides whether the event is
 * past. It then calls populateView, which fills the text, starts the image load, builds the button
 * row and adds the detail rows. Share, map, add-to-calendar and ticket actions are built twice
 * under the same conditions: as buttons in a FlowLayout and as page-environment actions through
 * buildActions. Layout variants and text gravity follow the app's RTL setting, which is read once
 * in the constructor.
 */
package com.zalnovio.app.pages.events;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventTime;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventTime.EventHour;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventsFeedItemData;
import com.zalnovio.app.pages.events.data.IEventsPageData.IVenue;
import com.zalnovio.app.pages.map.IMapDisplay.MapMarker;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.FlowLayout;
import com.zalnovio.app.views.OnSizeChangedListener;
import com.zalnovio.app.views.SizeChangedListenerWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class EventsDetailsFragment extends ConduitFragment implements IMultiPaneSupport{
	
	/**
	 * Fields compared by shouldAppendEnd to decide whether start and end fall on the same calendar
	 * day.
	 */
	private static final int[] DATES_COMPARE_PARAMS = {Calendar.YEAR, Calendar.DAY_OF_YEAR};
	
	/**
	 * Same as the date fields but down to the minute, so an end time is shown only when it differs
	 * from the start by at least one minute.
	 */
	private static final int[] HOURS_COMPARE_PARAMS = {Calendar.YEAR, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
	
	/**
	 * One display row: mTitle goes into days_text and mDesc into hours_text, and a blank value
	 * hides its view.
	 */
	private static class TitleDesc {
		String mTitle;
		String mDesc;
	}
	

	private IEventsController mController;
	private IEventsFeedItemData mEventItemData;
	private Handler mHandler;
	/**
	 * Gravity.RIGHT for RTL and Gravity.LEFT otherwise; it is applied to every text set through
	 * setTextIfNotEmpty and to the image.
	 */
	private int mGravity;
	/**
	 * Set in onCreateView before populateView runs, because the button row and buildActions both
	 * read it to drop the calendar and ticket actions.
	 */
	private boolean mIsPastEvent;
	private boolean mIsRtl;
	
	public EventsDetailsFragment(IEventsController controller) {
		super();
		mController = controller;
		// The RTL flag is read once here, so later changes to the app data do not affect an
		// existing fragment.
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
	}
	
	
	/**
	 * Should Append End Date
	 */
	private static boolean shouldAppendEnd(Calendar first, Calendar last, int[] params) {
		// Starts as equal, so a null last or null params makes the method return false and no end
		// is appended.
		boolean equal = true;
		
		if (last != null && params != null) {
			// The loop stops at the first differing field. For example, a start at 10:00 and an
			// end at 12:00 on the same day are equal under DATES_COMPARE_PARAMS, which gives
			// false. Under HOURS_COMPARE_PARAMS they differ at HOUR_OF_DAY, which gives true.
			for (int i = 0; i < params.length && equal; i++) {
				equal = (first.get(params[i]) == last.get(params[i]));	
			}
		}
		
		return !equal;
	}
	
	/**
	 * Append GMT to the event time
	 */
	private static void appendGMT(StringBuilder builder, int gmt) {
		// A zero offset yields " (GMT)", 3 yields " (GMT+3)", and -5 yields " (GMT-5)", because
		// the minus sign comes from appending the negative int itself.
		if (builder != null) {
			builder.append(" (GMT");
			
			if (gmt != 0) {
				if (gmt > 0) {
					builder.append('+');
				}
				
				builder.append(gmt);
			}
			
			builder.append(")");
		}
	}

	/**
	 * Append String To String Builder
	 */
	private static void appendIfNotEmpty(StringBuilder builder, String stringToAdd) {
		// Blank parts are skipped and the separator is added only after existing text. For
		// example, a blank street, city "A" and country "B" build "A, B".
		if (builder != null && !Utils.Strings.isBlankString(stringToAdd)) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			
			builder.append(stringToAdd);
		}
	}
	
	@Override
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay) {
		// When shown alone the fragment asks for its actions to be cleared on resume; in
		// multi-pane display it does not.
		setClearActionsOnResume(!isMultiPaneDisplay);
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return false;
	}
	
	/**
	 * Puts the hour's time in milliseconds under key, and does nothing when hour is null. Times of
	 * zero or less are stored unadjusted.
	 */
	private static void addHour(EventHour hour, Intent intent, String key) {
		if (hour != null) {
			long time = hour.getLocalTime();
			
			// The local time is shifted by the device zone's offset and then back by the event's
			// whole-hour offset. For example, a device at +2h and an event at offset 3 give
			// +7,200,000 - 10,800,000, a net -3,600,000 ms.
			if (time > 0) {
				//Need to adjust it to the default time zone
				time +=  TimeZone.getDefault().getOffset(time);
				//And to the event's time zone
				time -= (hour.getTimeZoneOffset() * 1000 * 60 * 60);
			}
			
			intent.putExtra(key, time);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The message's what value becomes the description's line limit, and the read-more view is
		// shown. Returning false leaves the message unmarked as handled.
		mHandler = new Handler(new Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// getView can be null once the view is destroyed, so the message is then ignored.
				View view = getView();
				
				if (view != null) {
					View showMoreView = view.findViewById(R.id.show_more);
					showMoreView.setVisibility(View.VISIBLE);
					View desc = view.findViewById(R.id.description);
					if(desc != null && desc.getVisibility() != View.GONE)
						((TextView)desc).setMaxLines(msg.what);
						
				}
				 
				return false;
			}
		});
		
		View view = inflater.inflate(R.layout.events_container, container, false);
		// The item is taken from the active feed at view creation; later actions read this stored
		// reference rather than asking the feed again.
		mEventItemData = mController.getActiveFeed().getCurrentFeedItem();
		// An event counts as past as soon as its time is before now, even if it is still running.
		mIsPastEvent = mEventItemData.getTime() < System.currentTimeMillis();
		populateView(view, mEventItemData);
		// Colors are applied after populateView so the rows and buttons added there are included.
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

	/**
	 * Link span for the description: a click opens the link in the internal browser, tagged with
	 * the id of the feed's current item.
	 */
	private class EventsLinkedText extends LinkedText {

		@Override
		public void onClick(View widget) {
			Utils.Navigation.openInternalBrowser(getActivity(), mLink, true, null, mController.getActiveFeed().getCurrentFeedItem().getId());
		}

		/**
		 * Returns a new EventsLinkedText so that every span produced from this one keeps the same
		 * click handling.
		 */
		@Override
		public LinkedText newInstance() {
			return new EventsLinkedText();
		}

	}
	
	/**
	 * Fills the inflated container from itemData; it expects the title, description,
	 * descriptionHTML, image, buttons_layout and container views in the layout.
	 */
	private void populateView(final View view, final IEventsFeedItemData itemData) {
		TextView textView = setTextIfNotEmpty(view, R.id.title, itemData.getTitle());
		
		if (textView != null) {
			textView.setLineSpacing(0f, 1f);
		}
		
		String descriptionString = itemData.getDescription();
		final TextView showMore = (TextView) view.findViewById(R.id.show_more);
		final EllipsizingTextView description = (EllipsizingTextView) view.findViewById(R.id.description);
		SizeChangedListenerWebView descriptionHtml = (SizeChangedListenerWebView) view.findViewById(R.id.descriptionHTML);
		
		// A non-blank decorated description replaces the plain one after its HTML tags are
		// stripped, so the plain text is used only when no decorated text exists.
		if(!Utils.Strings.isBlankString(itemData.getDecoratedDescription()))
			descriptionString = clearAllHtmlTags(itemData.getDecoratedDescription());
		
		if (!Utils.Strings.isBlankString(descriptionString)) {
			descriptionHtml.setVisibility(View.GONE);
			description.setVisibility(View.VISIBLE);
			TwitterUtils.setTextLinks(description, descriptionString, new EventsLinkedText(), view);
			
			// Runs on size changes until the description has a layout. It then caps the text at
			// the description_lines_max resource and shows a localized read-more link only when
			// the text is longer. After that it removes itself, so the check happens at most once.
			description.setmOnSizeChangedListener(new OnSizeChangedListener() {

				@Override
				public void onSizeChanged(int newVal, int oldVal) {
					final int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
					
					if(description.getLayout() != null) {
						final int currentLinesNum = description.getLayout().getLineCount();
						
						if(currentLinesNum > maxLinesDisplay) {
							description.setMaxLines(maxLinesDisplay);
							showMore.setText(Injector.getInstance().inject(ILocalization.class).
									getTranslatedString("{$HtmlTextAboutUsReadMore}", getCustomTranslation(), null));
							showMore.setVisibility(View.VISIBLE);
							showMore.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Expanding hides the link and lifts the line cap; nothing
									// collapses the text again.
									showMore.setVisibility(View.GONE);
									description.setMaxLines(Integer.MAX_VALUE);
								}
							});
						}
						
						description.setmOnSizeChangedListener(null);
					}
				}
			});
		} else {
			// Both description views are hidden when there is no text. The lookup is repeated only
			// when the earlier cast lookup found nothing.
			View viewDescription = description;
			
			if (viewDescription == null) {
				viewDescription = view.findViewById(R.id.description);
			}
			
			if (viewDescription != null) {
				viewDescription.setVisibility(View.GONE);
			}
			
			if (descriptionHtml != null) {
				descriptionHtml.setVisibility(View.GONE);
			}
		}
		
		AQuery loader = new AQuery(view);
		View imageView = loader.id(R.id.image).getImageView();
		
		ImageLoader.getInstance().loadImage((ImageView) imageView, itemData.getImageUrl(), new ImageLoaderCallbackWrapper() {

			@Override
			public void success(String url, ImageView view, Bitmap bitmap, int loadedFrom) {
				// the user may have left the details before the image came
				if (!isAdded()) {
					return;
				}
				Resources resources = getResources();
				Point dimensions = Utils.UI.getScreenDimensions(getActivity(), null, null);
				// The bitmap is scaled to the shorter screen side minus twice the container
				// padding, and to at most the image max-height dimension. For example, a 1080x1920
				// screen with 16 px padding gives a width of 1048.
				Utils.UI.fadeInAmination(view, Utils.UI.getBitmap(bitmap, (dimensions.x < dimensions.y ? dimensions.x : dimensions.y) 
						- resources.getDimensionPixelSize(R.dimen.events_details_container_padding) * 2, 
						resources.getDimensionPixelSize(R.dimen.events_details_image_max_height), false));
					
			}			
		});
		
		// The cast assumes the image sits inside a LinearLayout; its gravity matches the text
		// direction.
		if (imageView != null) {
			((LinearLayout.LayoutParams)imageView.getLayoutParams()).gravity = mGravity;
		}
		
		setActionButtons(view.findViewById(R.id.buttons_layout), itemData);
		
		addDetails(view.findViewById(R.id.container), itemData);
	}
	
	private String clearTags (String descriptionString) {
		return (Utils.Strings.removeTag(descriptionString, "iframe"));
	}
	
	private String clearAllHtmlTags (String descriptionString) {
		return (Utils.Strings.stripHTMLTags(descriptionString));
	}

	/**
	 * Adds up to four detail rows in a fixed order: dates, hours, location, then venue address.
	 * createDetailView returns null for a missing or empty list, so absent rows are skipped.
	 */
	private void addDetails(View view, IEventsFeedItemData itemData) {
		
		if (view != null && view instanceof ViewGroup) {
			int itemLayoutRes = mIsRtl ? R.layout.event_feature_item_rtl : R.layout.event_feature_item_ltr;
			int subItemRes = mIsRtl ? R.layout.event_item_hours_rtl : R.layout.event_item_hours_ltr;
			ViewGroup container = (ViewGroup) view;
			LayoutInflater inflater = LayoutInflater.from(view.getContext());
			// Slot 0 holds date rows and slot 1 holds hour rows, and either slot may be null.
			List<TitleDesc>[] dateTime = getDateTimeList(itemData);
			List<TitleDesc> data = dateTime[0];
			View detailsView = createDetailView(data, R.drawable.events_calendar, inflater, itemLayoutRes, subItemRes);
			
			if (detailsView != null) {
				container.addView(detailsView);
			}
			
			data = dateTime[1];
			detailsView = createDetailView(data, R.drawable.events_clock, inflater, itemLayoutRes, subItemRes);
			
			if (detailsView != null) {
				container.addView(detailsView);
			}
			
			data = getLocationString(itemData);
			detailsView = createDetailView(data, R.drawable.events_venue, inflater, itemLayoutRes, subItemRes);
			
			if (detailsView != null) {
				container.addView(detailsView);
			}
			
			data = getVenueString(itemData);
			detailsView = createDetailView(data, R.drawable.events_map, inflater, itemLayoutRes, subItemRes);
			
			if (detailsView != null) {
				container.addView(detailsView);
			}
		}
	}
	
	/**
	 * Inflates one row with the given icon, and adds one sub-row per TitleDesc to its container.
	 * The result is null when values is null or empty.
	 */
	private View createDetailView(List<TitleDesc> values, int resIconId, LayoutInflater inflater, int itemLayoutRes, int subItemRes) {
		View view = null;
		
		if (values != null && values.size() > 0) {
			view = inflater.inflate(itemLayoutRes, null);
			((ImageView)view.findViewById(R.id.icon)).setImageResource(resIconId);
			ViewGroup itemViewContainer = (ViewGroup) view.findViewById(R.id.container);
			
			for (TitleDesc titleDesc : values) {
				View eventItem = inflater.inflate(subItemRes, null);
				// Padding is cleared on each sub-row, so spacing comes only from the enclosing
				// item layout.
				eventItem.setPadding(0, 0, 0, 0);
				setTextIfNotEmpty(eventItem, R.id.days_text, titleDesc.mTitle);
				setTextIfNotEmpty(eventItem, R.id.hours_text, titleDesc.mDesc);
				
				itemViewContainer.addView(eventItem);
			}
		}
		
		return view;
	}
	
	/**
	 * Builds the date and hour rows from the first time entry, breaking its local millis into
	 * fields in the device's default time zone. An all-day event gives one date, or "start - end"
	 * when the days differ. With no end there is one row with the start date and the start time
	 * plus GMT. On a single day the date goes in slot 0 and "start - end (GMT±n)" in slot 1. A
	 * multi-day event gives three rows in slot 0.
	 */
	private List<TitleDesc>[] getDateTimeList(IEventsFeedItemData itemData) {
		List<TitleDesc>[] resArray = null;
		
		try { 
			// The array is created first, so callers always get a two-slot array even when the
			// item has no times or a lookup fails.
			resArray = new List[2];
			if (itemData != null) {
				if (itemData.getTimes() != null && itemData.getTimes().size() > 0) {
					//TODO: Should check all times? Now I check the first one only.
					IEventTime eventTime = itemData.getTimes().get(0);
					
					if (eventTime != null && eventTime.getStartLocal() != null) {
						Calendar calendarStart = Calendar.getInstance();
						calendarStart.setTimeInMillis(eventTime.getStartLocal().getLocalTime());
						Calendar calendarEnd = null;
						
						if (eventTime.getEndLocal() != null) {
							calendarEnd = Calendar.getInstance();
							calendarEnd.setTimeInMillis(eventTime.getEndLocal().getLocalTime());
						}
						
						if (itemData.isAllDayEvent()) {
							//Check if have one day event
							StringBuilder sb = new StringBuilder(DateTimeFormatter.formatDate(calendarStart.getTime()));
					
							if (calendarEnd != null && shouldAppendEnd(calendarStart, calendarEnd, DATES_COMPARE_PARAMS)) {
								sb.append(" - ").append(DateTimeFormatter.formatDate(calendarEnd.getTime()));
							}
							
							TitleDesc value = new TitleDesc();
							value.mTitle = sb.toString();
							List<TitleDesc> list = new LinkedList<TitleDesc>();
							list.add(value);
							resArray[0] = list;
						} else if (calendarEnd == null) {
							TitleDesc value = new TitleDesc();
							value.mTitle = DateTimeFormatter.formatDate(calendarStart.getTime());
							StringBuilder sb = new StringBuilder(DateTimeFormatter.formatTime(calendarStart.getTime()));
							appendGMT(sb, eventTime.getStartLocal().getTimeZoneOffset());
							value.mDesc = sb.toString();
							List<TitleDesc> list = new LinkedList<TitleDesc>();
							list.add(value);
							resArray[0] = list;
						} else if (!shouldAppendEnd(calendarStart, calendarEnd, DATES_COMPARE_PARAMS)) {
							TitleDesc value = new TitleDesc();
							value.mTitle = DateTimeFormatter.formatDate(calendarStart.getTime());
							List<TitleDesc> list = new LinkedList<TitleDesc>();
							list.add(value);
							resArray[0] = list;
							StringBuilder sb = new StringBuilder(DateTimeFormatter.formatTime(calendarStart.getTime()));
							
							// The end time is added only when it differs from the start by at
							// least a minute. The GMT suffix always uses the start's offset.
							if (shouldAppendEnd(calendarStart, calendarEnd, HOURS_COMPARE_PARAMS)) {
								sb.append(" - ").append(DateTimeFormatter.formatTime(calendarEnd.getTime()));
							}
							
							appendGMT(sb, eventTime.getStartLocal().getTimeZoneOffset());
							value = new TitleDesc();
							value.mTitle = sb.toString();
							list = new LinkedList<TitleDesc>();
							list.add(value);
							resArray[1] = list;
						} else {
							//multi day event
							List<TitleDesc> list = new LinkedList<TitleDesc>();
							TitleDesc d = new TitleDesc();
							d.mTitle = DateTimeFormatter.formatDate(calendarStart.getTime());
							StringBuilder sb = new StringBuilder(DateTimeFormatter.formatTime(calendarStart.getTime()));
							appendGMT(sb, eventTime.getStartLocal().getTimeZoneOffset());
							d.mDesc = sb.toString();
							list.add(d);
							
							// The middle row of a multi-day range is a localized label placed
							// between the start and end rows.
							d = new TitleDesc();
							d.mTitle = Injector.getInstance().inject(ILocalization.class).
									getTranslatedString("{$HtmlTextCouponsValidUntil}", mController.getActiveFeed().getCustomTranslation(), null);
							list.add(d);
							
							d = new TitleDesc();
							d.mTitle = DateTimeFormatter.formatDate(calendarEnd.getTime());
							sb = new StringBuilder(DateTimeFormatter.formatTime(calendarEnd.getTime()));
							// The end row carries the end's own offset, so start and end can show
							// different GMT values.
							appendGMT(sb, eventTime.getEndLocal().getTimeZoneOffset());
							d.mDesc = sb.toString();
							list.add(d);
							
							resArray[0] = list;
						}
					}
				}
			}
		} catch (Exception e) {
			Utils.Log.e("EventsDetailsFragment", "Date Exception", e);
		}
		
		return resArray;
	}
	
	/**
	 * Returns a single row with the raw location text, or null when the location is blank so that
	 * no row is added.
	 */
	private List<TitleDesc> getLocationString(IEventsFeedItemData itemData) {
		List<TitleDesc> resArray = null;
		if (itemData != null && !Utils.Strings.isBlankString(itemData.getLocation())) {
			TitleDesc local = new TitleDesc();
			local.mTitle = itemData.getLocation();
			resArray = new LinkedList<TitleDesc>();
			resArray.add(local);
		}
		
		return resArray;
	}
	
	/**
	 * Joins street, city, state and country, skipping blanks. The result is null when there is no
	 * venue or every part is blank.
	 */
	private List<TitleDesc> getVenueString(IEventsFeedItemData itemData) {
		List<TitleDesc> resArray = null;
		if (itemData != null && itemData.getVenue() != null) {
			StringBuilder builder = new StringBuilder();
			appendIfNotEmpty(builder, itemData.getVenue().getStreet());
			appendIfNotEmpty(builder, itemData.getVenue().getCity());
			appendIfNotEmpty(builder, itemData.getVenue().getState());
			appendIfNotEmpty(builder, itemData.getVenue().getCountry());
			
			if (builder.length() > 0) {
				TitleDesc venue = new TitleDesc();
				venue.mTitle = builder.toString();
				resArray = new LinkedList<TitleDesc>();
				resArray.add(venue);
			}
		}
		
		return resArray;
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		
		if (mEventItemData != null) {
			
			List<Action> actions = new LinkedList<Action>();
			
			// Social Info Actions
			final SocialInfo info = mEventItemData.getSocialInfo();
			
			if (info != null) {
				actions.add(new Action.Builder()
		    		.setActionResponder(new ActionResponder() {
		    			@Override
		    			public void onActionPressed(final Action action) {
		    				// The id is read from mEventItemData when the action is pressed, not
		    				// when it is built.
		    				Utils.UI.openShareIntent(info, null, getActivity(), getCustomTranslation(), mEventItemData.getId());
		    			}
		    		})
		    		.setActionTitle("HtmlTextShareButtonText", getCustomTranslation())
		    		.setActionIcon(R.drawable.ic_action_share)
		    		.setActionId(3)
		    		.setActionPriority(4)
		    		.build()
		    	);
			}
			
			// Show on Map Actions
			
			final IVenue venue = mEventItemData.getVenue();
			if (venue != null && venue.hasGPSMapLocation()) {
				actions.add(new Action.Builder()
		    		.setActionResponder(new ActionResponder() {
		    			@Override
		    			public void onActionPressed(final Action action) {
		    				openVenue(venue, mEventItemData);
		    			}
		    		})
		    		.setActionTitle("HtmlTextShowOnMapButtonStr", getCustomTranslation())
		    		.setActionId(12)
		    		.setActionPriority(2)
		    		.build()
		    	);
			}
			
			List<IEventTime> eventTimes = mEventItemData.getTimes();
			
			// The list only has to be non-null here; an empty list still adds the action, and
			// addToCalendar then puts no begin or end time.
			if (eventTimes != null && !mIsPastEvent) {
				actions.add(new Action.Builder()
		    		.setActionResponder(new ActionResponder() {
		    			@Override
		    			public void onActionPressed(final Action action) {
		    				addToCalendar(mEventItemData);
		    			}
		    		})
		    		.setActionTitle("HtmlTextEventsAdd2CalStr", getCustomTranslation())
		    		.setActionId(13)
		    		.setActionPriority(1)
		    		.build()
		    	);
			}
			
			final String ticketUrl = mEventItemData.getTicketUrl();
			
			if (!Utils.Strings.isBlankString(ticketUrl) && !mIsPastEvent) {
				actions.add(new Action.Builder()
		    		.setActionResponder(new ActionResponder() {
		    			@Override
		    			public void onActionPressed(final Action action) {
		    				Utils.Navigation.openInternalBrowser(getActivity(), ticketUrl, true, null, mEventItemData.getId());
		    			}
		    		})
		    		.setActionTitle("HtmlTextEventsTicketStr", getCustomTranslation())
		    		.setActionId(11)
		    		.setActionPriority(3)
		    		.build()
		    	);
			}
			
			// All actions are handed over in one call, and only when the item exists.
			pageEnvironment.addActions(actions);
		}
	}
	
	/**
	 * Clears the FlowLayout and adds buttons under the same conditions as buildActions. It ends by
	 * rebuilding the page-environment actions so the toolbar matches. Nothing happens unless the
	 * view is a FlowLayout and the item is non-null.
	 */
	private void setActionButtons(View view, final IEventsFeedItemData itemData) {
		if (itemData != null && view != null && view instanceof FlowLayout) {
			((FlowLayout)view).removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(view.getContext());
			
			//Social Info Actions
			final SocialInfo info = itemData.getSocialInfo();
			
			if (info != null) {
				View item = createActionButton(inflater, R.drawable.share, "HtmlTextShareButtonText");
						
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Utils.UI.openShareIntent(info, null, getActivity(), getCustomTranslation(), mEventItemData.getId());
					}
				});
				
				((FlowLayout)view).addView(item);
			}
			
			//Show on Map Actions
			
			final IVenue venue = itemData.getVenue();
			
			if (venue != null && venue.hasGPSMapLocation()) {
				View item = createActionButton(inflater, R.drawable.show_on_map, "HtmlTextShowOnMapButtonStr");
				
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openVenue(venue, itemData);
					}
				});
				
				((FlowLayout)view).addView(item);
			}
			
			List<IEventTime> eventTimes = itemData.getTimes();
			
			if (eventTimes != null && !mIsPastEvent) {
				View item = createActionButton(inflater, R.drawable.events_add2cal, "HtmlTextEventsAdd2CalStr");
				
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addToCalendar(itemData);
					}
				});
				
				((FlowLayout)view).addView(item);
			}
			
			final String ticketUrl = itemData.getTicketUrl();
			
			if (!Utils.Strings.isBlankString(ticketUrl) && !mIsPastEvent) {
				View item = createActionButton(inflater, R.drawable.events_ticket_small, "HtmlTextEventsTicketStr");
				
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Utils.Navigation.openInternalBrowser(getActivity(), ticketUrl, true, null, mEventItemData.getId());
					}
				});
				
				((FlowLayout)view).addView(item);
			}
			
			// This is what builds the toolbar actions during populateView, using the injected page
			// environment.
			buildActions(Injector.getInstance().inject(IPageEnvironment.class));
		}
	}
	
	/**
	 * Per-feed translation overrides, passed to the localization lookups for titles and labels.
	 */
	protected JSONObject getCustomTranslation() {
		return mController.getActiveFeed().getCustomTranslation();
	}
	
	/**
	 * Builds the marker address from street and city: both give "street, city", only a city gives
	 * the city, and otherwise the street value is kept as is. The single marker goes to the
	 * controller's map.
	 */
	private void openVenue(IVenue venue, IEventsFeedItemData itemData) {
		if (venue != null && itemData != null) {
			String address = venue.getStreet();
			
			if (!Utils.Strings.isBlankString(venue.getCity())) {
				if (!Utils.Strings.isBlankString(address)) {
					address += (", " + venue.getCity());
				} else {
					address = venue.getCity();
				}
			}
			
			List<MapMarker> markers = new ArrayList<MapMarker>();
			// The marker uses the venue's coordinates, the event title as its label and the
			// address built above.
			markers.add(new MapMarker(venue.getLat(), venue.getLon(), itemData.getTitle(), address));	
			mController.showMap(getActivity(), markers);
		}
	}
	
	/**
	 * Inflates the RTL or LTR share-button layout, sets the icon, and sets the text translated
	 * from keyText with the feed's overrides.
	 */
	private View createActionButton(LayoutInflater inflater, int iconId, String keyText) {
		View view = inflater.inflate(mIsRtl ? R.layout.button_share_rtl : R.layout.button_share, null);
		((ImageView)view.findViewById(R.id.share_button_icon)).setImageResource(iconId);
		((TextView)view.findViewById(R.id.share_button_text)).
			setText(Injector.getInstance().inject(ILocalization.class).
				getTranslatedString(keyText, mController.getActiveFeed().getCustomTranslation(), null));
		
		return view;
	}
	
	/**
	 * Returns the TextView after showing it and setting its text and gravity. A blank text, or a
	 * view that is not a TextView, hides the view and returns null. A missing id returns null
	 * without changing anything.
	 */
	private TextView setTextIfNotEmpty(View view, int id, String text) {
		View child = view.findViewById(id);
		TextView result = null;
		
		if (child != null) {
			if (Utils.Strings.isBlankString(text) || !(child instanceof TextView)) {
				child.setVisibility(View.GONE);
				return result;
			} else {
				child.setVisibility(View.VISIBLE);
			}
			
			((TextView)child).setText(text);
			((TextView)child).setGravity(mGravity);
			result = ((TextView)child);
		}
		
		return result;
	}
	
	/**
	 * Opens the calendar app's event editor with the title, description and location filled in.
	 * The plain description is used first, and the HTML-stripped decorated one when it is empty.
	 */
	private void addToCalendar(IEventsFeedItemData itemData) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", itemData.getTitle());
		CharSequence description = itemData.getDescription();
		
		if (TextUtils.isEmpty(description)) {
			description = Utils.Strings.stripHTMLTags(itemData.getDecoratedDescription());
		}
		
		intent.putExtra("description", description);
		intent.putExtra("eventLocation", itemData.getLocation());
		List<IEventTime> times = itemData.getTimes();
		
		if (times != null && times.size() > 0) {
			//TODO: Should check all times? Now I check the first one only.
			IEventTime eventTime = times.get(0);
			// Only the first time entry supplies beginTime and endTime. A missing start or end
			// leaves that extra unset.
			addHour(eventTime.getStartLocal(), intent, "beginTime");
			addHour(eventTime.getEndLocal(), intent, "endTime");
		}
		
		// The device's default zone is sent, matching the shift applied in addHour.
		intent.putExtra("calendar_timezone", TimeZone.getDefault().getID());
		intent.putExtra("allDay", itemData.isAllDayEvent());
		getActivity().startActivity(intent);
	}
}
