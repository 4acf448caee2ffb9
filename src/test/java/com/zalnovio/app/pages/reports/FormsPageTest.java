/*
 * Robolectric tests for the Feedback form page. One fills every control and checks the record the
 * backend stores under "form-visit". The other checks validation marks, that nothing is sent while
 * invalid, that a failed send keeps the entries, and that unfilled optional fields are sent as
 * empty strings. field() finds a text input by its hint so its error can be read.
 */
package com.zalnovio.app.pages.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalnovio.app.AppHost;
import com.zalnovio.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormsPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void aFilledFormIsSentAndStored() throws Exception {
		host.boot();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.08);
		here.setLongitude(34.78);
		// Simulates a GPS fix, so "Attach my location" sends these coordinates.
		shadowOf((LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		// The 40th entry of the country list (item:39) is the one sent as "CA".
		String screen = host.step("page:Feedback").step("type:Your email=ann@example.com").step("type:Your message=Great coffee")
				.step("click:Takeaway").step("click:Your country").step("item:39").step("click:OK")
				.step("type:report_control_rating=4").step("click:Send me news and offers").step("click:Attach my location")
				.step("click:Add a photo").step("click:Day of the visit").step("click:OK")
				.step("click:Time of the visit").step("click:OK").step("click:Send").screen();
		assertTrue(screen, screen.contains("[toast] Thanks, we got your feedback!"));
		// After a successful send, the text fields are cleared back to their hints.
		assertTrue(screen, screen.contains("[hint] Your email\n[hint] Your message\n"));

		JSONArray stored = host.backend().stored("forms").getJSONArray("form-visit");
		assertEquals(1, stored.length());
		JSONObject sent = stored.getJSONObject(0);
		assertEquals("ann@example.com", sent.getString("email"));
		assertEquals("Great coffee", sent.getString("message"));
		assertEquals("takeaway", sent.getString("visit"));
		assertEquals("CA", sent.getString("country"));
		assertEquals(4, sent.getInt("rating"));
		assertEquals(true, sent.getBoolean("news"));
		assertEquals(32.08, sent.getJSONObject("location").getDouble("lat"), 1e-9);
		assertEquals(34.78, sent.getJSONObject("location").getDouble("lng"), 1e-9);
		// The photo is sent as base64 JPEG, which starts "/9j/".
		assertTrue(sent.getString("photo").startsWith("/9j/"));
		// Only the formats of day and time are checked, since the pickers' defaults depend on the
		// clock.
		assertTrue(sent.getString("day"), sent.getString("day").matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(sent.getString("time"), sent.getString("time").matches("\\d{2}:\\d{2}"));
	}

	@Test
	public void emptyMandatoryFieldsAndABadEmailAreMarkedAndNothingIsSentAndAFailedSendKeepsTheForm() throws Exception {
		String screen = host.boot().step("page:Feedback").step("type:Your email=ann@example").step("click:Send").screen();
		assertTrue(screen, screen.contains("[toast] Please fill in all mandatory fields"));
		assertEquals("Please enter a valid email address", String.valueOf(field("Your email").getError()));
		assertEquals("Please fill in Your message", String.valueOf(field("Your message").getError()));
		// The parents of the radio group and the picker carry the mark for a missing value. Visit
		// type is mandatory and gets one; the day is not marked.
		View visit = (View) host.activity().findViewById(R.id.report_control_radio_group).getParent();
		View day = (View) host.activity().findViewById(R.id.report_control_picker_button).getParent();
		assertNotNull(visit.getBackground());
		assertNull(day.getBackground());
		assertEquals(0, host.backend().received("CONTACT_CONTENT_POST").length());

		host.step("type:Your email=ann@example.com").step("type:Your message=Hi").step("click:Delivery")
				.step("click:Your country").step("item:0").step("click:OK").step("type:report_control_rating=1");
		// With the endpoint down, the send fails but the typed values stay in the form.
		screen = host.step("backend:CONTACT_CONTENT_POST=down").step("click:Send").screen();
		assertTrue(screen, screen.contains("[toast] The form wasn't sent. Please try again later\n"));
		assertTrue(screen, screen.contains("ann@example.com\nHi\n"));

		screen = host.step("backend:CONTACT_CONTENT_POST=up").step("click:Send").screen();
		assertTrue(screen, screen.contains("[toast] Thanks, we got your feedback!"));
		// The mark on visit type is cleared after the send succeeds.
		assertNull(visit.getBackground());
		JSONObject sent = host.backend().stored("forms").getJSONArray("form-visit").getJSONObject(0);
		assertEquals("delivery", sent.getString("visit"));
		assertEquals(false, sent.getBoolean("news"));
		// Optional fields left unused are sent as empty strings.
		assertEquals("", sent.getString("location"));
		assertEquals("", sent.getString("photo"));
		assertEquals("", sent.getString("day"));
		assertEquals("", sent.getString("time"));
	}

	/**
	 * Scans the controls container for a report input whose hint equals the given text, and throws
	 * AssertionError if there is none.
	 */
	private EditText field(String hint) {
		ViewGroup controls = (ViewGroup) host.activity().findViewById(R.id.report_page_controls_container);
		for (int i = 0; i < controls.getChildCount(); i++) {
			EditText field = (EditText) controls.getChildAt(i).findViewById(R.id.report_control_input);
			if (field != null && hint.equals(String.valueOf(field.getHint()))) {
				return field;
			}
		}
		throw new AssertionError("No field " + hint);
	}
}
