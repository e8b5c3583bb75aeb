/*
 * Lets the patient type a blood glucose reading, mark it as pre- or post-meal, and store it before
 * moving on to the results screen. The Next button runs nextClick, which checks the text and fills
 * a ClassMeasurement from the field, the meal radio buttons and several SharedPreferences entries.
 * It then inserts the measurement through Glucose_db and starts ShowGlucoseActivity with the typed
 * text and the returned row id. Rejected or unparsable input goes to errorShow instead, which
 * shows a stored message and locks Next for about three seconds. Focus changes on the field redraw
 * the border of its parent layout, and each resume announces the prompt to accessibility services
 * again.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import com.zaldatix.telehealth.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GlucoseEntry extends Titlewindow  {
	
	/**
	 * Row id returned by Glucose_db.InsertGlucoseMeasurement, passed on to ShowGlucoseActivity as
	 * the "glucoseid" extra.
	 */
	int glucoseId;
	TextView glucoseMessage;
	TextView glucose;
	TextView glucoseText;
	EditText edtglucose;
    private TextView glucoseunit,txt_errorMsg;
	private Button Glucose_Next;
	Dialog dialog;
	RelativeLayout glucoseParent;
	/**
	 * Meal context saved with the reading: 1 when Pre_Meal is checked, 2 when Post_Meal is
	 * checked, and it keeps its starting 3 when neither is checked.
	 */
	int Prompt_Flag=3;
	RadioGroup radioGroup1;
	RadioButton Pre_Meal,Post_Meal;
	private static final String TAG = "Glucose Manual Entry Sierra";
	/**
	 * Last focus-announcement task posted in onPostResume, kept so the next resume can remove it
	 * before posting a new one.
	 */
	private Runnable accessibilityFocusRunnable;

	// Any message posted here triggers the same action as the Next button
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			nextClick();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_glucose_entry);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		appClass.isSupportEnable = true;
		txt_errorMsg = (TextView)this.findViewById(R.id.txt_errorMsg);
		glucoseunit = (TextView) findViewById(R.id.glucoseunit);
		Typeface myTypeFace1 = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Light.otf");
		glucoseunit.setTypeface(myTypeFace1,Typeface.BOLD);
		try
		{
			
		Glucose_Next = (Button)findViewById(R.id.btn_bloodGlucoseNext);
		
		Glucose_Next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				appClass.appTracking("Blood Glucose manual entry page","Click on Next button");
				nextClick();
			}
		});
		
		glucoseMessage = (TextView) findViewById(R.id.glucosemessage);
		glucose = (TextView) findViewById(R.id.glucose);
		
		
		glucoseText = (TextView) findViewById(R.id.glucose);
		Pre_Meal = (RadioButton)findViewById(R.id.Pre_Meal);
		Post_Meal= (RadioButton)findViewById(R.id.Post_Meal);
		radioGroup1 = (RadioGroup)findViewById(R.id.radioGroup1);
		
		
		
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Maps the checked id to its position in the group: index 0 highlights Pre_Meal
				// and greys Post_Meal, index 1 does the reverse, and any other index leaves both
				// colours unchanged.
				View radioButtonView = radioGroup1.findViewById(checkedId);
				int index = radioGroup1.indexOfChild(radioButtonView);

				switch (index) {
				case 0: // first button
					Pre_Meal.setTextColor(getResources().getColor(R.color.accessibility_orange));
					Post_Meal.setTextColor(getResources().getColor(R.color.gray1));
				
	                  
					
					break;
				case 1: //second button
					Post_Meal.setTextColor(getResources().getColor(R.color.accessibility_orange));
					Pre_Meal.setTextColor(getResources().getColor(R.color.gray1));
					
					
					break;
				
				}
				
			}
		});
		
		
		Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		glucoseMessage.setTypeface(myTypeFace,Typeface.BOLD);
		glucoseText.setTypeface(myTypeFace,Typeface.NORMAL);
		glucose.setTypeface(myTypeFace,Typeface.NORMAL);
		
		Pre_Meal.setTypeface(myTypeFace,Typeface.NORMAL);
		Post_Meal.setTypeface(myTypeFace,Typeface.NORMAL);
	
	    
		glucoseParent = (RelativeLayout) findViewById(R.id.glucoseParent);
		edtglucose = (EditText) findViewById(R.id.glucosevalue);
		
			
		
		// Builds a new white, stroked background for the parent layout on every focus change, so
		// the border around the field is dark orange while it has focus and returns to the normal
		// border colour when focus leaves.
		edtglucose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					GradientDrawable editTextFocusDrawable = new GradientDrawable();
					editTextFocusDrawable.setColor(Color.WHITE);
					int widthInPixels = 2;
					// Scales the 2 dp stroke by the display density: a density of 2.0 gives 4 px
					// and 1.5 gives 3 px.
					widthInPixels = Math.round(widthInPixels * getResources().getDisplayMetrics().density);
					
					if(arg1){//has focus
						editTextFocusDrawable.setStroke(widthInPixels, getResources().getColor(R.color.Mob_Orange_Dark));
		                  
					}else{
						editTextFocusDrawable.setStroke(widthInPixels, getResources().getColor(R.color.Mob_EditText_Border));
	                }
					
					// setBackground is only available from API 16, so older devices fall back to
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < 16) {
						glucoseParent.setBackgroundDrawable(editTextFocusDrawable);
					    
					} else {
					    //... if Android version is 4.1+
						glucoseParent.setBackground(editTextFocusDrawable);
					    
					}
					
					
				}
			});
		}catch(Exception ex){}
	}
		 
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				glucoseMessage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		// Removing the previous task first stops repeated resumes from stacking announcements; the
		// focus event for glucoseMessage fires 500 ms after the resume.
		glucoseMessage.removeCallbacks(accessibilityFocusRunnable);
		accessibilityFocusRunnable = runnable;
		glucoseMessage.postDelayed(runnable, 500);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the default branch exists, so every key goes to the superclass handler.
		switch(keyCode){
		default:
			return super.onKeyDown(keyCode, event);
		}
	
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	 /**
	  * Empty override: the back key is swallowed and does not close this screen.
	  */
	 @Override
	 public void onBackPressed() {
	     return;
	 }
	
	private void nextClick()
	{
		try
		{
			// Empty text and a lone "." leave the value at 0 without parsing; any other text goes
			// to parseDouble, so letters throw NumberFormatException and end in the catch below.
			String str_glucoseVal = edtglucose.getText().toString();
			double glucoseVal = 0;
			if(!str_glucoseVal.equals("") && !str_glucoseVal.equals("."))
			{
				glucoseVal = Double.parseDouble(str_glucoseVal);
			}
			
			
			Glucose_db db = new Glucose_db(this);
			// Accepts only non-empty text with no dot and a nonzero value: "120" passes, while
			// "12.5" (dot), "0" and "" (value 0) go to the error branch.
			if(edtglucose.getText().toString().length()>=1 && !edtglucose.getText().toString().contains(".") && glucoseVal!=0){
				/*get Glucose_ID */
				Constants.getdroidPatientid();
				ClassMeasurement classMeasurement = new ClassMeasurement();
				SharedPreferences ApplicationTypeFlow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Activity.MODE_PRIVATE);
				int flow = ApplicationTypeFlow.getInt("flow", 0);
				// In flow 1 the section date is set to the current patient-time-zone time before
				// it is read back below; in other flows the stored value, or "0" if none was
				// stored, is used.
				if(flow == 1)
				{
					SharedPreferences sectiondate = getSharedPreferences("sectiondate", Activity.MODE_PRIVATE);
					SharedPreferences.Editor sectiondateeditor = sectiondate.edit();
					sectiondateeditor.putString("sectiondate", Util.get_patient_time_zone_time(GlucoseEntry.this));
					sectiondateeditor.commit();
				}
				// Timestamp formatted in the US locale with a 12-hour clock and an AM/PM marker.
				String LastUpdate = (new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US)).format(new Date());
				if (this.Pre_Meal.isChecked()) {
					Prompt_Flag = 1;
				}
				if (this.Post_Meal.isChecked()) {
					Prompt_Flag = 2;
				}
				classMeasurement.setLast_Update_Date(LastUpdate);
				classMeasurement.setStatus(0);
				// Integer.parseInt throws for digits too large for an int, such as "99999999999",
				// even though parseDouble accepted them; the insert is then skipped and the catch
				// shows the validation message.
				classMeasurement.setGlucose_Value(Integer.parseInt(edtglucose.getText().toString()));
				classMeasurement.setInputmode(1);
				SharedPreferences section_date = getSharedPreferences("sectiondate", Activity.MODE_PRIVATE);
				String sec_date = section_date.getString("sectiondate", "0");
				SharedPreferences AMorPm_ps = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, Activity.MODE_PRIVATE);
				// Defaults to "AM" when no time slot has been stored.
				String timeslot = AMorPm_ps.getString("timeslot","AM");
				classMeasurement.setSectionDate(sec_date);
				classMeasurement.setTimeslot(timeslot);
				classMeasurement.setPrompt_flag(""+Prompt_Flag);
				glucoseId = db.InsertGlucoseMeasurement(classMeasurement);
				/*get Glucose_ID end here*/
				
				Intent i = new Intent(getApplicationContext(),ShowGlucoseActivity.class);
				// Both extras are taken before the field is cleared on the next lines.
				i.putExtra("text", edtglucose.getText().toString());
				i.putExtra("glucoseid", glucoseId);
				edtglucose.setText("");
				
				// Starts the results screen, then finishes this one, stops playback through Util
				// and turns off the switch animation with overridePendingTransition(0, 0).
				startActivity(i);
				finish(); //remove the current view
				Util.stopPlaySingle();
				this.overridePendingTransition(0, 0);
				
			}
			else{
				SharedPreferences GlucoseValidationErrorMessageSP = getSharedPreferences("ERROR_MSG", Activity.MODE_PRIVATE);
				// The message text comes from the ERROR_MSG preferences, and "-1" is shown when it
				// was never stored.
				String ErrorMsssge = GlucoseValidationErrorMessageSP.getString("GlucoseValidationErrorMessage", "-1");
			errorShow(ErrorMsssge);//glucosevalidation
			
			}
	}
		catch(Exception e)
		{
			// Any exception in the steps above, such as unparsable text or an int overflow, shows
			// the same validation message.
			errorShow(getSharedPreferences("ERROR_MSG", Activity.MODE_PRIVATE).getString("GlucoseValidationErrorMessage", "-1"));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows errormessage in the error view and keeps Next disabled until the timer hides the
	 * message about three seconds later.
	 */
	public void errorShow(String errormessage)
	{
		
		// Cancelling any running fade and restoring full alpha makes a new error appear at once,
		// even while the previous one is mid-fade.
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1.0f);
		txt_errorMsg.setVisibility(View.VISIBLE);
		txt_errorMsg.setText(errormessage);
		Glucose_Next.setEnabled(false);
		
		final Timer toast_timer = new Timer();

		// The task is scheduled to repeat every 3000 ms, but the UI-thread runnable cancels the
		// timer on its first run, so the message is hidden once, 3 s after it appears.
		toast_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on a background thread, so the view changes are posted to the UI
				// thread.
				GlucoseEntry.this.runOnUiThread(new Runnable() {
					public void run() {
						
						// Visibility is set to GONE right after the fade is started, so the view
						// disappears at once instead of visibly fading.
						txt_errorMsg.animate().alpha(0.0f);
						txt_errorMsg.setVisibility(View.GONE);
						Glucose_Next.setEnabled(true);
						toast_timer.cancel();
					}
				});
			}
		}, 3000,3000);
	}
	
}
