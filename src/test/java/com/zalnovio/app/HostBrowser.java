package com.zalnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web as the app's web views see it under the host. Robolectric's WebView loads nothing, so the host
 * loads what the app asks its web views for, as a device would: a page of this machine (the backend
 * stand-in) is fetched; other hosts can't be reached (this machine has no other network), nor can a page
 * whose connection drops; the view's client hears of the page starting, failing and finishing. Reload and
 * back reload the page or go back in the view's history. The loaded page's links and file inputs can be
 * tapped.
 */
class HostBrowser {

	private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern FILE_INPUT = Pattern.compile("<input\\s[^>]*type\\s*=\\s*[\"']file[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

	private static class State {
		String loaded;
		Object data;
		int reloads;
		int backs;
		String url;
		String html = "";
		String error;
		int status;
		final Map<String, String> files = new HashMap<String, String>();
	}

	private final Map<WebView, State> mStates = new WeakHashMap<WebView, State>();
	/** The web view the user is in (touched last): it gets the back key first, as the focused view would on a device. */
	private java.lang.ref.WeakReference<WebView> mTouched = new java.lang.ref.WeakReference<WebView>(null);

	/** Loads what the web views under the root were asked to load; true if there was anything. */
	boolean serve(View root) {
		boolean loaded = false;
		for (WebView view : webViews(root, false)) {
			ShadowWebView shadow = shadowOf(view);
			State state = state(view);
			Object data = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL() : shadow.getLastLoadData();
			String url = shadow.getLastLoadedUrl();
			if (url != null && url != state.loaded) {
				state.loaded = url;
				if (!url.startsWith("javascript:")) {
					shadow.pushEntryToHistory(url);
					load(view, state, url);
					loaded = true;
				}
			} else if (data != null && data != state.data) {
				state.data = data;
				state.url = null;
				state.html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : shadow.getLastLoadData().data;
				loaded = true;
			} else if (state.url != null && shadow.getReloadInvocations() != state.reloads) {
				state.reloads = shadow.getReloadInvocations();
				load(view, state, state.url);
				loaded = true;
			} else if (state.url != null && shadow.getGoBackInvocations() != state.backs) {
				state.backs = shadow.getGoBackInvocations();
				load(view, state, view.getUrl());
				loaded = true;
			}
		}
		return loaded;
	}

	private State state(WebView view) {
		State state = mStates.get(view);
		if (state == null) {
			state = new State();
			mStates.put(view, state);
		}
		return state;
	}

	private static void load(WebView view, State state, String url) {
		state.url = url;
		state.html = "";
		state.error = null;
		state.status = 0;
		WebViewClient client = shadowOf(view).getWebViewClient();
		if (client != null) {
			client.onPageStarted(view, url, null);
		}
		String scheme = Uri.parse(url).getScheme();
		try {
			if (!"http".equals(scheme) && !"https".equals(scheme)) {
				throw new IOException("about".equals(scheme) ? null : "net::ERR_UNKNOWN_URL_SCHEME");
			}
			URL address = new URL(url);
			if (!"127.0.0.1".equals(address.getHost()) && !"localhost".equals(address.getHost())) {
				throw new IOException("net::ERR_NAME_NOT_RESOLVED");
			}
			HttpURLConnection connection = (HttpURLConnection) address.openConnection();
			state.status = connection.getResponseCode();
			InputStream in = state.status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			state.html = new String(body.toByteArray(), "UTF-8");
		} catch (IOException e) {
			if (!"about".equals(scheme)) {
				state.error = e.getMessage() != null && e.getMessage().startsWith("net::") ? e.getMessage() : "net::ERR_EMPTY_RESPONSE";
				if (client != null) {
					client.onReceivedError(view, WebViewClient.ERROR_CONNECT, state.error, url);
				}
			}
		}
		if (client != null) {
			client.onPageFinished(view, url);
		}
	}

	/** Taps the link showing the text in a web view on the screen, as the web view would follow it. */
	void tapLink(View root, String text) {
		for (WebView view : webViews(root, true)) {
			State state = state(view);
			Matcher link = LINK.matcher(state.html);
			while (link.find()) {
				if (text.equals(plain(link.group(2)))) {
					String href = link.group(1);
					if (state.url != null) {
						href = URI.create(state.url).resolve(href).toString();
					}
					mTouched = new java.lang.ref.WeakReference<WebView>(view);
					WebViewClient client = shadowOf(view).getWebViewClient();
					if (client == null || !client.shouldOverrideUrlLoading(view, href)) {
						view.loadUrl(href);
					}
					return;
				}
			}
		}
		throw new AssertionError("No web page on the screen has a link " + text);
	}

	/** Taps the file input of that name in a web view on the screen: the page asks the app for a file. */
	void tapFileInput(View root, final String name) {
		for (final WebView view : webViews(root, true)) {
			Matcher input = FILE_INPUT.matcher(state(view).html);
			while (input.find()) {
				if (name.equals(attribute(input.group(), "name"))) {
					mTouched = new java.lang.ref.WeakReference<WebView>(view);
					final String accept = attribute(input.group(), "accept");
					WebChromeClient chrome = shadowOf(view).getWebChromeClient();
					chrome.onShowFileChooser(view, new ValueCallback<Uri[]>() {
						@Override
						public void onReceiveValue(Uri[] files) {
							state(view).files.put(name, files == null ? "nothing chosen" : android.text.TextUtils.join(", ", files));
						}
					}, new WebChromeClient.FileChooserParams() {
						public int getMode() {
							return MODE_OPEN;
						}

						public String[] getAcceptTypes() {
							return new String[] { accept == null ? "" : accept };
						}

						public boolean isCaptureEnabled() {
							return false;
						}

						public CharSequence getTitle() {
							return null;
						}

						public String getFilenameHint() {
							return null;
						}

						public Intent createIntent() {
							return null;
						}
					});
					return;
				}
			}
		}
		throw new AssertionError("No web page on the screen has a file input " + name);
	}

	/** The user touched something outside the web views. */
	void touchedElsewhere() {
		mTouched.clear();
	}

	/** Gives the back key to the web view that has the focus; true if it took it. */
	boolean pressBack() {
		WebView view = mTouched.get();
		if (view == null || !view.isShown()) {
			return false;
		}
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** What the web view shows: its address and its page's text, or the page that couldn't be reached. */
	String describe(WebView view) {
		State state = state(view);
		String text = state.html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", " ");
		Matcher input = FILE_INPUT.matcher(text);
		StringBuffer withFiles = new StringBuffer();
		while (input.find()) {
			String name = attribute(input.group(), "name");
			String file = state.files.get(name);
			input.appendReplacement(withFiles, Matcher.quoteReplacement(" [file " + name + (file == null ? "" : ": " + file) + "] "));
		}
		input.appendTail(withFiles);
		text = plain(withFiles.toString());
		if (state.url == null) {
			return text;
		}
		return state.url + (state.error != null ? " (not reached: " + state.error + ")" : state.status >= 400 ? " (HTTP " + state.status + ")" : "")
				+ (text.isEmpty() ? "" : " | " + text);
	}

	private static String plain(String html) {
		return html.replaceAll("</?(a|b|i|em|strong|span)\\b[^>]*>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	private static String attribute(String tag, String name) {
		Matcher value = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag);
		return value.find() ? value.group(1) : null;
	}

	private static List<WebView> webViews(View root, boolean shownOnly) {
		List<WebView> views = new ArrayList<WebView>();
		collect(root, shownOnly, views);
		return views;
	}

	private static void collect(View view, boolean shownOnly, List<WebView> views) {
		if (shownOnly && !view.isShown()) {
			return;
		}
		if (view instanceof WebView) {
			views.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), shownOnly, views);
			}
		}
	}
}
