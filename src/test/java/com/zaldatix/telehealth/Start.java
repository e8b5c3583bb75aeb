package com.zaldatix.telehealth;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (README): the stand-in server, then the launcher's intent, then each
 * screen the app opens, printed with its texts, until one waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Host.server();
		Host.print = true;
		Host.follow(Host.launch(), Long.getLong("wait", 5));
	}
}
