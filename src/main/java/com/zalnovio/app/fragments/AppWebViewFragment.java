/*
 * Hosts a Cordova web view inside a page fragment, and the fragment also serves as its own Cordova
 * host interface. A URL passed to setArgUrl loads at once if the view exists; otherwise it is kept
 * until onViewCreated. onCreateView builds the engine from the parsed config, sets WebView options
 * and installs a client that drops repeated taps and routes action URIs. Pause, resume and destroy
 * are passed on to the Cordova view, and resume also schedules redraws. The Cordova view field is
 * null before onCreateView and after onDestroyView, so later callbacks check it first.
 */
package com.zalnovio.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class AppWebViewFragment extends ConduitFragment implements CordovaInterface {
	private CordovaWebView mCordovaWebView;
	/**
	 * Holds a URL requested before the view existed. It is set back to null once loaded, so it
	 * loads only once.
	 */
	private String		mInitialUrl = null;
	/**
	 * Read in buildActions to decide whether a refresh button is added.
	 */
	private boolean		mHasRefreshButton = false;
	protected CordovaPreferences preferences;
	
 
 	/**
 	 * If the Cordova view is already built, this loads the URL now and drops the pending value;
 	 * otherwise onViewCreated loads it later.
 	 */
 	public void setArgUrl(String url)
 	{
 		mInitialUrl = url;
 		if(mCordovaWebView!=null)
 		{
 			mCordovaWebView.loadUrl(url);
 			mInitialUrl = null;
 		}
 	}

 	private Activity mActivity;
 	@Override 
    public void onAttach(Activity activity) { 
         super.onAttach(activity); 
         // Kept so the config parser in onCreateView can read from the activity.
         mActivity = activity; 
     } 
 	
	@Override 
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(getActivity());
		// Saved Cordova interface state is restored before the engine and plugins are set up.
		if(savedInstanceState!=null)
		{
			cordovaInterface.restoreInstanceState(savedInstanceState);
		}
		
		// The parsed config supplies the preferences used to create the engine and the plugin
		// entries and preferences passed to init.
		final ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(mActivity);
		CordovaWebViewEngine viewEngine = CordovaWebViewImpl.createEngine(getActivity(), parser.getPreferences());
		mCordovaWebView = new CordovaWebViewImpl(viewEngine);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The cast assumes the engine created from the preferences is the system WebView engine.
		SystemWebView webView = (SystemWebView)mCordovaWebView.getView();
		
		webView.setLayoutParams(lp);
		// A fully transparent background lets whatever is behind the fragment show through.
		webView.setBackgroundColor(0x00000000);
		
		if(DeviceSettings.isKindle()){
			// On Kindle devices the view renders with a software layer instead of a hardware one.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        WebSettings settings    = webView.getSettings();
        String appPackage		= getActivity().getApplicationContext().getPackageName();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath("/data/data/" + appPackage + "/databases/");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		// Before Honeycomb, the view takes focus now and takes it back on each touch down or up.
		// Returning false still lets the WebView handle the touch itself.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}
        
		if(!mCordovaWebView.isInitialized())
			mCordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
		
		// Hands the plugin manager created by init to the interface.
		cordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());
		
		WebView web = (WebView)mCordovaWebView.getView();
		// Set after init so this client, not the one init installs, is the one in effect.
		web.setWebViewClient(new AppViewWebModuleClient((SystemWebViewEngine) mCordovaWebView.getEngine()));
		return webView;
	}

	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
	 	super.onViewCreated(view, savedInstanceState);
	 	// Loads a URL that setArgUrl stored while the view did not yet exist.
	 	if(mInitialUrl != null)
	 	{
	 		mCordovaWebView.loadUrl(mInitialUrl);
	 		mInitialUrl = null;
	 	}
	}
	
	@Override
 	public void onDestroyView() {
	 	super.onDestroyView();
 		try {
 			mCordovaWebView.handleDestroy();
 		} catch(Throwable t) {
 		} finally {
 			// The field is cleared whatever teardown throws, so onPause, onResume and rerender
 			// then see no view.
 			mCordovaWebView = null;
 		}
 	}
 	
 	@Override
 	public void onPause() {
 		super.onPause();
        if (mCordovaWebView != null) {
            mCordovaWebView.handlePause(true);
        }
 	}
 	
 	@Override
 	public void onResume() {
 		super.onResume();
        if (mCordovaWebView != null) {
            mCordovaWebView.handleResume(true);
        }
	    rerender();
 	}
 	
 	/**
 	 * Drops a second navigation to the same URL within 500 ms and passes action URIs to the app's
 	 * navigation helper before Cordova's default handling.
 	 */
 	private class AppViewWebModuleClient extends SystemWebViewClient {

		private long			mPrevPressedTime	= 0;
		private String			mPrevPressedLink	= null;

		public AppViewWebModuleClient(SystemWebViewEngine parentEngine) {
			super(parentEngine);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			long pressedTime = System.currentTimeMillis();
			// Ignore a repeated tap on the same link within 500 ms
			if(url.equalsIgnoreCase(mPrevPressedLink))
			{
				// Example: the same link at t=1000 and t=1300 gives 300 < 500, so the second tap
				// is consumed. Time and link are stored only for taps that pass, so a tap at
				// t=1600 (600 after the last accepted one) goes through. The match ignores case,
				// and the first tap never matches because the stored link starts as null.
				if(pressedTime - mPrevPressedTime<500)
					return true;
			}
			mPrevPressedTime = pressedTime;
			mPrevPressedLink = url;
			// Returning true tells the WebView the app handled the URL and it must not be loaded.
			if(Utils.Navigation.handleActionUri(url, view, AppWebViewFragment.this))
				return true;
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

		}
	}
 	
	/**
	 * Checks for a view when it runs, because the view may have been destroyed after the post.
	 */
	Runnable rerenderRunnable = new Runnable() {
		public void run() {
			if(mCordovaWebView != null)
				 mCordovaWebView.getView().invalidate();
		}
	};
	
	public void rerender() {
		if(mCordovaWebView != null) {
			// Only while the fragment is visible, this posts three invalidations: now, after 1 s
			// and after 2 s.
			if(isVisible())
			{
				View v = mCordovaWebView.getView();
				v.post(rerenderRunnable);
				v.postDelayed(rerenderRunnable, 1000);
				v.postDelayed(rerenderRunnable, 2000);
			}
		}
	}
	
	@Deprecated
	public void cancelLoadUrl() {}
	
	@Deprecated
	public Context getContext() {
		return getActivity();
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}
	
	/**
	 * Cached pool handed to Cordova plugins for background work; it creates threads as needed and
	 * reuses idle ones.
	 */
	private final ExecutorService mThreadPool =  java.util.concurrent.Executors.newCachedThreadPool();
	
	@Override
	public ExecutorService getThreadPool() {
		return mThreadPool;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
	
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		
	}

	@Override
	public void onDestroy() {
		// The null check matters because onDestroyView usually has already destroyed the view and
		// cleared the field.
		if(mCordovaWebView != null)
			mCordovaWebView.handleDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	public void setHasRefreshButton(boolean hasRefreshButton)
	{
		mHasRefreshButton = hasRefreshButton;
	}

	@Override
	protected void buildActions(final IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		// The button is added only if setHasRefreshButton(true) was called before actions are
		// built.
		if(mHasRefreshButton)
			AppManager.addRefreshButton();
	}

	@Override
	public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

	}

	@Override
	public boolean hasPermission(String permission) {
		return false;
	}


	@Override
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

	}
}
