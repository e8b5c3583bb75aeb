package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the session tests: signing in, the reminder, the menu, the network, stored rows. */
final class SessionSteps {
	/** Screens the app opened through these steps since the last clear. */
	static final List<Class<?>> opened = new ArrayList<>();

	/** The stand-in server as it starts: the care team's messages unread, Mary Walker not yet registered. */
	static void freshServer() throws Exception {
		Host.stopServer();
		Host.server();
	}

	/** Mary Walker, standard cluster: registered from the launcher (unless the stand-in knows her already) and signed in. */
	static Activity mary() throws Exception {
		return Host.signIn(Host.register("Mary", "Walker", "TX", 1956, 3, 14, "marywalker", "mary1956"), "marywalker", "mary1956");
	}

	/** A registered patient signing in from the launcher: terms and "already a member" on a first run, the PIN on a new device. */
	static Activity member(String username, String password) throws Exception {
		Activity screen = follow(Host.launch(), 2, Terms_ConditionsActivity.class, AuthenticationActivity.class);
		if (screen instanceof Terms_ConditionsActivity) {
			screen = tap(tap(screen, R.id.btn_accept, 2, RegistrationActivity.class), R.id.alreadyMember, 2, AuthenticationActivity.class);
		}
		return Host.signIn(screen, username, password);
	}

	/** Taps a view and follows the app until it waits, or until it opens a screen of a class named. */
	static Activity tap(Activity screen, int id, long maxSeconds, Class<?>... until) {
		screen.findViewById(id).performClick();
		return follow(screen, maxSeconds, until);
	}

	/** Picks an item of the screen's options menu (Titlewindow's Home, Start, ...). */
	static Activity menu(Activity screen, int id, long maxSeconds, Class<?>... until) {
		shadowOf(screen).clickMenuItem(id);
		return follow(screen, maxSeconds, until);
	}

	static Activity back(Activity screen, long maxSeconds) {
		screen.onBackPressed();
		return follow(screen, maxSeconds);
	}

	static Activity follow(Activity screen, long maxSeconds, Class<?>... until) {
		Activity next;
		while (!isAny(screen, until) && (next = Host.next(maxSeconds)) != null) {
			opened.add(next.getClass());
			screen = next;
		}
		Host.show(screen);
		return screen;
	}

	private static boolean isAny(Activity screen, Class<?>... classes) {
		for (Class<?> c : classes) {
			if (c.isInstance(screen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reminder: the patient taps the reminder notification (FinalMainActivity with Flow
	 * "true", as AlarmService builds it), then the reminder alarm it arms goes off.
	 */
	static Activity reminder(long maxSeconds, Class<?>... until) {
		Context app = RuntimeEnvironment.getApplication();
		Activity screen = follow(Host.start(new Intent(app, FinalMainActivity.class).putExtra("Flow", "true")), 2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				alarms.fireAlarm(alarm);
				break;
			}
		}
		return follow(screen, maxSeconds, until);
	}

	/** Network off (true) or back on (false). */
	static void offline(boolean off) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(off ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
		}
	}

	/** The first column of a query on one of the app's databases. */
	static List<String> rows(String database, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(database).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0));
			}
		} finally {
			db.close();
		}
		return rows;
	}

	static String pref(String file, String key) {
		return String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).getAll().get(key));
	}
}
