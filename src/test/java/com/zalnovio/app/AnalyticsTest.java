package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.IPageData;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@BeforeClass
	public static void backend() {
		// Runs before any test boots the app, so the app finds the backend from its start.
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void openedPagesGoUpWithTheUsageHeader() throws Exception {
		host.boot();
		// Opens the Info page until the first upload arrives, at most 10 times.
		for (int i = 0; i < 10 && uploads().length() == 0; i++) {
			host.step("page:Info");
		}
		IPageData info = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs().getIPageData();
		JSONObject upload = upload(0);
		JSONArray items = upload.getJSONArray("usageItems");
		int views = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Counts only entries of eventType 1 for this page's id; other entries in the upload
			// are skipped.
			if (item.getInt("eventType") == 1 && info.getId().equals(item.optString("pageId"))) {
				assertEquals(info.getId(), item.getString("pageId"));
				assertEquals(PagesRegistery.TYPE_INFO, item.getString("pageType"));
				assertEquals("Info", item.getJSONObject("meta").getString("label"));
				views++;
			}
		}
		// At least 7 of the upload's items must be this page's views.
		assertTrue(upload.toString(), views >= 7);
		JSONObject header = upload.getJSONObject("usageHeader");
		// Expected header values for the app the backend serves.
		assertEquals("5a1c0e7d-3b6f-4a41-9d2e-6f0b8c4d2a17", header.getString("appId"));
		assertEquals("3.0.0", header.getString("appVersion"));
	}

	@Test
	public void usagesGoUpWhenTenAreKeptAndHalfAMinuteHasPassedOrOnDispatch() throws Exception {
		host.boot();
		for (int i = 0; i < 10 && uploads().length() == 0; i++) {
			host.step("page:Info");
		}
		// The first upload comes once ten usages are kept.
		assertEquals(10, upload(0).getJSONArray("usageItems").length());
		for (int i = 0; i < 10; i++) {
			host.step("page:Info");
		}
		// Ten more views within half a minute of that upload cause no second one.
		assertEquals("within half a minute of the last upload", 1, uploads().length());

		long lastSent = PreferencesWrapper.getLongValue("usageLastSendingTime", 0L);
		// Moves the last upload time back 30 seconds instead of waiting.
		PreferencesWrapper.saveLong("usageLastSendingTime", lastSent - 30000, true);
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		// The next record goes up with the kept ones (10 plus "Eleventh" = 11); the record added
		// right after is kept for a later upload.
		analytics.addGlobalAnalyticsRecord(pageView("Eleventh"));
		analytics.addGlobalAnalyticsRecord(pageView("While sending"));
		host.settle();
		assertEquals(2, uploads().length());
		assertEquals(11, upload(1).getJSONArray("usageItems").length());

		// A record flagged to dispatch immediately sends what is kept regardless of time or count:
		// "While sending" plus this record, 2 items.
		analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(8)
				.shouldDispatchImmediate(true).build());
		host.settle();
		JSONArray kept = upload(2).getJSONArray("usageItems");
		assertEquals(2, kept.length());
		assertEquals("While sending", kept.getJSONObject(0).getJSONObject("meta").getString("label"));
	}

	@Test
	public void aTrackedEventReachesMixpanelAndGoogleAnalytics() throws Exception {
		host.boot().step("page:Info").step("click:Share this app");
		String queue = mixpanelQueue();
		assertTrue(queue, queue.contains("\"event\":\"infopage.shareapp_click\""));
		String hits = googleAnalyticsHits();
		// A GA hit carries the tracking id, event action and event category as URL parameters.
		assertTrue(hits, hits.contains("&tid=UA-40917263-1") && hits.contains("&ea=infopage.shareapp_click")
				&& hits.contains("&ec=infopage.shareapp"));
	}

	@Test
	public void onlyTheIntegrationsTheSettingsNameAreOn() throws Exception {
		// Removing GA from the integrations the settings endpoint returns, before boot, leaves
		// Mixpanel on and GA off; the backend is reset after the test.
		host.backend().content("ANALYTICS_SETTINGS_GET").getJSONObject("result").getJSONObject("integrations")
				.remove("Google Analytics");
		host.boot().step("page:Info").step("click:Share this app");
		String queue = mixpanelQueue();
		assertTrue(queue, queue.contains("\"event\":\"infopage.shareapp_click\""));
		assertFalse(googleAnalyticsHits().contains("infopage.shareapp_click"));
	}

	@Test
	@LazyApplication(LazyLoad.ON)
	public void developerModesConfigSetsRtlAndTheLocaleAndTurnsTrackingOff() throws Exception {
		host.devMode("stubs/backend/devmode/rtl-fr.json").boot().step("page:Info").step("click:Share this app");
		// The first translation request carries the culture from the developer-mode config.
		assertEquals("fr-FR", host.backend().received("AMS_TRANSLATION_GET").getJSONObject(0).getJSONObject("params").getString("culture"));
		// the header's RTL layout: the back area on the right
		View backArea = host.activity().findViewById(R.id.back_area);
		// In RTL the back area lies in the right half of the window.
		assertTrue(backArea.getLeft() > backArea.getRootView().getWidth() / 2);
		// With tracking off neither Mixpanel nor GA holds the event.
		assertFalse(mixpanelQueue().contains("infopage"));
		assertFalse(googleAnalyticsHits().contains("infopage.shareapp_click"));
	}

	private static AnalyticsBuilderObject pageView(String label) {
		return new AnalyticsBuilderObject.Builder().category(0).action(1).pageLabel(label).build();
	}

	private JSONArray uploads() {
		return host.backend().received("UMS_USAGE_PUT");
	}

	private JSONObject upload(int index) throws Exception {
		return new JSONObject(uploads().getJSONObject(index).getString("body"));
	}

	/** GA's hits after its local dispatch period. */
	private static String googleAnalyticsHits() {
		// Advances the main looper 15 seconds so GA's dispatch runs, then joins the log lines
		// tagged GAv4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		StringBuilder hits = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			hits.append(item.msg).append('\n');
		}
		return hits.toString();
	}

	/** The events Mixpanel keeps to send, once its worker thread has stored them. */
	private static String mixpanelQueue() throws InterruptedException {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
		StringBuilder events = new StringBuilder();
		// Rereads the whole events table every 50 ms, at most 100 times (5 seconds), until an
		// event mentions "infopage"; a test expecting none waits the full 5 seconds.
		for (int i = 0; i < 100 && events.indexOf("infopage") < 0; i++) {
			Thread.sleep(50);
			events.setLength(0);
			if (db.exists()) {
				SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = database.rawQuery("SELECT data FROM events", null);
				while (cursor.moveToNext()) {
					events.append(cursor.getString(0)).append('\n');
				}
				cursor.close();
				database.close();
			}
		}
		return events.toString();
	}
}
