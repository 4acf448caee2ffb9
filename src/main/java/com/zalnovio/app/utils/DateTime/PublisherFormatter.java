/*
 * Formats dates and times with SimpleDateFormat patterns read from ILocalization through
 * placeholder keys such as "{$_shortDateUNI}", and reads the 24-hour and first-day-of-week
 * settings the same way. DateTimeFormatter builds one per call and passes its OUTPUT_* and
 * FORMAT_* values to format.
 */
package com.zalnovio.app.utils.DateTime;

import android.content.Context;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class PublisherFormatter implements DateTimeFormatter.FormattingSupplier {
    
    /**
     * Calendar.SUNDAY equals 1; getFirstDayOfWeek returns it when the key is blank or not an
     * integer.
     */
    public static final int FIRST_DAY_OF_WEEK_DEFAULT = Calendar.SUNDAY;
	
	private ILocalization mLocalization;
	
	public PublisherFormatter(ILocalization localization) {
		mLocalization = localization;
	}
	
	@Override
    public boolean uses24HoursFormat(Context context) {
        boolean usesPublisherFormat = false;
        
        String shortTimeFormat = mLocalization.getTranslatedString("{$_shortTime}", null, null);
        // SimpleDateFormat uses H and k for 24-hour fields, so "HH:mm" gives true and "h:mm a"
        // gives false; a null pattern gives false. This reads "{$_shortTime}", not the
        // "{$_shortTimeUNI}" key that format uses.
        if (null != shortTimeFormat && (shortTimeFormat.contains("H") || shortTimeFormat.contains("k"))) {
            usesPublisherFormat = true;
        }
        
        return usesPublisherFormat;
    }
	
	@Override
	public int getFirstDayOfWeek() {
	    int firstDayOfWeek = FIRST_DAY_OF_WEEK_DEFAULT;
	    String firstDayOfWeekStr = mLocalization.getTranslatedString("{$_firstDayOfWeek}", null, null);
	    if (!Utils.Strings.isBlankString(firstDayOfWeekStr)) {
	        try {
	            // A value of "2" yields 2, Calendar.MONDAY; "Mon" is logged and 1 is kept. No
	            // range check is applied.
	            firstDayOfWeek = Integer.parseInt(firstDayOfWeekStr);
	        } catch (NumberFormatException e) {
	            Utils.Log.w(PublisherFormatter.class.getName(), "failed to parse firstDayOfWeek", e);
	        }
	    }
	    return firstDayOfWeek;
	}

    @Override
    public String format(int outputType, Date date, int format) {
        String formattedDate = null;
        String pattern = null;
        // OUTPUT_TIME_LIST shares the time keys, any format other than FORMAT_MEDIUM picks the
        // short key, and OUTPUT_DATE_TIME ignores format; an unknown output leaves pattern null,
        // so null is returned.
        switch (outputType) {
            case DateTimeFormatter.OUTPUT_DATE:
                if (DateTimeFormatter.FORMAT_MEDIUM == format) {
                    pattern = "{$_longDate}";
                } else {
                    pattern = "{$_shortDateUNI}";
                }
                break;
            case DateTimeFormatter.OUTPUT_TIME_LIST:
            case DateTimeFormatter.OUTPUT_TIME:
                if (DateTimeFormatter.FORMAT_MEDIUM == format) {
                    pattern = "{$_longTime}";
                } else {
                    pattern = "{$_shortTimeUNI}";
                }
                break;
            case DateTimeFormatter.OUTPUT_DATE_TIME:
                pattern = "{$_dateTime}";
                break;
            default:
                break;
        }
        
        if (null != pattern) {
            String dateString = mLocalization.getTranslatedString(pattern, null, null);
            // Collapsing "hh" first keeps the doubling from producing "hhhh": "h:mm a" and "hh:mm
            // a" both end as "hh:mm a". Patterns using H are left unchanged.
            if (DateTimeFormatter.OUTPUT_TIME_LIST == outputType) {
                // time lists always show two-digit hours
                dateString = dateString.replace("hh", "h").replace("h", "hh");
            }
            SimpleDateFormat formatter = new SimpleDateFormat(dateString);
            DateFormatSymbols dfs = formatter.getDateFormatSymbols();
            // force lowercase am/pm markers
            dfs.setAmPmStrings(new String[]{"am", "pm"});
            // getDateFormatSymbols returns a copy, so the edited symbols must be set back for the
            // lowercase markers to apply.
            formatter.setDateFormatSymbols(dfs);
            formattedDate = formatter.format(date);
        }
        return formattedDate;
    }
}
