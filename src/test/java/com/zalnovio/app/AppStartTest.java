/*
 * Boots the app against a stub backend and checks its first screen, with each test driving the app
 * through AppHost steps such as boot, click and page. screen() returns the app as text, and its
 * first line names the activity in front, as in "== ConduitFragAct". Calling data() or setDown
 * before boot changes what the app loads, which is how the tab layout and the loading failure are
 * reached.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zalnovio.app.pages.blog.BlogListFragment;
import com.zalnovio.app.pages.data.IPageData;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Static and run once, so all tests in the class share one backend, while JUnit creates a new
	 * public AppHost rule for each test.
	 */
	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void startShowsTheHeaderTheNavigationAndTheFirstPage() {
		String screen = host.boot().screen();
		ConduitFragAct activity = (ConduitFragAct) host.activity();

		ListView navigation = (ListView) activity.findViewById(R.id.navigation_list);
		// Used to index the last entry, so the check holds however many pages the stub data lists.
		int pages = navigation.getAdapter().getCount();
		assertEquals("Blog", ((IPageData) navigation.getAdapter().getItem(0)).getLabel());
		// the AMS has no home page, so the Info page comes last
		assertEquals("Info", ((IPageData) navigation.getAdapter().getItem(pages - 1)).getLabel());
		// The page opened at start is the first navigation entry, placed in app_content.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof BlogListFragment);
		// the header shows the page title
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nBlog\n"));
	}

	@Test
	public void underTabsASecondPageOpensFromItsTab() {
		// data() must come before boot() so that the app loads the tab stub data instead of the
		// default.
		host.data("stubs/backend/data-tabs").boot();
		View tabs = host.activity().findViewById(R.id.navigation_tabs);
		assertTrue(tabs.isShown());

		String screen = host.step("click:Coupons").screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nCoupons\n"));
		assertTrue(screen, screen.contains("20% off any latte"));
		assertTrue(tabs.isShown());
	}

	@Test
	public void aLoadingFailureShowsTheRetryAndRetryLoadsTheApp() {
		// Marked down before boot so that the very first app load fails.
		host.backend().setDown("AMS_APP_GET", true);
		String screen = host.boot().screen();
		// Kept across the retry: the second check expects this same view to be GONE once the app
		// has loaded.
		View retry = host.activity().findViewById(R.id.retry_view);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertTrue(screen, screen.contains("Network unavailable"));

		host.backend().setDown("AMS_APP_GET", false);
		screen = host.step("click:Retry").screen();
		assertEquals(View.GONE, retry.getVisibility());
		assertTrue(screen, screen.contains("Sourdough Breakfast"));
	}

	@Test
	public void theInfoPageShowsTheAppAndSharesIt() {
		String screen = host.boot().step("page:Info").screen();
		assertTrue(screen, screen.contains("Harbour Cafe\nVersion 3.0.0\nShare this app\nStaff entrance\n"
				+ "[web] By using this app you agree to the Harbour Cafe terms of use.\nPowered by Zalnovio"));

		// Sharing opens a chooser around a plain-text SEND intent whose text names the app and
		// carries the brand link.
		screen = host.step("click:Share this app").screen();
		assertTrue(screen, screen.contains("[intent] CHOOSER"));
		assertTrue(screen, screen.contains("INTENT=(SEND type=text/plain"));
		assertTrue(screen, screen.contains("I'm using Harbour Cafe"));
		assertTrue(screen, screen.contains("Powered by Zalnovio: http://127.0.0.1:47311/web/brand"));
	}
}
