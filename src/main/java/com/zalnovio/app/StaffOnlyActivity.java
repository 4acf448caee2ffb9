/*
 * Shows a web page whose address arrives as an intent extra, switching among a loading view, a
 * retry view and the WebView as the page loads or fails. Web upload requests from the
 * WebChromeClient go to pickFile, which opens a content chooser and, for images, camera apps that
 * write to a file prepared in advance. onActivityResult then hands the chosen URI to whichever
 * upload callback is waiting. On API 19 the page uses a JavaScript bridge instead: the chosen
 * image is Base64-encoded off the UI thread, rotated by its EXIF orientation, and the page is told
 * to pull it in chunks through read().
 */
package com.zalnovio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.Display;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StaffOnlyActivity extends Activity {

	private static final String TAG = "StaffOnlyActivity";
	/**
	 * Values accepted by setState; each shows exactly one of the three views and hides the other
	 * two.
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_RETRY = 1;
	private static final int STATE_WEB = 2;
	/**
	 * Intent extra holding the URL that onCreate loads.
	 */
	public static final String KEY_TARGET_URI = "target_uri";
	/**
	 * When the page navigates to this URL (compared case-insensitively), shouldOverrideUrlLoading
	 * finishes the activity.
	 */
	public static final String BROWSER_ACTIONS_CLOSE = "browser://actions/close";

	private View mViewLoading;
	private View mViewRetry;
	private WebView mViewWeb;
	/**
	 * Set when the page's own URL fails, so the onPageFinished call that follows the error keeps
	 * the retry view up; the retry button clears it.
	 */
	private boolean mIsError = false;

	private static final String MIME_TYPE_IMAGE = "image/*";
	/**
	 * Request code passed to startActivityForResult by pickFile and matched in onActivityResult.
	 */
	private static final int RESULTCODE = 4521;
	/**
	 * Pending WebView upload callbacks; the chrome client answers and clears both before storing a
	 * new one, so an older request is never left waiting.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadMessageMulti;

	/**
	 * Output target handed to camera apps, kept in fields because onActivityResult and the encoder
	 * need it after the chooser returns.
	 */
	private Uri mCameraOutputFileUri;
	private String mCameraOutputFileName = null;
	private ImagePickerKitKat mKitKatInterface;

	/**
	 * Sets a child TextView to the localized string for the key; a missing view is skipped.
	 */
	private static void findAndTranslateText(ILocalization localization, View parent, int subViewId, String translationKey) {
		TextView textView = (TextView)parent.findViewById(subViewId);
		if (textView != null) {
			textView.setText(localization.getTranslatedString(translationKey, null, null));
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String targetUri = null;
		Intent intent = getIntent();
		if(intent != null) {
			targetUri = intent.getStringExtra(KEY_TARGET_URI);
		}
		if(TextUtils.isEmpty(targetUri)) {
			// We must have a target URI supplied as extra to work against.
			finish();
		}
		Display.setActivityOrientation(this);
		setContentView(R.layout.activity_staff_only);
		mViewLoading = findViewById(R.id.staff_loading);
		mViewRetry = findViewById(R.id.staff_retry);
		mViewWeb = (WebView) findViewById(R.id.staff_web_view);

		// The loading and retry views each carry their own close button, so both are wired and
		// aligned for the layout direction.
		configureCloseButton(mViewLoading);

		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		findAndTranslateText(localization, mViewLoading, R.id.loading_title, "{$IndicatorLoading}");

		configureCloseButton(mViewRetry);
		findAndTranslateText(localization, mViewRetry, R.id.title, "{$DialogCaptionNetworkUnavailable}");
		findAndTranslateText(localization, mViewRetry, R.id.description, "{$DialogCaptionNetworkUnavailableDescription}");
		findAndTranslateText(localization, mViewRetry, R.id.reload_btn, "{$ButtonRetry}");
		View retryBtn = mViewRetry.findViewById(R.id.reload_btn);
		if(retryBtn != null) {
			retryBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cleared before reloading so a successful reload can reach STATE_WEB in
					// onPageFinished.
					mIsError = false;
					setState(STATE_LOADING);
					mViewWeb.reload();
				}
			});
		}

		mViewWeb.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Only a failure of the current page URL shows the retry view; other failing URLs
				// leave the state unchanged.
				if (view.getUrl().equalsIgnoreCase(failingUrl)) {
					setState(STATE_RETRY);
					mIsError = true;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished also fires after an error, so the flag stops it from replacing
				// the retry view with the page.
				if (!mIsError) {
					setState(STATE_WEB);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean shouldOverride;
				// Only the exact close URL is handled here; every other URL keeps the default
				// WebView handling.
				if (url != null && url.equalsIgnoreCase(BROWSER_ACTIONS_CLOSE)) {
					close();
					shouldOverride = false;
				} else {
					shouldOverride = super.shouldOverrideUrlLoading(view, url);
				}

				return shouldOverride;
			}
		});

		mViewWeb.setWebChromeClient(new WebChromeClient() {

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
				openFileChooser(uploadMsg, AcceptType);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
				releasePreviousListeners();
				mUploadMessage = uploadMsg;
				pickFile(AcceptType);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, null);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				releasePreviousListeners();
				mUploadMessageMulti = filePathCallback;
				pickFile(null);
				return true;
			}

			private void releasePreviousListeners() {
				// Answering an outstanding callback with null cancels it for the page before the
				// new request replaces it.
				if(mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
				if(mUploadMessageMulti != null) {
					mUploadMessageMulti.onReceiveValue(null);
					mUploadMessageMulti = null;
				}
			}
		});

		WebSettings settings = mViewWeb.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(true);
		settings.setPluginState(WebSettings.PluginState.ON);

		// The loading view stays until onPageFinished or onReceivedError changes it.
		setState(STATE_LOADING);

		LayoutApplier.getInstance().applyColors(findViewById(R.id.root));

		// createInstance must run before the getInstance calls in onResume and onPause; those
		// calls fail without it.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieSyncManager.startSync();
		cookieSyncManager.sync();

		// The bridge is added only when the API level is exactly 19, exposed to page scripts as
		// jsInterface.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			mKitKatInterface = new ImagePickerKitKat();
			mViewWeb.addJavascriptInterface(mKitKatInterface,"jsInterface");
		}

		Utils.Log.i(TAG, "Loading staff entrance url: " + targetUri);
		mViewWeb.loadUrl(targetUri);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back walks the WebView history first; only at its start does the activity handle back
		// normally.
		if(keyCode == KeyEvent.KEYCODE_BACK && mViewWeb.canGoBack()) {
			mViewWeb.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void pickFile(String acceptType){
		if(Utils.Strings.isBlankString(acceptType)) {
			acceptType = MIME_TYPE_IMAGE;
		}
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType(acceptType);

		// Create the chooser Intent
		Intent chooserIntent = Intent.createChooser(i, "Select Source");
		if (MIME_TYPE_IMAGE.equalsIgnoreCase(acceptType)) {
			// Create the camera Intent
			// 1. filename
			File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
			root.mkdirs();
			// The timestamped name gives each image pick a new file, so an earlier capture is not
			// overwritten.
			String fname = "img_"+ System.currentTimeMillis() +".png";
			File sdImageMainDirectory = new File(root, fname);
			mCameraOutputFileName = sdImageMainDirectory.getAbsolutePath();
			mCameraOutputFileUri = Uri.fromFile(sdImageMainDirectory);

			List<Intent> cameraIntents = new ArrayList<Intent>();
			final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
			// One explicit capture intent per installed camera activity, each given the same
			// output URI and offered beside the content pickers.
			for (ResolveInfo res : listCam)
			{
				final String packageName = res.activityInfo.packageName;
				final Intent intent = new Intent(captureIntent);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				intent.setPackage(packageName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraOutputFileUri);
				cameraIntents.add(intent);
			}

			// Add the camera options.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
		}

		startActivityForResult(chooserIntent, RESULTCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(RESULTCODE == requestCode) {
			Uri selectedImageUri = null;
			if (Activity.RESULT_OK == resultCode) {
				// Camera apps writing to EXTRA_OUTPUT may return no data URI, so a missing intent
				// or URI counts as a camera result; otherwise the action decides. For example,
				// null data gives the camera file, while a content URI with no action gives that
				// URI.
				boolean isCamera = (data == null || data.getData() == null)
						? true :
							data.getAction() == null ? false : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);

						if(isCamera){
							selectedImageUri = mCameraOutputFileUri;
						}
						else{
							selectedImageUri = data.getData();
						}
			}
			// A cancelled result leaves selectedImageUri null, and that null is passed on so the
			// page learns the pick was cancelled.
			if(null != mUploadMessage) {
				mUploadMessage.onReceiveValue(selectedImageUri);
				mUploadMessage = null;
			}
			if(null != mUploadMessageMulti) {
				// The multi callback gets a one-element array or null, never an empty array.
				Uri[] selectedImageUris = null;
				if(null != selectedImageUri) {
					selectedImageUris = new Uri[] {selectedImageUri};
				}
				mUploadMessageMulti.onReceiveValue(selectedImageUris);
				mUploadMessageMulti = null;
			}
			else if(selectedImageUri != null && mKitKatInterface != null) {
				mKitKatInterface.analyzeImage(selectedImageUri);
			}
		}
	}

	private void configureCloseButton(View container) {
		if(container != null) {
			View close = container.findViewById(R.id.close);
			if(close != null) {
				close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						close();
					}
				});
				// The cast requires the close button to sit in a RelativeLayout. Fresh params are
				// built so the opposite edge rule can be dropped.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)close.getLayoutParams();
				int[] rules = params.getRules();
				RelativeLayout.LayoutParams temp;
				// Right-to-left pins the button to the left edge, otherwise the right. The
				// opposite alignment is excluded so the two rules never conflict.
				if(Injector.getInstance().inject(IAppData.class).isRtl()) {
					temp = copyAllRulesBut(rules, RelativeLayout.ALIGN_PARENT_RIGHT);
					temp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else {
					temp = copyAllRulesBut(rules, RelativeLayout.ALIGN_PARENT_LEFT);
					temp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				// Margins are copied because the new params start with none.
				temp.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
				close.setLayoutParams(temp);
			}
		}
	}

	/**
	 * Index i of getRules() is the rule verb i, and 0 means unset. Every set rule except
	 * excludeRules is copied into new wrap_content params, including subject-less rules that hold
	 * TRUE.
	 */
	private RelativeLayout.LayoutParams copyAllRulesBut(int[] rules, int excludeRules) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		for(int verb = 0; verb < rules.length; verb++) {
			if(verb != excludeRules && rules[verb] != 0) {
				params.addRule(verb, rules[verb]);
			}
		}
		return params;
	}

	private void close() {
		finish();
	}

	/**
	 * An unknown state changes no visibility.
	 */
	private void setState(int state) {
		Utils.Log.i(TAG, "setState: " + state);
		switch(state) {
		case STATE_LOADING:
			mViewLoading.setVisibility(View.VISIBLE);
			mViewRetry.setVisibility(View.INVISIBLE);
			mViewWeb.setVisibility(View.INVISIBLE);
			break;
		case STATE_RETRY:
			mViewLoading.setVisibility(View.INVISIBLE);
			mViewRetry.setVisibility(View.VISIBLE);
			mViewWeb.setVisibility(View.INVISIBLE);
			break;
		case STATE_WEB:
			mViewLoading.setVisibility(View.INVISIBLE);
			mViewRetry.setVisibility(View.INVISIBLE);
			mViewWeb.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		cookieSyncManager.startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cookies are flushed before syncing stops so the session survives while paused.
		CookieSyncManager.getInstance().sync();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		// The WebView is released before super.onDestroy; the analytics event is sent on every
		// destroy.
		mViewWeb.freeMemory();
		mViewWeb.destroy();
		super.onDestroy();

		Utils.Usages.sendAnalytics("infopage.staff.back_click", "infopage.staff", null, false);
	}

	/**
	 * Bridge flow: fileChooser starts pickFile, onActivityResult calls analyzeImage, FileEncoding
	 * produces the Base64 string, and onPostExecute stores it and calls kitkatImageSelected() so
	 * the page can call read() until it returns null.
	 */
	private class ImagePickerKitKat {

		private final int BUFFER_SIZE = 2048;
		private int mPosition;
		private FileEncoding encoder = null;
		private String encodedImage;

		@JavascriptInterface
		public void fileChooser(String acceptType) {
			// Resets the read position and cancels any encoding still running before a new pick.
			encodedImage = null;
			mPosition = 0;
			if(encoder != null) {
				encoder.cancel(true);
				encoder = null;
			}

			pickFile(acceptType);
			
		}

		@JavascriptInterface
		public void analyzeImage(Uri filePath) {
			startAsyncTaskInParallel(new FileEncoding(StaffOnlyActivity.this), filePath);
		}


		/**
		 * The encoder field marks the current task, which onPostExecute checks.
		 * THREAD_POOL_EXECUTOR runs it beside other AsyncTasks instead of queuing it serially.
		 */
		private void startAsyncTaskInParallel(FileEncoding task, Uri fileUri) {
			encoder = task;
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUri); 
		}

		@JavascriptInterface
		public String read() {
			try {
				if (encodedImage != null && mPosition < encodedImage.length()) {
					int start = mPosition;
					if (start + BUFFER_SIZE >= encodedImage.length()) {
						Utils.Log.i(TAG, "Finished to write buffered image");
						mPosition = encodedImage.length();

						return encodedImage.substring(start);
					}
					if (mPosition == 0) {
						Utils.Log.i(TAG,"Starting to write buffered image");
					}
					mPosition = start + BUFFER_SIZE;
					return encodedImage.substring(start, mPosition);
				}
			} catch (Exception e) {}

			return null;
		}

		private class FileEncoding extends AsyncTask<Uri, Void, String> {
			private ContentResolver mResolver;

			public FileEncoding(Context context) {
				mResolver = context.getContentResolver();
			}

			/**
			 * Buffers the whole stream in memory 1024 bytes at a time; the stream is not closed
			 * here.
			 */
			public byte[] readBytes(InputStream inputStream) throws IOException {
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				while (true) {
					int len = inputStream.read(buffer);
					if (len == -1) {
						break;
					}
					byteBuffer.write(buffer, 0, len);
				}
				return byteBuffer.toByteArray();
			}

			@Override
			protected String doInBackground(Uri... params) {
				// The EXIF source depends on the URI: the saved path for the camera file, or the
				// resolved file path otherwise. A URI with no file path is encoded raw, without
				// rotation.
				if (params != null && params.length > 0 && params[0] != null) {
					try {
						Utils.Log.i(TAG, "delivering image by encoding to base 64");
						Uri imageUri = params[0];
						ExifInterface exif;
						if (imageUri.equals(mCameraOutputFileUri)) {
							Utils.Log.i(TAG, "Image from camera - fixing orientation");
							exif = new ExifInterface(mCameraOutputFileName);
						} else {
							String filePath = FileUtils.getPath(StaffOnlyActivity.this, imageUri);
							if (filePath == null) {
								return Base64.encodeToString(readBytes(mResolver.openInputStream(imageUri)), Base64.DEFAULT);
							}
							exif = new ExifInterface(filePath);
						}
						Utils.Log.d("EXIF value", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
						byte[] byteArrayImage = rotateImageIfNeeded(imageUri, exif);
						if (byteArrayImage == null) {
							InputStream stream = mResolver.openInputStream(imageUri);
							byteArrayImage = readBytes(stream);
						}
						if (byteArrayImage != null) {
							return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
						}
					} catch (IOException e) {
						Utils.Log.i(TAG,"Error while trying to encode image: ", e);
					} finally {
						Utils.Log.i(TAG,"Finished delivering image by encoding to base 64");
					}
				}

				return null;
			}

			/**
			 * For a 90, 180 or 270 degree EXIF orientation the image is decoded, rotated and
			 * re-encoded as PNG; otherwise the original bytes are returned unchanged. After each
			 * OutOfMemoryError the sample size doubles (1, 2, 4 and so on, halving width and
			 * height each time) and decoding is retried until it succeeds.
			 */
			private byte[] rotateImageIfNeeded(Uri imageUri, ExifInterface exif) throws IOException {
				byte[] byteArrayImage = null;
				if (isRotationNeeded(exif)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					while (byteArrayImage == null) {
						try {
							Utils.Log.i(TAG, "Trying to fix orientation with sampling: " + options.inSampleSize);
							Bitmap realImage = BitmapFactory.decodeStream(mResolver.openInputStream(imageUri),
									null, options);
							realImage = Utils.Images.rotateImageIfNeeded(exif, realImage);
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							realImage.compress(Bitmap.CompressFormat.PNG, 100, outStream);
							byteArrayImage = outStream.toByteArray();
						}catch(OutOfMemoryError error) {
							Utils.Log.e(TAG,"not enough memory to rotate the image: ", error);
							options.inSampleSize *= 2;
						}
					}
				} else {
					InputStream stream = mResolver.openInputStream(imageUri);
					byteArrayImage = readBytes(stream);
				}
				return byteArrayImage;
			}

			private boolean isRotationNeeded(ExifInterface exif) {
				// A missing tag counts as normal, and flipped or transposed orientations are not
				// rotated.
				int exifOrientationAttribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				return (exifOrientationAttribute == ExifInterface.ORIENTATION_ROTATE_90
						|| exifOrientationAttribute == ExifInterface.ORIENTATION_ROTATE_180
						|| exifOrientationAttribute == ExifInterface.ORIENTATION_ROTATE_270);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The result is stored only while encoder is non-null. The page is notified only
				// for a non-null string, which read() serves from the position fileChooser reset.
				if(encoder != null) {
					Utils.Log.i(TAG, "Finish encoding image ");
					encoder = null;
					encodedImage = result;
					if (result != null) {
						mViewWeb.loadUrl("javascript:kitkatImageSelected();");
					}
				}
			}
		}

	}

}
