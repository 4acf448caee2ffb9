/*
 * The QR reader's page data. It is built from JSON or from other page data like any page, but
 * buildContentData returns null, so the page has no content.
 */
package com.zalnovio.app.pages.qrcode.data;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

public class QRScannerPageDataImpl extends PageDataImpl implements IQRScannerPageData {

    public QRScannerPageDataImpl(JSONObject json) {
        super(json);
    }

    public QRScannerPageDataImpl(IPageData pageData) {
        super(pageData);
    }

    @Override
    protected IPageData.IPageContent buildContentData(JSONObject json) {
        // the reader has no content to load
        return null;
    }
}
