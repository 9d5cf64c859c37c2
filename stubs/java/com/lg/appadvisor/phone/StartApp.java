package com.lg.appadvisor.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the servers' stand-in, then AppAdvisor on the phone stand-in from its launcher
 * activity, then the taps given, printing each screen it reaches. Run through Maven (see README):
 * -Dtaps="OK|Trail Maps" (taps split at |), -Dsim=se, -Dnetwork=off, -Dstandin="--offer mandatory".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		String options = System.getProperty("standin", "").trim();
		Phone.startStandIn(options.isEmpty() ? new String[0] : options.split("\\s+"));
		Phone phone = new Phone(System.getProperty("sim", "se"), !"off".equals(System.getProperty("network")));
		phone.launch();
		int logged = print(phone, 0);
		String taps = System.getProperty("taps", "");
		for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			System.out.println("\n>> tap: " + tap);
			try {
				phone.tap(tap.trim());
			} catch (IllegalArgumentException | IllegalStateException e) {
				System.out.println(e.getMessage());
				return;
			}
			logged = print(phone, logged);
		}
	}

	private static int print(Phone phone, int logged) throws InterruptedException {
		Thread.sleep(200);
		System.out.print(phone.screen());
		synchronized (Phone.standInLog) {
			for (String line : Phone.standInLog.subList(logged, Phone.standInLog.size())) {
				System.out.println("   stand-in: " + line);
			}
			return Phone.standInLog.size();
		}
	}
}
