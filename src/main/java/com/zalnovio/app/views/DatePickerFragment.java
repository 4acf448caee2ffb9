/*
 * Wraps a DatePickerDialog in a support DialogFragment. The constructor takes the date listener
 * and an optional starting date. setPositiveButton, setNegativeButton and setMaxDate store values
 * that onCreateDialog reads when it builds the dialog, so they must be called before then. Any
 * date part left unset is filled from today's date when the dialog is created.
 */
package com.zalnovio.app.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

	/**
	 * Sentinel for an unset year, month, day or maximum date.
	 */
	public static final int NOT_SPECIFIED = -1;
	
    /**
     * month is zero-based, as in Calendar.MONTH, because it goes straight to DatePickerDialog.
     * Each part may be NOT_SPECIFIED on its own.
     */
    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, 
            int year, int month, int day) {
        mListener = listener;
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener) {
        this(listener, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {

       // use the current date as the default
    final Calendar c = Calendar.getInstance();
        // Each part is filled separately. A given year with month and day left at -1 opens on that
        // year with today's month and day. The results are written back into the fields.
        mYear = mYear == NOT_SPECIFIED ? c.get(Calendar.YEAR) : mYear;
        mMonth = mMonth == NOT_SPECIFIED ? c.get(Calendar.MONTH) : mMonth;
        mDay = mDay == NOT_SPECIFIED ? c.get(Calendar.DAY_OF_MONTH) : mDay;
        

        // create a new instance of DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), mListener, mYear, mMonth, mDay);

        // Add buttons if set
        if (mPositiveButtonText != null) {
            // A button is replaced only when its text was set. Otherwise the dialog keeps its own
            // button for that slot.
            datePickerDialog.setButton(Dialog.BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonClickListener);
        }
        
        if (mNegativeButtonText != null) {
            datePickerDialog.setButton(Dialog.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonClickListener);
        }

        DatePicker datePicker = datePickerDialog.getDatePicker();
        
        // Set max date only in case value set
        if (mMaxDate > NOT_SPECIFIED) {
        	datePicker.setMaxDate(mMaxDate);
        }
        // return the dialog
        return datePickerDialog;
    }
     
    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositiveButtonText = text;
        mPositiveButtonClickListener = listener;
    }
    
    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNegativeButtonText = text;
        mNegativeButtonClickListener = listener;
    }

    /**
     * @param maxDate value in milliseconds since the epoch - convert using getTimeInMillis()
     * Only dates up to the given maxDate will be enabled
     */
    public void setMaxDate(long maxDate) {
    	mMaxDate = maxDate;
    }
    
    public long getMaxDate() {
    	return mMaxDate;
    }
    
    // Class members
    private long mMaxDate = DatePickerFragment.NOT_SPECIFIED;
    private long mMinDate = DatePickerFragment.NOT_SPECIFIED;
    private int mYear, mMonth, mDay;
    private DatePickerDialog.OnDateSetListener mListener;
    private CharSequence mPositiveButtonText;
    private DialogInterface.OnClickListener mPositiveButtonClickListener;
    private CharSequence mNegativeButtonText;
    private DialogInterface.OnClickListener mNegativeButtonClickListener;
}
