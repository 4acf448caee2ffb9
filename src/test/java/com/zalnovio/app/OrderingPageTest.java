/*
 * Walks the ordering flow through the host's step strings and checks both the screen text and the
 * orders and card tokens that the stub backend stored. Long flows are kept as semicolon-joined
 * step strings, which steps() splits and runs in order before returning the final screen. The
 * totals in the assertions follow one pattern: the subtotal, 10% tax on it, a 4 delivery fee
 * unless the order is a pickup, then the tip. Each checkout test expects order number 1001 for its
 * single order.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderingPageTest {

	/** Two medium Margheritas with olives and extra cheese: 2 x (10 + 2 + 1 + 2) = $30. */
	private static final String MARGHERITAS = "page:Order;click:close;item:0;click:add_icon;click:Small;click:Medium (+$2.00);click:Done;"
			+ "click:Select;click:Olives (+$1.00);click:Extra cheese (+$2.00);click:Done;click:increase;click:Add to order";
	/**
	 * Text typed into the contact form; each field is found by its label.
	 */
	private static final String CONTACT = "type:Full name=Ada Lovelace;type:Phone number=555-0100;type:Email=ada@example.com";
	/**
	 * Address fields filled in the same label=value way; a delivery checkout can't go past Next
	 * without them.
	 */
	private static final String ADDRESS = "type:Address=1 Quay Street;type:Zip code=12345;type:City=Harbourtown;type:State=CA";
	/**
	 * Picks the month and year through their number picker dialogs, then types the CVV; each test
	 * types its own card number afterwards, so valid and rejected numbers can share this string.
	 */
	private static final String CARD = "click:MM;type:numberpicker_input=12;click:Done;click:YY;type:numberpicker_input=2035;click:Done;type:CVV=123";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Splits on ";", so no single step may itself contain a semicolon; it returns the screen as it
	 * stands after the last step.
	 */
	private String steps(String steps) {
		for (String step : steps.split(";")) {
			host.step(step);
		}
		return host.screen();
	}

	/**
	 * Reads one placed order from the backend's menuOrders store, keyed by the order number shown
	 * to the user.
	 */
	private JSONObject placedOrder(String number) throws Exception {
		return host.backend().stored("menuOrders").getJSONObject(number);
	}

	@Test
	public void aTipTypedKeyByKeyKeepsItsDecimals() {
		host.boot();
		steps(MARGHERITAS + ";click:Your order");
		EditText tip = (EditText) host.activity().findViewById(R.id.order_items_tip_value);
		// Each key is appended with a settle after it, so the field's handling runs on every
		// partial value such as "1." and "1.0", and the decimals must survive; 30 subtotal + 3 tax
		// + 4 fee + 1.05 tip = 38.05.
		for (String key : new String[] {"1", ".", "0", "5"}) {
			tip.append(key);
			host.settle();
		}
		String screen = host.screen();
		assertTrue(screen, screen.contains("Tip\n$\n1.05\nTotal\n$38.05"));
	}

	@Test
	public void addsItemsWithTheirOptionsAndReviewsTheOrder() {
		String screen = host.boot().step("page:Order").screen();
		// Opening the page shows a delivery-area dialog first; the MARGHERITAS steps close it with
		// click:close, so the substring drops only the leading page step.
		assertTrue(screen, screen.contains("[dialog] We deliver to\n[dialog] The harbour and the Old Town"));
		screen = steps(MARGHERITAS.substring("page:Order;".length()) + ";item:1;click:Add to order");
		// 30 for the two Margheritas plus 8 for one small Marinara.
		assertTrue(screen, screen.contains("Your order\n$38"));
		screen = steps("click:Your order");
		// The line price is per unit: 15 each at quantity 2.
		assertTrue(screen, screen.contains("Margherita\nMedium (+$2.00), Olives (+$1.00), Extra cheese (+$2.00)\nQuantity: 2\n$15\nMarinara\nSmall\nQuantity: 1\n$8"));
		// 38 + 3.8 tax + 4 fee + 0 tip = 45.8.
		assertTrue(screen, screen.contains("Subtotal\n$38\nTax\n$3.8\nDelivery fee\n$4\nTip\n$\n0\nTotal\n$45.8"));
		screen = steps("click:Marinara;click:increase;click:Update;type:order_items_tip_value=5;type:Anything we should know about your order?=ring twice");
		// Marinara at quantity 2 makes 16, so the subtotal is 46, the tax 4.6, and the total 46 +
		// 4.6 + 4 + 5 = 59.6.
		assertTrue(screen, screen.contains("Quantity: 2\n$8\nComments\nring twice\nSubtotal\n$46\nTax\n$4.6\nDelivery fee\n$4\nTip\n$\n5\nTotal\n$59.6"));
		screen = steps("click:Margherita;click:trash_icon");
		assertFalse(screen, screen.contains("Margherita"));
		// 16 + 1.6 + 4 + 5 = 26.6.
		assertTrue(screen, screen.contains("Subtotal\n$16\nTax\n$1.6\nDelivery fee\n$4\nTip\n$\n5\nTotal\n$26.6"));
		screen = steps("back");
		// The banner's 21 is the 16 subtotal plus the 5 tip, without tax or fee.
		assertTrue(screen, screen.contains("Your order\n$21"));
		screen = steps("click:Your order;click:Marinara;click:trash_icon");
		assertTrue(screen, screen.contains("Your order is empty"));
	}

	@Test
	public void belowTheMinimumOrderCheckoutIsRefused() {
		host.boot();
		String screen = steps("page:Order;click:close;item:1;click:add_icon;click:Add to order;click:Your order;click:Checkout");
		// One item at 3 gives 3 + 0.3 tax + 4 fee = 7.3, and the minimum keeps the choice of
		// delivery method from appearing.
		assertTrue(screen, screen.contains("Minimum order $15.00\nTotal\n$7.3\nCheckout"));
		assertFalse(screen, screen.contains("How would you like to get your order?"));
		// Four increases make five lemonades, 15 in all, which meets the 15.00 minimum, so
		// checkout proceeds.
		screen = steps("click:Lemonade;click:increase;click:increase;click:increase;click:increase;click:Update;click:Checkout");
		assertTrue(screen, screen.contains("How would you like to get your order?"));
	}

	@Test
	public void checksOutForDeliveryByCard() throws Exception {
		host.boot();
		// Next is pressed with only the contact fields filled for a delivery, so the marked-fields
		// toast shows and the payment step is not reached.
		String screen = steps(MARGHERITAS + ";click:Your order;type:order_items_tip_value=2;click:Checkout;click:Delivery (+$4.00);" + CONTACT + ";click:Next");
		assertTrue(screen, screen.contains("[toast] Please fill in the marked fields"));
		assertFalse(screen, screen.contains("How would you like to pay?"));
		screen = steps(ADDRESS + ";click:Next;click:Credit card");
		// 30 subtotal + 3 tax + 4 fee + 2 tip = 39.
		assertTrue(screen, screen.contains("Ada Lovelace\n555-0100, ada@example.com\n1 Quay Street, 12345, Harbourtown, CA\nOrder details\nSubtotal\n$30\nTax\n$3\nDelivery fee\n$4\nTip\n$2\nTotal\n$39"));
		// the details edited on their own screen stay when the device turns
		screen = steps("click:edit_details;type:City=Seaport;turn;click:Done");
		assertTrue(screen, screen.contains("1 Quay Street, 12345, Seaport, CA\n"));
		screen = steps(CARD + ";type:Card number=4242424242424242;click:Send my order");
		assertTrue(screen, screen.contains("Thank you!\nYour order is on its way to us\nYour order number is 1001"));
		JSONObject order = placedOrder("1001");
		assertEquals(39, order.getDouble("totalPrice"), 0.001);
		// The stored subOptions keep each option group id with the ids of its chosen values, in
		// the order picked: size, then toppings.
		assertEquals("[{\"id\":\"size\",\"value\":[{\"id\":\"size-m\"}]},{\"id\":\"toppings\",\"value\":[{\"id\":\"olives\"},{\"id\":\"extra-cheese\"}]}]",
				order.getJSONArray("items").getJSONObject(0).getJSONArray("subOptions").toString());
		assertEquals("stripe", order.getString("paidBy"));
		// The token the order refers to must be marked used in the backend's token store.
		assertTrue(host.backend().stored("stripeTokens").getJSONObject(order.getString("stripeToken")).getBoolean("used"));
	}

	@Test
	public void checksOutForDeliveryByCash() throws Exception {
		host.boot();
		String screen = steps(MARGHERITAS + ";click:Your order;click:Checkout;click:Delivery (+$4.00);" + CONTACT + ";" + ADDRESS
				+ ";click:Next;click:Cash on delivery;click:Send my order");
		assertTrue(screen, screen.contains("Thank you!\nYour order is on its way to us\nYour order number is 1001"));
		assertEquals("cash", placedOrder("1001").getString("paidBy"));
		assertEquals("Harbourtown", placedOrder("1001").getJSONObject("personalDetails").getString("city"));
		screen = steps("click:Back to menu");
		// After a placed order, the cart banner is gone from the menu.
		assertFalse(screen, screen.contains("Your order"));
	}

	@Test
	public void cardChecksAndARefusedCard() throws Exception {
		host.boot();
		String screen = steps(MARGHERITAS + ";click:Your order;click:Checkout;click:Delivery (+$4.00);" + CONTACT + ";" + ADDRESS
				+ ";click:Next;click:Credit card;" + CARD + ";type:Card number=4242424242424241;click:Send my order");
		// The first card number fails the form's own check, so only the marked-fields toast shows.
		assertTrue(screen, screen.contains("[toast] Please fill in the marked fields"));
		screen = steps("type:Card number=4000000000000002;click:2035;type:numberpicker_input=2020;click:Done;click:Send my order");
		// The earlier expiration year is refused before sending, and the zero count below confirms
		// that no checkout request reached the backend.
		assertTrue(screen, screen.contains("[toast] The expiration year isn't valid"));
		assertEquals(0, host.backend().received("ORDERING_CHECKOUT_BUYNOW").length());
		screen = steps("click:2020;type:numberpicker_input=2035;click:Done;click:Send my order");
		// With a valid year the request goes out and the backend declines the card; no order is
		// stored, and back on the menu the 30 cart is still there.
		assertTrue(screen, screen.contains("Sorry\nYour card was declined.\nPlease try another card."));
		assertEquals(0, host.backend().stored("menuOrders").length());
		screen = steps("click:Back to menu");
		assertTrue(screen, screen.contains("Your order\n$30"));
	}

	@Test
	public void picksUpWithoutTheDeliveryFee() throws Exception {
		host.boot();
		String screen = steps(MARGHERITAS + ";click:Your order;click:Checkout;click:Pickup");
		assertFalse(screen, screen.contains("Delivery address"));
		screen = steps(CONTACT + ";click:Next;click:Cash on delivery");
		// Pickup drops the delivery fee line, so 30 + 3 + 0 tip = 33, which matches the stored
		// totalPrice.
		assertTrue(screen, screen.contains("Pickup\nAda Lovelace\n555-0100, ada@example.com\nOrder details\nSubtotal\n$30\nTax\n$3\nTip\n$0\nTotal\n$33"));
		screen = steps("click:Send my order");
		assertTrue(screen, screen.contains("Your order number is 1001"));
		assertTrue(placedOrder("1001").getBoolean("isPickup"));
		assertEquals(33, placedOrder("1001").getDouble("totalPrice"), 0.001);
	}
}
