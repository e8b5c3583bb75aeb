/*
 * Greets the patient, names the next scheduled vital, and after about eleven seconds hands over to
 * ScheduleRedirect. onCreate resets several SharedPreferences flags and fills the texts through
 * setWelcome(0). It also rewrites the skipped-measure table from the schedule, starts a
 * BackgroundThread, and makes sure CheckService is running. The thread counts down once a second,
 * refreshes the schedule-derived question flag without touching views, and finally messages
 * handler on the UI thread. handler waits for the thread to end and opens ScheduleRedirect unless
 * clickedhome has moved away from the 0 set in onCreate.
 */
package com.zaldatix.telehealth;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassMeasureType;
import com.zaldatix.telehealth.bean.ClassSchedule;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Schedule_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.service.CheckService;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

@SuppressLint("HandlerLeak")
public class Welcome_Activity extends Titlewindow {

	public static int PatientIdDroid; // patient id
	private Sensor_db sensor_db = new Sensor_db(this);

	public static String serialNo = "";
	TextView username, message;
	/**
	 * Countdown thread started in onCreate; handler joins it before redirecting.
	 */
	BackgroundThread backgroundThread;

	private String Check;
	private Schedule_db dbSchedule = new Schedule_db(this);

	private GlobalClass globalClass;
	private String TAG = "LoginActivity";

	/**
	 * Set to 1 in onStop once the screen is no longer visible.
	 */
	public int flag_login = 0;
	public int startingType = 0;

	MeasureType_db db_measureType = new MeasureType_db(this);

	private boolean isBackPressed = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globalClass = (GlobalClass) getApplicationContext();
		globalClass.setScreenOrientation(this);

		setContentView(R.layout.activity_login);
		getActionBar().setTitle(this.getResources().getString(R.string.actionbar_name));

		isBackPressed = false;

		appClass.isEllipsisEnable = false;
		appClass.isSupportEnable = false;

		// Clears the stored reminder status each time this screen is created.
		SharedPreferences sharedpreferencesError = getSharedPreferences(
				"REMINDER_STATUS", 0);
		SharedPreferences.Editor reminderEdit = sharedpreferencesError.edit();
		reminderEdit.putBoolean("REMINDER_STATUS", false);
		reminderEdit.commit();

		// k = 0 paints the greeting and the prompt; the countdown thread later calls it with 1 to
		// refresh state only.
		setWelcome(0);

		/***************** to skip schedules as per the vitals status *******************/
		check_schedule_for_skip_vitals();

		// creating and starting thread to show welcome text
		backgroundThread = new BackgroundThread();
		// setRunning must come before start: it sets cnt to 9, and with running still false the
		// loop would never run and the redirect message would be sent at once.
		backgroundThread.setRunning(true);
		backgroundThread.start();

		// Must still be 0 when the countdown ends for handler to redirect; any other value by then
		// keeps this screen.
		clickedhome = 0;

		SharedPreferences sharedpreferences2 = getSharedPreferences(CommonUtilities.RETAKE_SP, 0);
		SharedPreferences.Editor editor2 = sharedpreferences2.edit();
		// Resets the retake status to 0 for the new session.
		editor2.putInt("retake_status", 0);
		editor2.commit();


		SharedPreferences sharedpreferences4 = getSharedPreferences(CommonUtilities.USER_FLOW_SP,
				0);
		SharedPreferences.Editor editor4 = sharedpreferences4.edit();
		// Flow 0 means WeightEntry will not stamp a new section date; reminder_path is reset along
		// with it.
		editor4.putInt("flow", 0);
		editor4.putInt("reminder_path", 0);
		editor4.commit();

		// Starts CheckService only when the running-service list does not already contain it.
		start_check_service();

		start_feedback();

		Log.i(TAG, "-------------------oncreate--------------  login  activity");
	}

	/**
	 * Pauses before the welcome text step
	 */
	private void playwelcome() {
		try {
			// Called from BackgroundThread, so this blocks that thread, not the UI; an interrupt
			// is swallowed and only shortens the pause.
			Thread.sleep(800); // sleep 800ms
			Log.i(TAG, "sleep 300");
		} catch (InterruptedException e) {

		}

	}

	/**
	 * Sets the welcome text; the views are only updated when k is 0
	 */
	private void setWelcome(int k) {
		// Any exception ends the method after a log line, leaving the views with whatever they
		// already showed.
		try {
			SharedPreferences sharedpreferences = getSharedPreferences(CommonUtilities.USER_SP,
					0);

			username = (TextView) findViewById(R.id.txtusername);
			message = (TextView) findViewById(R.id.takereading);

			SharedPreferences sharedpreferences2 = getSharedPreferences(CommonUtilities.CLUSTER_SP,
					0);
			String patientid = sharedpreferences.getString("patient_id", "-1");
			ApkType = sharedpreferences2.getString("clustorNo", "-1");

			String taketext = getString(R.string.welcome_vitals);
			// The question flag starts at 0 and is set to 1 only in the question branch below, so
			// each call recomputes it.
			Constants.setquestionPresent(0);

			ClassSchedule obj_classSchedule = new ClassSchedule();
			obj_classSchedule = dbSchedule.selectSchedule("", patientid);
			// A measure type id of 0 means the schedule gave none, so the first sensor in sensor
			// order is tried instead; if that is also 0 the nothing-scheduled text is used.
			int vitalsTypeId = obj_classSchedule.getMeasureTypeId();

			if (vitalsTypeId == 0) {
				vitalsTypeId = sensor_db.Selectsensororder();
			}

			// Branches are checked in order and the first match wins: the question ids, then 0,
			// then substrings of the measurement name; a name matching none of them gets the blood
			// pressure text.
			String vitalsName = Util.getMeasurement(vitalsTypeId);

			// question schedules
			if (vitalsTypeId == 101 || vitalsTypeId == 4) {
				Constants.setquestionPresent(1);
				if (k == 0)
					message.setText(getString(R.string.welcome_question));
			} else if (vitalsTypeId == 0) {

				if (k == 0)
					message.setText(this.getString(R.string.nothingscheduled));

			} else if (vitalsName.contains("weight")) {
				if (k == 0)
					message.setText(taketext + " " + getString(R.string.str_weight)
							+ ".");
			} else if (vitalsName.contains("Pulse")) {
				if (k == 0)
					message.setText(taketext + " " + getString(R.string.bloodoxygen)
							+ ".");
			} else if (vitalsName.contains("Temperature")) {
				if (k == 0)
					message.setText(taketext + " "
							+ getString(R.string.str_temperature) + ".");

			} else if (vitalsName.contains("Glucose")) {
				if (k == 0)
					message.setText(taketext + " " + getString(R.string.str_glucose) + ".");

			} else {
				if (k == 0)
					message.setText(taketext + " "
							+ getString(R.string.blood) + " "
							+ getString(R.string.str_pressure) + ".");

			}

			String Patientname = sharedpreferences.getString("patient_name",
					"-1");

			// The "-1" default means no name is stored, and the greeting line is then left
			// unchanged.
			if (!Patientname.equals("-1")) {
				if (k == 0)
					username.setText(getString(R.string.hello)

							+ " " + Patientname + ".");

			}
			// Fonts are applied only on the UI-thread call; the call from BackgroundThread passes
			// 1 and changes no views.
			if (k == 0) {
				Typeface rBold = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
				username.setTypeface(rBold, Typeface.BOLD);
				message.setTypeface(rBold, Typeface.NORMAL);
			}

		} catch (Exception e) {
			Log.i(TAG, " Exception show login activity setWelcome() ");
		}

	}

	@Override
	public void onStop() {
		Log.i(TAG, "-------------------onStop--------------  login  activity");
		super.onStop();
		flag_login = 1;
	}

	/**
	 * user interface portrait/landscape
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Screen orientation support
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Empty so the back key does nothing while the welcome countdown runs.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart");
	}

	/**
	 * Ten one-second ticks from cnt 9 down to 0, plus the 800 ms pause, and then one message to
	 * handler.
	 */
	public class BackgroundThread extends Thread {
		int cnt;

		volatile boolean running = false;

		/**
		 * Also rewinds the counter to 9, so it must be called before start().
		 */
		void setRunning(boolean b) {
			running = b;
			cnt = 9;
		}

		@Override
		public void run() {

			// Trace from cnt 9: the tick that sees 8 pauses in playwelcome, the tick that sees 5
			// calls setWelcome(1), and the tick that sees 0 stops the loop, about 10.8 seconds in
			// all.
			while (running) {
				try {

					Thread.sleep(1000);
					if (cnt == 8) {
						playwelcome();
					} else if (cnt == 5) {
						setWelcome(1);
					}
					// Post-decrement compares the value from before the decrement, so the loop
					// stops on the tick where cnt was 0 and leaves it at -1.
					if (cnt-- == (0)) {
						running = false;

					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Sent only after the loop, so the message arrives once the countdown is over.
			handler.sendMessage(handler.obtainMessage());

		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may start activities.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setProgressBarIndeterminateVisibility(false);
			boolean retry = true;
			while (retry) {
				try {
					// The thread sends this message as its last step, so join returns as soon as
					// run() exits; an interrupt just loops and joins again.
					backgroundThread.join();
					retry = false;
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}

			SharedPreferences sharedpreferences2 = getSharedPreferences(CommonUtilities.CLUSTER_SP,
					0);
			ApkType = sharedpreferences2.getString("clustorNo", "-1");

			if (clickedhome == 0) {
				Intent intent = new Intent(getApplicationContext(),
						ScheduleRedirect.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}

	};

	/**
	 * Rebuilds the measure type table from the current patient's schedule rows that carry a skip
	 * status, each stamped with the current time.
	 */
	private void check_schedule_for_skip_vitals() {
		String sTimeStamp;
		sTimeStamp = TestDate.getCurrentTime();
		Cursor cursor1;

		cursor1 = dbSchedule.selectSchedule_skip_status("",
				Constants.getdroidPatientid());
		// moveToFirst on an empty cursor only returns false; the count check that follows skips
		// the block.
		cursor1.moveToFirst();
		if (cursor1.getCount() > 0) {
			// The table is cleared only when there is at least one skip row; with none, existing
			// entries stay as they were.
			db_measureType.delete();
			while (!cursor1.isAfterLast()) {
				ClassMeasureType classScheduleKey = new ClassMeasureType();
				// Column 4 of the cursor holds the measure type id as text and is parsed into an
				// int; each row is inserted with status 1.
				classScheduleKey.setMeasuretypeId(Integer.parseInt(cursor1
						.getString(4)));
				classScheduleKey.setPatientId(Constants.getdroidPatientid());
				classScheduleKey.setStatus(1);

				classScheduleKey.setDate(sTimeStamp);
				db_measureType.insert(classScheduleKey);
				cursor1.moveToNext();
			}
		}
		// The local cursor and the schedule database's own cursorSchedule are both closed, and
		// then the database itself.
		cursor1.close();
		dbSchedule.cursorSchedule.close();
		dbSchedule.close();
	}

	/**
	 * start check service if it is not running
	 */
	private void start_check_service() {
		try {
			if (!is_cCheckService_Running()) {
				Log.e(TAG, " starting  CheckService ");
				Intent myIntent = new Intent();
				myIntent.setClass(Welcome_Activity.this,
						CheckService.class);
				startService(myIntent);
			} else {
				Log.e(TAG, " Already   CheckService started ");
			}
		} catch (Exception e) {
			Log.e(TAG,
					"exception while starting or closing CheckService... ");
		}

	}

	private void start_feedback() {

	}

	/**
	 * True only if a running service has the AdviceService class name; the same scan as in
	 * WeightEntry.
	 */
	private boolean isMyAdviceServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zaldatix.telehealth.service.AdviceService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a running service has the CheckService class name; start_check_service uses this
	 * to avoid a second start.
	 */
	private boolean is_cCheckService_Running() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zaldatix.telehealth.service.CheckService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
