/*
 * Marker type for the QR reader page's data; it adds no members.
 */
package com.zalnovio.app.pages.qrcode.data;

import com.zalnovio.app.pages.data.IPageData;

public interface IQRScannerPageData extends IPageData {
}
