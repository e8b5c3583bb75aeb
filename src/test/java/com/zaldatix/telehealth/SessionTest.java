package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** The session jobs after a login, each from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Before
	public void freshServer() throws Exception {
		AccountSteps.freshServer();
	}

	/** The start screen hands over to the home flow and starts the 14-minute session clock. */
	@Test
	public void signInStartsTheSessionClockAndOpensHome() throws Exception {
		Activity home = SessionSteps.member("roberthill", "hill1948");
		assertEquals(NewHomeActivity.class, home.getClass());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(13));
		assertNull(Host.next(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(LogoutWarningPopup.class, Host.next(1).getClass());
	}

	/** The standard cluster's sync stores the patient's plan from the server, then opens home. */
	@Test
	public void standardSyncStoresThePlanAndOpensHome() throws Exception {
		Activity home = SessionSteps.mary();
		assertEquals(NewHomeActivity.class, home.getClass());
		assertEquals(Arrays.asList("501", "502", "503", "504", "505", "506"), BackgroundSteps.column("_Sensor.db", "select Sensor_id from Droid_SensorDetails"));
		assertEquals(5, BackgroundSteps.column("Mydata_Sensor.db", "select * from Droid_MydataSensorDetails").size());
		assertEquals(Arrays.asList("Question Set 1"), BackgroundSteps.column("OTPC_Questions_v2.db", "select Question_Name from Droid_DMP_Name"));
		assertEquals(Arrays.asList("51", "52"), BackgroundSteps.column("DroidDB_AdviceMessage.db", "select Id from Droid_AdviceMessage where Status=0"));
		assertTrue(BackgroundSteps.column("SierraSchedule_1.db", "select measureTypeId from scheduleDetails where scheduleId='11'").containsAll(
				Arrays.asList("7", "3", "2", "1", "6", "4")));
		assertEquals("Mary", SessionSteps.pref("user_details", "patient_name"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "versions/HFP/Images/ACME01.png").length() > 0);
	}

	/**
	 * The HFP cluster's sync stores the care-plan slot and the server's last-reading dates,
	 * downloads no schedules, then opens home.
	 */
	@Test
	public void hfpSyncStoresTheCarePlanAndOpensHome() throws Exception {
		Activity home = SessionSteps.member("roberthill", "hill1948");
		assertEquals(NewHomeActivity.class, home.getClass());
		assertEquals(Arrays.asList("AM/PM"), BackgroundSteps.column("HFP_login_merge1.db", "select type from HFP_PatientDetails"));
		assertEquals(Arrays.asList("511", "512", "513", "514", "515", "516"), BackgroundSteps.column("_Sensor.db", "select Sensor_id from Droid_SensorDetails"));
		assertEquals(Arrays.asList("61"), BackgroundSteps.column("DroidDB_AdviceMessage.db", "select Id from Droid_AdviceMessage where Status=0"));
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("SierraSchedule_1.db").exists());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("last_upload_status", 0).contains("weight_lastReading"));
		assertEquals("AP", SessionSteps.pref("user_timeslot_type", "timeslot"));
	}

	/** Home shows the tiles the server enables; Biometrics lists the patient's vitals and Back returns home. */
	@Test
	public void homeOpensBiometricsWithThePatientsVitals() throws Exception {
		Activity home = SessionSteps.member("roberthill", "hill1948");
		assertTrue(Host.texts(home).containsAll(Arrays.asList("Biometrics", "My Data", "Vacation", "Start")));
		Activity vitals = SessionSteps.tap(home, R.id.layout_biometrics, 2);
		assertEquals(Home.class, vitals.getClass());
		assertEquals(Arrays.asList("Weight", "Pulse Oximeter", "Glucose", "Blood Pressure", "Questions", "Temperature"),
				Host.texts(vitals).subList(0, 6));
		assertEquals(NewHomeActivity.class, SessionSteps.back(vitals, 2).getClass());
	}

	/**
	 * Start shows the care team's unread messages one by one, acknowledges them to the
	 * server, then welcomes the patient and goes on into the session.
	 */
	@Test
	public void startShowsTheMessagesThenWelcomes() throws Exception {
		Activity home = SessionSteps.mary();
		Activity messages = SessionSteps.tap(home, R.id.btn_start_session, 2, PopActivity.class);
		assertEquals(PopActivity.class, messages.getClass());
		assertTrue(Host.texts(messages).contains("Welcome to the program. Please take your readings every morning."));
		assertTrue(Host.texts(SessionSteps.tap(messages, R.id.exit, 1)).contains("Remember to drink enough water today."));
		Activity welcome = SessionSteps.tap(messages, R.id.exit, 2, Welcome_Activity.class);
		assertEquals(Welcome_Activity.class, welcome.getClass());
		assertTrue(Host.texts(welcome).contains("Hello Mary."));
		assertEquals(ScheduleRedirect.class, SessionSteps.follow(welcome, 15, ScheduleRedirect.class).getClass());
		assertEquals(Arrays.asList("51", "52"), BackgroundSteps.column("DroidDB_AdviceMessage.db", "select Id from Droid_AdviceMessage where Status=4"));
	}
}
