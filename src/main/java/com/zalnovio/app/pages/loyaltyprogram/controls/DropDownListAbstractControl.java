/*
 * Base for form controls that inflate a selection row, show default text or a caption hint, and
 * hand click handling to a subclass through getOnClickListener. createControl inflates the layout
 * from getLayoutId and binds the views, so clear needs it to have run first; the text setters skip
 * the view while it is null. The class also keeps a mandatory flag, which defaults to true, a
 * selected flag that subclasses set, and a translation override JSON for subclasses to read.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

import org.json.JSONObject;

public abstract class DropDownListAbstractControl extends RelativeLayout implements IControl
{
    public static final String LMS_BUTTON_CANCEL = "{$ButtonCancel}";
    public static final String LMS_BUTTON_OK = "{$ButtonOk}";
    protected RelativeLayout mSelectionLayout;
    protected TextView mSelectionTextView;
    protected boolean mItemSelected;
    protected String mCaption = "";
    protected String mDefaultSelectionText = "";

    protected SubType mSubType;
    protected JSONObject mOverrideTranslation;


    // **** Overridden methods *****

    @Override
    public void setSubType(SubType type) {
        // A null type is stored as SubType.DEFAULT.
        mSubType = type == null ? SubType.DEFAULT : type;
    }

    public DropDownListAbstractControl(Context context) {
		super(context);
	}

	public DropDownListAbstractControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DropDownListAbstractControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDefaultSelectionText(String defaultSelectionText)
	{
        mDefaultSelectionText = defaultSelectionText;
        // Before createControl, the text is only stored; createControl applies it later.
        if (mSelectionTextView != null)
        {
            mSelectionTextView.setText(mDefaultSelectionText);
        }
	}

	// Don't automatically mark the control as selected
	public void setSelectedText(String selectedText)
	{
		if (mSelectionTextView != null)
		{
			mSelectionTextView.setText(selectedText);
		}
	}

	@Override
	public void setCaption(String caption)
	{
		mCaption = caption;
	}

	@Override
	public void createControl(LayoutInflater layoutInflater, boolean rtl)
	{
        // Subclasses may override getLayoutId, but the layout must contain ids selection_layout
        // and selection.
        int layoutId = getLayoutId(rtl);

        // Inflates the layout straight into this control as its children.
        layoutInflater.inflate(layoutId, this);

		mSelectionLayout  = (RelativeLayout)findViewById(R.id.selection_layout);
		mSelectionTextView = (TextView)findViewById(R.id.selection);

		mSelectionTextView.setText(mDefaultSelectionText);
		mSelectionLayout.setOnClickListener(getOnClickListener());

        // The hint colour comes from the LayoutApplier tag for form input watermark text.
        mSelectionTextView.setHintTextColor(LayoutApplier.getInstance().getColorForTag("clr_form_input_txt", "watermark"));
		if (!Utils.Strings.isBlankString(mCaption))
		{
			mSelectionTextView.setHint(mCaption);
		}
	}

    protected int getLayoutId(boolean rtl)
    {
        return  rtl ? R.layout.ordering_drop_down_list_rtl : R.layout.ordering_drop_down_list;
    }

	public void clear()
	{
		// Puts back the default text and caption hint and marks nothing selected.
		mSelectionTextView.setText(mDefaultSelectionText);
		if (!Utils.Strings.isBlankString(mCaption))
		{
			mSelectionTextView.setHint(mCaption);
		}

		mItemSelected = false;
	}

	@Override
	public void setOverrideTranslation(JSONObject lmsRetranslationJSON)
	{
		mOverrideTranslation = lmsRetranslationJSON;
}

	public JSONObject getOverrideTranslation()
	{
		return mOverrideTranslation;
	}

    public boolean isMandatory()
    {
        return mMandatory;
    }

    /**
     * Defaults to true, so a control is required until setMandatory(false) is called.
     */
    private boolean mMandatory  = true;
    @Override
    public void setMandatory(boolean mandatory)
    {
        mMandatory = mandatory;
    }

    public boolean isItemSelected()
    {
        return mItemSelected;
    }

	// **** Abstract methods *****
	protected abstract OnClickListener getOnClickListener();
}
