/*
 * Drives a signed-in patient through work the app does in the background and checks what it leaves
 * in the app's SQLite databases, its shared preferences and the uploads the server records for
 * patient 1002. Each test begins with BackgroundSteps.robert or signIn, which starts the server
 * through Host and signs in, then triggers something: it starts a service, throws on a thread,
 * writes a log file or taps the menu. It then polls with until, which idles the main looper and
 * sleeps 50 ms for up to 400 rounds, because the outcomes appear only while the app runs. column
 * gives an empty list until a database and its table exist, so counts start at zero.
 */
package com.zaldatix.telehealth;

import static com.zaldatix.telehealth.BackgroundSteps.column;
import static com.zaldatix.telehealth.BackgroundSteps.stored;
import static com.zaldatix.telehealth.BackgroundSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.zaldatix.telehealth.service.ScheduleService;
import com.zaldatix.telehealth.util.CommonUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

/** J44 to J49: the schedule service, the server clock, crash and log uploads, usage tracking, language. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Joins each row's fields into one space-separated string, because column reads only the first
	 * column and the test compares whole rows; ordering by measureTypeId fixes the list order for
	 * the toString comparison.
	 */
	static final String SCHEDULE = "SELECT scheduleId || ' ' || scheduleTime || ' ' || measureTypeId || ' ' || status FROM scheduleDetails ORDER BY measureTypeId";

	@Test
	public void theScheduleServiceStoresTodaysScheduleAsPending() throws Exception {
		BackgroundSteps.robert();
		// The schedule database or its table does not exist yet, or holds no rows.
		assertEquals(0, column("SierraSchedule_1.db", SCHEDULE).size());
		Host.startService(new Intent(BackgroundSteps.app(), ScheduleService.class));
		// Waits for all six rows, not just the first, so the comparison below sees the complete
		// list.
		assertTrue(until(() -> column("SierraSchedule_1.db", SCHEDULE).size() == 6));
		// Each row reads scheduleId, time, measure type and status; every status is 0 and measure
		// type 5 is absent.
		assertEquals("[21 09:00 1 0, 21 09:00 2 0, 21 09:00 3 0, 21 09:00 4 0, 21 09:00 6 0, 21 09:00 7 0]",
				column("SierraSchedule_1.db", SCHEDULE).toString());
	}

	@Test
	public void theLoginKeepsTheServersClockAndThePatientsTimeZone() throws Exception {
		Activity home = BackgroundSteps.robert();
		// The login stores the server's clock as text under the key timezone; the empty default
		// would make the parse below throw.
		String server = home.getSharedPreferences("TimePrefSc", 0).getString("timezone", "");
		LocalDateTime time = LocalDateTime.parse(server, DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"));
		// Passes when the stored clock is within two minutes of the test's own clock in either
		// direction, e.g. 09:00:00 stored against 09:01:30 now is 90 s; on failure the message
		// shows the stored text.
		assertTrue(server, Duration.between(time, LocalDateTime.now()).abs().getSeconds() < 120);
		// The default 0 differs from the expected 2, so a missing id fails the check.
		assertEquals(2, home.getSharedPreferences(CommonUtilities.CLUSTER_SP, 0).getInt("time_zone_id", 0));
	}

	@Test
	public void aCrashIsUploadedAndTheAppReopensAtTheLogin() throws Exception {
		BackgroundSteps.robert();
		// The nanoTime suffix makes the message unique, so the searches below find this crash and
		// not an older row for the same patient.
		String message = "crash " + System.nanoTime();
		// The exception is thrown on a fresh thread so it goes uncaught there and reaches the
		// uncaught-exception handling the app has set, while the test thread carries on.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		thread.start();
		// join returns only after the thread, and with it the handler it ran, has finished.
		thread.join();
		assertTrue(until(() -> stored("mob_add_crashlog", "1002").stream().anyMatch(r -> r.get("crash_details").contains(message))));
		Map<String, String> crash = stored("mob_add_crashlog", "1002").stream().filter(r -> r.get("crash_details").contains(message)).findFirst().get();
		// The details begin with the exception's toString, followed by a tilde before whatever the
		// app appends.
		assertTrue(crash.get("crash_details").startsWith("java.lang.IllegalStateException: " + message + "~"));
		assertEquals(Build.MODEL, crash.get("device_type"));
		assertEquals(BackgroundSteps.app().getString(R.string.version), crash.get("application_version"));
		// After the upload the local crash table is emptied; column also reports empty while the
		// database is missing.
		assertTrue(until(() -> column("CrashLog.db", "SELECT Crash_details FROM tpm_CrashLog").isEmpty()));
		// Within a second of the crash the next screen opened is the login screen.
		assertEquals(AuthenticationActivity.class, Host.next(1).getClass());
	}

	@Test
	public void theCapturedLogIsUploadedAtTheHomeLoadAndCleared() throws Exception {
		// The file is named after patient id 1002 and written before sign-in, so the home load
		// finds it.
		File log = new File(Environment.getExternalStorageDirectory(), "versions/1002.txt");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "12-17 09:00:00.000 I/Login(123): start\n12-17 09:00:01.000 I/Login(123): done\n".getBytes(StandardCharsets.UTF_8));
		BackgroundSteps.robert();
		assertTrue(until(() -> stored("mob_patient_log", "1002").stream().anyMatch(r -> r.get("body").contains("I/Login(123): start"))));
		// Each line of the file becomes one activity element inside logmain, in file order, with
		// the trailing newline dropped.
		assertTrue(stored("mob_patient_log", "1002").stream().anyMatch(r -> r.get("body").equals(
				"<logmain><activity>12-17 09:00:00.000 I/Login(123): start</activity><activity>12-17 09:00:01.000 I/Login(123): done</activity></logmain>")));
		// Length 0 shows the file was cleared after the upload.
		assertEquals(0, log.length());
	}

	@Test
	public void usageIsUploadedOnceThePatientsCountOfRowsIsReached() throws Exception {
		Activity home = BackgroundSteps.robert();
		// Nine rounds of opening the options menu and closing the dialog it shows; together with
		// the terms row logged at sign-in this gives ten tracked rows.
		for (int i = 0; i < 9; i++) {
			shadowOf(home).clickMenuItem(R.id.menu_options);
			Host.next(0).findViewById(R.id.versionclose).performClick();
		}
		assertTrue(until(() -> stored("mob_patient_log", "1002").stream().anyMatch(r -> r.get("body").contains("Click on options button"))));
		String body = stored("mob_patient_log", "1002").stream().filter(r -> r.get("body").contains("Click on options button")).findFirst().get().get("body");
		// split gives one more piece than there are tags, so 11 pieces mean 10 activity elements.
		assertEquals(10, body.split("<activity>").length - 1);
		assertTrue(body.contains("|Terms and Conditions Page|Click on Accept button|"));
		// The pipes are escaped because split takes a regex; 10 pieces mean 9 logged clicks.
		assertEquals(9, body.split("\\|Application Menu\\|Click on options button\\|").length - 1);
		// Once uploaded, the tracker table is emptied.
		assertTrue(until(() -> column("Mydata_Tracker_v2.db", "SELECT Page FROM Droid_MydataTrackerDetails").isEmpty()));
	}

	@Test
	public void aSpanishSpeakingPatientSeesTheAppInSpanish() throws Exception {
		Activity home = BackgroundSteps.signIn("luisgarcia", "garcia1950");
		// The start-session button leads within two seconds to the welcome screen, and its texts
		// must be in Spanish.
		Activity welcome = Host.tap(home, R.id.btn_start_session, 2);
		assertEquals(Welcome_Activity.class, welcome.getClass());
		assertTrue(Host.texts(welcome).containsAll(Arrays.asList("Hola Luis.", "Es hora de tomar su peso.")));
	}
}
