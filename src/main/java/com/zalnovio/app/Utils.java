/*
 * Static helpers shared across the app, grouped into nested classes: display and bitmap work,
 * share buttons and share intents, string and translation helpers, colour conversion, "time ago"
 * and calendar text, analytics records, URL routing, gated logging and image sampling. Utils.init
 * must run before most of them, because it fills the shared display metrics, the version-tagged
 * log prefix, the log switch, the placeholder and play-icon bitmaps and the cached device id. The
 * UI density helpers and getIconUrl read those metrics and throw a NullPointerException if init
 * has not run. Translation, analytics and app data come from Injector at each call rather than
 * being held here. Share buttons, WebView link taps and share intents lead into
 * Social.parseShareData, Navigation.openInternalBrowser and Usages, so a change in one of those
 * affects every screen using the helpers.
 */
package com.zalnovio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.data.initialization.DeveloperModeSettings;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.appx.analytics.IAnalyticsManager;
import com.zalnovio.appx.analytics.Properties;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Utils {

	/**
	 * Set only by init and read by scaleFromDensity, scaleBitmapDensity, getScreenDensity and
	 * convertDpToPx; it stays null until init runs.
	 */
	private static DisplayMetrics mDisplayMetrics;
	/**
	 * Holds the string passed to setApplicationVersion; null until that is first called.
	 */
	private static String APP_VERSION_CODE = null;
	/**
	 * These four placements are row indexes into DEVICE_CODE through getIconCode. The table has
	 * four rows, so any value of 4 or more throws ArrayIndexOutOfBoundsException. The fields are
	 * public and not final, so a reassignment anywhere changes every later icon URL.
	 */
	public static int TAB_PLACEMENT = 0;
	public static int GRID_PLACEMENT = 1;
	public static int LIST_PLACEMENT = 2;
	public static int ABOUT_US_PLACEMENT = 3;

	public static final String SOCIAL_BTN_REPLACE = "%socialBtnReplace%";
	public static final String ITEM_TYPE_REPLACE = "%itemTypeReplace%";
	public static final String CONT_TYPE_REPLACE = "%contTypeReplace%";

	/**
	 * Rows are picked by placement and columns by the density bucket (0 to 3) from
	 * getScreenDensity; the chosen entry is appended as the sizeId query value. For example,
	 * GRID_PLACEMENT (1) on an xhigh screen (bucket 2) yields 8.
	 */
	private static final int[][] DEVICE_CODE = { { 1, 4, 7, 14 },
			{ 2, 5, 8, 15 }, { 3, 6, 9, 15 }, { 12, 11, 16, 8 } };

	/**
	 * -1 means the bucket has not been computed yet. After the first getScreenDensity call the
	 * value is cached for the life of the process and never reset, even if init later runs with
	 * other metrics.
	 */
	private static int mScreenDensity = -1;

	/**
	 * Filled from preferences by setDeviceID during init; a later change to the stored preference
	 * is not seen here until init runs again.
	 */
	private static String mDeviceID = null;

	/**
	 * Call once, early, with any Context. Metrics come first because later helpers depend on them.
	 * setApplicationVersion also rewrites the log tag. The three drawable casts expect bitmap
	 * resources; any other drawable type throws ClassCastException.
	 */
	public static void init(Context context) {
		Resources res = context.getResources();
		mDisplayMetrics = res.getDisplayMetrics();
		setApplicationVersion(res.getString(R.string.app_version));

		Log.mIsLogActive = EnvironmentSettings.getInstance().isLoggable();

		DeveloperModeSettings settings = DeveloperModeSettings.getInstance();
		// The developer-mode override is applied after the environment default, so when it is set
		// it always decides whether logging is on.
		if (settings.isLogsEnabledParameterOverridden()) {
			Log.mIsLogActive = settings.isLogsEnabled();
		}

		UI.PLAY_VIDEO_ICON = ((BitmapDrawable) res
				.getDrawable(R.drawable.play_video)).getBitmap();
		UI.PHOTO_PLACEHOLDER_ICON = ((BitmapDrawable) res
				.getDrawable(UI.PHOTO_PLACEHOLDER_ICON_ID)).getBitmap();
		UI.VIDEO_PLACEHOLDER_ICON = ((BitmapDrawable) res
				.getDrawable(UI.VIDEO_PLACEHOLDER_ICON_ID)).getBitmap();

		setDeviceID();
	}

	/**
	 * Reads the device_udid preference; returns null when none has been stored.
	 */
	private static void setDeviceID() {
		mDeviceID = PreferencesWrapper.getStringValue(
				"device_udid", null);
	}

	public static String getDeviceUDID() {
		return mDeviceID;
	}

	/**
	 * Besides storing the version, this rebuilds the log tag as prefix + version + backslash, so
	 * version "1.2" makes every tag start with the prefix followed by "1.2\".
	 */
	public static void setApplicationVersion(String versionCode) {
		APP_VERSION_CODE = versionCode;
		Log.APPLICATION_TAG = Log.APPLICATION_TAG_PREFIX + versionCode + "\\";
	}

	public static String getApplicationVersion() {
		return APP_VERSION_CODE;
	}

	/**
	 * Returns "" unless the brand allows links and has a non-blank name. Otherwise it returns two
	 * newlines, the translated SShareMailPowerByBrand text with the name bound to its brand
	 * parameter, and ": link" when the link is non-blank. For name "Foo" and link "x" the result
	 * is "\n\n" + translation + ": x". parseShareData appends this to every share text.
	 */
	public static String getApplicationBrandText() {
		String ans = "";
		IAppData data = Injector.getInstance().inject(IAppData.class);
		IAppData.IBrand brand = data.getApplicationBrand();
		if (brand.showBrandLinks()) {
			String brandLink = brand.getBrandLink();
			String brandName = brand.getBrandName();
			if (!Strings.isBlankString(brandName)) {

				StringBuilder sb = new StringBuilder();
				HashMap<String, String> translationParamMap = new HashMap<String, String>();
				translationParamMap.put("brand", brandName);
				sb.append("\n\n")
						.append(Injector
								.getInstance()
								.inject(ILocalization.class)
								.getTranslatedString(
										"SShareMailPowerByBrand",
										null, translationParamMap));

				if (!Strings.isBlankString(brandLink)) {
					sb.append(": ").append(brandLink);
				}
				ans = sb.toString();
			}
		}
		return ans;
	}

	/**
	 * Only NameNotFoundException counts as "not installed"; any other exception from the package
	 * manager propagates to the caller.
	 */
	public static boolean isPackageInstalled(String packageName, Context context) {
		boolean installed = true;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	// =================== Utility classes
	// =======================================================

	public static class Keyboard {

		/**
		 * Before Honeycomb it always uses the window's current focus and ignores focusView. Later
		 * versions act only while the input method is accepting text, fall back to the activity's
		 * focus when focusView is null, and do nothing when neither view exists.
		 */
		public static void hideKeyBoard(FragmentActivity activity, View focusView) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				imm.hideSoftInputFromWindow(activity.getWindow()
						.getCurrentFocus().getWindowToken(), 0);
			} else if (imm.isAcceptingText()) {
				if (focusView == null) {
					focusView = activity.getCurrentFocus();
				}
				if (focusView != null) {
					imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
				}
			}
		}
	}

	public static class FileManager {

		/**
		 * Prefers external storage when it is mounted and falls back to the internal cache
		 * otherwise. A failed mkdirs is only logged and the directory is still returned, so
		 * callers can receive a folder that does not exist.
		 */
		private static File getImgTempDirectory(Context context) {
			File cacheFolder = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				cacheFolder = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/Android/data/"
								+ context.getPackageName() + "/cache");
			} else {
				cacheFolder = context.getCacheDir();
			}

			File imgTempFolder = new File(
					cacheFolder.getAbsolutePath() + "/tempImages");

			boolean folderCreated = true;
			if (!imgTempFolder.exists()) {
				folderCreated = imgTempFolder.mkdirs();
			}
			if (!folderCreated) {
				Log.i("FileManager", "CacheFolder did not create");
			}
			return imgTempFolder;
		}

		/**
		 * Returns a path only; no file is created. The name is the current millisecond count plus
		 * ".jpg", so two calls within the same millisecond return the same path.
		 */
		public static String createTempImgFile(Context context) {
			File storagePath = getImgTempDirectory(context);
			File myImage = new File(storagePath, Long.toString(System
					.currentTimeMillis()) + ".jpg");

			return myImage.getAbsolutePath();
		}

		/**
		 * The prefix, or "file_" when the prefix is null, followed by the epoch milliseconds with
		 * no extension. For example, null at 1700000000000 gives "file_1700000000000".
		 */
		public static String getUniqueImageFilename(String prefix) {

			String filename = "file_";
			if (prefix != null) {
				filename = prefix;
			}

			return filename + new Date().getTime();
		}

		/**
		 * Builds the path by joining the cache directory string, a backslash and the name.
		 * getObjectFromFile and deleteObjectFile build it the same way, so any change to it must
		 * be made in all three. Every exception is logged and swallowed, so callers cannot tell
		 * whether the write succeeded.
		 */
		public static void saveObjectToFile(String fileName,
				Serializable object, Context context) {
			try {
				Log.d("Utils.Files", "saveObjectToFile filename = "
						+ fileName);

				FileOutputStream fout = new FileOutputStream(
						context.getCacheDir() + "\\" + fileName);
				ObjectOutputStream oos = new ObjectOutputStream(fout);
				oos.writeObject(object);
				oos.close();
			} catch (Exception e) {
				Log.d("Utils.Files", "saveObjectToFile", e);
			}
		}

		/**
		 * Returns null when the file is absent or when opening, deserializing or casting fails,
		 * for example after the stored class has changed shape. The caller has to cast the result
		 * to the expected type.
		 */
		public static Serializable getObjectFromFile(String fileName,
				Context context) {
			Serializable object = null;
			ObjectInputStream oin = null;
			try {
				Log.d("Utils.Files", "getObjectFromFile filename = "
						+ fileName);

				String filepath = context.getCacheDir() + "\\" + fileName;

				if (new File(filepath).exists()) {
					FileInputStream fin = new FileInputStream(filepath);
					oin = new ObjectInputStream(fin);

					object = (Serializable) oin.readObject();
				}
			} catch (Exception e) {
				Log.d("Utils.Files", "getObjectFromFile", e);
			} finally {
				// The stream is closed in finally so a failed readObject does not leave the file
				// handle open.
				if (oin != null) {
					try {
						oin.close();
					} catch (IOException e) {
						Log.d("Utils.Files", "getObjectFromFile", e);
					}
				}
			}
			return object;
		}

		/**
		 * The boolean from delete is ignored, so a missing file and a failed delete look the same
		 * to the caller.
		 */
		public static void deleteObjectFile(String fileName, Context context) {
			try {
				Log.d("Utils.Files", "deleteObjectFile filename = "
						+ fileName);

				File file = new File(context.getCacheDir() + "\\" + fileName);
				file.delete();
			} catch (Exception e) {
				Log.d("Utils.Files", "deleteObjectFile", e);
			}
		}
	}

	public static class UI {
		/**
		 * Placeholder resource ids are public and mutable, but init decodes the bitmaps from them
		 * only once, so a change made after init has no effect on the two bitmaps below.
		 */
		public static int PHOTO_PLACEHOLDER_ICON_ID = R.drawable.photo_placeholder;
		public static int VIDEO_PLACEHOLDER_ICON_ID = R.drawable.video_placeholder;
		public static Bitmap PHOTO_PLACEHOLDER_ICON;
		public static Bitmap VIDEO_PLACEHOLDER_ICON;
		/**
		 * Decoded by init and drawn over video thumbnails by getBitmap; it is null until init
		 * runs.
		 */
		private static Bitmap PLAY_VIDEO_ICON;

		/**
		 * Used as the fade length in fadeInAmination.
		 */
		private static final int SHORT_DURATION = 1000; // 1 second
		public static final int DENSITY_XHIGH = 320;
		public static final int DENSITY_XXHIGH = 480;

		/**
		 * Fills the caller's Point and metrics, or new ones when they are null, and returns only
		 * the Point. Pass your own DisplayMetrics to read the metrics back. With a null context
		 * nothing is measured and a new Point stays at 0,0.
		 */
		@SuppressLint("NewApi")
		public static Point getScreenDimensions(Context context, Point size,
				DisplayMetrics metrics) {
			if (metrics == null) {
				metrics = new DisplayMetrics();
			}

			if (size == null) {
				size = new Point();
			}

			if (context != null) {
				Display display = ((WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				display.getMetrics(metrics);
				// Display.getSize is used from this API level on; older devices fall back to the
				// deprecated getWidth and getHeight.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					display.getSize(size);
				} else {
					size.x = display.getWidth();
					size.y = display.getHeight();
				}
			}

			return size;
		}

		public static String getIconUrl(int placement, String url) {
			String newUrl = null;
			int code = getIconCode(placement);

			if (code >= 0 && url != null) {
				newUrl = url;
				// The test is "> 0", so a '?' at index 0 is treated as if no query existed and
				// another '?' is added.
				if (url.indexOf('?') > 0) {
					newUrl = newUrl + "&sizeId=";
				} else {
					newUrl = newUrl + "?sizeId=";
				}
				newUrl = newUrl + code;
			} else {
				newUrl = url;
			}

			return newUrl;
		}

		/**
		 * A negative placement yields -1, which makes getIconUrl skip the parameter; otherwise the
		 * value is read from DEVICE_CODE at the placement row and the density column.
		 */
		private static int getIconCode(int placement) {
			int code = -1;

			if (placement >= 0) {
				code = DEVICE_CODE[placement][getScreenDensity()];
			}

			return code;
		}

		/**
		 * scaledDensity includes the user's font-size setting, and adding 0.5 before the int cast
		 * rounds to nearest: 7 units at 1.5 gives 10.5 + 0.5 = 11.
		 */
		public static int scaleFromDensity(int size) {
			return (int) (size * mDisplayMetrics.scaledDensity + 0.5f);
		}

		/**
		 * Scales both sides by scaledDensity with filtering, so a 100x50 bitmap at 2.0 becomes
		 * 200x100.
		 */
		public static Bitmap scaleBitmapDensity(Bitmap bitmapOrg) {

			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			float scaleWidth = mDisplayMetrics.scaledDensity;
			float scaleHeight = mDisplayMetrics.scaledDensity;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
					height, matrix, true);

			return resizedBitmap;
		}

		/**
		 * Maps the screen dpi to a column of DEVICE_CODE. Exact high gives 1; tv or xhigh gives 2;
		 * xxhigh gives 3. Any other value falls to the default, where above 480 gives 3, above 320
		 * gives 2 and anything else gives 0. So 400 dpi gives 2, 560 gives 3 and 280 gives 0.
		 */
		private static int getScreenDensity() {
			if (mScreenDensity > -1) {
				return mScreenDensity;
			}

			switch (mDisplayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				mScreenDensity = 1;
				break;
			case DisplayMetrics.DENSITY_TV:
			case DisplayMetrics.DENSITY_XHIGH:
				mScreenDensity = 2;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				mScreenDensity = 3;
				break;
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
			default:
				mScreenDensity = 0;
				if (mDisplayMetrics.densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
					mScreenDensity = 3;
				} else if (mDisplayMetrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
					mScreenDensity = 2;
				}
				break;
			}

			return mScreenDensity;
		}

		/**
		 * Uses density rather than scaledDensity, so font scaling does not apply, and the result
		 * is truncated: 10 dp at 1.5 gives 15.
		 */
		public static int convertDpToPx(float dp) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dp, mDisplayMetrics);
		}

		/**
		 * Draws in place on a mutable bitmap; an immutable one is copied first. Centering uses
		 * integer division, so a 101-pixel-wide frame with a 20-pixel icon puts the icon at x = 50
		 * - 10 = 40.
		 */
		private static Bitmap drawPlayOnBitmap(Bitmap bm, Bitmap playBitmap) {

			Canvas canvas;
			Bitmap bitmapWithPlay = bm;
			if (bm.isMutable()) {
				canvas = new Canvas(bm);
			} else {
				bitmapWithPlay = bm.copy(bm.getConfig(), true);
				canvas = new Canvas(bitmapWithPlay);
			}
			canvas.drawBitmap(playBitmap, bm.getWidth() / 2
					- playBitmap.getWidth() / 2, bm.getHeight() / 2
					- playBitmap.getHeight() / 2, null);
			return bitmapWithPlay;
		}

		/**
		 * Paints an opaque rounded rectangle as a mask and then draws the source with SRC_IN, so
		 * source pixels survive only inside the mask. The mask's RGB value never shows; only its
		 * alpha matters. The output is always ARGB_8888 so the cut corners can be transparent.
		 */
		public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPxNum) {
	          Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	                          bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	          Canvas canvas = new Canvas(output);

	          final int color = 0xff424242;
	          final Paint paint = new Paint();
	          final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	          final RectF rectF = new RectF(rect);
	          final float roundPx = roundPxNum;

	          paint.setAntiAlias(true);
	          canvas.drawARGB(0, 0, 0, 0);
	          paint.setColor(color);
	          canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	          canvas.drawBitmap(bitmap, rect, rect, paint);

	          return output;
	  }
		
		
		/**
		 * First scales to the given width keeping the aspect ratio, then shrinks both sides if the
		 * height exceeds maxHeight. For a 400x300 source with width 200 and maxHeight 100: height
		 * becomes 150, the ratio 100/150 is about 0.667, so the result is about 133x100. With
		 * isVideo the play icon from init is drawn on the centre.
		 */
		public static Bitmap getBitmap(Bitmap bitmap, float width,
				float maxHeight, boolean isVideo) {

			float desiredWidth;
			desiredWidth = width;
			float ratio = desiredWidth / bitmap.getWidth();
			float desiredHeight = bitmap.getHeight() * ratio;

			ratio = maxHeight / desiredHeight;
			if (ratio < 1) {
				desiredHeight = maxHeight;
				desiredWidth = desiredWidth * ratio;
			}

			Bitmap finalBitmap = Bitmap.createScaledBitmap(bitmap,
					(int) desiredWidth, (int) desiredHeight, false);

			if (isVideo) {
				finalBitmap = drawPlayOnBitmap(finalBitmap, PLAY_VIDEO_ICON);
			}

			return finalBitmap;
		}

		/**
		 * Passes null text, URL and analytics values, so the button is hidden only when socialInfo
		 * is null and clicks send no analytics event.
		 */
		public static void addShareButton(final SocialInfo socialInfo,
				AQuery container, final FragmentActivity fragmentActivity,
				final JSONObject translationOverride, final String itemId) {
			addShareButton(socialInfo, container, fragmentActivity,
					translationOverride, null, null, itemId, null, null);
		}

		/**
		 * Uses the app-level SocialInfo from generateShareInfo, which is never null, so on this
		 * path the button is always shown.
		 */
		public static void addShareButton(View container,
				final FragmentActivity fragmentActivity,
				final JSONObject translationOverride, final String overrideText,
				final String shareUrl, final String itemId,
				final String analyticsEvent, final String analyticsProperty) {
			addShareButton(generateShareInfo(), container, fragmentActivity,
					translationOverride, overrideText, shareUrl, itemId,
					analyticsEvent, analyticsProperty);
		}

		/**
		 * Hides the container when there is neither social data nor a URL. Otherwise it sets the
		 * label, using the translated default when overrideText is null, and wires the click to
		 * openShareIntent followed by sendAnalytics, which does nothing when the event or property
		 * is null.
		 */
		public static void addShareButton(final SocialInfo socialInfo,
				AQuery container, final FragmentActivity fragmentActivity,
				final JSONObject translationOverride, final String overrideText,
				final String shareUrl, final String itemId,
				final String analyticsEvent, final String analyticsProperty) {

			AQuery shareButtonContainer = container.id(R.id.share_button_container);

			if (socialInfo == null && shareUrl == null) {
				shareButtonContainer.gone();
			} else {
				String buttonText = overrideText;
				if (overrideText == null) {
					buttonText = Injector
							.getInstance()
							.inject(ILocalization.class)
							.getTranslatedString(
							        "{$HtmlTextShareButtonText}",
									translationOverride, null);
				}
				((AQuery) shareButtonContainer.id(R.id.share_button_text))
						.text(buttonText);
				shareButtonContainer.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openShareIntent(socialInfo, shareUrl, fragmentActivity,
								translationOverride, itemId);
						Usages.sendAnalytics(analyticsEvent, analyticsProperty,
								null, false);
					}
				});
			}

		}

		/**
		 * Same rules as the AQuery overload, but it looks the views up with findViewById under
		 * root.
		 */
		public static void addShareButton(final SocialInfo socialInfo,
				final View root, final FragmentActivity fragmentActivity,
				final JSONObject translationOverride, final String overrideText,
				final String shareUrl, final String itemId,
				final String analyticsEvent, final String analyticsProperty) {

			final View shareButtonContainer = root
					.findViewById(R.id.share_button_container);
			if (socialInfo == null && shareUrl == null) {
				shareButtonContainer.setVisibility(View.GONE);
			} else {
				String buttonText = overrideText;
				if (overrideText == null) {
					buttonText = Injector
							.getInstance()
							.inject(ILocalization.class)
							.getTranslatedString(
									"{$HtmlTextShareButtonText}",
									translationOverride, null);
				}
				TextView shareTextView = (TextView) shareButtonContainer
						.findViewById(R.id.share_button_text);
				shareTextView.setText(buttonText);

				shareButtonContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openShareIntent(socialInfo, shareUrl,
								fragmentActivity, translationOverride, itemId);
						Usages.sendAnalytics(analyticsEvent, analyticsProperty,
								null, false);
					}
				});
			}
		}

		/**
		 * Builds the app-wide share data from the app label and link. The email body is the short
		 * description with HTML removed, then the URL, then the translated SShareMailApplinkSimple
		 * line. Because the URL was set from appLink, a non-blank link appears both as the raw URL
		 * and inside the translated line.
		 */
		public static SocialInfo generateShareInfo() {
			IAppData data = Injector.getInstance().inject(IAppData.class);
			String appName = data.getApplicationLabel();

			HashMap<String, String> translationParamMap = new HashMap<String, String>();
			translationParamMap.put("appName", appName);

			String appLink = data.getApplicationLink();
			SocialInfo info = new SocialInfo();
			info.setUrl(appLink);
			info.setTitle(Injector
					.getInstance()
					.inject(ILocalization.class)
					.getTranslatedString("{$SShareAppMailSubject}",
							null, null));
			info.setShortDesc(Injector
					.getInstance()
					.inject(ILocalization.class)
					.getTranslatedString("{$SShareAppMailBody}", null,
							translationParamMap));

			info.setTwitterTitle(Injector
					.getInstance()
					.inject(ILocalization.class)
					.getTranslatedString("{$SShareApp}", null,
							translationParamMap));

			StringBuilder sb = new StringBuilder(Strings.stripHTMLTags(info
					.getShortDesc()));
			if (!Strings.isBlankString(info.getUrl())) {
				sb.append("\n\n").append(info.getUrl());
			}
			if (!Strings.isBlankString(appLink)) {
				// The parameter map is cleared so the applink translation receives only appLink
				// and not appName.
				translationParamMap.clear();
				translationParamMap.put("appLink", appLink);
				sb.append("\n\n")
						.append(Injector
								.getInstance()
								.inject(ILocalization.class)
								.getTranslatedString(
										"{$SShareMailApplinkSimple}",
										null, translationParamMap));
			}
			info.setEmailBody(sb.toString());

			return info;
		}

		/**
		 * Records the analytics entry before anything is launched. With null socialInfo it opens
		 * shareUrl through ACTION_VIEW; otherwise it uses the chooser from parseShareData.
		 * startActivity is not guarded, so a null or unresolvable intent throws here.
		 */
		public static void openShareIntent(SocialInfo socialInfo,
				String shareUrl, FragmentActivity fragmentActivity,
				JSONObject overrideTranslation, String itemId) {
			IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
			analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
					.category(1)
					.action(5)
					.socialProviderType(0)
					.itemId(itemId).build());

			Intent shareIntent = null;
			if (socialInfo == null) {
				shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
			} else {
				shareIntent = Social.parseShareData(fragmentActivity,
						socialInfo,
						overrideTranslation);
			}
			fragmentActivity.startActivity(shareIntent);
		}

		/**
		 * Call before the fragment operations are added, because custom animations apply only to
		 * operations added after them. Navigation types 2 and 5 slide, mirrored when the app is
		 * right-to-left; type 3 fades; any other type keeps the default animations.
		 */
		public static void setTransactionAnimByNav(FragmentTransaction fTrans) {

			INavigationProvider navProvider = Injector.getInstance().inject(
					INavigationProvider.class);
			switch (navProvider.getNavigationType()) {
			case 2:
			case 5:
				if (Injector.getInstance().inject(IAppData.class).isRtl()) {
					fTrans.setCustomAnimations(R.anim.slide_in_left,
							R.anim.slide_out_right, R.anim.slide_in_right,
							R.anim.slide_out_left);
				} else {
					fTrans.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left, R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
				break;
			case 3:
				fTrans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
						R.anim.fade_in, R.anim.fade_out);
				break;
			}

		}

		/**
		 * Returns a gradient that runs from the colour to fully transparent, starting at the right
		 * edge when RTL. A colour of 0 returns null, so fully transparent black means "no
		 * divider".
		 */
		public static Drawable createDrawableForScreenDivider(int dividerColor, boolean isRtl) {
			Drawable divider = null;

			if (dividerColor != 0) {
				divider = new GradientDrawable(isRtl ? GradientDrawable.Orientation.RIGHT_LEFT
						: GradientDrawable.Orientation.LEFT_RIGHT, new int[] { dividerColor,
						0x00000000 });
			}

			return divider;
		}

		/**
		 * Wraps an HTML fragment in a full document with inline text colour, font size, direction
		 * and link colour. Blank html is returned unchanged. When a colour lookup throws, the text
		 * colour is dropped and links fall back to 0000FF.
		 */
		public static String wrapHTMLWithStyle(Resources res, String html,
				boolean isRtl, String textColorTag, String linkColorTag,
				String cssStyle, String bodyStyle, String textSizeResourceId) {
			if (!Strings.isBlankString(html)) {

				if (Strings.isBlankString(textColorTag)) {
					textColorTag = "clr_contTypeA_txt";
				}
				if (Strings.isBlankString(linkColorTag)) {
					linkColorTag = "clr_contTypeA_lnkTxt";
				}

				String linkColor;
				StringBuilder style;
				try {
					linkColor = Color.getRGBColorForTag(linkColorTag);
					style = new StringBuilder("; color: #")
							.append(Color.getRGBColorForTag(textColorTag));
				} catch (Exception er) {
					Log.e("Utils.UI", "Error during color conversion: ", er);
					style = new StringBuilder();
					linkColor = "0000FF";
				}

				// The size string has its last two characters cut off and is parsed as a float, so
				// "18.0sp" becomes 18.0 and is written as "font-size: 18.0px". Any value must
				// therefore end in a two-letter unit.
				if (textSizeResourceId == null) {
					textSizeResourceId = res.getString(R.dimen.text_title_size_1);
				}
				int stringLength = textSizeResourceId.length();
				float dimension = Float.parseFloat(textSizeResourceId.substring(
						0, stringLength - 2));

				// The style builder begins with "; " (or is empty), so it can follow the fixed
				// body declarations directly.
				style.append("; font-size: ").append(dimension).append("px");

				StringBuilder fullHtml = new StringBuilder("<html");
				if (isRtl) {
					fullHtml.append(" dir=rtl");
				}

				String additionalStyle = "";
				if (cssStyle != null) {
					additionalStyle = cssStyle;
				}

				String additionalBodyStyle = "";
				if (bodyStyle != null) {
					additionalBodyStyle = "; " + bodyStyle + " ";
				}

				String head = "<head><style>iframe,div,img{max-width: 100% !important; width:auto; height: auto;} "
						+ additionalStyle + " </style></head>";

				// Every "<a " gets an inline colour prefix, so '<a href="u">' becomes '<a
				// style="color: #0000FF"href="u">' when the fallback colour is in use.
				fullHtml.append(">" + head)
						.append("<body style=\"background-color: rgba(0, 0, 0, 0.00); word-wrap:break-word ")
						.append(style).append(additionalBodyStyle).append("\">")
						.append(html.replaceAll("<a ", "<a style=\"color: #" + linkColor + "\""))
						.append("</body></html>");

				html = fullHtml.toString();
			}
			return html;
		}

		/**
		 * Walks the whole view tree and replaces conTypeFrom with conTypeTo inside every String
		 * tag, so "contTypeA_bg" becomes "contTypeB_bg". Tags of other types and null tags are
		 * left alone.
		 */
		public static void changeContType(View parent, String conTypeFrom,
				String conTypeTo) {
			Object tagObject = parent.getTag();
			if (tagObject != null && tagObject instanceof String) {

				String newTag = ((String) tagObject).replace(conTypeFrom,
						conTypeTo);
				parent.setTag(newTag);
			}

			if (parent instanceof ViewGroup) {
				ViewGroup parentViewGroup = (ViewGroup) parent;
				for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
					changeContType(parentViewGroup.getChildAt(i), conTypeFrom,
							conTypeTo);
				}
			}

			return;
		}

		/**
		 * Applies a MULTIPLY colour filter to both the progress and the indeterminate drawable
		 * when they exist, so the colour tints the existing artwork rather than replacing it; a
		 * null bar is ignored.
		 */
		public static void setProgressBarProgressColor(ProgressBar progressBar,
				int color) {

			if (progressBar != null) {
				Drawable drawable = progressBar.getProgressDrawable();
				if (drawable != null) {
					drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				}

				drawable = progressBar.getIndeterminateDrawable();
				if (drawable != null) {
					drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				}
			}
		}

		/**
		 * Clears cache and history so earlier content does not carry over, routes every non-blank
		 * link tap to openInternalBrowser with the internal browser requested, and lets the
		 * WebView handle blank URLs itself.
		 */
		@SuppressWarnings("deprecation")
		public static void loadHtmlInWebView(final Context activityContext,
				WebView webView, String htmlContent, boolean multiPaneDisplay,
				String cssStyle, String textColorTag, String linkColorTag,
				String bodyStyle, String textSizeResourceId, final String itemId) {

			if (webView != null) {
				webView.setHorizontalScrollBarEnabled(false);
				webView.clearCache(true);
				webView.clearHistory();

				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						boolean handled = true;
						if (url != null && url.trim().length() > 0) {
							Navigation.openInternalBrowser(activityContext, url, true,
									null, itemId);
						} else {
							handled = false;
						}
						return handled;
					}

				});

				WebSettings settings = webView.getSettings();
				settings.setFixedFontFamily("DroidSansHebrew.ttf");
				boolean rtl = Injector.getInstance()
						.inject(IAppData.class).isRtl();
				String htmlWithStyle = wrapHTMLWithStyle(
						activityContext.getResources(), htmlContent, rtl,
						textColorTag, linkColorTag, cssStyle, bodyStyle,
						textSizeResourceId);
				// A null base URL loads the generated document with no origin for relative links.
				webView.loadDataWithBaseURL(null, htmlWithStyle, "text/html",
						"UTF-8", null);

				// A transparent background lets the layout behind show through, matching the rgba
				// body background set in wrapHTMLWithStyle.
				webView.setBackgroundColor(0x00000000);
				// set text size to x1.2 in multi-pane display
				if (multiPaneDisplay) {
					settings.setTextZoom(120);
				}

			}
		}

		/**
		 * Shows the placeholder resource first and cross-fades to the image over 500 ms. Both
		 * branches start the same transition; the scale type changes only when one is given.
		 */
		public static void crossFadeDrawables(int placeHolder, final Drawable image,
				ImageView imageView, ImageView.ScaleType scaleType) {
			@SuppressWarnings("deprecation")
			Drawable[] drawables = new Drawable[2];
			drawables[0] = imageView.getResources().getDrawable(placeHolder);
			drawables[1] = image;

			TransitionDrawable crossfader = new TransitionDrawable(drawables);
			imageView.setImageDrawable(crossfader);

			if (scaleType != null) {
				imageView.setScaleType(scaleType);
				crossfader.startTransition(500);
			} else {
				crossfader.startTransition(500);
			}
		}

		/**
		 * Alpha is set to 0 before the bitmap so it never flashes at full opacity.
		 * setListener(null) clears any listener left on the view's reused property animator by an
		 * earlier animation.
		 */
		public static void fadeInAmination(ImageView imageView,
				Bitmap bitmap) {
			imageView.setAlpha(0f);
			imageView.setImageBitmap(bitmap);
			imageView.animate().alpha(1f).setDuration(SHORT_DURATION)
					.setListener(null);
		}
	}

	public static class Strings {
		@SuppressWarnings("unused")
		public static boolean isBlankString(String text) {
			if (text == null || text.length() == 0) {
				return true;
			}

			int strLen = text.length();
			for (int i = 0; i < strLen; i++) {
				if (!Character.isWhitespace(text.charAt(i))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The default is used only when text is null or empty after trimming. If the default is
		 * also blank the view keeps whatever text it had before.
		 */
		public static void setTextToTextView(String text, TextView view,
				String defaultValue) {
			if (text == null || text.trim().length() <= 0) {
				setTextToTextView(defaultValue, view);
			} else {
				view.setText(text);
			}

		}

		public static void setTextToTextView(String text, TextView view) {
			if (!(text == null || text.trim().length() <= 0)) {
				view.setText(text);
			}
		}

		/**
		 * A blank URL leaves the view untouched; otherwise loading is handed to the shared
		 * ImageLoader.
		 */
		public static void setImageUrlToImageView(String imageUrl, ImageView view) {
			if (!isBlankString(imageUrl)) {
				ImageLoader.getInstance().loadImage(view, imageUrl);
			}
		}

		/**
		 * Skipped for a null view and in the layout editor, where the injector is not available.
		 * It uses the three-argument lookup, so escaped "\n" sequences become real newlines.
		 */
		public static void setTranslatedString(TextView view, String lmsKey,
				JSONObject overrideTranslation) {
			if (view != null && !view.isInEditMode()) {
				view.setText(Strings.getTranslatedText(lmsKey,
						overrideTranslation, null));
			}
		}

		/**
		 * Unlike the three-argument overload, this returns the translation as is, without turning
		 * escaped "\n" into line breaks.
		 */
		public static String getTranslatedText(String lmsKey,
				JSONObject overrideTranslation) {
			return Injector
					.getInstance()
					.inject(ILocalization.class)
					.getTranslatedString(lmsKey, overrideTranslation, null);
		}

		public static String getTranslatedText(String lmsKey,
				JSONObject overrideTranslation,
				HashMap<String, String> translationParams) {
			String translatedString = Injector
					.getInstance()
					.inject(ILocalization.class)
					.getTranslatedString(lmsKey, overrideTranslation,
							translationParams);
			if (translatedString != null) {
				// Turns the two characters backslash and n, as stored in translations, into a real
				// line break.
				translatedString = translatedString.replace("\\n", "\n");
			}
			return translatedString;
		}

		public static void setTranslatedString(TextView view, String lmsKey,
				JSONObject overrideTranslation,
				HashMap<String, String> translationParams) {
			view.setText(getTranslatedText(lmsKey, overrideTranslation,
					translationParams));
		}

		/**
		 * Any exception from the injection or formatting is swallowed, and a blank result leaves
		 * the view unchanged.
		 */
		public static void setFormattedNumberToTextView(TextView view, int number) {
			try {
				ILocalization localization = Injector
						.getInstance().inject(
								ILocalization.class);
				String formattedNumber = localization.formatNumber(number);
				if (!Strings.isBlankString(formattedNumber)) {
					view.setText(formattedNumber);
				}

			} catch (Exception e) {
			}
		}

		private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

		/**
		 * Pattern.matches throws NullPointerException for null input, so callers must pass a
		 * string.
		 */
		public static boolean isValidEmail(String emailText) {
			return Pattern.matches(EMAIL_REGEX, emailText);
		}

		/**
		 * Builds a pattern of "digits" zeros, which pads but never truncates: 7 with 3 digits
		 * gives "007" and 1234 gives "1234".
		 */
		public static String intToString(int num, int digits) {
			char[] zeros = new char[digits];
			Arrays.fill(zeros, '0');
			DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
			return df.format(num);
		}

		/**
		 * Repeatedly takes the first '<' and the next '>' and removes every occurrence of that
		 * exact tag text, then decodes entities through Html.fromHtml. "<b>Hi</b> &amp; bye"
		 * becomes "Hi & bye". The loop stops at the first '<' with no later '>'.
		 */
		public static String stripHTMLTags(String htmlBody) {
			while (true) {

				int start = (htmlBody).indexOf("<");
				if (start >= 0) {
					int end = (htmlBody).indexOf(">", start);
					if (end > 0) {
						htmlBody = htmlBody.replace(htmlBody.substring(start,
								end + 1), "");
					} else {
						break;
					}
				} else {
					break;
				}
				continue;
			}
			return Html.fromHtml(htmlBody).toString();
		}

		/**
		 * Turns newlines into <br/>, parses the HTML into styled text, and deletes the text
		 * covered by ReplacementSpans, such as the image placeholders Html.fromHtml creates for
		 * <img>, so email apps receive formatted text without stray placeholder characters.
		 */
		public static CharSequence getEmailContent(String htmlBody) {
			String temp = htmlBody;
			if (temp != null) {
				temp = temp.replace("\n", "<br/>");
			}
			CharSequence result = Html.fromHtml(temp);
			if (result != null) {
				SpannableStringBuilder removed = new SpannableStringBuilder(
						result);
				ReplacementSpan[] spans = removed.getSpans(0, removed.length(),
						ReplacementSpan.class);
				for (ReplacementSpan span : spans) {
					removed.replace(removed.getSpanStart(span),
							removed.getSpanEnd(span), "");
					removed.removeSpan(span);
				}
				result = removed;
			}
			return result;
		}

		/**
		 * Finds tags by case-insensitive search for "<tag". A tag whose '>' is preceded by '/' is
		 * treated as self-closing; otherwise the cut runs to the end of the next matching closing
		 * tag. removeTag("a<br/>b", "br") finds start 1 and end 6 and returns "ab".
		 */
		public static String removeTag(String source, String tag) {
			String copy = source;
			String startTAg = "<" + tag.toLowerCase();
			String endTag = "</" + tag.toLowerCase() + ">";

			String copyLower = copy.toLowerCase();

			while (true) {
				int start = copyLower.indexOf(startTAg);
				if (start >= 0) {
					int end = copyLower.indexOf(">", start);
					if (copy.charAt(end - 1) == '/') {
						end = end + 1;
					} else {
						end = copyLower.indexOf(endTag, end) + endTag.length();
					}

					String tempStr = copy.substring(0, start);
					if (end > start && end < copy.length()) {
						tempStr += copy.substring(end);
					}
					copy = tempStr;
					copyLower = copy.toLowerCase();
				} else {
					break;
				}
			}

			return copy;
		}
		
		/**
		 * Strips every brace and dollar sign, so "{$Foo}" becomes "Foo"; null is returned as null.
		 */
		public static String getLMSKeyName(String lmsKey) {
			return lmsKey != null ? lmsKey.replace("{", "").replace("}", "").replace("$", "") : lmsKey;
		}
		
		/**
		 * An empty list gives "" and a null item is written as "null".
		 */
		public static String join(List<String> list, String conjunction) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String item : list) {
				if (first)
				    first = false;
				else
					sb.append(conjunction);
				sb.append(item);
			}
			return sb.toString();
		}
		
		/**
		 * Reads the bytes reported by available() and decodes them as UTF-8; an IOException is
		 * logged and null is returned.
		 */
		public static String loadStringFromFile(File file) {
			String content = null;
			try {
				FileInputStream is = new FileInputStream(file.getAbsolutePath());
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				content = new String(buffer, "UTF-8");
			} catch (IOException e) {
				Log.e("com.zalnovio.app.Utils.Logs", e.getMessage());
			}
			return content;
		}
	}

	public static class Social {
		/**
		 * Package names that answer a mailto ACTION_SENDTO. The list is built once per process on
		 * first use and never refreshed, so apps installed later are not recognised.
		 */
		static List<String> EMAIL_APPS = null;

		private static void buildEmailApps(Context context) {
			if (EMAIL_APPS == null) {
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO).setData(Uri
						.parse("mailto:"));
				List<ResolveInfo> mailResInfo = context.getPackageManager()
						.queryIntentActivities(mailIntent, 0);
				EMAIL_APPS = new ArrayList<String>();
				if (!mailResInfo.isEmpty()) {
					for (ResolveInfo resolveInfo : mailResInfo) {
						String packageName = resolveInfo.activityInfo.packageName;
						if (!Strings.isBlankString(packageName)) {
							EMAIL_APPS.add(packageName);
						}
					}
				}
			}
		}

		/**
		 * Builds one text/plain ACTION_SEND intent per installed app that can receive it and wraps
		 * them in a chooser; returns null when no app matches. The text is the email body with the
		 * link appended when absent, then the brand text, then HTML removed: body "Hi" with link
		 * "u" gives "Hi\n\nu" plus the brand text.
		 */
		public static Intent parseShareData(Context context,
				SocialInfo socialInfo, JSONObject overrideTranslation) {

			buildEmailApps(context);

			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfo = context.getPackageManager()
					.queryIntentActivities(shareIntent, 0);

			Intent chooser = null;

			String link = socialInfo.getUrl();
			String title = socialInfo.getTitle();

			if (!resInfo.isEmpty()) {

				CharSequence extraTextSpanned = null;
				String text = socialInfo.getEmailBody();
				if (!Strings.isBlankString(link)) {
					if (text == null) {
						text = link;
					} else {
						if (!text.contains(link)) {
							if (!Strings.isBlankString(text)) {
								text += "\n\n";
							}
							text += link;
						}
					}
				}

				text += Utils.getApplicationBrandText();

				text = Strings.stripHTMLTags(text);
				for (ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					targetedShareIntent.setPackage(packageName);
					// The two package names matched here get special extras. The one matched by
					// the inner check gets the short title, with the link added when the title has
					// no http or https URL. The other gets only the link, and only when the link
					// does not point at that service's own photo or CDN hosts; otherwise it is
					// left out.
					if (packageName.contains("com.facebook.katana")
							|| packageName.contains("com.twitter.android")) {
						if (packageName.contains("com.twitter")) {// Twitter case
							// uses twitter title and url only
							String twitterTitle = socialInfo.getTwitterTitle();
							if (!Strings.isBlankString(twitterTitle)) {
								if (!twitterTitle.contains("http://")
										&& !twitterTitle.contains("https://")) {
									twitterTitle += " " + link;
								}
							} else {
								twitterTitle = link;
							}
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
									twitterTitle);

							targetedShareIntent
									.putExtra(Intent.EXTRA_SUBJECT,
											socialInfo.getTwitterFrom());
							targetedShareIntent.putExtra(Intent.EXTRA_TITLE,
									socialInfo.getTwitterTitle());

							targetedShareIntents.add(targetedShareIntent);
						} else {
							if (!Strings.isBlankString(link)
									&& !link.contains("fbcdn.net")
									&& !link.contains("facebook.com/photo")) {
								targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
										link);
								targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
										socialInfo.getEmailSubject());
								targetedShareIntent.putExtra(Intent.EXTRA_TITLE,
										title);
								targetedShareIntents.add(targetedShareIntent);
							}
						}

						// Skips the generic extras below so these two packages never receive the
						// full body text.
						continue;
					}
					// Email apps receive the styled version from getEmailContent, built once and
					// reused for every email intent; all other apps receive plain text.
					if (EMAIL_APPS.contains(packageName)) {
						if (extraTextSpanned == null) {
							extraTextSpanned = Strings
									.getEmailContent(text);
						}
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
								extraTextSpanned);
					} else {
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}

					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
							socialInfo.getEmailSubject());
					targetedShareIntent.putExtra(Intent.EXTRA_TITLE, title);
					targetedShareIntents.add(targetedShareIntent);
				}
				String dialogTitle = socialInfo.getDialogTitle(overrideTranslation);
				// The first targeted intent becomes the chooser's main target and the rest are
				// offered as extra initial intents, so every app still appears in one dialog.
				chooser = Intent.createChooser(targetedShareIntents.remove(0),
						dialogTitle);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targetedShareIntents
						.toArray(new Parcelable[0]));
			}
			return chooser;
		}
	}

	public static class Color {

		/**
		 * Divides the 0–360 hue from colorToHSV into the 0–1 range that hsvToRgb expects.
		 */
		public static final int DEGREES = 360;

		/**
		 * Returns six hex digits without '#' for the layout's default background colour of the
		 * tag. A blank tag returns "#999999", which already includes '#'. wrapHTMLWithStyle always
		 * supplies non-blank tags.
		 */
		private static String getRGBColorForTag(String tag) {
			String color = "#999999";
			if (!Strings.isBlankString(tag)) {
				color = colorToRGB(LayoutApplier.getInstance()
						.getDefaultBgColorForTag(tag));
			}
			return color;
		}

		/**
		 * Converts through HSV and back, so the alpha channel of the input is dropped.
		 */
		private static String colorToRGB(int color) {

			float[] hsv = new float[3];
			android.graphics.Color.colorToHSV(color, hsv);

			String rgbColor = hsvToRgb(hsv[0] / (float) DEGREES, hsv[1], hsv[2]);

			return rgbColor;
		}

		/**
		 * Standard six-sector HSV conversion: i = floor(h*6) selects the sector and f is the
		 * position within it. For h=0.5, s=1, v=1: i=3, f=0, p=0, q=1, so the result is
		 * rgb(0,1,1), which becomes "00ffff". An h of 1.0 or more makes i reach 6 and throws.
		 */
		public static String hsvToRgb(float h, float s, float v) {
			int i;
			float f, p, q, t;

			i = (int) (h * 6.0f);
			f = (h * 6.0f) - i;
			p = v * (1.0f - s);
			q = v * (1.0f - f * s);
			t = v * (1.0f - (1.0f - f) * s);

			String rgbColor;

			switch (i) {
			case 0:
				rgbColor = rgbToString(v, t, p);
				break;
			case 1:
				rgbColor = rgbToString(q, v, p);
				break;
			case 2:
				rgbColor = rgbToString(p, v, t);
				break;
			case 3:
				rgbColor = rgbToString(p, q, v);
				break;
			case 4:
				rgbColor = rgbToString(t, p, v);
				break;
			case 5:
				rgbColor = rgbToString(v, p, q);
				break;
			default:
				throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + h + ", " + s + ", " + v);
			}
			return rgbColor;
		}

		/**
		 * Each channel is multiplied by 256, truncated and written in hex, so 0.5 becomes 128,
		 * which is "80".
		 */
		public static String rgbToString(float r, float g, float b) {
			String rs = validateRGB(Integer.toHexString((int) (r * 256)));
			String gs = validateRGB(Integer.toHexString((int) (g * 256)));
			String bs = validateRGB(Integer.toHexString((int) (b * 256)));
			return rs + gs + bs;
		}

		/**
		 * "100" (from a channel of 1.0, which is 256) is capped to "ff". Any other length except
		 * two becomes "00", so a single-digit result such as "a" (from 10) also becomes "00".
		 */
		private static String validateRGB(String rgbHex) {
			if (rgbHex == null) {
				return "00";
			} else if (rgbHex.equals("100")) {
				return "ff";
			} else if (rgbHex.length() != 2) {
				return "00";
			} else {
				return rgbHex;
			}
		}
	}

	public static class DateTime {
		/**
		 * The trailing Z is a quoted literal, so a parser using this pattern reads the time in its
		 * own zone unless that zone is set, as dateToLong sets UTC.
		 */
		public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

		/**
		 * Takes epoch seconds. Current seconds minus the given value is the interval, so a future
		 * time gives a negative interval and the "now" text.
		 */
		public static String toTimeAgo(long timeInSeconds,
				JSONObject translationOverride) {
			HashMap<String, String> params = new HashMap<String, String>();
			String translatedString = "";
			Date curDate = new Date();
			long intervalInSec = curDate.getTime() / 1000 - timeInSeconds;

			translatedString = getTimeAgoAsString(translationOverride, params,
					intervalInSec);

			return translatedString;
		}

		/**
		 * With weekMode on, anything more than 604800 seconds (seven days) old is shown as an
		 * absolute "MMM d, yyyy" date in the device's default locale and time zone instead of
		 * relative text.
		 */
		public static String toTimeAgo(long timeInSeconds,
				JSONObject translationOverride, boolean weekMode) {
			HashMap<String, String> params = new HashMap<String, String>();
			String translatedString = "";
			Date curDate = new Date();
			long intervalInSec = curDate.getTime() / 1000 - timeInSeconds;

			if (weekMode && intervalInSec > 604800) {
				SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
				translatedString = formatter
						.format(new Date(timeInSeconds * 1000));
			} else {
				translatedString = getTimeAgoAsString(translationOverride,
						params, intervalInSec);
			}

			return translatedString;
		}

		/**
		 * Picks a translation key by bucket and fills "number" only for the plural keys. Up to 1 s
		 * is now, under 60 is seconds, under 3600 is minutes (60–119 gives the singular), then
		 * hours, then days. 90000 s gives one day and the singular key.
		 */
		public static String getTimeAgoAsString(
				JSONObject translationOverride,
				HashMap<String, String> params, long intervalInSec) {

			String key = "";
			if (intervalInSec <= 0) {
				key = "{$NowTimeAgoFormat}";
			} else if (intervalInSec < 60) {
				if (intervalInSec < 2) {
					key = "{$NowTimeAgoFormat}";
				} else {
					key = "{$SNumberSecondsAgo}";
					params.put("number",
							String.valueOf(intervalInSec));
				}
			} else {
				if (intervalInSec < 3600) {// minute ago
					long minuteAgo = intervalInSec / 60;

					if (minuteAgo < 2) {
						key = "{$SMinuteAgo}";
					} else {
						key = "{$SNumberMinutesAgo}";

						params.put("number",
								String.valueOf(minuteAgo));
					}
				} else if (intervalInSec < 86400) {// hour ago
					long hoursAgo = intervalInSec / 3600;

					if (hoursAgo < 2) {
						key = "{$SHourAgo}";
					} else {
						key = "{$SNumberHoursAgo}";

						params.put("number",
								String.valueOf(hoursAgo));
					}
				} else if (intervalInSec < 604800) {// 86400*7 - day ago
					long daysAgo = intervalInSec / 86400;

					if (daysAgo < 2) {
						key = "{$SDayAgo}";
					} else {
						key = "{$SNumberDaysAgo}";

						params.put("number",
								String.valueOf(daysAgo));
					}
				} else if (intervalInSec < 2.54016E6) {// week ago
					long weeksAgo = intervalInSec / 604800;

					if (weeksAgo < 2) {
						key = "{$SWeekAgo}";
					} else {
						key = "{$SNumberWeeksAgo}";

						params.put("number",
								String.valueOf(weeksAgo));
					}
				} else if (intervalInSec < 31449600) { // month ago
					long monthsAgo = Math.round(intervalInSec / 2.54016E6);

					if (monthsAgo < 2) {
						key = "{$SMonthAgo}";
					} else {
						key = "{$SNumberMonthsAgo}";

						params.put("number",
								String.valueOf(monthsAgo));
					}
				} else {// year ago
					long yearsAgo = intervalInSec / 31449600;
					if (yearsAgo < 2) {
						key = "{$SYearAgo}";
					} else {
						key = "{$SNumberYearsAgo}";

						params.put("number",
								String.valueOf(yearsAgo));
					}
				}
			}

			String translatedString = Injector
					.getInstance()
					.inject(ILocalization.class)
					.getTranslatedString(key, translationOverride,
							params);
			return translatedString;
		}

		/**
		 * Null returns null; milliseconds are truncated to whole seconds before the seconds-based
		 * overload runs.
		 */
		public static String toTimeAgo(Date date,
				JSONObject translationOverride) {
			return date == null ? null : toTimeAgo(date.getTime() / 1000,
					translationOverride);
		}

		/**
		 * Parses in UTC and returns epoch milliseconds. A parse failure is logged and the current
		 * time is returned instead, so callers cannot tell failure from "now".
		 */
		public static long dateToLong(String format, String dateString) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date mDate = new Date();
			try {
				mDate = (Date) sdf.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.v("Utils Class", "Error when trying to convert from String to Date");
			}

			return mDate.getTime();
		}

		/**
		 * Zero or negative seconds give "". Otherwise the seconds are converted to milliseconds
		 * and formatted in UTC.
		 */
		public static String dateStringFromUNIXWithFormat(String format,
				long unixTimeDateSec) {
			String result = "";

			if (unixTimeDateSec > 0) {

				SimpleDateFormat sdf = new SimpleDateFormat(format);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date mDate = new Date(unixTimeDateSec * 1000);
				try {

					result = sdf.format(mDate);
				} catch (Exception e) {
					Log.v("Utils Class", "Error when trying to convert from String to Date String with Format");
				}
			}
			return result;
		}

		/**
		 * Calendar.MONTH is 0-based and matches the month array; DAY_OF_WEEK runs from 1 (Sunday)
		 * to 7, so subtracting 1 makes "_day1" the Sunday entry. LTR gives "Day, Month d, yyyy"
		 * and RTL gives "Day, d Month, yyyy".
		 */
		public static String fullDateToString(Calendar calendar,
				JSONObject customTranslation, boolean isRtl) {
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			String monthName = DateTime.getMonthsNames(customTranslation)[month];
			String dayName = DateTime.getDaysLongNames(customTranslation)[dayInWeek - 1];
			StringBuilder answer = new StringBuilder();
			if (isRtl) {
				answer.append(dayName).append(", ").append(day).append(" ")
						.append(monthName).append(", ").append(year);
			} else {
				answer.append(dayName).append(", ").append(monthName)
						.append(" ").append(day).append(", ").append(year);
			}
			return answer.toString();
		}

		public static String dateToMonthYear(Calendar calendar,
				JSONObject customTranslation) {
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);

			String monthName = DateTime.getMonthsNames(customTranslation)[month];
			return monthName + " " + year;
		}

		public static String dateToDayName(Calendar calendar,
				JSONObject customTranslation) {
			int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
			return DateTime.getDaysNames(customTranslation)[dayInWeek - 1];
		}

		/**
		 * Each call performs seven fresh translation lookups and returns a new array indexed
		 * Sunday first, as the callers here use it.
		 */
		public static String[] getDaysNames(JSONObject customTranslation) {
			ILocalization localization = Injector.getInstance()
					.inject(ILocalization.class);
			return new String[] {
					localization.getTranslatedString(
							"{$_day1s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_day2s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_day3s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_day4s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_day5s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_day6s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_day7s}", customTranslation,
							null) };
		}

		public static String[] getDaysLongNames(JSONObject customTranslation) {
			ILocalization localization = Injector.getInstance()
					.inject(ILocalization.class);
			return new String[] {
					localization.getTranslatedString(
							"{$_day1}", customTranslation, null),
					localization.getTranslatedString(
							"{$_day2}", customTranslation, null),
					localization.getTranslatedString(
							"{$_day3}", customTranslation, null),
					localization.getTranslatedString(
							"{$_day4}", customTranslation, null),
					localization.getTranslatedString(
							"{$_day5}", customTranslation, null),
					localization.getTranslatedString(
							"{$_day6}", customTranslation, null),
					localization.getTranslatedString(
							"{$_day7}", customTranslation, null) };
		}

		public static String[] getMonthsNames(JSONObject customTranslation) {
			ILocalization localization = Injector.getInstance()
					.inject(ILocalization.class);
			return new String[] {
					localization.getTranslatedString(
							"{$_month1}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month2}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month3}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month4}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month5}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month6}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month7}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month8}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month9}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month10}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month11}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month12}", customTranslation,
							null) };
		}

		public static String[] getMonthsShortNames(JSONObject customTranslation) {
			ILocalization localization = Injector.getInstance()
					.inject(ILocalization.class);
			return new String[] {
					localization.getTranslatedString(
							"{$_month1s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month2s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month3s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month4s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month5s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month6s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month7s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month8s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month9s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month10s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month11s}", customTranslation,
							null),
					localization.getTranslatedString(
							"{$_month12s}", customTranslation,
							null) };
		}

		/**
		 * Returns eight strings, or null for a null start or a parse failure. They are: minute,
		 * hour, year, three-letter upper-case month from the default locale (not translated), day
		 * of month, translated short day name, and the minute and hour after adding duration
		 * minutes. Start 23:50 with 20 minutes gives "10" and "00"; the change of date is not
		 * reported.
		 */
		public static String[] parseStartTime(String format, String startTime,
				int duration, JSONObject translationOverride) {
			String[] parts = null;
			if (startTime != null) {
				if (format == null) {
					format = "yyyy-MM-dd'T'HH:mm";
				}
				parts = new String[8];
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				try {
					Date date = sdf.parse(startTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(date.getTime());
					parts[0] = String.format("%02d",
							calendar.get(Calendar.MINUTE));
					parts[1] = String.format("%02d",
							calendar.get(Calendar.HOUR_OF_DAY));
					parts[2] = String.valueOf(calendar.get(Calendar.YEAR));
					parts[3] = new DateFormatSymbols().getMonths()[calendar
							.get(Calendar.MONTH)].substring(0, 3).toUpperCase();
					parts[4] = String.format("%02d",
							calendar.get(Calendar.DAY_OF_MONTH));
					String[] dayArr = DateTime.getDaysNames(translationOverride);
					parts[5] = dayArr[calendar.get(Calendar.DAY_OF_WEEK) - 1];
					calendar.add(Calendar.MINUTE, duration);
					parts[6] = String.format("%02d",
							calendar.get(Calendar.MINUTE));
					parts[7] = String.format("%02d",
							calendar.get(Calendar.HOUR_OF_DAY));
				} catch (ParseException e) {
					e.printStackTrace();
					parts = null;
				}
			}
			return parts;
		}

		/**
		 * Parses in the default time zone; on failure it returns the current time in milliseconds.
		 */
		public static long convertTimeFromSimpleDateFormatToMilliSeconds(
				String timeFormat, String givenDate) {
			SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
			Date date = new Date();
			try {
				date = sdf.parse(givenDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date.getTime();
		}

		/**
		 * Formats the current moment in the device's default locale and time zone.
		 */
		public static String getCurrentDeviceTime(String format) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(Calendar.getInstance().getTime());
		}

	}

	/**
	 * Each method builds one analytics record with fixed category and action codes and passes it
	 * to the injected IAnalytics; the codes must stay as they are for records to keep their
	 * meaning.
	 */
	public static final class Usages {

		public static void sendGetDirectionUsage() {

			IAnalytics analyticsManager = Injector.getInstance()
					.inject(IAnalytics.class);
			AnalyticsBuilderObject builder = new AnalyticsBuilderObject.Builder()
					.category(0)
					.action(19)
					.type(1).build();
			analyticsManager.addGlobalAnalyticsRecord(builder);

		}
		
		public static void sendItemViewUsage(String itemId, boolean isContainer, String itemType, String link) {

			IAnalytics analyticsManager = Injector.getInstance()
					.inject(IAnalytics.class);
			AnalyticsBuilderObject.Builder builderObject = new AnalyticsBuilderObject.Builder()
					.category(0)
					.action(14)
					.itemId(itemId).list(isContainer).itemType(itemType).link(link);
			analyticsManager.addGlobalAnalyticsRecord(builderObject.build());

		}
		
		/**
		 * prevItemId is added only when it is not blank, and origin only when it is 0 or more, so
		 * -1 means "no origin".
		 */
		public static void sendCartInteractionUsage(int type, String cartId, String catalogId, String itemId, String prevItemId, boolean first, boolean empty, int origin) {

			IAnalytics analyticsManager = Injector.getInstance()
					.inject(IAnalytics.class);
			AnalyticsBuilderObject.Builder builderObject = new AnalyticsBuilderObject.Builder()
					.category(0)
					.action(25)
					.type(type).cartId(cartId).catalogId(catalogId).itemId(itemId).first(first).empty(empty);
			if (!Strings.isBlankString(prevItemId)) {
				builderObject = builderObject.prevItemId(prevItemId); 
			}
			if (origin > -1) {
				builderObject = builderObject.origin(origin);
			}
			analyticsManager.addGlobalAnalyticsRecord(builderObject.build());
					
		}
		
		public static void sendListInteractionUsage(int type, String itemId, String listId,
				int listType, int originType, Integer originModuleType, String originId, boolean first, boolean empty) {

			IAnalytics analyticsManager = Injector.getInstance()
					.inject(IAnalytics.class);
			AnalyticsBuilderObject.Builder builderObject = new AnalyticsBuilderObject.Builder()
					.category(0)
					.action(26).type(type).listId(listId).listType(listType)
					.itemId(itemId).first(first).empty(empty).originType(originType).originModuleType(originModuleType).originId(originId); 
			analyticsManager.addGlobalAnalyticsRecord(builderObject.build());
					
		}
		
		public static void sendModuleOpenedUsage(String id, int originType, int originModuleType, String originId) {

			IAnalytics analyticsManager = Injector.getInstance()
					.inject(IAnalytics.class);
			AnalyticsBuilderObject.Builder builderObject = new AnalyticsBuilderObject.Builder()
					.category(0)
					.action(28)
					.id(id).originType(originType).originModuleType(originModuleType).originId(originId); 
			analyticsManager.addGlobalAnalyticsRecord(builderObject.build());
					
		}

		
		
		// Sends item view usage for any feed item that exposes getId()
		public static void sendFeedItemViewUsage(Object feedItem) {
			if (feedItem != null) {
		        try {
		            Method getIdMethod = feedItem.getClass().getMethod("getId");
		            if (getIdMethod != null) {
		                getIdMethod.setAccessible(true);
		                Object id = getIdMethod.invoke(feedItem);
		                sendItemViewUsage(String.valueOf(id), false, null, null);		                
		            }
		        } catch (Exception e) {
		        	Log.d(Usages.class.getName(), "failed to send FeedItemView usage. missing getId function");
		        }
			} 
		}
		
		/**
		 * Does nothing when no manager is injected or when the event or category is null, which
		 * lets callers pass nulls to turn tracking off; a null label is sent as "".
		 */
		public static void sendAnalytics(String event, String category, String label, boolean nonInteraction) {
			IAnalyticsManager analyticsManager = (IAnalyticsManager) Injector.getInstance().inject(IAnalyticsManager.class);
			if (analyticsManager != null && event != null && category != null) {
				if (label == null) {
					label = "";
				}
		        Properties prop = new Properties().putCategory(category).putLabel(label);
				if (nonInteraction) {
					prop = prop.putNonInteraction(true);
				}
		        analyticsManager.track(event, prop);
			}
		}

		public static void sendScreenAnalytics(String screenName) {
			IAnalyticsManager analyticsManager = (IAnalyticsManager) Injector.getInstance().inject(IAnalyticsManager.class);
			analyticsManager.screen(screenName);
		}
		
	}
	
	@SuppressWarnings({ "deprecation" })
	public static final class Navigation {
		// Store prefixes are compared with the URI as given, which is case-sensitive; the other
		// scheme prefixes are compared against the lower-cased URI.
		public final static String GOOGLE_PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";
		public final static String PDF_SUFFIX = ".pdf";
		public final static String TEL_PREFIX = "tel:";
		public final static String SMS_PREFIX = "sms:";
		public final static String MMS_PREFIX = "mms:";
		public final static String MAILTO_PREFIX = "mailto:";
		public final static String HTTPS_PREFIX = "https:";
		public final static String HTTP_PREFIX = "http:";
		public final static String MARKET_PREFIX = "market://";
		public final static String PLAY_STORE_URL = "https://play.google.com";
		public final static String PLAY_STORE_URL2 = "http://play.google.com";
		
		// Returns true when the URI was consumed: an intent was started or attempted, or a PDF was
		// rerouted. It returns false for plain http or https pages so the WebView loads them
		// itself. The PDF check is case-sensitive and needs ".pdf" at the very end, so "x.pdf?y"
		// is not rerouted.
		public static boolean handleActionUri(String uri, WebView webView, Fragment fragmentContext) {
			boolean actionHandled = false;
			String compositeUriLowerCase = uri.toLowerCase();
			Intent intent = null;
			if (uri.startsWith(MARKET_PREFIX) || uri.startsWith(PLAY_STORE_URL)
					|| uri.startsWith(PLAY_STORE_URL2)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			} else if (compositeUriLowerCase.startsWith(TEL_PREFIX)) {
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
			} else if (compositeUriLowerCase.startsWith(SMS_PREFIX)
					|| compositeUriLowerCase.startsWith(MMS_PREFIX)) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
			} else if (compositeUriLowerCase.startsWith(MAILTO_PREFIX)) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
			} else {
				// Display PDF files on WebView using Google Viewer
				if (uri.endsWith(PDF_SUFFIX) && !uri.startsWith(GOOGLE_PDF_VIEWER_URL)) {
					// Prefixing the viewer URL makes the WebView load the document through that
					// viewer; the startsWith check above stops a rerouted URL from being wrapped
					// twice.
					webView.loadUrl(GOOGLE_PDF_VIEWER_URL + uri);
					// The PDF is handled by WebView (and not by native action so we set the return value)
					actionHandled = true;
				} else if (!compositeUriLowerCase.startsWith(HTTP_PREFIX) && !compositeUriLowerCase.startsWith(HTTPS_PREFIX)) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));	
				} 
			}
			
			// A failed launch shows a translated toast but still returns true, so the WebView does
			// not try to load the URI as well.
			if (intent != null) {
				actionHandled = true;
				try {
					fragmentContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					String action = intent.getAction();
					Utils.Log.i("Utils.Navigation",
							"handleActionUri: Unable to perform action: " + action);

					String actionNotSupportedText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$ToastMessageActionNotSupported}", null, null);
					Toast.makeText(fragmentContext.getActivity(), 
							actionNotSupportedText,
							Toast.LENGTH_SHORT).show();
				}
			}
			return actionHandled;
		}

		// Same as the full overload with no back-navigation analytics extras.
		public static void openInternalBrowser(Context activityContext, String url, boolean useInternalBrowser,
				String additionalData, String itemId) {
			openInternalBrowser(activityContext, url, useInternalBrowser, additionalData, itemId, null, null);
		}

		
		public static void openInternalBrowser(Context activityContext, String url, boolean useInternalBrowser,
				String additionalData, String itemId, String eventAnalytics, String propertyAnalytics) {
			if (!Strings.isBlankString(url)) {
				url = UrlGenerator.getInstance().generateUrl(url, null);
				
				boolean containsProtocol = url.contains(":");
				String urlLowerCase = url.toLowerCase();

				Intent intent = null;
				if (containsProtocol && !urlLowerCase.startsWith(HTTP_PREFIX) && !urlLowerCase.startsWith(HTTPS_PREFIX)) {
					String action = Intent.ACTION_VIEW;
					if (url.startsWith(MARKET_PREFIX) || url.startsWith(PLAY_STORE_URL)
							|| url.startsWith(PLAY_STORE_URL2)) {
						action = Intent.ACTION_VIEW;

					} else if (urlLowerCase.startsWith(TEL_PREFIX)) {
						action = Intent.ACTION_DIAL;
					} else if (urlLowerCase.startsWith(SMS_PREFIX)
							|| urlLowerCase.startsWith(MMS_PREFIX)) {
						action = Intent.ACTION_SENDTO;
					} else if (urlLowerCase.startsWith(MAILTO_PREFIX)) {
						action = Intent.ACTION_SENDTO;
					}
					intent = new Intent(action);
					Uri data = Uri.parse(url);
					intent.setData(data);
					String scheme = null;
					String dataUrl = null;
					// Splits at the first ':', so "tel:123" gives scheme "tel" and data "123" for
					// the analytics record.
					try {
						scheme = url
								.substring(0, url.indexOf(":"));
						dataUrl = url
								.substring(url.indexOf(":") + 1, url
										.length());
					} catch (Exception e) {
					}
					Injector
							.getInstance()
							.inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(
									new AnalyticsBuilderObject.Builder()
											.category(0)
											.action(13)
											.url(url)
											.schemeType(scheme)
											.data(dataUrl)
											.loadingTime(
													System.currentTimeMillis()).build());

				} else if (containsProtocol && !useInternalBrowser) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// EXTRA_APPLICATION_ID lets the browser reuse the window it opened for this
					// app instead of opening a new one on each link.
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, activityContext.getPackageName());
					Injector
							.getInstance()
							.inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(
									new AnalyticsBuilderObject.Builder()
											.category(0)
											.action(2)
											.url(url)
											.additionalData(additionalData)
											.loadingTime(
													System.currentTimeMillis())
											.itemId(itemId).build());
				} else if (useInternalBrowser) {
					intent = new Intent(activityContext,
							InternalBrowserActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("is_hide_nav_bar", false);
					intent.putExtra("analytics_back_event", eventAnalytics);
					intent.putExtra("analytics_property", propertyAnalytics);
					
					Injector
							.getInstance()
							.inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(
									new AnalyticsBuilderObject.Builder()
											.category(0)
											.action(2)
											.url(url)
											.additionalData(additionalData)
											.loadingTime(
													System.currentTimeMillis())
											.itemId(itemId).build());
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, activityContext.getPackageName());
					Injector
							.getInstance()
							.inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(
									new AnalyticsBuilderObject.Builder()
											.category(0)
											.action(2)
											.url(url)
											.additionalData(additionalData)
											.loadingTime(
													System.currentTimeMillis())
											.itemId(itemId).build());
				}

				// An unresolvable intent is caught and reported with a translated toast instead of
				// crashing the caller.
				try {
					activityContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					String action = intent.getAction();
					Utils.Log.i("Utils.Navigation",
							"handleActionUri: Unable to perform action: " + action);

					String actionNotSupportedText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$ToastMessageActionNotSupported}", null, null);
					Toast.makeText(activityContext, 
							actionNotSupportedText,
							Toast.LENGTH_SHORT).show();
				}

			}
		}
		
		// Launches the gallery only when selectedIndex is valid for imageUrls, titles and
		// timesArr, and returns whether it did. The temp-URL and share arrays are not checked and
		// are passed as they are, nulls included. The gallery screen gets its data only through
		// these extra keys.
		public static boolean showGallery(Context activityContext, int selectedIndex, String[] imageUrls, String[] imageTemplUrls,
				String[] titles, String[] timesArr,
				String[] shareInfosTitles,
				String[] shareInfosSubjects, String[] shareInfosEmailTexts,
				String itemId) {
			boolean galleryShown;
			if (selectedIndex >= 0 && imageUrls != null && imageUrls.length > selectedIndex && titles != null && titles.length > selectedIndex && timesArr != null && timesArr.length > selectedIndex) {
				Injector.getInstance().inject(IAnalytics.class)
				.addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder()
								.category(0)
								.action(15)
								.galleryIndex(selectedIndex)
								.galleryCount(imageUrls != null ? imageUrls.length : null)
								.build());
				
				Intent galleryIntent = new Intent(activityContext, 
						PhotoGalleryActivity.class);
				galleryIntent.putExtra("SelectedImageIndex", selectedIndex);
				galleryIntent.putExtra("ImageUrls", imageUrls);
				galleryIntent.putExtra("ImageTempUrls", imageTemplUrls);
				galleryIntent.putExtra("Titles", titles);
				galleryIntent.putExtra("TimesArr", timesArr);
				galleryIntent.putExtra("ShareInfoTitles", shareInfosTitles);
				galleryIntent.putExtra("ShareInfoSubjects", shareInfosSubjects);
				galleryIntent.putExtra("ShareInfoTexts", shareInfosEmailTexts);
				activityContext.startActivity(galleryIntent);
				
				galleryShown = true;
			} else {
				galleryShown = false;
			}
			return galleryShown;
		}
		
		// Builds query parameters from the app id, device type, version and, when one is stored,
		// the current device_udid preference. It appends uri to the staffEntranceUrl feature
		// value, generates the final URL, opens the staff screen with it, and records two
		// analytics events. Returns the URL, or null when the feature has no URL or a
		// JSONException occurs before it is read.
		public static String openComoToGo(Activity context, String uri) {
	        IAppData app = Injector.getInstance().inject(IAppData.class);

	        JSONObject params = new JSONObject();
	        String url = null;
			try {
				params.put("appId", app.getAppId());
		       
				params.put("deviceType", DeviceSettings.getDeviceType());

				params.put("appVersion", context.getString(R.string.app_version));
				String udid = PreferencesWrapper.getStringValue("device_udid", null);
				if (udid != null) {
					params.put("udid", udid);
				}

				url = app.getFeature("staffEntranceUrl").getStringValue();
				if (url != null) {
					if (uri != null) {
						url += uri;
					}

					url = UrlGenerator.getInstance().generateUrl(url, params);

			        Intent staff = new Intent(context, StaffOnlyActivity.class);
			        staff.putExtra("target_uri", url);
			        context.startActivity(staff);
			        
					AnalyticsBuilderObject.Builder builderObject = new AnalyticsBuilderObject.Builder()
						.category(0).action(21).schemeType(String.valueOf(6)).targetUrl(url);
			        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(builderObject.build());
			        
			        Usages.sendAnalytics("infopage.staff.click","infopage.staff", null, false);
				}
			} catch (JSONException e) {
			}
			
	        return url;
		}
		
	}
	
	/**
	 * Every method here is a no-op when logging is off; otherwise the caller's tag is prefixed
	 * with the version-bearing tag set by setApplicationVersion.
	 */
	public static final class Log {
		/**
		 * True by default, so messages logged before init still appear; init then sets it from the
		 * environment and the developer override.
		 */
		private static boolean mIsLogActive = true;

		public static boolean isLoggable() {
			return mIsLogActive;
		}
		
		private static final String APPLICATION_TAG_PREFIX = "ConduitApp\\";
		// APPLICATION_TAG is being updated in Utils.setApplicationVersion and can include the version
		private static String APPLICATION_TAG = APPLICATION_TAG_PREFIX;
		
		public static void v(String tag, String msg) {
			if (mIsLogActive)
				android.util.Log.v(APPLICATION_TAG + tag, msg);
		}
		
		public static void v(String tag, String msg, Throwable tr) {
			if (mIsLogActive) 
				android.util.Log.v(APPLICATION_TAG + tag, msg, tr);
		}
		
		public static void d(String tag, String msg) {
			if (mIsLogActive)
				android.util.Log.d(APPLICATION_TAG + tag, msg);
		}

		public static void d(String tag, String msg, Throwable tr) {
			if (mIsLogActive)
				android.util.Log.d(APPLICATION_TAG + tag, msg, tr);
		}
		
		public static void i(String tag, String msg) {
			if (mIsLogActive)
				android.util.Log.i(APPLICATION_TAG + tag, msg);
		}
		
		public static void i(String tag, String msg, Throwable tr) {
			if (mIsLogActive) 
				android.util.Log.i(APPLICATION_TAG + tag, msg, tr);
		}
		
		public static void w(String tag, String msg) {
			if (mIsLogActive)
				android.util.Log.w(APPLICATION_TAG + tag, msg);
		}
		
		public static void w(String tag, String msg, Throwable tr) {
			if (mIsLogActive) 
				android.util.Log.w(APPLICATION_TAG + tag, msg, tr);
		}
		
		public static void e(String tag, String msg) {
			if (mIsLogActive)
				android.util.Log.e(APPLICATION_TAG + tag, msg);
		}
		
		public static void e(String tag, String msg, Throwable tr) {
			if (mIsLogActive) 
				android.util.Log.e(APPLICATION_TAG + tag, msg, tr);
		}
	}

	public static class Images {
		/**
		 * Both ratios are rounded rather than floored and the smaller one wins. For a 4000x3000
		 * image and 500x500 requested, the height ratio is 6 and the width ratio is 8, giving 6.
		 * For 1300 against 500 the ratio 2.6 rounds to 3, and 1300/3 is about 433.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
				int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				// Calculate ratios of height and width to requested height and
				// width
				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math
						.round((float) width / (float) reqWidth);

				// Choose the smallest ratio as inSampleSize value, this will
				// guarantee
				// a final image with both dimensions larger than or equal to
				// the
				// requested height and width.
				inSampleSize = heightRatio < widthRatio ? heightRatio
						: widthRatio;
			}

			return inSampleSize;
		}
		
		/**
		 * Decodes twice: once for bounds only and once with the sample size for a square target of
		 * thumbContainerSize. The stream is reopened between the passes. Returns null on an
		 * IOException or when decoding fails.
		 */
		public static Bitmap sampleBitmapFromUri(Uri imageUri, ContentResolver contentResolver, int thumbContainerSize) {
			Bitmap bitmap = null;
			InputStream is;
			try {
				is = contentResolver.openInputStream(imageUri);
				// Decode image size
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(is, null, options);
				is.close();

				// open again as the stream can be consumed
				is = contentResolver.openInputStream(imageUri);

				// calc sample size
				options.inJustDecodeBounds = false;
				options.inSampleSize = calculateInSampleSize(options,
						thumbContainerSize, thumbContainerSize);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			} catch (IOException e) {
			}

			return bitmap;
		}
		
		/**
		 * Dimensions are truncated, so 333 at 0.5 gives 166. Any Throwable, including
		 * OutOfMemoryError, is swallowed and the original bitmap is returned.
		 */
		public static Bitmap scaleImage(Bitmap image, float scale) {
			try {
				int desiredWidth = (int) (image.getWidth() * scale);
				int desiredHeight = (int) (image.getHeight() * scale);
				image = Bitmap.createScaledBitmap(image, desiredWidth,
						desiredHeight, false);

			} catch (Throwable e) {
			}

			return image;
		}
		
		/**
		 * With maintainRatio, the smaller of the positive width and height scales wins, so 800x600
		 * into 400x400 uses 0.5 and gives 400x300; with no positive target the image is returned
		 * unchanged. Without it, -1 keeps that side. Any failure returns the input.
		 */
		public static Bitmap scaleImage(Bitmap image, int desiredWidth,
				int desiredHeight, boolean maintainRatio) {
			try {
				if (maintainRatio) {
					float scale = -1;
					if (desiredWidth > 0) {
						scale = (float) ((float) desiredWidth / (float) image
								.getWidth());
					}

					if (desiredHeight > 0) {

						float s = (float) ((float) desiredHeight / (float) image
								.getHeight());
						if (scale > 0) {
							if (s < scale) {
								scale = s;
							}
						} else {
							scale = s;
						}
					}

					if (scale > 0) {
						image = Utils.Images.scaleImage(image, scale);
					}
				} else {
					if (-1 == desiredHeight) {
						desiredHeight = image.getHeight();
					}

					if (-1 == desiredWidth) {
						desiredWidth = image.getWidth();
					}

					image = Bitmap.createScaledBitmap(image, desiredWidth,
							desiredHeight, false);
				}

			} catch (Throwable e) {
			}
			return image;
		}
		
		/**
		 * Reads EXIF from the file path that FileUtils resolves for the URI; an IOException from
		 * reading EXIF propagates to the caller.
		 */
		public static Bitmap rotateImageIfNeeded(Context context, Uri imageUri, Bitmap image) throws IOException {
			ExifInterface exif = new ExifInterface(FileUtils.getPath(context, imageUri));
			return rotateImageIfNeeded(exif, image);
		}
		
		/**
		 * Only the three plain rotations are applied; any other orientation value, including
		 * mirrored ones, returns the bitmap unchanged.
		 */
		public static Bitmap rotateImageIfNeeded(ExifInterface exifInfo, Bitmap image) throws IOException {

			int orientation = exifInfo.getAttributeInt(
					android.media.ExifInterface.TAG_ORIENTATION,
					android.media.ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case android.media.ExifInterface.ORIENTATION_ROTATE_90:
				image = rotateImage(image, 90);
				break;
			case android.media.ExifInterface.ORIENTATION_ROTATE_180:
				image = rotateImage(image, 180);
				break;
			case android.media.ExifInterface.ORIENTATION_ROTATE_270:
				image = rotateImage(image, 270);
				break;
			}
			return image;
		}

		/**
		 * The input bitmap is recycled, so callers must use only the returned bitmap afterwards.
		 */
		public static Bitmap rotateImage(Bitmap image, int degrees) {

			int w = image.getWidth();
			int h = image.getHeight();

			Matrix mtx = new Matrix();
			mtx.postRotate(degrees);

			Bitmap newImage = Bitmap.createBitmap(image, 0, 0, w, h, mtx, true);

			image.recycle();
			return newImage;
		}

	}

}
