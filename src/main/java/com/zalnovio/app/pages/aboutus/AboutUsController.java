/*
 * Drives the About Us page: it builds the page fragment from this controller, allows dual-pane
 * display, and on request opens the info fragment as a list fragment.
 */
package com.zalnovio.app.pages.aboutus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;
import com.zalnovio.app.pages.data.IPageData;

/**
 * The About Us page: the business's description, links and details, from the page itself.
 */
public class AboutUsController extends BasePageController<IAboutUsPageData> implements IAboutUsController {

	public AboutUsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new AboutUsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		// Returns true whatever fragment is passed, so every fragment of this page may show in
		// dual pane.
		return true;
	}

	@Override
	public void openInfoFragment(FragmentActivity activity) {
		openListFragment(activity, new AboutUsInfoFragment(), true, activity.getSupportFragmentManager().beginTransaction(), true);
	}
}
