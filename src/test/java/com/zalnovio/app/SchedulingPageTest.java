/*
 * Exercises the appointment-booking flow: choosing location, service and staff, picking tomorrow
 * in the calendar and a time slot, and filling the customer form. It then lists bookings,
 * navigates to them, adds them to the calendar and deletes them. Tests read the screen text after
 * each step and check the backend's record of received requests, such as the body of the last
 * appointment-create call or the id sent to delete. Dates come from tomorrow() in the default time
 * zone, and its day-of-month number is what the tests click in the calendar.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SchedulingPageTest {

	/**
	 * The tag the form gives a field it rejects. Tests compare a field's tag with it to see that
	 * the field was flagged.
	 */
	private static final String ERROR_BORDER = "clr_forms_errorForm_brdr round_edges_4_4_4_4";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/**
	 * A fresh Calendar set to now plus one day, created on each call.
	 */
	private static Calendar tomorrow() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		return day;
	}

	/**
	 * Formats tomorrow as yyyy-MM-dd and appends T and the given time. For example, "09:00" gives
	 * tomorrow's date followed by T09:00, the shape the create request carries as startTime.
	 */
	private static String tomorrowAt(String time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(tomorrow().getTime()) + "T" + time;
	}

	/** Continue from the preferences, pick tomorrow in the calendar and the slot showing the text. */
	private AppHost pickTomorrow(String slot) {
		// The calendar is clicked by tomorrow's day-of-month number as plain text.
		return host.step("click:Continue").step("click:" + tomorrow().get(Calendar.DAY_OF_MONTH)).step("click:" + slot);
	}

	/**
	 * Fills all four customer fields and submits. The phone is the only part the tests vary.
	 */
	private AppHost fillAndBook(String phone) {
		return host.step("type:costumer_name=Noa").step("type:costumer_last_name=Bar").step("type:costumer_phone=" + phone)
				.step("type:costumer_email=noa@example.com").step("click:Book appointment");
	}

	/**
	 * Parses the body of the last create request received. With no request recorded, sent.length()
	 * - 1 is -1 and getJSONObject throws.
	 */
	private JSONObject lastBooking() throws Exception {
		JSONArray sent = host.backend().received("SCHEDULING_APPOINTMENT_CREATE");
		return new JSONObject(sent.getJSONObject(sent.length() - 1).getString("body"));
	}

	@Test
	public void theFirstBookingShowsInMyAppointments() throws Exception {
		String screen = host.boot().step("page:Appointments").screen();
		assertTrue(screen, screen.contains("Next available appointments\n"));
		assertTrue(screen, screen.contains("Or choose other\nLocation\nHarbour Salon\nService\nHaircut\nStaff\nSelect\nContinue\n"));

		// Staff starts at Select. Choosing Omer Katz here ties the booking to him, as the
		// personnelId check below shows.
		screen = host.step("click:Select").step("click:Omer Katz").step("click:Continue").screen();
		assertTrue(screen, screen.contains("Appointments\nHaircut, £25\nOmer Katz\n12 Quay Street, Ground floor, Portsmouth, Hampshire\n"));
		screen = host.step("click:" + tomorrow().get(Calendar.DAY_OF_MONTH)).step("click:9:00 am - 9:30 am").screen();
		assertTrue(screen, screen.contains("Haircut, £25\nOmer Katz\n12 Quay Street, Ground floor, Portsmouth, Hampshire\nYour information\n"));

		screen = fillAndBook("+447700900123").screen();
		assertTrue(screen, screen.contains(" 9:00 am - 9:30 am\nHaircut, £25\nOmer Katz\n12 Quay Street, Ground floor, Portsmouth, Hampshire\nNavigate\nAdd new appointment\n"));
		assertTrue(screen, screen.contains("My Appointments\n"));
		JSONObject booking = lastBooking();
		assertEquals("per-omer", booking.getJSONObject("timeSlot").getString("personnelId"));
		assertEquals(tomorrowAt("09:00"), booking.getJSONObject("timeSlot").getString("startTime"));
		assertEquals("Noa", booking.getString("firstName"));
	}

	@Test
	public void anInvalidPhoneOrAnEmptyFieldIsRefused() {
		host.boot().step("page:Appointments").step("click:Book it");
		fillAndBook("12345");
		EditText phone = (EditText) host.activity().findViewById(R.id.costumer_phone);
		assertEquals(ERROR_BORDER, phone.getTag());
		assertTrue(phone.hasFocus());
		// The count is still 1 after the second refusal below, so neither rejected form adds a
		// create request.
		assertEquals(1, host.backend().received("SCHEDULING_APPOINTMENT_CREATE").length());
		assertTrue(host.screen().contains("Your information\n"));

		// Fixing the phone but clearing the name moves the error tag and the focus to the name
		// field.
		host.step("type:costumer_phone=+447700900123").step("type:costumer_name=").step("click:Book appointment");
		EditText name = (EditText) host.activity().findViewById(R.id.costumer_name);
		assertEquals(ERROR_BORDER, name.getTag());
		assertTrue(name.hasFocus());
		assertEquals(1, host.backend().received("SCHEDULING_APPOINTMENT_CREATE").length());
	}

	@Test
	public void myAppointmentsNavigateAddToCalendarAndDelete() throws Exception {
		host.boot().step("page:Appointments");
		pickTomorrow("Dana Levi");
		fillAndBook("+447700900123").step("click:Add new appointment");
		pickTomorrow("Omer Katz");
		String screen = fillAndBook("+447700900123").screen();
		assertTrue(screen, screen.contains("Haircut, £25\nDana Levi\n") && screen.contains("Haircut, £25\nOmer Katz\n"));

		screen = host.step("click:Navigate").screen();
		// Navigate opens a geo VIEW intent for the location's coordinates.
		assertTrue(screen, screen.contains("[intent] VIEW geo:50.7989,-1.1093?q=50.7989,-1.1093\n"));

		screen = host.step("click:Dana Levi").step("click:Add to calendar").screen();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		assertTrue(screen, screen.contains("[intent] EDIT type=vnd.android.cursor.item/event"));
		// Begin and end are epoch milliseconds for 09:00 and 09:30 tomorrow, parsed in the default
		// time zone.
		assertTrue(screen, screen.contains("beginTime=" + format.parse(tomorrowAt("09:00")).getTime()));
		assertTrue(screen, screen.contains("endTime=" + format.parse(tomorrowAt("09:30")).getTime()));
		assertTrue(screen, screen.contains("title=Haircut"));

		screen = host.step("click:Omer Katz").step("click:Delete appointment").step("click:Delete").screen();
		assertTrue(screen, screen.contains("My Appointments\n") && screen.contains("Dana Levi"));
		assertFalse(screen, screen.contains("Omer Katz"));
		// The delete request names the Omer Katz booking, the second one made, by its id apt-2.
		assertEquals("apt-2", host.backend().received("SCHEDULING_APPOINTMENT_DELETE").getJSONObject(0).getJSONObject("params").getString("appointmentId"));
	}

	@Test
	public void aServiceWithoutAPriceIsBookedWithItsNameOnly() throws Exception {
		host.boot().step("page:Appointments").step("click:Haircut").step("click:Style consultation");
		String screen = pickTomorrow("9:00 am - 9:20 am").screen();
		assertTrue(screen, screen.contains("Style consultation\nDana Levi\n12 Quay Street"));
		screen = fillAndBook("+447700900123").screen();
		assertTrue(screen, screen.contains(" 9:00 am - 9:20 am\nStyle consultation\nDana Levi\n"));
		assertEquals("svc-consult", lastBooking().getString("service"));
	}

	@Test
	public void continueBeforeTheLocationsLoadStaysOnThePreferences() {
		// With the location list down, Continue has nothing to proceed with: the preferences stay
		// on screen and no timeslot request is made.
		host.backend().setDown("SCHEDULING_LOCATION_LIST", true);
		String screen = host.boot().step("page:Appointments").step("click:Continue").screen();
		assertTrue(screen, screen.contains("Next available appointments\n"));
		assertEquals(0, host.backend().received("SCHEDULING_TIMESLOTS_GET").length());
	}

	@Test
	public void theSlotsFollowTheChosenStaffAndATakenSlotIsNoLongerOffered() {
		host.boot().step("page:Appointments");
		String screen = pickTomorrow("Dana Levi").screen();
		assertTrue(screen, screen.contains("Haircut, £25\nDana Levi\n"));
		fillAndBook("+447700900123").step("click:Add new appointment");

		String day = String.valueOf(tomorrow().get(Calendar.DAY_OF_MONTH));
		screen = host.step("click:Continue").step("click:" + day).screen();
		// With no staff chosen, the first slot now shown is Omer Katz's 9:00, since Dana's 9:00
		// was just booked.
		assertTrue(screen, screen.contains(", " + tomorrow().get(Calendar.YEAR) + "\nOmer Katz\n£25\n9:00 am - 9:30 am\n"));
		screen = host.step("back").step("click:Select").step("click:Dana Levi").step("click:Continue").step("click:" + day).screen();
		assertTrue(screen, screen.contains("Haircut, £25\nDana Levi\n"));
		// With Dana chosen, her list starts at 9:30 because her booked 9:00 slot is no longer
		// offered.
		assertTrue(screen, screen.contains(", " + tomorrow().get(Calendar.YEAR) + "\n9:30 am - 10:00 am\n"));
	}

	@Test
	public void pricesAndDurationsShowAsTheServiceHasThem() {
		host.boot().step("page:Appointments").step("click:Haircut").step("click:Beard trim");
		String screen = host.step("click:Continue").step("click:" + tomorrow().get(Calendar.DAY_OF_MONTH)).screen();
		// The price keeps its .5 without padding, and the slot spans the service's 15 minutes.
		assertTrue(screen, screen.contains("Beard trim, £12.5\nOmer Katz\n"));
		assertTrue(screen, screen.contains(", " + tomorrow().get(Calendar.YEAR) + "\n9:00 am - 9:15 am\n"));

		screen = host.step("back").step("click:Harbour Salon").step("click:Old Town Studio").screen();
		assertTrue(screen, screen.contains("Location\nOld Town Studio\nContinue\n"));
		screen = host.step("click:Continue").step("click:" + tomorrow().get(Calendar.DAY_OF_MONTH)).screen();
		// Switching location swaps the service, staff and address, and Colouring's slot spans an
		// hour.
		assertTrue(screen, screen.contains("Colouring, £60\nMaya Shaw\n4 High Street, Portsmouth, Hampshire\n"));
		assertTrue(screen, screen.contains(", " + tomorrow().get(Calendar.YEAR) + "\n10:00 am - 11:00 am\n"));
	}
}
