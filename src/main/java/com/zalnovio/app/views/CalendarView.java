/*
 * Shows a horizontal strip of day cells covering six months from the first day of the current
 * month, with a month-and-year header above it and a full-date label below it. Nothing is built in
 * the constructor: setCalendarViewListener stores the listener and then runs initiateCalendarView.
 * That method creates the child views, selects today, reports today's date and wires a scroll
 * listener that moves the header month. It then builds the adapter through invalidateCalendar. The
 * outer view and its adapter share selectedItem, mDay and the date list, and a tap on a day moves
 * the highlight and reports that date.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarView extends LinearLayout {

	/**
	 * Receives a date formatted as yyyy-MM-dd in the US locale, once at setup and again on each
	 * tap of a day.
	 */
	public interface CalendarViewListener {
		void onTimeChanged(String time);
	}

	private RecyclerView mRecyclerView ;
	private MyDaysAdapter mAdapter;
	/**
	 * Index into the adapter's date list of the highlighted cell. Because the list starts on day 1
	 * of the current month, the 15th is index 14.
	 */
	private int selectedItem ;
	private TextView mSelectedMonthTextView;	
	private TextView mSelectedDateTextView;	
	/**
	 * Changed by the scroll listener one month at a time, and also the starting point for
	 * buildDaysNumbers.
	 */
	private Calendar mMonthCalendar; /* Hold the current month */
	private LinearLayoutManager mLayoutManager;
	private int mDay;
	/**
	 * Latches that let each qualifying scroll move the header only once. Each is cleared after a
	 * move and set again by any scroll event that does not meet its condition.
	 */
	private boolean shouldEnterPreviousMonth,
	shouldEnterNextMonth;
	private CalendarViewListener mListener;
	/**
	 * Read once here and passed to the full-date formatter.
	 */
	private boolean mIsRtl;

	public CalendarView(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.setOrientation(VERTICAL);
		shouldEnterNextMonth = true;
		shouldEnterPreviousMonth = true;

		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
	}

	private void initiateCalendarView() {

		mSelectedMonthTextView = new TextView(getContext());

		LinearLayout.LayoutParams llpMonth = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, unlike the strip height below, which is converted from 56
		// dp.
		llpMonth.setMargins(0, 16, 0, 0);
		llpMonth.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout.LayoutParams llpDate = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llpDate.setMargins(0, 0, 0, 16);
		llpDate.gravity = Gravity.CENTER_HORIZONTAL;

		mSelectedMonthTextView.setLayoutParams(llpMonth);
		mSelectedMonthTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		mSelectedMonthTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		// The tag strings set here and on the other views are what the LayoutApplier.applyColors
		// call at the end is handed along with the view tree.
		mSelectedMonthTextView.setTag("clr_contTypeA_lnkTxt");

		mSelectedDateTextView = new TextView(getContext());
		mSelectedDateTextView.setLayoutParams(llpDate);
		mSelectedDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mSelectedDateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mSelectedDateTextView.setTag("clr_contTypeA_txt");

		mMonthCalendar = Calendar.getInstance();
		mDay = mMonthCalendar.get(Calendar.DAY_OF_MONTH);
		// Today's index in the list, because the list starts on the first of this month.
		selectedItem = mDay - 1;


		mRecyclerView = new RecyclerView(getContext());		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.UI.convertDpToPx(56));
		params.setMargins(0, 23, 0, 21);
		mRecyclerView.setLayoutParams(params);


		mLayoutManager = new LinearLayoutManager(getContext());
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
		// scroll so that today's position is shown
		mLayoutManager.scrollToPositionWithOffset(mDay, Utils.UI.convertDpToPx(195));

		// setCalendarViewListener assigns mListener before calling this method, so the date label
		// is left empty only when a null listener is passed.
		if (mListener != null) {

			// broadcast on time changed event
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			mListener.onTimeChanged(sdf.format(mMonthCalendar.getTime()));

			// set the displayed full date
			mSelectedDateTextView.setText(Utils.DateTime.fullDateToString(mMonthCalendar, null, mIsRtl));
		}

		//Set onScrollListener to the RecyclerView to update the displayed month
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// handle next month
				int lastItemPosition = mLayoutManager.findLastVisibleItemPosition();
				LinearLayout lastDayLayout = (LinearLayout)mLayoutManager.findViewByPosition(lastItemPosition); 
				Calendar lastDayCalendar = Calendar.getInstance();
				lastDayCalendar.setTime(mAdapter.mDaysNumbersArray.get(lastItemPosition));
				if( (dx > 0) &
						(lastDayCalendar.get(Calendar.MONTH) != mMonthCalendar.get(Calendar.MONTH)) &
						(Integer.valueOf(String.valueOf(((TextView)lastDayLayout.findViewById(R.id.day_number)).getText())) == 3)) {

					// While April 3 stays the last visible cell, later scroll events meet the
					// condition again, and this latch stops a second advance.
					if (shouldEnterNextMonth) {

						mMonthCalendar.add(Calendar.MONTH, 1);
						mSelectedMonthTextView.setText(Utils.DateTime.dateToMonthYear(mMonthCalendar, null)); 
						shouldEnterNextMonth = false;
					}

				} else {
					// Any event that does not meet the condition re-arms the forward move.
					shouldEnterNextMonth = true;
				}


				// handle previous month
				int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
				LinearLayout firstDayLayout = (LinearLayout)mLayoutManager.findViewByPosition(firstItemPosition); 
				Calendar firstDayCalendar = Calendar.getInstance();
				firstDayCalendar.setTime(mAdapter.mDaysNumbersArray.get(firstItemPosition));
				// The mirror case: the strip scrolls left and the first visible cell is in another
				// month and shows day 22. For example, with an April header, the header goes back
				// to March once March 22 is the first visible cell.
				if((dx < 0) &
						(firstDayCalendar.get(Calendar.MONTH) != mMonthCalendar.get(Calendar.MONTH)) &
						(Integer.valueOf(String.valueOf(((TextView)firstDayLayout.findViewById(R.id.day_number)).getText())) == 22)) {

					if (shouldEnterPreviousMonth) {

						mMonthCalendar.add(Calendar.MONTH, -1);
						mSelectedMonthTextView.setText(Utils.DateTime.dateToMonthYear(mMonthCalendar, null)); 
						shouldEnterPreviousMonth = false;
					}

				} else {
					shouldEnterPreviousMonth = true;
				}
			}
		});

		// mMonthCalendar still holds today here, so the list starts on the first of the current
		// month and selectedItem lines up with it.
		invalidateCalendar();

		addView(mSelectedMonthTextView);
		addView(mRecyclerView);
		mSelectedDateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mSelectedDateTextView);

		// The root gets its own tag before colors are applied to the whole tree.
		setTag("clr_contTypeA_bg");
		LayoutApplier.getInstance().applyColors(this);
	}

	/**
	 * Refreshes the header and replaces the adapter with a new list that starts at
	 * mMonthCalendar's month. It does not change selectedItem.
	 */
	private void invalidateCalendar() {
		
		mSelectedMonthTextView.setText(Utils.DateTime.dateToMonthYear(mMonthCalendar, null)); 
		mAdapter = new MyDaysAdapter(buildDaysNumbers());
		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Returns the dates of six consecutive months, starting with
	 * the first day of the current month.
	 */
	private ArrayList<Date> buildDaysNumbers() {

		Calendar tempCalendar = Calendar.getInstance();
		// Works on a copy so that setting the day and stepping forward leave mMonthCalendar
		// unchanged.
		tempCalendar.setTime(mMonthCalendar.getTime());
		tempCalendar.set(Calendar.DAY_OF_MONTH, 1);

		int daysInMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		ArrayList<Date> allDays = new ArrayList<Date>();

		// add the days of each month
		for(int i = 0; i < 6 ; i++){

			for (int j = 0 ; j < daysInMonth ; j++) {

				allDays.add(tempCalendar.getTime());
				tempCalendar.add(Calendar.DATE, 1);

			}

			// After the inner loop the copy sits on the first day of the next month, so this reads
			// that month's length. A January start in a common year gives 31+28+31+30+31+30 = 181
			// dates.
			daysInMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		return allDays;
	}

	/**
	 * Binds one cell for each date in the list, reading and writing the outer view's selection
	 * state.
	 */
	private class MyDaysAdapter extends RecyclerView.Adapter<MyDaysAdapter.ViewHolder> {

		/**
		 * The same list the scroll listener indexes by visible position to find each cell's date.
		 */
		private ArrayList<Date> mDaysNumbersArray;

		// Provide a reference to the views for each content item
		public class ViewHolder extends RecyclerView.ViewHolder {

			public TextView mDayName;
			public TextView mDayNumber;
			public LinearLayout mDateLayout;

			public ViewHolder(View v) {
				super(v);

				mDayName = (TextView) v.findViewById(R.id.day_name);
				mDayNumber = (TextView) v.findViewById(R.id.day_number);
				mDateLayout = (LinearLayout) v.findViewById(R.id.date_layout);
			}

		}

		public MyDaysAdapter(ArrayList<Date> daysNumbers) {

			mDaysNumbersArray = daysNumbers;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public MyDaysAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			// attachToRoot is false because the RecyclerView adds the item view itself.
			View newView = inflater.inflate(R.layout.calendar_view_list_item, parent, false);

			ViewHolder vh = new ViewHolder(newView);

			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {

			// A new Calendar for each bind, captured by the click listener so that a tap reports
			// this cell's own date.
			final Calendar tempCalendar = Calendar.getInstance();

			tempCalendar.setTime(mDaysNumbersArray.get(position));

			holder.mDayNumber.setText(String.valueOf(tempCalendar.get(Calendar.DAY_OF_MONTH))); 
			// The plain tag is set first because a recycled view may still carry the selected tag.
			holder.mDayNumber.setTag("clr_contTypeA_txt");

			if (position == selectedItem) {
				holder.mDayNumber.setTag("clr_contTypeA_actBtn_hdlTxt clr_contTypeA_contentSession_bg shape_circle");				
			}

			String dayName = Utils.DateTime.dateToDayName(tempCalendar, null);
			// Only the first character of the day name is shown, so the name must not be empty.
			holder.mDayName.setText(dayName.substring(0, 1));

			holder.mDayNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// position is the index captured when this cell was bound.
					selectedItem = position;
					mDay = tempCalendar.get(Calendar.DAY_OF_MONTH);

					// notify the adapter on data change
					notifyDataSetChanged();

					if (mListener != null) {

						// broadcast on time changed event
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						mListener.onTimeChanged(sdf.format(tempCalendar.getTime()));
						
						// set the displayed full date
						String test = Utils.DateTime.fullDateToString(tempCalendar, null, mIsRtl);
						mSelectedDateTextView.setText(test);
					}
				}
			});
			
			// Colors are reapplied after each bind because the tags may have changed.
			LayoutApplier.getInstance().applyColors(holder.mDateLayout);
		}

		// Return the size of the dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {

			return mDaysNumbersArray.size();
		}
	}

	/**
	 * Set a listener to listen on time changed events 
	 */
	public void setCalendarViewListener(CalendarViewListener listener) {

		// The listener is stored before the build so that setup can report today's date to it.
		mListener = listener;
		initiateCalendarView();
	}
}
