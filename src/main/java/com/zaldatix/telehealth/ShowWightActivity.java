/*
 * Shows a weight reading taken from the intent extras, or from the bundle kept on GlobalClass when
 * the intent carries none, and lets the user accept it or retake it. Accepting marks the stored
 * measurement valid, sets the retake flag in shared preferences to 0 and opens UploadMeasurement.
 * Retaking deletes the measurement, sets that flag to 1 and opens the reader screen for the
 * configured weight sensor. If neither button is pressed, a 15-second handler callback accepts
 * automatically, but only while this activity is on top and redirectFlag is still 0. onStop raises
 * the flag to block that callback, and onResume after a pause clears it and starts the timer
 * again.
 */
package com.zaldatix.telehealth;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.Weight_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import com.zaldatix.telehealth.util.FontsOverride;
import android.util.Log;
import com.zaldatix.telehealth.util.NumberToString;
import com.zaldatix.telehealth.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class ShowWightActivity extends Titlewindow {

	/**
	 * Database helpers are built with the activity as context. They are used in displyText,
	 * RedirectWeight, delete_last_meassurement and redirect.
	 */
	Sensor_db dbSensor = new Sensor_db(this);
	Weight_db dbCreateWeight = new Weight_db(this);
	private Button NextButton = null;
	private Button RetryButton = null;
	private String TAG = "ShowWeightActivity";
	private GlobalClass appClass;
	TextView msg;
	public int vala = 0;
	MeasureType_db dbsensor1 = new MeasureType_db(this);
	/**
	 * A value of 0 lets the pending auto-accept in redirector call redirect(). Retake and onStop
	 * set it to 1, and onResume after a pause resets it to 0.
	 */
	private int redirectFlag = 0;
	private TextView txt_errorMsg;
	boolean resumeFlag=false;
	private final Handler redirectHandler = new Handler();


	@SuppressLint({ "NewApi", "NewApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_wight);

		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		appClass=(GlobalClass)getApplicationContext();
		appClass.isSupportEnable = true ;

		txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appClass.setBundle(extras);
		}else{
			extras = appClass.getBundle();
		}
		msg = (TextView)findViewById(R.id.t);	

		try {


			// The "type" extra picks the conversion in the kilogram branch below and also
			// overrides the spoken value in playSound.
			vala=extras.getInt("type");

			boolean isKg = dbSensor.measureunitName().contains("Kilogram");
			// A text shorter than 10 characters is parsed as a number and rounded. A longer text
			// is shown as it is.
			if(extras.getString("text").trim().length()<10){
				if(isKg){	
					if(vala==1){
						displyText((""+Double.valueOf(Util.round(Double.valueOf(Double.parseDouble(extras.getString("text").trim()))))));
					}else{
						// In kilogram mode with any type other than 1, the value is divided by
						// 2.204 before rounding. For example, "154.3" gives about 70.009, which is
						// then passed to Util.round.
						displyText((""+Double.valueOf(Util.round(Double.valueOf(Double.parseDouble(extras.getString("text").trim()))/2.204))));
					}

				}
				else {
					// In non-kilogram mode the value is only rounded, with no conversion.
					displyText((""+Double.valueOf(Util.round(Double.valueOf(Double.parseDouble(extras.getString("text").trim()))))));
				}
			}else{

				displyText(extras.getString("text"));

			}
			
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
			FontsOverride.overrideFonts(getApplicationContext(), root);

		} catch (Exception e) {
			// A missing bundle or a non-numeric short text ends up here. Such a failure also skips
			// the font override, but the buttons and the auto-accept timer are still set up below.
			Log.i(TAG," Exception show wt on create ");
		}

		addListenerOnButton();

		Log.i(TAG,"--oncreate completed show wt---- ");

		// This is the first arming of the auto-accept. onResume does not arm it again here,
		// because resumeFlag is still false until a pause.
		redirector();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();       
		// After a 500 ms delay, a one-shot scheduler sends a focus accessibility event to the
		// message view. The shutdown call below still lets this delayed task run, because the
		// default policy of the scheduled executor keeps tasks that are already scheduled.
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		service.schedule(new Runnable() {
			@Override
			public void run() {
				msg.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 500, TimeUnit.MILLISECONDS);
		service.shutdown();
	}


	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent keyevent){
		return super.onKeyDown(keyCode, keyevent);	 
	} 	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void addListenerOnButton() {

		NextButton = (Button) findViewById(R.id.btnaccept);
		NextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appClass.appTracking("Weight reading display page", "Click on Accept button");
				redirect();
			}
		});

		RetryButton = (Button) findViewById(R.id.btnwtretake);

		Log.i(TAG,"RetryButton clicked wt page- ");
		SharedPreferences prefs = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
		prefs.getInt("retake_status", 0);
		
		RetryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				appClass.appTracking("Weight reading display page", "Click on Retake button");
				Util.Stopsoundplay();
				// The current measurement is removed before the flag is written and the screen
				// changes, so a retake never leaves the rejected reading stored.
				delete_last_meassurement();

				SharedPreferences.Editor editor = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE).edit();



				editor.putInt("retake_status", 1);		
				editor.commit();


				// Blocks the pending auto-accept so that it cannot mark the deleted reading valid
				// after navigation.
				redirectFlag=1;
				RedirectWeight();
			}
		});	
	}

	private void delete_last_meassurement() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appClass.setBundle(extras);
		}else{
			extras = appClass.getBundle();
		}
		dbCreateWeight.delete_weight_data(extras.getInt("measureId"));


	}

	/**
	 * Reads the first weight-sensor row, with the name in column 3 and the MAC address in column
	 * 9. It then opens the reader whose name is contained in that sensor name, checking the names
	 * in order so the first match wins. With no row or no match, it falls back to manual
	 * WeightEntry.
	 */
	private void RedirectWeight() {

		Cursor cursor = dbSensor.SelectWeightSensorName();	

		Log.i("Droid", "First SensorName : "+"");
		String mSensorNames = "";
		// getString is only called after the count check, so an empty cursor leaves the name and
		// the MAC as empty strings and the code goes to WeightEntry.
		cursor.moveToFirst();
		String macAddress="";
		if (cursor.getCount() > 0) 
		{

			mSensorNames = cursor.getString(3);
			macAddress = cursor.getString(9);
			macAddress = getForaMAC(macAddress);
		}
		cursor.close();
		
		// The helper's own cursor field and the database are closed here too, before the activity
		// is left.
		dbSensor.cursorsensor.close();
		dbSensor.close();
		Log.i(TAG, "SensorName : " + mSensorNames +" MAC : " + macAddress);
		
		if (mSensorNames.contains("A and D")) {
			Intent intent5 = new Intent(getApplicationContext(), AandDReader.class);
			intent5.putExtra("deviceType", 0);
			startActivity(intent5);
			finish();
			overridePendingTransition(0,0); 

		} else if (mSensorNames.contains("FORA")) {				
			Intent intent5 = new Intent(getApplicationContext(), ForaMainActivity.class);
			intent5.putExtra("deviceType", 0);
			intent5.putExtra("macaddress", macAddress);
			startActivity(intent5);
			finish();
			overridePendingTransition(0,0); 
		} else if (mSensorNames.contains("P724")) {
			Intent intent5 = new Intent(getApplicationContext(), P724Activity.class);
			intent5.putExtra("deviceType", 0);
			intent5.putExtra("macaddress", macAddress);
			startActivity(intent5);
			finish();				
			overridePendingTransition(0,0);
		} else {

			startActivity(new Intent(this,WeightEntry.class));
			finish();	
			overridePendingTransition(0,0);
		}
	}

	private String getForaMAC(String input_mac) {
		// Inserts a colon between each pair of hex digits; anything that is not a full MAC gives ""
		if (input_mac == null) {
			return "";
		}
		StringBuilder sb= new StringBuilder();
		// Each pair of characters is copied and followed by a colon, and an odd trailing character
		// is dropped. For example, "001C05AABBCC" becomes "00:1C:05:AA:BB:CC" with 17 characters.
		// An input that already has colons, such as a 17-character MAC, grows to 23 characters and
		// is rejected.
		for(int i=0 ; i+1<input_mac.length(); i+=2)
		{
			sb.append(input_mac.substring(i, i+2));
			sb.append(":");
		}
		String mac = sb.toString();
		// Removes the trailing colon. An empty or one-character input leaves an empty string,
		// which fails the length check.
		if (mac.length() > 0) {
			mac = mac.substring(0,mac.length()-1);
		}
		Log.i(TAG, " : Connect to macAddress "+mac);
		if(mac.trim().length()==17){
			return mac;
		}
		return "";
	}
	@SuppressLint("NewApi")
	private void playSound(int type) {
		Log.i(TAG,"play sound started ");

		try {
			NumberToString objNumberToString = new NumberToString();


			String sampleWeight;

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				appClass.setBundle(extras);
			}else{
				extras = appClass.getBundle();
			}
			if(type == 1){
				sampleWeight = ""+Util.round(Double.valueOf(Double.parseDouble(extras.getString("text").trim()))/2.204);

			}
			else
			{
				sampleWeight = extras.getString("text").trim();

			}

			// When the activity type is 1, the raw text wins over any conversion chosen by the
			// type argument.
			if(vala == 1){
				sampleWeight = extras.getString("text").trim();
			}
			String weightSpelling;


			// A value with a decimal point is spelled as a double. Any other value is parsed as a
			// long, so a non-numeric text throws and ends in the catch block.
			if(sampleWeight.contains(".")){
				weightSpelling = objNumberToString.getNumberToString(Double.valueOf(Double.parseDouble(sampleWeight)));
			}else{
				weightSpelling = objNumberToString.getNumberToStringLong(Long.valueOf(Long.parseLong(sampleWeight)));
			}

			ArrayList <String> sound_weight_list = new ArrayList<String>();
			sound_weight_list.add("Messages/WeightIs.wav");		
			List < String > countingList = Arrays.asList(weightSpelling.split(" "));


			for (String s : countingList){
				if(s.toString().length()>0){
					sound_weight_list.add("Numbers/"+s.toString()+".wav");		
				}
			}


			// If the last word file is zero.wav, it is removed before the unit prompt is added.
			if(sound_weight_list.get(sound_weight_list.size()-1).toString().equals("Numbers/zero.wav")){
				sound_weight_list.remove(sound_weight_list.size()-1);			
			}

			// The unit prompt follows the type argument, not the sensor's measure unit: 0 means
			// pounds and any other value means kilograms.
			if(type == 0){
				sound_weight_list.add("Messages/pounds.wav");
			}else{
				sound_weight_list.add("Messages/kilograms.wav");
			}
			Util.playSound4FileList(sound_weight_list,getApplicationContext());
		} catch (Exception e) {
			Log.e(TAG,"Play sound Exception in show wt page");
		}
	}

	private void redirect() {
		// Unlike the other bundle lookups, this one does not copy intent extras into GlobalClass.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = appClass.getBundle();
		}
		dbsensor1.updateStatus(7);
		dbCreateWeight.UpdateMeasureData_as_valid(extras.getInt("measureId"));
		Log.i(TAG,"next  clicked wt page- ");

		SharedPreferences.Editor editor = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE).edit();
		// Resets the retake flag that the Retake button sets to 1, so the next measurement starts
		// in the non-retake state.
		editor.putInt("retake_status", 0);
		editor.commit();

		Util.Stopsoundplay();
		Intent intent = new Intent(ShowWightActivity.this,UploadMeasurement.class);
		intent.putExtra("reType", 1);
		startActivity(intent);
		finish();
		overridePendingTransition(0,0);


	}

	public void displyText(String weight) 
	{
		try 
		{
			// The unit word follows the sensor's measure unit, the same test that onCreate uses to
			// pick the conversion. The weight is inserted as bold HTML, and any exception leaves
			// the message text unchanged.
			String WeightType = dbSensor.measureunitName();
			int language= Constants.getLanguage();
			// language 11 is Spanish
			if (WeightType.contains("Kilogram")) 
			{              

				if(language==11){
					msg.setText(Html.fromHtml("Su peso es de <b>"+ weight + "</b> kilogramos."));			
				}else{

					msg.setText(Html.fromHtml("Your weight is <b>"+ weight + "</b> kilograms."));
				}
			}
			else 
			{
				if(language==11){
					msg.setText(Html.fromHtml("Su peso es de <b>"+ weight + "</b> libras."));;			
				}else{

					msg.setText(Html.fromHtml("Your weight is <b>"+ weight + "</b> pounds."));
				}

			}

		} 
		catch (Exception e) 
		{

		}
	}

	@Override
	public void onStop(){
		// The activity can stop with the 15-second callback still posted, so the flag keeps that
		// callback from accepting the reading from the background.
		redirectFlag=1;
		super.onStop();
	}

	@Override
	public void onBackPressed() {

	}

	/**
	 * Shows the message at full opacity and disables Accept. Three seconds later, on the UI
	 * thread, the message is hidden, Accept is enabled again and the repeating timer cancels
	 * itself after its first run.
	 */
	public void errorShow(String msg){
		txt_errorMsg.setVisibility(View.VISIBLE);
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1.0f);
		txt_errorMsg.setText(msg);
		NextButton.setEnabled(false);

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						txt_errorMsg.animate().alpha(0f);
						txt_errorMsg.setVisibility(View.GONE);
						NextButton.setEnabled(true);
						timer.cancel();

					}
				});

			}
		}, 3000, 3000);
	}

	public void redirector(){
		final Handler handler = redirectHandler;
		// Clears any earlier pending callback, so at most one auto-accept is waiting at any time.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				Context ctx=ShowWightActivity.this;

				// Auto-accepts only if the top activity of the foreground task is this class. The
				// reading is therefore not accepted while another screen covers it.
				if(((ActivityManager) ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName().equals("com.zaldatix.telehealth.ShowWightActivity")){

					if(redirectFlag==0){
						redirect();
					}
				}
			}
		}, 15000);
	}

	@Override
	protected void onPause() {
		Log.i(TAG,"onPause");
		// Marks that a pause happened, so the next onResume arms the auto-accept again.
		resumeFlag = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"onPause"+resumeFlag);
		// The first resume after onCreate skips this step because onCreate has already armed the
		// timer. A resume that follows a pause clears the block set by onStop and starts a new
		// 15-second wait.
		if(resumeFlag){
			redirectFlag = 0;
			redirector();
		}
		super.onResume();
	}

}
