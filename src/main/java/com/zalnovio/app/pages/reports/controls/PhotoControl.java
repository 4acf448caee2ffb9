package com.zalnovio.app.pages.reports.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A photo picked from the device's pictures: shown small, and sent as a JPEG (at most 640 pixels a side)
 * in base64; empty while none is picked.
 */
public class PhotoControl extends ReportsControl {

	private static final String TAG = "PhotoControl";
	private static final int MAX_SIDE = 640;
	private static final int JPEG_QUALITY = 80;

	private ImageView mImageView;
	private String mPhoto = "";

	public PhotoControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	/**
	 * Sets bit 0x100 and keeps the low 8 bits of the id's hash, so codes fall in 256..511. For
	 * example, a hash of 0x1234 gives 0x134, which is 308. Two ids whose hashes share the low byte
	 * get the same code.
	 */
	private int getRequestCode() {
		return 0x100 | (getControlId().hashCode() & 0xff);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View root = inflater.inflate(R.layout.report_page_control_photo, parent, false);
		mViewAq = new AQuery(root);
		mImageView = (ImageView) root.findViewById(R.id.report_control_photo_image);
		TextView button = (TextView) root.findViewById(R.id.report_control_photo_button);
		button.setText(getCaption());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				mReportsFragment.startActivityForResult(pick, getRequestCode());
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other requests, cancelled picks and results without a content Uri.
		if (requestCode != getRequestCode() || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			InputStream in = mReportsFragment.getActivity().getContentResolver().openInputStream(data.getData());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding reads the size without allocating pixels. That pass consumes
			// the stream, so it is closed and opened again for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// Doubles the sample size while the halved long side would still be at least MAX_SIDE.
			// For example, 3000 px gives 1500 and then 750, both at least 640, so the sample
			// becomes 4; 375 is below 640, so the loop stops and the image decodes about 750 px
			// wide.
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = mReportsFragment.getActivity().getContentResolver().openInputStream(data.getData());
			Bitmap photo = BitmapFactory.decodeStream(in, null, options);
			in.close();
			// Sampling can leave a side above MAX_SIDE, as in the 750 px example, so scaleImage
			// brings it within 640 by 640.
			if (photo.getWidth() > MAX_SIDE || photo.getHeight() > MAX_SIDE) {
				photo = Utils.Images.scaleImage(photo, MAX_SIDE, MAX_SIDE, true);
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
			// NO_WRAP produces one line of base64 with no line breaks.
			mPhoto = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
			mImageView.setImageBitmap(photo);
			mImageView.setVisibility(View.VISIBLE);
			showAsInvalid(false);
		} catch (Exception e) {
			// Any failure in reading, decoding or encoding is logged, and the photo read earlier,
			// if any, stays as the field's value.
			Utils.Log.e(TAG, "Unable to read the photo " + data.getData(), e);
		}
	}

	@Override
	public boolean isValid() {
		// A mandatory field needs a photo that has been read successfully.
		boolean valid = !mControlData.isMandatory() || mPhoto.length() > 0;
		showAsInvalid(!valid);
		return valid;
	}

	@Override
	public void clear() {
		// Empties the result and hides the preview until the next photo is read.
		mPhoto = "";
		mImageView.setImageDrawable(null);
		mImageView.setVisibility(View.GONE);
	}

	@Override
	public Object getControlResult() {
		return mPhoto;
	}
}
