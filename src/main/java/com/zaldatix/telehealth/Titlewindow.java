package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zaldatix.telehealth.dal.Flow_Status_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.SkipVitals;

/**
 * Base of the app's screens: the shared fields, the options menu (Home, Start, options,
 * Support) and the logout, home and session moves.
 */
public class Titlewindow extends Activity {

	public GlobalClass appClass;
	public Flow_Status_db Flow_db;
	/**
	 * Set to 1 when the user leaves through Home, Start or My Data, so a screen's pending
	 * automatic move (Welcome, StartQuestion) does not run.
	 */
	public int clickedhome = 0;
	public int clickedhpf = 0;
	public int appstatus = 0;
	/**
	 * Cluster number when this screen was created. FinalMainActivity relaunches itself when the
	 * stored cluster has changed since.
	 */
	public String title_apk = "";
	public String ApkType = "";
	public String[] Status_2;
	public String Status_Val;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appClass = (GlobalClass) getApplication();
		appClass.setDefaultLanguage(this);
		Flow_db = new Flow_Status_db(this);
		title_apk = getSharedPreferences(CommonUtilities.CLUSTER_SP, 0).getString("clustorNo", "-1");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Support shows only where the screen allows it and the patient's cluster has it.
		int supportButton = getSharedPreferences(CommonUtilities.CLUSTER_SP, 0).getInt("supportButton", 0);
		menu.findItem(R.id.menu_Support).setVisible(appClass.isSupportEnable && supportButton == 1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_Home:
			appClass.appTracking("Application Menu", "Click on Home button");
			homeClick();
			return true;
		case R.id.menu_Start:
			appClass.appTracking("Application Menu", "Click on Start button");
			startSession();
			return true;
		case R.id.menu_options:
			appClass.appTracking("Application Menu", "Click on options button");
			startActivity(new Intent(this, versionInfo.class));
			return true;
		case R.id.menu_Support:
			appClass.appTracking("Application Menu", "Click on Support button");
			startActivity(new Intent(this, supportinfo.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void logoutClick() {
		Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Home flow: MainActivity, or HFPMainActivity for the HFP cluster, syncs and then opens the
	 * home screen (My Data after 7 days away). flow=1 routes MainActivity there; hfpClicked
	 * routes HFPMainActivity.
	 */
	public void homeClick() {
		endReminderFlow();
		clickedhome = 1;
		SharedPreferences.Editor editor = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).edit();
		editor.putInt("flow", 1);
		editor.commit();
		Intent intent;
		if (getSharedPreferences(CommonUtilities.CLUSTER_SP, 0).getString("clustorNo", "-1").equals("1000001")) {
			appClass.setHfpClicked(true);
			intent = new Intent(getApplicationContext(), HFPMainActivity.class);
		} else {
			intent = new Intent(getApplicationContext(), MainActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Starts a guided session: Login sets the alarms and vital statuses, then advice messages or
	 * the welcome screen lead into the schedule.
	 */
	public void startSession() {
		endReminderFlow();
		clickedhome = 1;
		startActivity(new Intent(getApplicationContext(), Login.class));
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * A touch or key restarts the session timeout (as the warning's OK does), except the first one
	 * after the regular alarm reopened the screen (LOAD_STATUS 1), which only clears that mark.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		SharedPreferences reminder = getSharedPreferences("REMINDER_PREF", MODE_PRIVATE);
		if (reminder.getInt("LOAD_STATUS", -1) == 1) {
			reminder.edit().putInt("LOAD_STATUS", 0).commit();
		} else {
			appClass.countDownTimer.cancel();
			appClass.countDownTimer.start();
		}
	}

	/**
	 * Leaving a reminder session through Home or Start records its open vitals as skipped, as the
	 * session timeout does.
	 */
	private void endReminderFlow() {
		SharedPreferences sp = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0);
		if (sp.getInt("is_reminder_flow", 0) == 1) {
			SkipVitals.skip_patient_vitalse(getApplicationContext());
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("is_reminder_flow", 0);
			editor.commit();
		}
	}
}
