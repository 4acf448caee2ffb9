/*
 * Tests the page for the public social network: what the screens show for a page, its posts and a
 * post's comments, and the likes and comments that the stub backend stores when the user acts on
 * them. The tests also call the service executor directly through call(), which runs one keyed
 * request against the stubbed Graph data and collects either its data or its failure message.
 * Failure cases are made by editing the stub's stored content or the saved token before the call.
 */
package com.zalnovio.app.pages.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalnovio.app.AppHost;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {

	/**
	 * Base of the stubbed Graph URLs; the expected picture URLs are built from it.
	 */
	private static final String GRAPH = "http://127.0.0.1:47311/graph/v2.2/";
	/**
	 * Id of the first post on the stubbed page, used by the comment and like requests.
	 */
	private static final String POST = "150000000001_2001";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void thePageShowsItsHeaderAndPostsAndAPostItsComments() {
		String screen = host.boot().step("page:Facebook").screen();
		assertTrue(screen, screen.contains("Harbour Cafe\nCafe\n1,520\npeople like this\nHarbour Cafe\n"));
		assertTrue(screen, screen.contains("Our winter menu starts Monday: ginger hot chocolate, spiced pear tart and a new soup every day. "
				+ "See it at harbourcafe.example/menu\nLikes: 3\nComments: 2\nLike\nComment\n"));
		assertTrue(screen, screen.contains("Fresh sourdough out of the oven at 7 every morning.\nLikes: 2\nComments: 1\n"));

		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("Likes: 3\nComments: 2\nLike\nComment\nShare\nAna Costa\nThe pear tart is the best thing ever.\n"));
		// The post screen replaces the list, so the page header's like count is not shown; on a
		// tablet it stays beside the comments.
		assertFalse(screen, screen.contains("1,520"));
		screen = host.step("action:Share").screen();
		assertTrue(screen, screen.contains("[intent] CHOOSER") && screen.contains("TEXT=Our winter menu starts Monday"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onATabletAPostsCommentsOpenBesideThePosts() {
		String screen = host.boot().step("page:Facebook").step("item:1").screen();
		assertTrue(screen, screen.contains("1,520\npeople like this\n"));
		assertTrue(screen, screen.contains("Comments: 1\nLike\nComment\nShare\n"));
	}

	@Test
	public void likesUnlikesAndCommentsChangeTheStoredCounts() throws Exception {
		String screen = host.boot().step("page:Facebook").step("click:Like").screen();
		assertTrue(screen, screen.contains("[toast] Like posted"));
		// The like is written to the stored post; the list shows the new count only after Refresh.
		assertEquals("Sam Rivers", post().getJSONArray("likes").getJSONObject(0).getString("name"));
		screen = host.step("action:Refresh").screen();
		assertTrue(screen, screen.contains("Likes: 4\nComments: 2\nUnlike\n"));

		screen = host.step("click:Unlike").step("action:Refresh").screen();
		assertTrue(screen, screen.contains("Likes: 3\nComments: 2\nLike\n"));

		screen = host.step("click:Comment").step("type:Write a comment...=Is there a vegan soup?").step("click:OK").screen();
		assertTrue(screen, screen.contains("[toast] Comment posted"));
		assertTrue(screen, screen.contains("Likes: 3\nComments: 3\n"));
		JSONArray comments = post().getJSONArray("comments");
		assertEquals("Is there a vegan soup?", comments.getJSONObject(2).getString("message"));
		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("Likes: 3\nComments: 3\nLike\nComment\nShare\nAna Costa\n"));

		// Sending an empty comment fails with a toast and leaves the stored comments at 3.
		screen = host.step("click:Comment").step("click:OK").screen();
		assertTrue(screen, screen.contains("[toast] unable to post"));
		assertEquals(3, post().getJSONArray("comments").length());
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void theSecondCommentCanBeLikedToo() {
		host.boot().step("page:Facebook").step("item:0");
		ArrayList<View> likes = new ArrayList<View>();
		// Collects every view in the window whose text matches "Like" and clicks the last one
		// found, relying on the decor tree order to reach the second comment's control.
		host.activity().getWindow().getDecorView().findViewsWithText(likes, "Like", View.FIND_VIEWS_WITH_TEXT);
		likes.get(likes.size() - 1).performClick();
		host.settle();
		String screen = host.screen();
		assertTrue(screen, screen.matches("(?s).*Is the soup vegan\\?\n[^\n]+ ago\nUnlike.*") && screen.contains("[toast] Like posted"));
	}

	@Test
	public void theExecutorTurnsGraphRepliesIntoPagesPostsCommentsAndLikes() throws Exception {
		host.boot();
		// Sets a user id before the calls; the photo post's wasLiked comes back true, while the
		// status post's comes back false.
		PreferencesWrapper.saveString("facebook_user_id", "10150000000004", true);
		// Asks for posts with take 2, so exactly two come back; the feed request below, without
		// take, returns 4 items.
		JSONObject page = call("CMS_FACEBOOK_DATA_GET", new JSONObject().put("pageName", "harbourcafe").put("extraInfo", "{\"type\":\"posts\"}").put("take", 2)).get(0);
		assertEquals("Harbour Cafe/Cafe/1520/" + GRAPH + "150000000001/picture?access_token=EAAGstandin0app0token",
				page.getString("name") + "/" + page.getString("category") + "/" + page.getInt("likes") + "/" + page.getString("picture"));
		JSONArray posts = page.getJSONArray("data");
		JSONObject status = posts.getJSONObject(0);
		JSONObject photo = posts.getJSONObject(1);
		assertEquals(2, posts.length());
		assertEquals(1796718600000L, status.getLong("time"));
		assertEquals("3/2/false/Facebook:" + POST + "/" + GRAPH + "150000000001/picture?access_token=EAAGstandin0app0token", status.getInt("likesCount") + "/"
				+ status.getInt("commentCount") + "/" + status.optBoolean("wasLiked") + "/" + status.getJSONObject("socialInfo").getString("socialId") + "/"
				+ status.getJSONObject("from").getString("image"));
		assertEquals(GRAPH + "150000000001_p2002/picture?access_token=EAAGstandin0app0token", photo.getString("largeImage"));
		assertTrue(photo.getBoolean("wasLiked"));

		page = call("CMS_FACEBOOK_DATA_GET", new JSONObject().put("pageName", "harbourcafe").put("extraInfo", "{\"type\":\"feed\"}")).get(0);
		assertEquals(4, page.getJSONArray("data").length());
		assertEquals("http://127.0.0.1:47311/img/fb-award.png", page.getJSONArray("data").getJSONObject(2).getString("largeImage"));

		JSONObject comments = call("CMS_FACEBOOK_COMMENTS_GET", new JSONObject().put("postId", POST)).get(0);
		JSONObject comment = comments.getJSONArray("data").getJSONObject(1);
		assertEquals("2/Li Wei/Is the soup vegan?/" + POST + "_c2/" + GRAPH + "10150000000003/picture?access_token=EAAGstandin0app0token",
				comments.getInt("total_comments_count") + "/" + comment.getString("fromName") + "/" + comment.getString("message") + "/"
						+ comment.getString("objectId") + "/" + comment.getString("profilePicture"));
		assertEquals(3, call("CMS_FACEBOOK_LIKES_GET", new JSONObject().put("postId", POST)).get(0).getInt("total_likes_count"));
	}

	@Test
	public void graphFailuresReachFail() throws Exception {
		// Changing the stored page's username makes the page lookup fail, so the list is empty and
		// the data call reports an error.
		host.backend().content("FACEBOOK_GRAPH").getJSONArray("pages").getJSONObject(0).put("username", "elsewhere");
		String screen = host.boot().step("page:Facebook").screen();
		assertTrue(screen, screen.contains("Facebook\nNo items found\n"));

		assertTrue(call("CMS_FACEBOOK_DATA_GET", new JSONObject().put("pageName", "harbourcafe")).get(1).has("error"));
		assertTrue(call("CMS_FACEBOOK_LIKES_GET", new JSONObject().put("postId", "150000000001_9999")).get(1).has("error"));
		// Removing the first comment's author makes the comments reply fail to convert.
		post().getJSONArray("comments").getJSONObject(0).remove("from");
		assertTrue(call("CMS_FACEBOOK_COMMENTS_GET", new JSONObject().put("postId", POST)).get(1).has("error"));
		// An expired access token makes even a valid likes request fail.
		PreferencesWrapper.saveString("access_token", "expired", true);
		assertTrue(call("CMS_FACEBOOK_LIKES_GET", new JSONObject().put("postId", POST)).get(1).has("error"));
	}

	/** @return [the data delivered, or {}] then [{error} for a fail, or {}] */
	private List<JSONObject> call(String key, JSONObject params) throws Exception {
		// Both slots start as empty objects, so an outcome that never fires still reads as {};
		// success puts the result's data object into slot 0 (null when there is none), and fail
		// puts the message under "error" in slot 1.
		final List<JSONObject> answer = new ArrayList<JSONObject>();
		answer.add(new JSONObject());
		answer.add(new JSONObject());
		Injector.getInstance().inject(IServices.class).executeService(key, params, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				answer.set(0, result.optJSONObject("data"));
			}

			@Override
			public void fail(String errorMsg) {
				answer.set(1, new JSONObject(Collections.singletonMap("error", errorMsg)));
			}
		}, null, IServices.ExecType.FORCE_NETWORK, null);
		// Settles the host before returning, so the callback has had its chance to fill the slots.
		host.settle();
		return answer;
	}

	/**
	 * The first post of the first stubbed page, read live from the backend content, so changes
	 * made by the app or by the test show up here.
	 */
	private JSONObject post() throws Exception {
		return host.backend().content("FACEBOOK_GRAPH").getJSONArray("pages").getJSONObject(0).getJSONArray("posts").getJSONObject(0);
	}
}
