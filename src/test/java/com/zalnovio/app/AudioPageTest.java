/*
 * Drives the audio pages through AppHost and follows playback by reading the screen text and the
 * play button's drawable. Time on the device is advanced with Robolectric's main looper, so the
 * player's position, its end-of-track handling and its notification can be checked without real
 * waiting. The backend can mark one audio file as down during a test to reach the error state.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void aTrackPlaysInThePlayerBarWhileItsDetailsShow() {
		// The Music page lists the albums, and item:0 opens the first one.
		assertTrue(host.boot().step("page:Music").screen().contains("Music\nHarbour Sessions\nSunday Brunch\n"));
		String screen = host.step("item:0").screen();
		// Rows that have a shop link show Buy, and Lantern Light has none.
		assertTrue(screen, screen.contains("Harbour Sessions\nDock Street Trio\nHarbour Blues\nBuy\nLow Tide Waltz\nBuy\nLantern Light\nFog Horn Shuffle\nBuy\n"));

		screen = host.step("item:1").screen();
		assertTrue(screen, screen.contains("Track 02\nLow Tide Waltz\nDetails\nA slow one for the last table.\nWriters\nDock Street Trio\n"
				+ "Low Tide Waltz\n0:00\n/ 3:14\n[notification] Low Tide Waltz | Program\n"));
		// The pause icon shows because opening a track starts playing it.
		assertEquals(R.drawable.audio_player_pause, playButton());

		// This click pauses the track, then the seek sets 60000 ms, which is shown as 1:00.
		host.step("click:action_play").step("type:action_seek=60000");
		assertEquals(R.drawable.audio_player_play, playButton());
		screen = host.step("click:action_play").screen();
		// After resuming from 60000 ms, the regex allows 1:00 or 1:01 for the time spent resuming.
		assertTrue(screen, screen.matches("(?s).*\nLow Tide Waltz\n1:0[01]\n/ 3:14\n.*"));
		screen = pass(Duration.ofSeconds(3));
		// Three more seconds from about 1:00 to 1:01 should land between 1:03 and 1:05.
		assertTrue(screen, screen.matches("(?s).*\nLow Tide Waltz\n1:0[3-5]\n/ 3:14\n.*"));

		// Skipping restarts at 0:00 with the new track's length and updates the notification.
		assertTrue(host.step("click:action_forward").screen().contains("\nLantern Light\n0:00\n/ 3:15\n[notification] Lantern Light | Program\n"));
		assertTrue(host.step("click:action_back").screen().contains("\nLow Tide Waltz\n0:00\n/ 3:14\n"));

		// Back leaves the player, and the first Buy on the album opens its link as a VIEW intent.
		screen = host.step("back").step("click:Buy").screen();
		assertTrue(screen, screen.contains("[intent] VIEW https://music.example/buy/harbour-sessions-1\n"));
	}

	@Test
	public void nextAndPreviousGoRoundTheAlbumWhichPlaysOnToItsLastTrack() {
		// item:1 opens the second album and item:2 starts its third track.
		host.boot().step("page:Music").step("item:1").step("item:2");
		// Forward from the third track wraps to the first, and back from the first wraps round the
		// other way.
		assertTrue(host.step("click:action_forward").screen().contains("[notification] Coffee and Croissants |"));
		assertTrue(host.step("click:action_back").screen().contains("[notification] Second Cup |"));
		assertTrue(host.step("click:action_back").screen().contains("[notification] Morning Papers |"));

		// Once a track ends, playback moves on: three minutes into Morning Papers, Second Cup is
		// playing.
		assertTrue(pass(Duration.ofMinutes(3)).contains("[notification] Second Cup |"));
		// After five more minutes the last track has ended, so the notification is gone and the
		// icon is back to play.
		String screen = pass(Duration.ofMinutes(5));
		assertFalse(screen, screen.contains("[notification]"));
		assertEquals(R.drawable.audio_player_play, playButton());
	}

	@Test
	public void aTrackThatCantBeLoadedShowsTheErrorAndPlayTriesItAgain() {
		// The file is marked down before the album opens, so the first track fails to load.
		String screen = host.boot().step("backend:audio/sunday-brunch-1.wav=down").step("page:Music").step("item:1").step("item:0").screen();
		assertTrue(screen, screen.contains("\nThis track can't be played\n"));
		assertFalse(screen, screen.contains("[notification]"));

		// With the file back up, play loads the track again from 0:00.
		screen = host.step("backend:audio/sunday-brunch-1.wav=up").step("click:action_play").screen();
		assertTrue(screen, screen.contains("\nCoffee and Croissants\n0:00\n/ "));
	}

	private int playButton() {
		// Robolectric's shadow reports which drawable resource the play button was built from, and
		// that tells play from pause.
		return shadowOf(((ImageView) host.activity().findViewById(R.id.action_play)).getDrawable()).getCreatedFromResId();
	}

	/** Lets that much time pass on the device. */
	private String pass(Duration time) {
		// The main looper is paused under Robolectric, so this moves device time forward and runs
		// anything due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		host.settle();
		return host.screen();
	}
}
