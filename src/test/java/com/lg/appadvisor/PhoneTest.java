package com.lg.appadvisor;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lg.appadvisor.phone.Phone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs run as a person runs them: the servers' stand-in, the phone, the launcher, taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	/**
	 * Set by start; tests that build an offline or specially set up phone assign it themselves.
	 */
	protected Phone phone;

	/** Starts the stand-in with the options, then the app on a phone with a SIM of that country. */
	protected Phone start(String sim, String... standInOptions) throws Exception {
		Phone.startStandIn(standInOptions);
		phone = new Phone(sim, true);
		phone.launch();
		return phone;
	}

	protected String text(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	/**
	 * Takes one snapshot and requires every text somewhere in it, in any order; a failure prints
	 * that snapshot.
	 */
	protected void assertShows(String... texts) {
		String screen = phone.screen();
		for (String text : texts) {
			assertTrue("screen lacks \"" + text + "\":\n" + screen, screen.contains(text));
		}
	}

	protected static void assertStandInSaw(String text) throws InterruptedException {
		assertTrue("stand-in never saw " + text + ": " + Phone.standInLog, Phone.standInSaw(text));
	}
}
