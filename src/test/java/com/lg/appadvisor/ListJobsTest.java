/*
 * Runs the jobs reachable from the Swedish top list. They are an app's detail screen with its
 * logged view, the market download link, the Browse country dialog, earlier lists from History
 * with their bar, the default country kept by Settings across a relaunch, and the Help dialog.
 */
package com.lg.appadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lg.appadvisor.phone.Phone;

import org.junit.Before;
import org.junit.Test;

/** From the Swedish top list: details, download, Browse, History, Settings, Help. */
public class ListJobsTest extends PhoneTest {

	/**
	 * Runs before every test, so each one starts on a fresh Swedish list with the welcome dialog
	 * dismissed.
	 */
	@Before
	public void openSwedishList() throws Exception {
		start("se").tap("OK");
	}

	@Test
	public void tappedAppShowsItsDetailsAndTheViewIsLogged() throws Exception {
		phone.tap("Word Garden");
		assertTrue(phone.top() instanceof AdviseInfoActivity);
		assertEquals("AppAdvisor - Sweden (ENG)", phone.top().getTitle().toString());
		assertEquals("Word Garden", text(R.id.adviselist_cell_AppName));
		assertEquals("Quiet Games", text(R.id.adviselist_cell_DevName));
		// The detail screen writes this price as Free, while the same app's list row shows 0.
		assertEquals("Free", text(R.id.adviselist_cell_Price));
		// Each star image reads as * full, + half or - empty, so ***+- is three and a half stars.
		assertEquals("***+-", Phone.stars((RatingView) phone.top().findViewById(R.id.adviselist_cell_Rating)));
		assertEquals("A calm word puzzle.", text(R.id.appInfo_description));
		// The history bar is gone here because this detail screen was opened from the current
		// list.
		assertEquals(View.GONE, phone.top().findViewById(R.id.adviseinfo_HistoryBar).getVisibility());
		assertStandInSaw("action=view userkey=356938035643809 paramkeys=app paramvalues=Word_Garden");
		phone.tap("back");
		phone.tap("Pocket Ledger");
		assertEquals("2.99", text(R.id.adviselist_cell_Price));
	}

	@Test
	public void downloadLogsMarketDownloadAndOpensMarketLink() throws Exception {
		phone.tap("Trail Maps");
		phone.tap("Download");
		assertEquals("android.intent.action.VIEW market://details?id=com.example.app1", phone.opened.get(0));
		assertStandInSaw("action=marketdownload userkey=356938035643809 paramkeys=app paramvalues=Trail_Maps");
	}

	@Test
	public void browseMarksCurrentCountryAndOpensThePickedCountrysList() throws Exception {
		phone.tap("Browse");
		assertShows("-- dialog: Browse");
		ListView countries = (ListView) phone.dialog().findViewById(R.id.countriesDialog_ListView);
		// Row 0, the current country, is bold; row 1 is plain.
		assertEquals(Typeface.DEFAULT_BOLD, nameIn(countries, 0).getTypeface());
		assertEquals(Typeface.DEFAULT, nameIn(countries, 1).getTypeface());
		phone.tap("Germany");
		assertEquals("AppAdvisor - Germany (ENG)", phone.top().getTitle().toString());
		// The German list loads in place of the Swedish one, with its own app, price and two
		// stars.
		assertShows("| Tram Times | City Apps | 0.99 | stars **---");
	}

	private static TextView nameIn(ListView list, int position) {
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.countriesDialogCell_Name);
	}

	@Test
	public void historyOpensAnEarlierListWithItsBarAndCurrentListGoesBack() throws Exception {
		phone.tap("History");
		ListView history = (ListView) phone.dialog().findViewById(R.id.historyDialog_ListView);
		assertEquals(3, history.getAdapter().getCount());
		// Row 1 is the first earlier list. Its label is read from the adapter rather than fixed by
		// the test, then tapped and expected in the history bar.
		String date = ((TextView) history.getAdapter().getView(1, null, history)).getText().toString();
		assertShows("row 0: Current list");
		phone.tap(date);
		assertEquals("History (" + date + ")", text(R.id.adviselist_HistoryBar));
		assertShows("| Tram Times |");
		// A detail screen opened from an earlier list carries the same history bar.
		phone.tap("Pocket Ledger");
		assertEquals("History (" + date + ")", text(R.id.adviseinfo_HistoryBar));
		phone.tap("back");
		phone.tap("History");
		// Current list hides the bar again and brings back the Swedish apps.
		phone.tap("Current list");
		assertEquals(View.GONE, phone.top().findViewById(R.id.adviselist_HistoryBar).getVisibility());
		assertShows("| Trail Maps |");
	}

	@Test
	public void settingsStoresThePickedDefaultCountry() throws Exception {
		phone.tap("Settings");
		// Close leaves the dialog without a choice, and no dialog remains.
		phone.tap("Close");
		assertNull(phone.dialog());
		phone.tap("Settings");
		phone.tap("Germany");
		assertEquals("Default country set to Germany.", phone.toast());
		// The relaunch opens Germany although the SIM is Swedish, so the choice was stored.
		phone.launch();
		phone.tap("OK");
		assertEquals("AppAdvisor - Germany (ENG)", phone.top().getTitle().toString());
	}

	@Test
	public void helpShowsTheVersionAndOkClosesIt() throws Exception {
		phone.tap("Help");
		// The version shown matches the one the startup log sends.
		assertShows("-- dialog: Help", "Version 0.1.2");
		phone.tap("OK");
		assertNull(phone.dialog());
	}
}
