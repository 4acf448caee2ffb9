/*
 * Runs the donation flows: a PayPal payment page in a web view, completed or cancelled, sharing a
 * cause, a data set with no cause, and a cause that takes cards through its provider. A completed
 * donation is checked in three places: the screen, a boolean preference keyed by the cause id, and
 * the donation the backend stored.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonationsPageTest {

	/**
	 * The preference key that turns true once this cause has been donated to.
	 */
	private static final String CAUSE = "cause-harbour-cleanup";
	/**
	 * A second backend data set, chosen with host.data before boot.
	 */
	private static final String OTHER_APP = "stubs/backend/data-donations";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void donatesThroughThePaymentPage() throws Exception {
		String screen = host.boot().step("page:Donate").step("click:Donate with PayPal").screen();
		// A web view is described as its address, then " | ", then its page text.
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/donate/payment-1 | PayPal Donate to Harbour Clean-up"));
		screen = host.step("link:Donate $20").screen();
		// After payment, the cause page gives way to the thank-you text and the PayPal button is
		// gone.
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nDonate\nThank you for your donation!\nYour gift keeps the harbour clean."));
		assertFalse(screen, screen.contains("Donate with PayPal"));
		assertTrue(PreferencesWrapper.getBooleanValue(CAUSE));
		JSONObject donation = host.backend().stored("donations").getJSONObject("donation-1");
		assertEquals(CAUSE, donation.getString("causeId"));
		assertEquals(20, donation.getInt("amount"));
	}

	@Test
	public void cancelledPaymentLeavesTheCauseUndonated() {
		// Cancelling returns to the cause page with the button, sets no preference and stores no
		// donation.
		String screen = host.boot().step("page:Donate").step("click:Donate with PayPal").step("link:Cancel").screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nDonate\nHarbour Clean-up\nHelp us clear the harbour"));
		assertTrue(screen, screen.contains("Donate with PayPal"));
		assertFalse(PreferencesWrapper.getBooleanValue(CAUSE));
		assertEquals(0, host.backend().stored("donations").length());
	}

	@Test
	public void sharesTheCause() {
		String screen = host.boot().step("page:Donate").step("click:Share this cause").screen();
		// Both the share subject and the share text are carried as chooser extras.
		assertTrue(screen, screen.contains("[intent] CHOOSER") && screen.contains("SUBJECT=Support Harbour Clean-up TEXT=I support Harbour Clean-up on Harbour Cafe."));
	}

	@Test
	public void aPageWithNoCauseShowsTheEmptyPage() {
		String screen = host.data(OTHER_APP).boot().step("page:Donate").screen();
		assertTrue(screen, screen.contains("Donate\nNothing here yet\nThis page has no content yet\nPlease check back soon"));
	}

	@Test
	public void aCauseTakingCardsDonatesNowThroughItsProvider() throws Exception {
		String screen = host.data(OTHER_APP).boot().step("page:Give").screen();
		assertTrue(screen, screen.contains("Winter Coats\nWarm coats for the harbour's night shift.\nDonate now\nShare this cause"));
		screen = host.step("click:Donate now").step("link:Donate $5").screen();
		assertTrue(screen, screen.contains("Thanks for keeping us warm!\nThe coats go out in November."));
		// The stored donation records which provider took the payment.
		assertEquals("card-harbour-fund", host.backend().stored("donations").getJSONObject("donation-1").getJSONObject("provider").getString("id"));
	}
}
