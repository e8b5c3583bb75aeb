package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.Arrays;

/** The rules the session jobs rest on: the HFP care plan, the title bar's Home by cluster, a sync without a usable server. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

	@Before
	public void freshServer() throws Exception {
		AccountSteps.freshServer();
	}

	/**
	 * HFP reminders follow the care plan: out of the patient's slot (AM before 15:00, PM from
	 * then) no measurement is needed; in it the session runs, and a reminder after every vital is
	 * taken says so. Closing the popup goes home, or to the HFP home (whose Start begins a
	 * session) when the server turns the home tiles off. James Carter (PM) has the tiles on,
	 * Linda Perez (AM) off.
	 */
	@Test
	public void hfpReminderFollowsTheCarePlanSlotAndWhatWasTaken() throws Exception {
		Activity home = SessionSteps.member("jamescarter", "carter1949");
		assertEquals(Arrays.asList("Home", "Biometrics", "My Data", "Vacation", "Start"), Host.texts(home).subList(0, 5));
		assertEquals(NewHomeActivity.class, remind("PM").getClass());

		home = SessionSteps.member("lindaperez", "perez1951");
		assertTrue(Host.texts(home).contains("Start"));
		assertFalse(Host.texts(home).contains("Biometrics") || Host.texts(home).contains("My Data") || Host.texts(home).contains("Vacation"));
		Activity hfpHome = remind("AM");
		assertEquals(HFPHomeActivity.class, hfpHome.getClass());
		assertEquals(Welcome_Activity.class, SessionSteps.tap(hfpHome, R.id.btn_hfp_session, 2, Welcome_Activity.class).getClass());
	}

	/** The patient's reminder: out of the slot, "not needed"; in it, the weight session, then "already taken". Returns where closing the popup leads. */
	private Activity remind(String slot) {
		boolean due = slot.equals(LocalTime.now().getHour() >= 15 ? "PM" : "AM");
		if (due) {
			Activity weight = SessionSteps.reminder(15, WeightEntry.class);
			assertEquals(WeightEntry.class, weight.getClass());
			Host.type(weight, R.id.weightvalue, "170");
			Activity done = SessionSteps.tap(SessionSteps.tap(weight, R.id.btn_weightNext, 2), R.id.btnaccept, 15, NewHomeActivity.class);
			assertEquals(NewHomeActivity.class, done.getClass());
		}
		Activity popup = SessionSteps.reminder(3);
		assertEquals(Arrays.asList(due ? "You have already taken this measurement." : "No weight measurement is needed at this time."),
				Host.texts(popup));
		return SessionSteps.tap(popup, R.id.validationclose, 2);
	}

	/**
	 * Titlewindow's Home syncs through the cluster's own main screen (MainActivity for the
	 * standard cluster, HFPMainActivity for "1000001") and returns home; the sync acknowledges
	 * the messages read before leaving them, and only those.
	 */
	@Test
	public void homeMenuSyncsByClusterAndAcknowledgesWhatWasRead() throws Exception {
		Activity messages = SessionSteps.tap(SessionSteps.mary(), R.id.btn_start_session, 2, PopActivity.class);
		SessionSteps.opened.clear();
		Activity home = SessionSteps.menu(messages, R.id.menu_Home, 2);
		assertEquals(NewHomeActivity.class, home.getClass());
		assertEquals(Arrays.asList(MainActivity.class, NewHomeActivity.class), SessionSteps.opened);
		assertEquals(Arrays.asList("51"), BackgroundSteps.column("DroidDB_AdviceMessage.db", "select Id from Droid_AdviceMessage where Status=4"));
		assertEquals(Arrays.asList("52"), BackgroundSteps.column("DroidDB_AdviceMessage.db", "select Id from Droid_AdviceMessage where Status=0"));

		// Storage not allowed yet: the sync asks for it, and goes on home once the person answers.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity main = SessionSteps.menu(home, R.id.menu_Home, 2, MainActivity.class);
		Host.next(2);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(NewHomeActivity.class, SessionSteps.follow(main, 2).getClass());

		messages = SessionSteps.tap(SessionSteps.member("roberthill", "hill1948"), R.id.btn_start_session, 2, PopActivity.class);
		SessionSteps.opened.clear();
		assertEquals(NewHomeActivity.class, SessionSteps.menu(messages, R.id.menu_Home, 2).getClass());
		assertEquals(Arrays.asList(HFPMainActivity.class, NewHomeActivity.class), SessionSteps.opened);
		assertEquals(Arrays.asList("61"), BackgroundSteps.column("DroidDB_AdviceMessage.db", "select Id from Droid_AdviceMessage where Status=4"));
	}

	/**
	 * Without a network, Home routes from the plan stored at the last sync and My Data says the
	 * connection is missing; when the server no longer knows the session, the sync logs out.
	 */
	@Test
	public void syncWithoutAUsableServerStaysOrLogsOut() throws Exception {
		Activity home = SessionSteps.mary();
		MyDataSteps.network(false);
		SessionSteps.opened.clear();
		home = SessionSteps.menu(home, R.id.menu_Home, 2);
		assertEquals(Arrays.asList(MainActivity.class, NewHomeActivity.class), SessionSteps.opened);
		SessionSteps.tap(home, R.id.layout_myData, 1);
		assertEquals("No internet connection. Please try again.", ShadowToast.getTextOfLatestToast());

		MyDataSteps.network(true);
		AccountSteps.freshServer();
		Activity login = SessionSteps.menu(home, R.id.menu_Home, 2);
		assertEquals(AuthenticationActivity.class, login.getClass());
		assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
	}
}
