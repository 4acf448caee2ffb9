/*
 * Wraps one EditText in a form control whose layout, input type and filters are chosen from a
 * SubType, then validates the entered text and shows translated errors on the field. setSubType
 * and setCaption must run before createControl, which inflates the layout, styles the hint and
 * attaches a text watcher; the other methods use the EditText created there. The watcher clears
 * any shown error as the user types and passes the new text to an optional listener. isValid
 * applies the mandatory and email rules and puts an error icon and message on the field.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.PrefixedEditText;

import java.util.HashMap;

import org.json.JSONObject;

public class InputTextControl extends RelativeLayout implements IControl {
	private static final String LMS_INVALID_INPUT_MESSAGE = "{$ReportsInvalidInputMessage}";
	
	private static final String LMS_INVALID_EMAIL = "{$ReportsInvalidEmail}";
	/**
	 * Read by createControl to choose the layout and input rules; a null given to setSubType falls
	 * back to DEFAULT.
	 */
	private SubType mSubType = SubType.DEFAULT;
	/**
	 * Used both as the hint and as the "name" parameter of the mandatory-field error message.
	 */
	private String mCaption = "";
    private EditText mEditText;
    private JSONObject mOverrideTranslation;
    
    /**
     * Fields start as mandatory, so isValid rejects blank text unless setMandatory(false) is
     * called.
     */
    private boolean mMandatory = true;
    private OnTextEditListener mOnTextEditListener;
    
	public InputTextControl(Context context) {
		super(context);
	}
	
	public InputTextControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InputTextControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSubType(SubType subType){
		this.mSubType = subType != null ? subType : SubType.DEFAULT;
	}
	
    /**
     * Returns null until createControl has created the EditText.
     */
    public String getSelectedText(){
    	if (mEditText != null){
    		Editable editable = mEditText.getText();
    		if (editable != null){
    			return editable.toString();
    		}
	    }
    	
    	return null;
    }

	@Override
	public void setCaption(String caption) {
		mCaption = caption;
	}
	
	@Override
	public void createControl(LayoutInflater inflater, boolean rtl) {
		int layoutFileId;
		// Only EMAIL, COUNTRY_CODE and NUMBER_DECIMAL have their own layouts; every other subtype
		// shares the default loyalty-program layout.
		if (SubType.EMAIL.equals(mSubType)){
			layoutFileId = R.layout.ordering_inputtext_email;
		}
		else if (SubType.COUNTRY_CODE.equals(mSubType)){
			layoutFileId = R.layout.prefix_inputtext;
		}
		else if (SubType.NUMBER_DECIMAL.equals(mSubType)){
			layoutFileId = R.layout.loyalty_program_decimal_inputtext;
		}
		else{
			layoutFileId = R.layout.loyalty_program_inputtext;
		}
		
		inflater.inflate(layoutFileId, this);
		
		// Each chosen layout must have the EditText as its first child; for COUNTRY_CODE that
		// child must be a PrefixedEditText, or the casts below throw ClassCastException.
		mEditText = (EditText) getChildAt(0);
		mEditText.setHint(mCaption);
		mEditText.setHintTextColor(LayoutApplier.getInstance().getColorForTag("clr_form_input_txt", "watermark"));
		if (rtl){
			mEditText.setGravity(Gravity.RIGHT);
		}
		
		switch (mSubType) {
		case PHONE:
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case NUMBER:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case NUMBER_DECIMAL:
			// NUMBER_DECIMAL keeps the layout's input type and only installs a
			// DecimalDigitsInputFilter built with 2; setFilters replaces any filters the layout
			// already set.
			mEditText.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(2)});
			break;
		case CVV:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Caps the field at 4 characters.
			InputFilter filter = new InputFilter.LengthFilter(4);
			mEditText.setFilters(new InputFilter[] { filter });
			break;
		case COUNTRY_CODE:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputFilter fltr = new InputFilter.LengthFilter(4);
			mEditText.setFilters(new InputFilter[] { fltr });
			((PrefixedEditText) mEditText).setPrefix("+");
			((PrefixedEditText) mEditText).setPrefixTextColor(LayoutApplier.getInstance().getDefaultBgColorForTag("clr_form_input_txt"));
			break;
		case CREDIT_CARD:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		default:
			break;
		}
		
		if (SubType.CREDIT_CARD.equals(mSubType)){
			mEditText.addTextChangedListener(getTextWatcher());
		}
		else{
			mEditText.addTextChangedListener(getTextWatcher());
		}
	}

	private TextWatcher getTextWatcher(){
    	return new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {
    			if (mOnTextEditListener != null){
    				mOnTextEditListener.afterTextChanged(s.toString());
    			}
    			
    		}
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}
    		// Clearing the error here means a message from isValid or showAsInvalid disappears as
    		// soon as the user edits the text.
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			// clear error message
    			if (mEditText.getError() != null)
    				mEditText.setError(null);
    		}
    	};
    }
	
	public EditText getEditText(){
		return mEditText;
    }
	
	@Override
	public boolean isValid(boolean mark) {
		boolean validate = true;
		
		// mandatory check
		String text = mEditText.getText().toString();
		// A lone "." in a NUMBER_DECIMAL field counts as empty; for example, a mandatory decimal
		// field holding "." fails, while "0." passes this check.
		if (this.isMandatory() && (Strings.isBlankString(text) || SubType.NUMBER_DECIMAL.equals(mSubType) && ".".equals(text))) {
			validate = false;
			
			// The caption fills the "name" placeholder of the translated message, which is looked
			// up together with the override translation object.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", mCaption);
			String errMsg = Strings.getTranslatedText(LMS_INVALID_INPUT_MESSAGE, getOverrideTranslation(), params);
			if (mark){
				markAsInvalid(errMsg);
			}
		}
		
		// Email validation
		if (SubType.EMAIL.equals(mSubType) && !Strings.isBlankString(text) && !Strings.isValidEmail(text)){
			validate = false;
			markAsValid();
		}
		
		return validate;
	}

	/**
	 * Puts the translated invalid-email message and the error icon on the field.
	 */
	private void markAsValid() {
		Drawable error = getContext().getResources().getDrawable(R.drawable.ic_error);
		// setError with a drawable needs bounds already set, or the icon is drawn at zero size.
		error.setBounds(0, 0, error.getIntrinsicWidth(), error.getIntrinsicHeight());
		String errMsg = Strings.getTranslatedText(LMS_INVALID_EMAIL, getOverrideTranslation(), null);
		mEditText.setError(errMsg, error);
	}

	private void markAsInvalid(String errMsg) {
		Drawable error = getContext().getResources().getDrawable(R.drawable.ic_error);
		error.setBounds(0, 0, error.getIntrinsicWidth(), error.getIntrinsicHeight());
		mEditText.setError(errMsg, error);
	}
	
	@Override
	public void showAsInvalid(String errMsg) {
		markAsInvalid(errMsg);
	}
	
	/**
	 * Needs createControl first; the text watcher fires, so the listener receives an empty string.
	 */
	public void clear() {
		mEditText.setText("");
	}

	@Override
	public void setOverrideTranslation(JSONObject translation) {
		mOverrideTranslation = translation;
	}

	public JSONObject getOverrideTranslation(){
		return mOverrideTranslation;
	}

	public boolean isMandatory() {
		return mMandatory;
	}
	
	@Override
	public void setMandatory(boolean mandatory){
		mMandatory = mandatory;
	}
	
	public void setOnTextEditListener(OnTextEditListener listener){
		mOnTextEditListener = listener;
	}
	
	public interface OnTextEditListener{
		void afterTextChanged(String newText);
	}
}
