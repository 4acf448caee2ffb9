/*
 * Gets a push registration id, through Amazon ADM on Kindle devices and through GCM elsewhere, and
 * then posts a JSON record of the device to the "UMS_USER_POST" service. notifyLogin builds a
 * listener and starts registration. On success the listener stores the id in preferences and posts
 * it; on failure it posts with a null push id, so the device record is sent either way. The single
 * instance keeps the Context passed on the first getInstance call.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.adm.AmazonADMMessageHandler;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.gcm.GCMListener;
import com.zalnovio.app.gcm.GCMRegistration;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ReportUserLogin {

	private static final String PARAM_DEVICE_ID_KEY = "deviceId";
	private static final String PARAM_PUSH_ID_KEY = "pushId";
	private static final String PARAM_OS_VERSION_KEY = "osVersion";
	private static final String PARAM_DEVICE_LOCALE_KEY = "deviceLocale";
	private static final String PARAM_DEVICE_TYPE_ID_KEY = "deviceTypeId";
	private static final String PARAM_APP_ID_KEY = "appId";
	private static final String PARAM_APP_VERSION_KEY = "appVersion";
	private static final String PARAM_PUSH_PROVIDER_ID_KEY = "pushProviderId";
	
	private static final int PROVIDER_ID_GCM = 1;
	private static final int PROVIDER_ID_ADM = 2;

	private static String TAG = ReportUserLogin.class.getSimpleName();
	/**
	 * Later getInstance calls ignore their context argument and reuse the one stored here.
	 */
	private static ReportUserLogin mInstance = null;
	private Context mContext;

	
	public static ReportUserLogin getInstance(Context context) {
		if(mInstance==null){
			mInstance = new ReportUserLogin(context);
		}
		return mInstance;
	}

	private ReportUserLogin(Context context) {
		mContext = context;
	}
	

	  
	public void notifyLogin() {
		

		// Only the two register callbacks do any work; the unregister callbacks are empty.
		GCMListener regListenner = new GCMListener() {

			@Override
			public void unregisterSuccess() {
			}

			@Override
			public void unregisterFail() {
			}
			
			@Override
			public void registerSuccess(String regId) {
				// The id is saved before the post, so it is kept even if the network call fails.
				storeRegistrationId(regId);
				sendUmsUserPost(regId);
			}
			
			@Override
			public void registerFail() {
				Utils.Log.w(TAG, "Push registration failed");
				sendUmsUserPost(null);
			}
		};
		
		registerPushNotification(regListenner);
		
	}

	/**
	 * Reads back the value that storeRegistrationId saves under the same "registration_id" key.
	 */
	private String getRegistrationId() {
		return PreferencesWrapper.getStringValue("registration_id");
	}
	
	private void storeRegistrationId(String registrationId){
		PreferencesWrapper.saveString("registration_id", registrationId, true);
	}

	private void registerPushNotification(GCMListener regListenner) {
		// On Kindle, if ADM already holds an id, registerSuccess runs right away on the calling
		// thread. If not, the listener is handed to AmazonADMMessageHandler and startRegister is
		// called. On other devices a GCMRegistration is constructed with the listener and is not
		// kept.
		if(DeviceSettings.isKindle()){
			ADM adm = new ADM(mContext);
			String regid = adm.getRegistrationId();
			if (TextUtils.isEmpty(regid)) {
				AmazonADMMessageHandler.setGCMListener(regListenner);
				adm.startRegister();
			} else {
				regListenner.registerSuccess(regid);
			}
		}else{
			new GCMRegistration(mContext, regListenner);
		}
	}

	private void sendUmsUserPost(String pushId) {
		String deviceId = Utils.getDeviceUDID();

		JSONObject postDataJson = new JSONObject();
		try {
			postDataJson.put(PARAM_DEVICE_ID_KEY, deviceId);
			// A null or empty push id is sent as JSON null, not left out, so the key is always
			// present.
			if (TextUtils.isEmpty(pushId)) {
				postDataJson.put(PARAM_PUSH_ID_KEY, JSONObject.NULL);
			} else {
				postDataJson.put(PARAM_PUSH_ID_KEY, pushId);
			}
			postDataJson.put(PARAM_OS_VERSION_KEY, Build.VERSION.INCREMENTAL);
			// Three-letter ISO language code, for example "eng" for English.
			postDataJson.put(PARAM_DEVICE_LOCALE_KEY, Locale.getDefault().getISO3Language());
			postDataJson.put(PARAM_DEVICE_TYPE_ID_KEY, DeviceSettings.getDeviceType());
			postDataJson.put(PARAM_APP_ID_KEY, AppEngine.getInstance().getAppId());
			postDataJson.put(PARAM_APP_VERSION_KEY, AppEngine.getInstance().getAppVersion());
			// Uses the same Kindle check as registerPushNotification, so the provider id (2 for
			// ADM, 1 for GCM) matches the service that produced the push id.
			postDataJson.put(PARAM_PUSH_PROVIDER_ID_KEY, (DeviceSettings.isKindle())?PROVIDER_ID_ADM:PROVIDER_ID_GCM);
		} catch (Exception e) {
		}

		// This empty entity is sent only if building the UTF-8 StringEntity throws.
		HttpEntity bHttpEntity = new BasicHttpEntity();
		try {
			bHttpEntity = new StringEntity(postDataJson.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The body goes to the service in the params map under "%entity", with a JSON content-type
		// header.
		params.put("%entity", bHttpEntity);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		try {

			// FORCE_NETWORK is passed as the execution type. Both callbacks only log, and any
			// exception from injection or execution is swallowed.
			Injector.getInstance().inject(IServices.class).executeService("UMS_USER_POST", null, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject data) {
					Utils.Log.i(TAG, "Send Device Registration ID Success");
				}

				@Override
				public void fail(String errorMsg) {
					Utils.Log.i(TAG, "Send Device Registration ID Fail");
				}
			}, params, IServices.ExecType.FORCE_NETWORK, null,headers);
		} catch (Exception e) {
			
		}
	}

}
