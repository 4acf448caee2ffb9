/*
 * A text field of the ordering forms that is set up in two stages. First the screen calls the
 * setters, which only store the sub type, mandatory flag, caption and translation overrides. Then
 * createControl inflates the layout into this RelativeLayout and configures the EditText from
 * those stored values. Setters called after createControl have no effect on the view already
 * built, and isValid and showAsInvalid need createControl to have run. isValid marks a failing
 * field with an error icon and a translated message, and any later typing removes that mark.
 */
package com.zalnovio.app.pages.ordering.controls;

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

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A text field of the ordering forms: its caption is the hint; a mandatory field must not be blank and an
 * email field must hold an email address.
 */
public class InputTextControl extends RelativeLayout implements IControl {
	/**
	 * Translation keys resolved through Strings.getTranslatedText with mOverrideTranslation; the
	 * invalid-input message receives the caption as its "name" parameter.
	 */
	private static final String LMS_INVALID_INPUT_MESSAGE = "{$ReportsInvalidInputMessage}";
	private static final String LMS_INVALID_EMAIL = "{$ReportsInvalidEmail}";
	/**
	 * Enforced with a LengthFilter, which replaces any input filters the layout had set on the
	 * EditText.
	 */
	private static final int CVV_MAX_LENGTH = 4;

	/**
	 * Until the setters run, a field is a plain, mandatory text field with an empty caption.
	 */
	private SubType mSubType = SubType.DEFAULT;
	private String mCaption = "";
	private EditText mEditText;
	private JSONObject mOverrideTranslation;
	private boolean mMandatory = true;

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
	public void setSubType(SubType subType) {
		// A null sub type falls back to DEFAULT, so the switch in createControl never receives
		// null.
		mSubType = subType != null ? subType : SubType.DEFAULT;
	}

	@Override
	public void setMandatory(boolean mandatory) {
		mMandatory = mandatory;
	}

	@Override
	public void setCaption(String caption) {
		mCaption = caption;
	}

	@Override
	public void setOverrideTranslation(JSONObject overrideTranslation) {
		mOverrideTranslation = overrideTranslation;
	}

	@Override
	public void createControl(LayoutInflater inflater, boolean rtl) {
		// Email fields use their own layout. Inflating with this as root adds the layout's top
		// view as child 0, and the cast assumes that view is an EditText.
		inflater.inflate(SubType.EMAIL.equals(mSubType) ? R.layout.ordering_inputtext_email : R.layout.ordering_inputtext, this);
		mEditText = (EditText) getChildAt(0);
		mEditText.setHint(mCaption);
		// The hint colour comes from the theme colours, under tag "clr_form_input_txt" and key
		// "watermark".
		mEditText.setHintTextColor(LayoutApplier.getInstance().getColorForTag("clr_form_input_txt", "watermark"));
		if (rtl) {
			mEditText.setGravity(Gravity.RIGHT);
		}

		// PHONE gets the phone keyboard, NUMBER and CREDIT_CARD the number keyboard, and CVV the
		// number keyboard capped at CVV_MAX_LENGTH characters. DEFAULT and EMAIL keep the input
		// type from their layout.
		switch (mSubType) {
		case PHONE:
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case NUMBER:
		case CREDIT_CARD:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case CVV:
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(CVV_MAX_LENGTH) });
			break;
		default:
			break;
		}

		// Clears the error that isValid set as soon as the text changes, so the message does not
		// stay up while the user corrects the field.
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mEditText.getError() != null) {
					mEditText.setError(null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public EditText getEditText() {
		return mEditText;
	}

	/**
	 * Returns null before createControl has run, instead of failing.
	 */
	public String getSelectedText() {
		Editable editable = mEditText != null ? mEditText.getText() : null;
		return editable != null ? editable.toString() : null;
	}

	@Override
	public boolean isValid() {
		// The mandatory check runs first, so a blank mandatory email field reports the input
		// message, not the email message. The email check skips blank text, so an empty optional
		// email field is valid.
		String text = mEditText.getText().toString();
		if (mMandatory && Strings.isBlankString(text)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", mCaption);
			showAsInvalid(Strings.getTranslatedText(LMS_INVALID_INPUT_MESSAGE, mOverrideTranslation, params));
			return false;
		}
		if (SubType.EMAIL.equals(mSubType) && !Strings.isBlankString(text) && !Strings.isValidEmail(text)) {
			showAsInvalid(Strings.getTranslatedText(LMS_INVALID_EMAIL, mOverrideTranslation, null));
			return false;
		}
		return true;
	}

	/**
	 * The icon's bounds are set to its intrinsic size because TextView.setError with a drawable
	 * needs bounds that are already set.
	 */
	public void showAsInvalid(String errMsg) {
		Drawable error = getContext().getResources().getDrawable(R.drawable.ic_error);
		error.setBounds(0, 0, error.getIntrinsicWidth(), error.getIntrinsicHeight());
		mEditText.setError(errMsg, error);
	}
}
