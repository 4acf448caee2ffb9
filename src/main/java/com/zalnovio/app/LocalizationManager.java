package com.zalnovio.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mStringsDictionary stays null until setLocalizationData succeeds; lookups before that fail
 * inside the catch and return an empty string.
 */
public class LocalizationManager implements ILocalization {

    private static final String TAG = "LocalizationManager";
    /**
     * The tag key for the object holding all the locale string
     */
    private static final String KEY_ITEMS = "items";
    /**
     * The tag for the locale decimal symbol
     */
    private static final String DECIMAL_SYMBOL = "_decimalSymbol";
    /**
     * The tag for the locale digit grouping symbol
     */
    private static final String DIGIT_GROUP_SYMBOL = "_digitGroupingSymbol";

    /**
     * One file name in the cache directory, shared by saveTranslation and readTranslation.
     */
    private static final String CACHED_FILE_DICTIONARY = "_translation.txt";
    /**
     * Contains a list of localized strings
     */
    private JSONObject mStringsDictionary;
    private DecimalFormatSymbols mDecimalFormatSymbols;

    private LocalizationManager() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocalizationData(JSONObject localizationData) throws JSONException {
        // If the parameter is valid:
        if (localizationData != null) {
            // If no dictionary exists in memory,
            if (mStringsDictionary == null) {
                // Set it to this dictionary
                mStringsDictionary = localizationData.getJSONObject(KEY_ITEMS);
            } else {
                // If a dictionary exists in memory:
                //  If specific strings came with this dictionary, override any existing string
                overrideTranslation(localizationData.getJSONObject(KEY_ITEMS));
            }
        }

        // If a valid string dictionary exists in memory:
        if (mStringsDictionary != null) {
            // Rebuilt on every call from the merged dictionary, using only the first character of
            // each value: "," as decimal and "." as grouping gives 1.234,5. A missing key throws
            // JSONException; an empty value throws StringIndexOutOfBoundsException.
            mDecimalFormatSymbols = new DecimalFormatSymbols();
            mDecimalFormatSymbols.setDecimalSeparator(mStringsDictionary.getString(DECIMAL_SYMBOL).charAt(0));
            mDecimalFormatSymbols.setGroupingSeparator(mStringsDictionary.getString(DIGIT_GROUP_SYMBOL).charAt(0));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void overrideTranslation(JSONObject data) {
        // If a valid overriding string dictionary was sent:
        if (data != null) {
            // Replace any existing strings with the local values
            Iterator<String> iter = data.keys();

            if (iter != null) {
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        // Precondition: a dictionary is already loaded, else the
                        // NullPointerException here is not caught. Keys in data overwrite; keys
                        // absent from it are kept.
                        mStringsDictionary.putOpt(key, data.opt(key));
                    } catch (JSONException e) {
                        // Not expected
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslatedString(String key, JSONObject localizationData, Map<String, String> replacementTags) {

        String result;
        try {
            String keyAfterTranslation = null;
            boolean requirePrefix = false;

            // Strip the key from the wrapping chars for work
            if (key != null) {
                if (key.startsWith("{$") && key.endsWith("}")) {
                    // "{$title}" becomes "title"; only wrapped keys yield an empty string when not
                    // found.
                    key = key.substring(2, key.length() - 1);
                    requirePrefix = true;
                } else {
                    Utils.Log.w(TAG, " - Invalid key. please wrap with the needed format: " + key);
                }
            }

            // If the given locale exists
            if (localizationData != null && localizationData.has(key)) {
                // Return its value.
                keyAfterTranslation = localizationData.optString(key);
            }

            // If the given key was not found in the given locale or no locale was sent at all:
            if (keyAfterTranslation == null) {
                // If the key exists in the default locale:
                if (mStringsDictionary.has(key)) {
                    result = mStringsDictionary.optString(key);
                    // The key will fall through to the default locale for translation
                } else if (requirePrefix) {
                    result = "";
                    // The key was prefixed meaning it was potentially meant for translation, return blank string
                } else {
                    result = key;
                    // The key wasn't prefixed, return it as is
                }
            } else {
                // Save the given localized value
                result = keyAfterTranslation;
            }

            // Build the replacements:
            if (result != null && replacementTags != null) {
                for (String curKey : replacementTags.keySet()) {
                    // Every occurrence of each tag is replaced: "{count} of {total}" with count=2,
                    // total=5 gives "2 of 5". A null replacement value throws, making the result
                    // "".
                    result = result.replace("{" + curKey + "}", replacementTags.get(curKey));
                }
            }
        } catch (Exception ex) {
            Utils.Log.e(TAG, "exception in getTranslatedString", ex);
            // Any failure yields an empty string, never the key.
            result = "";
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatNumber(float number) {
        // Groups of three, up to three fraction digits, no trailing zeros: with "." and ","
        // symbols 1234.5f gives "1,234.5" and 2f gives "2".
        NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
        return formatter.format(number);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatNumber(int number) {
        NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
        return formatter.format(number);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatNumber(float number, String format) {
        // An invalid caller pattern throws IllegalArgumentException from DecimalFormat.
        NumberFormat formatter = new DecimalFormat(format, mDecimalFormatSymbols);
        return formatter.format(number);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatAsUnits(int number) {
        int index = 0;
        DecimalFormat decimalFormat = new DecimalFormat("###.#");
        // Truncates: 60613 gives "60.6k". Uses default-locale symbols, not the dictionary's.
        decimalFormat.setRoundingMode(RoundingMode.DOWN);

        double prettyDouble = number;
        // Negative numbers are never divided, so -5000 gives "-5000". 2147483647 stops at index 3
        // as "2.1b", so "t" never comes from an int.
        while ((prettyDouble >= 1000.0)) {
            prettyDouble = (prettyDouble / 1000.0);
            index++;
        }

        return decimalFormat.format(prettyDouble) + getUnit(index);
    }

    /**
     * gets the mapping for units in english
     */
    private String getUnit(int i) {
        String unit = "";
        switch (i) {
            case 0:
                break;

            case 1:
                unit = "k";
                break;

            case 2:
                unit = "m";
                break;

            case 3:
                unit = "b";
                break;

            case 4:
                unit = "t";
                break;
        }
        return unit;
    }

    @Override
    public void saveTranslation(Context context) {
        SaveTranslation sav = new SaveTranslation(context);
        // The task gets the live dictionary object; with none loaded it writes nothing.
        sav.execute(mStringsDictionary);
    }

    private class SaveTranslation extends AsyncTask<JSONObject, Void, Void> {
        Context mContext = null;

        public SaveTranslation(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            JSONObject translation = params[0];
            if (mContext != null && translation != null) {
                File translationFile = new File(mContext.getCacheDir(), CACHED_FILE_DICTIONARY);
                try {
                    if (!translationFile.exists() && !translationFile.createNewFile()) // if file already exists will do nothing
                    {
                        Utils.Log.i(TAG, "File not created");
                        return null;
                    }
                    JSONObject translationOutput=new JSONObject();
                    // Wrapped under "items" so readTranslation can pass it back through
                    // setLocalizationData, which expects that key.
                    translationOutput.put(KEY_ITEMS,translation); //format to [items:translationValues]
                    String transStr = translationOutput.toString();

                    // FileWriter truncates, so an existing file is overwritten.
                    FileWriter fw = new FileWriter(translationFile);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(transStr);
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    Utils.Log.e(TAG, "saveTranslation: ", e);
                } catch (JSONException e) {
                    Utils.Log.e(TAG, "saveTranslation: ", e);
                }
            }

            // Dropped after the run so the finished task holds no Context.
            mContext = null;
            return null;
        }

    }

    @Override
    public void readTranslation(Context context) {
        BufferedReader br;
        // A saved cache file takes precedence over the bundled raw resource on every later start.
        // Joining lines without newlines keeps valid JSON valid. Read and parse errors are only
        // logged.
        File translationFile = new File(context.getCacheDir(), CACHED_FILE_DICTIONARY);
        try {
            if (translationFile.exists()) {
                FileReader fr = new FileReader(translationFile);
                br = new BufferedReader(fr);
            } else {
                Resources res = context.getResources();
                InputStream ins = res.openRawResource(R.raw.translation_en);
                InputStreamReader isr = new InputStreamReader(ins);
                br = new BufferedReader(isr);
            }

            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            br.close();
            JSONObject translation = new JSONObject(sb.toString());
            setLocalizationData(translation);


        } catch (FileNotFoundException e) {
            Utils.Log.e(TAG, "readTranslation: ", e);
        } catch (IOException e) {
            Utils.Log.e(TAG, "readTranslation: ", e);
        } catch (JSONException e) {
            Utils.Log.e(TAG, "readTranslation: ", e);
        }
    }

}
