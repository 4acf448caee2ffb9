/*
 * Robolectric tests that drive the app's Twitter page through the AppHost rule, feeding it step
 * commands and matching the rendered screen text. The first test goes from the timeline to a
 * retweet's detail view, checks the share and follow intents, and then opens a hashtag. The second
 * test clicks every link span in one tweet and collects the web addresses that open.
 */
package com.zalnovio.app.pages.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.AppHost;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterPageTest {

	/**
	 * The backend is started once for the class, before any per-test host exists.
	 */
	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void theTimelineOpensATweetToShareAndItsAuthorToFollow() {
		String screen = host.boot().step("page:Twitter").screen();
		assertTrue(screen, screen.contains("Harbour Cafe\n@harbourcafe\nFollow\n913\nTweets\n2,480\nFollowers\nHarbour Cafe\n@harbourcafe\n"));
		assertTrue(screen, screen.contains("Ginger hot chocolate is back! Come warm up by the harbour. #winter\n"));
		assertTrue(screen, screen.contains("Harbour Cafe\nDock Street Trio\n@dockstreettrio\n"));

		screen = host.step("item:2").screen();
		assertTrue(screen, screen.contains("Dock Street Trio\n@dockstreettrio\nFollow\n221\nTweets\n640\nFollowers\nRetweeted by\nHarbour Cafe\n"
				+ "Live jazz this Friday from 8pm with the Dock Street Trio.\n"));
		screen = host.step("action:Share").screen();
		assertTrue(screen, screen.contains("[intent] CHOOSER") && screen.contains("TITLE=Live jazz this Friday"));
		screen = host.step("action:Follow").screen();
		// The follow targets the retweeted author, not the account that retweeted.
		assertTrue(screen, screen.contains("[intent] VIEW https://twitter.com/intent/follow?screen_name=dockstreettrio"));

		// Going back first returns to the timeline, where the hashtag link is shown.
		screen = host.step("back").step("click:#harbourbrunch").screen();
		assertTrue(screen, screen.contains("#harbourbrunch\n#harbourbrunch\nAna Costa\n@anacosta\n"));
	}

	@Test
	public void aTweetLinksItsAccountsTagsAndWebAddresses() {
		host.boot().step("page:Twitter");
		ArrayList<View> found = new ArrayList<View>();
		host.activity().getWindow().getDecorView().findViewsWithText(found, "Thanks @portsidemarket", View.FIND_VIEWS_WITH_TEXT);
		Spanned text = (Spanned) ((TextView) found.get(0)).getText();
		StringBuilder links = new StringBuilder();
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			link.onClick(found.get(0));
			// This lets the click's work finish before the screen is read.
			host.settle();
			links.append(host.screen().replaceAll("(?s).*\\[web\\] (\\S+).*", "$1 "));
			host.step("back");
		}
		// The addresses follow the order in which getSpans returns the links.
		assertEquals("http://harbourcafe.example/menu https://twitter.com/portsidemarket ", links.toString());
	}
}
