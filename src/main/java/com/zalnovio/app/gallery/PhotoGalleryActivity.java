package com.zalnovio.app.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;

/**
 * The full-screen photo gallery: hosts PhotoGalleryFragment with the photos the intent names.
 */
public class PhotoGalleryActivity extends FragmentActivity implements PhotoGalleryFragment.PhotoGalleryFragListener {

	private PhotoGalleryFragment mFragment;
	private boolean mShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Null keeps the fragment manager from restoring saved fragments, so after recreation the
		// fragment added below is the only one.
		super.onCreate(null);
		setContentView(R.layout.photo_gallery_activity);
		mFragment = new PhotoGalleryFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// the fragment's view exists once the activity has started
		if (!mShown && getIntent().getExtras() != null) {
			mFragment.refresh(getIntent().getExtras());
			// Later onStart calls, as on coming back from the background, do not load the photos
			// again.
			mShown = true;
		}
	}

	@Override
	public void onCloseClicked() {
		finish();
	}
}
