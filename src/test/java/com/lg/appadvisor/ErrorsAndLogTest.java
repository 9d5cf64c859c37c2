package com.lg.appadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lg.appadvisor.phone.Phone;
import com.lg.appadvisor.services.XMLParser;
import com.lg.appadvisor.util.App;
import com.lg.appadvisor.util.MisLogger;
import com.lg.appadvisor.util.TopList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Server errors, and the usage log's session and queue. */
public class ErrorsAndLogTest extends PhoneTest {

	@Test
	public void feedErrorShowsToastAndStaysOnTheScreen() throws Exception {
		start("se").tap("OK");
		phone.tap("Browse");
		// Norway fails here: the toast shows, and the Swedish list stays on top with its title and
		// apps.
		phone.tap("Norway");
		assertEquals("No connection to the server.", phone.toast());
		assertEquals("AppAdvisor - Sweden (ENG)", phone.top().getTitle().toString());
		assertShows("| Trail Maps |");

		// With Norway as the SIM country, the same failure at start keeps the splash screen on top
		// instead of opening a list.
		start("no").tap("OK");
		assertEquals("No connection to the server.", phone.toast());
		assertTrue(phone.top() instanceof SplashScreenActivity);
	}

	@Test
	public void errorAnswerKeepsItsText() throws Exception {
		TopList list = XMLParser.getInstance(RuntimeEnvironment.getApplication())
				.parseAdviseList("<error>No earlier list with id 9</error>");
		assertTrue(list.hasError());
		assertEquals("No earlier list with id 9", list.getError());
	}

	@Test
	public void logLinesGoOutWithTheSessionAndStayQueuedUntilAccepted() throws Exception {
		Phone.startStandIn();
		new Phone("se", true);
		// Clearing the static instance makes getInstance build a new logger, so no session from an
		// earlier test carries over.
		MisLogger.misLogger = null;
		MisLogger log = MisLogger.getInstance(RuntimeEnvironment.getApplication());
		App app = new App();
		app.setName("Word Garden");

		assertTrue(log.logStartup());
		assertStandInSaw("action=startup");
		log.setSessionID("EXPIRED");
		log.logApplicationSelction(app);
		assertFalse(Phone.standInSaw("action=view"));

		assertTrue(log.logStartup());
		log.logApplicationDownload(app);
		assertStandInSaw("action=marketdownload");
		log.logInstall();
		assertStandInSaw("action=install");
		assertEquals(1, Phone.standInLog.stream().filter(line -> line.contains("action=view ")).count());
		int view = indexOf("action=view"), download = indexOf("action=marketdownload");
		assertTrue(Phone.standInLog.toString(), 0 < view && view < download);

		// The logged value turns spaces into underscores and sends & as it stands.
		app.setName("Tea & Toast");
		log.logApplicationSelction(app);
		assertStandInSaw("action=view userkey=356938035643809 paramkeys=app paramvalues=Tea_&_Toast");
	}

	private static int indexOf(String text) {
		for (int i = 0; i < Phone.standInLog.size(); i++) {
			if (Phone.standInLog.get(i).contains(text)) return i;
		}
		return -1;
	}
}
