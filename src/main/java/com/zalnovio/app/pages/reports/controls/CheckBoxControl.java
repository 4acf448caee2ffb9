/*
 * A tick-box form field. createControl inflates its layout, captions the box and keeps an AQuery
 * over the root for the base class's marking. isValid requires a tick on a mandatory field.
 * Ticking clears the invalid mark at once; unticking leaves it until the next check. The result is
 * a Boolean.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

/**
 * A box to tick (an agreement, a subscription): its value is whether it is ticked; a mandatory one must be.
 */
public class CheckBoxControl extends ReportsControl {

	/**
	 * Protected so that LocationCheckBoxControl can read whether the box is ticked.
	 */
	protected CheckBox mCheckBox;

	public CheckBoxControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View root = inflater.inflate(R.layout.report_page_control_checkbox, parent, false);
		mViewAq = new AQuery(root);
		mCheckBox = (CheckBox) root.findViewById(R.id.report_control_checkbox);
		mCheckBox.setText(getCaption());
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					showAsInvalid(false);
				}
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public boolean isValid() {
		// An optional box is always valid. Passing !valid to showAsInvalid both sets the mark and
		// clears an old one.
		boolean valid = !mControlData.isMandatory() || mCheckBox.isChecked();
		showAsInvalid(!valid);
		return valid;
	}

	@Override
	public void clear() {
		mCheckBox.setChecked(false);
	}

	@Override
	public Object getControlResult() {
		return mCheckBox.isChecked();
	}
}
