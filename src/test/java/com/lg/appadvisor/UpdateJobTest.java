package com.lg.appadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.lg.appadvisor.phone.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The update offered by the stand-in, downloaded, checked, installed, or retried. */
public class UpdateJobTest extends PhoneTest {

	@Test
	public void mandatoryUpdateDownloadsChecksAndInstallsAndCloseEndsTheApp() throws Exception {
		start("se", "--offer", "mandatory");
		assertShows("-- dialog: Update", "(Download)", "(Close)");
		assertStandInSaw("action=updatecheck userkey=356938035643809 paramkeys=version paramvalues=0.2.0");
		assertStandInSaw("updatecheck over https");
		phone.tap("Download");
		assertTrue(progressDialogWasShown());
		// The package is saved as AppAdvisorUpdate.apk under the app's files directory and opened
		// with the package-archive type.
		assertTrue(phone.opened.get(0), phone.opened.get(0).matches(
				"android.intent.action.VIEW file:///.*/files/AppAdvisorUpdate.apk application/vnd.android.package-archive"));
		assertShows("-- dialog: Install update", "(Retry)");
		assertStandInSaw("action=download userkey=356938035643809 paramkeys=success paramvalues=true");
		assertStandInSaw("action=install");
		// Rotating before Retry shows that the Install update dialog still offers Retry after a
		// configuration change. Retry opens the same package intent a second time.
		phone.tap("rotate");
		phone.tap("Retry");
		assertEquals(phone.opened.get(0), phone.opened.get(1));
		// For a mandatory update, Close ends the app instead of going on to the welcome dialog.
		phone.tap("Close");
		assertNull(phone.top());
	}

	/**
	 * Searches every dialog shown so far, not just the one on top, because by now the install
	 * dialog is on top.
	 */
	private static boolean progressDialogWasShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && "Downloading update".equals(String.valueOf(shadowOf(dialog).getTitle()))) return true;
		}
		return false;
	}

	@Test
	public void optionalUpdateClosedGoesOnToTheApp() throws Exception {
		start("se", "--offer", "optional");
		assertStandInSaw("paramkeys=version paramvalues=0.1.3");
		phone.tap("Close");
		assertShows("-- dialog: Welcome");
		phone.tap("OK");
		assertEquals("AppAdvisor - Sweden (ENG)", phone.top().getTitle().toString());
	}

	@Test
	public void failedDownloadShowsRetryDialogAndRetryDownloadsAgain() throws Exception {
		for (String failure : new String[] {"status", "crc"}) {
			start("se", "--offer", "mandatory", "--fail", failure);
			phone.tap("Download");
			assertShows("-- dialog: Download error", "The update could not be downloaded.", "(Retry)");
			assertStandInSaw("action=download userkey=356938035643809 paramkeys=success paramvalues=false");
			phone.tap("Retry");
			assertShows("-- dialog: Download error");
			// Two download lines: the first attempt and the retry. No install intent is opened for
			// either.
			assertEquals(failure, 2, Phone.standInLog.stream().filter(line -> line.startsWith("download ")).count());
			assertTrue(phone.opened.isEmpty());
		}
	}
}
