package com.zalnovio.app.pages.reports.controls;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

import java.util.HashMap;

/**
 * One control of a form: its view, its value (the form data under the control's id) and its mandatory rule.
 * Built by ReportsFragment through this constructor, one class per control type.
 */
public abstract class ReportsControl {

	protected IReportControl mControlData;
	protected ReportsFragment mReportsFragment;
	protected AQuery mViewAq;

	public ReportsControl(IReportControl controlData, ReportsFragment reportsFragment) {
		mControlData = controlData;
		mReportsFragment = reportsFragment;
	}

	/**
	 * Must set mViewAq to the root it returns, because showAsInvalid marks that view.
	 */
	public abstract View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl);

	/**
	 * @return false, marking the control, when it is mandatory and not filled
	 */
	public abstract boolean isValid();

	public abstract void clear();

	public abstract Object getControlResult();

	public String getControlId() {
		return mControlData.getId();
	}

	/**
	 * Receives every activity result of the form. Controls that start activities override it and
	 * check their own request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected String getTranslatedString(String key, HashMap<String, String> replacements) {
		return mReportsFragment.getFeedTranslationOverride(key, replacements);
	}

	protected String getCaption() {
		// The control's caption is itself a translation key.
		return getTranslatedString(mControlData.getCaption(), null);
	}

	/**
	 * Marks the control as not filled, or clears the mark.
	 */
	protected void showAsInvalid(boolean invalid) {
		View root = mViewAq.getView();
		// The 2 dp padding makes room for the thick error background; 0 padding and no background
		// remove the mark.
		int px = invalid ? Utils.UI.convertDpToPx(2) : 0;
		root.setPadding(px, px, px, px);
		root.setBackgroundResource(invalid ? R.drawable.field_error_bg_thick : 0);
	}
}
