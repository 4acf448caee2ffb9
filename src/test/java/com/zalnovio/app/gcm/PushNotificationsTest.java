/*
 * Robolectric tests of push messaging: device registration, system notifications while the app is
 * in the background and in-app dialogs while it is open. Each test boots the app through the
 * AppHost rule, sends push JSON with a push: step and reads the screen and stored preferences.
 * Jumps are judged by whether the fragment in the content container was replaced. The last test
 * parses the push JSON directly and sends its actions through a Parcel.
 */
package com.zalnovio.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.zalnovio.app.AppHost;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	/**
	 * Id of the page that opens as Info in the default data, which is where JUMP leads.
	 */
	private static final String PAGE = "93fea0bd-6134-4796-8410-622bb6fe77d9";
	/**
	 * Action JSON of type 2 with a pageId, written in lenient unquoted JSON.
	 */
	private static final String JUMP = "{type: 2, meta: {pageId: '" + PAGE + "'}}";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	private Fragment page() {
		// Tests compare this fragment before and after an action, and a different instance means
		// the page was changed.
		return ((FragmentActivity) host.activity()).getSupportFragmentManager().findFragmentById(R.id.app_content);
	}

	@Test
	public void atStartTheDeviceRegistersAndTheBackendHoldsItsPushId() throws Exception {
		host.boot();
		String pushId = PreferencesWrapper.getStringValue("registration_id");
		// The registration id is saved under registration_id, and the backend's devices record,
		// keyed by the saved device_udid, holds the same id.
		assertTrue(pushId, pushId.startsWith("gcm-246813579-"));
		JSONObject device = host.backend().stored("devices").getJSONObject(PreferencesWrapper.getStringValue("device_udid"));
		assertEquals(pushId, device.getString("pushId"));
		// Provider 1 is the default registration; the Amazon variant below stores 2.
		assertEquals(1, device.getInt("pushProviderId"));
	}

	@Test
	public void aPushInTheBackgroundShowsASystemNotificationThatOpensThePage() {
		// The home step puts the app in the background before the push, so the push shows as a
		// system notification and not as a dialog.
		host.boot().step("home").step("push:{notificationCenter: {title: 'Happy hour', text: 'Two for one',"
				+ " imageUrl: 'http://127.0.0.1:47311/img/happy.png', buttons: [{title: 'Menu', actions: [" + JUMP + "]}],"
				+ " defaultAction: " + JUMP + "}}");
		String screen = host.screen();
		// The notification line lists title, text, a picture mark and each button.
		assertTrue(screen, screen.contains("== home\n[notification] Happy hour | Two for one | [picture] | [Menu]\n"));

		Fragment before = page();
		screen = host.step("notification").screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nInfo\n"));
		assertFalse(screen, screen.contains("[notification]"));
		// Tapping the notification ran the default jump, so the page's fragment is a new instance.
		assertNotSame(before, page());
	}

	@Test
	public void aPushWithTheAppOpenShowsTheMessageWhoseButtonRunsItsAction() {
		host.boot().step("push:{inApp: {title: 'Happy hour', text: 'Two for one', image_url: 'http://127.0.0.1:47311/img/happy.png',"
				+ " buttons: [{title: 'Menu', actions: [" + JUMP + "]}, {title: 'Later', actions: [{type: 1}]}]}}");
		String screen = host.screen();
		// Each button becomes a dialog line, and a Close line follows the given buttons.
		assertTrue(screen, screen.contains("[dialog] Happy hour\n[dialog] Two for one\n[dialog] Menu\n[dialog] Later\n[dialog] Close\n"));
		assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image)).getDrawable());

		Fragment before = page();
		screen = host.step("click:Menu").screen();
		assertFalse(screen, screen.contains("[dialog]"));
		// The Menu button ran the jump: the dialog closed and the page was replaced.
		assertNotSame(before, page());

		screen = host.step("push:{inApp: {title: 'News', html: '<b>New</b> menu'}}").screen();
		// The html part is rendered as web content, so the screen shows its text without tags.
		assertTrue(screen, screen.contains("[dialog] News\n[dialog] [web] New menu\n[dialog] Close\n"));
		screen = host.step("click:Close").screen();
		assertFalse(screen, screen.contains("[dialog]"));
	}

	@Test
	public void onAKindleTheDeviceRegistersAndReceivesThroughAdm() throws Exception {
		// Sets the device variant before boot so that registration goes through ADM.
		ReflectionHelpers.setStaticField(DeviceSettings.class, "sDeviceVariant", DeviceSettings.DEVICE_VARIANT_PARAM_AMAZON);
		host.boot();
		String pushId = PreferencesWrapper.getStringValue("registration_id");
		assertTrue(pushId, pushId.startsWith("amzn1.adm-registration."));
		JSONObject device = host.backend().stored("devices").getJSONObject(PreferencesWrapper.getStringValue("device_udid"));
		assertEquals(pushId, device.getString("pushId"));
		assertEquals(2, device.getInt("pushProviderId"));

		String screen = host.step("push:{inApp: {text: 'Hello Kindle'}}").screen();
		assertTrue(screen, screen.contains("[dialog] Hello Kindle\n"));
	}

	@Test
	public void theInAppPartOfABackgroundPushShowsWhenTheAppOpensAndATextPushShowsBoth() {
		host.boot().step("home").step("push:{messageId: 'm-7', notificationCenter: {text: 'Table ready'}, inApp: {title: 'Welcome', text: 'Table ready',"
				+ " buttons: [{title: 'Nowhere', actions: [{type: 2, meta: {pageId: 'no-such-page'}}]}]}}");
		String screen = host.screen();
		// A push text without a title shows under the title Program.
		assertTrue(screen, screen.contains("[notification] Program | Table ready\n"));
		// The in-app part is kept in preferences until the app opens, together with the message
		// id.
		assertTrue(PreferencesWrapper.getStringValue("notification_inapp").contains("Welcome"));
		assertEquals("m-7", PreferencesWrapper.getStringValue("messageId"));

		screen = host.step("notification").screen();
		assertTrue(screen, screen.contains("[dialog] Welcome\n[dialog] Table ready\n[dialog] Nowhere\n"));
		Fragment before = page();
		host.step("click:Nowhere");
		// The button's jump names a page that does not exist, so the page stays the same instance.
		assertSame(before, page());
		// Showing the dialog clears the stored in-app part.
		assertEquals(null, PreferencesWrapper.getStringValue("notification_inapp"));

		screen = host.step("home").step("push:{text: 'Doors open'}").screen();
		assertTrue(screen, screen.contains("[notification] Program | Doors open\n"));
		screen = host.step("notification").screen();
		// A push with only text shows both a notification and, once opened, a dialog with that
		// text.
		assertTrue(screen, screen.contains("[dialog] Doors open\n"));
	}

	@Test
	public void thePushJsonIsReadInBothSpellingsAndItsActionsCrossProcesses() throws Exception {
		// The camel-case JSON uses numeric action types; the snake-case JSON below uses the named
		// types open_admin and navigate_to_page for 5 and 2.
		Notification.NotificationCenter camel = new Notification.NotificationCenter(new JSONObject("{title: 'T', text: 'X',"
				+ " imageUrl: 'i.png', longText: 'L', iconUrl: 'c.png', buttons: [{title: 'B', iconUrl: 'b', actions: [{type: 5, meta: {relative: '/r'}}]}],"
				+ " defaultAction: {type: 2, meta: {pageId: 'p', tabId: 't', itemId: 'n'}}}"));
		Notification.NotificationCenter snake = new Notification.NotificationCenter(new JSONObject("{title: 'T', text: 'X',"
				+ " image_url: 'i.png', long_text: 'L', icon_url: 'c.png', buttons: [{title: 'B', icon_url: 'b', actions: [{type: 'open_admin', meta: {relative: '/r'}}]}],"
				+ " default_action: {type: 'navigate_to_page', meta: {page_id: 'p', tab_id: 't', item_id: 'n'}}}"));
		for (Notification.NotificationCenter center : new Notification.NotificationCenter[] {camel, snake}) {
			assertEquals("i.png", center.getImageUrl());
			assertEquals("L", center.getLongText());
			assertEquals("c.png", center.getIconUrl());
			assertEquals("b", center.getButton(0).getIconUrl());
			assertEquals("/r", ((Notification.Action.OpenAdmin) center.getButton(0).getActions().get(0)).getRelativePath());

			Parcel parcel = Parcel.obtain();
			parcel.writeTypedList(center.getDefaultAction());
			// Rewinding to the start is needed before reading, or the read would start past the
			// written data.
			parcel.setDataPosition(0);
			Notification.Action.JumpToPage jump = (Notification.Action.JumpToPage) parcel.createTypedArrayList(Notification.Action.CREATOR).get(0);
			parcel.recycle();
			assertEquals("p t n", jump.getPageId() + " " + jump.getTabId() + " " + jump.getItemId());
			// An action from a push jump gives 2 as its referrer type.
			assertEquals(2, jump.getActionPageChangedReferrerType());
		}

		// The display value matches FULL_SCREEN despite its mixed case, and it survives a toJson
		// and parse round trip.
		Notification.InApp inApp = new Notification.InApp(new JSONObject("{display: 'full_Screen', html: '<p>h</p>'}"));
		assertEquals(Notification.InApp.DisplayType.FULL_SCREEN, inApp.getDisplayType());
		assertEquals(Notification.InApp.DisplayType.FULL_SCREEN, new Notification.InApp(inApp.toJson(null)).getDisplayType());
		// A notification without a default action falls back to a single OPEN_APP action.
		assertEquals(Notification.Action.ActionType.OPEN_APP, new Notification.NotificationCenter(new JSONObject()).getDefaultAction().get(0).getType());
	}
}
