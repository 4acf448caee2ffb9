package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.camera.ReceiptCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * The receipt scan: the camera shoots the receipt inside the overlay's frame, in one part or, for a long
 * receipt, in several; the strip at the top of the frame shows the end of the last part, so that the next
 * one goes on from there. Done opens the preview.
 */
public class LPReceiptScanFragment extends ConduitFragment {

	private static final String LMS_TITLE = "{$LoyaltyProgramReceiptScanTitle}";
	private static final String LMS_NEXT_PART = "{$LoyaltyProgramReceiptScanNextPart}";
	private static final String LMS_PARTS = "{$LoyaltyProgramReceiptScanParts}";
	private static final String LMS_CAMERA_FAILED = "{$LoyaltyProgramReceiptScanCameraFailed}";
	private static final String LMS_CANCEL = "{$ButtonCancel}";
	private static final String LMS_DONE = "{$LoyaltyProgramDone}";

	private View mRoot;
	private TextView mTitleView;
	private TextView mPartsView;
	private View mDoneView;
	private ImageView mLastPartView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.loyalty_program_receipt_scan, container, false);
		mTitleView = (TextView) mRoot.findViewById(R.id.title);
		mPartsView = (TextView) mRoot.findViewById(R.id.parts);
		mDoneView = mRoot.findViewById(R.id.done);
		mLastPartView = (ImageView) mRoot.findViewById(R.id.last_part);
		Utils.Strings.setTranslatedString((TextView) mRoot.findViewById(R.id.cancel), LMS_CANCEL, null);
		Utils.Strings.setTranslatedString((TextView) mDoneView, LMS_DONE, null);
		mRoot.findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capture();
			}
		});
		// Parts already captured are shown again when the view is re-created.
		showParts(getScanActivity().getReceiptUtil().getNumberOfCaptures());
		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera is held only while the screen is in front; onPause closes it.
		ReceiptCamera.open();
		Utils.Usages.sendScreenAnalytics("frequentbuyer.scanreciept_screen");
	}

	@Override
	public void onPause() {
		ReceiptCamera.close();
		super.onPause();
	}

	private LPReceiptScanActivity getScanActivity() {
		return (LPReceiptScanActivity) getActivity();
	}

	private void capture() {
		LPReceiptScanActivity activity = getScanActivity();
		// Null when the camera fails; then nothing is saved and the error is shown.
		byte[] picture = ReceiptCamera.takePicture();
		if (picture == null) {
			activity.handleError(Utils.Strings.getTranslatedText(LMS_CAMERA_FAILED, null), false);
			return;
		}
		LPReceiptUtil receiptUtil = activity.getReceiptUtil();
		// Each part is written to its own new file.
		File file = receiptUtil.createFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(picture);
			out.close();
		} catch (IOException e) {
			Utils.Log.e(getClass().getName(), "Failed to save the receipt picture", e);
			activity.handleError(Utils.Strings.getTranslatedText(LMS_CAMERA_FAILED, null), false);
			return;
		}
		Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.capture_click", "frequentbuyer.scanreciept", null, false);

		// Decoding can fail and give null; then no strip is taken.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// the strip above the frame, in the picture's pixels: the first part starts below it, and each next
		// part starts below the strip it shares with the part before
		int strip = bitmap == null || mRoot.getHeight() == 0 ? 0
				: (int) (getResources().getDimension(R.dimen.receipt_capture_preview_margin_top) * bitmap.getHeight() / mRoot.getHeight());
		// Example: a 120 px margin on a 1200 px tall screen and a 2400 px tall picture give a 240
		// px strip.
		if (strip > 0) {
			activity.setSizeHeader(strip);
			activity.setSizeBottomView(strip);
			// The picture's bottom strip is shown at the top of the frame, so the next part
			// overlaps it.
			mLastPartView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - strip, bitmap.getWidth(), strip));
		}
		showParts(receiptUtil.getNumberOfCaptures());
	}

	private void showParts(int parts) {
		// The title changes once a part exists, and Done only appears then.
		Utils.Strings.setTranslatedString(mTitleView, parts == 0 ? LMS_TITLE : LMS_NEXT_PART, null);
		mDoneView.setVisibility(parts > 0 ? View.VISIBLE : View.GONE);
		if (parts > 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("number", String.valueOf(parts));
			Utils.Strings.setTranslatedString(mPartsView, LMS_PARTS, null, params);
		}
	}
}
