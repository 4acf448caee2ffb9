/*
 * Robolectric tests of the Branches page and its map, each booting the app through the AppHost
 * rule and reading the screen text. The default order holds until a location fix comes in, and
 * then the rows show miles and sort nearest first. Some tests edit the backend's branches before
 * boot to check open-now logic, missing fields and a branch without coordinates. Others cover
 * details, tablet layouts and the map activity for the default and Amazon device variants.
 */
package com.zalnovio.app.pages.branches;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.AppHost;
import com.zalnovio.app.DeviceSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BranchesPageTest {

	/**
	 * A location step with latitude and longitude, used as the device's fix.
	 */
	private static final String HERE = "location:51.4545,-2.5879";
	/** A branch's row, its opening state (which follows the clock) left out. */
	private static final String HARBOURSIDE = "Harbourside\n1 Canon's Road, Bristol BS1 5TX\n(Open now\n\\|\n)?";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	private JSONArray branches() throws Exception {
		// The items array of the branches entry in the content for the CMS_BRANCHES_GET service
		// key; tests edit it before boot.
		return host.backend().content("CMS_BRANCHES_GET").getJSONObject("entries").getJSONObject("cafe-branches").getJSONArray("items");
	}

	@Test
	public void theListShowsEachBranchsDistanceOnceTheDeviceKnowsWhereItIsNearestFirst() {
		String screen = host.boot().step("page:Branches").screen();
		// (?s) lets .* run across lines, and Open now is optional because it follows the clock.
		assertTrue(screen, screen.matches("(?s).*3 branches\nSort by\nBath Station\nDorchester Street, Bath BA1 1SU\n(Open now\n)?"
				+ "Harbourside\n1 Canon's Road, Bristol BS1 5TX\n(Open now\n)?Clifton Village\n24 The Mall, Clifton, Bristol BS8 4DS\nAlways open\n\\[actions\\].*"));

		// Once the fix arrives, each row gains its distance, and the rows sort nearest first: 0.6,
		// 1.4 and then 11.3 mi.
		screen = host.step(HERE).screen();
		assertTrue(screen, screen.matches("(?s).*Sort by\n" + HARBOURSIDE + "0.6 mi\nClifton Village\n24 The Mall, Clifton, Bristol BS8 4DS\nAlways open\n\\|\n1.4 mi\n"
				+ "Bath Station\nDorchester Street, Bath BA1 1SU\n(Open now\n\\|\n)?11.3 mi\n.*"));

		// Our choice brings back the served order, and the distances stay shown.
		screen = host.step("click:Sort by").step("click:Our choice").screen();
		assertTrue(screen, screen.matches("(?s).*Sort by\nBath Station\n.*11.3 mi\n" + HARBOURSIDE + "0.6 mi\nClifton Village\n.*"));
	}

	@Test
	public void aBranchIsOpenInTodaysHoursOrInYesterdaysThatRunPastMidnight() throws Exception {
		long seconds = System.currentTimeMillis() / 1000;
		// An offset in hours that makes the branch's local time noon right now, e.g. at 09:00 UTC
		// (32400 s) it is (43200 - 32400) / 3600 = 3.0, and at 15:00 UTC it is -3.0.
		double noonThere = (12 * 3600 - seconds % 86400) / 3600.0;
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// 0 for Sunday up to 6 for Saturday; since local time is noon, the local day is the UTC
		// day.
		int today = utc.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// The day before, wrapping Sunday 0 to 6.
		int yesterday = (today + 6) % 7;
		// Open from 11 to 13 today, so open at noon.
		branches().getJSONObject(0).put("openingHours", hours(noonThere, today, 11, 13));
		branches().getJSONObject(1).put("openingHours", hours(noonThere, today, 13, 14));
		// Not open until 13 today, and yesterday's 20 to 2 ended at 2 this morning, so closed at
		// noon.
		branches().getJSONObject(1).getJSONObject("openingHours").getJSONArray("days").put(days(yesterday, 20, 2));
		// Yesterday's hours run past midnight to 13 today, so still open at noon.
		branches().getJSONObject(2).put("openingHours", hours(noonThere, yesterday, 20, 13));

		String screen = host.boot().step("page:Branches").screen();
		// The second branch lacks Open now, while the first and third have it.
		assertTrue(screen, screen.contains("Bath Station\nDorchester Street, Bath BA1 1SU\nOpen now\n"
				+ "Harbourside\n1 Canon's Road, Bristol BS1 5TX\nClifton Village\n24 The Mall, Clifton, Bristol BS8 4DS\nOpen now\n"));
	}

	private static JSONObject hours(double timezoneOffset, int day, int from, int to) throws Exception {
		// A timezoneOffset in hours and a days array holding one day.
		return new JSONObject().put("timezoneOffset", timezoneOffset).put("days", new JSONArray().put(days(day, from, to)));
	}

	private static JSONObject days(int day, int from, int to) throws Exception {
		// A day index and one range in seconds from midnight, e.g. from 20 gives 72000 and to 2
		// gives 7200.
		return new JSONObject().put("day", day).put("hours", new JSONArray().put(new JSONObject().put("start", from * 3600).put("end", to * 3600)));
	}

	@Test
	public void sortingByLocationWaitsForAFixAndPutsBranchesWithoutCoordinatesLast() throws Exception {
		// A branch with an address but no coordinates.
		branches().put(new JSONObject().put("id", "branch-market").put("name", "Market Stall").put("map", new JSONObject().put("address", "St Nicholas Market")));
		String screen = host.boot().step("page:Branches").step("click:Sort by").step("click:Nearest first").screen();
		// Without a fix, Nearest first asks to turn on location services.
		assertTrue(screen, screen.contains("[dialog] Location unavailable\n[dialog] Your location can't be determined. Turn on location services?\n"));

		// The fix arrives while a branch's details are open; after back the list is sorted by
		// distance.
		screen = host.step("click:Cancel").step("item:1").step(HERE).step("back").screen();
		assertTrue(screen, screen.matches("(?s).*Sort by\n" + HARBOURSIDE + "0.6 mi\nClifton Village\n.*1.4 mi\nBath Station\n.*"));
		screen = host.step("scroll:4").screen();
		// The branch without coordinates comes last and has no distance line.
		assertTrue(screen, screen.matches("(?s).*11.3 mi\nMarket Stall\nSt Nicholas Market\n\\[actions\\].*"));
	}

	@Test
	public void detailsShowTheBranchsItemsAndButtonsAndDirectionsOpenItsCoordinates() {
		String screen = host.boot().step("page:Branches").step("item:0").screen();
		assertTrue(screen, screen.contains("Bath Station\nOpening hours\nDorchester Street, Bath BA1 1SU\n"
				+ "[web] http://maps.google.com/maps/api/staticmap?center=Dorchester Street, Bath BA1 1SU&51.3775,-2.357&zoom=13"));
		assertTrue(screen, screen.contains("Call us\nRight by the station: coffee and pastries for the train.\nMenu\nEmail\n"));

		screen = host.step("click:Opening hours").screen();
		assertTrue(screen, screen.contains("Opening hours\nMon\n07:00 am - 07:00 pm\nTue\n07:00 am - 07:00 pm\n"));
		// The Opening hours item lists each day; Friday has two ranges.
		assertTrue(screen, screen.contains("Fri\n07:00 am - 11:30 am\n12:30 pm - 10:00 pm\nDorchester Street"));

		// Tapping the address opens maps at the branch's coordinates.
		assertTrue(host.step("click:Dorchester Street, Bath BA1 1SU").screen().contains("[intent] VIEW http://maps.google.com/maps?q=51.3775,-2.357\n"));
		assertTrue(host.step("click:Call us").screen().contains("[intent] DIAL tel:+441225000111\n"));
		screen = host.step("click:Menu").screen();
		// The Menu button opens its URL in the internal browser.
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] http://127.0.0.1:47311/web/branches/menu"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onATabletATappedBranchsDetailsOpenBesideTheList() {
		String screen = host.boot().step("page:Branches").step("item:1").screen();
		// On a tablet the list's last row ends in Always open, and the tapped branch's details
		// follow it on the same screen.
		assertTrue(screen, screen.contains("Always open\nHarbourside\nOpening hours\n1 Canon's Road, Bristol BS1 5TX\n"
				+ "[web] http://maps.google.com/maps/api/staticmap?center=1 Canon's Road, Bristol BS1 5TX&51.4497,-2.5986&zoom=13"));
		assertTrue(screen, screen.contains("Visit our website\nCall\n"));

		screen = host.step("item:0").screen();
		// Tapping another row replaces the details beside the list.
		assertTrue(screen, screen.contains("Always open\nBath Station\nOpening hours\nDorchester Street, Bath BA1 1SU\n[web] "));
	}

	@Test
	public void branchesWithoutImagesHoursOrLayoutItemsOpen() throws Exception {
		branches().getJSONObject(1).remove("images");
		branches().getJSONObject(1).remove("openingHours");
		String screen = host.boot().step("page:Branches").step("item:1").screen();
		// Without images or hours, the details still open and show no Opening hours.
		assertTrue(screen, screen.contains("Branches\nHarbourside\n1 Canon's Road, Bristol BS1 5TX\n[web] "));
		assertTrue(screen, screen.contains("Visit our website\nCall\n"));
		assertFalse(screen, screen.contains("Opening hours"));

		screen = host.step("back").step("item:2").screen();
		// The third branch's details end right after its name.
		assertTrue(screen, screen.endsWith("Branches\nClifton Village\n"));
	}

	@Test
	public void showOnMapMarksTheBranchesAndAMarkersBalloonShowsItsTitleAndAddress() {
		String screen = host.boot().step("page:Branches").step("action:Show on map").screen();
		assertTrue(screen, screen.startsWith("== MapsActivity\nBranches\n[intent]  .pages.map.MapsActivity"));
		// The branch names go to the map activity as one list extra in list order, with matching
		// latitude and longitude lists.
		assertTrue(screen, screen.contains("title_key=[Bath Station, Harbourside, Clifton Village]"));
		assertTrue(screen, screen.contains("location_lat=[51.3775, 51.4497, 51.4563] location_lon=[-2.357, -2.5986, -2.6195]"));

		screen = host.step("marker:Harbourside").screen();
		// Tapping a marker shows its balloon with the branch's title and address.
		assertTrue(screen, screen.endsWith("== MapsActivity\nBranches\nHarbourside\n1 Canon's Road, Bristol BS1 5TX\n"));
		screen = host.step("click:Harbourside").screen();
		// Tapping the balloon opens a geo: intent with the address URL-encoded as the query.
		assertTrue(screen, screen.contains("[intent] VIEW geo:0,0?q=1%20Canon's%20Road%2C%20Bristol%20BS1%205TX\n"));
	}

	@Test
	public void onAKindleTheMapIsAmazons() {
		// The Amazon variant sends Show on map to the Amazon maps activity.
		ReflectionHelpers.setStaticField(DeviceSettings.class, "sDeviceVariant", DeviceSettings.DEVICE_VARIANT_PARAM_AMAZON);
		String screen = host.boot().step("page:Branches").step("action:Show on map").screen();
		assertTrue(screen, screen.contains("[intent]  .pages.map.MapsActivityAmazon title_key=[Bath Station, Harbourside, Clifton Village]"));
	}
}
