/*
 * A form field for one day, chosen in a DatePickerFragment that this control answers as its
 * OnDateSetListener. The chosen day is kept in mDate. The button shows it spelled out in the
 * device locale, or the caption while no day is set. The result is the day as yyyy-MM-dd, or an
 * empty string when no day is set.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.DatePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;
import com.zalnovio.app.views.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A day picked in a date picker: its value is yyyy-MM-dd, empty while none is picked.
 */
public class DateControl extends ReportsControl implements DatePickerDialog.OnDateSetListener {

	/**
	 * The result is formatted with Locale.US so its digits stay ASCII on any device. The display
	 * format uses the default locale, so the month name appears in the device's language.
	 */
	private static final String RESULT_FORMAT = "yyyy-MM-dd";
	private static final String DISPLAY_FORMAT = "MMMM d, yyyy";

	private TextView mButton;
	/**
	 * null until a day is picked; clear() sets it back to null.
	 */
	private Calendar mDate;

	public DateControl(IReportControl controlData, ReportsFragment reportsFragment) {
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
				// Reopens the picker at the earlier pick, or else at DatePickerFragment's own
				// default day.
				DatePickerFragment picker = mDate == null ? new DatePickerFragment(DateControl.this)
						: new DatePickerFragment(DateControl.this, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
				picker.show(mReportsFragment.getFragmentManager(), "report_date_picker");
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The month from the picker is zero-based, like Calendar's, so it is passed through
		// unchanged.
		mDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		mButton.setText(new SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(mDate.getTime()));
		// A picked day satisfies a mandatory field, so any invalid mark is removed.
		showAsInvalid(false);
	}

	@Override
	public boolean isValid() {
		boolean valid = !mControlData.isMandatory() || mDate != null;
		showAsInvalid(!valid);
		return valid;
	}

	@Override
	public void clear() {
		mDate = null;
		// Puts the caption back in place of the spelled-out day.
		mButton.setText(getCaption());
	}

	@Override
	public Object getControlResult() {
		// Returns an empty string, never null, when no day is set.
		return mDate == null ? "" : new SimpleDateFormat(RESULT_FORMAT, Locale.US).format(mDate.getTime());
	}
}
