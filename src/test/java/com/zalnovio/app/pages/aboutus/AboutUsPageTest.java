/*
 * Robolectric tests of the About Us page that boot the app through the AppHost rule and read its
 * screen text. They check the business header, the details sections and the opening hours, and
 * that the website, email and social links open. One test rewrites the page JSON into a temporary
 * data directory to try other opening hours.
 */
package com.zalnovio.app.pages.aboutus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.zalnovio.app.AppHost;
import com.zalnovio.app.R;
import com.zalnovio.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AboutUsPageTest {

	/**
	 * Path of the page JSON relative to a data directory, used both to read the default and to
	 * write the edited copy.
	 */
	private static final String PAGE = "pages/51-aboutus.json";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/**
	 * A new directory for each test, removed after it, to hold the edited data.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void thePageShowsTheBusinessAndEachOfItsDetails() {
		String screen = host.boot().step("page:About Us").screen();
		assertNotNull(((ImageView) host.activity().findViewById(R.id.image)).getDrawable());
		assertTrue(screen, screen.contains("About Us\nHarbour Cafe\nCoffee by the water since 1998\nFamily run, three cafes around Bristol and Bath.\n"
				+ "About us\nWe roast our own beans every Monday"));
		assertTrue(screen, screen.contains("Who we are\nTwelve baristas, two bakers and a dog called Biscuit.\n"
				+ "What we serve\nEspresso and filter coffee\nLoose leaf teas\nFresh pastries\nAwards\n[web] Best cafe in Bristol, 2024\nOpening hours\n"));
		assertTrue(screen, screen.contains("Opening hours\nMon\n07:00 am - 07:00 pm\nTue\n"));
		// A day with two ranges lists both of them under it, as Friday does.
		assertTrue(screen, screen.contains("Fri\n07:00 am - 07:00 pm\n08:00 pm - 11:00 pm\nSat\n08:00 am - 05:00 pm\nSun\n08:00 am - 05:00 pm\n"));
	}

	@Test
	public void theWebsiteEmailAndSocialLinksOpenTheirIntents() {
		String screen = host.boot().step("page:About Us").step("click:Website").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/about/harbourcafe | Harbour Cafe"));
		screen = host.step("back").step("click:Email").screen();
		assertTrue(screen, screen.contains("[intent] SENDTO mailto:hello@harbourcafe.example"));
		// Twitter and Facebook each leave the page and come back; LinkedIn's URL is checked only
		// as the url parameter.
		screen = host.step("click:Twitter").step("back").step("click:Facebook").step("back").step("click:LinkedIn").screen();
		assertTrue(screen, screen.contains("url=https://www.linkedin.com/company/harbourcafe"));
	}

	@Test
	public void openingHoursListOnlyTheOpenDaysEachWithAllItsHoursOrSayAlwaysOpenOrNone() throws Exception {
		// Reads the default page JSON so that only its first item's extendedDetails differ.
		JSONObject page = new JSONObject(new String(Files.readAllBytes(new File(Backend.DEFAULT_DATA, PAGE).toPath()), StandardCharsets.UTF_8));
		// Day 4 has two ranges and day 2 has one; the screen lists Tue before Thu and shows only
		// those days.
		JSONArray kitchen = new JSONArray().put(range("[4, 2]", "09:00", "12:00")).put(range("[4]", "14:00", "18:00"));
		JSONArray details = new JSONArray()
				.put(hours("Kitchen", new JSONObject().put("hours", kitchen)))
				.put(hours("Takeaway", new JSONObject().put("alwaysOpen", true)))
				.put(hours("Deliveries", new JSONObject().put("hours", new JSONArray())));
		page.getJSONObject("meta").getJSONArray("items").getJSONObject(0).put("extendedDetails", details);
		// The pages subdirectory must exist, or Files.write throws because its parent is missing.
		new File(folder.getRoot(), "pages").mkdir();
		Files.write(new File(folder.getRoot(), PAGE).toPath(), page.toString().getBytes(StandardCharsets.UTF_8));

		// Served from the temporary directory, the edited page's hours are on the screen right
		// after boot.
		String screen = host.data(folder.getRoot().getPath()).boot().screen();
		assertTrue(screen, screen.contains("Kitchen\nTue\n09:00 am - 12:00 pm\nThu\n09:00 am - 12:00 pm\n02:00 pm - 06:00 pm\n"
				+ "Takeaway\nAlways open\nDeliveries\nNo opening hours\n"));
	}

	private static JSONObject hours(String title, JSONObject openingHours) throws Exception {
		// One hours detail: its type, its title and the opening hours object under hours.
		return new JSONObject().put("type", "hours").put("title", title).put("hours", openingHours);
	}

	private static JSONObject range(String days, String start, String end) throws Exception {
		// The days text is parsed as a JSON array such as [4, 2].
		return new JSONObject().put("days", new JSONArray(days)).put("startHour", start).put("endHour", end);
	}
}
