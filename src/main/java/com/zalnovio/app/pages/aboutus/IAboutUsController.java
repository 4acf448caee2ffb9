/*
 * Declares the About Us controller's one action beyond IController: opening the info fragment from
 * an activity.
 */
package com.zalnovio.app.pages.aboutus;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;

public interface IAboutUsController extends IController<IAboutUsPageData> {

	void openInfoFragment(FragmentActivity activity);
}
