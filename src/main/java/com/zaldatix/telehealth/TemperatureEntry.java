/*
 * Lets a user type a temperature reading and saves it. onCreate picks the unit label and the
 * isCelsius flag from the stored unit id, marks the session as manual entry, and styles the input
 * border on focus. The Next button calls nextClick, which validates the text and converts Celsius
 * input to Fahrenheit. It then stores a ClassTemperature record through Temperature_db and opens
 * ShowTemperatureActivity with the entered value and the new row id, finishing this screen.
 * Invalid input goes to errorShow, which shows the stored validation message and disables Next for
 * three seconds. Back presses are ignored.
 */
package com.zaldatix.telehealth;

import android.app.ActionBar;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassTemperature;
import com.zaldatix.telehealth.dal.Temperature_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TemperatureEntry extends Titlewindow {
	/**
	 * Row id returned by the database insert, passed on as the "tempid" extra.
	 */
	int tempId;
	Dialog dialog;
	EditText edttemp;
	TextView tempMessage;
	TextView tempUnit;
	RelativeLayout tempParent;
	TextView temptext;
	private String TAG = "TemperatureEntry Sierra";
	private Button temperature_Next;
	private TextView txt_errorMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.activity_temperature_entry);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.actionbar_name));
		
		txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
		
		appClass.isSupportEnable = true;
		temperature_Next = (Button) findViewById(R.id.btn_temperatureNext);
		temperature_Next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appClass.appTracking("Temperature manual entry page", "Click on Next button");
				nextClick();
			}
		});

		tempMessage = (TextView) findViewById(R.id.temperaturemessage);
		temptext = (TextView) findViewById(R.id.temptext);
		tempUnit = (TextView) findViewById(R.id.tempunit);
		
		Typeface Fon2 = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		tempMessage.setTypeface(Fon2, Typeface.BOLD);
		temptext.setTypeface(Fon2, Typeface.NORMAL);

		Typeface Fon = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Light.otf");
		tempUnit.setTypeface(Fon, Typeface.BOLD);

		SharedPreferences sypload = getSharedPreferences(CommonUtilities.USER_SP, 0);

		// Unit id 1 selects Celsius; any other value, including the missing-key default -1, keeps
		// the Fahrenheit label and leaves isCelsius false.
		int temp_unit_id = sypload.getInt("temperature_unit_id", -1);
		SharedPreferences.Editor sy = sypload.edit();
		// Marks that the reading came from manual entry; commit writes the preference
		// synchronously.
		sy.putInt("manualEntry", 1);
		sy.commit();

		if (temp_unit_id == 1) {
			tempUnit.setText(getResources().getText(R.string.tempunit_C));
			isCelsius = true;
		} else {
			tempUnit.setText(getResources().getText(R.string.tempunit));
		}
		
		tempParent = (RelativeLayout) findViewById(R.id.tempParent);
		edttemp = (EditText) findViewById(R.id.tempvalue);
		// On each focus change, the input's parent gets a fresh white background whose border
		// colour reflects focus.
		edttemp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				GradientDrawable gradientDrawable = new GradientDrawable();
		        gradientDrawable.setColor(Color.WHITE);
		        // Scales 2 dp by the display density, so a density of 2.0 draws a 4 px border.
		        int strokeWidth = Math.round(2 * getResources().getDisplayMetrics().density);
		        if (hasFocus) {
		        	gradientDrawable.setStroke(strokeWidth, getResources().getColor(R.color.Mob_Orange_Dark));
				}else {
		        	gradientDrawable.setStroke(strokeWidth, getResources().getColor(R.color.Mob_EditText_Border));
				}
		        // setBackground exists only from API 16, so older devices use
		        // setBackgroundDrawable.
		        if (Build.VERSION.SDK_INT < 16) {
		        	tempParent.setBackgroundDrawable(gradientDrawable);
		        }else {
		        	tempParent.setBackground(gradientDrawable);
				}
			}
		});
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Sends an accessibility focus event for the message 500 ms after resume. The event is
		// sent from the executor's thread, not the main thread.
		Runnable mRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	tempMessage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	        }
	    };
	    ScheduledExecutorService mStartTimeScheduler = Executors.newSingleThreadScheduledExecutor();
	    mStartTimeScheduler.schedule(mRunnable, 500L, TimeUnit.MILLISECONDS);
	    // shutdown still lets the already scheduled task run, since a scheduled executor runs
	    // pending delayed tasks after shutdown by default; the thread then ends.
	    mStartTimeScheduler.shutdown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop() {
		Log.i(TAG, "--on stop temp entry---- ");
		super.onStop();
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			nextClick();
		}
	};
	/**
	 * Set only in onCreate from the stored unit id; nextClick reads it to decide whether to
	 * convert.
	 */
	boolean isCelsius = false;

	private void nextClick() {
		try {
			double num = 0;
			String cnum = edttemp.getText().toString();
			// Empty text and a lone "." leave num at 0, which the check below rejects; any other
			// non-numeric text throws, and the outer catch ends the method with no message.
			if (!cnum.equals("") && !cnum.equals("."))
				num = Double.parseDouble(cnum);
			Log.i(TAG, "VALUE:" + num);

			Temperature_db temperature_db = new Temperature_db(TemperatureEntry.this);
			String templength = edttemp.getText().toString();
			/**
			 * Check for "." entered only or zero"0":
			 */
			if ( (templength.length() >= 1) && ( !templength.equals(".") ) && !(num==0)) {
				double templengthFloat = Double.parseDouble(templength);
				// A five-character entry must have its decimal point at index 3: "100.4" passes,
				// while "98.65" and "10000" are rejected.
				if( (templength.length() == 5) && (Character.valueOf(templength.charAt(3)).charValue() != '.')) {
					SharedPreferences error_msg = TemperatureEntry.this.getSharedPreferences("ERROR_MSG", 0);
					String errorText = error_msg.getString("TemperatureValidationErrorMessage", "-1");
					errorShow(errorText);
					return;	
				}
				// Values above 999.9 are rejected; for example, "1000.5" passes the length check
				// but fails here.
				if (!(templengthFloat <= 999.9)) {
					SharedPreferences error_msg = TemperatureEntry.this.getSharedPreferences("ERROR_MSG", 0);
					String errorText = error_msg.getString("TemperatureValidationErrorMessage", "-1");
					errorShow(errorText);
					return;
				}

				// In flow 1 the current patient-time-zone time is saved as the section date before
				// it is read back below. In other flows the previously stored date, or "0", is
				// used.
				if (getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).getInt("flow", 0) == 1) {
					/* save the section date */
					SharedPreferences sysectiondate = getSharedPreferences("sectiondate", 0);
					SharedPreferences.Editor syedsectiondate = sysectiondate.edit();
					syedsectiondate.putString("sectiondate", Util.get_patient_time_zone_time(TemperatureEntry.this));
					syedsectiondate.commit();
				}

				Constants.getdroidPatientid();

				ClassTemperature tempobject = new ClassTemperature();
				// rawTemp keeps the value in the user's unit for display, while num_temp is always
				// Fahrenheit for storage. For example, 37 in Celsius stores 1.8 * 37 + 32 = 98.6.
				double rawTemp = Util.round(Double.parseDouble(edttemp.getText().toString()));
				double num_temp;
				if(isCelsius){
					num_temp = Util.round((1.8 * (Double.parseDouble(edttemp.getText().toString())) + 32));
				}else{
					num_temp = Util.round((Double.parseDouble(edttemp.getText().toString())));
				}
				
				// Locale.US keeps the AM/PM marker in English whatever the device language is.
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
				tempobject.setLastUpdateDate(df.format(new Date()));
				tempobject.setStatus(0);
				tempobject.setTemperatureValue(num_temp + "");
				
				Calendar calendar = Calendar.getInstance();
				Date d = calendar.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
				String fromdate = sdf.format(d);
				calendar.add(Calendar.DATE, 1);
				d = calendar.getTime();
				sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
				String todate = sdf.format(d);
				tempobject.setInputmode(1);
				SharedPreferences spsectiondate = getSharedPreferences("sectiondate", 0);
				String sectiondate = spsectiondate.getString("sectiondate", "0");
				SharedPreferences spTimeslot = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0);
				// A missing time slot defaults to "AM".
				String timeslot = spTimeslot.getString("timeslot", "AM");
				tempobject.setSectionDate(sectiondate);
				tempobject.setTimeslot(timeslot);
				tempId = temperature_db.InsertTemperatureMeasurement(tempobject);

				Log.i(TAG, "User Entered tepm- " + num_temp);						
				Intent intent = new Intent(TemperatureEntry.this, ShowTemperatureActivity.class);
				intent.putExtra("temp", rawTemp + "");
				intent.putExtra("tempid", tempId);
				// The field is cleared and this screen finishes, so the user does not come back to
				// it. overridePendingTransition(0, 0) suppresses the transition animation.
				edttemp.setText("");
				startActivity(intent);
				finish();
				overridePendingTransition(0,0);
				Log.e(TAG, "Redirecting to show temp page");
			} else {
				
				SharedPreferences error_msg = TemperatureEntry.this.getSharedPreferences("ERROR_MSG", 0);
				String errorText = error_msg.getString("TemperatureValidationErrorMessage", "-1");
				errorShow(errorText);									
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
	}

	@Override
	public void onBackPressed() {
		// back button disabled
	}

	/**
	 * Shows the message and disables Next. When no message is stored, the default "-1" is
	 * displayed.
	 */
	public void errorShow(String errorText){
		txt_errorMsg.setVisibility(View.VISIBLE);
		txt_errorMsg.animate().alpha(1);
		txt_errorMsg.setText(errorText);
		temperature_Next.setEnabled(false);
		final Timer timer = new Timer();
		// hide error msg after 3 seconds
		int errorMsgTiming=3000;
         // Runs first after 3000 ms with a 3000 ms period, but the first run cancels the timer, so
         // it hides the message once. The UI changes are posted to the main thread because
         // TimerTask runs on the timer's own thread.
         timer.schedule(new TimerTask() {
			
			@Override
			public void run() 
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{					
						 txt_errorMsg.animate().alpha(0); 
						 txt_errorMsg.setVisibility(View.GONE); 
						 temperature_Next.setEnabled(true); 
                         timer.cancel(); 
				     } 
				});			
			}
		}, errorMsgTiming,errorMsgTiming);
	}

}
