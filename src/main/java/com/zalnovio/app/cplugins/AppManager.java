package com.zalnovio.app.cplugins;

import android.webkit.WebView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;

/**
 * The app's Cordova plugin (res/xml/config.xml loads it with each Cordova web view): puts the header's
 * refresh button, which reloads the last loaded of the Cordova web views that are still there.
 */
public class AppManager extends CordovaPlugin {

	/**
	 * In the order of pluginInitialize, so the last entry is the newest Cordova web view still
	 * open; onDestroy takes a view's entry out.
	 */
	private static final List<AppManager> sLoaded = new ArrayList<AppManager>();

	@Override
	protected void pluginInitialize() {
		sLoaded.add(this);
	}

	@Override
	public void onDestroy() {
		sLoaded.remove(this);
	}

	/**
	 * Does nothing when no page environment can be injected.
	 */
	public static void addRefreshButton() {
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment == null) {
			return;
		}
		pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
				.setActionIcon(R.drawable.ic_action_refresh)
				.setActionTitle("HtmlTextPaginationRefreshButton", null)
				.setActionPriority(1)
				.setActionId(IPageEnvironment.Action.ACTION_REFRESH)
				.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						// With no web view left, pressing the button does nothing.
						if (!sLoaded.isEmpty()) {
							((WebView) sLoaded.get(sLoaded.size() - 1).webView.getView()).reload();
						}
					}
				}).build());
	}
}
