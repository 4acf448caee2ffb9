/*
 * A one-line text form field. createControl inflates the layout named by getLayoutId, uses the
 * caption as the hint, aligns the text right for RTL and picks the keyboard from the control's sub
 * type string. isValid sets its error on the EditText itself, not through the base mark, and
 * typing clears that error. Validation and the result both use the text with surrounding spaces
 * trimmed.
 */
package com.zalnovio.app.pages.reports.controls;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

import java.util.HashMap;

/**
 * A line of text, its caption as the hint; sub types email (checked as one), phone and number pick the
 * keyboard. Its value is the text.
 */
public class InputTextControl extends ReportsControl {

	/**
	 * Translation keys resolved through the base class's getTranslatedString; the invalid-input
	 * message receives the caption as "name".
	 */
	private static final String LMS_INVALID_INPUT_MESSAGE = "{$ReportsInvalidInputMessage}";
	private static final String LMS_INVALID_EMAIL = "{$ReportsInvalidEmail}";
	/**
	 * Sub types are compared case-sensitively with equals. Any other value, or null, keeps the
	 * layout's own input type.
	 */
	private static final String SUB_TYPE_EMAIL = "email";
	private static final String SUB_TYPE_PHONE = "phone";
	private static final String SUB_TYPE_NUMBER = "number";

	protected EditText mEditText;

	public InputTextControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	/**
	 * Subclasses may override this to inflate another layout, as long as it still has a view with
	 * id report_control_input.
	 */
	protected int getLayoutId() {
		return R.layout.report_page_control_inputtext;
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View root = inflater.inflate(getLayoutId(), parent, false);
		mViewAq = new AQuery(root);
		mEditText = (EditText) root.findViewById(R.id.report_control_input);
		mEditText.setHint(getCaption());
		if (isRtl) {
			// In RTL the text sits at the top right of the box.
			mEditText.setGravity(Gravity.RIGHT | Gravity.TOP);
		}
		String subType = mControlData.getSubType();
		if (SUB_TYPE_EMAIL.equals(subType)) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (SUB_TYPE_PHONE.equals(subType)) {
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (SUB_TYPE_NUMBER.equals(subType)) {
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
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
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public boolean isValid() {
		// Trimming means text of only spaces counts as blank, and the email check sees the text
		// without its surrounding spaces.
		String text = getControlResult().toString();
		if (mControlData.isMandatory() && Utils.Strings.isBlankString(text)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", getCaption());
			mEditText.setError(getTranslatedString(LMS_INVALID_INPUT_MESSAGE, params));
			return false;
		}
		// Blank text skips the email check, so an empty optional email field passes.
		if (SUB_TYPE_EMAIL.equals(mControlData.getSubType()) && !Utils.Strings.isBlankString(text) && !Utils.Strings.isValidEmail(text)) {
			mEditText.setError(getTranslatedString(LMS_INVALID_EMAIL, null));
			return false;
		}
		return true;
	}

	@Override
	public void clear() {
		mEditText.setText("");
		// Also removes any error left from an earlier isValid.
		mEditText.setError(null);
	}

	@Override
	public Object getControlResult() {
		return mEditText.getText().toString().trim();
	}
}
