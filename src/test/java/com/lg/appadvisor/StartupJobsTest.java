/*
 * Covers start-up: the splash screen and its video view, and the startup and update-check log
 * lines. It also covers the no-network dialog, back pressed before the update service binds, a
 * failing or unreadable splash video, the welcome dialog's Don't show again box, and picking the
 * top list from the SIM country or a chosen default.
 */
package com.lg.appadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.view.View;

import com.lg.appadvisor.phone.Phone;
import com.lg.appadvisor.services.Upgrader;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Start (leaving it early, a failing video), no network, welcome, country, top list. */
public class StartupJobsTest extends PhoneTest {

	@Test
	public void startPlaysSplashChecksForUpdateLogsStartupAndGoesOn() throws Exception {
		start("se");
		assertTrue(phone.top() instanceof SplashScreenActivity);
		assertTrue(phone.top().findViewById(R.id.videoAnnimation) instanceof SplashVideoView);
		// The check is a prefix match, so the vendor and model values after cc are not fixed.
		// Without --offer the update check logs version 0, where UpdateJobTest sees the offered
		// version.
		assertStandInSaw("action=startup userkey=356938035643809 paramkeys=version:store:cc:vendor:model paramvalues=0.1.2:s2m:se:");
		assertStandInSaw("action=updatecheck userkey=356938035643809 paramkeys=version paramvalues=0");
		assertShows("-- dialog: Welcome");
	}

	@Test
	public void noNetworkShowsErrorDialogWhoseCloseEndsTheApp() throws Exception {
		// The phone is built offline by hand, since start always builds an online one.
		Phone.startStandIn();
		phone = new Phone("se", false);
		phone.launch();
		assertShows("-- dialog: Download error", "No connection to the server.");
		phone.tap("Close");
		// Close on this dialog ends the app: no activity is left.
		assertNull(phone.top());
	}

	@Test
	public void backBeforeTheUpdateServiceIsBoundEndsTheApp() throws Exception {
		Phone.startStandIn();
		phone = new Phone("se", true);
		Application app = RuntimeEnvironment.getApplication();
		// The Upgrader component is made unbindable, so the back tap comes before any binding.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, Upgrader.class));
		phone.launch();
		phone.tap("back");
		assertNull(phone.top());
	}

	@Test
	public void splashVideoThatFailsStillLeadsToTheTopList() throws Exception {
		Phone.startStandIn();
		phone = new Phone("se", true);
		// First launch: the player reports an error 500 ms into the video; either way, OK on the
		// welcome dialog must still reach the list.
		phone.video.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		phone.launch();
		phone.tap("OK");
		assertTrue(phone.top() instanceof AdviseListActivity);

		// Second launch: opening the same source the phone plays throws IOException.
		ShadowMediaPlayer.addException(phone.videoSource, new IOException("unreadable"));
		phone.launch();
		phone.tap("OK");
		assertTrue(phone.top() instanceof AdviseListActivity);
	}

	@Test
	public void welcomeIsShownUntilDontShowAgainIsTicked() throws Exception {
		start("se");
		phone.tap("OK");
		assertTrue(phone.top() instanceof AdviseListActivity);
		// The welcome dialog shows again on relaunch while its box is unticked.
		phone.launch();
		assertShows("-- dialog: Welcome", "[ ] Don't show again");
		phone.tap("Don't show again");
		phone.tap("OK");
		phone.launch();
		// After the box is ticked, a launch goes straight to the Swedish list with no dialog.
		assertNull(phone.dialog());
		assertEquals("AppAdvisor - Sweden (ENG)", phone.top().getTitle().toString());
	}

	@Test
	public void simCountryPicksItsList() throws Exception {
		start("gb").tap("OK");
		assertEquals("AppAdvisor - United Kingdom (ENG)", phone.top().getTitle().toString());
	}

	@Test
	public void simCountryNotListedAsksForDefaultCountryWhichIsKept() throws Exception {
		// The US has no list, so the default-country dialog opens. Close without a pick gives a
		// toast and leaves Germany tappable in that dialog.
		start("us").tap("OK");
		assertShows("-- dialog: Choose a default country", "| Norway");
		phone.tap("Close");
		assertEquals("Please choose a default country", phone.toast());
		phone.tap("Germany");
		assertEquals("AppAdvisor - Germany (ENG)", phone.top().getTitle().toString());
		// The picked country is stored and used on the next launch.
		phone.launch();
		phone.tap("OK");
		assertEquals("AppAdvisor - Germany (ENG)", phone.top().getTitle().toString());
	}

	@Test
	public void topListShowsEachAppsNameDeveloperPriceAndStars() throws Exception {
		start("se").tap("OK");
		assertEquals("AppAdvisor - Sweden (ENG)", phone.top().getTitle().toString());
		assertEquals(View.GONE, phone.top().findViewById(R.id.adviselist_HistoryBar).getVisibility());
		// Rows show icon, name, developer, price and stars; free apps show 0 here.
		assertShows("row 0: [image adviselist_cell_Icon: BitmapDrawable] | Trail Maps | Nordic Outdoors | 0 | stars ****+",
				"row 1: [image adviselist_cell_Icon: BitmapDrawable] | Pocket Ledger | Ledger Labs | 2.99 | stars ***--",
				"row 2: [image adviselist_cell_Icon: BitmapDrawable] | Word Garden | Quiet Games | 0 | stars ***+-");
		// A rating above five still shows five full stars.
		RatingView aboveFive = new RatingView(phone.top());
		aboveFive.setRating("5.5");
		assertEquals("*****", Phone.stars(aboveFive));
	}
}
