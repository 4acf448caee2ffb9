package com.zalnovio.app.pages.reports;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

/**
 * The forms page.
 */
public interface IReportsController extends IController<IReportsPageData> {
}
