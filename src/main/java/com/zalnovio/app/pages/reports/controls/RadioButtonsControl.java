/*
 * Builds a radio group from the control's items, one button per item, and reports the value of the
 * checked item. Button ids are the item index plus one, and mValues holds the item values in the
 * same order, so getControlResult can map a checked id back to its value. createControl must run
 * before isValid, clear or getControlResult, because those methods use mRadioGroup, which it sets.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl.IReportControlItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice among the control's items: its value is the chosen item's value, empty while none is.
 */
public class RadioButtonsControl extends ReportsControl {

	private RadioGroup mRadioGroup;
	/**
	 * Item values in item order: entry i belongs to the button with id i + 1. Each createControl
	 * call appends to this list and never empties it first.
	 */
	private final List<String> mValues = new ArrayList<String>();

	public RadioButtonsControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View root = inflater.inflate(R.layout.report_page_control_radio, parent, false);
		mViewAq = new AQuery(root);
		((TextView) root.findViewById(R.id.report_control_caption)).setText(getCaption());
		mRadioGroup = (RadioGroup) root.findViewById(R.id.report_control_radio_group);
		List<IReportControlItem> items = mControlData.getItems();
		for (int i = 0; items != null && i < items.size(); i++) {
			String caption = items.get(i).getCaption();
			// A caption that starts with "$" is a translation key. The text after the "$" is
			// looked up through the fragment, so "$yes" is looked up as "yes". Other captions, and
			// null ones, are shown as they are.
			if (caption != null && caption.startsWith("$")) {
				caption = getTranslatedString(caption.substring(1), null);
			}
			RadioButton button = (RadioButton) inflater.inflate(R.layout.report_page_control_radio_button, mRadioGroup, false);
			// Ids start at 1, and RadioGroup reports -1 when nothing is checked. Item 0 gets id 1,
			// which is why getControlResult subtracts one.
			button.setId(i + 1);
			mValues.add(items.get(i).getValue());
			button.setText(caption);
			mRadioGroup.addView(button);
		}
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck fires this listener with -1. Only a real check removes the error
				// mark; clearing leaves the mark as it is.
				if (checkedId != -1) {
					showAsInvalid(false);
				}
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public boolean isValid() {
		// The control is valid when it is optional or when any button is checked. The mark is
		// updated either way.
		boolean valid = !mControlData.isMandatory() || mRadioGroup.getCheckedRadioButtonId() != -1;
		showAsInvalid(!valid);
		return valid;
	}

	@Override
	public void clear() {
		mRadioGroup.clearCheck();
	}

	@Override
	public Object getControlResult() {
		int checkedId = mRadioGroup.getCheckedRadioButtonId();
		// With the third button checked, the id is 3, so mValues.get(2) returns the third item's
		// value.
		return checkedId == -1 ? "" : mValues.get(checkedId - 1);
	}
}
