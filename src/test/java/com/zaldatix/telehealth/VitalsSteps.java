package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Mary Walker's guided session as she goes through it: what she types on each entry screen, the
 * review screens' buttons, the questions, and what the stand-in server got from this session.
 */
public class VitalsSteps {
	/** Each vital's entry screen: its fields, then its Next button. */
	static final Map<Class<?>, int[]> ENTRY = new HashMap<Class<?>, int[]>();
	/** Each vital's review screen: Accept, then Retake. */
	static final Map<Class<?>, int[]> REVIEW = new HashMap<Class<?>, int[]>();
	/** The review screen each entry screen leads to. */
	static final Map<Class<?>, Class<?>> REVIEW_OF = new HashMap<Class<?>, Class<?>>();
	/** What Mary types on each entry screen (blood pressure as systolic/diastolic/pulse). */
	static final Map<Class<?>, String> GOOD = new HashMap<Class<?>, String>();
	static final String[] ENDPOINTS = { "mob_add_tpm_body_weight", "mob_add_tpm_blood_pressure", "mob_add_tpm_blood_oxygen",
			"mob_add_tpm_blood_glucose", "mob_add_tpm_body_temperature", "mob_add_tpm_interview_result_branchable" };

	static {
		vital(WeightEntry.class, ShowWightActivity.class, "165", new int[] { R.id.weightvalue, R.id.btn_weightNext },
				R.id.btnaccept, R.id.btnwtretake);
		vital(PressureEntry.class, ShowPressureActivity.class, "120/80/70",
				new int[] { R.id.edtsys, R.id.edtdia, R.id.edtpulse, R.id.btn_bloodPressureNext }, R.id.btnacceptpulse, R.id.btnwtretake);
		vital(PulseEntry.class, ShowPulseActivity.class, "97", new int[] { R.id.oxygenvalue, R.id.btn_pulseNext },
				R.id.btnaccept, R.id.btnwtretake);
		vital(GlucoseEntry.class, ShowGlucoseActivity.class, "110", new int[] { R.id.glucosevalue, R.id.btn_bloodGlucoseNext },
				R.id.btnacceptglu, R.id.btnwtretakeglu);
		vital(TemperatureEntry.class, ShowTemperatureActivity.class, "98.6", new int[] { R.id.tempvalue, R.id.btn_temperatureNext },
				R.id.btnacceptTemp, R.id.btnwtretaketemp);
	}

	private static void vital(Class<?> entry, Class<?> review, String good, int[] ids, int accept, int retake) {
		ENTRY.put(entry, ids);
		REVIEW.put(review, new int[] { accept, retake });
		REVIEW_OF.put(entry, review);
		GOOD.put(entry, good);
	}

	/** The texts of every screen Mary has seen. */
	final List<String> seen = new ArrayList<String>();
	/** How many uploads the server had before this session, per endpoint. */
	private final Map<String, Integer> before = new HashMap<String, Integer>();

	VitalsSteps() throws Exception {
		for (String endpoint : ENDPOINTS) {
			before.put(endpoint, Host.server().stored(endpoint).size());
		}
	}

	/** Mary registers (once per server), signs in on this phone and taps Start on her home screen. */
	Activity start() throws Exception {
		Activity screen = Host.register("Mary", "Walker", "TX", 1956, 3, 14, "marywalker", "mary1956");
		return start(Host.signIn(screen, "marywalker", "mary1956"));
	}

	/** Start on the home screen, then OK on each advice message. */
	Activity start(Activity home) {
		Activity screen = Host.tap(home, R.id.btn_start_session, 0);
		while (screen instanceof PopActivity) {
			screen = Host.tap(screen, R.id.exit, 0);
		}
		return screen;
	}

	/** Types a value into an entry screen (blood pressure as "sys/dia/pulse") and taps Next. */
	Activity enter(Activity screen, String value) {
		int[] ids = ENTRY.get(screen.getClass());
		String[] values = value.split("/");
		for (int i = 0; i < values.length; i++) {
			Host.type(screen, ids[i], values[i]);
		}
		return Host.tap(screen, ids[ids.length - 1], 0);
	}

	/** What Mary does on a screen of her session; returns the screen she gets to. */
	Activity step(Activity screen) {
		List<String> texts = Host.texts(screen);
		seen.addAll(texts);
		Class<?> kind = screen.getClass();
		if (ENTRY.containsKey(kind)) {
			return enter(screen, GOOD.get(kind));
		} else if (REVIEW.containsKey(kind)) {
			return Host.tap(screen, REVIEW.get(kind)[0], 0);
		} else if (screen instanceof QuestionView) {
			return tapText(screen, texts.contains("Not well") ? "Not well" : texts.contains("No") ? "No" : "OK");
		} else if (screen instanceof QuestionAnswerReviewActivity) {
			return Host.tap(screen, R.id.btn_qaReviewSubmit, 0);
		} else if (screen instanceof ScheduleThanksActivity) {
			return Host.tap(screen, R.id.btn_nextSchedule, 0);
		} else if (screen instanceof NewHomeActivity) {
			return start(screen);
		}
		return waitFor(screen, 0);
	}

	/** Mary waits on a screen: the app's clock runs on by some seconds, then until it opens the next screen. */
	Activity waitFor(Activity screen, long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Activity next = Host.next(20);
		if (next == null) {
			throw new AssertionError("stays on " + screen.getClass().getSimpleName() + " " + Host.texts(screen));
		}
		return Host.follow(next, 0);
	}

	/** Taps the button that shows a text (the questions' answers are made at run time). */
	Activity tapText(Activity screen, String text) {
		View view = find(screen.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " on " + screen.getClass().getSimpleName() + " " + Host.texts(screen));
		}
		view.performClick();
		Activity next = Host.next(0);
		return next == null ? screen : Host.follow(next, 0);
	}

	/** The screen below comes back when the dialog-style screen over it closes. */
	Activity back(Activity below) {
		Host.setTop(below.getComponentName());
		new Instrumentation().callActivityOnResume(below);
		shadowOf(Looper.getMainLooper()).idle();
		return below;
	}

	/** One field of each upload the server got from this session, once the app's background work so far has run. */
	List<String> uploaded(String endpoint, String field) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		List<String> values = new ArrayList<String>();
		List<Map<String, String>> rows = Host.server().stored(endpoint);
		for (Map<String, String> row : rows.subList(before.get(endpoint), rows.size())) {
			values.add(row.get(field));
		}
		return values;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
