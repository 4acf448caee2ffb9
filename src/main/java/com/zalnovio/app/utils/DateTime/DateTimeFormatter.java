/*
 * Static facade that turns epoch milliseconds, Date objects or "HH:mm" strings into display text
 * for dates, times, time-list entries and combined date-times. Every public overload funnels into
 * the private format pair, which wraps a long in a Date and delegates to a FormattingSupplier. The
 * supplier is rebuilt on every call from the "use_device_locale_format_date_time" preference
 * (default false): a DeviceFormatter when true, otherwise a PublisherFormatter around the injected
 * ILocalization. Because nothing is cached, a changed preference applies to the next call.
 */
package com.zalnovio.app.utils.DateTime;

import android.content.Context;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeFormatter {
    
    /**
     * Overloads without a format argument pass FORMAT_SHORT.
     */
    public static final int FORMAT_SHORT = 0;
    public static final int FORMAT_MEDIUM = 1;
    
    /**
     * These OUTPUT_* values are protected so the same-package suppliers can switch on the kind of
     * string requested.
     */
    protected static final int OUTPUT_DATE = 0;
    protected static final int OUTPUT_TIME = 1;
    protected static final int OUTPUT_DATE_TIME = 2;
    protected static final int OUTPUT_TIME_LIST = 3;
    
    /**
     * Contract every supplier implements; format receives an OUTPUT_* value, the Date and a
     * FORMAT_* value.
     */
    protected static interface FormattingSupplier {
        int getFirstDayOfWeek();
        boolean uses24HoursFormat(Context context);
        String format(int output, Date date, int format);
    }
    
    /**
     * A new supplier is built on each call, so repeated formatting also repeats the preference
     * read and the injection.
     */
    private static FormattingSupplier getFormatter() {
        boolean systemFormat = PreferencesWrapper.getBooleanValue("use_device_locale_format_date_time", false);
        return systemFormat ? new DeviceFormatter() :
            new PublisherFormatter(Injector.getInstance().inject(ILocalization.class));
    }
    
    
    public static int getFirstDayOfWeek() {
        return getFormatter().getFirstDayOfWeek();
    }
    
    public static boolean uses24HoursFormat(Context context) {
        return getFormatter().uses24HoursFormat(context);
    }
    
    public static String formatDate(long date) {
        return format(OUTPUT_DATE, date, FORMAT_SHORT);
    }
    
    public static String formatDate(long date, int format) {
        return format(OUTPUT_DATE, date, format);
    }
    
    public static String formatDate(Date date) {
        return format(OUTPUT_DATE, date, FORMAT_SHORT);
    }
    
    public static String formatDate(Date date, int format) {
        return format(OUTPUT_DATE, date, format);
    }
    
    public static String formatTime(long time) {
        return format(OUTPUT_TIME, time, FORMAT_SHORT);
    }
    
    public static String formatTime(long time, int format) {
        return format(OUTPUT_TIME, time, format);
    }
    
    public static String formatTime(String time) {
        // The input is read as a 24-hour clock time, so "14:30" becomes a Date on the epoch day at
        // that time in the default time zone.
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = inputFormat.parse(time);
        } catch (ParseException e) {}
        // If parsing fails, the caller gets its own text back unchanged, so "soon" stays "soon".
        return date != null ? formatTime(date) : time;
    }
    
    public static String formatTime(Date time) {
        return format(OUTPUT_TIME, time, FORMAT_SHORT);
    }
    
    public static String formatTime(Date time, int format) {
        return format(OUTPUT_TIME, time, format);
    }
    
    public static String formatTimeList(long time) {
        return format(OUTPUT_TIME_LIST, time, FORMAT_SHORT);
    }
    
    public static String formatTimeList(long time, int format) {
        return format(OUTPUT_TIME_LIST, time, format);
    }
    
    public static String formatTimeList(Date time) {
        return format(OUTPUT_TIME_LIST, time, FORMAT_SHORT);
    }
    
    public static String formatTimeList(Date time, int format) {
        return format(OUTPUT_TIME_LIST, time, format);
    }
    
    /**
     * This mirrors formatTime(String), but the parsed time goes through the OUTPUT_TIME_LIST path.
     */
    public static String formatTimeList(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = inputFormat.parse(time);
        } catch (ParseException e) {}
        return date != null ? formatTimeList(date) : time;
    }
    
    public static String formatDateTime(long dateTime) {
        return format(OUTPUT_DATE_TIME, dateTime, FORMAT_SHORT);
    }
    
    public static String formatDateTime(long dateTime, int format) {
        return format(OUTPUT_DATE_TIME, dateTime, format);
    }
    
    public static String formatDateTime(Date dateTime) {
        return format(OUTPUT_DATE_TIME, dateTime, FORMAT_SHORT);
    }
    
    public static String formatDateTime(Date dateTime, int format) {
        return format(OUTPUT_DATE_TIME, dateTime, format);
    }
    
    /**
     * The long is taken as milliseconds since the epoch, as the Date(long) constructor expects.
     */
    private static String format(int output, long date, int format) {
        return format(output, new Date(date), format);
    }
    
    private static String format(int output, Date date, int format) {
        return getFormatter().format(output, date, format);
    }

}
