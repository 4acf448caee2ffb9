package com.zalnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.androidquery.callback.AbstractAjaxCallback;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.camera.ReceiptCamera;
import com.zalnovio.app.pages.qrcode.zxingfragmentlib.camera.CameraPreview;
import com.zalnovio.backend.Backend;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host the app runs in under Robolectric, shared by Start and the tests: the backend stand-in, the
 * activities the app starts (started as the system would), the user's steps and the screen print.
 * As a JUnit rule it gives each test a fresh process: the app's singletons are dropped after the test.
 */
public class AppHost extends ExternalResource {

	private static Backend sBackend;

	/** Singletons of the app that a new process would not have. */
	private static final String[] SINGLETONS = {
			"com.zalnovio.app.data.initialization.AppEngine#instance",
			"com.zalnovio.app.data.initialization.ReportUserLogin#mInstance",
			"com.zalnovio.app.core.Injector#mInstance",
			"com.zalnovio.app.core.services.UrlGenerator#mInstance",
			"com.zalnovio.app.layout.LayoutApplier#mInstance",
			"com.zalnovio.app.Analytics.UsageAnalyticsCacheManager#mInstance",
			"com.google.android.gms.analytics.GoogleAnalytics#mInstance",
			"com.zalnovio.app.utils.ImageLoader.ImageLoader#mInstance",
			"com.zalnovio.app.gcm.NotificationHandler#instance",
			"com.zalnovio.app.adm.AmazonADMMessageHandler#mGCMListener",
			"com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler#mInstance",
			"com.bumptech.glide.Glide#glide",
			"com.bumptech.glide.request.target.ViewTarget#tagId",
			"com.bumptech.glide.request.target.ViewTarget#isTagUsedAtLeastOnce",
			"com.zalnovio.app.pages.qrcode.zxingfragmentlib.camera.CameraPreview#sFrame",
			"com.zalnovio.app.e_commerce.ECommerceManager#mInstance",
			"com.zalnovio.app.pages.facebook.FacebookManager#mInstance",
			"com.zalnovio.app.utils.KeyboardListenerManager#sInstance",
			"com.zalnovio.app.pages.loyaltyprogram.receipt.camera.ReceiptCamera#sPicture",
			"com.zalnovio.app.pages.loyaltyprogram.receipt.camera.ReceiptCamera#sOpen",
			"com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptUtil#sInstance",
			"com.zalnovio.app.data.initialization.DeveloperModeSettings#sInstance",
	};

	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<ServiceController<? extends Service>> mServices = new ArrayList<ServiceController<? extends Service>>();
	private boolean mHome;
	private final Map<ActivityController<? extends Activity>, Intent> mStartedForResult = new HashMap<ActivityController<? extends Activity>, Intent>();
	private final StringBuilder mIntents = new StringBuilder();
	private final HostBrowser mBrowser = new HostBrowser();
	private File mData;
	private int mToastsSeen;
	private EditText mTyped;
	private final Map<View, Boolean> mWatched = new java.util.WeakHashMap<View, Boolean>();

	/** Starts the backend stand-in once per test JVM, before the app is created. */
	public static synchronized Backend startBackend() {
		if (sBackend == null) {
			String data = System.getProperty("backend.data");
			try {
				sBackend = Backend.start(data == null || data.isEmpty() ? Backend.DEFAULT_DATA : new File(data));
			} catch (Exception e) {
				throw new RuntimeException("The backend stand-in didn't start", e);
			}
		}
		return sBackend;
	}

	public Backend backend() {
		return startBackend();
	}

	@Override
	protected void after() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			stop(mActivities.get(i)).destroy();
		}
		mActivities.clear();
		AbstractAjaxCallback.cancel();
		settle();
		// Mixpanel keeps one instance (and its worker threads) per app context: a new process has none
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HandlerThread && thread.getName().startsWith("com.mixpanel.")) {
				((HandlerThread) thread).quit();
			}
		}
		for (String singleton : SINGLETONS) {
			String[] parts = singleton.split("#");
			try {
				Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
				field.setAccessible(true);
				field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
			} catch (Exception e) {
				throw new RuntimeException(singleton, e);
			}
		}
		backend().reset();
		if (mData != null) {
			data(null);
		}
		System.clearProperty("devmode");
	}

	/**
	 * The app starts in developer mode with that config file (see HostApplication), as -Ddevmode=FILE does for
	 * Start; the test runs with @LazyApplication(LazyLoad.ON), so that the app starts at boot.
	 */
	public AppHost devMode(String config) {
		System.setProperty("devmode", config);
		return this;
	}

	/**
	 * Serves another sample app (a folder laid out like stubs/backend/data) to this test, or with null the
	 * one the backend started with.
	 */
	public AppHost data(String folder) {
		try {
			mData = folder == null ? null : new File(folder);
			String data = System.getProperty("backend.data");
			backend().useData(mData != null ? mData : data == null || data.isEmpty() ? Backend.DEFAULT_DATA : new File(data));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	/**
	 * Launches the app as the launcher would and waits for it to load.
	 */
	public AppHost boot() {
		installDeviceApps();
		// the app binds to its own services as on a device: the service runs and its binder is handed over
		System.setProperty("robolectric.bindRealServices", "true");
		ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
		mActivities.add(Robolectric.buildActivity(ConduitFragAct.class).setup());
		settle();
		return this;
	}

	/** Apps the device has, so that shares and email links have somewhere to go. */
	private static void installDeviceApps() {
		Application app = RuntimeEnvironment.getApplication();
		addApp(app, new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.messages");
		addApp(app, new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")), "com.example.mail");
		addApp(app, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.example.gallery");
	}

	/**
	 * The device's media player plays what it downloads: a WAV for as long as it lasts; what it can't download
	 * fails once started, as a network error would.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String url = ReflectionHelpers.getField(source, "dataSource");
		if (!url.startsWith("http")) {
			return new ShadowMediaPlayer.MediaInfo(100, 0); // the app's own sounds, a tenth of a second each
		}
		try (java.io.InputStream download = new java.net.URL(url).openStream()) {
			javax.sound.sampled.AudioInputStream audio = javax.sound.sampled.AudioSystem.getAudioInputStream(new ByteArrayInputStream(download.readAllBytes()));
			return new ShadowMediaPlayer.MediaInfo((int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()), 100);
		} catch (Exception e) {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 100);
			info.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
			return info;
		}
	}

	private static void addApp(Application app, Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	public Activity activity() {
		return mActivities.get(mActivities.size() - 1).get();
	}

	/**
	 * Runs the main thread until the app is quiet: no network call, image load, background task or due message left.
	 */
	public void settle() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		long end = System.currentTimeMillis() + 30000;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			createSurfaces();
			stopAnimationsOnDetach();
			boolean busy = serveWebViews() | runServices()
					| AbstractAjaxCallback.getActiveCount() > 0 || ajaxQueued() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
					|| appThreadsWorking() || !shadowOf(Looper.getMainLooper()).isIdle(); // last: what the threads above handed to it
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		startActivities();
	}

	private final Map<View, Boolean> mSurfaces = new java.util.WeakHashMap<View, Boolean>();

	/** The device makes a surface for each surface view on the screen (where a camera shows its preview). */
	private void createSurfaces() {
		final List<View> views = new ArrayList<View>();
		for (View root : mActivities.isEmpty() ? new ArrayList<View>() : roots()) {
			find(root, new Finder() {
				public boolean matches(View view) {
					if (view instanceof android.view.SurfaceView && view.isShown()) {
						views.add(view);
					}
					return false;
				}
			});
		}
		for (View view : views) {
			if (mSurfaces.put(view, Boolean.TRUE) == null) {
				org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
				for (android.view.SurfaceHolder.Callback callback : new ArrayList<android.view.SurfaceHolder.Callback>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
				}
				holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		}
	}

	/** Lets the web views of the windows on the screen load: returns whether one loaded something. */
	private boolean serveWebViews() {
		boolean served = false;
		for (View root : mActivities.isEmpty() ? new ArrayList<View>() : roots()) {
			served |= mBrowser.serve(root);
		}
		return served;
	}

	/** Whether a call waits for one of android-query's network threads to be free. */
	private static boolean ajaxQueued() {
		Object threads = ReflectionHelpers.getStaticField(AbstractAjaxCallback.class, "fetchExe");
		return threads instanceof ThreadPoolExecutor && !((ThreadPoolExecutor) threads).getQueue().isEmpty();
	}

	/**
	 * Whether a thread other than this one runs the app's code, android-query's or an image load of Glide's (a load
	 * in flight), or has just been started and runs nothing yet.
	 */
	private static boolean appThreadsWorking() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			ThreadGroup group = thread.getKey().getThreadGroup();
			if (thread.getValue().length == 0 && thread.getKey().getState() == Thread.State.RUNNABLE && group != null && !"system".equals(group.getName())) {
				return true;
			}
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("com.zalnovio.app.") || frame.getClassName().startsWith("com.androidquery.")
							|| frame.getClassName().equals("com.bumptech.glide.load.engine.EngineRunnable")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A view taken off the screen stops animating, as on a device, where only what is on the screen draws
	 * (Robolectric would run its animation on, and the app would hear of its end).
	 */
	private void stopAnimationsOnDetach() {
		if (!mActivities.isEmpty()) {
			stopAnimationsOnDetach(activity().getWindow().getDecorView());
		}
	}

	private void stopAnimationsOnDetach(View view) {
		if (mWatched.put(view, Boolean.TRUE) == null) {
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				public void onViewAttachedToWindow(View v) {
				}

				public void onViewDetachedFromWindow(View v) {
					v.clearAnimation();
				}
			});
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			stopAnimationsOnDetach(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Runs the app's own services it started, as the system would: returns whether one is still working. */
	private boolean runServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				Service bound = boundService(intent.getComponent());
				if (bound != null) {
					bound.onStartCommand(intent, 0, mServices.size() + 1);
					continue;
				}
				try {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					mServices.add(Robolectric.buildService(type, intent).create().startCommand(0, mServices.size() + 1));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		}
		for (Iterator<ServiceController<? extends Service>> i = mServices.iterator(); i.hasNext();) {
			ServiceController<? extends Service> service = i.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				i.remove();
			}
		}
		return !mServices.isEmpty();
	}

	/** The running instance of the app's service that the app is bound to (a service runs once), or null. */
	private static Service boundService(ComponentName component) {
		Object records = ReflectionHelpers.getField(ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
		Object record = ((Map<?, ?>) records).get(component);
		return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
	}

	/** The last request for a result that went to another app and is still unanswered. */
	private ShadowActivity.IntentForResult mUnanswered;

	/** Starts what the app asked the system to start: its own activities run, the others are noted. */
	private void startActivities() {
		if (mActivities.isEmpty()) {
			return;
		}
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = application.getNextStartedActivity()) != null;) {
			mIntents.append("[intent] ").append(describe(intent)).append('\n');
			ShadowActivity.IntentForResult forResult = shadowOf(activity()).getNextStartedActivityForResult();
			boolean startedForResult = forResult != null && forResult.intent.filterEquals(intent);
			ComponentName component = intent.getComponent();
			if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				try {
					Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
					if (bringToFront(type, intent)) {
						settle();
						return;
					}
					mHome = false;
					stop(mActivities.get(mActivities.size() - 1));
					mActivities.add(Robolectric.buildActivity(type, intent).setup());
					if (startedForResult) {
						mStartedForResult.put(mActivities.get(mActivities.size() - 1), intent);
					}
					settle();
					return;
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				} catch (NoClassDefFoundError e) {
					// the activity runs on a library this device hasn't (Amazon's maps, off a Kindle): only noted
				}
			}
			if (startedForResult && Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && "image/*".equals(intent.getType())) {
				pickPicture(intent);
			} else if (startedForResult && Intent.ACTION_PICK.equals(intent.getAction()) && MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(intent.getData())) {
				pickFromMediaStore(intent);
			} else if (startedForResult) {
				mUnanswered = forResult;
			}
		}
		ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
		if (mActivities.size() > 1 && top.get().isFinishing()) {
			mActivities.remove(mActivities.size() - 1);
			Intent request = mStartedForResult.remove(top);
			if (request != null) {
				shadowOf(activity()).receiveResult(request, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
			}
			stop(top).destroy();
			mActivities.get(mActivities.size() - 1).restart().resume();
			settle();
		}
	}

	private static boolean stopped(ActivityController<? extends Activity> controller) {
		return ReflectionHelpers.<Boolean>getField(controller.get(), "mStopped");
	}

	/** Pauses and stops an activity, from the state it is in. */
	private static ActivityController<? extends Activity> stop(ActivityController<? extends Activity> controller) {
		if (controller.get().isResumed()) {
			controller.pause();
		}
		if (!stopped(controller)) {
			controller.stop();
		}
		return controller;
	}

	/** A single-task activity that runs already gets the intent and comes to the front. */
	private boolean bringToFront(Class<? extends Activity> type, Intent intent) throws ClassNotFoundException {
		int launchMode;
		try {
			launchMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
		for (int i = 0; i < mActivities.size() && launchMode == ActivityInfo.LAUNCH_SINGLE_TASK; i++) {
			ActivityController<? extends Activity> controller = mActivities.get(i);
			if (controller.get().getClass() == type) {
				boolean wasStopped = stopped(controller);
				while (mActivities.size() > i + 1) {
					stop(mActivities.remove(mActivities.size() - 1)).destroy();
				}
				if (wasStopped) {
					controller.restart();
				}
				controller.newIntent(intent);
				if (wasStopped) {
					controller.resume();
				}
				mHome = false;
				return true;
			}
		}
		return false;
	}

	/** The device's gallery answers a request for a picture with one of its photos. */
	private void pickPicture(Intent request) {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Uri photo = Uri.parse("content://com.example.gallery/photos/1");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/**
	 * The device's gallery answers a pick from its media store with a photo there (80x60, sky over sand):
	 * a media store Uri whose file the media store names.
	 */
	private void pickFromMediaStore(Intent request) {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 80; x++) {
				image.setRGB(x, y, y < 30 ? 0x3366cc : 0xe0c080);
			}
		}
		File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "photo1.png");
		try {
			file.getParentFile().mkdirs();
			javax.imageio.ImageIO.write(image, "png", file);
			Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
			MediaStoreProvider.sFiles.put(photo, file);
			Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
			shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The device's media store: the file of each of its pictures. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		static final Map<Uri, File> sFiles = new HashMap<Uri, File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			if (sFiles.containsKey(uri)) {
				cursor.addRow(new Object[] { sFiles.get(uri).getAbsolutePath() });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Puts a paper with the text printed on it in front of the device's camera (its photo is a JPEG). */
	private static void showPhoto(String text) {
		java.awt.image.BufferedImage paper = new java.awt.image.BufferedImage(360, 640, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D graphics = paper.createGraphics();
		graphics.setColor(java.awt.Color.WHITE);
		graphics.fillRect(0, 0, paper.getWidth(), paper.getHeight());
		graphics.setColor(java.awt.Color.BLACK);
		graphics.drawString(text, 20, 320);
		graphics.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(paper, "jpeg", jpeg);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ReceiptCamera.show(jpeg.toByteArray());
	}

	/** A finger's tap at the middle of the view, through the window as the touch screen delivers it. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/** Puts a QR code of the text in front of the device's camera. */
	private static void showQrCode(String text) {
		try {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
			byte[] frame = new byte[code.getWidth() * code.getHeight()];
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					frame[y * code.getWidth() + x] = (byte) (code.get(x, y) ? 0 : 255);
				}
			}
			CameraPreview.show(frame, code.getWidth(), code.getHeight());
		} catch (WriterException e) {
			throw new RuntimeException(e);
		}
	}

	static String describe(Intent intent) {
		StringBuilder text = new StringBuilder();
		if (intent.getAction() != null) {
			text.append(intent.getAction().replace("android.intent.action.", ""));
		}
		if (intent.getComponent() != null) {
			text.append(' ').append(intent.getComponent().getShortClassName());
		}
		if (intent.getData() != null) {
			text.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			text.append(" type=").append(intent.getType());
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof Intent) {
					value = "(" + describe((Intent) value) + ")";
				} else if (value instanceof Object[]) {
					value = java.util.Arrays.toString((Object[]) value);
				} else if (value instanceof double[]) {
					value = java.util.Arrays.toString((double[]) value);
				}
				text.append(' ').append(key.replace("android.intent.extra.", "")).append('=').append(value);
			}
		}
		return text.toString();
	}

	/**
	 * Does one user step: page:LABEL, click:TEXT_OR_ID, tap:TEXT (a finger on the view showing it), item:N, scroll:N, pull, type:HINT_OR_ID=TEXT (stars
	 * for a rating bar, yyyy-MM-dd for a date picker, the position dragged to for a seek bar), key:NAME, action:TITLE_OR_ID, back, turn (the device turns), backend:KEY=down|up (a web page's key is
	 * web/NAME, a track's audio/NAME), home, push:JSON_OR_FILE, notification[:BUTTON], scan:TEXT (a QR code of the text held before
	 * the camera for three seconds), link:TEXT (a web page's link), upload:NAME (a web page's file input),
	 * pick:URI (the file picked in the chooser the app opened), wait:SECONDS (time passes), location:LAT,LON (the device's location
	 * providers get a fix there), marker:TITLE (taps that marker on the map), rub:TEXT_OR_ID (a finger rubs
	 * over the whole view, as in scratching a card) or photo:TEXT (a paper with the text before the camera).
	 */
	public AppHost step(String step) {
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		if (verb.matches("page|click|item|type|action")) {
			mBrowser.touchedElsewhere();
		}
		if ("page".equals(verb)) {
			openPage(arg);
		} else if ("click".equals(verb)) {
			click(find(arg, false));
		} else if ("tap".equals(verb)) {
			tap(find(arg, false));
		} else if ("item".equals(verb)) {
			clickItem(Integer.parseInt(arg.trim()));
		} else if ("type".equals(verb)) {
			int eq = arg.indexOf('=');
			View field = find(arg.substring(0, eq), true);
			if (field instanceof RatingBar) {
				((RatingBar) field).setRating(Float.parseFloat(arg.substring(eq + 1)));
			} else if (field instanceof SeekBar) {
				// as the user's drag
				ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, field, "setProgressInternal",
						ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(arg.substring(eq + 1))),
						ReflectionHelpers.ClassParameter.from(boolean.class, true), ReflectionHelpers.ClassParameter.from(boolean.class, false));
			} else if (field instanceof DatePicker) {
				String[] date = arg.substring(eq + 1).split("-");
				((DatePicker) field).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
			} else {
				((EditText) field).setText(arg.substring(eq + 1));
				mTyped = (EditText) field;
			}
			if (field.getParent() instanceof NumberPicker) {
				((NumberPicker) field.getParent()).setValue(Integer.parseInt(arg.substring(eq + 1)));
			}
		} else if ("key".equals(verb)) {
			if (mTyped == null) {
				throw new AssertionError("No field was typed into before key:" + arg);
			}
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.trim());
			mTyped.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			mTyped.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if ("action".equals(verb)) {
			pressAction(arg);
		} else if ("link".equals(verb)) {
			mBrowser.tapLink(activity().getWindow().getDecorView(), arg);
		} else if ("upload".equals(verb)) {
			mBrowser.tapFileInput(activity().getWindow().getDecorView(), arg);
		} else if ("pick".equals(verb)) {
			shadowOf(activity()).receiveResult(mUnanswered.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(arg)));
			mUnanswered = null;
		} else if ("back".equals(verb)) {
			// the back key goes to the focused view first (a web view may go back in its history), then to the activity
			if (!mBrowser.pressBack()) {
				activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		} else if ("scroll".equals(verb)) {
			scrollTo(Integer.parseInt(arg.trim()));
		} else if ("pull".equals(verb)) {
			pull();
		} else if ("turn".equals(verb)) {
			// the device turns: the top activity gets the other orientation
			ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
			android.content.res.Configuration turned = new android.content.res.Configuration(top.get().getResources().getConfiguration());
			turned.orientation = turned.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
					? android.content.res.Configuration.ORIENTATION_PORTRAIT : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
			// a screen that the system rebuilds for it is shown again, which Robolectric leaves out
			top.configurationChange(turned).visible();
		} else if ("home".equals(verb)) {
			stop(mActivities.get(mActivities.size() - 1));
			// the system tells the app that its screens are no longer seen
			RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
			mHome = true;
		} else if ("push".equals(verb)) {
			push(arg);
		} else if ("notification".equals(verb)) {
			tapNotification(arg);
		} else if ("backend".equals(verb)) {
			int eq = arg.indexOf('=');
			backend().setDown(arg.substring(0, eq), "down".equals(arg.substring(eq + 1)));
		} else if ("location".equals(verb)) {
			String[] latLon = arg.split(",");
			setLocation(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
		} else if ("marker".equals(verb)) {
			tapMarker(arg);
		} else if ("rub".equals(verb)) {
			rub(find(arg, false));
		} else if ("photo".equals(verb)) {
			showPhoto(arg);
		} else if ("scan".equals(verb)) {
			showQrCode(arg);
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			CameraPreview.show(null, 0, 0);
		} else if ("wait".equals(verb)) {
			// both clocks run: the main looper's and the real one of the app's timers
			for (long i = Long.parseLong(arg.trim()) * 10; i > 0; i--) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			settle();
		} else {
			throw new IllegalArgumentException("Unknown step: " + step);
		}
		settle();
		return this;
	}

	/** The device's location providers get a fix at the place. */
	private static void setLocation(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).simulateLocation(fix);
		}
	}

	/** Taps the marker with that title on the map on the screen. */
	private void tapMarker(String title) {
		MapView map = (MapView) findAll(new Finder() {
			public boolean matches(View view) {
				return view instanceof MapView && view.isShown();
			}
		});
		if (map == null) {
			throw new AssertionError("No map on the screen");
		}
		for (Overlay overlay : map.getOverlays()) {
			ItemizedOverlay<?> items = overlay instanceof ItemizedOverlay ? (ItemizedOverlay<?>) overlay : null;
			for (int i = 0; items != null && i < items.size(); i++) {
				if (title.equals(items.getItem(i).getTitle())) {
					Point point = map.getProjection().toPixels(items.getItem(i).getPoint(), null);
					long time = android.os.SystemClock.uptimeMillis();
					for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
						android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, action, point.x, point.y - 1, 0);
						map.dispatchTouchEvent(event);
						event.recycle();
					}
					return;
				}
			}
		}
		throw new AssertionError("No marker " + title + " on the map");
	}

	/** Sends a push message (JSON, or a JSON file) through the device's messaging service, GCM or ADM. */
	private static void push(String message) {
		try {
			JSONObject json = new JSONObject(message.trim().startsWith("{") ? message : new String(Files.readAllBytes(Paths.get(message)), "UTF-8"));
			Bundle data = new Bundle();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				data.putString(key, json.get(key).toString());
			}
			Context context = RuntimeEnvironment.getApplication();
			if (!(DeviceSettings.isKindle() ? ADM.deliver(context, data) : GoogleCloudMessaging.deliver(context, data))) {
				throw new AssertionError("The device isn't registered for push messages");
			}
		} catch (JSONException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the latest system notification, or its button with that title. */
	private static void tapNotification(String button) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] posted = manager.getActiveNotifications();
		if (posted.length == 0) {
			throw new AssertionError("No notification");
		}
		android.app.Notification notification = posted[posted.length - 1].getNotification();
		PendingIntent tap = button.isEmpty() ? notification.contentIntent : null;
		for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
			if (button.equals(String.valueOf(notification.actions[i].title))) {
				tap = notification.actions[i].actionIntent;
			}
		}
		if (tap == null) {
			throw new AssertionError("No notification button " + button);
		}
		if ((notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
			manager.cancel(posted[posted.length - 1].getTag(), posted[posted.length - 1].getId());
		}
		try {
			tap.send();
		} catch (PendingIntent.CanceledException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens the page from the tabs on the screen, or else from the side list or grid that the header's icon shows. */
	private void openPage(String label) {
		Activity activity = activity();
		ViewGroup navigation = (ViewGroup) activity.findViewById(R.id.navigation_tabs);
		if (!navigation.isShown()) {
			navigation = (ViewGroup) activity.findViewById(R.id.navigation_grid);
			if (((AdapterView<?>) navigation).getAdapter() == null) {
				navigation = (ViewGroup) activity.findViewById(R.id.navigation_list);
			}
			if (navigation.getVisibility() != View.VISIBLE) {
				click(activity.findViewById(R.id.back_area));
			}
		}
		try {
			android.widget.Adapter adapter = (android.widget.Adapter) navigation.getClass().getMethod("getAdapter").invoke(navigation);
			for (int i = 0; i < adapter.getCount(); i++) {
				if (label.equals(String.valueOf(((com.zalnovio.app.pages.data.IPageData) adapter.getItem(i)).getLabel()))) {
					navigation.getClass().getMethod("performItemClick", View.class, int.class, long.class).invoke(navigation, adapter.getView(i, null, navigation), i, (long) i);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("No page " + label + " in the navigation");
	}

	private static void click(View view) {
		View target = view;
		while (target != null) {
			if (target.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) target.getParent();
				int position = list.getPositionForView(target);
				list.performItemClick(target, position, list.getItemIdAtPosition(position));
				return;
			}
			if (target.hasOnClickListeners() || target.isClickable()) {
				// a disabled view takes the tap and does nothing
				if (target.isEnabled()) {
					target.performClick();
				}
				return;
			}
			if (target.getParent() instanceof android.support.v7.widget.RecyclerView) {
				// a RecyclerView's rows are told of taps through its item touch listeners
				tap((View) target.getParent(), target.getLeft() + target.getWidth() / 2f, target.getTop() + target.getHeight() / 2f);
				return;
			}
			target = target.getParent() instanceof View ? (View) target.getParent() : null;
		}
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			// nothing there takes clicks: the finger's touch goes to what lies under it (a label over a picture),
			// once the user has scrolled it into view
			scrollIntoView(view);
			tap(view);
		} else {
			view.performClick();
		}
	}

	/** Scrolls the scroll views around the view so that its middle shows in the middle of each. */
	private static void scrollIntoView(View view) {
		int[] at = new int[2];
		int[] scrollAt = new int[2];
		for (View scroll = view; scroll.getParent() instanceof View;) {
			scroll = (View) scroll.getParent();
			if (scroll instanceof android.widget.HorizontalScrollView || scroll instanceof android.widget.ScrollView) {
				view.getLocationInWindow(at);
				scroll.getLocationInWindow(scrollAt);
				scroll.scrollBy(scroll instanceof android.widget.ScrollView ? 0 : at[0] - scrollAt[0] + (view.getWidth() - scroll.getWidth()) / 2,
						scroll instanceof android.widget.ScrollView ? at[1] - scrollAt[1] + (view.getHeight() - scroll.getHeight()) / 2 : 0);
			}
		}
	}

	private static void tap(View root, float x, float y) {
		long time = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
			android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time + 50, action, x, y, 0);
			root.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** A finger rubs over the view from its top to its bottom, row by row, through the window as the touch screen delivers it. */
	private static void rub(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		long time = android.os.SystemClock.uptimeMillis();
		int action = android.view.MotionEvent.ACTION_DOWN;
		for (int row = 0; row < 8; row++) {
			for (int i = 0; i <= 8; i++) {
				float x = location[0] + view.getWidth() * (row % 2 == 0 ? i : 8 - i) / 8f;
				float y = location[1] + view.getHeight() * (row + 0.5f) / 8f;
				android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time += 20, row == 7 && i == 8 ? android.view.MotionEvent.ACTION_UP : action, x, y, 0);
				view.getRootView().dispatchTouchEvent(event);
				event.recycle();
				action = android.view.MotionEvent.ACTION_MOVE;
			}
		}
	}

	private View visibleList() {
		View list = findAll(new Finder() {
			public boolean matches(View view) {
				return hasItemClick(view);
			}
		});
		if (list == null) {
			throw new AssertionError("No list on the screen");
		}
		return list;
	}

	/** Scrolls the visible list until row N shows, as a user's fling would; a finger drags a RecyclerView there. */
	private void scrollTo(int position) {
		View list = findAll(new Finder() {
			public boolean matches(View view) {
				// a RecyclerView whose rows go down it (a LinearLayoutManager's)
				return hasItemClick(view) || view instanceof android.support.v7.widget.RecyclerView && view.isShown()
						&& ReflectionHelpers.getField(view, "mLayout") instanceof android.support.v7.widget.LinearLayoutManager
						&& ReflectionHelpers.<Integer>getField(ReflectionHelpers.getField(view, "mLayout"), "mOrientation") == android.support.v7.widget.LinearLayoutManager.VERTICAL;
			}
		});
		if (list == null) {
			throw new AssertionError("No list on the screen");
		}
		if (list instanceof android.support.v7.widget.RecyclerView) {
			drag((android.support.v7.widget.RecyclerView) list, position);
		} else if (list instanceof AdapterView) {
			((AdapterView<?>) list).setSelection(position);
		} else {
			list.scrollTo(0, list.getHeight() * position);
		}
	}

	/** A finger drags the list up, half its height at a time, until row N's top shows in it or it goes no further. */
	private static void drag(android.support.v7.widget.RecyclerView list, int position) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		for (String before = null; !rowShown(list, position);) {
			String now = list.getChildPosition(list.getChildAt(0)) + "@" + list.getChildAt(0).getTop();
			if (now.equals(before)) {
				return; // the list is at its end
			}
			before = now;
			stroke(list.getRootView(), at[0] + list.getWidth() / 2f, at[1] + list.getHeight() * 0.75f, at[1] + list.getHeight() * 0.25f,
					at[1] + list.getHeight() * 0.25f);
		}
	}

	private static boolean rowShown(android.support.v7.widget.RecyclerView list, int position) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (list.getChildPosition(row) == position) {
				return row.getTop() >= 0 && row.getTop() < list.getHeight();
			}
		}
		return false;
	}

	/** Pulls the visible list down from its top, as to refresh it. */
	private void pull() {
		View list = visibleList();
		View pane = list;
		while (pane != null && !(pane instanceof android.support.v4.widget.SwipeRefreshLayout)) {
			pane = pane.getParent() instanceof View ? (View) pane.getParent() : null;
		}
		if (pane == null) {
			throw new AssertionError("The list on the screen can't be pulled to refresh");
		}
		stroke(pane, 50, 10, 40, 400, 400);
	}

	/** A finger touches the view at x and the first y, moves through the other ys and lifts at the last. */
	private static void stroke(View view, float x, float... ys) {
		long time = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == ys.length - 1 ? android.view.MotionEvent.ACTION_UP
					: android.view.MotionEvent.ACTION_MOVE;
			android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time + i * 20, action, x, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private void clickItem(int position) {
		View list = visibleList();
		try {
			Object adapter = list.getClass().getMethod("getAdapter").invoke(list);
			int first = (Integer) list.getClass().getMethod("getFirstVisiblePosition").invoke(list);
			if (list instanceof ListView) {
				position += ((ListView) list).getHeaderViewsCount();
			}
			View row = list instanceof AdapterView ? ((ViewGroup) list).getChildAt(position - first) : null;
			if (row == null) {
				row = ((android.widget.Adapter) adapter).getView(position, null, (ViewGroup) list);
			}
			long id = ((android.widget.Adapter) adapter).getItemId(position);
			list.getClass().getMethod("performItemClick", View.class, int.class, long.class).invoke(list, row, position, id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean hasItemClick(View view) {
		if (!(view instanceof ViewGroup) || !view.isShown()) {
			return false;
		}
		try {
			view.getClass().getMethod("performItemClick", View.class, int.class, long.class);
			return view.getClass().getMethod("getAdapter").invoke(view) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private void pressAction(String titleOrId) {
		try {
			Object header = Injector.getInstance().inject(IPageEnvironment.class);
			Field field = header.getClass().getDeclaredField("mActionBarActions");
			field.setAccessible(true);
			for (IPageEnvironment.Action action : new ArrayList<IPageEnvironment.Action>((List<IPageEnvironment.Action>) field.get(header))) {
				if (titleOrId.equals(action.getTitle()) || titleOrId.equals(String.valueOf(action.getId()))
						|| action.getId() == actionId(titleOrId)) {
					action.toggle();
					action.getResponder().onActionPressed(action);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("No header action " + titleOrId);
	}

	private static int actionId(String name) {
		try {
			return IPageEnvironment.Action.class.getField(name).getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}

	private interface Finder {
		boolean matches(View view);
	}

	private View find(final String text, final boolean field) {
		View view = findAll(new Finder() {
			public boolean matches(View view) {
				if (!view.isShown()) {
					return false;
				}
				if (field) {
					return (view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))
							|| ((view instanceof EditText || view instanceof RatingBar || view instanceof SeekBar || view instanceof DatePicker) && view.getId() > 0
									&& text.equals(view.getResources().getResourceEntryName(view.getId())));
				}
				return (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
						|| (view instanceof TextView && ((TextView) view).getText().length() == 0 && text.equals(String.valueOf(((TextView) view).getHint())))
						|| text.equals(String.valueOf(view.getContentDescription())) || text.equals(idName(view));
			}
		});
		if (view == null) {
			throw new AssertionError("Nothing on the screen shows " + text);
		}
		return view;
	}

	private static String idName(View view) {
		try {
			return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (android.content.res.Resources.NotFoundException e) {
			return null;
		}
	}

	private View findAll(Finder finder) {
		for (View root : roots()) {
			View found = find(root, finder);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, Finder finder) {
		if (finder.matches(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), finder);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The windows on the screen, the top one first: a popup, a dialog, the activity. */
	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			roots.add(popup.getContentView());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				roots.add(dialogs.get(i).getWindow().getDecorView());
			}
		}
		roots.add(activity().getWindow().getDecorView());
		return roots;
	}

	/**
	 * The screen: the activity, the visible texts in order (a dialog's and a popup's first), the header
	 * actions, new toasts, and the intents started since the last print.
	 */
	public String screen() {
		StringBuilder screen = new StringBuilder("== ").append(mHome ? "home" : activity().getClass().getSimpleName()).append('\n');
		List<View> roots = mHome ? new ArrayList<View>() : roots();
		for (int i = 0; i < roots.size(); i++) {
			String prefix = i == roots.size() - 1 ? "" : "[" + (roots.get(i).getParent() == null ? "popup" : "dialog") + "] ";
			texts(roots.get(i), prefix, screen);
		}
		List<String> actions = actions();
		if (!actions.isEmpty()) {
			screen.append("[actions] ").append(actions).append('\n');
		}
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			android.app.Notification notification = posted.getNotification();
			screen.append("[notification] ").append(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
					.append(" | ").append(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
			if (notification.extras.get(android.app.Notification.EXTRA_PICTURE) != null) {
				screen.append(" | [picture]");
			}
			for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
				screen.append(" | [").append(notification.actions[i].title).append(']');
			}
			screen.append('\n');
		}
		if (ShadowToast.shownToastCount() > mToastsSeen) {
			android.widget.Toast toast = ShadowToast.getLatestToast();
			if (ShadowToast.getTextOfLatestToast() != null || toast.getView() == null) {
				screen.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			} else {
				toast.getView().setVisibility(View.VISIBLE);
				texts(toast.getView(), "[toast] ", screen);
			}
		}
		mToastsSeen = ShadowToast.shownToastCount();
		screen.append(mIntents);
		mIntents.setLength(0);
		return screen.toString();
	}

	private List<String> actions() {
		List<String> titles = new ArrayList<String>();
		Object header = Injector.getInstance() == null ? null : Injector.getInstance().inject(IPageEnvironment.class);
		if (header != null && !mHome && activity() instanceof ConduitFragAct) {
			try {
				Field field = header.getClass().getDeclaredField("mActionBarActions");
				field.setAccessible(true);
				for (IPageEnvironment.Action action : (List<IPageEnvironment.Action>) field.get(header)) {
					titles.add(action.getTitle() != null ? action.getTitle() : String.valueOf(action.getId()));
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		return titles;
	}

	private void texts(View view, String prefix, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString().trim();
			if (view instanceof CompoundButton) {
				text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
			}
			if (!text.isEmpty()) {
				screen.append(prefix).append(text).append('\n');
			} else if (textView.getHint() != null && textView.getHint().length() > 0) {
				screen.append(prefix).append("[hint] ").append(textView.getHint()).append('\n');
			}
		} else if (view instanceof WebView) {
			String page = mBrowser.describe((WebView) view);
			if (!page.isEmpty()) {
				screen.append(prefix).append("[web] ").append(page).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), prefix, screen);
			}
		}
	}
}
