package com.zalnovio.app.pages.qrcode;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;

/**
 * Hosts the scanner; its result (extra "resultLink") is the text of the code found.
 */
public class QRScannerActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scanner_activity);
        // On recreation the fragment manager restores the scanner itself. Adding it again would
        // stack a second scanner.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.qr_scanner_container, new QRScannerFragment()).commit();
        }
    }
}
