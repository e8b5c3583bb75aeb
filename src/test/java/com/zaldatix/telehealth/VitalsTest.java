/*
 * Drives Mary's guided session through Robolectric activities with VitalsSteps, covering the full
 * session with its uploads, refused out-of-range entries, Retake and the review timeout, and
 * question branching with an edited answer. Each test creates its VitalsSteps before starting,
 * because the constructor records each endpoint's upload count and uploaded() returns only rows
 * added after that. The session loops stop after 80 steps, or 40 for the questions, so a session
 * that never ends fails instead of hanging.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mary Walker's guided session: the questions, each vital by hand, its review and upload, the thanks. */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {
	/**
	 * Screen texts the session must have shown before the first test stops: each vital's review
	 * sentence, built from VitalsSteps.GOOD (165, 120/80/70, 97, 110, 98.6), and the two
	 * questions.
	 */
	static final List<String> REVIEWED = Arrays.asList("Your weight is 165.0 pounds.",
			"Your blood pressure is 120 over 80 with a pulse rate of 70 beats per minute.", "Your blood oxygen level is 97 percent.",
			"Your Blood glucose level are at 110 milligrams per deciliter.", "Your temperature is 98.6 degrees Fahrenheit.",
			"How are you feeling today?", "Are you more short of breath than usual?");

	/** The guided session end to end; its routing takes the schedule or, outside it, the sensors' play order. */
	@Test
	public void aGuidedSessionUploadsTheAnswersAndEachVitalEnteredByHand() throws Exception {
		VitalsSteps mary = new VitalsSteps();
		Activity screen = mary.start();
		// Reaching ThanksActivity is not enough on its own: if a text is still unseen, step()
		// waits on the thanks screen, starts again from home, and keeps going until the 80-step
		// limit fails.
		for (int i = 0; !(screen instanceof ThanksActivity && mary.seen.containsAll(REVIEWED)); i++) {
			assertTrue("session ends", i < 80);
			// Pre_Meal is tapped before step() types the glucose value, and the upload's
			// prompt_flag is then expected to contain "1".
			if (screen instanceof GlucoseEntry) {
				screen.findViewById(R.id.Pre_Meal).performClick();
			}
			// By the time the second question shows, the first question's "Good" answer must be
			// gone from the screen.
			if (screen instanceof QuestionView && Host.texts(screen).contains("Are you more short of breath than usual?")) {
				assertFalse("the first question's three answers are gone", Host.texts(screen).contains("Good"));
			}
			// On a question, step() taps "Not well" when it is offered, otherwise "No", otherwise
			// "OK".
			screen = mary.step(screen);
		}
		assertTrue(Host.texts(screen).contains("Thank you Mary."));
		// The thanks screen opens home without a tap; waitFor with 0 seconds only lets it run
		// until home opens.
		assertEquals(NewHomeActivity.class, mary.waitFor(screen, 0).getClass());
		assertTrue(mary.uploaded("mob_add_tpm_body_weight", "kilogram").contains("165.0"));
		assertTrue(mary.uploaded("mob_add_tpm_blood_pressure", "systolic").contains("120"));
		assertTrue(mary.uploaded("mob_add_tpm_blood_pressure", "diastolic").contains("80"));
		assertTrue(mary.uploaded("mob_add_tpm_blood_pressure", "pulse").contains("70"));
		assertTrue(mary.uploaded("mob_add_tpm_blood_oxygen", "blood_oxygen").contains("97"));
		assertTrue(mary.uploaded("mob_add_tpm_blood_glucose", "milligram").contains("110"));
		assertTrue(mary.uploaded("mob_add_tpm_blood_glucose", "prompt_flag").contains("1"));
		assertTrue(mary.uploaded("mob_add_tpm_body_temperature", "fahrenheit").contains("98.6"));
		// The first five endpoints are the vitals; the interview endpoint has no input_mode and is
		// left out.
		for (String endpoint : Arrays.asList(VitalsSteps.ENDPOINTS).subList(0, 5)) {
			assertFalse(mary.uploaded(endpoint, "input_mode").contains("0"));
		}
		List<String> answers = mary.uploaded("mob_add_tpm_interview_result_branchable", "body");
		// "Not well" and then "No" give exactly two interview uploads, with sequence numbers 10
		// and 30 in that order.
		assertEquals(2, answers.size());
		assertTrue(answers.get(0).contains("<sequencenumber>10</sequencenumber><itemnumber>2</itemnumber>"));
		assertTrue(answers.get(1).contains("<sequencenumber>30</sequencenumber><itemnumber>2</itemnumber>"));
	}

	/** A value out of each entry screen's range shows its message for 3 s and saves nothing. */
	@Test
	public void eachEntryScreenRefusesAValueOutOfItsRange() throws Exception {
		Map<Class<?>, String[]> bad = new HashMap<Class<?>, String[]>();
		bad.put(WeightEntry.class, new String[] { "1000", "Please enter a valid weight." });
		bad.put(PressureEntry.class, new String[] { "0/80/70", "Please enter valid blood pressure and pulse values." });
		bad.put(PulseEntry.class, new String[] { "9.5", "Please enter an oxygen value between 50 and 100 and a pulse between 30 and 250." });
		bad.put(GlucoseEntry.class, new String[] { "0", "Please enter a glucose value between 20 and 600." });
		bad.put(TemperatureEntry.class, new String[] { "10155", "Please enter a valid temperature." });
		VitalsSteps mary = new VitalsSteps();
		Set<Class<?>> refused = new HashSet<Class<?>>();
		Activity screen = mary.start();
		// refused.add() is false on a repeat visit, so each entry screen is refused once; on later
		// visits step() enters its good value.
		for (int i = 0; refused.size() < bad.size(); i++) {
			assertTrue("session ends", i < 80);
			String[] value = bad.get(screen.getClass());
			if (value != null && refused.add(screen.getClass())) {
				int[] ids = VitalsSteps.ENTRY.get(screen.getClass());
				View next = screen.findViewById(ids[ids.length - 1]);
				// A refused value opens no screen, so enter() has to return the same activity.
				assertSame(screen, mary.enter(screen, value[0]));
				assertTrue(Host.texts(screen).toString(), Host.texts(screen).contains(value[1]));
				assertFalse(next.isEnabled());
				// 3200 ms is just past the message's 3 s; after idling, the message must be gone
				// and Next enabled again.
				Host.sleep(3200);
				shadowOf(Looper.getMainLooper()).idle();
				assertFalse(Host.texts(screen).contains(value[1]));
				assertTrue(next.isEnabled());
			}
			screen = mary.step(screen);
		}
		assertFalse(mary.uploaded("mob_add_tpm_body_weight", "kilogram").contains("1000.0"));
	}

	/**
	 * Retake drops the reading and reopens its entry screen; a review left alone is accepted 15 s after it was
	 * last shown.
	 */
	@Test
	public void retakeDropsTheReadingAndAReviewLeftAloneIsAccepted() throws Exception {
		// First readings, each dropped with Retake; the good values from step() replace them.
		Map<Class<?>, String> first = new HashMap<Class<?>, String>();
		first.put(WeightEntry.class, "150");
		first.put(PressureEntry.class, "150/95/88");
		first.put(PulseEntry.class, "90");
		first.put(GlucoseEntry.class, "250");
		first.put(TemperatureEntry.class, "99.9");
		VitalsSteps mary = new VitalsSteps();
		Set<Class<?>> retaken = new HashSet<Class<?>>();
		Activity screen = mary.start();
		for (int i = 0; !(screen instanceof ThanksActivity && retaken.size() == first.size()); i++) {
			assertTrue("session ends", i < 80);
			Class<?> kind = screen.getClass();
			// An entry screen gets its first value only until its review has been retaken; after
			// that the final branch enters the good value.
			if (first.containsKey(kind) && !retaken.contains(VitalsSteps.REVIEW_OF.get(kind))) {
				screen = mary.enter(screen, first.get(kind));
			} else if (VitalsSteps.REVIEW.containsKey(kind) && retaken.add(kind)) {
				screen = Host.tap(screen, VitalsSteps.REVIEW.get(kind)[1], 0);
				assertEquals(kind, VitalsSteps.REVIEW_OF.get(screen.getClass()));
			} else if (VitalsSteps.REVIEW.containsKey(kind)) {
				// The person looks away from the review after 10 s and comes back: the 15 s start again.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				// Pausing and resuming restarts the 15 s. After 6 more seconds it is 16 s since
				// the review was first shown but only 6 s since the resume, so a null from next(1)
				// shows the restart. Then 9 s more reaches 15.
				InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
				InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
				assertNull(kind.getSimpleName(), Host.next(1));
				screen = mary.waitFor(screen, 9);
			} else {
				screen = mary.step(screen);
			}
		}
		// Mary leaves the thanks screen and comes back before its countdown ends: home opens once.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Home must open exactly once despite the stop and restart; a second next() finds nothing.
		assertEquals(NewHomeActivity.class, Host.next(20).getClass());
		assertNull(Host.next(1));
		// Each row lists the endpoint, the field, the accepted value that must be present, and the
		// retaken value that must be absent.
		String[][] kept = { { "mob_add_tpm_body_weight", "kilogram", "165.0", "150.0" }, { "mob_add_tpm_blood_pressure", "systolic", "120", "150" },
				{ "mob_add_tpm_blood_oxygen", "blood_oxygen", "97", "90" }, { "mob_add_tpm_blood_glucose", "milligram", "110", "250" },
				{ "mob_add_tpm_body_temperature", "fahrenheit", "98.6", "99.9" } };
		for (String[] k : kept) {
			List<String> values = mary.uploaded(k[0], k[1]);
			assertTrue(k[0] + " " + values, values.contains(k[2]) && !values.contains(k[3]));
		}
	}

	/** The answer picks the next question; Edit on the review changes an answer before the upload. */
	@Test
	public void theAnswerPicksTheNextQuestionAndAnEditedAnswerIsUploaded() throws Exception {
		VitalsSteps mary = new VitalsSteps();
		Activity screen = mary.start();
		// step() keeps taking good values and accepting reviews until the first question appears.
		for (int i = 0; !(screen instanceof QuestionView); i++) {
			assertTrue("questions come", i < 40);
			screen = mary.step(screen);
		}
		assertTrue(Host.texts(screen).containsAll(Arrays.asList("How are you feeling today?", "Good", "Not well")));
		screen = mary.tapText(screen, "Good");
		assertTrue(Host.texts(screen).containsAll(Arrays.asList("Good. Keep taking your medicines as prescribed.", "OK")));
		Activity review = mary.tapText(screen, "OK");
		assertTrue(Host.texts(review).containsAll(Arrays.asList("How are you feeling today?", "Good", "OK", "Edit", "Submit")));
		// Edit opens the answer editor as its own activity; picking "Not well" finishes it, and
		// back() resumes the review below it.
		screen = mary.tapText(review, "Edit");
		assertEquals(QuestionAnswerEditActivity.class, screen.getClass());
		assertTrue(mary.tapText(screen, "Not well").isFinishing());
		mary.back(review);
		assertTrue(Host.texts(review).contains("Not well"));
		assertFalse(Host.texts(review).contains("Good"));
		Host.tap(review, R.id.btn_qaReviewSubmit, 0);
		List<String> answers = mary.uploaded("mob_add_tpm_interview_result_branchable", "body");
		// The edited answer uploads with sequence 10 and item 2, the same pair that "Not well"
		// produced in the first test.
		assertTrue(answers.toString(), answers.get(0).contains("<sequencenumber>10</sequencenumber><itemnumber>2</itemnumber>"));
	}
}
