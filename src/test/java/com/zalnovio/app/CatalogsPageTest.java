package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CatalogsPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void theCategoriesLeadToAnItemWhoseDetailsOpenTheGalleryAndLinks() {
		String screen = host.boot().step("page:Shop").step("click:Coffee").step("click:Beans").screen();
		assertTrue(screen, screen.contains("Beans\nRoasted by the harbour every week\nHouse Blend 250g\nChocolate and hazelnut, medium roast\n$12.05\n"));
		screen = host.step("click:House Blend 250g").screen();
		assertTrue(screen, screen.contains("House Blend 250g\nPrice\n$\n12\n05\nBuy now\n[web] Our house blend, roasted on Mondays."));

		screen = host.step("click:Image 2").step("click:Image").screen();
		assertTrue(screen, screen.startsWith("== PhotoGalleryActivity\n"));
		assertTrue(screen, screen.contains("SelectedImageIndex=1 ImageTempUrls=null ImageUrls=[http://127.0.0.1:47311/img/house-blend-1.png, "
				+ "http://127.0.0.1:47311/img/house-blend-2.png, http://127.0.0.1:47311/img/house-blend-3.png]"));
		screen = host.step("back").step("click:Buy now").screen();
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] http://127.0.0.1:47311/web/shop/buy/house-blend\n"));
		screen = host.step("back").step("click:Email").screen();
		assertTrue(screen, screen.contains("[intent] SENDTO mailto:shop@harbourcafe.example\n"));
		screen = host.step("click:Web link").screen();
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] http://127.0.0.1:47311/web/shop/house-blend\n"));
	}

	@Test
	public void theHeaderSearchesTheCategoryAndSaysWhenNothingMatches() throws Exception {
		String screen = host.boot().step("page:Shop").step("type:Search in Harbour Shop=MUG").step("click:Search").screen();
		assertTrue(screen, screen.contains("Harbour Mug\nStoneware mug, 300 ml\n$9.99\n"));
		assertFalse(screen, screen.contains("Coffee\n"));
		JSONObject sent = host.backend().received("CMS_CATALOGS_SEARCH").getJSONObject(0).getJSONObject("params");
		assertEquals("shop", sent.getString("nodeId"));
		assertEquals("MUG", sent.getString("term"));

		screen = host.step("back").step("type:Search in Harbour Shop=teapot").step("click:Search").screen();
		assertTrue(screen, screen.endsWith("Shop\nNo items found\n[actions] [Refresh]\n"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onATabletTheItemsListBesideTheDetailsAndEachItemKeepsItsLinks() {
		String screen = host.boot().step("page:Shop").step("click:Coffee").step("click:Beans").step("click:Decaf Colombia 250g").screen();
		assertTrue(screen, screen.contains("House Blend 250g\n$12.05\nHarbour Espresso 250g\n$14.5\nDecaf Colombia 250g\n$11\n"
				+ "Decaf Colombia 250g\n$\n11\nBuy now\n[web] Swiss water decaf\n[web] Decaffeinated with water only"));

		screen = host.step("click:House Blend 250g").step("click:Email").screen();
		assertTrue(screen, screen.contains("House Blend 250g\n$\n12\n05\nBuy now\n[web] Chocolate and hazelnut, medium roast\n"));
		assertTrue(screen, screen.contains("[intent] SENDTO mailto:shop@harbourcafe.example\n"));
		screen = host.step("click:Web link").screen();
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] http://127.0.0.1:47311/web/shop/house-blend\n"));
		screen = host.step("back").step("click:Harbour Espresso 250g").step("click:Buy now").screen();
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] http://127.0.0.1:47311/web/shop/buy/harbour-espresso\n"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void theSearchOnATabletFindsItemsOrSaysWhatFoundNothing() {
		String screen = host.boot().step("page:Shop").step("type:Search=bag").step("click:Search").screen();
		assertTrue(screen, screen.contains("Harbour Shop\nbag\nTote Bag\n$\n15\n75\n[actions]"));
		screen = host.step("click:Cancel search").step("type:Search=teapot").step("click:Search").screen();
		assertTrue(screen, screen.contains("teapot\nNo results found\nNothing in Harbour Shop matches \"teapot\".\n"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void aPriceShowsItsWholePartAndTwoDigitsOfCentsRoundedOnce() throws Exception {
		JSONArray beans = host.backend().content("CMS_CATALOGS_GET").getJSONObject("entries").getJSONObject("beans").getJSONArray("items");
		beans.getJSONObject(1).put("price", "19.995");
		String screen = host.boot().step("page:Shop").screen();
		assertTrue(screen, screen.contains("Merchandise\nGift Card\n[actions]"));
		screen = host.step("click:Coffee").step("click:Beans").screen();
		assertTrue(screen, screen.contains("House Blend 250g\n$\n12\n05\nHarbour Espresso 250g\n$\n20\nDecaf Colombia 250g\n$\n11\n[actions]"));
	}
}
