/*
 * Shows a drop-down that opens a single-choice dialog over a list of items and tracks which one is
 * chosen, building on DropDownListAbstractControl for the caption, selection text view and layout.
 * For the COUNTRY subtype, createControl fills the list from the "countries" XML resource, where
 * each record gives a caption, a value and a phone code. The dialog only records the tapped index;
 * Done commits it to the label, clears the error styling and notifies the listener, while Clear
 * restores the default text. setSelectedPhoneCode and setSelectedCountryCode let other fields
 * drive the selection by phone code or by value. isValid treats a mandatory control with no
 * selection as invalid and marks its layout with an error background.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class SingleSelectionControl extends DropDownListAbstractControl {
	public static final String LMS_CLEAR_KEY = "{$OrderingSelectionClear}";
	public static final String LMS_DONE_KEY = "{$OrderingSelectionDone}";

	public SingleSelectionControl(Context context) {
		super(context);
	}

	public SingleSelectionControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleSelectionControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stays empty for subtypes other than COUNTRY, and is null before createControl.
	 */
	ArrayList<ComboBoxItem> mComboItems;
	/**
	 * -1 means nothing is selected; the value is also the row pre-checked when the dialog opens.
	 */
	private int mSelectedIndex = -1;
	private OnItemSelectedListener mItemSelectedListener;
	
	@Override
	public void createControl(LayoutInflater inflater, boolean rtl) {
		super.createControl(inflater, rtl);
				
		mComboItems = new ArrayList<SingleSelectionControl.ComboBoxItem>();
		switch (mSubType) {
		case COUNTRY:
			putFromFile("countries", mComboItems);
			break;
		default:
			break;
		}
	}
	
	public void setSelectedIndex(int selectedIndex){
		mSelectedIndex = selectedIndex;
		// mItemSelected, which isValid reads, is true only for a non-negative index with a
		// non-empty list; the index is not checked against the list size.
		mItemSelected = selectedIndex > -1 && mComboItems != null && mComboItems.size() > 0;
	}
	
	public ComboBoxItem getSelectedItem(){
		// Callers need a selection first: with mSelectedIndex at -1, the list's get throws
		// IndexOutOfBoundsException.
		return mComboItems.get(mSelectedIndex);
	}

	@Override
	protected OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(mCaption);

				// The row layout follows the app's right-to-left setting, read through the
				// Injector, not the rtl flag given to createControl.
				int layoutId = Injector.getInstance().inject(IAppData.class).isRtl()
						? R.layout.ordering_checked_text_view_rtl
						: R.layout.ordering_checked_text_view;
				
				final ArrayAdapter<ComboBoxItem> arrayAdapter = new ArrayAdapter<ComboBoxItem>(getContext(), layoutId, mComboItems);
				builder.setSingleChoiceItems(arrayAdapter, mSelectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				// Tapping a row only stores its index; the label, the listener and mItemSelected
				// change only when Done is pressed.
				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						mSelectedIndex = item;
					}
				});

				AlertDialog alertDialog = builder.create();
				
				final String clearText = Strings.getTranslatedText(LMS_CLEAR_KEY, mOverrideTranslation, null);
				final String doneText = Strings.getTranslatedText(LMS_DONE_KEY, mOverrideTranslation, null);
				
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, doneText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no index, Done falls back to the default selection text; otherwise
						// it shows the item's toString, so label-type items appear in upper case.
						String selectedText = mDefaultSelectionText;
						if (mSelectedIndex > -1) {
							ComboBoxItem selectedItem = mComboItems.get(mSelectedIndex);
							selectedText = selectedItem.toString();
							if (mItemSelectedListener != null){
								mItemSelectedListener.onItemSelected(selectedItem);
							}
						}
						
						mSelectionTextView.setText(selectedText);
						// remove error message from dropdown
						mSelectionTextView.setError(null);
						// remove error with red background
						markAsValid();
						
						// Done clears the error background even when nothing is selected, but
						// mItemSelected then stays false, so isValid still fails for a mandatory
						// control.
						mItemSelected = mSelectedIndex > -1;
					}
				});
				
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, clearText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clear resets the label and mItemSelected; mSelectedIndex is left as it
						// is.
						mSelectionTextView.setText(mDefaultSelectionText);
						mItemSelected = false;
					}
				});
				
				alertDialog.show();
			}
		};
	}

	@Override
	public void showAsInvalid(String errMsg) {
		// The message is not used; only the error background is applied.
		markAsInvalid();
	}
	
	@Override
	public boolean isValid(boolean mark) {
		boolean validate = true;
		
		// mandatory check
		if (isMandatory() && !isItemSelected()){
			validate = false;
			if (mark){
				markAsInvalid();
			}
		}
		
		return validate;
	}

	private void markAsInvalid() {
		mSelectionLayout.setBackgroundResource(R.drawable.field_error_bg_thick);
	}
	
	private void markAsValid(){
		mSelectionLayout.setBackgroundResource(0);
	}
	
	public class ComboBoxItem {
		/**
		 * Type codes: toString upper-cases the caption of REPORT_ITEM_LABEL items, and items
		 * loaded from the file are REPORT_ITEM_DEFAULT.
		 */
		protected static final int REPORT_ITEM_DEFAULT = 0;
		protected static final int REPORT_ITEM_LABEL = 1;
		protected static final int REPORT_ITEM_IN_GROUP = 2;

		private ComboBoxItem(String caption, String value, int type) {
			mCaption = caption;
			mValue = value;
			mType = type;
		}

		private ComboBoxItem() {
			mCaption = "";
			mValue = "";
			mPhoneCode = "";
			mType = 0;
		}

		private String mCaption;
		private String mValue;
		private String mPhoneCode;

		private int mType;

		@Override
		public String toString() {
			return mType == REPORT_ITEM_LABEL ? mCaption.toUpperCase() : mCaption;
		}
		
		public String getPhoneCode(){
			return mPhoneCode;
		}
	}

	/**
	 * Items are inserted at countryIndex, which moves on only after a phone tag, so each record
	 * must list caption, value and phone in that order. Example: caption, value and phone for A
	 * put A at 0 and move the index to 1; if a record lacks a phone tag, the next caption is
	 * inserted at the same index and pushes the earlier item one place down.
	 */
	private void putFromFile(String fileName, ArrayList<ComboBoxItem> items) {
		int countryIndex = 0;

		View view = this;
		Context context = view.getContext();

		// getIdentifier returns 0 when no XML resource has that name, and the list then stays
		// empty.
		int id = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());
		if (id != 0) {
			XmlResourceParser xrp = context.getResources().getXml(id);

			try {
				int eventType = xrp.getEventType();

				while (eventType != XmlResourceParser.END_DOCUMENT) {
					if (eventType == XmlResourceParser.START_TAG) {

						String tag = xrp.getName();
						if (tag.equals("caption")) {
							ComboBoxItem item = new ComboBoxItem();
							item.mType = ComboBoxItem.REPORT_ITEM_DEFAULT;
							// next() moves from the start tag to its text event, whose text is the
							// element content.
							xrp.next();
							// The first character of the caption text is dropped before the
							// translation lookup.
							item.mCaption = Strings.getTranslatedText(xrp.getText().substring(1), mOverrideTranslation, null);
							items.add(countryIndex, item);
						} else if (tag.equals("value")) {
							xrp.next();
							ComboBoxItem item = items.get(countryIndex);
							item.mValue = xrp.getText();
						}
						else if (tag.equals("phone")) {
							xrp.next();
							ComboBoxItem item = items.get(countryIndex);
							item.mPhoneCode = xrp.getText();
							countryIndex++;
						}
					}
					eventType = xrp.next();
				}
			} catch (XmlPullParserException e) {
				// Should never happen
			} catch (IOException e) {
				// Should never happen
			}

			// Also runs after parse errors, since both exceptions are caught inside the try.
			xrp.close();
		}
	}
	
	/**
	 * newText must not be null. An empty code resets the label to the default text; an unmatched
	 * code clears the selection and shows errorString, which isValid does not count as a
	 * selection.
	 */
	public void setSelectedPhoneCode(String newText, String errorString) {
		if (mComboItems != null){
			if (!newText.isEmpty()) {
				// Scans in list order, so the first matching item wins; for example, "44" selects
				// the first item whose phone code is "44".
				for (int i = 0; i < mComboItems.size(); i++) {
					ComboBoxItem comboBoxItem = mComboItems.get(i);
					
					// several countries share prefix code 1; only US is picked for it
					if (newText.equals(comboBoxItem.mPhoneCode) 
							&& (!comboBoxItem.mPhoneCode.equals("1") || comboBoxItem.mValue.equals("US"))) {
						
						setSelectedIndex(i);
						setSelectedText(comboBoxItem.mCaption);
						markAsValid();
						return;
					}
				}
				
				// prefix code not found
				setSelectedIndex(-1);
				setSelectedText(errorString);
			}
			else{
				setSelectedIndex(-1);
				setSelectedText(mDefaultSelectionText);
			}
		}
	}

	/**
	 * Matches on the item value, selects the first match and returns its phone code; blank input,
	 * a null list or no match return null and leave the selection unchanged.
	 */
	public String setSelectedCountryCode(String newText) {
		if (mComboItems != null && !Strings.isBlankString(newText)) {
			for (int i = 0; i < mComboItems.size(); i++) {
				ComboBoxItem comboBoxItem = mComboItems.get(i);
				
				if (newText.equals(comboBoxItem.mValue)) {
					setSelectedIndex(i);
					setSelectedText(comboBoxItem.mCaption);
					markAsValid();
					
					return comboBoxItem.getPhoneCode();
				}
			}
		}
		
		return null;
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		mItemSelectedListener = listener;
	}
	
	/**
	 * Called only from the dialog's Done button, not from setSelectedIndex, setSelectedPhoneCode
	 * or setSelectedCountryCode.
	 */
	public interface OnItemSelectedListener{
		void onItemSelected(ComboBoxItem item);
	}
}
