/*
 * Page controller for the about-us info page. It hands the page data to the base controller and
 * returns a new fragment on every request for the page's fragment.
 */
package com.zalnovio.app.pages.aboutusinfo;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.aboutus.AboutUsInfoFragment;
import com.zalnovio.app.pages.data.IPageData;

public class AboutUsInfoController extends BasePageController implements IAboutUsInfoController {

    public AboutUsInfoController(IPageData pageData)
    {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // No fragment is cached, so each call builds a new instance.
        return new AboutUsInfoFragment();
    }
}
