/*
 * Displays a blood-glucose reading and lets the patient accept it or retake it. If neither
 * happens, a 15-second timer accepts it automatically while this screen is on top. Accepting marks
 * the measure types and the glucose record, clears the retake flag and opens UploadMeasurement.
 * Retaking passes the reading to UpdateglucoseData, sets the retake flag and reopens the meter
 * screen that matches the stored sensor. redirectFlag is shared by these paths: Retake and onStop
 * set it to 1 so a pending timer does nothing, and onResume after a pause resets it and restarts
 * the timer. The reading's extras are cached in GlobalClass, so later calls still find them when
 * the intent has none.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ShowGlucoseActivity extends Titlewindow {
	private Glucose_db dbglucose = new Glucose_db(ShowGlucoseActivity.this);
	private String TAG = "SetGlucoseActivity";
	private Button NextButton = null;
	private Button retryButton = null;
	TextView msg;
	private TextView txt_errorMsg;
	MeasureType_db dbsensor = new MeasureType_db(ShowGlucoseActivity.this);
	/**
	 * 0 lets redirect() proceed; 1 means Retake was pressed or the screen stopped.
	 */
	private int redirectFlag = 0;
	private final Handler redirectHandler = new Handler();
	/**
	 * Set by onPause so onResume can tell a return from the first start.
	 */
	boolean resumeFlag = false;

	private GlobalClass appClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_glucose);
		getActionBar().setTitle(
				this.getResources().getString(R.string.actionbar_name));
		appClass = (GlobalClass) getApplicationContext();
		appClass.isSupportEnable = true;
		txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
		Bundle extras = getIntent().getExtras();

		// Fresh extras replace the cached bundle; without them the cached one is used, so "text"
		// and "glucoseid" still resolve.
		if (extras != null) {
			appClass.setBundle(extras);
		} else {
			extras = appClass.getBundle();
		}

		Typeface.createFromAsset(getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");
		try {
			msg = (TextView) findViewById(R.id.t);

			// Language code 11 shows the Spanish sentence and any other value shows English. The
			// reading is wrapped in bold HTML, so a "text" of "110" shows as a bold 110.
			if (Constants.getLanguage() == 11)
			{
				msg.setText(Html.fromHtml("Su nivel de glucosa en la sangre es de " +"<b>"+extras.getString("text")+"</b> miligramos por decilitro."));
			}
			else
			{
				msg.setText(Html.fromHtml("Your Blood glucose level are at " +"<b>"+extras.getString("text")+"</b> milligrams per deciliter."));
			}
			addListenerOnButton();

			Log.i(TAG, "----------on create  show glucose----------- ");
		} catch (Exception e) {
			Log.i(TAG, " Exception show show glucose  on create ");
		}

		redirector();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// After 500 ms this sends a focus accessibility event on the message so a screen reader
		// announces it. shutdown() still lets this already-scheduled delayed task run, by the
		// executor's default policy.
		Runnable mAction = new Runnable() {
			@Override
			public void run() {
				msg.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		ScheduledExecutorService mExecutorService = Executors
				.newSingleThreadScheduledExecutor();
		mExecutorService.schedule(mAction, 500, TimeUnit.MILLISECONDS);
		mExecutorService.shutdown();

	}

	public void redirect() {

		if (redirectFlag == 0) // checking retake pressed
		{
			dbsensor.updateStatus(1);
			// Uses the same extras fallback as onCreate, so glucoseid comes from the cached bundle
			// when the intent carries none.
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				appClass.setBundle(extras);
			} else {
				extras = appClass.getBundle();

			}
			dbglucose.UpdateglucoseData_as_valid(extras.getInt("glucoseid"));
			Log.i(TAG, "NextButton clicked  show glucose---- ");
			SharedPreferences settings_status = getSharedPreferences(
					CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferences_status = settings_status
					.edit();
			// Resets retake_status to 0, the opposite of the 1 that Retake stores.
			sharedPreferences_status.putInt("retake_status", 0);
			sharedPreferences_status.commit();
			Intent intent = new Intent(getApplicationContext(),
					UploadMeasurement.class);
			intent.putExtra("reType", 3);
			startActivity(intent);
			finish();
			Log.e(TAG, "Redirect to upload glucose");
		} else {
			Log.i(TAG, "Retake Pressed");
		}
	}

	@Override
	public void onStop() {
		// Setting the flag here makes a timeout that fires while this screen is stopped do
		// nothing.
		redirectFlag = 1;
		Log.i(TAG, "------------------onStop------- show glucose----------");
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored; the user leaves by Accept, Retake or the timeout.
		return;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		return super.onKeyDown(keycode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void addListenerOnButton() {

		NextButton = (Button) findViewById(R.id.btnacceptglu);
		NextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				appClass.appTracking("Blood Glucose reading display page", "Click on Accept button");
				redirect();
			}
		});

		retryButton = (Button) findViewById(R.id.btnwtretakeglu);
		SharedPreferences settings_status = getSharedPreferences(
				CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
		Log.i(TAG, "retryButton clicked  show glucose---- ");
		settings_status.getInt("retake_status", 0);

		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "retry clicked");
				appClass.appTracking("Blood Glucose reading display page", "Click on Retake button");
				delete_last_meassurement();
				SharedPreferences settings_status = getSharedPreferences(
						CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
				SharedPreferences.Editor sharedPreferences_status = settings_status
						.edit();
				// retake_status 1 is written before the meter screen opens. redirectFlag 1 keeps
				// the pending timer from uploading the reading being retaken.
				sharedPreferences_status.putInt("retake_status", 1);
				sharedPreferences_status.commit();
				redirectFlag = 1;
				RedirectGlucose();

			}
		});
	}

	/**
	 * Chooses the meter screen by substring match on the stored sensor name, first match wins.
	 * Accu-Chek and Velveria need API 18 or later and fall back to manual entry with a toast. A
	 * blank name starts nothing and this screen stays open.
	 */
	private void RedirectGlucose() {
		Sensor_db db_glucose = new Sensor_db(ShowGlucoseActivity.this);// check
																		// sensor

		String sensor_name = db_glucose.SelectGlucose_sensor_Name();
		if (sensor_name.contains("One Touch Ultra")) {
			final Intent intent_glucose = new Intent(getApplicationContext(),
					GlucoseReader.class);

			startActivity(intent_glucose);

			overridePendingTransition(0, 0);
			finish();
		} else if (sensor_name.contains("Bayer")) {
			final Intent intent_glucose = new Intent(getApplicationContext(),
					GlucoseReader.class);

			startActivity(intent_glucose);
			overridePendingTransition(0, 0);
			finish();
		} else if (sensor_name.contains("Accu-Chek")) {
			// API level 18 is the first with Bluetooth Low Energy support.
			if (Build.VERSION.SDK_INT >= 18) {
				final Intent myIntentguvu = new Intent(getApplicationContext(),
						GlucoseAccuChek.class);
				startActivity(myIntentguvu);
				finish();

			} else {
				Toast.makeText(getBaseContext(), "not support ble",
						Toast.LENGTH_SHORT).show();
				final Intent myIntent = new Intent(getApplicationContext(),
						GlucoseEntry.class);
				startActivity(myIntent);
				finish();

			}
		} else if (sensor_name.contains("Velveria")) {
			if (Build.VERSION.SDK_INT >= 18) {
				final Intent VelveriaGlucose = new Intent(getApplicationContext(),
						GlucoseVelveria.class);
				startActivity(VelveriaGlucose);
				finish();

			} else {

				Toast.makeText(getBaseContext(), "not support ble",
						Toast.LENGTH_SHORT).show();
				final Intent myIntentGlucose = new Intent(
						getApplicationContext(), GlucoseEntry.class);
				startActivity(myIntentGlucose);
				finish();
			}
		} else if (sensor_name.trim().length() > 0)// manual
		{
			final Intent intentglucoseauto = new Intent(getApplicationContext(),
					GlucoseEntry.class);
			startActivity(intentglucoseauto);
			finish();
		}
		// Closes Sensor_db's cursor and the database whichever branch ran, including the
		// blank-name case.
		db_glucose.cursorsensor.close();
		db_glucose.close();
	}

	private void delete_last_meassurement() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appClass.setBundle(extras);
		} else {
			extras = appClass.getBundle();
		}
		dbglucose.UpdateglucoseData(extras.getInt("glucoseid"));
	}

	public void errorShow(String error) {
		txt_errorMsg.setVisibility(View.VISIBLE);
		// Cancels any running fade and restores full opacity, so a message shown again soon after
		// fading out is visible.
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1.0f);

		txt_errorMsg.setText(error);
		NextButton.setEnabled(false);

		final Timer timer = new Timer(); // Set new Timer
		// First runs after 3000 ms. On the UI thread it fades and hides the message, re-enables
		// Next and cancels the timer, so the 3000 ms period does not fire again once that has run.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						txt_errorMsg.animate().alpha(0.0f);
						txt_errorMsg.setVisibility(View.GONE);
						NextButton.setEnabled(true);
						timer.cancel();

					}
				});
			}
		}, 3000, 3000);

	}

	private void redirector() {

		// auto redirect to redirect() after timeout
		Handler handler = redirectHandler;
		// Clearing earlier callbacks keeps only one pending timeout, so a resume cannot queue two
		// redirects.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				ActivityManager am = (ActivityManager) getApplicationContext()
						.getSystemService(ACTIVITY_SERVICE);
				// Redirects only if the top activity of the running task is this class, checked by
				// its full name. On any other screen the timeout passes without effect.
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				if (cn.getClassName()
						.equals("com.zaldatix.telehealth.ShowGlucoseActivity")) {
					redirect();
				}

			}
		}, 15000);

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		resumeFlag = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onPause" + resumeFlag);
		// Only a return after onPause restarts the 15 s timer, with the flag cleared so the
		// reading can be accepted. The first start was already handled by onCreate.
		if (resumeFlag) {
			redirectFlag = 0;
			redirector();
		}
		super.onResume();
	}
}
