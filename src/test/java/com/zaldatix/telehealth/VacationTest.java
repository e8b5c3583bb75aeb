/*
 * Checks the vacation (temporary absence) screen opened from home. Dates are chosen with
 * MyDataSteps.pickDate by days from today; Submit sends mode 1 with both dates, the reopened
 * screen shows them with Edit and Cancel, and a confirmed Cancel sends mode 2 and clears them. An
 * absence submitted offline reaches the server when the screen opens online. The last test covers
 * the date limits: the start no earlier than tomorrow and the end within 30 days after the start.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** A temporary absence picked, sent, shown, cancelled, and one queued offline. */
@RunWith(RobolectricTestRunner.class)
public class VacationTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both give false.
	 */
	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** What the stand-in server last got for the patient's absence. */
	private static Map<String, String> lastSent() throws Exception {
		List<Map<String, String>> sent = Host.server().stored("mob_temporary_absence");
		// The newest entry the server stored; an empty record makes get throw
		// IndexOutOfBoundsException.
		return sent.get(sent.size() - 1);
	}

	/** The date daysFromToday days from today as the app sends it (MM/dd/yyyy). */
	private static String sent(int daysFromToday) {
		// Turns each '-' of the displayed date into '/', matching the form the server receives.
		return MyDataSteps.shown(daysFromToday).replace('-', '/');
	}

	/** Cancel Vacation, confirmed. */
	private static void cancel(Activity screen) {
		screen.findViewById(R.id.btn_vacationCancel).performClick();
		// Lets the confirmation dialog appear before its Yes button is looked up; the second wait
		// lets the cancel request finish.
		Host.next(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_vacationYes).performClick();
		Host.next(2);
	}

	@Test
	public void aVacationIsSentShownAndCancelled() throws Exception {
		Activity home = MyDataSteps.home();
		Activity screen = Host.tap(home, R.id.layout_vacation, 3);
		assertEquals(VacationActivity.class, screen.getClass());
		// Edit stays hidden until an absence exists.
		assertFalse(shown(screen, R.id.btn_vacationEdit));
		MyDataSteps.pickDate(screen, R.id.btn_fromDate, 3);
		MyDataSteps.pickDate(screen, R.id.btn_toDate, 10);
		Host.tap(screen, R.id.btn_vacationSubmit, 3);
		assertTrue(screen.isFinishing());
		assertEquals("1", lastSent().get("mode"));
		assertEquals(sent(3), lastSent().get("temporary_absence_start_date"));
		assertEquals(sent(10), lastSent().get("temporary_absence_end_date"));

		screen = Host.tap(home, R.id.layout_vacation, 3);
		assertEquals(MyDataSteps.shown(3), text(screen, R.id.txt_fromDate));
		assertEquals(MyDataSteps.shown(10), text(screen, R.id.txt_toDate));
		assertTrue(shown(screen, R.id.btn_vacationEdit) && shown(screen, R.id.btn_vacationCancel));
		// Once sent, the start date can no longer be picked.
		assertFalse(screen.findViewById(R.id.btn_fromDate).isEnabled());

		cancel(screen);
		assertEquals("2", lastSent().get("mode"));
		assertEquals("", text(screen, R.id.txt_fromDate));
		assertFalse(shown(screen, R.id.btn_vacationEdit));
	}

	@Test
	public void aVacationSubmittedOfflineIsSentWhenTheScreenOpensOnline() throws Exception {
		Activity home = MyDataSteps.home();
		int before = Host.server().stored("mob_temporary_absence").size();
		MyDataSteps.network(false);
		Activity screen = Host.tap(home, R.id.layout_vacation, 3);
		MyDataSteps.pickDate(screen, R.id.btn_fromDate, 2);
		MyDataSteps.pickDate(screen, R.id.btn_toDate, 5);
		Host.tap(screen, R.id.btn_vacationSubmit, 3);
		assertTrue(screen.isFinishing());
		// The server's count is unchanged, so nothing was sent while offline.
		assertEquals(before, Host.server().stored("mob_temporary_absence").size());

		MyDataSteps.network(true);
		// Reopening the screen online is all it takes for the queued absence to be sent.
		screen = Host.tap(home, R.id.layout_vacation, 3);
		assertEquals("1", lastSent().get("mode"));
		assertEquals(sent(2), lastSent().get("temporary_absence_start_date"));
		assertEquals(sent(5), lastSent().get("temporary_absence_end_date"));
		assertEquals(MyDataSteps.shown(2), text(screen, R.id.txt_fromDate));
		assertTrue(shown(screen, R.id.btn_vacationEdit));
		cancel(screen);
	}

	@Test
	public void theStartIsFromTomorrowAndTheEndWithinThirtyDaysOfIt() throws Exception {
		Activity screen = Host.tap(MyDataSteps.home(), R.id.layout_vacation, 3);
		assertFalse(screen.findViewById(R.id.btn_toDate).isEnabled());
		// A start of yesterday (-1) is moved up to tomorrow, day 1.
		MyDataSteps.pickDate(screen, R.id.btn_fromDate, -1);
		assertEquals(MyDataSteps.shown(1), text(screen, R.id.txt_fromDate));
		// An end 45 days out is cut to day 31, 30 days after the day-1 start.
		MyDataSteps.pickDate(screen, R.id.btn_toDate, 45);
		assertEquals(MyDataSteps.shown(31), text(screen, R.id.txt_toDate));
		assertTrue(shown(screen, R.id.btn_vacationSubmit));

		// A later start that still holds the end within 30 days keeps it.
		MyDataSteps.pickDate(screen, R.id.btn_fromDate, 2);
		// Start 2 and end 31 are 29 days apart, so the end stays.
		assertEquals(MyDataSteps.shown(31), text(screen, R.id.txt_toDate));
		// An end 31 days after the start, or before it, is cleared and Submit hidden.
		MyDataSteps.pickDate(screen, R.id.btn_fromDate, 5);
		MyDataSteps.pickDate(screen, R.id.btn_toDate, 35);
		// Start 5 with end 35 is exactly 30 days; moving the start to 4 makes 31, which clears the
		// end.
		MyDataSteps.pickDate(screen, R.id.btn_fromDate, 4);
		assertEquals("", text(screen, R.id.txt_toDate));
		assertFalse(shown(screen, R.id.btn_vacationSubmit));
		MyDataSteps.pickDate(screen, R.id.btn_toDate, 20);
		// A start of 21 after an end of 20 clears the end as well.
		MyDataSteps.pickDate(screen, R.id.btn_fromDate, 21);
		assertEquals("", text(screen, R.id.txt_toDate));
		assertFalse(shown(screen, R.id.btn_vacationSubmit));
	}
}
