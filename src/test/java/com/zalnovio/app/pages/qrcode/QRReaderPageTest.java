/*
 * A single Robolectric test walks the QR Reader flow. Scanning opens QRScannerActivity, a scanned
 * link comes back to ConduitFragAct as "Link found", and Open link shows it in
 * InternalBrowserActivity.
 */
package com.zalnovio.app.pages.qrcode;

import static org.junit.Assert.assertTrue;

import com.zalnovio.app.AppHost;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRReaderPageTest {

	private static final String LINK = "http://127.0.0.1:47311/web/menu";

	@BeforeClass
	public static void backend() {
		AppHost.startBackend();
	}

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void aScannedCodeShowsItsLinkWhichOpensInTheBrowser() {
		String screen = host.boot().step("page:QR Reader").step("click:Scan a code").screen();
		assertTrue(screen, screen.startsWith("== QRScannerActivity\n") && screen.contains("Scanning for a link..."));

		// The scan step hands the scanner this text as the decoded code.
		screen = host.step("scan:" + LINK).screen();
		assertTrue(screen, screen.startsWith("== ConduitFragAct\n") && screen.contains("Link found\n" + LINK + "\nOpen link\n"));

		screen = host.step("click:Open link").screen();
		assertTrue(screen, screen.startsWith("== InternalBrowserActivity\n[web] " + LINK));
	}
}
