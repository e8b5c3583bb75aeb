/*
 * Shows the thank-you screen after a reading session, resets alarm and reminder state, then
 * returns to the home screen after a short countdown. onCreate greets the patient, or shows
 * "nothing scheduled" when the sensor order count is zero. It then starts BackgroundThread, skips
 * vitals, cancels both alarm utilities, updates the flow status table and the started reminder,
 * clears the retake status and starts the skipped-values upload. When the countdown ends,
 * BackgroundThread posts to handler, which joins the thread and opens NewHomeActivity unless
 * onStop has set closeflag. After a pause, onResume clears closeflag and either ends a running
 * countdown or opens home directly.
 */
package com.zaldatix.telehealth;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassReminder;
import com.zaldatix.telehealth.dal.Flow_Status_db;
import com.zaldatix.telehealth.dal.Reminder_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.Alam_util;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Regular_Alam_util;
import com.zaldatix.telehealth.util.SkipVitals;
import com.zaldatix.telehealth.util.Skip_Reminder_Values_Upload;

public class ThanksActivity extends Titlewindow {
	private GlobalClass appState;

	TextView username;
	TextView message;
	BackgroundThread backgroundThread;
	public int flag = 0;
	public boolean closeflag = false;
	private String TAG = "ThanksActivity ";
	private String serverurl = "";
	private Sensor_db sensor_db;
	ObjectAnimator ObjectAnimator;
	ObjectAnimator AnimPlz;
	boolean resumeFlag = false;
	private Reminder_db reminder_db;
	Flow_Status_db Flow_db;
	String Status_Val;
	String[] Status;

	/**
	 * The sensor database is created at construction, before onCreate, because both onCreate and
	 * the countdown thread query it.
	 */
	public ThanksActivity() {
		sensor_db = new Sensor_db(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thanks);
		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));
		appState = ((GlobalClass) getApplicationContext());
		reminder_db = new Reminder_db(this);
		Flow_db = new Flow_Status_db(this);
		appClass.isEllipsisEnable = false;
		appClass.isSupportEnable = false;

		// call this method to configure the server url
		setConfig();

		username = (TextView) findViewById(R.id.txtusername_thanks);
		message = (TextView) findViewById(R.id.takereading);

		String patientname = getSharedPreferences(CommonUtilities.USER_SP, 0)
				.getString("patient_name", "-1");

		Typeface tfRobotRlt = Typeface.createFromAsset(getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");
		username.setTypeface(tfRobotRlt, Typeface.BOLD);
		message.setTypeface(tfRobotRlt, Typeface.NORMAL);

		// With no stored name ("-1"), neither the greeting nor the "nothing scheduled" text is
		// set, and the layout's own text stays.
		if (!patientname.equals("-1")) {
			int selectvalues = sensor_db.Selectsensororder();

			if (selectvalues != 0) {
				username.setText(getString(R.string.thanks) + " "
						+ patientname + ".");
			} else {
				Typeface tfRobotRlt1 = Typeface.createFromAsset(getAssets(),
						"fonts/FrutigerLTStd-Roman.otf");
				username.setVisibility(View.INVISIBLE);
				message.setText(R.string.nothingscheduled);
				message.setTextColor(getResources().getColor(R.color.black));
				message.setTypeface(tfRobotRlt1, Typeface.NORMAL);
			}
		}

		// The handler runs on the main thread, so its navigation cannot happen before this
		// onCreate returns, even if the countdown ends quickly.
		backgroundThread = new BackgroundThread();
		backgroundThread.setRunning(true);
		backgroundThread.start();

		// - - - - - - calling HERE for skipping - - - -
		SkipVitals.skip_patient_vitalse(getApplicationContext());
		Regular_Alam_util.cancelAlarm(ThanksActivity.this);
		Alam_util.cancelAlarm(ThanksActivity.this);

		Flow_db.open();

		// Reads the Status column of every row; Status_Val is reassigned to Status[0] on each
		// pass, so it ends up holding the first row's value.
		Cursor cur1 = Flow_db.selectAll();
		Status = new String[cur1.getCount()];
		int i = 0;
		while (cur1.moveToNext()) {

			Status[i] = cur1.getString(cur1.getColumnIndex("Status"));
			Status_Val = Status[0];
			i++;
		}
		cur1.close();
		Flow_db.close();

		// A status of "0" replaces the whole table with a single "1" row and sets the currently
		// started reminder to status 2.
		if (Status_Val.equals("0")) {

			Flow_db.open();
			Flow_db.deleteAll();
			Flow_db.insert("1");
			Flow_db.close();

			ClassReminder objC_bean = new ClassReminder();
			// GetStartedAlarm is called twice, once to test for null and once to fetch the bean
			// that gets updated.
			if (reminder_db.GetStartedAlarm() != null) {
				objC_bean = reminder_db.GetStartedAlarm();
				objC_bean.setStatus(2);
				reminder_db.UpdateReminderStatus(objC_bean);
			}
		} else {
			Log.i("TitleWindow",
					"appState.isAlarmTriggered()--> "
							+ Status_Val
					);
		}
		// A triggered regular alarm is cancelled again, and its flag and start count are reset on
		// the application object.
		if (appState.isRegular_Alarm_Triggered()) {
			Regular_Alam_util.cancelAlarm(ThanksActivity.this);
			appState.setRegular_Alarm_Triggered(false);
			appState.setStart_Alarm_Count(0);
		}

		// On thanks activity all retake options must be cleared.
		SharedPreferences mSharedPreference_retake = getSharedPreferences(
				CommonUtilities.RETAKE_SP, 0);
		// Committed synchronously, so retake_status is 0 before the upload below starts.
		SharedPreferences.Editor mEditor = mSharedPreference_retake.edit();
		mEditor.putInt("retake_status", 0);
		mEditor.commit();

		Log.i(TAG, "--oncreate completed thanks actt---- ");
		
		Log.e("Alarm_Receiver", "66666666666666666666666666666666666666666666666666666666666");
		// Uses the URL that setConfig read at the start of onCreate.
		Skip_Reminder_Values_Upload obj_skip_values = new Skip_Reminder_Values_Upload(ThanksActivity.this,serverurl);
		obj_skip_values.execute();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Fires once per set: the flag is reset after HFPHomeActivity is opened.
		if (flag == 1) {

			Intent it = new Intent(ThanksActivity.this, HFPHomeActivity.class);
			startActivity(it);
			finish();
			overridePendingTransition(0, 0);
			flag = 0;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	// Handler for taking back to homescreen

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			setProgressBarIndeterminateVisibility(false);
			boolean retry = true;
			// Waits for the countdown thread to exit, retrying after interrupts; because posting
			// this message is the thread's last action, the join returns promptly.
			while (retry) {
				try {
					backgroundThread.join();
					retry = false;
				} catch (InterruptedException e) {

				}
			}

			SharedPreferences sp_cluster = getSharedPreferences(
					CommonUtilities.CLUSTER_SP, 0);

			sp_cluster.getString("clustorNo", "-1");

			// closeflag is set by onStop, so a stopped screen does not navigate home.
			if (!closeflag) {
				SharedPreferences sp_homescreen = getSharedPreferences(
						CommonUtilities.CLUSTER_SP, 0);
				sp_homescreen.getInt("homeButton", 0);

				Intent itimzone = new Intent(ThanksActivity.this, NewHomeActivity.class);
				startActivity(itimzone);
				overridePendingTransition(0, 0);
				finish();
				
			} else {
				Log.i(TAG, "user clicked title window, re starting application");
			}
		}
	};

	public class BackgroundThread extends Thread {
		int cnt;
		/**
		 * Volatile so that setRunning(false), called from the main thread, is seen by the loop.
		 */
		volatile boolean running = false;

		void setRunning(boolean run) {
			running = run;
			// Any call also resets the countdown to 11, including the call that stops it.
			cnt = 11;
		}

		@Override
		public void run() {
			// Worked count: with sensors pending, cnt is tested at 11 down to 0, which is 12
			// one-second sleeps; with none, cnt is cut to 1 on the second pass and the loop ends
			// on the third pass, about 3 seconds.
			while (running) {
				try {
					sleep(1000);
					/**** shorten the countdown if no vitals are pending *****/
					if (cnt == 10) {
						int cntsensors = sensor_db.Selectsensororder();
						if (cntsensors == 0)
							cnt = 1;
					}

					/**** to close thanks activity when the countdown ends *****/
					if (cnt-- == 0) {
						// After the loop exits, one message is posted to handler to open the home
						// screen.
						running = false;
					}
				} catch (InterruptedException e) {
				}
			}
			/**** to go to home activity *****/
			handler.sendMessage(handler.obtainMessage());
		}
	}

	@Override
	public void onStop() {
		// Marks the screen as left so a countdown that finishes while it is stopped does not
		// navigate.
		closeflag = true;
		Log.i(TAG, "--on stop thanks act---- ");
		super.onStop();
	}

	/**
	 * configuring server url
	 */
	private void setConfig() {
		// Also copied into the static CommonUtilities.SERVER_URL, "-1" included when nothing is
		// stored, for other code to read.
		serverurl = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0)
				.getString("Server_post_url", "-1");
		CommonUtilities.SERVER_URL= serverurl;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back is ignored, so only the countdown or a touch leaves this screen.
	 */
	@Override
	public void onBackPressed() {

	}


	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		// The resume logic below runs only after an actual pause, not on the first resume after
		// onCreate.
		resumeFlag = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onPause" + resumeFlag);
		if (resumeFlag) {

			// Two seconds after returning, closeflag is cleared so that the handler's next message
			// navigates home again.
			Handler handle = new Handler();
			handle.postDelayed(new Runnable() {
				@Override
				public void run() {
					closeflag = false;
					// A countdown still running is ended and its own message opens the home screen,
					// so the handler neither waits for it nor opens home twice.
					if (backgroundThread.isAlive())
						backgroundThread.setRunning(false);
					else if (!isFinishing())
						handler.sendMessage(handler.obtainMessage());
				}
			}, 2000);
		}
		super.onResume();
	}

}
