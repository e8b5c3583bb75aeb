/*
 * Checks the idle logout of a signed-in session, moving the clock with BackgroundSteps.idle and
 * reading opened screens with Host.next. Fourteen idle minutes open LogoutWarningPopup and sixty
 * more seconds the login screen; a touch restarts the count and OK on the warning keeps the
 * session. A timeout reached while paused shows only on resume, and one in a reminder session has
 * recorded the untaken weight by the time the warning appears.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The session timeout that FinalMainActivity starts, its logout warning and the logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {
	/**
	 * The tests advance the clock by exactly these periods.
	 */
	static final Duration TIMEOUT = Duration.ofMinutes(14), WARNING = Duration.ofSeconds(60);

	@After
	public void realClock() {
		// Returns to the real clock after each test, because the tests move time forward.
		BackgroundSteps.realClock();
	}

	@Test
	public void fourteenIdleMinutesWarnThenAMinuteLaterLogOut() throws Exception {
		BackgroundSteps.robert();
		BackgroundSteps.idle(TIMEOUT);
		Activity warning = Host.next(1);
		assertEquals(LogoutWarningPopup.class, warning.getClass());
		assertTrue(Host.texts(warning).get(0).startsWith("You have been inactive for a while."));
		BackgroundSteps.idle(WARNING);
		assertEquals(AuthenticationActivity.class, Host.next(1).getClass());
	}

	@Test
	public void aTouchOrOkKeepsTheSessionAndATimeoutInTheBackgroundLogsOutOnReturn() throws Exception {
		Activity home = BackgroundSteps.robert();
		BackgroundSteps.idle(TIMEOUT.minusMinutes(1));
		// The touch after 13 idle minutes restarts the count, so 13 more minutes open nothing and
		// one further minute brings the warning.
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		BackgroundSteps.idle(TIMEOUT.minusMinutes(1));
		assertNull(Host.next(0));
		BackgroundSteps.idle(Duration.ofMinutes(1));
		Activity warning = Host.next(1);
		assertEquals(LogoutWarningPopup.class, warning.getClass());
		warning.findViewById(R.id.btn_logoutWarningOk).performClick();
		assertTrue(warning.isFinishing());
		// Waiting out the warning period with no login screen appearing shows that OK cancelled
		// the pending logout.
		BackgroundSteps.idle(WARNING);
		assertNull(Host.next(0));

		// The person leaves the app; the restarted timeout runs out meanwhile; the app asks for the login on return.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		// While the screen is paused, the full timeout passes without any screen opening; the
		// login appears only on resume.
		BackgroundSteps.idle(TIMEOUT);
		assertNull(Host.next(0));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		assertEquals(AuthenticationActivity.class, Host.next(1).getClass());
	}

	@Test
	public void aTimeoutInAReminderSessionRecordsTheUntakenVitalsAndOkOnAReopenedScreenKeepsTheSession() throws Exception {
		BackgroundSteps.robert();
		assertTrue(BackgroundSteps.minute(9, 0, 3, BackgroundSteps::opened));
		Host.follow(Host.next(1), 2);
		BackgroundSteps.fireAlarm(AlarmReceiver.class);
		Host.follow(Host.next(1), 2);
		// The regular alarm reopens the patient's screen (LOAD_STATUS 1); the patient then leaves it alone.
		BackgroundSteps.fireAlarm(Regular_AlarmReceiver.class);
		Host.next(0);
		BackgroundSteps.idle(TIMEOUT);
		Activity warning = BackgroundSteps.nextOf(LogoutWarningPopup.class);
		// One weight row, with is_reminder 1, is written for the untaken vital before the
		// warning's OK is pressed.
		assertEquals("[-101|1]", BackgroundSteps.column("OTPC_Weight_v2.db", "SELECT WeightKg || '|' || is_reminder FROM tpm_Weight").toString());
		warning.findViewById(R.id.btn_logoutWarningOk).performClick();
		BackgroundSteps.idle(WARNING);
		assertNull(BackgroundSteps.nextOf(AuthenticationActivity.class));
	}
}
