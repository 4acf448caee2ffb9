/*
 * Covers the scratch-and-win card: unlocking it with a typed or scanned code, scratching to win or
 * lose, and saving prizes to a stored list. It also covers redeeming saved prizes with a staff
 * code and cards whose data leave fields out. Tests read screen text and, for codes, the password
 * field along with the backend's code records and request log. One test seeds the prize list into
 * app storage before boot so the page starts with saved prizes.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zalnovio.app.pages.scratch.WinPrizeObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchPageTest {

	/**
	 * Screen-text prefixes of the card page and of the unlock dialog, matched inside larger
	 * screens.
	 */
	private static final String CARD = "Summer scratch card\nEvery coffee comes with a code. Scratch it to win!\n";
	private static final String LOCK = "Unlock your card\nEnter your 4-digit code, or scan the code's QR.\nScan a QR code\n";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Current text of the code field. A refused code leaves it empty.
	 */
	private String typedCode() {
		return ((TextView) host.activity().findViewById(R.id.password)).getText().toString();
	}

	@Test
	public void aCodeUnlocksTheCardAndAWonPrizeIsSavedToThePrizeList() {
		String screen = host.boot().step("page:Scratch & Win").screen();
		assertTrue(screen, screen.contains(CARD + "Tap to unlock\nTerms of use\n") && !screen.contains("[actions]"));

		screen = host.step("click:scratch_main_image").step("type:password=1111").screen();
		assertTrue(screen, screen.contains(LOCK));
		// 1111 is refused on this card: the dialog stays open and the field is cleared.
		assertEquals("", typedCode());

		screen = host.step("click:Scan a QR code").step("scan:SUMMER-QR-77").screen();
		assertTrue(screen, screen.contains(CARD + "Scratch to win\n"));
		screen = host.step("rub:scratch_view").screen();
		assertTrue(screen, screen.contains("You won!\nA slice of cake\nRedeem\nSave for later\n"));

		screen = host.step("click:Save for later").screen();
		assertTrue(screen, screen.contains("My prizes\nA slice of cake\nRedeem now\nTerms of use\n"));
		screen = host.step("back").screen();
		// After a prize is saved, the page shows an [actions] entry it lacked at first.
		assertTrue(screen, screen.contains(CARD + "Tap to unlock\nTerms of use\n[actions] [16]"));
	}

	@Test
	public void aLossShowsTheThankYouAndEachCodePlaysOnce() throws Exception {
		String screen = host.boot().step("page:Scratch & Win").step("click:scratch_main_image").step("type:password=5678")
				.step("rub:scratch_view").screen();
		assertTrue(screen, screen.contains("Thank you for playing!\nCome back with your next code.\nShare\nBack to the card\n"));
		// Playing the code used it up, so its backend record now has 0 uses and retyping or
		// scanning it is refused below.
		assertEquals(0, host.backend().content("SCRATCH_CARD_POST").getJSONObject("result").getJSONObject("summer-card")
				.getJSONObject("5678").getInt("uses"));

		screen = host.step("click:Back to the card").step("click:scratch_main_image").step("type:password=5678").screen();
		assertTrue(screen, screen.contains(LOCK));
		assertEquals("", typedCode());

		screen = host.step("click:Scan a QR code").step("scan:5678").screen();
		assertTrue(screen, screen.contains("[dialog] This code isn't valid.\n") && screen.contains(LOCK));
		assertEquals(3, host.backend().received("SCRATCH_CARD_POST").length());
	}

	@Test
	public void aSavedPrizeIsRedeemedWithTheStaffCode() {
		ArrayList<WinPrizeObject> prizes = new ArrayList<WinPrizeObject>(Arrays.asList(
				new WinPrizeObject("http://127.0.0.1:47311/img/free-coffee.png", "A free coffee of your choice", "#C08040"),
				new WinPrizeObject("http://127.0.0.1:47311/img/free-muffin.png", "A muffin on the house", null)));
		// Written before boot under the name the page loads for this feed, so My prizes opens with
		// two entries. The second entry has no colour.
		Utils.FileManager.saveObjectToFile("ScratchPrizeList_scratch-feed", prizes, RuntimeEnvironment.getApplication());

		String screen = host.boot().step("page:Scratch & Win").step("click:Terms of use").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/scratch/terms | Scratch card terms"));
		// action:16 leads to My prizes and action:8 to the card's About text.
		screen = host.step("back").step("action:16").screen();
		assertTrue(screen, screen.contains("My prizes\nA free coffee of your choice\nRedeem now\nA muffin on the house\nRedeem now\n"));
		screen = host.step("action:8").screen();
		assertTrue(screen, screen.contains("About this card\nEach code plays one card. Show a prize to the staff to redeem it.\n"));

		screen = host.step("back").step("click:Redeem now").step("type:password=1111").screen();
		assertTrue(screen, screen.contains(LOCK));
		// 9000 is accepted as the staff code and redeems the first prize, which then leaves the
		// list.
		screen = host.step("type:password=9000").screen();
		assertTrue(screen, screen.contains("Thank you for playing!\n") && screen.contains("\nShare\nBack to the card\nTerms of use\n"));
		screen = host.step("back").screen();
		assertTrue(screen, screen.contains("My prizes\nA muffin on the house\nRedeem now\nTerms of use\n"));
		assertFalse(screen, screen.contains("coffee"));
	}

	@Test
	public void cardsWithMissingDataShowWhatTheyHave() {
		// Loads an alternate data set whose pages lack the card or some of its fields.
		String screen = host.data("stubs/backend/data-scratch").boot().step("page:No card").screen();
		assertTrue(screen, screen.contains("No card\nNo items to show\n"));
		screen = host.step("page:Blank card").screen();
		// A blank card shows the empty message and offers no unlock.
		assertTrue(screen, screen.contains("Blank card\nNo items found\n") && !screen.contains("Tap to unlock"));

		screen = host.step("page:Bare card").step("click:scratch_main_image").step("type:password=1111").step("rub:scratch_view").screen();
		// The bare card still plays and wins, but shows no prize name.
		assertTrue(screen, screen.contains("Bare card\nYou won!\nRedeem\nSave for later\n"));
		screen = host.step("click:Save for later").step("action:8").screen();
		assertTrue(screen, screen.contains("Bare card\nAbout this card\n"));
	}
}
