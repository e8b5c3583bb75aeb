/*
 * Shows a blood pressure reading taken from the launch extras, or from the bundle saved in
 * GlobalClass when there are none, and then moves the user on through the measurement flow.
 * Accept, or a 15-second timer that fires while this screen is still on top, marks the stored row
 * valid, clears the retake flag, starts a background upload of measured pressure rows and picks
 * the next screen. Retake deletes the stored row and reopens the reading page that matches the
 * configured pressure sensor. redirectFlag is shared by onStop, Retake, the timer and onResume, so
 * the timer cannot redirect after the screen has stopped or a retake has begun.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.NumberToString;
import com.zaldatix.telehealth.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShowPressureActivity extends Titlewindow{
	
	private Button NextButton = null;
	private Button reTryButton = null;
	
	/**
	 * Sensor table helper; each redirect path closes its cursor and the helper itself once the
	 * next activity has been launched.
	 */
	private Sensor_db dbsensor = new Sensor_db(this);
	private String TAG = "ShowPressureActivity";
	/**
	 * Pressure table helper, used to delete, validate and upload rows that are keyed by the
	 * "pressureid" bundle value.
	 */
	private Pressure_db dbpressure = new Pressure_db(this);
	
	MeasureType_db dbsensor1 = new MeasureType_db(this);
	private GlobalClass appClass;
	/**
	 * 0 lets the pending 15-second runnable call redirect(); onStop and Retake set it to 1, and
	 * onResume sets it back to 0 after a pause.
	 */
	private int redirectFlag = 0;
	private final Handler redirectHandler = new Handler();
	/**
	 * Set in onPause, so onResume re-arms the timer only when the screen returns, not on the first
	 * resume after onCreate.
	 */
	boolean resumeFlag = false;
	/**
	 * Filled by UpdateMeasurementtoServer; the upload task reads its own patient id from the user
	 * preferences instead.
	 */
	String patient_id="";
	/**
	 * Collects audio clip paths built by add_to_finalList, one entry per spoken word.
	 */
	ArrayList<String> final_list = new ArrayList<String>();
	
	private TextView txt_errorMsg;

	@Override
	public void onStop() {
		Log.i(TAG, "-------------------onstop-------------- show bp  activity");
		// Stops a pending timer runnable from redirecting while another activity covers this one.
		redirectFlag = 1;
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	TextView textview1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_pressure);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		appClass = (GlobalClass) getApplicationContext();
		appClass.isSupportEnable = true;
		txt_errorMsg = (TextView)findViewById(R.id.txt_errorMsg);
		// Launch extras are copied into GlobalClass so that a later start without extras still has
		// the same reading and pressureid.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			appClass.setBundle(bundle);
		} else {
			bundle = appClass.getBundle();
		}
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		textview1 = (TextView)findViewById(R.id.txt1);
		textview1.setTypeface(font, Typeface.NORMAL);
		
		try {
			// Systolic and diastolic both "0" mean no reading came from the device, so the
			// connection error text is shown instead of values.
			if(bundle.getString("sys").equals("0") && bundle.getString("dia").equals("0")){
				textview1.setText(getString(R.string.unabletoconnectbluetooth));
			}else{
				// Builds HTML so the numbers appear in bold; with sys "120", dia "80" and pulse
				// "72" the text becomes the reading string, then <b>120</b>, the "over" string,
				// <b>80</b>, and so on.
				textview1.setText(Html.fromHtml(getString(R.string.yourbloodpressure)+" <b>"+bundle.getString("sys") + "</b> "+getString(R.string.over)+" <b>" + bundle.getString("dia")+"</b> "+getString(R.string.withpulserate)+" <b>" + bundle.getString("pulse")+"</b> "+getString(R.string.beatsperminute)));
			} 	
			 Log.i(TAG, "---------------on create finished show pressure--------");
		}catch (Exception ex) {
			 Log.i(TAG, " Exception show show pressure  on create " );
		}
		// Buttons are wired up first, then the auto-accept timer is started.
		addListenerOnButton();
		redirector();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Sends a focus accessibility event for the reading text so a screen reader announces it
		// once the screen is shown.
		final Runnable runnable = new Runnable() {

			public void run() {
				textview1.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};

		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

		scheduler.schedule(runnable, 500L, TimeUnit.MILLISECONDS);
		// shutdown() still lets the already scheduled 500 ms task run, under the executor's
		// default policy, and then lets its thread end.
		scheduler.shutdown();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * Returns true only when the stored "Scheduletatus" value is 1; any other value, including the
	 * -1 default for a missing key, gives false.
	 */
	public Boolean preference(){
		Boolean bool = null;
		try{
	    	SharedPreferences prefss = getSharedPreferences("DroidPrefSc", Context.MODE_PRIVATE);
	    	int sc_on = prefss.getInt("Scheduletatus", -1);
    		Log.i("Droid", " SharedPreferences : " + getApplicationContext() +" is : " + sc_on);
	    	if(sc_on == 1){ bool = true; } else{			    		 
	    		bool = false;
	        }
	    }catch (Exception e) {	
	    	Log.e(TAG, e.getMessage());
		}
		return bool;
	}
	
	/**
	 * Chooses the temperature step from the stored temperature sensor name. A trimmed length over
	 * 4 is treated as a raw address, formatted by getForaMAC and sent with deviceType 2; a length
	 * of 1 to 4, for example "0", opens manual TemperatureEntry; an empty name moves on to the
	 * glucose step.
	 */
	private void redirectTemp(){
    	String tmpMac = dbsensor.SelectTempSensorName();
    	Log.i(TAG, "tmpMac"+tmpMac);
    	
    	if(tmpMac.trim().length() > 4){
    		Intent a = new Intent(getApplicationContext(),ForaMainActivity.class);
			a.putExtra("deviceType", 2);a.putExtra("macaddress", getForaMAC(tmpMac)); startActivity(a); finish();
    	} else if(tmpMac.trim().length() > 0){
    		startActivity(new Intent(getApplicationContext(), TemperatureEntry.class));
    		finish();
    	} else{ 
    		redirectGlucode();
    	}
    }
	
	/**
	 * Picks the glucose screen by substring match on the stored sensor name; the first match in
	 * the else-if chain wins. Readers that need Bluetooth LE require API 18 (JELLY_BEAN_MR2), and
	 * older devices get a toast and the manual GlucoseEntry page. Any other non-empty name opens
	 * GlucoseEntry, and an empty name ends the flow at ThanksActivity.
	 */
	private void redirectGlucode(){
    	String glucosetMac = dbsensor.SelectGlucose_sensor_Name();
		if (glucosetMac.contains("One Touch Ultra")){
			Intent askIntent = new Intent(getApplicationContext(),GlucoseReader.class);	
			startActivity(askIntent);finish();
			overridePendingTransition(0, 0);	
		}else if (glucosetMac.contains("Bayer")) {		
			Intent a = new Intent(getApplicationContext(),GlucoseReader.class);	
			startActivity(a);finish();
			overridePendingTransition(0, 0);	
		}
		else if (glucosetMac.contains("Accu-Chek")) {	
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				Intent a = new Intent(getApplicationContext(),GlucoseAccuChek.class);
				startActivity(a);finish();
			} else{
				//start normal  glucose page
				Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
				Intent a = new Intent(getApplicationContext(),GlucoseEntry.class);
				startActivity(a);finish();
			}
		}else if (glucosetMac.contains("Velveria")) {		
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				Intent a = new Intent(getApplicationContext(),GlucoseVelveria.class);
				startActivity(a);finish();					
			} else{
				//start normal  glucose page
				Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
				Intent a = new Intent(getApplicationContext(),GlucoseEntry.class);
				startActivity(a);finish();
			}
		} else if(glucosetMac.trim().length() > 0){ 
			startActivity(new Intent(getApplicationContext(), GlucoseEntry.class));
			finish();
		} else{ 
			startActivity(new Intent(getApplicationContext(), ThanksActivity.class));
			finish();
		}
		// Runs after whichever activity was launched, so the sensor cursor and helper are closed
		// on every branch.
		dbsensor.cursorsensor.close();
		dbsensor.close();
    }
	
	private void addListenerOnButton() {	
		NextButton = (Button) findViewById(R.id.btnacceptpulse);
		// Accept logs a tracking event and then runs the same redirect() that the timer uses.
		NextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appClass.appTracking("Blood Pressure reading display page", "Click on Accept button");
				redirect();
			}
		});
		reTryButton = (Button) findViewById(R.id.btnwtretake);
		getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE).getInt("retake_status", 0);
		
		reTryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "retry clicked");
				appClass.appTracking("Blood Pressure reading display page", "Click on Retake button");
				// commit() writes retake_status 1 synchronously, before the row is deleted and the
				// sensor page is reopened.
				SharedPreferences sharedPref = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = sharedPref.edit();
	    		editor.putInt("retake_status", 1);
	    		editor.commit();
	    		delete_last_meassurement();
				// Set before RedirectPressure so the pending timer cannot also call redirect()
				// while the retake screen starts.
				redirectFlag = 1;
	    		RedirectPressure();
			}
		});		
	}	
	
	/**
	 * Reopens the reading page for the configured pressure sensor: column 3 holds the name, column
	 * 9 the raw address and column 10 the PIN. An empty cursor leaves the name "", which falls
	 * through to manual PressureEntry. Branches that return early close the cursors and the helper
	 * themselves, because the shared closing at the end is skipped.
	 */
	private void RedirectPressure() {
        Cursor cursor=dbsensor.SelectBPSensorName();
        String sensorName = "";
        String mac_address = "";
        Log.i("Droid", "First SensorName : " + sensorName);
        cursor.moveToFirst();
    	if (cursor.getCount() > 0) {
    		sensorName= cursor.getString(3); //Name
    		mac_address = getForaMAC(cursor.getString(9)); //MACADDRESS
    	}
        Log.i(TAG, "SensorName : " + sensorName + " MAC : " + mac_address);
         // Must be tested before the plain "A and D" branch, since that shorter string is also
         // contained in this name and would match first.
         if (sensorName.contains("A and D Bluetooth smart")){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                    Intent a = new Intent(getApplicationContext(),AandDSmart.class);
                    a.putExtra("macaddress", mac_address); startActivity(a);finish();
                    overridePendingTransition(0, 0);
            } else{
                    Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();finish();
                    cursor.close(); dbsensor.cursorsensor.close(); dbsensor.close();
                    return;
            }
         }else if (sensorName.contains("Omron HEM 9200-T")){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                // The PIN goes into Constants because the launched activity receives only the MAC
                // address in its extras.
                Constants.setPIN(cursor.getString(10)); //PIN
                Intent a = new Intent(getApplicationContext(),OmronBlsActivity.class);
                a.putExtra("macaddress", mac_address); finish(); startActivity(a);
                overridePendingTransition(0, 0);
            } else{
                    Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();	finish();
                    cursor.close(); dbsensor.cursorsensor.close(); dbsensor.close();
                    return;
            }	
         }else if (sensorName.contains("Wellex")){
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                        Intent a =new Intent(getApplicationContext(),PressureWellex.class);
                        a.putExtra("macaddress", mac_address);  startActivity(a);finish();
                        overridePendingTransition(0, 0);
                } else{
                        Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();finish();
                        cursor.close(); dbsensor.cursorsensor.close(); dbsensor.close();
                        return;
                }
         } else if (sensorName.contains("P724-BP")) {
        	 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
        		 startActivity(new Intent(getApplicationContext(),P724BpSmart.class));
                 finish();
                 overridePendingTransition(0, 0);
        	 }else{
        		 Log.i(TAG, "SensorName P724 : no ble fund redirecting to normal page ");
				startActivity(new Intent(this, P724Bp.class)); finish();
				cursor.close(); dbsensor.cursorsensor.close(); dbsensor.close();
				return;
        	 }
        	
         }else if (sensorName.contains("A and D")) {
		     // Within the "A and D" family, one model name opens AandContinua; every other name
		     // opens AandDReader with deviceType 1.
		     if(sensorName.contains("UA-767BT-Ci")){
		            Intent a = new Intent(getApplicationContext(),AandContinua.class);
		            startActivity(a);finish();
		            overridePendingTransition(0, 0);
		     } else{
		            Intent a = new Intent(getApplicationContext(),AandDReader.class);
		            a.putExtra("deviceType", 1); startActivity(a);finish();
		            overridePendingTransition(0, 0);
		     }
         } else if (sensorName.contains("FORA")){
     		// Only a well-formed 17-character address launches the reader; for any other address
     		// nothing is started and this screen stays open.
     		if(mac_address.trim().length() == 17){
     			Intent a = new Intent(getApplicationContext(),ForaMainActivity.class);
     			a.putExtra("deviceType", 1);a.putExtra("macaddress", mac_address); startActivity(a); finish();
     		}
         } else{
			//start normail pressure page
        	 startActivity(new Intent(this, PressureEntry.class)); finish();
         }
       
       cursor.close();		
       dbsensor.cursorsensor.close();
       dbsensor.close();
    }	
	
	/**
	 * Uses the same extras-or-saved-bundle fallback as onCreate; Bundle.getInt returns 0 when
	 * "pressureid" is absent.
	 */
	private void delete_last_meassurement() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			appClass.setBundle(bundle);
		} else {
			bundle = appClass.getBundle();
		}
		dbpressure.delete_pressure_data(bundle.getInt("pressureid"));
	}

	/**
	 * Splits the string into two-character pairs joined by colons, for example "001C05A1B2C3"
	 * gives "00:1C:05:A1:B2:C3". Only a 17-character result, which comes from 12 input characters,
	 * is returned; empty input or any other length gives "".
	 */
	private String getForaMAC(String fStr){ 
		String formatedStr = "";	
		for (int i = 0; i < fStr.length(); i=i+2) {
			formatedStr = formatedStr + fStr.substring(i, i+2) + ":";
		}
		// Drops the trailing colon added after the last pair.
		formatedStr = formatedStr.length() > 0 ? formatedStr.substring(0, formatedStr.length()-1) : "";
		Log.i(TAG, "DROID : Connect to macAddress " + formatedStr );
		if(formatedStr.trim().length() == 17){
			return formatedStr;
		} else{
			return "";
		}
	}
	
	public void UpdateMeasurementtoServer(){
		
		patient_id = Constants.getdroidPatientid() + "";
		Log.e(TAG, " UpdateMeasurementtoServer pressure : ");
		
		SharedPreferences prefss = getSharedPreferences(CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
 		// "-1" is the default when no server URL is stored, and it is then used as the URL prefix
 		// as it stands.
 		String web_server_url = prefss.getString("Server_post_url", "-1");
		Update aysnc = new Update();
		// The mob_handler URL passed here is not read; doInBackground builds its own upload URL
		// from preferences.
		aysnc.execute(web_server_url + "/droid_website/mob_handler.ashx");			
		
	}
	
	
	 /**
	  * Uploads each row from SelectMeasuredpressure as one POST. The fields travel as HTTP
	  * headers: column 1 patient, 2 systolic, 3 diastolic, 4 pulse, 5 measure date, 7 input mode,
	  * 8 section date, and 10 to 16 the device flags. The result is the "response" value of the
	  * last row processed.
	  */
	 private class Update extends AsyncTask<String, Void, String> {
	  	    	
			@Override
	        protected String doInBackground(String... urls) {
		    String server_url = ""; 
	        String ret = "";
	        final String TAG_SERVER_RESPONSE = "response";
	        String patient_id = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE).getString("patient_id", "-1");
	        Log.i(TAG, "uploading started.");
	        Cursor cursor = null;
	        try {
	        	cursor = dbpressure.SelectMeasuredpressure();
	            cursor.moveToFirst(); 
	            if (cursor.getCount() > 0) { 	
	            	for (; cursor.isAfterLast() == false; cursor.moveToNext()) {  	
	            		// Cleared for each row so a row whose reply is empty cannot inherit an
	            		// earlier row's "Success".
	            		ret = "";
	            		Log.i(TAG, "Uploading pressure  data to server started ...");
                    	SharedPreferences prefss = getSharedPreferences(CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
                    	server_url = prefss.getString("Server_post_url", "-1");
                    	SharedPreferences prefss1 = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
                    	String token_id = prefss1.getString("Token_ID", "-1");
                    	patient_id = prefss1.getString("patient_id", "-1");

                    	DefaultHttpClient httpClient = new DefaultHttpClient();
                    	HttpPost httpPost = new HttpPost(server_url + "/droid_website/mob_add_tpm_blood_pressure.ashx");
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                    	
    	        		httpPost.setEntity(new UrlEncodedFormEntity(params));
    	        		
    	        		httpPost.setHeader("authentication_token", token_id);
    	        		httpPost.setHeader("login_patient_id", patient_id);
    	        		httpPost.setHeader("patient_id", cursor.getString(1));
    	        		
    	        		// The transmit time is the current time in the patient's time zone, as
    	        		// produced by Util.
    	        		httpPost.setHeader("transmit_date", Util.get_patient_time_zone_time(getApplicationContext()));
    	        		httpPost.setHeader("measure_date", cursor.getString(5));
	    	        	
	    	        	httpPost.setHeader("diastolic", cursor.getString(3));
	    	        	httpPost.setHeader("systolic", cursor.getString(2));
	    	        	httpPost.setHeader("pulse", cursor.getString(4));
	    	        	httpPost.setHeader("input_mode", cursor.getString(7));	    	        	
	    	        	httpPost.setHeader("section_date", cursor.getString(8));
	    	        	httpPost.setHeader("prompt_flag", cursor.getString(10));
	    	        	httpPost.setHeader("body_movement", cursor.getString(11));
	    	        	httpPost.setHeader("irregular_pulse", cursor.getString(12));
	    	        	httpPost.setHeader("battery_level", cursor.getString(13));
	    	        	httpPost.setHeader("measurement_position_flag", cursor.getString(14));
	    	        	httpPost.setHeader("flag_cuff_fit_detection_flag", cursor.getString(15));
	    	        	httpPost.setHeader("is_reminder", cursor.getString(16));
	    	        	
    	        		HttpResponse httpResponse = httpClient.execute(httpPost);
                    	httpResponse.getStatusLine().getStatusCode();
                    	HttpEntity httpEntity = httpResponse.getEntity();
                    	InputStream is = httpEntity.getContent();
                    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    	StringBuilder sb = new StringBuilder();
                    	String line=null;
                    	// Reads the whole body line by line, adding a newline after each; the
                    	// finally block closes the stream even if reading fails.
                    	try { while ((line = reader.readLine()) != null) { sb.append(line + "\n"); } } finally { is.close(); }
                    	String data=sb.toString(); 
                    	// An empty body skips parsing, so ret stays "" and the row is not marked
                    	// uploaded.
                    	if(data.length() > 0){
                    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    		// keep the server response from pulling in external entities
                    		try {
                    			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    		} catch (Exception ignored) {}
                    		factory.setExpandEntityReferences(false);
        		            DocumentBuilder builder = factory.newDocumentBuilder();
        		            InputSource inputSource = new InputSource();
        		            inputSource.setCharacterStream(new StringReader(sb.toString()));	    		            
        		            Document doc = builder.parse(inputSource);					            
        		            // ret keeps the "response" value of the last "zaldatix" element. A row is
        		            // marked uploaded only when that value is exactly "Success".
        		            NodeList nodelist = doc.getElementsByTagName("zaldatix");					    		
        		            for (int i = 0; i < nodelist.getLength(); i++) {
                        		ret = Util.getTagValue(nodelist,i,TAG_SERVER_RESPONSE );
        		            }
        		            if (ret.equals("Success")){
        		            	Log.i(TAG, "Update Pressure data with id ..."+cursor.getString(0));
        		            	// The row id in column 0 is parsed to an int and the row is
        		            	// flagged as uploaded in the pressure table.
        		            	dbpressure.UpdatepressureData(Integer.parseInt(cursor.getString(0)));
        		            }
                    	}
	    	        }
	            }		            
	        }
		    catch (Exception e) {}
		    finally {
		        // Closes the local cursor and the helper's own cursor field, then the helper,
		        // whether or not the upload loop threw.
		        if (cursor != null) { cursor.close();  dbpressure.cursorPreesure.close(); }
		        dbpressure.close();
		    }
	        // "" when there were no rows or every request failed before a response value was read.
	        return ret; 
	       } 

	      @Override
	      protected void onPostExecute(String result) {
	        // Only "AuthenticationError" is acted on: the stored message, or "-1" when none is
	        // stored, is shown and the user is logged out.
	        if (result.equalsIgnoreCase("AuthenticationError")) {
	        	SharedPreferences prefss = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE);    	    
	    	    String msg = prefss.getString("msg_authentication_error_1", "-1");
	          Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();		          	          
	          logoutClick();
	        }	
	      }
	    }
	
	/**
	 * Turns a reading into spoken-number clip paths. Text with a "." is parsed as a double,
	 * anything else as a long; each non-empty word from NumberToString becomes
	 * "Numbers/<word>.wav". A trailing zero.wav clip is removed. Parse failures are caught and
	 * logged, and clips already added stay in final_list.
	 */
	private void add_to_finalList(String bp) {
	    try { 
	    	NumberToString a = new NumberToString(); String converted = "";
	    	if(bp.contains(".")){converted = a.getNumberToString(Double.parseDouble(bp));}
	    	else{converted = a.getNumberToStringLong(Long.parseLong(bp));}
	    	for(String s : Arrays.asList(converted.split(" "))){if(s.toString().length() > 0){final_list.add("Numbers/"+s.toString()+".wav");} }
	    	if(final_list.get(final_list.size()-1).toString().equals("Numbers/zero.wav")){final_list.remove(final_list.size()-1);}
		} catch (Exception ex) {Log.e(TAG, "Play sound Exception in show bp page");}
	}
	
	/**
	 * Runs the accept steps in order: measure type status 3, the row marked valid, retake_status
	 * reset to 0, then the upload started before leaving. User flow 1 opens UploadMeasurement;
	 * otherwise a scheduled status of 1 opens it with reType 1; otherwise the temperature and
	 * glucose chain decides.
	 */
	private void redirect() {
		dbsensor1.updateStatus(3);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			appClass.setBundle(bundle);
		} else {
			bundle = appClass.getBundle();
		}
		dbpressure.UpdatepressureData_as_valid(bundle.getInt("pressureid")); 
		SharedPreferences sharedPref = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("retake_status", 0);
		editor.commit();
		int reditectType = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE).getInt("flow", 0);
		
		// The AsyncTask keeps running after finish(), so the upload goes on while the next screen
		// opens.
		UpdateMeasurementtoServer();
		
		if (reditectType == 1){
			Intent c = new Intent(getApplicationContext(), UploadMeasurement.class);
			Util.Stopsoundplay();
			startActivity(c);overridePendingTransition(0, 0);finish();
		} else if (preference()){
    		Intent a = new Intent(getApplicationContext(),UploadMeasurement.class);  a.putExtra("reType", 1);			
    		Util.Stopsoundplay();
    		startActivity(a); finish();
		} else{ 
	          redirectTemp();
	    }
		
	}
	
	/**
	 * An empty body turns off the back key, so the user can leave this screen only through Accept,
	 * Retake or the timer.
	 */
	@Override
	 public void onBackPressed() {
	 }
	
	/**
	 * Shows the message at full opacity, cancelling any earlier fade, and disables Accept. After 3
	 * seconds the timer thread posts to the UI thread to hide the message and re-enable Accept,
	 * and it cancels the timer so the 3000 ms period runs only once.
	 */
	public void errorShow(String message){
		txt_errorMsg.setVisibility(View.VISIBLE);
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1.0f);
		txt_errorMsg.setText(message);
		NextButton.setEnabled(false);
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask(){
			@Override
			public void run(){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						txt_errorMsg.animate().alpha(0);
						txt_errorMsg.setVisibility(View.GONE);
						NextButton.setEnabled(true);
						timer.cancel();
					}
				});
				
			}
		};
		timer.schedule(timerTask, 3000, 3000);
	}
	
	/**
	 * Removing every pending callback first keeps at most one timer armed, since onResume calls
	 * this again. After 15 seconds the runnable auto-accepts only when this class is the top
	 * activity and redirectFlag is still 0.
	 */
	private void redirector() {
		
		redirectHandler.removeCallbacksAndMessages(null);
		redirectHandler.postDelayed(new Runnable(){

	         @Override
	         public void run() {
	 			      ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	 			     // The first in the list of RunningTasks is always the foreground task.
	 			     ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);		  			   
	 			     String runningActivity = taskInfo.topActivity.getClassName();
	 			    // The comparison uses the fully qualified class name, so renaming or moving
	 			    // this class would turn auto-accept off without any error.
	 			    if(runningActivity.equals("com.zaldatix.telehealth.ShowPressureActivity")
  							&&redirectFlag ==0)
	 			    {
						redirect();
	 					
	 				}

	         }
	    }, 15*1000);
		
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
		// Skipped on the first resume after onCreate, which has already armed the timer; after a
		// pause it clears redirectFlag and starts a fresh 15-second wait.
		if (resumeFlag) {
			redirectFlag = 0;
			redirector();
		}
		super.onResume();
	}
	
}
