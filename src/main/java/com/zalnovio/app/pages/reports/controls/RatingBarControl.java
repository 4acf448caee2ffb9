/*
 * Shows a rating bar under the control's caption and reports the rating rounded to a whole number.
 * A listener removes the error mark once the rating is above zero. isValid requires a rating above
 * zero only when the control is mandatory. createControl must run first, because every other
 * method uses mRatingBar.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

/**
 * Stars to give: its value is the number of stars, 0 while none is given.
 */
public class RatingBarControl extends ReportsControl {

	private RatingBar mRatingBar;

	public RatingBarControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View root = inflater.inflate(R.layout.report_page_control_rating, parent, false);
		mViewAq = new AQuery(root);
		((TextView) root.findViewById(R.id.report_control_caption)).setText(getCaption());
		mRatingBar = (RatingBar) root.findViewById(R.id.report_control_rating);
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// A rating of zero, such as the one clear sets, leaves any error mark in place.
				if (rating > 0) {
					showAsInvalid(false);
				}
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public boolean isValid() {
		boolean valid = !mControlData.isMandatory() || mRatingBar.getRating() > 0;
		showAsInvalid(!valid);
		return valid;
	}

	@Override
	public void clear() {
		mRatingBar.setRating(0);
	}

	@Override
	public Object getControlResult() {
		// Math.round on a float gives an int, which is boxed as an Integer: 3.5 stars becomes 4
		// and 2.4 stars becomes 2. With no stars given, the result is 0 rather than an empty
		// string.
		return Math.round(mRatingBar.getRating());
	}
}
