package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.zaldatix.telehealth.service.AlarmService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Shared steps of the background-job tests: a signed-in patient, the phone's clock, the system's starts. */
public class BackgroundSteps {
	static final TimeZone ZONE = TimeZone.getDefault();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Robert Hill (HFP, registered) from the launcher to his home screen. */
	static Activity robert() throws Exception {
		return signIn("roberthill", "hill1948");
	}

	/** A registered patient from the launcher, through the terms, to the screen after sign-in. */
	static Activity signIn(String username, String password) throws Exception {
		ShadowLog.setTimeSupplier(() -> String.valueOf(System.currentTimeMillis()));
		Host.server();
		return Host.signIn(AccountSteps.login(), username, password);
	}

	/** Sets the phone's clock (by its time zone) so that it now reads hour:minute:second. */
	static void clock(int hour, int minute, int second) {
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		long offset = Math.floorMod(((hour * 60L + minute) * 60 + second) * 1000 - now % day, day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Phone"));
	}

	static void realClock() {
		TimeZone.setDefault(ZONE);
	}

	/**
	 * The phone's clock reaches hour:minute:second and the system restarts the sticky AlarmService, whose
	 * minute check runs at once; the app runs until the outcome shows, then the minute passes. It
	 * first waits while the check of an AlarmService already running (each logs one a minute) is due.
	 */
	static boolean minute(int hour, int minute, int second, BooleanSupplier outcome) {
		while (ShadowLog.getLogsForTag("Alarm Service").stream().anyMatch(l -> l.msg.startsWith("------->")
				&& Math.abs(System.currentTimeMillis() - Long.parseLong(l.timeString) - 56000) < 7000)) {
			Host.sleep(200);
		}
		clock(hour, minute, second);
		Host.startService(new Intent(app(), AlarmService.class));
		boolean seen = until(outcome);
		clock(4, 44, 0);
		return seen;
	}

	static boolean opened() {
		return shadowOf(app()).peekNextStartedActivity() != null;
	}

	/** The reminder notification AlarmService posts (channel my_channel_01), or null. */
	static Notification reminderNotification() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if ("my_channel_01".equals(n.getChannelId())) {
				return n;
			}
		}
		return null;
	}

	/** Follows the screens the app opens until one of the given class opens; null if none does. */
	static Activity nextOf(Class<? extends Activity> cls) {
		Activity screen;
		while ((screen = Host.next(1)) != null && !cls.isInstance(screen)) {
		}
		return screen;
	}

	/** What the stand-in server keeps of one endpoint's uploads for one patient. */
	static List<Map<String, String>> stored(String endpoint, String patientId) {
		try {
			List<Map<String, String>> rows = Host.server().stored(endpoint);
			rows.removeIf(r -> !patientId.equals(r.get("patient_id")));
			return rows;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Values of one column of the rows an app database table holds (none while the app has not made it). */
	static List<String> column(String db, String sql) {
		List<String> values = new ArrayList<>();
		if (!app().getDatabasePath(db).exists()) {
			return values;
		}
		try (Cursor c = app().openOrCreateDatabase(db, 0, null).rawQuery(sql, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		} catch (SQLiteException noTableYet) {
			values.clear();
		}
		return values;
	}

	/** The alarm the app set for a receiver goes off: the system delivers its broadcast. */
	static void fireAlarm(Class<?> receiver) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				alarms.fireAlarm(alarm);
				return;
			}
		}
		throw new AssertionError("no alarm set for " + receiver.getSimpleName());
	}

	/** Lets the app run until the condition holds (or 20 s pass); true when it holds. */
	static boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Host.sleep(50);
		}
		return false;
	}

	/** Lets the main thread's clock run on. */
	static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}
}
