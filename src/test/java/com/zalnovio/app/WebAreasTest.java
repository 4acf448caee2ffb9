/*
 * Exercises the app's web-based areas through the host: web module pages, a home page that is
 * itself a web view, the internal browser activity and the staff activity. The tests check the
 * screen dump's web lines, the views the app shows or hides, the intents fired, and how many times
 * the stub backend served each web path. Back-key handling is followed closely: web history goes
 * back first, and only an empty history lets the activity finish.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;

import org.apache.cordova.engine.SystemWebView;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAreasTest {

	/**
	 * Data folder given to host.data() so the app boots with a web home page instead of the
	 * default one.
	 */
	private static final String HOME_APP = "stubs/backend/data-home";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void aWebModulePageLoadsItsUrlReloadsAndGoesBackInItsHistory() {
		String screen = host.boot().step("page:Order online").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/order?appId=5a1c0e7d-3b6f-4a41-9d2e-6f0b8c4d2a17 | Order ahead"));
		// This page runs in the Cordova SystemWebView, while the story page further down uses a
		// plain WebView.
		assertTrue(webView() instanceof SystemWebView);
		assertEquals(View.GONE, host.activity().findViewById(R.id.loadingBarIndeterminate).getVisibility());
		int loads = host.backend().received("web/order").length();
		host.step("action:Refresh");
		// Refresh reloads the current page exactly once, which shows up as a single extra hit on
		// its path.
		assertEquals(loads + 1, host.backend().received("web/order").length());
		screen = host.step("link:See today's menu").step("back").screen();
		assertTrue(screen, screen.contains("| Order ahead"));

		screen = host.step("page:Our story").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/story | Since 1998 on the harbour"));
		assertFalse(webView() instanceof SystemWebView);
		screen = host.step("link:Meet the team").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/team | The team"));
		loads = host.backend().received("web/story").length();
		screen = host.step("action:Refresh").step("back").screen();
		// Refresh reloads the team page, and going back fetches the story page again, so the story
		// count rises by exactly one.
		assertEquals(loads, host.backend().received("web/story").length() - 1);
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/story | Since 1998"));
		// At the start of its web history, the first back is not yet finishing the activity; the
		// one after it does.
		assertFalse(host.activity().isFinishing());
		host.step("back");
		assertTrue(host.activity().isFinishing());
	}

	@Test
	public void aPdfLinkOpensInTheDocsViewer() {
		String screen = host.boot().step("page:Our story").step("link:Menu (PDF)").screen();
		// A PDF link is not loaded directly; it opens through the docs viewer, with the file's
		// address passed as its url parameter.
		assertTrue(screen, screen.contains("[web] https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:47311/web/menu.pdf"));
	}

	@Test
	public void leavingAWebPageLeavesTheBackKeyToTheNextPage() {
		// After going forward and back inside a web page and then switching pages, back finishes
		// the activity, so the web history of the page left behind no longer takes the back key.
		host.boot().step("page:Our story").step("link:Meet the team").step("link:Our story").step("page:Info").step("back");
		assertTrue(host.activity().isFinishing());
	}

	@Test
	public void aPushJumpingToTheSecondItemOfAWebPageShowsThatItem() {
		// The push payload's default action names a page id and a tab id; tapping the notification
		// must open that page on that tab, not on its first tab.
		String screen = host.boot().step("home").step("push:{notificationCenter: {title: 'Our team', text: 'Meet them', defaultAction:"
				+ " {type: 2, meta: {pageId: '4f8b2d6e-9c1a-4b37-8e5f-7a3c0d9b2e64', tabId: 'web-team'}}}}").step("notification").screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nOur story\n[web] http://127.0.0.1:47311/web/team | The team"));
	}

	@Test
	public void theHomeWebViewShowsTheHomePageAndItsLinksDoTheirActions() {
		String screen = host.data(HOME_APP).boot().screen();
		// With the home data folder the main activity's web fragment is an AppWebViewFragment.
		assertTrue(((ConduitFragAct) host.activity()).getWebViewFrag() instanceof AppWebViewFragment);
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/home | Welcome to Harbour Cafe"));
		assertTrue(screen, screen.contains("[actions] [Refresh]"));

		// a double tap on a link runs its action once
		screen = host.step("link:Call us").step("link:Call us").step("link:Write to us").step("link:Rate our app").screen();
		assertTrue(screen, screen.contains("[actions] [Refresh]\n[intent] DIAL tel:+15550100\n[intent] SENDTO mailto:hello@harbourcafe.example\n"
				+ "[intent] VIEW market://details?id=com.zalnovio.app\n"));
	}

	@Test
	public void backOnTheHomePageItsRefreshReloadsIt() {
		// Going back from another page returns to the web home page, whose Refresh must reload it
		// once and keep its container visible.
		String screen = host.data(HOME_APP).boot().step("page:Order online").step("back").screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nHarbour Cafe\n[web] http://127.0.0.1:47311/web/home | Welcome"));
		int loads = host.backend().received("web/home").length();
		host.step("action:Refresh");
		assertEquals(loads + 1, host.backend().received("web/home").length());
		assertEquals(View.VISIBLE, host.activity().findViewById(R.id.webview_container).getVisibility());
	}

	@Test
	public void aLinkOpenedInTheInternalBrowserLoadsAndBackClosesIt() {
		String screen = host.boot().step("page:Info").step("link:terms of use").screen();
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] http://127.0.0.1:47311/web/terms | Terms of use"));
		// A link on the Info page opens in the internal browser with its navigation bar shown;
		// back returns to Info.
		assertEquals(View.VISIBLE, host.activity().findViewById(R.id.browser_nav_bar).getVisibility());

		screen = host.step("back").screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nInfo\n"));
	}

	@Test
	public void theInternalBrowserHidesItsNavigationBarWhenAsked() {
		host.boot();
		// The activity is built by hand with the hide-navigation extra, bypassing the host's
		// steps.
		Intent intent = new Intent(host.activity(), InternalBrowserActivity.class)
				.putExtra(InternalBrowserActivity.EXTRA_URL, "http://127.0.0.1:47311/web/terms")
				.putExtra(InternalBrowserActivity.EXTRA_HIDE_NAV_BAR, true);
		View navigationBar = Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get().findViewById(R.id.browser_nav_bar);
		assertEquals(View.GONE, navigationBar.getVisibility());
	}

	@Test
	public void theStaffAreaLoadsItsUrlTakesAPickedFileAndClosesByItsLink() {
		String screen = host.boot().step("page:Info").step("click:Staff entrance").screen();
		// The staff URL carries the app id and a device id query parameter.
		assertTrue(screen, screen.startsWith("== StaffOnlyActivity\n[web] http://127.0.0.1:47311/web/staff?"
				+ "appId=5a1c0e7d-3b6f-4a41-9d2e-6f0b8c4d2a17&udid="));
		assertTrue(screen, screen.contains("| Staff area"));

		// The upload step starts a file choice, and the pick step answers it with a content URI
		// that the screen then reports as the photo field's file.
		screen = host.step("upload:photo").step("pick:content://media/external/images/media/7").screen();
		assertTrue(screen, screen.contains("[file photo: content://media/external/images/media/7]"));

		screen = host.step("link:Close").screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nInfo\n"));
	}

	@Test
	public void aStaffAreaThatCantBeReachedShowsTheRetry() {
		// The staff path is taken down before entering, so the activity shows the retry screen
		// instead of the page; after the path is back up, Retry loads the page and the retry
		// screen goes away.
		String screen = host.boot().step("page:Info").step("backend:web/staff=down").step("click:Staff entrance").screen();
		assertTrue(screen, screen.contains("Network unavailable\nPlease check your connection and try again.\nRetry\n"));
		assertFalse(screen, screen.contains("Staff area"));

		screen = host.step("backend:web/staff=up").step("click:Retry").screen();
		assertTrue(screen, screen.contains("| Staff area"));
		assertFalse(screen, screen.contains("Retry"));
	}

	/**
	 * Looks up the web module's view by id in the current activity; the result is null when that
	 * view is absent.
	 */
	private WebView webView() {
		return (WebView) host.activity().findViewById(R.id.web_module_web_view);
	}
}
