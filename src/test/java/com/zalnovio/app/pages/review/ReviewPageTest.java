/*
 * A Robolectric test for the Reviews page. It checks each provider's count line and the star
 * rating, opens the TripAdvisor reviews and one review's web page, then goes back and checks that
 * the booking entry opens its web link.
 */
package com.zalnovio.app.pages.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.zalnovio.app.AppHost;
import com.zalnovio.app.R;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void providersShowTheirRatingAndCountAndOpenTheirReviews() {
		String screen = host.boot().step("page:Reviews").screen();
		assertTrue(screen, screen.contains("Yelp\n128 reviews on Yelp\nTripAdvisor\n57 reviews on TripAdvisor\nBook a table\n"));
		View rating = host.activity().findViewById(R.id.rating_layout);
		assertEquals(View.VISIBLE, rating.getVisibility());
		// The rating layout is visible and its fifth star image has a drawable set.
		assertNotNull(((ImageView) rating.findViewById(R.id.rating_image_5)).getDrawable());

		screen = host.step("item:1").screen();
		assertTrue(screen, screen.contains("57 reviews on TripAdvisor\nA gem by the water\n"));
		assertTrue(screen, screen.contains("Worth the detour\nExcellent sourdough and friendly staff.\nby Ben K.\n"));
		// Inside the provider's reviews, item 1 opens that review's page in the web view.
		screen = host.step("item:1").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/reviews/ta-2"));

		// Two backs return to the provider list, where item 2 is "Book a table".
		screen = host.step("back").step("back").step("item:2").screen();
		assertTrue(screen, screen.contains("[web] http://127.0.0.1:47311/web/opentable/harbour-cafe"));
	}
}
