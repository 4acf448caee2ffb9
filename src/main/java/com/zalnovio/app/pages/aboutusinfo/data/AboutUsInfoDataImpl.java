/*
 * Page data for the about-us info page, built from either JSON or existing page data. The
 * content-building hook returns null, so no content object is built for this page.
 */
package com.zalnovio.app.pages.aboutusinfo.data;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

public class AboutUsInfoDataImpl extends PageDataImpl {

    public AboutUsInfoDataImpl(JSONObject json) {
        super(json);
    }

    public AboutUsInfoDataImpl(IPageData pageData) {
        super(pageData);
    }

    @Override
    protected IPageData.IPageContent buildContentData(JSONObject json) {
        // this page has no separate content data
        return null;
    }
}
