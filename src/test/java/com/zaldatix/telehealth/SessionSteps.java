package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the session tests: signing in, the reminder, the menu. */
final class SessionSteps {
	/** Screens the app opened through these steps since the last clear. */
	static final List<Class<?>> opened = new ArrayList<>();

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
		BackgroundSteps.fireAlarm(AlarmReceiver.class);
		return follow(screen, maxSeconds, until);
	}

	static String pref(String file, String key) {
		return String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).getAll().get(key));
	}
}
