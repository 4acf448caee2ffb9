/*
 * Base for a drop-down style ordering control that inflates an RTL or LTR layout into itself. It
 * shows either the chosen text or a default, and leaves the click handling of the selection area
 * to subclasses through getOnClickListener. Subclasses set mItemSelected when a choice is made,
 * and clear restores the default text and unsets it. createControl must run before clear, because
 * clear uses the text view that createControl looks up.
 */
package com.zalnovio.app.pages.ordering.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

import org.json.JSONObject;

public abstract class DropDownListAbstractControl extends RelativeLayout implements IControl{
	//Constants
	public static final String LMS_BUTTON_OK = "{$ButtonOk}";
		
	//Members
	protected String mCaption = "";
	protected String mDefaultSelectionText = "";
	protected boolean mItemSelected;
	protected RelativeLayout mSubOptionSelectionLayout;
	protected TextView mSelectionTextView;
	/**
	 * Controls count as mandatory until setMandatory(false) is called.
	 */
	private boolean mMandatory = true;
	protected JSONObject mOverrideTranslation;
	
	
	//Abstract Methods
	protected abstract View.OnClickListener getOnClickListener();
	
	//Control implementation
	@Override
	public void setSubType(IControl.SubType subType) {
		// Unused
	}	
	
	public void setDefaultSelectionText(String defaultSelectionText) {
		mDefaultSelectionText = defaultSelectionText;
		// Before createControl the text view is null, so the text is only stored here and applied
		// when createControl runs.
		if(mSelectionTextView != null) {
			mSelectionTextView.setText(mDefaultSelectionText);
		}
	}	
	
	@Override
	public void setCaption(String caption) {
		mCaption = caption;
	}		
	
	@Override
	public void createControl(LayoutInflater inflater, boolean rtl) {
		int layoutId = getLayoutId(rtl);
		inflater.inflate(layoutId, this);
		mSubOptionSelectionLayout = (RelativeLayout) findViewById(R.id.selection_layout);
		mSelectionTextView = (TextView) findViewById(R.id.selection);
		mSelectionTextView.setText(mDefaultSelectionText);
		
		// getOnClickListener is called once, here, so a subclass must be able to return its
		// listener by the time createControl runs.
		mSubOptionSelectionLayout.setOnClickListener(getOnClickListener());
		
		// The hint color comes from the layout theme's form-input tag, so an empty selection text
		// shows in the watermark style.
		mSelectionTextView.setHintTextColor(LayoutApplier.getInstance().getColorForTag(
				"clr_form_input_txt", "watermark"));
	}
	
	/**
	 * An overriding layout must still contain a RelativeLayout with id selection_layout and a
	 * TextView with id selection, because createControl casts and uses both.
	 */
	protected int getLayoutId (boolean isRtl) {
		return isRtl ?  R.layout.ordering_drop_down_list_rtl : R.layout.ordering_drop_down_list;
	}
		
	public void clear() {
		mSelectionTextView.setText(mDefaultSelectionText);
		mItemSelected = false;
	}	
	
	@Override
	public void setOverrideTranslation(JSONObject overrideTranslation) {
		mOverrideTranslation = overrideTranslation;
	}
	
	public JSONObject getOverrideTranslation() {
		return mOverrideTranslation;
	}	
	
	public boolean isMandatory() {
		return mMandatory;
	}
	
	@Override
	public void setMandatory(boolean mandatory) {
		mMandatory = mandatory;
	}
	
	public boolean isItemSelected() {
		return mItemSelected;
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
}
