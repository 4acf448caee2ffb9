/*
 * Maps an integer review rating onto five star image views and shows or hides the layout that
 * holds them. assignRatingImageViews must run on a row view before setRatingImageViews, because
 * setRatingImageViews uses the layout and star fields that it fills. Subclasses add their own text
 * views and set the inherited mImage field themselves.
 */
package com.zalnovio.app.pages.review;

import android.view.View;
import android.widget.ImageView;

import com.zalnovio.app.R;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public abstract class BaseViewHolder {
	private View mRatingLayout;
	protected ImageView mImage;
	protected ImageView mRatingImage1;
	protected ImageView mRatingImage2;
	protected ImageView mRatingImage3;
	protected ImageView mRatingImage4;
	protected ImageView mRatingImage5;
	/**
	 * Raw resource ids handed to ImageLoader for each star slot; the same three ids serve all five
	 * stars.
	 */
	private int full = R.raw.rating_full;
	private int empty = R.raw.rating_empty;
	private int half = R.raw.rating_half;

	/**
	 * A negative rating skips the stars and hides the layout; zero gives five empty stars, and
	 * five or more gives five full ones. For example, 3 reaches the rating == 3 branch and loads
	 * full, full, full, empty, empty.
	 */
	public void setRatingImageViews(int rating) {
		boolean showRating = true;
		if (rating < 0) {
			showRating = false;
		} else if (rating == 0) {
			setRatingStars(empty, empty, empty, empty, empty);
		} else if (rating <= 1) {
			setRatingStars(full, empty, empty, empty, empty);
		} else if (rating < 2) {
			setRatingStars(full, half, empty, empty, empty);
		} else if(rating == 2) {
			setRatingStars(full, full, empty, empty, empty);
		} else if(rating < 3) {
			setRatingStars(full, full, half, empty, empty);
		} else if(rating == 3) {
			setRatingStars(full, full, full, empty, empty);
		} else if(rating < 4) {
			setRatingStars(full, full, full,  half, empty);
		} else if (rating == 4) {
			setRatingStars(full, full, full, full, empty);
		} else if (rating < 5) {
			setRatingStars(full, full, full, full, half);
		} else {
			setRatingStars(full, full, full, full, full);
		}
		//make rating visible only if present
		showRatingViews(showRating);
	}
	/**
	 * INVISIBLE keeps the space the layout takes, so the row does not reflow when a rating is
	 * missing.
	 */
	private void showRatingViews(boolean show) {
		if (show) {
			mRatingLayout.setVisibility(View.VISIBLE);
		} else {
			mRatingLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void setRatingStars(int id1, int id2, int id3, int id4, int id5) {
		ImageLoader.getInstance().loadImage(mRatingImage1, id1, false);
		ImageLoader.getInstance().loadImage(mRatingImage2, id2, false);
		ImageLoader.getInstance().loadImage(mRatingImage3, id3, false);
		ImageLoader.getInstance().loadImage(mRatingImage4, id4, false);
		ImageLoader.getInstance().loadImage(mRatingImage5, id5, false);
	}
	
	/**
	 * Looks up the layout and the five stars by fixed ids, so every row layout using this holder
	 * must contain rating_layout and rating_image_1 through rating_image_5.
	 */
	public void assignRatingImageViews(View convertView) {
		mRatingLayout = (View)convertView.findViewById(R.id.rating_layout);
		mRatingImage1 = (ImageView)convertView.findViewById(R.id.rating_image_1);
		mRatingImage2 = (ImageView)convertView.findViewById(R.id.rating_image_2);
		mRatingImage3 = (ImageView)convertView.findViewById(R.id.rating_image_3);
		mRatingImage4 = (ImageView)convertView.findViewById(R.id.rating_image_4);
		mRatingImage5 = (ImageView)convertView.findViewById(R.id.rating_image_5);
	}

}
