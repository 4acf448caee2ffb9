/*
 * Part of the backend stand-in (see Backend): the scheduling page's services. The locations, with their
 * opening hours, services, prices and personnel, are the content of SCHEDULING_LOCATION_GET; the free time
 * slots are worked out from them and from the booked appointments, kept in the stored content under
 * "appointments". A booked slot is no longer offered, and a slot already past is not offered.
 */
package com.zalnovio.backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SchedulingServices {

	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
	private static final String DAY_FORMAT = "yyyy-MM-dd";
	/** How many free slots the "next available" answer holds, and how many days ahead it looks. */
	private static final int CLOSE_SLOTS = 3;
	private static final int CLOSE_DAYS = 14;
	private static final int MIN_PHONE_DIGITS = 7;
	private static final Comparator<JSONObject> BY_START = (a, b) -> a.optString("startTime").compareTo(b.optString("startTime"));

	static void register(Backend backend) {
		backend.register("SCHEDULING_LOCATION_LIST", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONArray list = new JSONArray(request.param("list") == null ? "[]" : request.param("list"));
				JSONArray items = new JSONArray();
				for (int i = 0; i < list.length(); i++) {
					JSONObject params = list.getJSONObject(i);
					JSONObject location = locations(backend).optJSONObject(params.optString("id"));
					if (location != null && location.getString("providerId").equals(params.optString("provider"))) {
						items.put(new JSONObject().put("id", location.getString("id")).put("name", location.getString("name")));
					}
				}
				return new JSONObject().put("items", items);
			}
		});
		backend.register("SCHEDULING_CLOSE_TIMESLOTS_GET", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONObject location = location(backend, request);
				Calendar day = day(request.param("date_from"));
				List<JSONObject> slots = new ArrayList<JSONObject>();
				for (int d = 0; d < CLOSE_DAYS && slots.size() < CLOSE_SLOTS; d++) {
					List<JSONObject> daySlots = new ArrayList<JSONObject>();
					JSONArray services = location.getJSONArray("services");
					for (int s = 0; s < services.length(); s++) {
						daySlots.addAll(freeSlots(backend, location, services.getJSONObject(s), null, day));
					}
					daySlots.sort(BY_START);
					slots.addAll(daySlots.subList(0, Math.min(daySlots.size(), CLOSE_SLOTS - slots.size())));
					day.add(Calendar.DATE, 1);
				}
				return new JSONObject().put("items", new JSONArray(slots));
			}
		});
		backend.register("SCHEDULING_TIMESLOTS_GET", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONObject location = location(backend, request);
				JSONObject service = service(location, request.param("serviceId"));
				String personnelId = request.param("personnelId");
				if (personnelId != null && personnel(service, personnelId) == null) {
					throw new Backend.Refused(error("PERSONNEL_NOT_FOUND"));
				}
				Calendar day = day(request.param("startDate"));
				Calendar last = day(request.param("endDate") == null ? request.param("startDate") : request.param("endDate"));
				List<JSONObject> slots = new ArrayList<JSONObject>();
				for (; !day.after(last); day.add(Calendar.DATE, 1)) {
					slots.addAll(freeSlots(backend, location, service, personnelId, day));
				}
				slots.sort(BY_START);
				return new JSONObject().put("items", new JSONArray(slots));
			}
		});
		backend.register("SCHEDULING_APPOINTMENT_CREATE", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONObject booking = request.json();
				String email = booking.optString("email");
				String userId = request.param("userId");
				if (email.isEmpty() || userId == null || !userId.equals(base64(email))) {
					throw new Backend.Refused(error("INVALID_USER"));
				}
				if (booking.optString("firstName").trim().isEmpty() || booking.optString("lastName").trim().isEmpty()) {
					throw new Backend.Refused(error("INVALID_NAME"));
				}
				if (booking.optString("phone").replaceAll("[^0-9]", "").length() < MIN_PHONE_DIGITS) {
					throw new Backend.Refused(error("INVALID_PHONE_NUMBER"));
				}
				JSONObject location = locations(backend).optJSONObject(booking.optString("placeId"));
				if (location == null || !location.getString("providerId").equals(request.param("providerId"))) {
					throw new Backend.Refused(error("LOCATION_NOT_FOUND"));
				}
				JSONObject service = service(location, booking.optString("service"));
				JSONObject timeSlot = booking.optJSONObject("timeSlot");
				if (timeSlot == null || personnel(service, timeSlot.optString("personnelId")) == null) {
					throw new Backend.Refused(error("PERSONNEL_NOT_FOUND"));
				}
				String start = timeSlot.optString("startTime");
				boolean free = false;
				try {
					for (JSONObject slot : freeSlots(backend, location, service, timeSlot.getString("personnelId"), day(start.substring(0, 10)))) {
						free |= slot.getString("startTime").equals(start);
					}
				} catch (RuntimeException e) {
					free = false;
				}
				if (!free) {
					throw new Backend.Refused(error("TIMESLOT_NOT_AVAILABLE"));
				}
				JSONObject counter = backend.stored("appointmentIds");
				int id = counter.optInt("next", 1);
				counter.put("next", id + 1);
				JSONObject appointment = new JSONObject()
						.put("id", "apt-" + id)
						.put("userId", userId)
						.put("globalAppId", request.param("globalAppId"))
						.put("providerId", location.getString("providerId"))
						.put("status", "SCHEDULED")
						.put("email", email)
						.put("firstName", booking.optString("firstName"))
						.put("lastName", booking.optString("lastName"))
						.put("phone", booking.optString("phone"))
						.put("placeId", location.getString("id"))
						.put("location", new JSONObject().put("name", location.getString("name")).put("address", location.getJSONObject("address")))
						.put("service", service)
						.put("personnel", personnel(service, timeSlot.getString("personnelId")))
						.put("startTime", start)
						.put("endTime", plusMinutes(start, service.getInt("duration")))
						.put("timeZone", TimeZone.getDefault().getID());
				appointments(backend).put(appointment);
				return new JSONObject().put("id", appointment.getString("id"));
			}
		});
		backend.register("SCHEDULING_APPOINTMENT_LIST", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				String userId = request.param("userId");
				String from = request.param("date_from");
				String to = request.param("date_to");
				List<JSONObject> mine = new ArrayList<JSONObject>();
				JSONArray all = appointments(backend);
				for (int i = 0; i < all.length(); i++) {
					JSONObject appointment = all.getJSONObject(i);
					String day = appointment.getString("startTime").substring(0, 10);
					if (appointment.getString("userId").equals(userId) && (from == null || day.compareTo(from) >= 0)
							&& (to == null || day.compareTo(to) <= 0)) {
						mine.add(appointment);
					}
				}
				mine.sort(BY_START);
				int skip = request.param("skip") == null ? 0 : Integer.parseInt(request.param("skip"));
				int take = request.param("take") == null ? mine.size() : Integer.parseInt(request.param("take"));
				JSONArray items = new JSONArray();
				for (int i = skip; i < Math.min(mine.size(), skip + take); i++) {
					items.put(mine.get(i));
				}
				return new JSONObject().put("items", items);
			}
		});
		backend.register("SCHEDULING_APPOINTMENT_DELETE", new Backend.Service() {
			public Object answer(Backend backend, Backend.Request request) throws Exception {
				JSONArray all = appointments(backend);
				for (int i = 0; i < all.length(); i++) {
					JSONObject appointment = all.getJSONObject(i);
					if (appointment.getString("id").equals(request.param("appointmentId"))) {
						if (!appointment.getString("userId").equals(request.param("userId"))
								|| !appointment.getString("providerId").equals(request.param("providerId"))) {
							throw new Backend.Refused(error("NOT_ALLOWED"));
						}
						all.remove(i);
						return new JSONObject().put("id", appointment.getString("id"));
					}
				}
				throw new Backend.Refused(error("APPOINTMENT_NOT_FOUND"));
			}
		});
	}

	private static String error(String code) throws JSONException {
		return new JSONObject().put("errorCode", code).toString();
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject locations(Backend backend) throws Exception {
		return backend.content("SCHEDULING_LOCATION_GET").getJSONObject("entries");
	}

	private static JSONArray appointments(Backend backend) throws JSONException {
		JSONObject stored = backend.stored("appointments");
		if (!stored.has("items")) {
			stored.put("items", new JSONArray());
		}
		return stored.getJSONArray("items");
	}

	private static JSONObject location(Backend backend, Backend.Request request) throws Exception {
		JSONObject location = locations(backend).optJSONObject(String.valueOf(request.param("locationId")));
		if (location == null || !location.getString("providerId").equals(request.param("providerId"))) {
			throw new Backend.Refused(error("LOCATION_NOT_FOUND"));
		}
		return location;
	}

	private static JSONObject service(JSONObject location, String serviceId) throws Exception {
		JSONArray services = location.getJSONArray("services");
		for (int i = 0; i < services.length(); i++) {
			if (services.getJSONObject(i).getString("id").equals(serviceId)) {
				return services.getJSONObject(i);
			}
		}
		throw new Backend.Refused(error("SERVICE_NOT_FOUND"));
	}

	private static JSONObject personnel(JSONObject service, String personnelId) throws JSONException {
		JSONArray personnel = service.getJSONArray("personnels");
		for (int i = 0; i < personnel.length(); i++) {
			if (personnel.getJSONObject(i).getString("id").equals(personnelId)) {
				return personnel.getJSONObject(i);
			}
		}
		return null;
	}

	private static Calendar day(String day) throws Exception {
		if (day == null) {
			throw new Backend.Refused(error("DATE_MISSING"));
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new SimpleDateFormat(DAY_FORMAT).parse(day));
		return calendar;
	}

	private static String plusMinutes(String time, int minutes) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
		return format.format(new Date(format.parse(time).getTime() + minutes * 60000L));
	}

	/**
	 * The service's free slots on the day, one after another from opening time, for each of its personnel
	 * (or the one asked for): none that has begun, none that overlaps an appointment of that person.
	 */
	private static List<JSONObject> freeSlots(Backend backend, JSONObject location, JSONObject service, String personnelId,
			Calendar day) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
		String date = new SimpleDateFormat(DAY_FORMAT).format(day.getTime());
		long open = format.parse(date + "T" + location.getJSONObject("openingHours").getString("start")).getTime();
		long close = format.parse(date + "T" + location.getJSONObject("openingHours").getString("end")).getTime();
		long length = service.getInt("duration") * 60000L;
		long now = System.currentTimeMillis();
		JSONArray booked = appointments(backend);
		JSONArray personnel = service.getJSONArray("personnels");
		List<JSONObject> slots = new ArrayList<JSONObject>();
		for (int p = 0; p < personnel.length(); p++) {
			String person = personnel.getJSONObject(p).getString("id");
			if (personnelId != null && !personnelId.equals(person)) {
				continue;
			}
			for (long start = open; start + length <= close; start += length) {
				boolean free = start > now;
				for (int a = 0; free && a < booked.length(); a++) {
					JSONObject appointment = booked.getJSONObject(a);
					free = !appointment.getJSONObject("personnel").getString("id").equals(person)
							|| format.parse(appointment.getString("endTime")).getTime() <= start
							|| format.parse(appointment.getString("startTime")).getTime() >= start + length;
				}
				if (free) {
					JSONObject slot = new JSONObject()
							.put("personnelId", person)
							.put("serviceId", service.getString("id"))
							.put("duration", service.getInt("duration"))
							.put("startTime", format.format(new Date(start)))
							.put("timeZone", TimeZone.getDefault().getID());
					if (service.has("price")) {
						slot.put("price", service.getJSONObject("price"));
					}
					slots.add(slot);
				}
			}
		}
		return slots;
	}
}
