package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;

import com.zaldatix.telehealth.util.CommonUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** AlarmService's reminders (Robert's is at 09:00 AM for 30 minutes), the reminder alarms and their receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	@After
	public void realClock() {
		BackgroundSteps.realClock();
	}

	@Test
	public void aReminderDueOnTheHomeScreenOpensTheReminderSession() throws Exception {
		BackgroundSteps.robert();
		assertTrue(BackgroundSteps.minute(9, 0, 3, BackgroundSteps::opened));
		Activity screen = Host.follow(Host.next(1), 2);
		assertEquals(FinalMainActivity.class, screen.getClass());
		BackgroundSteps.fireAlarm(AlarmReceiver.class);
		screen = Host.follow(Host.next(1), 2);
		assertTrue(screen.toString(), screen instanceof PopActivity || screen instanceof Welcome_Activity);
		assertEquals(1, screen.getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).getInt("is_reminder_flow", 0));
	}

	@Test
	public void aReminderIsSkippedInAnotherScreenAndNotifiedAwayFromTheAppUntilItsTimeRunsOut() throws Exception {
		Activity home = BackgroundSteps.robert();
		int before = skips().size();
		// In another screen of the app the reminder is skipped at once and nothing opens.
		Host.tap(home, R.id.layout_vacation, 2);
		assertTrue(BackgroundSteps.minute(9, 0, 3, () -> skips().size() > before));
		assertNull(Host.next(0));
		// Away from the app it is notified instead.
		Host.setTop(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
		assertTrue(BackgroundSteps.minute(9, 0, 30, () -> BackgroundSteps.reminderNotification() != null));
		Notification notification = BackgroundSteps.reminderNotification();
		assertEquals("It is time to take your readings.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// When its 30 minutes run out unanswered, it is withdrawn and recorded as skipped.
		String notified = home.getSharedPreferences("REMINDER_PREF", 0).getString("sectiondate", "");
		assertTrue(BackgroundSteps.minute(9, 30, 3, () -> skips().stream().anyMatch(s -> notified.equals(s.get("reminder_time")))));
		assertNull(BackgroundSteps.reminderNotification());
	}

	@Test
	public void theAlarmReceiversHandOnTheReminderSessionAndEndItAtTheLastRegularAlarm() throws Exception {
		BackgroundSteps.robert();
		assertTrue(BackgroundSteps.minute(9, 0, 3, BackgroundSteps::opened));
		Host.follow(Host.next(1), 2);
		BackgroundSteps.fireAlarm(AlarmReceiver.class);
		Activity call = Host.next(1);
		assertEquals(CallActivity.class, call.getClass());
		Activity session = Host.follow(call, 2);
		// Once the session is open, the re-armed reminder alarm opens nothing more.
		BackgroundSteps.fireAlarm(AlarmReceiver.class);
		assertNull(Host.next(0));
		// The regular alarm set at the session's start reopens the screen the patient is on, five times...
		for (int i = 0; i < 5; i++) {
			BackgroundSteps.fireAlarm(Regular_AlarmReceiver.class);
			assertEquals(session.getClass(), Host.next(0).getClass());
		}
		// ...then ends the session: the untaken vitals are recorded as skipped and the patient is home.
		BackgroundSteps.fireAlarm(Regular_AlarmReceiver.class);
		Activity landing = Host.next(0);
		assertEquals(Reminder_Landing_Activity.class, landing.getClass());
		assertEquals(NewHomeActivity.class, Host.follow(landing, 2).getClass());
		assertEquals(0, landing.getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).getInt("is_reminder_flow", 0));
		assertEquals("[-101|1]", BackgroundSteps.column("OTPC_Weight_v2.db", "SELECT WeightKg || '|' || is_reminder FROM tpm_Weight").toString());
	}

	private static List<Map<String, String>> skips() {
		return BackgroundSteps.stored("mob_add_skipped_reminder", "1002");
	}
}
