/*
 * Loads an app's remote configuration in stages and turns it into runtime state, then tells
 * registered observers whether loading worked. initialAppEngine starts the service-map request on
 * a new thread, and setAppId installs the default request parameters; whichever of these finishes
 * second lets loadAMS fetch the app document. That document then starts a template request and a
 * translation request at the same time. When both have finished, createApp runs AppGenerate in the
 * background, which applies social, localization, color, navigation and page data. Each failure
 * marks its own stage as failed and notifies observers with an error, and startRetryProcess reruns
 * only the failed stages.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.geoFence.parser.GeoFenceDataParser;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.zalnovio.appx.analytics.IAnalyticsManager;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the loaded JSON and the per-stage status flags, shared between the loader
 * threads, service callbacks and the background task.
 */
public class AppEngine {
	private static final String TAG = "AppEngine";

	/**
	 * Action codes passed to observers. mLastAction keeps the latest one so that an observer
	 * registering late can have it replayed; ACTION_NONE triggers no callback.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_FINISHED_UPLOAD_DATA = 1;
	private static final int ACTION_ERROR_LOADING = 2;
	/**
	 * Stage states for serviceMapLoaded, colorServiceFlag, translationServiceFlag and
	 * setAppIdFinished. Because int fields default to 0, every stage reads as SERVICE_RUNNING
	 * until it is set otherwise, so loadAMS waits for setAppId even on first use.
	 */
	private static final int SERVICE_RUNNING = 0;
	private static final int SERVICE_FINISHED = 1;
	private static final int SERVICE_FAILED = 2;

	private static final String GEOFENCE_GET_FENCES = "GEOFENCE_GET_FENCES";
	/**
	 * Style template used for colors: either the inline layout.template from AMS or the "data"
	 * object fetched by its styleTemplateId.
	 */
	private JSONObject mTemplateJson;
	private JSONObject mLocalizationJson;
	/**
	 * The "data" object of the AMS response. initDeveloperModeAMSSettings edits it in place,
	 * addAboutUsInfoPage appends to its pages, and the retry path reuses it.
	 */
	private JSONObject mAms;
	private boolean mWebPlatformFinishedLoading;
	private boolean mShouldLoadWebView;
	private static AppEngine instance;
	private List<AppEngineObserver> mObservers;
	private Context mContext;
	private int colorServiceFlag;
	private int translationServiceFlag;
	private int serviceMapLoaded;
	/**
	 * Gate for notifyObservers. Every notification path sets it to true first, and notifyObservers
	 * clears it under MUTEX, so a call made without setting it again notifies nobody.
	 */
	private boolean changed;
	private final Object MUTEX = new Object();
	private String mAppId;
	private String mAppVersion;
	/**
	 * Set to SERVICE_FINISHED by setAppId and back to SERVICE_RUNNING by resetAppId; loadAMS only
	 * proceeds while it is finished.
	 */
	private int setAppIdFinished;
	private static final String AMS_TRANSLATION_KEY = "AMS_TRANSLATION_GET";
	private static final String AMS_APP_STYLE_KEY = "AMS_APP_STYLE_GET";
	private static final String AMS_GET_KEY = "AMS_APP_GET";
	private static final String ANALYTICS_SETTINGS_KEY = "ANALYTICS_SETTINGS_GET";
	/**
	 * Product list sent with every translation request.
	 */
	private static final String AMS_TRANSLATION_PRODUCT = "mobile.client,mobile.localeFormat";
	private String mServiceMapUrl;
	/**
	 * Chooses the exec type for the AMS request only; the template, translation and geofence
	 * requests always use HIT_AND_RUN_SILENT.
	 */
	private boolean mForceNetworkOnAms = false;
	private int mLastAction = ACTION_NONE;

	/**
	 * Lazily creates the shared instance. mObservers stays null until initialAppEngine runs, so
	 * that call must come before registerObserver.
	 */
	public static AppEngine getInstance() {
		if (instance == null) {
			instance = new AppEngine();
		}
		return instance;
	}

	/**
	 * Stores the context, version and service-map URL and replaces the observer list with an empty
	 * one, which drops any observers registered before. It then loads the service map on a new
	 * thread so the caller is not blocked.
	 */
	public void initialAppEngine(Context context, String appVersion, String serviceMapUrl) {
		mContext = context;
		mAppVersion = appVersion;
		mServiceMapUrl = serviceMapUrl;
		mObservers = new ArrayList<AppEngineObserver>();
		mWebPlatformFinishedLoading = false;
		mShouldLoadWebView = false;
		new Thread(new Runnable() {
			public void run() {
				loadServiceMap();
			}
		}).start();
	}

	/**
	 * On success, stores the analytics settings URL in preferences when the service map has an
	 * entry for it, asks the injector for the analytics manager, and calls loadAMS. Because
	 * setAppId also calls loadAMS, whichever of the two finishes second starts the AMS request. On
	 * failure, observers get ACTION_ERROR_LOADING, and startRetryProcess restarts from here.
	 */
	private void loadServiceMap() {
		serviceMapLoaded = SERVICE_RUNNING;
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(mServiceMapUrl, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				serviceMapLoaded = SERVICE_FINISHED;
				IServiceMap.IServiceMapEntry analyticsSettings = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(ANALYTICS_SETTINGS_KEY);
				if (analyticsSettings != null) {
					PreferencesWrapper.saveString(ANALYTICS_SETTINGS_KEY, analyticsSettings.getUrl(), true);
				}
				Injector.getInstance().inject(IAnalyticsManager.class);
				loadAMS();
			}

			@Override
			public void fail(String errorMsg) {
				serviceMapLoaded = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
				Utils.Log.e(TAG, "Error while trying to load the service map");
			}
		});
	}

	/**
	 * Marks the app id as not set, so loadAMS waits for the next setAppId. Clearing mLastAction
	 * stops observers registered afterwards from getting an earlier result replayed.
	 */
	public void resetAppId() {
		setAppIdFinished = SERVICE_RUNNING;
		mLastAction = ACTION_NONE;
	}

	public void setForceNetworkOnAms(boolean forceNetworkOnAms) {
		mForceNetworkOnAms = forceNetworkOnAms;
	}

	/**
	 * Builds default parameters from the app id, the version and the saved device id (the UDID is
	 * added only when one is stored) and hands them to UrlGenerator before attempting loadAMS. A
	 * JSON put error is only logged, and the parameters built so far are still used.
	 */
	public synchronized void setAppId(String appId) {
		this.mAppId = appId;
		JSONObject defaultParams = new JSONObject();
		try {
			defaultParams.put("appId", mAppId);
			defaultParams.put("appVersion", mAppVersion);
			String deviceId = PreferencesWrapper.getStringValue("device_udid", null);
			if (deviceId != null) {
				defaultParams.put("UDID", deviceId);
			}
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Json Put Error");
		}
		Utils.setApplicationVersion(mAppVersion);
		UrlGenerator.getInstance().addDefaultParams(defaultParams);
		setAppIdFinished = SERVICE_FINISHED;
		loadAMS();
	}

	/**
	 * Both preconditions must hold. For example, if setAppId runs while the service map is still
	 * loading, this logs and returns; the later service-map success calls it again and then passes
	 * both checks. The request itself runs on a new thread.
	 */
	private void loadAMS() {
		if (setAppIdFinished != SERVICE_FINISHED) {
			Utils.Log.i(TAG, "loadAMS - There's still no app id to load app");
		} else if (serviceMapLoaded != SERVICE_FINISHED) {
			Utils.Log.i(TAG, "loadAMS - There's still no service map");
		} else {
			new Thread(new Runnable() {
				public void run() {
					JSONObject params = new JSONObject();
					try {
						params.put("appId", mAppId);
						params.put("deviceType", DeviceSettings.getDeviceType());
						params.put("appVersion", mAppVersion);
					} catch (JSONException e) {
						Utils.Log.e(TAG, "Error while trying to put params for AMS service");
					}
					try {
						// Captured before the request so the success callback can record the
						// elapsed loading time in its analytics record.
						final long startTime = System.currentTimeMillis();
						Injector.getInstance().inject(IServices.class)
								.executeService(AMS_GET_KEY, params, new CallBack<JSONObject>() {
									@Override
									public void success(JSONObject result) {
										Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
												new AnalyticsBuilderObject.Builder()
														.category(0).action(8)
														.loadingTime(System.currentTimeMillis() - startTime).build());
										if (result != null) {
											mAms = result.optJSONObject("data");
											if (mAms != null) {
												// Both flags go back to running before the two
												// requests start, so createApp waits for both
												// answers from this round.
												colorServiceFlag = SERVICE_RUNNING;
												translationServiceFlag = SERVICE_RUNNING;
												// Developer overrides are applied to mAms before it
												// is read, so an overridden culture is the one
												// loadTranslation sends.
												initDeveloperModeAMSSettings(mAms);
												loadTemplate(mAms);
												loadTranslation(mAms);
											} else {
												// A response without a "data" object counts as a
												// service-map failure, so a retry restarts the whole
												// chain from loadServiceMap.
												serviceMapLoaded = SERVICE_FAILED;
												changed = true;
												notifyObservers(ACTION_ERROR_LOADING);
											}
										}
									}

									@Override
									public void fail(String errorMsg) {
										Utils.Log.e(TAG, "Error while trying to load the AMS");
										serviceMapLoaded = SERVICE_FAILED;
										changed = true;
										notifyObservers(ACTION_ERROR_LOADING);
									}
								}, null, mForceNetworkOnAms ? IServices.ExecType.FORCE_NETWORK : IServices.ExecType.HIT_AND_RUN_SILENT, null);
					} catch (Exception e) {
						Utils.Log.e(TAG, "Error while trying to execute AMS_APP_GET service", e);
						serviceMapLoaded = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}
			}).start();
		}
	}

	/**
	 * Writes the developer-mode overrides into the AMS JSON in place: RTL and culture into meta,
	 * and the navigation layout into layout.navigation. Each override applies only when it is
	 * enabled and its target object exists. Any exception is logged and the AMS is used as it
	 * stands.
	 */
	private void initDeveloperModeAMSSettings(JSONObject ams) {
		try {
			DeveloperModeSettings developerModeSettings = DeveloperModeSettings.getInstance();
			if (developerModeSettings != null && ams != null) {
				JSONObject metaJson = ams.optJSONObject("meta");
				if (metaJson != null) {
					if (developerModeSettings.isRTLParameterOverridden()) {
						metaJson.putOpt("isRtl", developerModeSettings.isRTL());
					}
					if (developerModeSettings.isLocaleParameterOverridden()) {
						metaJson.putOpt("culture", developerModeSettings.getLocale());
					}
				}
				if (developerModeSettings.isNavigationLayoutParameterOverridden()) {
					JSONObject layoutJson = ams.optJSONObject("layout");
					if (layoutJson != null) {
						layoutJson.putOpt("navigation", developerModeSettings.getNavigationLayout());
					}
				}
			}
		} catch (Exception e) {
			Utils.Log.e(getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * A blank styleTemplateId means the inline template is final, so color is marked finished
	 * right away and synchronously. Otherwise the style service is called with that id, and its
	 * "data" becomes the template.
	 */
	private void loadTemplate(JSONObject ams) {
		JSONObject templateJson = ams.optJSONObject("layout").optJSONObject("template");
		String styleTemplateId = templateJson.optString("styleTemplateId");
		if (Utils.Strings.isBlankString(styleTemplateId)) {
			mTemplateJson = templateJson;
			colorFinished();
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("styleTemplateId", styleTemplateId);
			} catch (JSONException e1) {
				Utils.Log.e(TAG, "Error while trying to put params for AMS service");
			}
			try {
				Injector.getInstance().inject(IServices.class).executeService(AMS_APP_STYLE_KEY, params, new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						if (result != null) {
							mTemplateJson = result.optJSONObject("data");
							colorFinished();
						} else {
							// A null result counts as a color failure, so startRetryProcess will
							// call loadTemplate again with the stored mAms.
							colorServiceFlag = SERVICE_FAILED;
							changed = true;
							notifyObservers(ACTION_ERROR_LOADING);
						}
					}

					@Override
					public void fail(String errorMsg) {
						Utils.Log.e(TAG, "Failed to execute service AMS_APP_STYLE_GET");
						colorServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}, null, IServices.ExecType.HIT_AND_RUN_SILENT, null);
			} catch (Exception e1) {
				Utils.Log.e(TAG, "Error while trying to execute AMS_APP_STYLE_GET service");
				e1.printStackTrace();
				colorServiceFlag = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
			}
		}
	}

	/**
	 * The request culture comes from meta.culture, after any developer override. On success the
	 * response's "data" becomes the localization JSON.
	 */
	private void loadTranslation(JSONObject ams) {
		String culture = ams.optJSONObject("meta").optString("culture");
		JSONObject params = new JSONObject();
		try {
			params.put("product", AMS_TRANSLATION_PRODUCT);
			params.put("culture", culture);
			params.put("deviceType", DeviceSettings.getDeviceType());
		} catch (JSONException e1) {
			Utils.Log.e(TAG, "Error while trying to put params for AMS_TRANSLATION service");
		}
		try {
			Injector.getInstance().inject(IServices.class).executeService(AMS_TRANSLATION_KEY, params, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					if (result != null) {
						mLocalizationJson = result.optJSONObject("data");
						translationFinished();
					} else {
						translationServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}

				@Override
				public void fail(String errorMsg) {
					Utils.Log.e(TAG, "Failed to execute service AMS_TRANSLATION_GET");
					translationServiceFlag = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);
				}
			}, null, IServices.ExecType.HIT_AND_RUN_SILENT, null);
		} catch (Exception e1) {
			Utils.Log.e(TAG, "Error while trying to execute AMS_TRANSLATION_GET service", e1);
			translationServiceFlag = SERVICE_FAILED;
			changed = true;
			notifyObservers(ACTION_ERROR_LOADING);
		}
	}

	/**
	 * Called after each of the two requests finishes. It starts AppGenerate only when both flags
	 * are finished; for example, if translation finishes first, color is still running and nothing
	 * happens until colorFinished calls this again.
	 */
	private void createApp() {
		if (SERVICE_FINISHED == colorServiceFlag && SERVICE_FINISHED == translationServiceFlag) {
			startAsyncTaskInParallel(new AppGenerate(mContext), mAms, mLocalizationJson, mTemplateJson);
		}
	}

	private void sendFacebookAdsEvent(String facebook_app_id) {
		AppEventsLogger.activateApp(mContext, facebook_app_id);
	}

	/**
	 * Synchronized together with translationFinished, so the two callbacks cannot check the flags
	 * at the same time.
	 */
	public synchronized void colorFinished() {
		colorServiceFlag = SERVICE_FINISHED;
		createApp();
	}

	public synchronized void translationFinished() {
		translationServiceFlag = SERVICE_FINISHED;
		createApp();
	}

	/**
	 * A null observer throws, and an observer already in the list is ignored. A new observer
	 * immediately gets mLastAction: if loading already failed (ACTION_ERROR_LOADING), it receives
	 * appLoadingFailed at once; with ACTION_NONE it receives nothing.
	 */
	public void registerObserver(AppEngineObserver obj) {
		Utils.Log.i(TAG, "registerObserver - observer: " + obj);
		if (obj == null) {
			throw new NullPointerException("Null Observer");
		}
		if (!mObservers.contains(obj)) {
			mObservers.add(obj);
			notifyObserver(obj, mLastAction);
		}
	}

	public void unregisterObserver(AppEngineObserver obj) {
		mObservers.remove(obj);
	}

	/**
	 * mLastAction is recorded even when the changed gate stops the notification. The snapshot is
	 * taken under MUTEX and iterated outside it, so observers can register or unregister from
	 * inside a callback without affecting this loop.
	 */
	public void notifyObservers(int action) {
		Utils.Log.i(TAG, "notifyObservers - action: " + action);
		mLastAction = action;
		List<AppEngineObserver> observersLocal;
		//synchronization is used to make sure any observer
		//registered after message is received is not notified
		synchronized (MUTEX) {
			if (!changed) {
				return;
			}
			observersLocal = new ArrayList<AppEngineObserver>(mObservers);
			changed = false;
		}
		for (AppEngineObserver obj : observersLocal) {
			notifyObserver(obj, action);
		}
	}

	/**
	 * Maps an action code to an observer callback; ACTION_NONE and any other code produce no call.
	 */
	private void notifyObserver(AppEngineObserver obj, int action) {
		switch (action) {
			case ACTION_NONE: {
				break;
			}
			case ACTION_FINISHED_UPLOAD_DATA: {
				obj.updateFinishUploadData();
				break;
			}
			case ACTION_ERROR_LOADING: {
				obj.appLoadingFailed();
				break;
			}
		}
	}

	/**
	 * Reruns only the failed stages. A service-map failure, which the AMS error paths also report,
	 * restarts the full chain through loadServiceMap, called directly on the caller's thread.
	 * Otherwise a failed template or translation request is repeated with the stored mAms, and a
	 * finished one is left as it is.
	 */
	public void startRetryProcess() {
		mLastAction = ACTION_NONE;
		if (serviceMapLoaded == SERVICE_FAILED) {
			serviceMapLoaded = SERVICE_RUNNING;
			loadServiceMap();
		} else {
			if (colorServiceFlag == SERVICE_FAILED) {
				colorServiceFlag = SERVICE_RUNNING;
				loadTemplate(mAms);
			}
			if (translationServiceFlag == SERVICE_FAILED) {
				translationServiceFlag = SERVICE_RUNNING;
				loadTranslation(mAms);
			}
		}
	}

	/**
	 * The web-view flags are only stored and returned; nothing else in this class reads them.
	 */
	public void setWebViewFinishedLoading(boolean isFinished) {
		this.mWebPlatformFinishedLoading = isFinished;
	}

	public void setShouldLoadWebView(boolean shouldLoad) {
		this.mShouldLoadWebView = shouldLoad;
	}

	public boolean getShouldLoadWebView() {
		return this.mShouldLoadWebView;
	}

	public boolean getWebPageFinishedLoading() {
		return this.mWebPlatformFinishedLoading;
	}

	/**
	 * Returns the live AMS object, the same one AppGenerate and addAboutUsInfoPage modify.
	 */
	public JSONObject getAms() {
		return mAms;
	}

	public JSONObject getLocalization() {
		return mLocalizationJson;
	}

	public JSONObject getTemplate() {
		return mTemplateJson;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public String getServiceMapUrl() {
		return mServiceMapUrl;
	}

	/**
	 * Callbacks used by notifyObserver: updateFinishUploadData for ACTION_FINISHED_UPLOAD_DATA and
	 * appLoadingFailed for ACTION_ERROR_LOADING.
	 */
	public interface AppEngineObserver {
		void updateFinishUploadData();

		void appLoadingFailed();
	}

	/**
	 * Takes the AMS, translation and template JSON in that order and returns the action code that
	 * onPostExecute passes to the observers.
	 */
	private class AppGenerate extends AsyncTask<JSONObject, Void, Integer> {
		private final Context appContext;

		public AppGenerate(Context context) {
			this.appContext = context;
		}

		@Override
		protected Integer doInBackground(JSONObject... jsonObjects) {
			Utils.Log.i(TAG, "AppGenerate-doInBackground: start");
			int result = ACTION_ERROR_LOADING;
			JSONObject AMS = null;
			JSONObject Translation = null;
			JSONObject Template = null;
			// Any argument count other than three leaves all three null, so the task returns
			// ACTION_ERROR_LOADING without doing anything.
			if (!(jsonObjects == null || 3 != jsonObjects.length)) {
				AMS = jsonObjects[0];
				Translation = jsonObjects[1];
				Template = jsonObjects[2];
			}
			if (AMS != null && Translation != null && Template != null) {
				try {
					Utils.Log.i(TAG, "AppGenerate-doInBackground: valid - start");
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Social settings - start");
					// getJSONObject and getJSONArray throw JSONException when a key is missing, as
					// here for settings, overrideServices or layout.colorTheme, so the catch below
					// ends the task with an error result.
					JSONObject appSettings = AMS.getJSONObject("settings");
					JSONObject appSocial = AMS.optJSONObject("social");
					String facebookAppId = null;
					boolean isToPostEvents = false;
					if (appSocial != null) {
						JSONObject facebookJson = appSocial.optJSONObject("facebook");
						if (facebookJson != null) {
							// The token from settings is saved only when none is stored, so an
							// existing token is never overwritten.
							String token = PreferencesWrapper.getStringValue("access_token", null);
							if (token == null) {
								PreferencesWrapper.saveString("access_token",
										ParseUtils.getStringValueNotNull(appSettings, "fbAccessToken"), false);
							}
							facebookAppId = ParseUtils.getStringValueNotNull(facebookJson, "appId");
							PreferencesWrapper.saveString("facebook_app_id", facebookAppId, false);
							PreferencesWrapper.commit();
							isToPostEvents = facebookJson.optBoolean("postEvents", false);
						}
					}
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Social settings - finish");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Facebook promotion integration - start");
					// isFirstTimeInstall defaults to true and is cleared only after the event is
					// sent. If the Facebook app id or postEvents is missing, the event can still
					// be sent on a later run once they appear.
					if (PreferencesWrapper.getBooleanValue("isFirstTimeInstall", true)
							&& !Utils.Strings.isBlankString(facebookAppId) && isToPostEvents) {
						sendFacebookAdsEvent(facebookAppId);
						PreferencesWrapper.saveBoolean("isFirstTimeInstall", false, true);
					}
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Facebook promotion integration - finish");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting override services - start");
					JSONArray overrideServicesArray = appSettings.getJSONArray("overrideServices");
					Injector.getInstance().inject(IServices.class).setOverrideServices(overrideServicesArray);
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting override services - finish");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting localization - start");
					// Order matters: base translation, then overrides, then save, so the saved
					// translation already includes the overrides.
					Injector.getInstance().inject(ILocalization.class).setLocalizationData(Translation);

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting override localization - start");
					JSONObject overrideTranslation = appSettings.optJSONObject("overrideTranslation");
					Injector.getInstance().inject(ILocalization.class).overrideTranslation(overrideTranslation);
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting override localization - finish");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Saving final localization - start");
					Injector.getInstance().inject(ILocalization.class).saveTranslation(appContext);
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Saving final localization - finish");
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting localization - finish");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting color template - start");
					JSONObject colorTheme = AMS.getJSONObject("layout").getJSONObject("colorTheme");
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Processing color template - start");
					// Fills the template's color placeholders from colorTheme, then parses the
					// result into a map from component key to state key to applier.
					JSONObject replacedColors = ColorsEngine.replaceTemplateWithColors(Template, colorTheme);
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Processing color template - finish");
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Parsing color template - start");
					HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> colorAppliersMap = LayoutParser.parse(replacedColors);
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Parsing color template - finish");

					if (colorTheme != null) {
						HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> customColorAppliersMap = null;
						// colorTheme.layout holds per-component overrides, prepared the same way
						// as the base template.
						JSONObject customColors = colorTheme.optJSONObject("layout");
						if (customColors != null) {
							Utils.Log.i(TAG, "AppGenerate-doInBackground: Processing override color template - start");
							customColors = ColorsEngine.replaceTemplateWithColors(customColors, colorTheme);
							Utils.Log.i(TAG, "AppGenerate-doInBackground: Parsing override color template");
							customColorAppliersMap = LayoutParser.parse(customColors);
							Utils.Log.i(TAG, "AppGenerate-doInBackground: Processing override color template - finish");
						}

						if (customColorAppliersMap != null) {
							Utils.Log.i(TAG, "AppGenerate-doInBackground: Replacing with override color template - start");
							HashMap<String, LayoutApplier.ColorApplier> appliers;
							HashMap<String, LayoutApplier.ColorApplier> customAppliers;

							// A component missing from the base map is added whole; for a
							// component already there, only the overriding states are replaced.
							// For example, base states default and selected, with an override for
							// selected only, keep the base default and take the new selected.
							for (String key : customColorAppliersMap.keySet()) {
								appliers = colorAppliersMap.get(key);
								customAppliers = customColorAppliersMap.get(key);

								if (appliers == null) {
									colorAppliersMap.put(key, customAppliers);
								} else {
									for (String stateKey : customAppliers.keySet()) {
										appliers.put(stateKey, customAppliers.get(stateKey));
									}
								}
							}
							Utils.Log.i(TAG, "AppGenerate-doInBackground: Replacing with override color template - finish");
						}
					}

					// The map is installed only after the merge, so LayoutApplier never sees the
					// map without its overrides.
					LayoutApplier.getInstance().setColorAppliersMap(colorAppliersMap);
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting color template - finish");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting global appId - start");
					JSONObject defaultParams = new JSONObject();
					defaultParams.put("globalAppId", AMS.optString("globalAppId"));
					UrlGenerator.getInstance().addDefaultParams(defaultParams);
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting global appId - finish");

					Utils.Log.i(TAG, "Setting application data");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting navigation - start");
					INavigationProvider navigationProvider = Injector.getInstance().inject(INavigationProvider.class);
					navigationProvider.setNavigation(AMS.optJSONObject("layout"));
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting navigation - finish");

					// When navigation has no home page, an Info page is appended to the AMS pages
					// before IAppData receives the data.
					if (!navigationProvider.hasHomePage()) {
						addAboutUsInfoPage(AMS);
					}

					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting AppData - start");
					// addMockPage returns the object it is given, so IAppData receives AMS
					// including any Info page.
					Injector.getInstance().inject(IAppData.class).setData(addMockPage(AMS));
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting AppData - finish");

					//request geofence
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting GeoFence - start");
					// The geofence request does not change the task result: its failure is only
					// logged, and on success the geo_fences array goes to GeoFenceDataParser.
					JSONObject params = new JSONObject();
					try {
						params.put("appId", mAppId);
					} catch (JSONException e1) {
						Utils.Log.e(TAG, "Error while trying to put params for " + GEOFENCE_GET_FENCES + " service ");
					}
					try {
						Injector.getInstance().inject(IServices.class).executeService(GEOFENCE_GET_FENCES, params,
								new CallBack<JSONObject>() {
									@Override
									public void success(JSONObject result) {
										if (result != null) {
											JSONArray geoFencingJsonArray = result.optJSONObject("data").optJSONArray("geo_fences");
											GeoFenceDataParser.getGeoFenceDataParser().setData(geoFencingJsonArray);
										}
									}

									@Override
									public void fail(String errorMsg) {
										Utils.Log.e(TAG, "Failed to execute service " + GEOFENCE_GET_FENCES);
									}
								}, null, IServices.ExecType.HIT_AND_RUN_SILENT, null);
					} catch (Exception e1) {
						Utils.Log.e(TAG, "Error while trying to execute " + GEOFENCE_GET_FENCES + " service", e1);
					}
					Utils.Log.i(TAG, "AppGenerate-doInBackground: Setting GeoFence - finish");

					Utils.Log.i(TAG, "AppGenerate-doInBackground: valid - finish");
					// Reached only when every step above ran without a JSONException.
					result = ACTION_FINISHED_UPLOAD_DATA;
				} catch (JSONException e) {
					Utils.Log.e(TAG, "Failed to generate app: ", e);
				}
			}
			Utils.Log.i(TAG, "AppGenerate-doInBackground: finish");
			return result;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			Utils.Log.i(TAG, "AppGenerate-onPostExecute: Notifying the listeners - start");
			final int result = integer;
			changed = true;
			ReportUserLogin.getInstance(appContext).notifyLogin();
			notifyObservers(result);
			Utils.Log.i(TAG, "AppGenerate-onPostExecute: Notifying the listeners - finish");
		}
	}

	/**
	 * Before Honeycomb, execute is used; on later versions the task runs on the shared thread pool
	 * so it does not queue behind other AsyncTasks on the default serial executor.
	 */
	private void startAsyncTaskInParallel(AppGenerate task, JSONObject ams, JSONObject translation, JSONObject colorTemplate) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(ams, translation, colorTemplate);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ams, translation, colorTemplate);
		}
	}
	
	/**
	 * Returns the parsed color object, or null if parsing fails, because the exception is
	 * swallowed.
	 */
	private JSONObject buildMockCustomColors() {
		JSONObject object = null;
		try {
			object = new JSONObject("{\n"+
                "	contTypeB: {\n" +
                "		rateIcn: {\n" +
                "			type: \"icon\",\n" +
                "			data: {\n" +
                "				default: {\n" +
                "					type: \"solid\",\n" +
                "					color: \"#FF00FF00\" \n" +
                "				},\n" +
                "				selected: {\n" +
                "					type: \"solid\",\n" +
                "					color: \"#FFFF0000\"\n" +
                "				}\n" +
                "			}\n" +
                "		}\n" +
                "	}\n" +
                "}");
		} catch (JSONException e) {
		}
		return object;
	}
	
	/**
	 * Returns ams itself. The fixed page would be appended to its pages array only when addMock is
	 * true, and here that constant is false.
	 */
	private JSONObject addMockPage(JSONObject ams) {
		final boolean addMock = false;
		if(addMock){
			JSONObject page = null;
			try {
					page = new JSONObject("{\n" +
									"    id: \"d8770508-827c-4f47-97b9-60715a043c1a\",\n" +
									"    label: \"LoyaltyProgram\",\n" +
									"    icon: \"http://www.emoticonswallpapers.com/avatar/logos/Superman-Blue-Logo.gif\",\n" +
									"    deviceIcon: null,\n" +
									"    type: \"864f3f31-0f06-4418-81e1-9708fcaa3012\",\n" +
									"    version: null,\n" +
									"    minVersion: \"3.0.0.0\",\n" +
									"    devicesMeta: {\n" +
									"        layouts: null,\n" +
									"        layout: null,\n" +
									"        pageLayout: -1,\n" +
									"        items: [ ]\n" +
									"    },\n" +
									"    meta: {\n" +
									"        layout: null,\n" +
									"        pageLayout: -1,\n" +
									"        items: [{\n" +
									"            id: \"c7f0d05a-9999-8888-8e6c-90f9990ebeee\",\n" +
									"            name: \"tab1\",\n" +
									"    params: {\n" +
									"        listId: \"520A35F5-701F-445C-A76B-8859DD5AED17\"\n" +
									"    }\n" +
									"        }]\n" +
									"    },\n" +
									"    displayDevices: 0,\n" +
									"    alias: \"LoyaltyProgramPage\"\n" +
									"}");
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Building QRReader page: ", e);
			}
			
			if(page != null){
				ams.optJSONArray("pages").put(page);
			}
		}
		return ams;
	}
	
	/**
	 * Builds a fixed page, then replaces its label with the localized string and its icon with
	 * settings.info.iconUrl. putOpt ignores a null value, so a missing translation or icon keeps
	 * the fixed one.
	 */
	private JSONObject addAboutUsInfoPage(JSONObject ams) {
		JSONObject page = null;
		try {
			String infoText = Injector.getInstance().inject(ILocalization.class)
					.getTranslatedString("{$AppInfoSidebarListTitle}",
							null, null);
			page = new JSONObject("{\n" +
					"    id: \"93fea0bd-6134-4796-8410-622bb6fe77d9\",\n" +
					"    label: \"Info\",\n" +
					"    icon: \"http://images.example/icon/48\",\n" +
					"    deviceIcon: null,\n" +
					"    type: \"f6d3ca54-01f3-43fe-8f8d-3807ccdbab98\",\n" +
					"    version: null,\n" +
					"    minVersion: \"0.0.0.0\",\n" +
					"    devicesMeta: {\n" +
					"        layouts: null,\n" +
					"        layout: null,\n" +
					"        pageLayout: -1,\n" +
					"        items: [ ]\n" +
					"    },\n" +
					"    meta: {\n" +
					"        layout: null,\n" +
					"        pageLayout: -1,\n" +
					"        items: [ ]\n" +
					"    },\n" +
					"    displayDevices: 0,\n" +
					"    alias: \"Info\"\n" +
					"}");
			page.putOpt("label", infoText);
			JSONObject appSettingsJson = ams.optJSONObject("settings");
			if (appSettingsJson != null) {
				JSONObject info = appSettingsJson.optJSONObject("info");
				if (info != null) {
					String iconUrl = ParseUtils.getStringValueNotNull(info, "iconUrl", null);
					page.putOpt("icon", iconUrl);
				}
			}

		} catch (JSONException e) {
			Utils.Log.e(TAG, "Building About Us Info page failed : ", e);
		}

		// If parsing failed, page is null and nothing is appended; ams is returned either way.
		if (page != null) {
			ams.optJSONArray("pages").put(page);
		}
		return ams;
	}
}
