/*
 * Drives the blog page through a scripted host under Robolectric and checks two things: the
 * rendered screen text, and the requests that a local stub backend logged under each request key.
 * Each test boots the app through the host rule, sends steps such as page, click, scroll, item and
 * pull, and then reads either the screen dump or the backend log.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlogPageTest {

	/**
	 * Runs once before any test in the class, so the stub backend is already up when the first
	 * host boots the app.
	 */
	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Counts the feed requests logged so far, so a test can compare a count taken before a step
	 * with one taken after it and see exactly one new fetch.
	 */
	private int feedRequests() {
		return host.backend().received("CMS_FEEDS_GET").length();
	}

	@Test
	public void theEntriesShowPageByPageAndRefresh() throws Exception {
		String screen = host.boot().step("page:Blog").screen();
		// The (?s) flag lets .* span lines, and [^\n]+ ago accepts any relative time, so the check
		// does not depend on the clock.
		assertTrue(screen, screen.matches("(?s).*Sourdough Breakfast\nEntry 1 of the News feed: sourdough breakfast at Harbour Cafe\\.\n[^\n]+ ago\n.*"));

		// the last rows of a page ask for the next one, which is appended
		host.step("scroll:24");
		JSONArray requests = host.backend().received("CMS_FEEDS_GET");
		// A first page holds rows 0 to 24, so reaching row 24 asks for the next page with skip 25.
		assertEquals("25", requests.getJSONObject(requests.length() - 1).getJSONObject("params").getString("skip"));
		ListView list = (ListView) host.activity().findViewById(R.id.adapter_view);
		// 30 rows means the second page brought 5 more entries and they were appended to the first
		// 25 rather than replacing them.
		assertEquals(30, list.getAdapter().getCount());
		assertTrue(host.step("scroll:29").screen().contains("Farewell Summer\nEntry 30 of the News feed"));

		int before = feedRequests();
		// A pull from the top reloads from the start, which shows up as one new request with skip
		// 0 and a list cut back to the 25 entries of a first page.
		host.step("scroll:0").step("pull");
		assertEquals(before + 1, feedRequests());
		assertEquals("0", host.backend().received("CMS_FEEDS_GET").getJSONObject(before).getJSONObject("params").getString("skip"));
		assertEquals(25, list.getAdapter().getCount());
	}

	@Test
	public void theFeedNavigationSwitchesFeeds() {
		String screen = host.boot().step("click:Events").screen();
		assertTrue(screen, screen.contains("News\nEvents\nArchive\nLive Jazz Saturday\nA quartet on the terrace from eight."));
	}

	@Test
	public void anEntryOpensItsLinkAndBackReturns() {
		String screen = host.boot().step("click:Harbour Chowder").screen();
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] http://127.0.0.1:47311/web/blog/news-2"));
		screen = host.step("back").screen();
		assertTrue(screen, screen.contains("Harbour Chowder"));
	}

	@Test
	public void aTappedEntrysItemViewGoesUpWithItsId() throws Exception {
		host.boot().step("item:0").step("back");
		// The usage upload is not sent at once, so the test switches pages up to ten times to give
		// the app chances to send it and stops at the first upload that is recorded.
		for (int i = 0; i < 10 && host.backend().received("UMS_USAGE_PUT").length() == 0; i++) {
			host.step("page:Info");
		}
		JSONArray items = new JSONObject(host.backend().received("UMS_USAGE_PUT").getJSONObject(0).getString("body")).getJSONArray("usageItems");
		int itemViews = 0;
		for (int i = 0; i < items.length(); i++) {
			// Counts only events of type 14 whose meta id is news-1, the entry tapped by item:0;
			// exactly one must exist, so a duplicate record of the same tap fails.
			if (items.getJSONObject(i).getInt("eventType") == 14 && "news-1".equals(items.getJSONObject(i).getJSONObject("meta").optString("id"))) {
				itemViews++;
			}
		}
		assertEquals(items.toString(), 1, itemViews);
	}

	@Test
	public void anEmptyFeedSaysSoAndAFailingFeedOffersTheRetry() {
		assertTrue(host.boot().step("click:Archive").screen().contains("Archive\nNo items found\n"));

		// The feed endpoint goes down only after the News tab has loaded, so it is the pull that
		// fails and brings up the error with Reload; bringing it back up lets Reload succeed.
		host.step("click:News").step("backend:CMS_FEEDS_GET=down").step("pull");
		String screen = host.screen();
		assertTrue(screen, screen.contains("Something went wrong\nThe content couldn't be loaded.\nReload\n"));
		screen = host.step("backend:CMS_FEEDS_GET=up").step("click:Reload").screen();
		assertTrue(screen, screen.contains("Sourdough Breakfast"));
	}

	@Test
	public void theNavigationGoesBetweenPagesAndTheHeaderFollows() {
		host.boot();
		assertTrue(host.step("page:Info").screen().startsWith("== ConduitFragAct\nInfo\nHarbour Cafe\n"));
		assertTrue(host.step("page:Blog").screen().startsWith("== ConduitFragAct\nBlog\nNews\n"));
	}
}
