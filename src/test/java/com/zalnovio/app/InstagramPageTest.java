/*
 * Checks the Instagram page: the profile header's counts, the photo grid, opening a photo with its
 * likes and comments, and the followers and following lists. It also checks the relation type that
 * the followers list sends to the backend.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstagramPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void theProfileShowsItsCountsAndGridAndOpensAPhotoAndTheUsers() throws Exception {
		String screen = host.boot().step("page:Instagram").screen();
		assertTrue(screen, screen.contains("Instagram\nHarbour Cafe\n4\nphotos\n1.2k\nfollowers\n3\nfollowing\n"));
		// a header row of three cells, then the four photos: the one without a picture is left out
		assertEquals(3 + 4, ((GridView) host.activity().findViewById(R.id.adapter_view)).getAdapter().getCount());

		// Positions 0-2 are the header cells, so position 4 is the second photo in the grid.
		screen = host.step("item:4").screen();
		assertTrue(screen, screen.contains("Harbour Cafe\n"));
		assertTrue(screen, screen.contains("\n47 likes\nOysters on ice\n#harbourcafe\n4 comments\nMarina K\nLooks great!\n"));

		screen = host.step("back").step("click:followers").screen();
		assertTrue(screen, screen.contains("Instagram\nmarina.k\ntom_b\nlena.sails\n"));
		// The first recorded user-list request asks for followed-by, the relation behind the
		// followers list.
		assertEquals("followed-by", host.backend().received("CMS_USERS_GET").getJSONObject(0).getJSONObject("params").getString("relationType"));
		screen = host.step("back").step("click:following").screen();
		// Following opens a separate list with its own users.
		assertTrue(screen, screen.contains("Instagram\nharbourfish\nbakery.nord\njazz_quartet\n"));
	}
}
