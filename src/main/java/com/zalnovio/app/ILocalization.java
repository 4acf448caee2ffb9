package com.zalnovio.app;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In LocalizationManager, setLocalizationData replaces the dictionary on its first call and merges
 * into it afterwards. getTranslatedString checks the passed localization first, then the internal
 * dictionary; a missing "{$key}" gives an empty string, a missing bare key gives the key itself.
 * Tags are replaced as text, e.g. "{count} items" with count=3 gives "3 items". formatAsUnits
 * truncates instead of rounding, so 999999 gives "999.9k", not "1m".
 */
public interface ILocalization {

    /**
     * Override the Original Localization Data with the data sent.
     *
     * @param localizationData  json containing localization tags
     */
    void overrideTranslation(JSONObject localizationData);

    /**
     * Updates the internal list of translation strings with the "items" object of
     * {@code localizationData} and refreshes the number format symbols from the dictionary.
     *
     * @param localizationData  The new set of string for the internal dictionary
     * @throws JSONException if the items or the format symbols are missing
     */
    void setLocalizationData(JSONObject localizationData) throws JSONException;

    /**
     * Get Translated string by the given key.
     * where values should be wrapped in the following format: "{$key}".
     *
     * @param string       should be wrapped with the following format: - "{$key}"
     * @param localization The precedence localization data ,will be embedded to search for in the
     *                     first place
     * @param args         values replacing the "{name}" tags in the result
     * @return The translated string
     */
    String getTranslatedString(String string, JSONObject localization, Map<String, String> args);

    /**
     * Formats a float number based on a defined format for decimal separation
     * and grouping symbol (e.g 123.456,78 => 123,456.78).
     *
     * @param number the number to format
     * @return A formatted number according to defined grouping symbols (e.g 123.456,78 => 123,456.78)
     */
    String formatNumber(float number);

    /**
     * Formats a int number based on a defined format for decimal separation and grouping symbol.
     *
     * @param number the number to format
     * @return A formatted number according to defined grouping symbols
     */
    String formatNumber(int number);

    /**
     * Formats a float number based on a defined format for decimal separation
     * and grouping symbol (e.g 123.456,78 => 123,456.78).
     *
     * @param number the number to format
     * @param format number format
     * @return A formatted number according to defined grouping symbols (e.g 123.456,78 => 123,456.78)
     */
    String formatNumber(float number, String format);

    /**
     * Abbreviates a number to the correct units with decimal precision: 60613 => 60.6k, 55667392 => 55.6m
     * Each thousand will add either k, m, b or t.
     *
     * @return A easy to read abbreviation of the number
     */
    String formatAsUnits(int number);

    /**
     * Saves the current dictionary values to the cached translation file
     * by launching an async task
     *
     * @param context the context to use while async saving
     */
    void saveTranslation(Context context);

    /**
     * retrieving translation stored in the cache directory, and update the local dictionary
     * if the cached file doesn't exist, read the file from raw resources
     */
    void readTranslation(Context context);

}
