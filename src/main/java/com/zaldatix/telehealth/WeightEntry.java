/*
 * Lets the patient type a weight by hand, checks it, stores it and moves on to the result screen.
 * onCreate picks the unit from the sensor database, styles the views and adds a focus border to
 * the input box. The Next button, or any message sent to mHandler, runs nextClick. nextClick
 * parses and validates the text and shows a timed error through errorShow when the input is bad.
 * Otherwise it builds a ClassWeight, inserts it with Weight_db, and starts ShowWightActivity with
 * the new row id before finishing this screen. unitval is set once in onCreate and decides whether
 * the entry is converted before saving.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassWeight;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.Weight_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WeightEntry extends Titlewindow {
	Dialog dialog;
	Sensor_db dbSensor = new Sensor_db(this);

	TextView weightText, weightMessage, weightUnit;
	RelativeLayout weightParent;
	EditText edtpulse;

	/**
	 * 0 means the entry is saved as typed; 1, set when the sensor unit name contains "Kilogram",
	 * means it is multiplied by 2.20462 before saving.
	 */
	int unitval = 0;

	private Button W_Next;
	private static String TAG = "WeightEntry";
	/**
	 * Row id returned by Weight_db.InsertWeight for the last saved entry; it is passed on to the
	 * result screen.
	 */
	int measureId;
	TextView error_display;

	/**
	 * Any message delivered here runs the same save-and-continue path as the Next button.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			nextClick();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_weight_entry);
		getActionBar().setTitle(this.getResources().getString(R.string.actionbar_name));

		error_display = (TextView) findViewById(R.id.error_display);
		edtpulse = (EditText) findViewById(R.id.weightvalue);
		weightParent = (RelativeLayout) findViewById(R.id.weightParent);

		// The support flag on the shared application object is switched on for this screen;
		// Welcome_Activity switches it off.
		appClass.isSupportEnable = true;

		W_Next = (Button) findViewById(R.id.btn_weightNext);
		W_Next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				appClass.appTracking("Weight manual entry page", "Click on Next button");
				nextClick();
			}
		});

		weightText = (TextView) findViewById(R.id.weight);
		weightMessage = (TextView) findViewById(R.id.weightmessage);
		weightUnit = (TextView) findViewById(R.id.weightunit);
		// Everything from the unit lookup down sits in one try: if any step throws, the rest is
		// skipped with only a log line, so the unit label and the focus border may be left unset.
		try {
			// Without a "Kilogram" match the unit label keeps its layout text and unitval stays 0.
			if (dbSensor.measureunitName().contains("Kilogram")) {
				weightUnit.setText(" kg");
				unitval = 1;
			}

			Typeface rBold = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
			weightText.setTypeface(rBold, Typeface.NORMAL);
			weightMessage.setTypeface(rBold, Typeface.BOLD);

			Typeface wBold = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Light.otf");
			weightUnit.setTypeface(wBold, Typeface.BOLD);

			SharedPreferences sharedpreferences2 = getSharedPreferences(
					CommonUtilities.CLUSTER_SP, 0);
			String ApkType = sharedpreferences2.getString("clustorNo",
					"-1");

			edtpulse.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// A fresh border drawable is built on every focus change and replaces the
					// background of the parent layout, not of the EditText itself.
					GradientDrawable border = new GradientDrawable();
					border.setColor(Color.WHITE); // white background
					// Stroke is 2 dp scaled by the display density; e.g. a density of 2.0 gives 4 px.
					int strokeWidth = Math.round(2 * getResources()
							.getDisplayMetrics().density);

					if (hasFocus) {
						border.setStroke(
								strokeWidth,
								getResources().getColor(
										R.color.Mob_Orange_Dark)); // border
						// of
						// some
						// color
					} else {
						border.setStroke(
								strokeWidth,
								getResources().getColor(
										R.color.Mob_EditText_Border)); // border
						// of
						// some
						// color
					}

					// View.setBackground exists only from API 16, so older devices use the
					// deprecated setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < 16) {
						weightParent.setBackgroundDrawable(border);
					} else {
						weightParent.setBackground(border);
					}
				}
			});
			Log.i(TAG, "-------------------oncreate--------------  weight entry  activity");
		} catch (Exception e) {
			Log.i(TAG, " Exception  wt entry on create ");
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Sends a focus accessibility event for the message text so a screen reader announces it
		// once the screen is shown.
		Runnable runnable = new Runnable() {
			public void run() {
				weightMessage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		// By default shutdown() does not cancel delayed tasks that are already scheduled, so the
		// event still fires after 500 ms and the worker thread ends afterwards.
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
		worker.schedule(runnable, 500L, TimeUnit.MILLISECONDS);
		worker.shutdown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty so the back key does nothing on this screen; the user leaves only through Next.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Walks every running service and returns true when one has the AdviceService class name,
	 * false if none match.
	 */
	private boolean isMyAdviceServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zaldatix.telehealth.service.AdviceService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onStop() {
		Log.i(TAG, "-------------------ONSTOP--------------  weight entry  activity");
		super.onStop();
	}

	/**
	 * Validates the typed weight and, if it is accepted, saves it and opens the result screen;
	 * text that parseDouble rejects throws into the outer catch, which only prints the trace and
	 * leaves the screen as it is.
	 */
	public void nextClick() {
		try {
			double value = 0;
			// Empty text and a lone "." are treated as 0, so they reach the error branch instead
			// of throwing in parseDouble.
			if (edtpulse.getText().toString().equals("") || edtpulse.getText().toString().equals(".")) {
				value = 0;
			} else {
				value = Double.parseDouble(edtpulse.getText().toString());
			}
			Log.i(TAG, "VALUE:" + value);
			/** Database object creation */
			Weight_db db_weight = new Weight_db(this);

			String pulse_error_msg = "";

			SharedPreferences sharedPreferenceserr = getSharedPreferences(
					"ERROR_MSG", 0);

			// The short-circuit order matters: the "." and empty checks run before parseDouble.
			// The 999 limit is tested on the number as typed, before any kilogram conversion, so
			// "1000" fails, and "0.0" fails through value == 0.
			if (edtpulse.getText().toString().equals(".") || edtpulse.getText().toString().length() < 1 || Util.round(Double.parseDouble(edtpulse.getText().toString())) > 999 || value == 0) {
				pulse_error_msg = sharedPreferenceserr.getString(
						"WeightValidationErrorMessage", "-1");

				// errorShow disables Next for about three seconds and then hides the message; if
				// no message was stored, the default "-1" is shown.
				errorShow(pulse_error_msg);
				return;
			}
			String patientID = Constants.getdroidPatientid();

			ClassWeight objweight = new ClassWeight();
			objweight.setPatientID(patientID);
			Double listvalue = 0.0;
			// Example in kilogram mode: 70 becomes 70 * 2.20462 = 154.3234 before Util.round; in
			// the other mode 70 is only rounded.
			if (unitval == 0) {
				listvalue = Util.round(Double.parseDouble(edtpulse.getText().toString()));
			} else {
				listvalue = Util.round(Double.parseDouble(edtpulse.getText().toString()) * 2.20462);
			}

			SharedPreferences sharedpreferences4 = getSharedPreferences(
					CommonUtilities.USER_FLOW_SP, 0);
			int pro_type = sharedpreferences4
					.getInt("flow", 0);
			// Flow 1 stamps the section date with the patient time-zone time now; any other flow
			// value reuses the stored date, and Welcome_Activity resets flow to 0.
			if (pro_type == 1) {
				SharedPreferences sp = getSharedPreferences("sectiondate", 0);
				SharedPreferences.Editor editor = sp.edit();
				String reading_time = Util.get_patient_time_zone_time(this);
				editor.putString("sectiondate", reading_time);
				editor.commit();
			}

			objweight.setWeightInKg("" + listvalue);
			objweight.setInputmode(1);
			objweight.setTimeslot(getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0).getString(
					"timeslot", "AM"));

			// Read back after the optional commit above, so flow 1 always gets the fresh time; "0"
			// if nothing was ever stored.
			String sectiondate = getSharedPreferences("sectiondate", 0).getString("sectiondate", "0");

			objweight.setSectionDate(sectiondate);

			Log.e(TAG, "Weightmanual section date-" + sectiondate);

			measureId = db_weight.InsertWeight(objweight);

			Log.e(TAG, "Weight value saved");
			try {
				Intent intent = new Intent(WeightEntry.this,
						ShowWightActivity.class);
				// The result screen gets the rounded value as typed, not the converted value that
				// was saved, plus the row id and type 1.
				intent.putExtra("text", ""
						+ Util.round(Double.parseDouble(edtpulse.getText()
						.toString())));
				intent.putExtra("measureId", measureId);
				intent.putExtra("type", 1);
				// The box is cleared before leaving; finish() then removes this screen and
				// overridePendingTransition(0, 0) turns off the switch animation.
				edtpulse.setText("");
				Log.e(TAG, "Redirecting top show weight page");

				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);

			} catch (Exception e) {
				Log.e(TAG, "Exception in delay!" + e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * user interface portrait/landscape
	 */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Screen orientation support
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows a message for about three seconds with Next disabled, so the user cannot resubmit
	 * while it is visible.
	 */
	public void errorShow(String errormessage) {
		W_Next.setEnabled(false);
		// Cancelling any running fade and resetting alpha makes a repeated call show the text
		// fully even if an earlier fade was under way.
		error_display.animate().cancel();
		error_display.setAlpha(1.0f);
		error_display.setVisibility(View.VISIBLE);
		error_display.setText(errormessage);
		// Each call creates its own Timer thread; the task first runs after 3000 ms and cancels
		// the timer, so the 3000 ms period never fires a second time.
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run off the UI thread, so the view changes are posted to it.
				WeightEntry.this.runOnUiThread(new Runnable() {
					public void run() {
						error_display.animate().alpha(0.0f);
						error_display.setVisibility(View.GONE);
						W_Next.setEnabled(true);
						timer.cancel();

					}
				});
			}
		};
		timer.schedule(timerTask, 3000, 3000);
	}
}
