/*
 * Shows the intent's URL in a web view with JavaScript enabled and decides, link by link, what
 * stays in it. Links with the HTTP or HTTPS prefix load in place. A payment result URL that
 * ECommerceManager accepts closes the browser. Anything else is handed on through
 * Utils.Navigation.openInternalBrowser. Back first walks the page history and only then closes,
 * and closing by the button or by back sends the analytics event named in the intent.
 */
package com.zalnovio.app.internalbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * Opens a link inside the app: a web view with back, forward, refresh and close, unless the caller hides
 * the navigation bar.
 */
public class InternalBrowserActivity extends Activity {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_HIDE_NAV_BAR = "is_hide_nav_bar";
	public static final String EXTRA_ANALYTICS_BACK_EVENT = "analytics_back_event";
	public static final String EXTRA_ANALYTICS_PROPERTY = "analytics_property";

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_browser);
		mWebView = (WebView) findViewById(R.id.browser_web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Lower-cased only for the prefix checks; the original URL is what gets passed on.
				String lowerCaseUrl = url.toLowerCase();
				if (lowerCaseUrl.startsWith(Utils.Navigation.HTTP_PREFIX) || lowerCaseUrl.startsWith(Utils.Navigation.HTTPS_PREFIX)) {
					// Returning false lets the web view load web links itself.
					return false;
				}
				// Checked before the generic hand-off, so a payment result is stored for its flow
				// and the browser closes instead of opening the URL.
				if (ECommerceManager.getInstance().sendInternalMessage(url)) {
					finish();
					return true;
				}
				// tel:, mailto:, market: and the like go to the apps that handle them
				Utils.Navigation.openInternalBrowser(InternalBrowserActivity.this, url, false, null, null);
				return true;
			}
		});

		View navigationBar = findViewById(R.id.browser_nav_bar);
		// The bar shows by default; only an explicit true extra hides it.
		navigationBar.setVisibility(getIntent().getBooleanExtra(EXTRA_HIDE_NAV_BAR, false) ? View.GONE : View.VISIBLE);
		findViewById(R.id.browser_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		findViewById(R.id.browser_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		});
		findViewById(R.id.browser_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});
		findViewById(R.id.browser_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		LayoutApplier.getInstance().applyColors(navigationBar);

		// Loaded after the client is set, so every link and redirect from this page goes through
		// shouldOverrideUrlLoading.
		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			close();
		}
	}

	private void close() {
		Utils.Usages.sendAnalytics(getIntent().getStringExtra(EXTRA_ANALYTICS_BACK_EVENT),
				getIntent().getStringExtra(EXTRA_ANALYTICS_PROPERTY), null, false);
		finish();
	}
}
