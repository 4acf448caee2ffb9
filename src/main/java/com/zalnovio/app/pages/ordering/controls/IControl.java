package com.zalnovio.app.pages.ordering.controls;

import android.view.LayoutInflater;

import org.json.JSONObject;

/**
 * A form field of the ordering screens (delivery details, card information): set up by the screen, then
 * built into its own view.
 */
public interface IControl {

	enum SubType {DEFAULT, PHONE, EMAIL, NUMBER, CREDIT_CARD, CVV}

	void setSubType(SubType subType);

	void setMandatory(boolean mandatory);

	void setCaption(String caption);

	void setOverrideTranslation(JSONObject overrideTranslation);

	/**
	 * InputTextControl reads its sub-type and caption here, so the setters come before this.
	 */
	void createControl(LayoutInflater inflater, boolean rtl);

	/**
	 * @return whether the field holds an acceptable value; a field that doesn't is marked as invalid
	 */
	boolean isValid();
}
