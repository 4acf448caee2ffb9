/*
 * Controller of the QR reader page. It opens on a QRScannerPreResultsFragment that is given this
 * controller and no result yet (null).
 */
package com.zalnovio.app.pages.qrcode;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;

public class QRScannerController extends BasePageController implements IQRScannerController {

    public QRScannerController(IPageData pageData)
    {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        return new QRScannerPreResultsFragment(this, null);
    }
}
