/*
 * Shows a page in a WebView inside a fragment, in one of two modes picked by createFragment.
 * Module mode builds a Cordova web view from the app's Cordova config, and native mode uses a
 * plain WebView from the layout. onCreateView builds and configures the view, installs the mode's
 * clients and starts the load with the loading bar shown; each client's onPageFinished hides the
 * bar again. mIsModule also decides back handling, the chrome client, how link clicks are
 * intercepted and whether a script is injected after each load. The fragment implements
 * CordovaInterface with mostly empty or fixed-result methods.
 */
package com.zalnovio.app.pages.webmodule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class WebModuleFragment extends ConduitFragment implements CordovaInterface {
    /**
     * Compared case-insensitively against the caller's type id to choose module mode.
     */
    private static final String WEB_MODULE_TYPE_ID = "9eea8149-956c-46f9-8597-167401c63cd7";
    /**
     * In module mode this script is added to the page after every finished load.
     */
    private static final String PHONE_GAP_SCRIPT_URL = "http://storage.vendor-cdn.example/storage/mobile/client/pg/1.0/phonegap-android.js";
    /**
     * Cached pool, so it grows threads on demand; handed out by getThreadPool.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    /**
     * Stays null in native mode, which is why onPause and onDestroy test it before use.
     */
    private CordovaWebView mCordovaWebView;
    private WebView mWebView;
    /**
     * Loading bar: shown when a load or reload starts, hidden by the clients' onPageFinished.
     */
    private View mRefreshPane;
    /**
     * Only createFragment sets this and mUrl; with the bare constructor they stay false and null.
     */
    private boolean mIsModule;
    private String mUrl;

    public WebModuleFragment() {
    }

    /**
     * equalsIgnoreCase returns false for a null id, so a null type id gives native mode.
     */
    public static WebModuleFragment createFragment(String itemUri, String WebModuleTypeID) {
        WebModuleFragment webModuleFragment = new WebModuleFragment();
        webModuleFragment.mIsModule = WEB_MODULE_TYPE_ID.equalsIgnoreCase(WebModuleTypeID);
        webModuleFragment.mUrl = UrlGenerator.getInstance().generateUrl(itemUri, null);

        return webModuleFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fields outlive the fragment's view, so a WebView left from an earlier onCreateView is
        // destroyed before a new one is made.
        if (mWebView != null) {
            mWebView.destroy();
        }
        View view = inflater.inflate(
                mIsModule ? R.layout.web_module_cordova : R.layout.web_module_native, container, false);
        if (mIsModule) {
            // This separate CordovaInterfaceImpl, not the fragment itself, is what the Cordova
            // view is initialised with below.
            CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(getActivity());

            // Saved state is restored before init so onCordovaInit can hand it to the plugins.
            if (savedInstanceState != null)
                cordovaInterface.restoreInstanceState(savedInstanceState);

            ConfigXmlParser confParser = new ConfigXmlParser();
            confParser.parse(getActivity());

            mCordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(getActivity(), confParser.getPreferences()));
            // The cast requires the root of web_module_cordova to be a RelativeLayout; the web
            // view is placed below the loading bar and fills the rest.
            RelativeLayout parentLayout = (RelativeLayout) view;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, R.id.loadingBarIndeterminate);
            mWebView = (WebView) mCordovaWebView.getView();
            mWebView.setId(R.id.web_module_web_view);
            mWebView.setLayoutParams(lp);
            // Hidden until a non-blank URL is loaded further down.
            mWebView.setVisibility(View.GONE);
            parentLayout.addView(mWebView);

            // init is skipped when the Cordova view already reports itself initialised.
            if (!mCordovaWebView.isInitialized()) {
                mCordovaWebView.init(cordovaInterface, confParser.getPluginEntries(), confParser.getPreferences());
            }
            // Let the interface restore any saved plugin state
            cordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());
            WebView wv = (WebView) mCordovaWebView.getView();
            // Replaces Cordova's own client with a subclass that adds link handling and script
            // injection but still defers to Cordova through super.
            wv.setWebViewClient(new WebModuleWebViewClient((SystemWebViewEngine) mCordovaWebView.getEngine()));
        } else {
            // In native mode the layout already contains a WebView with this id.
            mWebView = (WebView) view.findViewById(R.id.web_module_web_view);
        }
        mRefreshPane = view.findViewById(R.id.loadingBarIndeterminate);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        String pkgName = getActivity().getApplicationContext().getPackageName();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Web SQL storage goes under the app's own data directory, built from its package name.
        webSettings.setDatabasePath("/data/data/" + pkgName + "/databases/");
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // On API 11 and later the on-screen zoom buttons are shown only when the device lacks
        // multitouch pinch zoom. Older versions instead get explicit focus handling, so taps on
        // page fields give the WebView focus; returning false still lets the WebView process the
        // touch.
        if (Build.VERSION.SDK_INT >= 11) {
            webSettings.setDisplayZoomControls(!isMultiTouchSupported());
        } else {
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.setOnTouchListener(new View.OnTouchListener() {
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
        if (!mIsModule) {
            mWebView.setWebViewClient(new NativeWebViewClient());
        }

        // Downloads are not fetched by the WebView; the URL is handed to whatever app handles
        // ACTION_VIEW for it.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
        // Cordova's web view takes its own chrome client only (it grants geolocation itself)
        if (!mIsModule)
        mWebView.setWebChromeClient(new WebChromeClient() {
            // OK grants the origin's request and any other button denies it; the final false means
            // the answer is not retained, so the page can be asked again.
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // the user decides whether the page may have the location
                ILocalization localization = Injector.getInstance().inject(ILocalization.class);
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                new AlertDialog.Builder(getActivity())
                        .setMessage(localization.getTranslatedString("{$DialogMessageWebModuleGeolocationPrompt}", null, Collections.singletonMap("origin", origin)))
                        .setPositiveButton(localization.getTranslatedString("{$ButtonOk}", null, null), answer)
                        .setNegativeButton(localization.getTranslatedString("{$ButtonCancel}", null, null), answer)
                        .show();
            }
        });

        if (!Utils.Strings.isBlankString(mUrl)) {
            if (mUrl.endsWith(".pdf"))
                mUrl = "https://docs.google.com/gview?embedded=true&url=" + mUrl;
            mWebView.loadUrl(mUrl);
            // Both the page and the loading bar become visible; the bar stays until onPageFinished
            // runs.
            mWebView.setVisibility(View.VISIBLE);
            mRefreshPane.setVisibility(View.VISIBLE);
        }
        return view;

    }

    @Override
    protected IPageEnvironment.BackListener getBackListener() {
        // Module mode supplies no back listener; native mode lets Back walk the WebView's history
        // and reports a back action only while there is history to go back to.
        if (mIsModule)
            return null;
        else
            return new IPageEnvironment.BackListener() {
                @Override
                public boolean hasBackAction() {
                    return mWebView.canGoBack();
                }

                @Override
                public boolean handleBackPressed() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    return false;
                }
            };
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        super.buildActions(pageEnvironment);
        // Refresh action: reloads the current page and shows the loading bar again until the next
        // onPageFinished.
        pageEnvironment.addAction(
                new IPageEnvironment.Action.Builder()
                        .setActionIcon(com.zalnovio.app.R.drawable.ic_action_refresh)
                        .setActionTitle("HtmlTextPaginationRefreshButton", null)
                        .setActionPriority(1)
                        .setActionId(2)
                        .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                            @Override
                            public void onActionPressed(IPageEnvironment.Action action) {
                                mWebView.reload();
                                mRefreshPane.setVisibility(View.VISIBLE);
                            }
                        }).build()
        );
    }

    private boolean isMultiTouchSupported() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    /**
     * Does nothing, so no activity is started for the plugin and no result is passed back to it.
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Intentionally empty
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Intentionally empty
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only Cordova mode forwards the pause; true is passed as Cordova's keepRunning flag.
        if (mWebView != null && mCordovaWebView != null) {
            mCordovaWebView.handlePause(true);
        }

    }

    @Deprecated
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Every plugin message gets null back.
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return mThreadPool;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // Intentionally empty
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // Intentionally empty
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean hasPermission(String permission) {
        // Reports every permission as not granted, whatever is asked.
        return false;
    }

    @Override
    public void onDestroy() {
        // Cordova is shut down first, then the WebView's client is cleared so no page callbacks
        // reach this fragment afterwards.
        if (mWebView != null) {
            if (mCordovaWebView != null) {
                mCordovaWebView.handleDestroy();
            }
            mWebView.setWebViewClient(null);
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is hidden the page environment's actions, including the refresh
        // action, are emptied; nothing is re-added here when it is shown again.
        if (hidden) {
            IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);
            if (pageEnv != null) {
                pageEnv.emptyActions();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class WebModuleWebViewClient extends SystemWebViewClient {
        public WebModuleWebViewClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A load that finishes while the fragment is hidden or has no view leaves the bar
            // alone.
            if (!isHidden() && getView() != null) {
                mRefreshPane.setVisibility(View.GONE);
                if (mIsModule) {
                    // Sets the global _nativeReady flag, then appends a script tag for the client
                    // script to the body. It runs on every finished page, so each navigated page
                    // gets the script again.
                    view.loadUrl("javascript:" +
                                    "var _nativeReady=true;" +
                                    "var phoneGapScriptElement=document.createElement('script');" +
                                    "phoneGapScriptElement.src='" + PHONE_GAP_SCRIPT_URL + "';" +
                                    "document.body.appendChild(phoneGapScriptElement);"
                    );
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Market and Play links are matched case-sensitively on the raw URL; the tel, sms, mms
            // and mailto schemes are matched on a lowercased copy.
            Intent intent = null;
            String lowCaseUrl = url.toLowerCase();

            if (url.startsWith("market://") || url.startsWith("https://play.google.com")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (lowCaseUrl.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            } else if (lowCaseUrl.startsWith("sms:") || lowCaseUrl.startsWith("mms:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (lowCaseUrl.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (url.endsWith(".pdf") && !url.startsWith("https://docs.google.com/gview?embedded=true&url=")) {
                view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                return true;
            }

            // Scheme links open in an outside app and the WebView does not load them; everything
            // else goes to Cordova's own handling.
            if (intent != null) {
                startActivity(intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class NativeWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isHidden() && getView() != null) {
                mRefreshPane.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // App action URIs are tried first; a URI that handleActionUri accepts never reaches
            // the WebView.
            if (Utils.Navigation.handleActionUri(url, view, WebModuleFragment.this)) {
                return true;
            }
            if (url.startsWith("intent://")) {
                // intent:// links are swallowed and not loaded
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    }
}
