package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account jobs from the launcher, then the mistakes their screens check. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void freshServer() throws Exception {
		AccountSteps.freshServer();
	}

	@AfterClass
	public static void leaveNoChangedPatients() {
		Host.stopServer();
	}

	@Test
	public void newPatientRegistersLogsInAndComesBack() throws Exception {
		Activity screen = Host.register("Mary", "Walker", "TX", 1956, 3, 14, "marywalker", "mary1956");
		assertEquals(AuthenticationActivity.class, screen.getClass());
		SharedPreferences user = AccountSteps.prefs(screen, "user_details");
		assertEquals("yes", user.getString("ACCEPT", ""));
		assertFalse(user.getString("Token_ID", "").isEmpty());

		AccountSteps.prefs(screen, "ERROR_MSG").edit().putString("WrongCredentials", "old text").commit();
		screen = Host.signIn(screen, "marywalker", "mary1956");
		assertEquals(NewHomeActivity.class, screen.getClass());
		assertEquals("1001", user.getString("patient_id", ""));
		assertEquals("Mary", user.getString("patient_name", ""));
		assertEquals("1-800-555-0100", user.getString("contract_phone", ""));
		assertEquals("1", AccountSteps.prefs(screen, "cluster_merge_sp").getString("clustorNo", ""));
		assertEquals(1, AccountSteps.prefs(screen, "cluster_merge_sp").getInt("vacationButton", 0));
		assertEquals("marywalker", AccountSteps.prefs(screen, "Login_User").getString("username", ""));
		assertEquals("The username or password is incorrect.",
				AccountSteps.prefs(screen, "ERROR_MSG").getString("WrongCredentials", ""));
		NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(101)); // AlarmService in the foreground

		screen = Host.follow(Host.launch(), 2);
		assertEquals(AuthenticationActivity.class, screen.getClass());
		assertEquals("marywalker", ((TextView) screen.findViewById(R.id.edt_userName)).getText().toString());
		Host.type(screen, R.id.edt_password, "mary1956");
		assertEquals(NewHomeActivity.class, Host.tap(screen, R.id.btn_login, 3).getClass());
	}

	@Test
	public void forgottenUsernameIsSentThenLoginShows() throws Exception {
		Activity screen = Host.tap(AccountSteps.login(), R.id.txt_forgotuname, 2);
		Host.type(screen, R.id.edt_userName, "robert.hill@example.com");
		AccountSteps.press(screen, R.id.btn_send);
		assertTrue(AccountSteps.shows(screen, "Your username has been sent to you."));
		assertEquals(AuthenticationActivity.class, Host.follow(screen, 5).getClass());
	}

	@Test
	public void resetPasswordGivesATemporaryOneThatMustBeReplaced() throws Exception {
		Activity screen = Host.tap(AccountSteps.login(), R.id.txt_forgotpword, 2);
		screen.findViewById(R.id.lost_password_desc2).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:18005550100", dial.getDataString());

		screen = Host.tap(screen, R.id.btn_resetPassword, 2);
		AccountSteps.requestReset(screen, "33101");
		assertTrue(AccountSteps.shows(screen, "Reset Successful"));
		screen = Host.follow(screen, 6);
		assertEquals(AuthenticationActivity.class, screen.getClass());

		Host.type(screen, R.id.edt_userName, "roberthill");
		Host.type(screen, R.id.edt_password, Host.server().lastTempPassword());
		screen = Host.tap(screen, R.id.btn_login, 3);
		assertEquals(NewPasswordActivity.class, screen.getClass());
		Host.type(screen, R.id.edt_enterNewPassword, "hill2024");
		Host.type(screen, R.id.edt_reEnterPassword, "hill2024");
		AccountSteps.press(screen, R.id.btn_newPasswordSubmit);
		assertTrue(AccountSteps.shows(screen, "Password Changed"));
		screen = Host.follow(screen, 6);
		assertEquals(PinValidationActivity.class, screen.getClass()); // a new phone
		Host.type(screen, R.id.edt_pin, Host.server().lastPin());
		assertEquals(NewHomeActivity.class, Host.tap(screen, R.id.btn_submit, 3).getClass());
	}

	@Test
	public void termsAndRegistrationGates() throws Exception {
		Activity screen = Host.follow(Host.launch(), 2);
		assertEquals(Terms_ConditionsActivity.class, screen.getClass());
		screen = Host.follow(Host.launch(), 2); // left without Accept: the terms again
		assertEquals(Terms_ConditionsActivity.class, screen.getClass());

		screen = Host.tap(screen, R.id.btn_accept, 2);
		assertEquals(RegistrationActivity.class, screen.getClass());
		Host.type(screen, R.id.reg_fName, "Mary");
		Host.type(screen, R.id.reg_lName, "Walker");
		Host.pickState(screen, R.id.spn_stateList, "TX");
		assertFalse(screen.findViewById(R.id.btn_submit).isEnabled()); // no birth date yet
		screen = AccountSteps.requestPin(screen, 15); // a day off
		assertEquals(ConfigErrorActivity.class, screen.getClass());
		assertTrue(Host.texts(screen).contains("We could not find a patient with these details."));
		assertEquals(RegistrationActivity.class, Host.tap(screen, R.id.btn_back, 2).getClass());
	}

	@Test
	public void pinAndCredentialMistakes() throws Exception {
		Activity screen = AccountSteps.requestPin(AccountSteps.registration(), 14);
		Host.type(screen, R.id.edt_pin, "12345");
		assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
		Host.type(screen, R.id.edt_pin, AccountSteps.wrongPin());
		AccountSteps.press(screen, R.id.btn_submit);
		assertTrue(AccountSteps.shows(screen, "The PIN is not correct. Please try again."));
		assertEquals("", ((TextView) screen.findViewById(R.id.edt_pin)).getText().toString());

		Host.type(screen, R.id.edt_pin, Host.server().lastPin());
		screen = Host.tap(screen, R.id.btn_submit, 2);
		assertEquals(RegisterCredentialActivity.class, screen.getClass());
		String[][] mistakes = { { "abc1234", "mary1956", "The username needs at least 8 characters." },
				{ "marywalker", "abc", "The password needs at least 4 characters." },
				{ "abc1234", "abc", "The username needs at least 8 characters and the password at least 4." } };
		for (String[] m : mistakes) {
			Host.type(screen, R.id.edt_userName, m[0]);
			Host.type(screen, R.id.edt_password, m[1]);
			AccountSteps.press(screen, R.id.btn_register);
			assertTrue(m[2], AccountSteps.shows(screen, m[2]));
		}
	}

	@Test
	public void thirdWrongPinAndThirdResendLockOut() throws Exception {
		Activity screen = AccountSteps.requestPin(AccountSteps.registration(), 14);
		for (int i = 0; i < 3; i++) {
			Host.type(screen, R.id.edt_pin, AccountSteps.wrongPin());
			screen = Host.tap(screen, R.id.btn_submit, 2);
		}
		assertEquals(ConfigErrorActivity.class, screen.getClass());
		assertTrue(Host.texts(screen).contains("Your PIN is locked after three incorrect attempts."));

		screen = AccountSteps.requestPin(Host.tap(screen, R.id.btn_back, 2), 14);
		for (int i = 0; i < 3; i++) {
			screen = Host.tap(screen, R.id.btn_resend, 2);
		}
		assertEquals(ConfigErrorActivity.class, screen.getClass());
		assertTrue(Host.texts(screen).contains("You have reached the limit of PIN requests."));
	}

	@Test
	public void loginAndRecoveryMistakes() throws Exception {
		Activity login = AccountSteps.login();
		Host.type(login, R.id.edt_userName, "roberthill");
		Host.type(login, R.id.edt_password, "hill1949");
		AccountSteps.press(login, R.id.btn_login);
		assertTrue(AccountSteps.shows(login, "The username or password is incorrect."));

		Activity screen = Host.tap(login, R.id.txt_forgotuname, 2);
		AccountSteps.press(screen, R.id.btn_send);
		assertTrue(AccountSteps.shows(screen, "Please enter your email address or phone number."));
		Host.type(screen, R.id.edt_userName, "nobody@example.com");
		AccountSteps.press(screen, R.id.btn_send);
		assertTrue(AccountSteps.shows(screen, "No registered patient matches this entry."));

		screen = Host.tap(Host.tap(Host.tap(screen, R.id.btn_back, 2), R.id.txt_forgotpword, 2), R.id.btn_resetPassword, 2);
		AccountSteps.requestReset(screen, "");
		assertTrue(AccountSteps.shows(screen, "Please fill in all fields."));
		AccountSteps.closePopup();
		AccountSteps.requestReset(screen, "33101");
		screen = Host.follow(screen, 6);
		Host.type(screen, R.id.edt_userName, "roberthill");
		Host.type(screen, R.id.edt_password, Host.server().lastTempPassword());
		screen = Host.tap(screen, R.id.btn_login, 3);
		Host.type(screen, R.id.edt_enterNewPassword, "hill2024");
		Host.type(screen, R.id.edt_reEnterPassword, "hill2025");
		AccountSteps.press(screen, R.id.btn_newPasswordSubmit);
		assertTrue(AccountSteps.shows(screen, "The passwords you entered do not match. Please try again."));
		AccountSteps.closePopup();
		Host.type(screen, R.id.edt_enterNewPassword, "abc");
		Host.type(screen, R.id.edt_reEnterPassword, "abc");
		AccountSteps.press(screen, R.id.btn_newPasswordSubmit);
		assertEquals(NewPasswordActivity.class, screen.getClass());
		assertTrue(AccountSteps.shows(screen, "Your password must be at least 4 characters long. Please enter it in both fields."));
	}
}
