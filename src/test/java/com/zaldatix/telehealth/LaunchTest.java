/*
 * Two launch paths are checked: with the server running, the app moves on from launch to the terms
 * screen after storing the fetched error texts, and with the server stopped it stops on the
 * error-fetch screen with its internet error view shown.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void firstRunReachesTheTermsWithTheErrorTextsFetched() throws Exception {
		Host.server();
		Activity screen = Host.follow(Host.launch(), 3);
		assertEquals(Terms_ConditionsActivity.class, screen.getClass());
		// A stored value other than the "-1" default shows that the WrongCredentials text was
		// fetched and saved.
		assertFalse(screen.getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE)
				.getString("WrongCredentials", "-1").equals("-1"));
	}

	@Test
	public void withNoServerTheRetryViewShows() throws Exception {
		// Host keeps its server in a static field across tests, so this stop ensures the launch
		// finds nothing listening.
		Host.stopServer();
		Activity screen = Host.follow(Host.launch(), 3);
		assertEquals(Config_Errors_Fetch_Activity.class, screen.getClass());
		assertTrue(screen.findViewById(R.id.view_InternetError).getVisibility() == View.VISIBLE);
	}
}
