/*
 * Drives the loyalty punch-card page through AppHost against the test backend, and checks both the
 * rendered screen text and the card state the backend keeps. Each test boots the app, opens the
 * page, picks a card and types staff codes into the stamp dialog. card() then reads the stored
 * card back to confirm whether a stamp was recorded. The backend is started once for the class,
 * while the AppHost rule gives each test a fresh host.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardsPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Reads card number index from the backend's loyalty content as it stands after the steps, so
	 * punched reflects stamps the app has already sent. Index 0 is the coffee card and 1 the lunch
	 * card, in the order the page lists them.
	 */
	private JSONObject card(int index) throws Exception {
		return host.backend().content("CMS_LOYALTYCARDS_GET").getJSONObject("entries").getJSONObject("cafe-cards")
				.getJSONArray("items").getJSONObject(index);
	}

	@Test
	public void theRightCodeStampsTheNextSlotAndAWrongOneIsRefused() throws Exception {
		String screen = host.boot().step("page:Punch Cards").screen();
		assertTrue(screen, screen.contains("Buy 5 coffees, the 6th is free\nCoffee card\nFour lunches, a cookie halfway\nLunch card\n"));
		screen = host.step("item:0").screen();
		// Filled slots show as X and the rest by their numbers, so two X marks match the punched
		// count of 2 checked below.
		assertTrue(screen, screen.contains("[web] One stamp per coffee.\nX\nX\n3\n4\n5\n"));

		screen = host.step("click:3").step("type:code=1111").screen();
		assertTrue(screen, screen.contains("Stamp your card\nAsk the staff to enter the code.\n[hint] code\nWrong code, try again.\n"));
		// The refused code leaves the stored count unchanged.
		assertEquals(2, card(0).getInt("punched"));

		screen = host.step("type:code=2468").screen();
		assertTrue(screen, screen.contains("Stamped!\nOne stamp closer to your reward.\nShare\n"));
		assertEquals(3, card(0).getInt("punched"));
		screen = host.step("click:close").screen();
		assertTrue(screen, screen.contains("[web] One stamp per coffee.\nX\nX\nX\n4\n5\n"));
	}

	@Test
	public void theLastSlotShowsTheReward() throws Exception {
		String screen = host.boot().step("page:Punch Cards").step("item:1").screen();
		// the gift and reward slots show their pictures
		assertTrue(screen, screen.contains("Lunch card\n[web] Stamp each lunch.\nX\nX\nShare\n"));
		screen = host.step("click:X").step("type:code=1357").screen();
		assertTrue(screen, screen.contains("Stamped!\nCard complete! You earned:\nA free coffee\nShare\n"));
		assertEquals(4, card(1).getInt("punched"));
	}

	@Test
	public void aCompletedCardTakesATapAndStaysStamped() {
		host.boot().step("page:Punch Cards").step("item:1").step("click:X").step("type:code=1357").step("click:close");
		String screen = host.step("click:X").screen();
		assertTrue(screen, screen.contains("Lunch card\n[web] Stamp each lunch.\nX\nX\nShare\n"));
	}

	@Test
	public void wrongCodesInARowBlockTheCardForItsCoolDown() {
		host.boot().step("page:Punch Cards").step("item:0").step("click:3");
		for (int i = 0; i < 3; i++) {
			// Types 0000, 0001 and 0002, three wrong codes in a row.
			host.step("type:code=000" + i);
		}
		String screen = host.screen();
		assertTrue(screen, screen.contains("Too many wrong codes. Try again in 6 hours.\n"));
		assertFalse(screen, screen.contains("[hint] code"));
		screen = host.step("click:close").step("click:3").screen();
		assertTrue(screen, screen.contains("Stamp your card\nAsk the staff to enter the code.\nToo many wrong codes. Try again in 6 hours.\n"));
	}
}
