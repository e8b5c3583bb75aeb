/*
 * Lets the patient type systolic, diastolic and pulse values and saves them as a manual blood
 * pressure reading. The Next button walks focus from systolic to diastolic to pulse, using flags
 * that onFocusChange keeps, and calls nextClick from pulse or when no field has been focused.
 * nextClick checks the three strings and inserts a ClasssPressure row through Pressure_db. It then
 * opens ShowPressureActivity with the values and the new row id and finishes. Failed checks show a
 * timed error through errorShow, which disables Next until the message clears.
 */
package com.zaldatix.telehealth;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This is the Blood Pressure entry class.
 * Here we can enter SYS, DIA and Pulse
 * Values will be validated and stored in db.
 */

public class PressureEntry extends Titlewindow implements View.OnFocusChangeListener {

	/* Initialization of variables */
	private Button Pressure_Next;
	Dialog dialog;
	/**
	 * Row id returned by InsertPressure, passed on to ShowPressureActivity.
	 */
	int pressureId;
	private EditText edtsystolic, edtdiastolic, edtupulse;
	private TextView txt_errorMsg;
	private TextView txtitle;
	Pressure_db dbcreatepressure = new Pressure_db(this);
	private String TAG="PressureEntry";
	@SuppressLint("HandlerLeak")


	/* Creating handler for click Next button
	 * nextClick
	 */
	private final Handler mHandler = new Handler() {
		// Any message delivered to this handler runs nextClick, whatever its content.
		@Override
		public void handleMessage(Message msg) {
			nextClick();
		}
	};

	/**
	 * After any field has gained focus, exactly one flag is true. Before that all three are false,
	 * so the first Next press validates immediately.
	 */
	private boolean isSysFocus = false;
	private boolean isDiaFocus = false;
	private boolean isPulseFocus = false;


	/* Creating layout activity 
	 * get the values from layout
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pressure_entry);
		ActionBar actionbar = getActionBar();
		actionbar.setTitle(getResources().getString(R.string.actionbar_name));
		txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
		txtitle = (TextView) findViewById(R.id.txtitle);
		appClass.isSupportEnable = true;
		Pressure_Next = (Button) findViewById(R.id.btn_bloodPressureNext);
		edtsystolic =(EditText) findViewById(R.id.edtsys);
		edtdiastolic =(EditText) findViewById(R.id.edtdia);
		edtupulse =(EditText) findViewById(R.id.edtpulse);
		edtsystolic.setOnFocusChangeListener(this);
		edtdiastolic.setOnFocusChangeListener(this);
		edtupulse.setOnFocusChangeListener(this);
		
		Pressure_Next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appClass.appTracking("Blood Pressure manual entry page", "Click on Next button");
				// Example: with the cursor in systolic, Next only moves focus to diastolic and
				// nothing is saved; a press while pulse is focused saves.
				if(isSysFocus) {
					edtdiastolic.requestFocus();
				} else if (isDiaFocus) {
					edtupulse.requestFocus();
				} else if (isPulseFocus) {
					nextClick();
				} else {
					nextClick();
				}
				
			}
		});
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Runnable command = new Runnable() {
			@Override
			public void run() {
				// Runs on the scheduler's thread 500 ms after resume and moves accessibility focus
				// to the title.
				txtitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(command, 500L, TimeUnit.MILLISECONDS);
		// shutdown still lets the already scheduled delayed task run, and then the thread ends.
		scheduler.shutdown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/* validate values and store into db
	 * nextClick
	 */

	private void nextClick() {
		String droidpatientid = Constants.getdroidPatientid();
		// An empty field or a lone "." leaves its value at 0.0, which fails the non-zero check
		// below.
		double val = 0.0, pulse, dia = 0;
		try {
			String sysstr = edtsystolic.getText().toString();
			val = 0.0;
			if (!sysstr.equals(""))
				if (!sysstr.equals("."))
					val = Double.parseDouble(sysstr);
			String diastr = edtdiastolic.getText().toString();
			dia = 0.0;
			if (!diastr.equals(""))
				if (!diastr.equals("."))
					dia = Double.parseDouble(diastr);
			String pulsestr = edtupulse.getText().toString();
			pulse = 0.0;
			if (!pulsestr.equals(""))
				if (!pulsestr.equals("."))
					pulse = Double.parseDouble(pulsestr);
			Log.i(TAG, "VALUE:"+ val+" "+pulse);
			// Each field must be 1 to 3 characters, contain no ".", and parse to a non-zero
			// number. "120", "80" and "72" pass; "120.5" fails on the dot, "1200" on length and
			// "0" on zero. Text that cannot be parsed throws and reaches the catch, which shows
			// the same message.
			if (edtsystolic.getText().toString().length() >= 1 &&
					edtdiastolic.getText().toString().length() >= 1 &&
					edtupulse.getText().toString().length() >= 1 &&

					!edtsystolic.getText().toString().contains(".") &&
					!edtdiastolic.getText().toString().contains(".") &&
					!edtupulse.getText().toString().contains(".") &&

					edtupulse.getText().toString().length() <= 3 &&
					edtsystolic.getText().toString().length() <= 3 &&
					edtdiastolic.getText().toString().length() <= 3 && 
					(val != 0.0 && pulse != 0.0 && dia != 0.0)) {


				/* set section date when flow value is 1 */
				SharedPreferences sectiondatePrefrence = getSharedPreferences(
						CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
				int flow = sectiondatePrefrence.getInt("flow", 0);
				// When flow is 1, the section date is reset to the current patient time zone time.
				// Otherwise the previously stored value, or "0", is used below.
				if (flow == 1) {
					SharedPreferences sectiondate = getSharedPreferences("sectiondate", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sectiondate.edit();
					editor.putString("sectiondate", Util.get_patient_time_zone_time(PressureEntry.this));
					editor.commit();
				}

				/* get the current time slot from preference */
				SharedPreferences timeslotPrefrence = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, Context.MODE_PRIVATE);
				String timeslot = timeslotPrefrence.getString("timeslot", "AM");

				ClasssPressure objPressure = new ClasssPressure();

				objPressure.setPatient_Id(droidpatientid);
				// The dot and length checks above make these strings whole numbers of at most
				// three characters, so Integer.parseInt accepts them.
				objPressure.setSystolic(Integer.parseInt(edtsystolic.getText().toString()));
				objPressure.setDiastolic(Integer.parseInt(edtdiastolic.getText().toString()));
				objPressure.setPulse(Integer.parseInt(edtupulse.getText().toString()));
				objPressure.setInputmode(1);
				objPressure.setTimeslot(timeslot);
				Log.e(TAG, "Slot >>>" + timeslot);

				SharedPreferences sectiondate1 = getSharedPreferences("sectiondate", Context.MODE_PRIVATE);
				objPressure.setSectionDate(sectiondate1.getString("sectiondate", "0"));
				objPressure.setPrompt_flag("4");

				Log.e(TAG,"Pressure value saving to db");
				pressureId = dbcreatepressure.InsertPressure(objPressure);

				Intent intent = new Intent(PressureEntry.this,ShowPressureActivity.class);
				intent.putExtra("sys", edtsystolic.getText().toString());
				intent.putExtra("dia", edtdiastolic.getText().toString());
				intent.putExtra("pulse", edtupulse.getText().toString());
				intent.putExtra("pressureid", pressureId);

				// The fields are cleared before the next screen starts and this activity finishes.
				edtsystolic.setText("");
				edtdiastolic.setText("");
				edtupulse.setText("");
				Log.e(TAG, "Redirecting to show Pressure Page");
				startActivity(intent);
				PressureEntry.this.finish();
				overridePendingTransition(0, 0);
			} else {
				Log.e(TAG, "Invalid Pressure value entered by user");
				SharedPreferences pref = getSharedPreferences("ERROR_MSG",Context.MODE_PRIVATE);
				String msgalert = pref.getString("PressureValidationErrorMessage","-1");
				errorShow(msgalert);
			}

		} catch (Exception ex) {
			Log.e(TAG, "Could not save pressure entry", ex);
			errorShow(getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE).getString("PressureValidationErrorMessage", "-1"));
		}

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/* set visible when error occur
	 * errorShow 
	 */
	public void errorShow(String errmsg){
		// Cancelling any running fade and restoring alpha makes a repeated error visible at once.
		txt_errorMsg.setVisibility(View.VISIBLE);
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1.0f);
		txt_errorMsg.setText(errmsg);
		Pressure_Next.setEnabled(false);
		final Timer timer = new Timer();
		// The timer fires on its own thread after 3000 ms and hands the view changes to the UI
		// thread. Cancelling it on the first run stops the 3000 ms period from repeating.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txt_errorMsg.animate().alpha(0);
						txt_errorMsg.setVisibility(TextView.GONE);
						Pressure_Next.setEnabled(true);
						timer.cancel();
					}
				});
			}
		}, 3000, 3000);
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Flags change only when a field gains focus. Losing focus leaves them as they were, so
		// the last focused field stays flagged.
		switch (v.getId()) {
		case R.id.edtsys:
			if (hasFocus) {
				isSysFocus = true;
				isDiaFocus = false;
				isPulseFocus = false;
			}
			break;
		case R.id.edtdia: 
			if (hasFocus) {
				isSysFocus = false;
				isDiaFocus = true;
				isPulseFocus = false;
			}
			break;
		case R.id.edtpulse: 
			if (hasFocus) {
				isSysFocus = false;
				isDiaFocus = false;
				isPulseFocus = true;
			}
			break;
		case R.id.btn_bloodPressureNext: 
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Do Nothing
	}
}
