/*
 * Robolectric tests of the Videos page that boot the app through the AppHost rule, drive it with
 * text steps and check the printed screen text. Phone layouts list channels and open a channel's
 * videos and one video's details. Tablet layouts (sw600dp) show one row per channel with a count
 * and See all. The last test uses another data directory in which an earlier channel has no
 * videos.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

	@BeforeClass
	public static void backend() {
		// Runs once before the class's tests, so the backend is up before any test boots the app.
		AppHost.startBackend();
	}

	/**
	 * As a JUnit rule, a new AppHost wraps each test, so every test boots its own app.
	 */
	@Rule
	public AppHost host = new AppHost();

	@Test
	public void aChannelsVideoShowsItsDetailsPlaysAndShares() {
		String screen = host.boot().step("page:Videos").screen();
		// Passing the whole screen as the message prints it when the text is missing.
		assertTrue(screen, screen.contains("Videos\nIn the kitchen\nLive at the harbour\n4:05\nGinger hot chocolate\n1,250 views\n"));

		// item:0 opens the first video of the channel list that the click opened.
		screen = host.step("click:Live at the harbour").step("item:0").screen();
		assertTrue(screen, screen.contains("Videos\nDock Street Trio: Harbour Blues\n"));
		// The text starts at " ago" because the relative age before it follows the clock.
		assertTrue(screen, screen.contains(" ago by Dock Street Trio • 3,400 views\nFriday night jazz on the terrace.\n[actions] [Share]\n"));
		screen = host.step("click:image").screen();
		assertTrue(screen, screen.contains("[intent] VIEW https://www.youtube.com/watch?v=hc-live-1\n"));
		screen = host.step("action:Share").screen();
		// The share subject is the video's title, and the text is its description followed by the
		// same watch URL the image opened.
		assertTrue(screen, screen.contains("SUBJECT=Dock Street Trio: Harbour Blues TEXT=Friday night jazz on the terrace. https://www.youtube.com/watch?v=hc-live-1"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onTabletsEachChannelShowsInARowWithSeeAll() {
		String screen = host.boot().step("page:Videos").screen();
		assertTrue(screen, screen.contains("Videos\nIn the kitchen\n4 videos\nSee all\n4:05\nGinger hot chocolate\n"));
		// scroll:1 brings the second channel's row into view.
		screen = host.step("scroll:1").screen();
		assertTrue(screen, screen.contains("Live at the harbour\n3 videos\nSee all\n6:12\nDock Street Trio: Harbour Blues\n"));

		screen = host.step("click:Open mic night").screen();
		assertTrue(screen, screen.contains(" ago by Harbour Cafe • 870 views\nHighlights from the November open mic.\nMore from Live at the harbour\n"));
		// See all on the details screen opens the full list of that video's channel.
		screen = host.step("click:See all").screen();
		assertTrue(screen, screen.contains("Videos\nIn the kitchen\nLive at the harbour\n6:12\nDock Street Trio: Harbour Blues\n"
				+ "Friday night jazz on the terrace.\n"));
	}

	/** The tablet's rows leave out a channel without videos: a row's video is of the row's own channel. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void aRowsVideoIsOfItsChannelWhenAnEarlierChannelIsEmpty() {
		// data() must come before boot() so the app starts on the other content; here only the
		// second channel's row appears.
		String screen = host.data("stubs/backend/data-video-empty").boot().step("page:Videos").screen();
		assertTrue(screen, screen.contains("Videos\nLive at the harbour\n2 videos\nSee all\n"));
		screen = host.step("click:Open mic night").screen();
		// The author and description must match the clicked video of the shown channel, not the
		// empty channel before it.
		assertTrue(screen, screen.contains(" ago by Harbour Cafe • 870 views\nHighlights from the November open mic.\n"));
	}
}
