/*
 * Exercises the app's core services against the backend that AppHost starts once per class: URL
 * templating with default parameters, service calls through the injected IServices on their
 * network, failure and cache paths, executors chosen by an override list, and colour lookup by
 * view tag. Tests that need the running app boot it through the AppHost rule first. call() turns
 * the asynchronous callback into a return value by letting the host settle before it reads what
 * the callback stored.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.core.services.override.ServiceExecutor;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

	/**
	 * Runs once for the whole class, before the rule builds a fresh host for each test.
	 */
	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	/** What a service call ended with: the result, or "fail: message". */
	private Object call(String key, JSONObject params, IServices.ExecType type) {
		// A one-element array lets the anonymous callback write the outcome. It stays null if
		// neither success nor fail has fired by the time settle returns.
		final Object[] outcome = new Object[1];
		Injector.getInstance().inject(IServices.class).executeService(key, params, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				outcome[0] = result;
			}

			@Override
			public void fail(String errorMsg) {
				outcome[0] = "fail: " + errorMsg;
			}
		}, null, type, null);
		// Lets the queued work run so that the callback has fired. Without this, outcome[0] would
		// still be null when it is read.
		host.settle();
		return outcome[0];
	}

	@Test
	public void urlsTakeTheirParamsThenTheDefaultParams() throws Exception {
		UrlGenerator generator = UrlGenerator.getInstance();
		// The defaults include take=99, but the call's own take=5 wins on the next line, so call
		// params are looked up before the defaults.
		generator.addDefaultParams(new JSONObject().put("appId", "app-1").put("take", 99));
		// In the expected URL, {q} is percent-encoded as UTF-8 with spaces as %20, not as +. A
		// placeholder with no value in either source becomes empty.
		assertEquals("http://h/s?appId=app-1&take=5&q=caf%C3%A9%20au%20lait&missing=",
				generator.generateUrl("http://h/s?appId={appId}&take={take}&q={q}&missing={missing}",
						new JSONObject().put("take", 5).put("q", "café au lait")));
		// A JSONObject value is written as its JSON text, and that text is then percent-encoded.
		assertEquals("http://h/s?p=%7B%22id%22%3A1%7D", generator.generateUrl("http://h/s?p={p}",
				new JSONObject().put("p", new JSONObject().put("id", 1))));
		// A template with no placeholders comes back unchanged when params are null, and a null
		// template gives null.
		assertEquals("https://example.com/a?b=c", generator.generateUrl("https://example.com/a?b=c", null));
		assertNull(generator.generateUrl(null, null));
	}

	@Test
	public void servicesDeliverTheResultInTheirEnvelopeAndReportFailures() throws Exception {
		host.boot();
		JSONObject params = new JSONObject().put("appId", RuntimeEnvironment.getApplication().getString(R.string.app_id));
		JSONObject result = (JSONObject) call("GEOFENCE_GET_FENCES", params, IServices.ExecType.FORCE_NETWORK);
		// The result is an envelope: dataSource says where the answer came from, and the service's
		// payload sits under data.
		assertEquals(IServices.DATA_SOURCE_NETWORK, result.getInt("dataSource"));
		assertEquals(0, result.getJSONObject("data").getJSONArray("geo_fences").length());

		// the backend refuses what it is sent: the message comes through
		assertEquals("fail: A device registration needs its device id and this app's id",
				call("UMS_USER_POST", params, IServices.ExecType.FORCE_NETWORK));
		// A key that is not in the service map fails through the callback with this message rather
		// than throwing.
		assertEquals("fail: Service name is not in the service map!", call("NO_SUCH_SERVICE", params, IServices.ExecType.FORCE_NETWORK));

		// From here on, the backend answers this service with HTTP 503, as the next assertion
		// shows.
		host.backend().setDown("GEOFENCE_GET_FENCES", true);
		assertTrue(call("GEOFENCE_GET_FENCES", params, IServices.ExecType.FORCE_NETWORK).toString().startsWith("fail: HTTP 503"));
		// the cached result stands in for a network that fails
		result = (JSONObject) call("GEOFENCE_GET_FENCES", params, IServices.ExecType.HIT_ON_NETWORK_FAIL);
		// dataSource now reports the cache, and the data matches the empty fence list that the
		// earlier successful fetch in this test returned.
		assertEquals(IServices.DATA_SOURCE_CACHE, result.getInt("dataSource"));
		assertEquals(0, result.getJSONObject("data").getJSONArray("geo_fences").length());
	}

	/** An executor the AMS can name for a service. */
	public static class EchoExecutor extends ServiceExecutor {
		/**
		 * Keeps ServiceExecutor's constructor parameters and passes each one on unchanged.
		 */
		public EchoExecutor(Context context, String serviceName, JSONObject getParams, Map<String, Object> postParams,
				String overrideUrl, Map<String, String> headers, Integer timeout) {
			super(context, serviceName, getParams, postParams, overrideUrl, headers, timeout);
		}

		@Override
		public void executeService(CallBack<JSONObject> resultCb, boolean ignoreEmptyResponse) {
			try {
				// Answers at once without any network, wrapping the service name in
				// success/result. The test reads it back under data, so the service layer moves
				// result into the envelope's data.
				resultCb.success(new JSONObject().put("success", true).put("result", new JSONObject().put("echo", mServiceName)));
			} catch (Exception e) {
				resultCb.fail(e.toString());
			}
		}

		@Override
		public String getCacheKey() {
			// The cache key is built from the service name alone, so different params share one
			// cache entry.
			return "echo:" + mServiceName;
		}
	}

	@Test
	public void theAmsOverrideServicesChooseTheExecutor() throws Exception {
		host.boot();
		// Each entry maps a service name to an executor class. The echo executor is named by its
		// full class name, and the style service by a short name.
		Injector.getInstance().inject(IServices.class).setOverrideServices(new JSONArray()
				.put(new JSONObject().put("serviceName", "GEOFENCE_GET_FENCES").put("executor", EchoExecutor.class.getName()))
				.put(new JSONObject().put("serviceName", "AMS_APP_STYLE_GET").put("executor", "DefaultServiceExecutor")));
		JSONObject params = new JSONObject().put("appId", RuntimeEnvironment.getApplication().getString(R.string.app_id)).put("styleTemplateId", "classic");
		assertEquals("GEOFENCE_GET_FENCES", ((JSONObject) call("GEOFENCE_GET_FENCES", params, IServices.ExecType.FORCE_NETWORK))
				.getJSONObject("data").getString("echo"));
		// a short name is an executor of the override package
		JSONObject template = ((JSONObject) call("AMS_APP_STYLE_GET", params, IServices.ExecType.FORCE_NETWORK)).getJSONObject("data");
		// The colour comes back as the literal placeholder $headerBg, so this path returns the
		// template without filling in its variables.
		assertEquals("$headerBg", template.getJSONObject("appHeader").getJSONObject("bg").getJSONObject("data")
				.getJSONObject("default").getString("color"));
	}

	@Test
	public void theColourTemplateIsAppliedByTag() {
		host.boot();
		LayoutApplier applier = LayoutApplier.getInstance();
		// Tags name a template element and a property. Two different tags resolve here to the same
		// colour.
		assertEquals(Color.parseColor("#FF1F6F8B"), applier.getColorForTag("clr_appHeader_bg", LayoutApplier.STATE_DEFAULT));
		assertEquals(Color.parseColor("#FF1F6F8B"), applier.getColorForTag("clr_contTypeA_actBtn_bg", LayoutApplier.STATE_DEFAULT));
		// STATE_MANDATORY selects another state's colour for the same kind of tag.
		assertEquals(Color.parseColor("#FFD32F2F"), applier.getColorForTag("clr_contTypeA_txt", LayoutApplier.STATE_MANDATORY));

		TextView text = new TextView(RuntimeEnvironment.getApplication());
		// The tag holds space-separated names. The unknown clr_nothing is passed over and
		// clr_appHeader_txt still applies, giving white text.
		text.setTag("clr_nothing clr_appHeader_txt");
		applier.applyColors(text);
		assertEquals(Color.WHITE, text.getCurrentTextColor());
	}
}
