/*
 * Drives the coupons page through AppHost steps and checks the rendered screen text. The tests
 * cover the list's value badges and validity lines, a coupon's details with prices, weekly hours,
 * terms and sharing, a redemption that persists when the user leaves and returns, and list
 * filtering by a validity window computed from the current time. The screen text puts one element
 * per line, so assertions match exact line sequences.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponsPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void theListOpensACouponsDetailsAndShares() {
		String screen = host.boot().step("page:Coupons").screen();
		// A percentage coupon shows its value, the unit, its title, "off" and a from-to date
		// range.
		assertTrue(screen, screen.contains("20\n%\n20% off any latte\noff\nValid:\n10/26/2026 - 01/01/2030\n"));
		// A fixed-price coupon shows only "Valid until:" with its end date.
		assertTrue(screen, screen.contains("9\n$\nBrunch for $9\nValid until:\n01/01/2030\n"));

		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("20% off any latte\nShow this coupon at the counter."));
		// The saving is the original price minus the new one: 4.5 - 3.6 = 0.9.
		assertTrue(screen, screen.contains("$\n4.5\nOriginal price\n$\n3.6\nNew price\n$\n0.9\nYou save\nValid\n10/26/2026 - 01/01/2030\n"
				+ "Mon\n07:00 am - 11:00 am\n"));
		assertTrue(screen, screen.contains("Sat\n08:00 am - 10:00 am\n[web] One latte per visit.\nNot valid with other offers.\nTerms and conditions\nRedeem\n"));

		screen = host.step("click:share").screen();
		// Sharing goes out as a chooser intent, and the coupon's share title appears among its
		// extras.
		assertTrue(screen, screen.contains("[intent] CHOOSER"));
		assertTrue(screen, screen.contains("TITLE=A coupon for you"));
	}

	@Test
	public void aRedeemedCouponStaysRedeemed() {
		// The Redeem button only opens a confirmation dialog; nothing is redeemed until "Redeem
		// now" is clicked.
		String screen = host.boot().step("page:Coupons").step("item:0").step("click:Redeem").screen();
		assertTrue(screen, screen.contains("[dialog] Redeem this coupon now"));
		screen = host.step("click:Redeem now").screen();
		assertTrue(screen, screen.contains("off\nRedeemed\n20% off any latte"));
		assertTrue(screen, screen.contains("[toast] Coupon redeemed"));
		// The newlines on both sides keep this check from matching the word "Redeemed".
		assertFalse(screen, screen.contains("\nRedeem\n"));

		// Leaving for another page and coming back rebuilds the list, yet the coupon still shows
		// as redeemed, so redemption outlives the page.
		screen = host.step("page:Blog").step("page:Coupons").screen();
		assertTrue(screen, screen.contains("10/26/2026 - 01/01/2030\nRedeemed\n"));
		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("Redeemed\n20% off any latte"));
		assertFalse(screen, screen.contains("\nRedeem\n"));
	}

	@Test
	public void aCouponIsValidUntilTheEndOfItsLastDayAndThenLeavesTheList() throws Exception {
		// Seconds since the epoch, the unit used by the validity fields below.
		long now = System.currentTimeMillis() / 1000;
		// Edits the backend's coupon content in place before boot, so the list is built from the
		// three entries written below.
		JSONArray coupons = host.backend().content("CMS_COUPONS_GET").getJSONObject("entries").getJSONObject("cafe-offers").getJSONArray("items");
		// Ended an hour ago. The test expects it to stay listed because validity runs to the end
		// of the last day.
		coupons.put(0, new JSONObject().put("id", "ends-today").put("couponType", 3).put("title", "Ends today")
				.put("validity", new JSONObject().put("validUntil", now - 3600)));
		// Ended two days ago, so it must leave the list.
		coupons.put(1, new JSONObject().put("id", "ended-yesterday").put("couponType", 3).put("title", "Ended yesterday")
				.put("validity", new JSONObject().put("validUntil", now - 2 * 86400)));
		// Starts a day from now. It is still listed, but with "Valid from" and "Coming soon".
		coupons.put(2, new JSONObject().put("id", "starts-tomorrow").put("couponType", 3).put("title", "Starts tomorrow")
				.put("validity", new JSONObject().put("validFrom", now + 86400)));

		String screen = host.boot().step("page:Coupons").screen();
		assertTrue(screen, screen.contains("Ends today"));
		assertFalse(screen, screen.contains("Ended yesterday"));
		assertFalse(screen, screen.contains("Summer lemonade"));
		assertTrue(screen, screen.contains("Starts tomorrow\nValid from:\n"));
		// (?s) lets .* span lines. The start date is only checked to be digits and slashes.
		assertTrue(screen, screen.matches("(?s).*Starts tomorrow\nValid from:\n[0-9/]+\nComing soon\n.*"));
	}
}
