package com.zalnovio.app.pages.reports.controls;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

/**
 * A few lines of text: an input text of several lines.
 */
public class TextAreaControl extends InputTextControl {

	public TextAreaControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	protected int getLayoutId() {
		// Same rules as InputTextControl; only the layout differs, and it must hold a
		// report_control_input field.
		return R.layout.report_page_control_textarea;
	}
}
