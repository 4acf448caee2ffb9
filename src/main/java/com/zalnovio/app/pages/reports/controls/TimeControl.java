/*
 * Holds an hour and a minute picked from a dialog. A click on the button opens a TimePickerDialog
 * with this control as its listener. onTimeSet stores the time and shows it on the button in the
 * device's time format. getControlResult always formats the time as 24-hour HH:mm. mHour and
 * mMinute are set and reset together, and NO_VALUE in both means nothing has been picked.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day picked in a time picker: its value is HH:mm, empty while none is picked.
 */
public class TimeControl extends ReportsControl implements TimePickerDialog.OnTimeSetListener {

	/**
	 * -1 lies outside the hour range 0–23 and the minute range 0–59, so it can never be mistaken
	 * for a picked time.
	 */
	private static final int NO_VALUE = -1;

	private TextView mButton;
	private int mHour = NO_VALUE;
	private int mMinute = NO_VALUE;

	public TimeControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View root = inflater.inflate(R.layout.report_page_control_picker, parent, false);
		mViewAq = new AQuery(root);
		mButton = (TextView) root.findViewById(R.id.report_control_picker_button);
		mButton.setText(getCaption());
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar now = Calendar.getInstance();
				// The dialog starts at the picked time, or at the current time when none has been
				// picked. Whether it uses 24-hour mode follows the device setting.
				new TimePickerDialog(mReportsFragment.getActivity(), TimeControl.this,
						mHour == NO_VALUE ? now.get(Calendar.HOUR_OF_DAY) : mHour,
						mMinute == NO_VALUE ? now.get(Calendar.MINUTE) : mMinute,
						DateFormat.is24HourFormat(mReportsFragment.getActivity())).show();
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinute = minute;
		// The Calendar is used only for formatting. Its date stays today, and the time format does
		// not show the date.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hourOfDay);
		time.set(Calendar.MINUTE, minute);
		// The button shows the time in the locale's format, for example "2:05 PM", while the
		// stored value for getControlResult stays 14 and 5.
		mButton.setText(DateFormat.getTimeFormat(mReportsFragment.getActivity()).format(time.getTime()));
		showAsInvalid(false);
	}

	@Override
	public boolean isValid() {
		// Only mHour is checked, because onTimeSet and clear always change both fields together.
		boolean valid = !mControlData.isMandatory() || mHour != NO_VALUE;
		showAsInvalid(!valid);
		return valid;
	}

	@Override
	public void clear() {
		mHour = NO_VALUE;
		mMinute = NO_VALUE;
		// Restoring the caption makes the button look unpicked again. Any error mark is left as it
		// is.
		mButton.setText(getCaption());
	}

	@Override
	public Object getControlResult() {
		// Locale.US keeps the digits ASCII. An hour of 9 and a minute of 5 give "09:05".
		return mHour == NO_VALUE ? "" : String.format(Locale.US, "%02d:%02d", mHour, mMinute);
	}
}
