/*
 * Robolectric tests that drive the Events page through AppHost steps and check the text dump from
 * screen(): the event list, an event's detail page, and the intents or activities its actions
 * start. Each test boots the app, moves with step strings such as "page:", "item:" and "click:",
 * then asserts on substrings of the dump. The backend starts once per class. Its content is live
 * JSON, so a test can edit it before boot to change what the page loads.
 */
package com.zalnovio.app.pages.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {

	/**
	 * Expected detail header of the first event: title, date as MM/dd/yyyy, time range with its
	 * GMT offset, venue, then address. Each line ends in a newline so it can be joined to the
	 * lines that follow.
	 */
	private static final String JAZZ = "Jazz on the Harbour\n06/14/2030\n7:30 pm - 10:00 pm (GMT+1)\nHarbour Cafe terrace\n1 Canon's Road, Bristol, United Kingdom\n";

	/**
	 * Starts the shared backend once, before any test; the AppHost rule below gives each test its
	 * own host.
	 */
	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void theListShowsEachEventsDateAndAnEventOpensItsDetails() {
		String screen = host.boot().step("page:Events").screen();
		// A list row puts month, day and year on separate lines before the title. The festival row
		// has no time line. All three rows are checked as one block, so their order counts.
		assertTrue(screen, screen.contains("Jun\n14\n2030\nJazz on the Harbour\n7:30 pm - 10:00 pm (GMT+1)\nHarbour Cafe terrace\n"
				+ "Jul\n20\n2030\nHarbour Food Festival\nHarbourside\nDec\n6\n2025\nWinter Market\n10:00 am - 4:00 pm (GMT)\n"));

		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains(JAZZ + "Share\nShow on map\nAdd to calendar\nBuy tickets\nAn evening of live jazz on the quay."));
		// The action bar lists the same four actions in a different order from the buttons in the
		// body.
		assertTrue(screen, screen.contains("[actions] [Share, Buy tickets, Show on map, Add to calendar]"));
	}

	@Test
	public void shareSendsTheEventsSocialInfo() {
		String screen = host.boot().step("page:Events").step("item:0").step("action:Share").screen();
		assertTrue(screen, screen.contains("[intent] CHOOSER"));
		assertTrue(screen, screen.contains("SUBJECT=Jazz on the Harbour TEXT=Live jazz on the quay, 14 June http://127.0.0.1:47311/web/events/jazz"));
	}

	@Test
	public void showOnMapOpensTheAppsMapAtTheVenue() {
		String screen = host.boot().step("page:Events").step("item:0").step("click:Show on map").screen();
		assertTrue(screen, screen.startsWith("== MapsActivity\n"));
		assertTrue(screen, screen.contains("title_key=[Jazz on the Harbour] address_key=[1 Canon's Road, Bristol] location_lat=[51.4497] location_lon=[-2.5986]"));
	}

	@Test
	public void addToCalendarInsertsTheEventFromItsStartToItsEnd() {
		String screen = host.boot().step("page:Events").step("item:0").step("click:Add to calendar").screen();
		// 19:30 to 22:00 at GMT+1
		assertTrue(screen, screen.contains("[intent] EDIT type=vnd.android.cursor.item/event"));
		// Worked check: 14 June 2030 19:30 at GMT+1 is 18:30 UTC, which is 1907692200000 ms. The
		// end minus the begin is 9,000,000 ms, which is 2.5 hours, up to 22:00.
		assertTrue(screen, screen.contains(" endTime=1907701200000 allDay=false beginTime=1907692200000 "));
		assertTrue(screen, screen.contains("eventLocation=Harbour Cafe terrace title=Jazz on the Harbour"));
	}

	@Test
	public void buyTicketsOpensTheTicketLink() {
		String screen = host.boot().step("page:Events").step("item:0").step("click:Buy tickets").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/events/tickets | Jazz on the Harbour: tickets"));
	}

	@Test
	public void eachKindOfEventShowsItsOwnTimes() throws Exception {
		// Replaces the first three backend items in place before boot, so the page loads these
		// events instead.
		JSONArray events = host.backend().content("CMS_EVENTS_GET").getJSONObject("entries").getJSONObject("harbour-events").getJSONArray("items");
		// Spans three days at offset -5: the list shows start and end times as (GMT-5), and the
		// detail adds a "Valid until" date.
		events.put(0, event("Roasting course", "2030-09-02T09:00:00", "2030-09-04T17:00:00", -5));
		// With no end time, only the start time is shown.
		events.put(1, event("Open mic", "2030-09-10T20:00:00", null, 0));
		// An allDay event shows no time line in the list and none on its detail page.
		events.put(2, event("Harvest day", "2030-10-01T00:00:00", "2030-10-01T23:59:00", 0).put("allDay", true));

		String screen = host.boot().step("page:Events").screen();
		assertTrue(screen, screen.contains("Roasting course\n9:00 am - 5:00 pm (GMT-5)\n"));
		assertTrue(screen, screen.contains("Open mic\n8:00 pm (GMT)\nOct\n1\n2030\nHarvest day\n"));

		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("Roasting course\n09/02/2030\n9:00 am (GMT-5)\nValid until\n09/04/2030\n5:00 pm (GMT-5)\n"));
		screen = host.step("back").step("item:1").screen();
		assertTrue(screen, screen.contains("Open mic\n09/10/2030\n8:00 pm (GMT)\n"));
		screen = host.step("back").step("item:2").screen();
		assertTrue(screen, screen.contains("Harvest day\n10/01/2030\nAdd to calendar\n"));
	}

	@Test
	public void aPastEventOffersNeitherTheCalendarNorTickets() {
		// Winter Market is dated 6 December 2025, which this test treats as past.
		String screen = host.boot().step("page:Events").step("item:2").screen();
		assertTrue(screen, screen.contains("Winter Market\n12/06/2025\n10:00 am - 4:00 pm (GMT)\n"));
		assertTrue(screen, screen.contains("[actions] [Show on map]"));
		assertFalse(screen, screen.contains("Buy tickets"));
		assertFalse(screen, screen.contains("Add to calendar"));
	}

	/**
	 * Builds one event whose id and title are both the title, with a single times entry. The start
	 * and the optional end are local times with no zone and share the same timeZoneOffset.
	 */
	private static JSONObject event(String title, String start, String end, int offset) throws Exception {
		JSONObject time = new JSONObject().put("start", new JSONObject().put("local", start).put("timeZoneOffset", offset));
		if (end != null) {
			time.put("end", new JSONObject().put("local", end).put("timeZoneOffset", offset));
		}
		return new JSONObject().put("id", title).put("title", title).put("times", new JSONArray().put(time));
	}
}
