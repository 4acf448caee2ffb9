/*
 * A form control that lets the user pick a calendar date in a dialog fragment and keeps the choice
 * as separate year, month and day fields. Clicking the control opens the picker seeded with those
 * fields and the maximum date. Its positive button sends the picker's values through onDateSet,
 * which stores them, rewrites the label and flags the item as selected. Its negative button resets
 * the fields to NO_VALUE and calls clear. The stored fields are read back as GMT-midnight epoch
 * seconds or as a formatted string, and setDate fills them by parsing a string through the same
 * onDateSet path.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.views.DatePickerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateControl extends DropDownListAbstractControl implements
		DatePickerDialog.OnDateSetListener {

    public static final String LMS_CLEAR_KEY = "{$OrderingSelectionClear}";
    public static final String LMS_DONE_KEY = "{$OrderingSelectionDone}";
    /**
     * Marks the three date fields as unset; the getters test only mYear, which works because the
     * fields are set and reset together here.
     */
    private static final int NO_VALUE = -1;

    private int mYear                       = NO_VALUE;
    private int mMonth                      = NO_VALUE;
    private int mDay                        = NO_VALUE;


    @Override
    protected int getLayoutId(boolean rtl)
    {
        return  rtl ? R.layout.date_picker_control_rtl :R.layout.date_picker_control;

    }

	public DateControl(Context context) {
		super(context);
	}

	public DateControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

		@Override
		protected OnClickListener getOnClickListener() {
			return new OnClickListener() {

				@Override
				public void onClick(View view) {

					// Removes error marking left by an earlier isValid or showAsInvalid before the
					// picker opens.
					mSelectionTextView.setError(null);
					mSelectionLayout.setBackgroundResource(0);

					DatePickerFragment date = new DatePickerFragment(null, mYear, mMonth, mDay);

                    String positiveButtonTitle = Utils.Strings.getTranslatedText(LMS_DONE_KEY,mOverrideTranslation, null);
                    String negativeButtonTitle = Utils.Strings.getTranslatedText(LMS_CLEAR_KEY,mOverrideTranslation, null);

                    date.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The values are read straight from the dialog's DatePicker, which
                            // requires the dialog to be a DatePickerDialog, or the cast throws.
                            DatePicker picker = ((android.app.DatePickerDialog)dialog).getDatePicker();
                            onDateSet(picker,picker.getYear(),picker.getMonth(),picker.getDayOfMonth());
                        }
                    });

                    date.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mYear = NO_VALUE;
                            mMonth = NO_VALUE;
                            mDay = NO_VALUE;
                            clear();
                        }
                    });

                    // The maximum date is read on each click, so a later setMaxDate call takes
                    // effect the next time the picker opens.
                    date.setMaxDate(mMaxDate);

					// *** NOTE *** using getSupportFragmentManager instead
					// of getFragmentManager
					FragmentActivity context = (FragmentActivity) view.getContext();
					// The view's context must be a FragmentActivity, or the cast throws
					// ClassCastException.
					date.show(context.getSupportFragmentManager(), "timePicker");

				}
			};
		}

		private void markAsInvalid() {
			mSelectionLayout.setBackgroundResource(R.drawable.field_error_bg_thick);
		}

	private long mMinDate;
    private long mMaxDate;

	public void setMinDate(long mMinDate) {
	    this.mMinDate = mMinDate;
    }

    public void setMaxDate(long maxDate) {
        this.mMaxDate = maxDate;
    }

	@Override
	public void showAsInvalid(String errorMsg) {
		markAsInvalid();

	}

    public long getSelectedDate()
    {
        if (mYear == NO_VALUE){
            return -1;
        }

        GregorianCalendar calendar = getGregorianCalendar();

        // Converts milliseconds to seconds: a selection of year 1970, month 0, day 2 gives
        // 86400000 ms and returns 86400.
        return calendar.getTimeInMillis() / 1000l;
    }

    public String getSelectedDateFormatted(String format)
    {

        if (mYear == NO_VALUE){
            return null;
        }

        GregorianCalendar cal = getGregorianCalendar();

        // A blank format falls back to ISO year-month-day.
        String simpleDateFormat =  Utils.Strings.isBlankString(format) ? "yyyy-MM-dd" : format;

        Date time = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
        // Formats in the calendar's GMT zone, so the printed day matches the stored one instead of
        // shifting with the device zone.
        sdf.setTimeZone(cal.getTimeZone());
        return sdf.format(time);
    }

    public GregorianCalendar getGregorianCalendar() {
        // Builds midnight GMT with the time fields zeroed; the year, month and day set afterwards
        // override the earlier DAY_OF_MONTH of 0, and the month is zero-based as DatePicker
        // supplies it, so month 11 and day 31 mean December 31.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
        cal.set(Calendar.DAY_OF_MONTH, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        cal.set(Calendar.DAY_OF_MONTH, mDay);
        return cal;
    }

	@Override
	public boolean isValid(boolean showAsInvalid) {
        // A control that is optional, or one with a date chosen, always passes.
        if (!isMandatory() || isItemSelected()){
            return true;
        }

        markAsInvalid();
        return false;
	}

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;

        updateText();
        mItemSelected = true;
    }



    private void updateText()
    {

        // The label uses the device's default zone and locale, and gives the month name, the day
        // and the year.
        Calendar calendar = new GregorianCalendar(mYear, mMonth, mDay);

        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, y");
        String dateAsText = sdf.format(date);
        mSelectionTextView.setText(dateAsText);
    }

    public void setDate(String date, String format)
    {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            // A trailing Z is appended when absent, so the supplied format must end with a pattern
            // that consumes it.
            if (!date.endsWith("Z"))
            {
                date = date + "Z";
            }
            final Date newDate = formatter.parse(date);

            // Fields are taken in the default zone, so the parsed instant is converted to local
            // year, month and day before storage.
            Calendar c = Calendar.getInstance();
            c.setTime(newDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // A null picker is passed because onDateSet only uses the three numbers.
            onDateSet(null, year, month, day);

        } catch (ParseException e) {
            // On a parse failure the error is only logged, and the previously stored date and
            // label stay unchanged.
            Utils.Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }
}
