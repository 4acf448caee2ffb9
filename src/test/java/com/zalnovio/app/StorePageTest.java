package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the Store: categories, search, sort, variants, quantity, cart, wishlist and checkout
 * through the payment page.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePageTest {

	/**
	 * Chooses size L and colour White, as a ';' separated step list for steps().
	 */
	private static final String SHIRT_L_WHITE = "click:Size;click:L;click:Done;click:Color;click:White;click:Done";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/**
	 * Unlike Start, pieces are neither trimmed nor skipped when empty. Returns the screen after
	 * the last step.
	 */
	private String steps(String steps) {
		for (String step : steps.split(";")) {
			host.step(step);
		}
		return host.screen();
	}

	/**
	 * Each text must occur, and its first occurrence must come before that of the next. A single
	 * text checks nothing.
	 */
	private static void assertInOrder(String screen, String... texts) {
		for (int i = 1; i < texts.length; i++) {
			assertTrue(screen, screen.indexOf(texts[i - 1]) >= 0 && screen.indexOf(texts[i - 1]) < screen.indexOf(texts[i]));
		}
	}

	@Test
	public void browsesCategoriesSearchesAndSorts() {
		String screen = host.boot().step("page:Store").screen();
		assertInOrder(screen, "Coffee\n3 items", "Merchandise\n3 items", "Gift Card\n$25");
		assertInOrder(steps("item:1"), "Harbour T-Shirt", "Harbour Mug", "Canvas Tote");
		assertInOrder(steps("click:Sort by;click:Price: high to low"), "Harbour T-Shirt\n$20", "Canvas Tote\n$18", "Harbour Mug\n$12");
		assertInOrder(steps("click:Price: high to low;click:Name: A to Z"), "Canvas Tote", "Harbour Mug", "Harbour T-Shirt");
		screen = steps("action:Search;type:search_text=roast;key:ENTER");
		assertInOrder(screen, "2 results", "House Blend Beans", "Espresso Roast");
		assertFalse(screen, screen.contains("Canvas Tote"));
	}

	@Test
	public void productDetailsTakeTheVariantsPriceAndStockAndShare() {
		String screen = host.boot().step("page:Store").step("item:1").step("item:0").screen();
		assertTrue(screen, screen.contains("1/2\nHarbour T-Shirt\n$20\nShipping:\n$4.5\nTax:\n8%"));
		screen = steps(SHIRT_L_WHITE);
		// The L/White variant costs $22 against the product's $20.
		assertTrue(screen, screen.contains("Harbour T-Shirt\n$22"));
		host.step("click:Quantity");
		// The quantity picker for L/White goes up to 3.
		assertEquals(3, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).getMaxValue());
		screen = steps("type:numberpicker_input=2;click:Done");
		assertTrue(screen, screen.contains("Quantity\n2"));
		screen = steps("click:Share");
		assertTrue(screen, screen.contains("[intent] CHOOSER") && screen.contains("SUBJECT=Check out Harbour T-Shirt"));
		screen = steps("click:Wishlist;action:cart;action:wishlist");
		assertTrue(screen, screen.contains("Harbour T-Shirt\n$20"));
	}

	@Test
	public void aVariantWithLessStockCapsTheChosenQuantity() {
		host.boot();
		String screen = steps("page:Store;item:1;item:0;click:Size;click:M;click:Done;click:Color;click:Navy;click:Done;"
				+ "click:Quantity;type:numberpicker_input=8;click:Done;" + SHIRT_L_WHITE);
		// 8 was chosen for M/Navy, and switching to L/White brings it down to 3.
		assertTrue(screen, screen.contains("Quantity\n3"));
		host.step("click:Quantity");
		assertEquals(3, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).getMaxValue());
	}

	@Test
	public void variantChoicesOfferOnlyWhatIsInStock() {
		host.boot();
		steps("page:Store;item:1;item:0;click:Size;click:S;click:Done;click:Color");
		// With size S, only the first colour can be picked. Size M allows only the second.
		assertEquals("[true, false]", enabled());
		steps("click:Clear;click:Size;click:Clear;click:Size;click:M;click:Done;click:Color");
		assertEquals("[false, true]", enabled());
		String screen = steps("click:Done;back;back;item:0;item:2");
		assertTrue(screen, screen.contains("Decaf Colombia\n$15") && screen.contains("Sold out"));
	}

	@Test
	public void buysNowThroughThePaymentPage() throws Exception {
		host.boot();
		String screen = steps("page:Store;item:1;item:0;" + SHIRT_L_WHITE + ";click:Buy now with;click:Buy now with");
		assertTrue(screen, screen.contains("Thank you for your purchase!\nHarbour T-Shirt\n$22\nShare your purchase"));
		JSONObject line = host.backend().stored("orders").getJSONObject("order-1").getJSONArray("lines").getJSONObject(0);
		assertEquals("v-shirt-l-white", line.getString("variantId"));
		assertEquals(1, line.getInt("quantity"));
	}

	@Test
	public void failedPaymentLeavesTheProductUnbought() throws Exception {
		host.boot();
		// The mug is bought twice. The second checkout is declined, so two requests go out but
		// only one order is stored.
		String screen = steps("page:Store;item:1;item:1;click:Buy now with;click:Buy now with;back;item:1;click:Buy now with;click:Buy now with");
		assertTrue(screen, screen.contains("Payment declined: the stock can't fill this order."));
		screen = steps("link:Back to the app");
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nStore\nHarbour Mug\n$12"));
		assertFalse(screen, screen.contains("Thank you"));
		assertEquals(2, host.backend().received("STORE_CHECKOUT_BUYNOW").length());
		assertEquals(1, host.backend().stored("orders").length());
	}

	@Test
	public void cartChangesRemovesAndChecksOut() throws Exception {
		host.boot();
		String screen = steps("page:Store;item:0;item:0;click:add_to_cart_layout;click:Add to cart;back;item:1;click:add_to_cart_layout;click:Add to cart;action:cart");
		assertInOrder(screen, "House Blend Beans\n$14\nQty: 1", "Espresso Roast\n$16.5\nQty: 1");
		screen = steps("item:0;click:Quantity;type:numberpicker_input=3;click:Done;click:Update;item:1;click:negative_button_layout");
		// 3 × $14 = $42.00. The Espresso row was removed.
		assertTrue(screen, screen.contains("House Blend Beans\n$14\nQty: 3\nSubtotal\n$42.00"));
		screen = steps("click:Buy now with");
		assertTrue(screen, screen.contains("Thank you for your purchase!"));
		JSONArray lines = host.backend().stored("orders").getJSONObject("order-1").getJSONArray("lines");
		assertEquals("p-house-blend", lines.getJSONObject(0).getString("id"));
		assertEquals(3, lines.getJSONObject(0).getInt("quantity"));
		assertEquals(1, lines.length());
		screen = steps("back;action:cart");
		assertTrue(screen, screen.contains("Your cart is empty"));
	}

	@Test
	public void cartTotalsAddTaxAndShipping() {
		host.boot();
		String screen = steps("page:Store;item:0;item:0;click:add_to_cart_layout;click:Quantity;type:numberpicker_input=2;click:Done;click:Add to cart;back;back;"
				+ "item:1;item:2;click:add_to_cart_layout;click:Add to cart;back;item:0;click:add_to_cart_layout;" + SHIRT_L_WHITE + ";click:Add to cart;action:cart");
		// $28 (2 × $14 beans) + $18 tote + $22 shirt = $68.00. $68.00 + $15.00 shipping + $5.50
		// tax = $88.50.
		assertTrue(screen, screen.contains("Subtotal\n$68.00\nShipping\n$15.00\nTax\n$5.50\nTotal\n$88.50"));
	}

	@Test
	public void removingFromTheCartTakesTheRowTappedWhenSoldOutRowsComeFirst() throws Exception {
		host.boot();
		String screen = steps("page:Store;item:0;item:0;click:add_to_cart_layout;click:Add to cart;back;back;item:1;item:1;click:add_to_cart_layout;click:Add to cart;"
				+ "click:Buy now with;click:Buy now with;back;action:cart");
		// The sold-out mug row comes first, so row 1 is the beans.
		assertInOrder(screen, "Harbour Mug\nQty: 1\nOut of stock", "House Blend Beans\n$14");
		screen = steps("item:1;click:negative_button_layout");
		// Only the beans were removed. The sold-out mug adds nothing to the subtotal.
		assertTrue(screen, screen.contains("Harbour Mug\nQty: 1\nOut of stock\nSubtotal\n$0.00"));
		JSONArray received = host.backend().received("STORE_CATALOG_ITEMS_POST");
		assertEquals("p-mug", new JSONObject(received.getJSONObject(received.length() - 1).getString("body")).getJSONArray("items").getJSONObject(0).getString("id"));
	}

	@Test
	public void wishlistAddsMovesToCartAndRemoves() {
		host.boot();
		String screen = steps("page:Store;item:0;item:0;click:Wishlist;back;item:1;click:Wishlist;action:cart;action:wishlist");
		assertInOrder(screen, "House Blend Beans\n$14", "Espresso Roast\n$16.5");
		screen = steps("click:wishlist_to_cart_icon;click:negative_button_layout");
		assertTrue(screen, screen.contains("Store\nEspresso Roast\n$16.5\n[actions]"));
		screen = steps("item:0;click:Wishlist;back");
		assertTrue(screen, screen.contains("Your wishlist is empty"));
		screen = steps("back");
		assertTrue(screen, screen.contains("House Blend Beans\n$14\nQty: 1"));
	}

	/**
	 * Depth first, checking the view itself before its children. Returns the first match, or null
	 * when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Which values of the option dialog on the screen can be picked. */
	private static String enabled() {
		// Assumes the latest dialog is an AlertDialog with a list. Otherwise the cast fails.
		ListAdapter values = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		boolean[] enabled = new boolean[values.getCount()];
		for (int i = 0; i < enabled.length; i++) {
			enabled[i] = values.isEnabled(i);
		}
		return java.util.Arrays.toString(enabled);
	}
}
