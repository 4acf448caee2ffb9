/*
 * Stands in for the zxing-fragment-lib that the app vendored under this package (welcu's
 * BarCodeScannerFragment, served by no registry): a fragment that previews the camera and decodes each
 * frame with zxing until a code is found, then hands the zxing Result to its callback. The camera is the
 * stand-in CameraPreview; the decoding is zxing core's.
 */
package com.zalnovio.app.pages.qrcode.zxingfragmentlib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.qrcode.zxingfragmentlib.camera.CameraPreview;

public class BarCodeScannerFragment extends Fragment {

	private static final long FRAME_INTERVAL = 200;

	public interface IResultCallback {
		void result(Result lastResult);
	}

	private final Handler mHandler = new Handler();
	private final MultiFormatReader mReader = new MultiFormatReader();
	private IResultCallback mCallBack;
	private boolean mScanning;
	private boolean mDecoding;

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			LuminanceSource frame = CameraPreview.takeFrame();
			if (frame != null && !mDecoding) {
				mDecoding = true;
				new DecodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frame);
			}
			if (mScanning) {
				mHandler.postDelayed(this, FRAME_INTERVAL);
			}
		}
	};

	public void setmCallBack(IResultCallback callBack) {
		mCallBack = callBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bar_code_scanner, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		CameraPreview.open();
		mScanning = true;
		mHandler.post(mNextFrame);
	}

	@Override
	public void onPause() {
		stopScan();
		CameraPreview.close();
		super.onPause();
	}

	public void stopScan() {
		mScanning = false;
		mHandler.removeCallbacks(mNextFrame);
	}

	public void setTorch(boolean on) {
		CameraPreview.setTorch(on);
	}

	private class DecodeTask extends AsyncTask<LuminanceSource, Void, Result> {
		@Override
		protected Result doInBackground(LuminanceSource... frames) {
			try {
				return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(frames[0])));
			} catch (ReaderException notFound) {
				return null;
			} finally {
				mReader.reset();
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			mDecoding = false;
			if (result != null && mScanning && mCallBack != null) {
				stopScan();
				mCallBack.result(result);
			}
		}
	}
}
