package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.view.LayoutInflater;

import org.json.JSONObject;

/**
 * A form field of the loyalty program's screens: set up by the screen, then built into its own view.
 */
public interface IControl {

	enum SubType {DEFAULT, EMAIL, PHONE, NUMBER, NUMBER_DECIMAL, CVV, CREDIT_CARD, COUNTRY_CODE, COUNTRY}

	void setSubType(SubType subType);

	void setCaption(String caption);

	/**
	 * rtl: whether the field is laid out right to left.
	 */
	void createControl(LayoutInflater inflater, boolean rtl);

	void setOverrideTranslation(JSONObject translation);

	void setMandatory(boolean mandatory);

	/**
	 * @param showAsInvalid whether to mark the field when it isn't valid
	 */
	boolean isValid(boolean showAsInvalid);

	/**
	 * Marks the field as invalid with the given message.
	 */
	void showAsInvalid(String errorMsg);
}
