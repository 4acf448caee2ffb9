/*
 * Hosts the receipt capture flow: on first creation it calls restartReceiptList and shows the scan
 * fragment, and showPreview swaps in the preview fragment on the back stack. Every way out except
 * sendReceipt calls restartReceiptList, while sendReceipt saves the receipt information and
 * returns RESULT_OK. The isCaptureComplete flag links sendReceipt to onDestroy so that a sent
 * receipt is not reset afterwards. The page and receipt ids come from intent extras and are
 * applied to LPReceiptUtil on each getReceiptUtil call. The header and bottom view sizes are only
 * stored here for other code to read.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;

/**
 * This activity contains flow of screens for capturing images of receipts by the user.
 * This is the controller for capturing images.
 * It runs the following screens: scan, and preview images with choosing the amount.
 */

public class LPReceiptScanActivity extends FragmentActivity {
    private String mPageId;
    private int mReceiptId;
    /**
     * Only sendReceipt sets this to true, and onDestroy reads it to decide whether to reset the
     * receipt list.
     */
    private boolean isCaptureComplete = false;
    /**
     * Both sizes stay 0 until their setters are called.
     */
    private int sizeBottomView = 0;
    private int sizeHeader = 0;

    public int getSizeBottomView(){
        return sizeBottomView;
    }

    public int getSizeHeader(){
        return sizeHeader;
    }

    public void setSizeHeader(int size_h){
        sizeHeader = size_h;
    }

    public void setSizeBottomView(int size){
        sizeBottomView = size;
    }

    /**
     * A blank message shows no toast, but isExit still finishes the activity.
     */
    public void handleError(String message, boolean isExit) {
        if (!Utils.Strings.isBlankString(message)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        if (isExit) {
            finish();
        }
    }

    public void cancelCapture(View view) {
        Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.cancel_click", "frequentbuyer.scanreciept", null, false);
        LPReceiptUtil receiptUtil = getReceiptUtil();
        receiptUtil.restartReceiptList();
        finish();
    }

    /**
     * The receipt id is set again on every call, so the shared instance always carries this
     * activity's id before it is used.
     */
    public LPReceiptUtil getReceiptUtil() {
        LPReceiptUtil lpReceiptUtil = LPReceiptUtil.getInstance(this, mPageId);
        lpReceiptUtil.setReceiptId(mReceiptId);
        return lpReceiptUtil;
    }

    public void back(View view) {
        Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.retake_click", "frequentbuyer.scanreciept", null, false);
        onBackPressed();
    }

    public void sendReceipt() {
        // scheme type: send receipt
        sendClickUsage(17);
        // This is set before finish so that onDestroy skips restartReceiptList and the saved
        // information is kept.
        isCaptureComplete = true;
        setResult(RESULT_OK);
        LPReceiptUtil receiptUtil = getReceiptUtil();
        receiptUtil.saveReceiptInformation();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after every finish call, so each exit path slides down to the bottom.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // The reset happens on every back press, including one that only pops the preview back to
        // the scan screen.
        LPReceiptUtil receiptUtil = getReceiptUtil();
        receiptUtil.restartReceiptList();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The extras are read before super.onCreate, so the fields are already set when restored
        // fragments are recreated there.
        mPageId = intent.getStringExtra("pageId");
        // This is -1 when the intent has no receiptId extra.
        mReceiptId = intent.getIntExtra("receiptId", -1);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        setContentView(R.layout.loyalty_program_receipt_capture_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isCaptureComplete = false;
        // The fragment manager restores the current fragment after recreation, so the reset and
        // the scan fragment only happen on a fresh start.
        if (savedInstanceState == null) {
            getReceiptUtil().restartReceiptList();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, new LPReceiptScanFragment()).commit();
        }
        // scheme type: entered the receipt activity
        sendClickUsage(15);
    }

    @Override
    protected void onDestroy() {
        // A configuration change such as rotation keeps the list, so the reset only happens when
        // the activity ends without a send.
        if (!isCaptureComplete && !isChangingConfigurations()) {
            getReceiptUtil().restartReceiptList();
        }
        super.onDestroy();
    }

    /**
     * The action argument is the scheme type, as in 15 for entry, 16 for approving the scan and 17
     * for sending.
     */
    private void sendClickUsage(int action) {
        IAnalytics iAnalytics = Injector.getInstance().inject(IAnalytics.class);
        // category 0 = actions, action 21 = click
        AnalyticsBuilderObject usage = new AnalyticsBuilderObject.Builder().category(0)
                .action(21)
                .schemeType(String.valueOf(action))
                .build();
        iAnalytics.addGlobalAnalyticsRecord(usage);
    }

    public void showPreview(View view) {
        // scheme type: approve image scan
        sendClickUsage(16);
        // Adding to the back stack lets back or the retake button return to the scan fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new LPReceiptPreviewFragment()).addToBackStack(null).commit();
    }

    /**
     * Gets the current page ID.
     */
    public String getPageId() {
        // This is null when the intent had no pageId extra.
        return mPageId;
    }
}
