/*
 * Tests the live album page. It covers the album list and the gallery, uploading a gallery photo
 * with a filter and the album's watermark, taking a camera picture with the album's own filters
 * and retrying after a failed upload, a data set with no albums, and the filters working directly
 * on pixel arrays. The helpers find the picker inside whichever shown dialog holds it and read its
 * image. drawn() reads Robolectric's bitmap description, which records what was drawn.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnovio.app.pages.livealbum.LiveAlbumPicker;
import com.zalnovio.app.pages.livealbum.LiveAlbumUtils;
import com.zalnovio.app.pages.livealbum.filters.EdgeFilter;
import com.zalnovio.app.pages.livealbum.filters.GammaFilter;
import com.zalnovio.app.pages.livealbum.filters.GrayscaleFilter;
import com.zalnovio.app.pages.livealbum.filters.StampFilter;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveAlbumPageTest {

	/**
	 * The upload service's name, used both to read what the backend received and to switch that
	 * service down and up through steps.
	 */
	private static final String UPLOAD = "LIVE_ALBUM_PHOTO_V2_POST";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	private static LiveAlbumPicker picker() {
		// Looks through every dialog shown so far and takes the one still showing that holds the
		// picker. It fails with an assertion if there is none.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.live_album_picker) != null) {
				return (LiveAlbumPicker) dialog.findViewById(R.id.live_album_picker);
			}
		}
		throw new AssertionError("No picker on the screen");
	}

	private static Bitmap pickerImage() {
		// Expects the picker's image to be a BitmapDrawable; any other drawable would fail the
		// cast.
		return ((BitmapDrawable) ((ImageView) picker().findViewById(R.id.live_album_image)).getDrawable()).getBitmap();
	}

	/** What was drawn into the picture (the host's graphics keep no pixels of drawings). */
	private static String drawn() {
		return shadowOf(pickerImage()).getDescription();
	}

	@Test
	public void anAlbumsPhotoOpensTheGallery() {
		String screen = host.boot().step("page:Live Album").screen();
		assertTrue(screen, screen.contains("Live Album\nGuest Wall\n6\nOpening Night\n0\n"));
		ListView albums = (ListView) host.activity().findViewById(R.id.live_album_listview);
		// The first album, which has six photos, uses the four-image layout rather than the big
		// single image.
		assertEquals(View.GONE, albums.getChildAt(0).findViewById(R.id.rightBigImage).getVisibility());
		assertEquals(View.VISIBLE, albums.getChildAt(0).findViewById(R.id.rightFourImagesCheckedLinearLayout).getVisibility());

		screen = host.step("item:0").screen();
		assertTrue(screen, screen.contains("Guest Wall\nYour moments at Harbour Cafe.\n6\nphotos\nSunset Toast\nBy Ana Ruiz\n"));
		screen = host.step("item:2").screen();
		assertTrue(screen, screen.startsWith("== PhotoGalleryActivity\nOysters for Two\n"));
		// The gallery opens on index 2, the item that was tapped.
		assertTrue(screen, screen.contains("SelectedImageIndex=2 "));
		assertTrue(screen, screen.contains("ShareInfoSubjects=[Sunset Toast at Harbour Cafe, Birthday Cake at Harbour Cafe, Oysters for Two"));
	}

	@Test
	public void aPickedPhotoWithAFilterAndTheWatermarkIsUploadedToTheAlbum() throws Exception {
		host.boot().step("page:Live Album").step("item:0").step("click:Add photo");
		String screen = host.step("click:Choose from gallery").screen();
		assertTrue(screen, screen.contains("[dialog] No filter\n[dialog] Stamp\n[dialog] Bump\n[dialog] Contour\n[dialog] GrayScale\n[dialog] Contrast\n"
				+ "[dialog] Gain\n[dialog] Gamma\n[dialog] Invert\n[dialog] Emboss\n[dialog] Solarize\n[dialog] Edge\n"
				+ "[dialog] [hint] Say something about your photo\n[dialog] Cancel\n[dialog] Post\n"));
		// The watermark arrives after the image loads, so this settles up to 40 times, waiting for
		// the translate to appear. If it never does, the next assertions fail and show the
		// description.
		for (int i = 0; i < 40 && !drawn().contains("translate 4.0 4.0"); i++) {
			host.settle();
		}
		// the album's watermark over the photo at 4,4
		assertTrue(drawn(), drawn().startsWith("Bitmap (1024 x "));
		// The picture comes from the gallery pick's content URI.
		assertTrue(drawn(), drawn().contains("Bitmap for content://media/external/images/media/1"));
		assertTrue(drawn(), drawn().contains("post=[translate 4.0 4.0]"));

		host.step("click:Invert");
		// Invert is at index 8 in the dialog's list, counting "No filter" as 0.
		assertEquals(8, picker().getSelectedFilter());
		// Changing the filter keeps the watermark drawn over the photo.
		assertTrue(drawn(), drawn().contains("post=[translate 4.0 4.0]"));

		screen = host.step("type:Say something about your photo=Our table by the window").step("click:Post").screen();
		assertTrue(screen, screen.contains("Guest Wall\nYour moments at Harbour Cafe.\n7\nphotos\nOur table by the window\nBy Sam Rivers\nJust now\n"));
		assertTrue(screen, screen.contains("[toast] Your photo is in the album\n"));

		// The first upload request that the backend recorded. The album and group go as params,
		// the rest in the body.
		JSONObject sent = host.backend().received(UPLOAD).getJSONObject(0);
		assertEquals("guest-wall", sent.getJSONObject("params").getString("albumId"));
		assertEquals("harbour-guests", sent.getJSONObject("params").getString("groupId"));
		String body = sent.getString("body");
		// The body is multipart form data, so each field's value sits between a blank CRLF line
		// and a CRLF.
		assertTrue(body.contains("name=\"message\"\r\n\r\nOur table by the window\r\n"));
		assertTrue(body.contains("name=\"userId\"\r\n\r\n10150000000001\r\n"));
		assertTrue(body.contains("name=\"userImageUrl\"\r\n\r\nhttp://127.0.0.1:47311/graph/v2.2/10150000000001/picture?type=large\r\n"));
		assertTrue(body.contains("name=\"file\"; filename=\"Pic1.png\"\r\n"));
		// The stored width of 1024 matches the width of the picker's bitmap.
		assertEquals(1024, host.backend().stored("livealbum").getJSONObject("guest-wall-upload-1").getInt("width"));

		assertTrue(host.step("back").screen().contains("Live Album\nGuest Wall\n7\nOpening Night\n0\n"));
	}

	@Test
	public void anEmptyAlbumTakesACameraPictureWithItsOwnFilters() {
		host.boot().step("page:Live Album");
		ListView albums = (ListView) host.activity().findViewById(R.id.live_album_listview);
		// An album with no photos hides the four-image layout.
		assertEquals(View.GONE, albums.getChildAt(1).findViewById(R.id.rightFourImagesCheckedLinearLayout).getVisibility());
		String screen = host.step("item:1").screen();
		assertTrue(screen, screen.contains("Opening Night\nShare your photos of our opening night.\n0\nphotos\n[actions]"));

		screen = host.step("click:Add photo").step("click:Take a photo").screen();
		assertTrue(screen, screen.startsWith("== LiveAlbumCameraActivity\n"));
		screen = host.step("click:Take picture").screen();
		// This album offers only three filters, unlike the twelve of the first album.
		assertTrue(screen, screen.contains("[dialog] No filter\n[dialog] Black & White\n[dialog] Negative\n[dialog] [hint]"));
		// Reads the pixels before and after Negative so they can be compared one by one.
		int[] before = LiveAlbumUtils.bitmapToIntArray(pickerImage());
		host.step("click:Negative");
		int[] after = LiveAlbumUtils.bitmapToIntArray(pickerImage());
		// Samples every 997th pixel. XOR with 0x00ffffff inverts red, green and blue and leaves
		// alpha, for example 0xff3366cc becomes 0xffcc9933.
		for (int i = 0; i < before.length; i += 997) {
			assertEquals(before[i] ^ 0x00ffffff, after[i]);
		}

		// With the upload service down, posting fails with a toast. Once the service is up again,
		// the whole capture is repeated from Add photo.
		screen = host.step("backend:" + UPLOAD + "=down").step("click:Post").screen();
		assertTrue(screen, screen.contains("[toast] The photo couldn't be uploaded. Try again.\n"));
		host.step("backend:" + UPLOAD + "=up").step("click:Add photo").step("click:Take a photo").step("click:Take picture");
		screen = host.step("click:Black & White").step("click:Post").screen();
		assertTrue(screen, screen.contains("Opening Night\nShare your photos of our opening night.\n1\nphotos\nBy Sam Rivers\nJust now\n"));
		// Back on the list, the second album's count has gone from 0 to 1.
		assertTrue(host.step("back").screen().contains("Guest Wall\n6\nOpening Night\n1\n"));
	}

	@Test
	public void aPageWithoutAlbumsSaysSo() {
		String screen = host.data("stubs/backend/data-livealbum-empty").boot().screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\nLive Album\nNo albums yet\nAlbums are coming soon.\n"));
	}

	@Test
	public void theFiltersWorkOnPixels() {
		// Four test pixels: an opaque blue, a half-transparent sand colour, black and white.
		int[] pixels = { 0xff3366cc, 0x80e0c080, 0xff000000, 0xffffffff };
		// luminance 77:151:28; alpha stays
		assertEquals(0xff616161, new GrayscaleFilter().filter(pixels, 2, 2)[0]);
		// Worked for 0x80e0c080: (77·224 + 151·192 + 28·128) / 256 = 49824 / 256 = 194 = 0xc2, and
		// alpha 0x80 is kept.
		assertEquals(0x80c2c2c2, new GrayscaleFilter().filter(pixels, 2, 2)[1]);
		GammaFilter gamma = new GammaFilter();
		gamma.setGamma(2);
		// The expected values fit 255·(v/255)^(1/2) with fractions dropped: 64 gives 127 (0x7f),
		// 128 gives 180 (0xb4), and 192 gives 221 (0xdd).
		assertEquals(0xff7fb4dd, gamma.filter(new int[] { 0xff4080c0 }, 1, 1)[0]);
		StampFilter stamp = new StampFilter();
		// With radius 0, the black and white pixels come out unchanged.
		stamp.setRadius(0);
		int[] stamped = stamp.filter(pixels, 2, 2);
		assertEquals(0xff000000, stamped[2]);
		assertEquals(0xffffffff, stamped[3]);
		// edges: a flat area is black, a step from black to white is bright
		assertEquals(0xff000000, new EdgeFilter().filter(new int[] { 0xff808080, 0xff808080, 0xff808080, 0xff808080 }, 2, 2)[0]);
		assertEquals(0xffffffff, new EdgeFilter().filter(new int[] { 0xff000000, 0xffffffff, 0xff000000, 0xffffffff }, 2, 2)[0]);
	}
}

