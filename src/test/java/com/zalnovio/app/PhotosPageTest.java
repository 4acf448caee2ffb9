/*
 * Checks the photo albums page and the gallery it opens: album tiles and counts, opening a photo
 * at the right index, stepping, sharing, the slideshow, and how an album falls back when its data
 * lacks fields. Tests drive the UI through AppHost steps. Where screen text is not enough, they
 * reach into the activity's views directly, such as the albums GridView, the gallery ViewPager and
 * its current image view. Share and slideshow finish later, so their tests settle the host in
 * bounded loops before asserting.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.zalnovio.app.gallery.TouchViewPager;

import java.io.File;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotosPageTest {

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void anAlbumsPhotoOpensTheGalleryAtThatPhoto() {
		String screen = host.boot().step("page:Photos").screen();
		assertTrue(screen, screen.contains("Photos\nTerrace\n6\nKitchen\n3\n"));
		GridView albums = (GridView) host.activity().findViewById(R.id.photos_page_albums_container);
		// The first album tile shows its small-image column and the second tile hides it.
		assertEquals(View.VISIBLE, albums.getChildAt(0).findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout).getVisibility());
		assertEquals(View.GONE, albums.getChildAt(1).findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout).getVisibility());

		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("On the Terrace\n6\nTables by the water, day and night.\nMorning Light\n"));
		// the album's header takes the grid's first row
		screen = host.step("item:3").screen();
		assertTrue(screen, screen.startsWith("== PhotoGalleryActivity\nLanterns at Dusk\n26/11/2026"));
		assertTrue(screen, screen.contains("SelectedImageIndex=2 "));
	}

	@Test
	public void theGalleryStepsPlaysSharesTheCurrentPhotoAndCloses() {
		host.boot().step("page:Photos").step("item:0").step("item:1");
		assertTrue(host.step("click:next").screen().contains("\nSea View Table\n"));
		assertTrue(host.step("click:previous").screen().contains("\nMorning Light\n"));

		host.step("click:share");
		String screen = host.screen();
		// The chooser intent may only appear after further main-loop work, so up to 20 settles
		// run. Each screen is appended so the intent line is not lost once it shows.
		for (int i = 0; i < 20 && !screen.contains("CHOOSER"); i++) {
			host.settle();
			screen += host.screen();
		}
		assertTrue(screen, screen.contains("[intent] CHOOSER INTENT=(SEND type=image/png SUBJECT=Morning Light at Harbour Cafe TEXT=Morning Light STREAM=file:"));
		assertTrue(screen, screen.contains("imageshare.png TITLE=Photo: Morning Light) TITLE=Share via"));
		// The shared image is written to imageshare.png in the app's files directory and must not
		// be empty.
		assertTrue(new File(host.activity().getFilesDir(), "imageshare.png").length() > 0);

		host.step("click:slideshow");
		ViewPager pager = (ViewPager) host.activity().findViewById(R.id.pager);
		// Waits up to 20 settles for the slideshow to advance from photo 0 to photo 1. The bars
		// stay hidden while it plays.
		for (int i = 0; i < 20 && pager.getCurrentItem() == 0; i++) {
			host.settle();
		}
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, host.activity().findViewById(R.id.bars_container).getVisibility());
		// a tap on the photo ends the show and brings the bars back
		View photo = ((TouchViewPager) pager).getCurrentImageView();
		long time = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap. The main looper is then idled
		// for 4 seconds so delayed work that shows the bars can run.
		photo.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.VISIBLE, host.activity().findViewById(R.id.bars_container).getVisibility());

		// Closing returns to the album page, with the Terrace album still open.
		assertTrue(host.step("click:close").screen().startsWith("== ConduitFragAct\nPhotos\nOn the Terrace\n"));
	}

	@Test
	public void anAlbumFallsBackOnWhatItsAnswerGives() {
		// Kitchen has no display name (its name shows), its count in opeanSearch, no description; its second
		// photo has only a large image, its third only a small one
		String screen = host.boot().step("page:Photos").step("item:1").screen();
		assertTrue(screen, screen.contains("Photos\nKitchen\n3\nFresh Bread\n"));
		screen = host.step("item:2").screen();
		assertTrue(screen, screen.contains("ImageUrls=[http://127.0.0.1:47311/img/kitchen-1-large.png, http://127.0.0.1:47311/img/kitchen-2-large.png, http://127.0.0.1:47311/img/kitchen-3-small.png]"));
		assertTrue(screen, screen.contains("ImageTempUrls=[http://127.0.0.1:47311/img/kitchen-1-medium.png, http://127.0.0.1:47311/img/kitchen-2-large.png, http://127.0.0.1:47311/img/kitchen-3-small.png]"));
		assertTrue(screen, screen.contains("ShareInfoSubjects=[Fresh Bread at Harbour Cafe, Chowder Pot at Harbour Cafe, ]"));
	}
}
