/*
 * Covers the Rewards loyalty program end to end. It tests joining by SMS code, setting up a
 * profile, claiming and revealing gift cards, scanning receipts, and routing screens by the
 * program's status. join() boots the app, sends a phone number, and reads the code back from the
 * stub backend's SMS log, so tests can finish signing in as a new or an existing customer.
 * Assertions read customer records and requests straight from the backend; some tests edit the
 * program data before joining to set up a case.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnovio.app.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyProgramPageTest {

	/**
	 * Key of the customer record the stub backend already holds; joining with the matching number
	 * signs in as this customer.
	 */
	private static final String DANA = "+14155550123";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/** Joins the Rewards program with a US phone number, up to the code the backend sent by SMS. */
	private String join(String number) throws Exception {
		host.boot().step("page:Rewards").step("click:Join").step("type:prefix_input=1").step("type:Phone number=" + number).step("click:Send");
		// The SMS log is keyed by the full number without spaces, and the last message holds the
		// code inside square brackets.
		JSONArray sms = host.backend().stored("sms").getJSONArray("+1" + number.replace(" ", ""));
		Matcher code = Pattern.compile("\\[(.*?)\\]").matcher(sms.getString(sms.length() - 1));
		assertTrue(code.find());
		return code.group(1);
	}

	private JSONObject customer(String phone) throws Exception {
		// Reads a customer record live from the backend's customer store, keyed by the full phone
		// number.
		return host.backend().content("LOYALTY_PROGRAM_CUSTOMERS").getJSONObject("customers").getJSONObject(phone);
	}

	@Test
	public void aNewCustomerRegistersWithTheSmsCodeAndAProfile() throws Exception {
		String code = join("415 555 0199");
		String screen = host.screen();
		assertTrue(screen, screen.contains("Verify your phone\nEnter the code we sent by SMS to +1415 555 0199\n"));

		// Picks a code that surely differs from the real one, so the screen stays on verification
		// and no customer record is created.
		screen = host.step("type:password=" + (code.equals("0000") ? "1111" : "0000")).screen();
		assertTrue(screen, screen.contains("Verify your phone"));
		assertFalse(host.backend().content("LOYALTY_PROGRAM_CUSTOMERS").getJSONObject("customers").has("+14155550199"));

		screen = host.step("type:password=" + code).screen();
		// The profile step offers 50 points for a birthday, and those 50 points become the new
		// customer's whole balance.
		assertTrue(screen, screen.contains("Set up your profile\nName *\n[hint] Your name\nBirthday\n+50pts\n[hint] Select a date\nDone\n"));

		screen = host.step("type:Your name=Sam Lee").step("click:Select a date").step("type:datePicker=1990-05-17").step("click:Done").screen();
		assertTrue(screen, screen.contains("Sam Lee\nBirthday\n+50pts\nMay 17, 1990\n"));

		screen = host.step("click:Done").screen();
		assertTrue(screen, screen.contains("Welcome, Sam Lee!\nYou have 50 points. Scan your receipts to earn more\n"));
		JSONObject sam = customer("+14155550199");
		assertEquals("Sam Lee", sam.getString("name"));
		assertEquals("1990-05-17", sam.getString("birthDate"));
		assertEquals(50, sam.getInt("pointsBalance"));
	}

	@Test
	public void theCustomerClaimsAGiftCardAndRevealsItsNumber() throws Exception {
		host.step("type:password=" + join("415 555 0123")).step("click:Done");
		// the new points count up, then the gift shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		host.settle();
		String screen = host.screen();
		assertTrue(screen, screen.contains("You've earned a gift card!\nTap the gift to claim it\n"));
		assertTrue(screen, screen.contains("Gift card\n$10\nCollect points to unlock your gift card\n"));

		screen = host.step("click:Claim a gift card").screen();
		// Claiming costs 500 points, which takes this customer's 620 down to 120, and the card is
		// stored as claimed.
		assertTrue(screen, screen.contains("Hi Dana Reyes\nScan your receipts to earn points\n120\npts\n500\npoints for a gift card\n"));
		JSONObject card = customer(DANA).getJSONArray("cards").getJSONObject(0);
		assertEquals("claimed", card.getString("state"));
		assertEquals(120, customer(DANA).getInt("pointsBalance"));

		screen = host.step("tap:Gift card").screen();
		// Tapping the claimed card reveals its number and CVV and moves the stored state to
		// revealed.
		assertTrue(screen, screen.contains(card.getString("ccNumber") + "\nShow this card at the register\n"));
		assertTrue(screen, screen.contains("CVV " + card.getString("cvn")));
		assertEquals("revealed", card.getString("state"));
	}

	@Test
	public void aGiftCardShowsOnlyInTheStoreOfAnActiveProgram() throws Exception {
		JSONObject program = host.backend().content("LOYALTY_PROGRAM_PROFILE_GET").getJSONObject("entries").getJSONObject("harbour-rewards");
		// Turning on branch geolocation before joining makes a tap on the card show the
		// go-to-store message instead of its number.
		program.put("useBranchesGeolocation", true);
		customer(DANA).getJSONArray("cards").put(new JSONObject().put("token", "gc-1").put("cardId", 301).put("ccNumber", "6035111122223333")
				.put("cvn", "123").put("expirationDate", "2027-01-31T12:00:00.000Z").put("state", "claimed"));
		host.step("type:password=" + join("415 555 0123")).step("click:Done");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		String screen = host.screen();
		assertTrue(screen, screen.contains("Gift card\n$10\n$10\nValid until Jan 31, 2027\n"));
		screen = host.step("tap:Gift card").screen();
		assertTrue(screen, screen.contains("Go to the store to use your gift card\n"));

		// With status 6, switching pages away and back reloads the program; a tap then shows the
		// on-hold message, and no reveal request is sent.
		program.put("status", 6);
		host.step("page:Blog").step("page:Rewards");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		screen = host.step("tap:Gift card").screen();
		assertTrue(screen, screen.contains("The program is on hold. Gift cards can't be used right now.\n"));
		assertEquals(0, host.backend().received("LOYALTY_PROGRAM_GIFTCARD_REVEAL_GET").length());
	}

	@Test
	public void aScannedReceiptIsUploadedAndListedWithItsPoints() throws Exception {
		host.step("type:password=" + join("415 555 0123")).step("click:Done");
		String screen = host.step("click:Scan a receipt").step("photo:TOTAL 12.50").step("click:Take a photo").screen();
		assertTrue(screen, screen.contains("== LPReceiptScanActivity\nLine up the next part with the end of the last one\nParts: 1\n"));
		// the device turns: the part taken stays
		screen = host.step("turn").screen();
		assertTrue(screen, screen.contains("== LPReceiptScanActivity\nLine up the next part with the end of the last one\nParts: 1\n"));

		screen = host.step("click:Done").step("type:Receipt total=12.50").step("click:Send").screen();
		// The 12.50 receipt earns 125 points and heads the history; the balance goes from 620 to
		// 745.
		assertTrue(screen, screen.contains("My Rewards\nReceipt\n$12.5\nJust now\n125\npts\nReceipt\n$42\n"));
		assertTrue(screen, screen.contains("[toast] Your receipt was sent"));
		// The photo goes up as a multipart upload, and the receipt request carries the typed
		// amount.
		assertTrue(host.backend().received("IMAGE_UPLOADER_MULTI_POST").getJSONObject(0).getString("body").contains("name=\"source\"; filename="));
		assertEquals(12.5, new JSONObject(host.backend().received("LOYALTY_PROGRAM_RECEIPT_POST").getJSONObject(0).getString("body")).getDouble("amount"), 0);
		assertEquals(745, customer(DANA).getInt("pointsBalance"));

		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("Receipt\n$12.5\nJust now\n125\npts\nPending review\n"));
		screen = host.step("back").step("item:2").screen();
		assertTrue(screen, screen.contains("Birthday bonus\nNov 13, 2025\n50\npts\nAdded to your points\n"));
	}

	@Test
	public void programsNotActiveShowTheirScreens() {
		String screen = host.boot().step("page:VIP Club").screen();
		assertTrue(screen, screen.contains("VIP Club\nComing soon\nThe VIP Club rewards program is coming soon. Stay tuned!\n"));

		// With the profile endpoint down, the Rewards page shows its error screen.
		screen = host.step("backend:LOYALTY_PROGRAM_PROFILE_GET=down").step("page:Rewards").screen();
		assertTrue(screen, screen.contains("Rewards\nOops!\nRewards can't be loaded right now. Please try again later.\n"));
	}

	@Test
	public void theLoadingChainRoutesByTheProgramsStatus() throws Exception {
		JSONObject vip = host.backend().content("LOYALTY_PROGRAM_PROFILE_GET").getJSONObject("entries").getJSONObject("harbour-vip");
		host.boot();
		// Statuses 0 to 4 show the coming-soon screen, and 5 and 6 show the welcome screen.
		String[] expected = {"Coming soon", "Coming soon", "Coming soon", "Coming soon", "Coming soon", "Welcome to VIP Club", "Welcome to VIP Club"};
		for (int status = 0; status < expected.length; status++) {
			vip.put("status", status);
			// Switching to Blog and back makes the page reload the program with the new status.
			String screen = host.step("page:Blog").step("page:VIP Club").screen();
			assertTrue(status + ": " + screen, screen.contains("VIP Club\n" + expected[status] + "\n"));
		}
	}

	@Test
	public void theBirthdayGoesBackAsItCameWhateverTheTimeZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched to one behind UTC, so a date handled as midnight UTC would
		// shift a day; the finally block restores the zone for the tests that follow.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			String screen = host.step("type:password=" + join("415 555 0123")).screen();
			assertTrue(screen, screen.contains("Dana Reyes\nBirthday\nMarch 9, 1985\n"));
			host.step("click:Done");
			JSONObject update = new JSONObject(host.backend().received("LOYALTY_PROGRAM_CUSTOMER_UPDATE").getJSONObject(0).getString("body"));
			// The update must send back the stored birthday unchanged.
			assertEquals("1985-03-09", update.getString("birthDate"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
