/*
 * Controller of the forms page. It shows the page as a ReportsFragment, which is given this
 * controller to work with.
 */
package com.zalnovio.app.pages.reports;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

public class ReportsController extends BasePageController<IReportsPageData> implements IReportsController {

    public ReportsController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        return new ReportsFragment(this);
    }
}
