package com.zalnovio.app.pages.qrcode;

import com.zalnovio.app.pages.IController;

/**
 * The QR reader page.
 */
public interface IQRScannerController extends IController {
}
