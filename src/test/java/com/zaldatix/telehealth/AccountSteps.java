package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

/** The steps the account tests share: the screens a user passes before the account jobs. */
class AccountSteps {
	/** The stand-in server restarted, so each test meets the patients as stubs/server/data has them. */
	static void freshServer() throws Exception {
		Host.stopServer();
		Host.server();
	}

	/** A first launch with the terms accepted: the registration form. */
	static Activity registration() {
		return Host.tap(Host.follow(Host.launch(), 2), R.id.btn_accept, 2);
	}

	/** A member on a new phone: terms accepted, then "Already a member? Sign in". */
	static Activity login() {
		return Host.tap(registration(), R.id.alreadyMember, 2);
	}

	/** Mary Walker's details on the registration form, born on the given day of March 1956, sent. */
	static Activity requestPin(Activity form, int day) {
		Host.type(form, R.id.reg_fName, "Mary");
		Host.type(form, R.id.reg_lName, "Walker");
		Host.pickState(form, R.id.spn_stateList, "TX");
		Host.pickDate(form, R.id.reg_datepicker, 1956, 3, day);
		return Host.tap(form, R.id.btn_submit, 2);
	}

	/** Robert Hill's details on the reset-password form, with the zip given, sent. */
	static void requestReset(Activity form, String zip) {
		Host.type(form, R.id.edt_resetFirstName, "Robert");
		Host.type(form, R.id.edt_resetLastName, "Hill");
		Host.pickState(form, R.id.spn_resetState, "FL");
		Host.pickDate(form, R.id.btn_resetDOB, 1948, 11, 2);
		Host.type(form, R.id.edt_resetZip, zip);
		press(form, R.id.btn_resetSubmit);
	}

	/** A 6-digit PIN that is not the one the server sent last. */
	static String wrongPin() throws Exception {
		return Host.server().lastPin().equals("000000") ? "111111" : "000000";
	}

	/** Taps a button once it is enabled (a message on screen disables some for 3 s). */
	static void press(Activity activity, int id) {
		for (int i = 0; i < 200 && !activity.findViewById(id).isEnabled(); i++) {
			idle();
		}
		activity.findViewById(id).performClick();
	}

	/** Whether the screen (or its popup) comes to show the text within 10 s. */
	static boolean shows(Activity activity, String text) {
		for (int i = 0; i < 200; i++) {
			idle();
			if (Host.texts(activity).contains(text)) {
				return true;
			}
		}
		System.out.println("not shown: " + text + " in " + Host.texts(activity));
		return false;
	}

	/** Closes the popup on screen with its close icon. */
	static void closePopup() {
		ShadowDialog.getLatestDialog().findViewById(R.id.imgview_resetPopupClose).performClick();
		idle();
	}

	static SharedPreferences prefs(Activity activity, String name) {
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Host.sleep(50);
	}
}
