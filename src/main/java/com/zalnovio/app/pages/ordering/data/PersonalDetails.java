/*
 * Keeps a customer's contact details, delivery address and card-owner name while input screens
 * come and go. Input controls are transient, so only the plain values survive serialization.
 * Attaching a control through its set...Control method copies the stored value into it when that
 * value is not blank. The load...FromControls methods read the entered text back into the fields.
 * loadDeliveryDetailsData copies the eight delivery values from another instance.
 */
package com.zalnovio.app.pages.ordering.data;

import android.widget.EditText;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.ordering.controls.InputTextControl;
import com.zalnovio.app.pages.ordering.controls.NumberPickerControl;
import com.zalnovio.app.pages.ordering.controls.SingleSelectionControl;

import java.io.Serializable;

public class PersonalDetails implements Serializable
{
	/**
	 * Transient: after deserialization every control is null until it is attached again.
	 */
	private transient InputTextControl mFullNameControl;
	private transient InputTextControl mPhoneNumberControl;
	private transient InputTextControl mEmailControl;
	private transient InputTextControl mAddress1Control;
	private transient InputTextControl mAddress2Control;
	private transient InputTextControl mCityControl;
	private transient InputTextControl mStateControl;
	private transient InputTextControl mZipCodeControl;
	private String mFullName;
	private String mPhoneNumber;
	private String mEmail;
	private String mAddress1;
	private String mAddress2;
	private String mCity;
	private String mState;
	private String mZipCode;

	/**
	 * -1 marks an unset expiry value; the NumberPickerControl overload skips it.
	 */
	private int mExpirationMonth = -1;
	private int mExpirationYear = -1;
	private String mCreditCardOwnerFullName;
	private transient InputTextControl mCreditCardOwnerFullNameControl;
	private transient SingleSelectionControl mCreditCardTypeControl;

	/**
	 * A blank value leaves the field's current text as it is instead of clearing it.
	 */
	private void setValueToControl(InputTextControl control, String value)
	{
		EditText editText = control.getEditText();
		if (!Utils.Strings.isBlankString(value))
		{
			editText.setText(value);
		}
		
	}
	
	private void setValueToControl(NumberPickerControl control, int value)
	{
		// Only values of 0 or more are applied to the picker.
		if (value > -1)
		{
			control.setSelectedNumber(value);
		}
	}

	private void setValueToControl(SingleSelectionControl control, String value)
	{
		if (!Utils.Strings.isBlankString(value))
		{
			control.setSelectedValue(value);
		}
	}
	
	public void setFullNameControl(InputTextControl fullNameControl) {
		this.mFullNameControl = fullNameControl;
		setValueToControl(fullNameControl, this.mFullName);
	}
	
	public void setPhoneNumberControl(InputTextControl phoneNumberControl) {
		this.mPhoneNumberControl = phoneNumberControl;
		setValueToControl(phoneNumberControl, this.mPhoneNumber);
	}
	
	public void setEmailControl(InputTextControl emailControl) {
		this.mEmailControl = emailControl;
		setValueToControl(emailControl, this.mEmail);
	}
	
	public void setAddress1Control(InputTextControl address1Control) {
		this.mAddress1Control = address1Control;
		setValueToControl(address1Control, this.mAddress1);
	}
	
	public void setAddress2Control(InputTextControl address2Control) {
		this.mAddress2Control = address2Control;	
		setValueToControl(address2Control, this.mAddress2);
	}
	
	public void setCityControl(InputTextControl cityControl) {
		this.mCityControl = cityControl;
		setValueToControl(cityControl, this.mCity);
	}
	
	public void setStateControl(InputTextControl stateControl) {
		this.mStateControl = stateControl;
		setValueToControl(stateControl, this.mState);
	}
	
	public void setCreditCardOwnerFullNameControl(
			InputTextControl creditCardOwnerFullNameControl)
	{
		this.mCreditCardOwnerFullNameControl = creditCardOwnerFullNameControl;
		// When no card-owner name is stored yet, the delivery full name is used as the default. It
		// is written into the field, so it persists even if the user never edits it.
		if (Utils.Strings.isBlankString(mCreditCardOwnerFullName))
		{
			mCreditCardOwnerFullName = mFullName;
		}
		setValueToControl(creditCardOwnerFullNameControl, mCreditCardOwnerFullName);
	}
	
	public void setZipCodeControl(InputTextControl zipCodeControl) {
		this.mZipCodeControl = zipCodeControl;	
		setValueToControl(zipCodeControl, this.mZipCode);
	}
	
	public InputTextControl getCreditCardOwnerFullNameControl()
	{
		return this.mCreditCardOwnerFullNameControl;
	}
	
	public InputTextControl getFullNameControl() {
		return this.mFullNameControl;
	}
	public InputTextControl getPhoneNumberControl() {
		return this.mPhoneNumberControl;
	}
	public InputTextControl getEmailControl() {
		return this.mEmailControl;
	}
	public InputTextControl getAddress1Control() {
		return this.mAddress1Control;
	}
	public InputTextControl getAddress2Control() {
		return this.mAddress2Control;
	}
	public InputTextControl getCityControl() {
		return this.mCityControl;
	}
	public InputTextControl getStateControl() {
		return this.mStateControl;
	}
	public InputTextControl getZipCodeControl() {
		return this.mZipCodeControl;
	}
		
	/**
	 * Full name, phone and email controls are dereferenced directly, so they must be attached
	 * before this call. The address, city, state and zip controls may be missing; their values
	 * then become null.
	 */
	public void loadDeliveryDetailsDataFromControls(){
		mFullName = mFullNameControl.getSelectedText();
		mPhoneNumber = mPhoneNumberControl.getSelectedText();
		mEmail = mEmailControl.getSelectedText();
		mAddress1 = getSelectedText(mAddress1Control);
		mAddress2 = getSelectedText(mAddress2Control);
		mCity = getSelectedText(mCityControl);
		mState = getSelectedText(mStateControl);
		mZipCode = getSelectedText(mZipCodeControl);
	}
	
	/**
	 * Copies only the eight delivery strings; the card-owner name and expiry values of this
	 * instance are kept.
	 */
	public void loadDeliveryDetailsData(PersonalDetails priceDetails) {
		mFullName = priceDetails.getFullName();
		mPhoneNumber = priceDetails.getPhoneNumber();
		mEmail = priceDetails.getEmail();
		mAddress1 = priceDetails.getAddress1();
		mAddress2 = priceDetails.getAddress2();
		mCity = priceDetails.getCity();
		mState = priceDetails.getState();
		mZipCode = priceDetails.getZipCode();
	}
	
	/**
	 * Null-tolerant read used for the optional address controls.
	 */
	private String getSelectedText(InputTextControl control){
		return control != null ? control.getSelectedText() : null;
	}

	public String getFullName(){
		return mFullName;
	}
	
	public String getPhoneNumber(){
		return mPhoneNumber;
	}
	
	public String getEmail(){
		return mEmail;
	}
	
	public String getAddress1(){
		return mAddress1;
	}
	
	public String getAddress2(){
		return mAddress2;
	}
	
	public String getCity(){
		return mCity;
	}
	
	public String getState(){
		return mState;
	}
	
	public String getZipCode(){
		return mZipCode;
	}
	
	public void loadCreditCardDataFromControls(){ 
		// Without an attached control, the previously stored name is kept.
		if (mCreditCardOwnerFullNameControl != null){
			mCreditCardOwnerFullName = mCreditCardOwnerFullNameControl.getSelectedText();
		}
	}
}
