/*
 * Lets the user choose one value per product option and reports the single variant that matches.
 * populateVariants stores the options and variants and builds one row and one adapter per option.
 * Index i must name the same option in mOptionKeys, the rows, the adapters and each variant's
 * getOptionSelect list. Tapping a row narrows a working copy of the variants by the other choices,
 * so the dialog enables only values that still combine. After each change updateView passes the
 * matching variant, or null, to the listener.
 */
package com.zalnovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.store.StoreUtils;
import com.zalnovio.app.pages.store.VariantArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VariationLayout extends LinearLayout implements View.OnClickListener {
    /**
     * Translation keys passed to StoreUtils along with mOverrideTranslation, for the dialog
     * buttons and the label of an unchosen row.
     */
    public static final String LMS_STORE_VARIANTS_CLEAR = "{$StoreVariantsClear}";
    public static final String LMS_STORE_VARIANTS_DONE = "{$StoreVariantDone}";
    public static final String LMS_STORE_VARIANT_DEFAULT_VALUE = "{$StoreVariantDefaultValue}";
    
    private List<? extends IVariant> mVariants;
    Map<String, ? extends List<String>> mOptions;
    /**
     * Chosen value index per option, with -1 meaning none; setVariantSelections keeps the caller's
     * array itself and getVariantSelections hands it out.
     */
    private int[] mVariantSelections;
    private List<RelativeLayout> mVariantsLayouts;
    private List<VariantArrayAdapter<String>> mVariantAdapters;
    private String[] mOptionKeys;
    private VariantSelectedListener mVariantSelectedListener = null;
    /**
     * Working copy of mVariants that filterVariant narrows; onClick, updateView and
     * buildVariantLayout rebuild it as a fresh ArrayList, so the iterator's remove is always
     * supported.
     */
    private List<? extends IVariant> mFilteredVariants;
    private Context mContext;
    private JSONObject mOverrideTranslation;

    public interface VariantSelectedListener {
        void onVariantSelected(IVariant variant);
    }
    
    public interface IVariant {
        /**
         * Holds one value index per option in mOptionKeys order, and each must fit that option's
         * value list or updateVariantAdapter indexes past its array.
         */
        List<Integer> getOptionSelect();
    }

    public VariationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VariationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VariationLayout(Context context) {
        super(context);
    }
    public int[] getVariantSelections() {
        return mVariantSelections;
    }

    /**
     * The array needs an entry for every row. It narrows mFilteredVariants as it stands, relabels
     * each row (-1 shows the default text) and reports through updateView.
     */
    public void setVariantSelections(int[] variantSelections) {
        this.mVariantSelections = variantSelections;
        
        for (int index = 0; index < variantSelections.length; index++) {
            filterVariant(variantSelections[index], index);
        }
            
        updateVariantAdapter();

        for (int index = 0; index < mVariantsLayouts.size(); index++) {
            TextView variantSelection = (TextView)mVariantsLayouts.get(index).findViewById(R.id.variant_selection);
            if (-1 == variantSelections[index]) {
                StoreUtils.setTranslatedString(variantSelection, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);
            } else {
                List<String> options = mOptions.get(mOptionKeys[index]);
                variantSelection.setText(options.get(variantSelections[index]));
            }
        }
        
        updateView();
    }

    /**
     * Must run before setVariantSelections or any row tap, because they use the fields set here.
     * The listener must be non-null, since updateView calls it unchecked. A second call appends
     * another set of rows.
     */
    public void populateVariants(Map<String, ? extends List<String>> options, List<? extends IVariant> variants, Context context, JSONObject overrideTranlations, VariantSelectedListener listener) {
        mOptions = options;
        mVariants = variants;
        mVariantSelectedListener = listener;
        mContext = context;
        mOverrideTranslation = overrideTranlations;
        buildVariantLayout();
    }

    private void buildVariantLayout() {
        mVariantsLayouts = new ArrayList<RelativeLayout>();
        mVariantAdapters = new ArrayList<VariantArrayAdapter<String>>();
        mVariantSelections = new int[mOptions.size()];
        Arrays.fill(mVariantSelections, -1);

        mOptionKeys = mOptions.keySet().toArray(new String[0]);
        mFilteredVariants = new ArrayList<IVariant>(mVariants);
        
        for (Map.Entry<String, ? extends List<String>> option : mOptions.entrySet()) {
            View variantLayout = null;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            int storeVariantLayout = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.store_variant_layout_rtl : R.layout.store_variant_layout;
            variantLayout = inflater.inflate(storeVariantLayout, null, false);
            final TextView variantName = (TextView)variantLayout.findViewById(R.id.variant_name);
            final RelativeLayout variantSelectionLayout = 
                    (RelativeLayout)variantLayout.findViewById(R.id.variant_selection_layout);
            final TextView variantSelection = (TextView)variantLayout.findViewById(R.id.variant_selection);
            mVariantsLayouts.add(variantSelectionLayout);
            // Rows are appended, so indexOf gives the new row's position; onClick reads this tag
            // back to know which option was tapped.
            variantSelectionLayout.setTag(mVariantsLayouts.indexOf(variantSelectionLayout));
            variantSelectionLayout.setOnClickListener(this);

            int singleChoiceLayout = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.store_variant_single_choice_rtl : R.layout.store_variant_single_choice;
            List<String> values = new ArrayList<String>(option.getValue());
            VariantArrayAdapter<String> variantArrayAdapter = 
                    new VariantArrayAdapter<String>(mContext, singleChoiceLayout, values);
            mVariantAdapters.add(variantArrayAdapter);
            variantName.setText(option.getKey());
            
            addView(variantLayout);
            StoreUtils.setTranslatedString(variantSelection, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);
            // Runs inside the loop, so while the rows are built the listener receives null once
            // per row.
            updateVariantAdapter();
            updateView();
        }
        LayoutApplier.getInstance().applyColors(this);
    }

    @Override
    public void onClick(final View v) {
        // Narrows from all variants by every other chosen option, skipping this one. Example:
        // variants (0,0) and (1,1) with option 1 set to 1; tapping option 0 keeps only (1,1), so
        // only value 1 is enabled.
        mFilteredVariants = new ArrayList<IVariant>(mVariants);
        final int variantIndex = (Integer) v.getTag();
        
        for (int index = 0; index < mVariantSelections.length; index++) {
            if (mVariantSelections[index] != -1 && variantIndex != index) {
                filterVariant(mVariantSelections[index], index);
            }
        }
        
        updateVariantAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mOptionKeys[variantIndex]);
        // The current choice is pre-checked, and -1 checks nothing. The listener passed to
        // setAdapter replaces the empty one, so a tap writes its index into mVariantSelections at
        // once, before Done or Clear.
        builder.setSingleChoiceItems(mVariantAdapters.get(variantIndex), mVariantSelections[variantIndex], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        
        builder.setAdapter(mVariantAdapters.get(variantIndex), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mVariantSelections[variantIndex] = item;
            }
        });
        AlertDialog alertDialog = builder.create();
        
        String clearText = StoreUtils.getTranslatedText(LMS_STORE_VARIANTS_CLEAR, mOverrideTranslation, null);
        String doneText = StoreUtils.getTranslatedText(LMS_STORE_VARIANTS_DONE, mOverrideTranslation, null);
        // v is the tapped row, so only its own label changes before the result is reported.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, doneText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final TextView variantSelection = (TextView)v.findViewById(R.id.variant_selection);
                if (-1 == mVariantSelections[variantIndex]) {
                    StoreUtils.setTranslatedString(variantSelection, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);
                } else {
                    List<String> options = mOptions.get(mOptionKeys[variantIndex]);
                    variantSelection.setText(options.get(mVariantSelections[variantIndex]));
                }
                updateView();
            }
        });
        // Resets only this option, which can turn a previously matched variant back into null for
        // the listener.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, clearText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mVariantSelections[variantIndex] = -1;
                final TextView variantSelection = (TextView)v.findViewById(R.id.variant_selection);
                StoreUtils.setTranslatedString(variantSelection, LMS_STORE_VARIANT_DEFAULT_VALUE, mOverrideTranslation);
                updateView();
            }
        });
        alertDialog.show();
    }

    /**
     * Applies the chosen options in order and stops at the first unchosen one. A variant is
     * reported only when every option is chosen and exactly one variant remains; with zero or
     * several matches the listener gets null.
     */
    private void updateView() {
        boolean allVariantsSelected = true;
        mFilteredVariants = new ArrayList<IVariant>(mVariants);

        for (int index = 0; index < mVariantSelections.length; index++) {
            if (mVariantSelections[index] == -1) {
                allVariantsSelected = false;
                break;
            } else {
                filterVariant(mVariantSelections[index], index);
            }
        }

        if (allVariantsSelected && mFilteredVariants.size() == 1) { 
            mVariantSelectedListener.onVariantSelected(mFilteredVariants.get(0));
        } else {
            mVariantSelectedListener.onVariantSelected(null);
        }
    }

    /**
     * For each option, enables exactly the value indexes that appear at that option's position in
     * at least one filtered variant; values used by no remaining variant are disabled.
     */
    private void updateVariantAdapter() {
        for (int adapterIndex = 0; adapterIndex < mVariantAdapters.size(); adapterIndex++) {
            VariantArrayAdapter<String> variantAdapter = mVariantAdapters.get(adapterIndex);
            String variantName = mOptionKeys[adapterIndex];
            boolean enableValues[] = new boolean[mOptions.get(variantName).size()];
            Arrays.fill(enableValues, false);

            for (int variantIndex = 0; variantIndex < mFilteredVariants.size(); variantIndex++) {
                enableValues[(int)mFilteredVariants.get(variantIndex).getOptionSelect().get(adapterIndex)] = true;
            }
            variantAdapter.setEnableValues(enableValues);
        }
    }

    /**
     * Removes, in place, every variant whose value for option variantIndex differs from
     * dialogItemIndex; successive calls chain, each one narrowing the list the previous calls
     * left.
     */
    private void filterVariant(int dialogItemIndex, int variantIndex) {
        int variantValueAtIndex;
        Iterator<? extends IVariant> li = mFilteredVariants.iterator();
        while(li.hasNext()) {
            variantValueAtIndex = li.next().getOptionSelect().get(variantIndex);
            if (variantValueAtIndex != dialogItemIndex) {
                li.remove();
            }
        }
    }
}
