/*
 * Shows a just-taken blood oxygen reading and lets the patient accept or retake it; if the screen
 * is still in front after 15 seconds, it accepts on its own. Accepting marks the stored pulse
 * record valid, clears the retake flag and starts a background upload of stored oxygen readings.
 * It then opens an upload screen or walks a chain of sensor lookups (pressure, then temperature,
 * then glucose) to open the next measurement screen, ending at a thanks screen. Retaking deletes
 * the record, sets the retake flag and reopens the reading screen that matches the configured
 * oxygen sensor. The redirect flag, set on stop or retake and cleared on a later resume, decides
 * whether the delayed auto-accept may fire.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Pulse_db;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShowPulseActivity extends Titlewindow {
	
	TextView msg;
	/**
	 * Filled only inside the upload task, each sized to the row count of the measured-data cursor.
	 */
	int[] blood_oxygen, pulse, Measurement_Id;
	private Button NextButton=null;
	private Button RetryButton=null;
	private Sensor_db dbSensor = new Sensor_db(this);
	private Pulse_db dbcreate1= new Pulse_db(this);
	private String TAG ="ShowPulseActivity";
	MeasureType_db dbsensor1 = new MeasureType_db(this);
	 private TextView errorMsg ;
	 private GlobalClass appClass;
	 /**
	  * 0 lets the delayed auto-accept in redirector call redirect(); onStop and the retake button
	  * set it to 1, and onResume after a pause puts it back to 0.
	  */
	 private int redirectFlag=0;
	 private final Handler redirectHandler = new Handler();
	 /**
	  * Becomes true on the first onPause, so onResume restarts the countdown only when returning
	  * to the screen, not on the first resume right after onCreate.
	  */
	 boolean resumeFlag=false;
	 String  patient_id="";
	 String[] measure_date = {};
	 /**
	  * Audio file paths built by add_to_finalList, one "Numbers/<word>.wav" entry per word of a
	  * spoken number.
	  */
	 ArrayList<String> final_list = new ArrayList<String>();
	 /**
	  * Returns true only when the "Scheduletatus" int in "DroidPrefSc" is exactly 1; a missing key
	  * reads as -1 and gives false, and a failure while reading returns null rather than a Boolean
	  * value.
	  */
	 public Boolean preference()
		{
			Boolean status = false;
			try {
				SharedPreferences settings = getSharedPreferences("DroidPrefSc", MODE_PRIVATE);
				int Schedulestatus = settings.getInt("Scheduletatus", -1);
				Log.i("Droid", " SharedPreferences : " + getApplicationContext() + " is : " + Schedulestatus);
				if (Schedulestatus == 1) {
					status= true;
				} else {
					status= false;
				}

			} catch (Exception err) {
				Log.e(TAG, err.getMessage());
				status = null;
			}
			return status;
		}
	 @Override
	 public void onStop() {
	 // Keeps the pending auto-accept from firing while the activity is not visible.
	 redirectFlag=1;
	  super.onStop();
	 }

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}
		
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        return super.onKeyDown(keyCode, event);
	    }
	 /**
	  * The empty body swallows the back key, so the screen is left only through Accept, Retake or
	  * the auto-accept.
	  */
	 @Override
	 public void onBackPressed() {
	 }
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 { 
	 super.onCreate(savedInstanceState); 
	 setContentView(R.layout.activity_show_pulse);
	 getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
	 appClass = (GlobalClass) ShowPulseActivity.this.getApplicationContext();
		appClass.isSupportEnable=true;
		errorMsg=(TextView)findViewById(R.id.txt_errorMsg);
		
		// Extras from the launching intent are saved in the application object; when the activity
		// is recreated without them, the saved bundle is used so "pulse" and "pulseid" still
		// resolve.
		Bundle extras = getIntent().getExtras();			
		if (extras != null) {
			appClass.setBundle(extras);
		} else {
			extras = appClass.getBundle();
		}
		msg =(TextView)findViewById(R.id.t);
		Typeface.createFromAsset(getAssets(),"fonts/FrutigerLTStd-Roman.otf");
		try {
		
		// Language code 11 gets the " por ciento." suffix and any other code gets " percent."; the
		// reading itself is shown in bold through the HTML b tag.
		if(Constants.getLanguage()==11)
		{
			msg.setText(TextUtils.concat(getResources().getString(R.string.show_oxigen), " ", Html.fromHtml("<b>" + extras.getString("pulse") + "</b>"+" por ciento.")));
		}
		else
		{
			msg.setText(TextUtils.concat(getResources().getString(R.string.show_oxigen), " ", Html.fromHtml("<b>" + extras.getString("pulse") + "</b>"+" percent.")));
		}
		}
		catch(Exception err)
		{
			// Reached, for example, when neither the intent nor the application holds a bundle;
			// the message text is then left unset.
			Log.i(TAG, " Exception show show pulse  on create ");
		}
	 addListenerOnButton();
	  // Starts the 15-second auto-accept countdown as soon as the screen is built.
	  redirector();
	 }
	 @Override
	 protected void onPostResume()
		{
			super.onPostResume();
			// After 500 ms the reading text sends a focus accessibility event, so a screen reader
			// announces the value once the layout is on screen.
			Runnable accessibility = new Runnable() {
				   @Override
				   public void run() {
				       msg.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				   }
			};
			
			msg.postDelayed(accessibility, 500L);
		}
	 @Override
		protected void onStart() {
			Log.i(TAG, "onStart");
			super.onStart();			
		}

   private void addListenerOnButton() {
	 
	  NextButton = (Button) findViewById(R.id.btnaccept);
	  NextButton.setOnClickListener(new View.OnClickListener() {
	 
	   @Override
	   public void onClick(View arg0) {
	
		   // Accept records an analytics event and then runs the same path that the auto-accept
		   // uses.
		   appClass.appTracking("Blood Oxygen reading display page", "Click on Accept button");
		   
		   redirect();
	    
	   }
	 
	  });
	  RetryButton=(Button) findViewById(R.id.btnwtretake);
	  SharedPreferences sf=getSharedPreferences(CommonUtilities.RETAKE_SP, MODE_PRIVATE);
	  sf.getInt("retake_status", 0);
	  RetryButton.setOnClickListener(new View.OnClickListener() {
			 
		   @Override
		   public void onClick(View arg0) {
			    
			    
			    Log.i(TAG, "retry clicked");
			    appClass.appTracking("Blood Oxygen reading display page", "Click on Retake button");
				
			      // Retake order: stop any playing audio, delete the reading, set retake_status to
			      // 1, block the auto-accept, then reopen the reading screen.
			      Util.Stopsoundplay();	
				delete_last_meassurement();
				SharedPreferences sf=getSharedPreferences(CommonUtilities.RETAKE_SP, MODE_PRIVATE);
				SharedPreferences.Editor editor = sf.edit();
				editor.putInt("retake_status", 1);
				editor.commit();
				redirectFlag=1;
				RedirectPulse();
			   
		   }
		 
		  });
	  }
   /**
    * Deletes the pulse record whose id came in the "pulseid" extra, using the same
    * intent-or-saved-bundle fallback as onCreate.
    */
   private void delete_last_meassurement() {
	   Bundle extras = getIntent().getExtras();			
		if (extras != null) {
			appClass.setBundle(extras);
		} else {
			extras = appClass.getBundle();
		}
	   dbcreate1.delete_pulse_data(extras.getInt("pulseid"));
	   
}
/**
 * Reopens the reading flow for the configured oxygen sensor, taking the sensor name from column 3
 * of the first row and the stored MAC from column 9, formatted by getForaMAC. With a 17-character
 * MAC, names containing "3230" open BLECheckActivity and names containing "9560" open
 * DataReaderActivity. Without one, only a name containing "Manual" opens PulseEntry. When no
 * branch matches, no activity starts and this screen stays open.
 */
protected void RedirectPulse() {
     Log.i(TAG, "Rdirctin to Datareader activity : " );

	Cursor cursorpressure=dbSensor.SelectMeasuredweight();
	String SensorName = "", macaddress = "";
	Log.i("Droid", "First SensorName : " + SensorName);
	cursorpressure.moveToFirst();
	if (cursorpressure.getCount() > 0) {
		SensorName = cursorpressure.getString(3);
		macaddress = getForaMAC(cursorpressure.getString(9));		
	}
	// Cursor and database are closed before routing, since each matching branch finishes this
	// activity.
	cursorpressure.close();
	dbSensor.cursorsensor.close();
	dbSensor.close();
	Log.i(TAG, "SensorName : " + SensorName +" MAC : "+macaddress);
		if (macaddress.trim().length()==17) 
		{
			if (SensorName.contains("3230")) {
				Intent i = new Intent(getApplicationContext(),
						BLECheckActivity.class);
				i.putExtra("macaddress", macaddress);				
				startActivity(i);	
				finish();
			}
			else if (SensorName.contains("9560")) {
				Intent i = new Intent(getApplicationContext(),
						DataReaderActivity.class);
				i.putExtra("macaddress", macaddress);
				startActivity(i);
				finish();
			}
			
		}
		else {
			
			if (SensorName.contains("Manual")) {
				startActivity(new Intent(getApplicationContext(),
						PulseEntry.class));
				finish();
				overridePendingTransition(0, 0);
			}

		}
}
	/**
	 * Picks the blood pressure screen from the first row of the BP sensor query, testing the name
	 * in column 3 in order. Because the tests use contains, "A and D Bluetooth smart" must be
	 * checked before the plain "A and D" branch, or it would open the classic reader. Any other
	 * non-empty name falls back to manual pressure entry, and an empty name hands control to
	 * redirectTemp.
	 */
	private void PresureActivity() {
	   
	 Cursor cursor = dbSensor.SelectBPSensorName();
		String SensorName = "", macaddress = "";
		Log.i("Droid", "First SensorName : "
				+ SensorName);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			SensorName = cursor.getString(3);
			macaddress = getForaMAC(cursor.getString(9));
		}

		Log.i(TAG, "SensorName : " + SensorName +" MAC : "+macaddress);
			if (SensorName.contains("A and D Bluetooth smart")) {
				// Bluetooth LE APIs start at API level 18, so older devices get a toast and this
				// activity just finishes.
				if(Build.VERSION.SDK_INT<18)
				{
					Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				else
				{
				Intent i = new Intent(getApplicationContext(), AandDSmart.class);
				i.putExtra("macaddress", macaddress);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);
				}
			} else if (SensorName.contains("Omron HEM 9200-T")) {
				if(Build.VERSION.SDK_INT<18)
				{
					Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				else
				{
				// The Omron reader gets the PIN stored in column 10 of the sensor row, set
				// globally before its screen starts.
				Constants.setPIN(cursor.getString(10));
				Intent i = new Intent(getApplicationContext(), OmronBlsActivity.class);
					i.putExtra("macaddress", macaddress);
					finish();
					startActivity(i);
				overridePendingTransition(0, 0);
				}
			}else if (SensorName.contains("Wellex")) {
				if(Build.VERSION.SDK_INT<18)
				{
					Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				else
				{
				Intent i = new Intent(getApplicationContext(), PressureWellex.class);
					i.putExtra("macaddress", macaddress);
					startActivity(i);
					finish();
				overridePendingTransition(0, 0);
				}
			} else if (SensorName.contains("P724-BP")) {
				// Below API 18 the P724 falls back to its classic Bluetooth screen instead of
				// stopping.
				if(Build.VERSION.SDK_INT<18)
				{
					Log.i(TAG, "SensorName P724 : no ble fund redirecting to normal page ");
					Intent i = new Intent(this,P724Bp.class);
					finish();
				    startActivity(i);
				    return;
				}
				else
				{
				Intent i = new Intent(getApplicationContext(), P724BpSmart.class);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);

				}
			} else if (SensorName.contains("A and D")) {
				if(SensorName.contains("UA-767BT-Ci"))
				{
					Intent i = new Intent(getApplicationContext(), AandContinua.class);
					startActivity(i);
				finish();
					overridePendingTransition(0, 0);
				}
				else
				{
				Intent i = new Intent(getApplicationContext(), AandDReader.class);
				// deviceType 1 is passed to readers that serve several measurements; redirectTemp
				// passes 2 to the FORA reader for temperature.
				i.putExtra("deviceType", 1);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);
				}

			} else if (SensorName.contains("FORA")) {

					// A MAC that getForaMAC rejected comes back as "", which sends the patient to
					// the thanks screen instead of the FORA reader.
					if (macaddress.trim().length()==17) {

					Intent i = new Intent(getApplicationContext(),ForaMainActivity.class);
					i.putExtra("deviceType", 1);
					i.putExtra("macaddress", macaddress);
					startActivity(i);
					finish();
				}
					else
					{
						startActivity(new Intent(getApplicationContext(),ThanksActivity.class));
			        	 finish();
					}
			} else if(SensorName.trim().length()>0) {
				//not supporting sesor so redirecting to BP Entry Activity
				startActivity(new Intent(getApplicationContext(),PressureEntry.class));
				finish();
				
			}
			else
			{
				redirectTemp();
			}
			cursor.close();
			dbSensor.cursorsensor.close();
			dbSensor.close();
}

	/**
	 * Continues the chain for temperature. A stored value longer than 4 characters is treated as a
	 * MAC and opens the FORA reader with deviceType 2. A value of 1 to 4 characters opens manual
	 * temperature entry, and an empty value moves on to the glucose lookup.
	 */
	private void redirectTemp() {
		
		 String tmpMac = dbSensor.SelectTempSensorName();
		 Log.i(TAG, "tmpMac" + tmpMac);
		 if (tmpMac.trim().length()>4) {
		
		 Intent i = new Intent(getApplicationContext(), ForaMainActivity.class);
		 i.putExtra("deviceType", 2);
		 i.putExtra("macaddress", getForaMAC(tmpMac));
		 startActivity(i);
		 finish();
		 
		 } else if(tmpMac.trim().length()>0){
		 
				 startActivity(new Intent(getApplicationContext(),TemperatureEntry.class)); 
				 finish();
		 }
		 else
		 {
		 redirectGlucode();
		}
		 
	}
	

	/**
	 * Last step of the chain. One Touch Ultra and Bayer share GlucoseReader. Accu-Chek and
	 * Velveria need API 18 for their LE readers and otherwise fall back to GlucoseEntry with a
	 * toast. Any other non-empty name opens GlucoseEntry, and no glucose sensor ends the session
	 * at ThanksActivity.
	 */
	private void redirectGlucode() {
	   
		
	   String sensorName = dbSensor.SelectGlucose_sensor_Name();
	   if (sensorName.contains("One Touch Ultra")) {
	    Intent SE = new Intent(getApplicationContext(), GlucoseReader.class);
	     

		    startActivity(SE);
			finish();
			overridePendingTransition(0, 0);
			
		
	   } else if (sensorName.contains("Bayer")) {
	      
		    Intent SE = new Intent(getApplicationContext(), GlucoseReader.class);
		  
			startActivity(SE);
			finish();
			overridePendingTransition(0, 0);
		

	   }

	   else if (sensorName.contains("Accu-Chek")) {
		   if ((android.os.Build.VERSION.SDK_INT >= 18)) {
	    Intent SE = new Intent(getApplicationContext(), GlucoseAccuChek.class);
	     

		    startActivity(SE);
			finish();
			
		   }
		   else {
			   Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
			    Intent SE = new Intent(getApplicationContext(), GlucoseEntry.class);
				startActivity(SE);
				finish();
		}		   
	   }
	   else if (sensorName.contains("Velveria")) {
		   if ((android.os.Build.VERSION.SDK_INT >= 18)) {
	    Intent SE = new Intent(getApplicationContext(), GlucoseVelveria.class);
	     

		    startActivity(SE);
			finish();
			
		   }
		   else {
			   Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
			    Intent SE = new Intent(getApplicationContext(), GlucoseEntry.class);
				startActivity(SE);
				finish();
		}		   
	   }
	    else if(sensorName.trim().length()>0){
	     //not supporting sesor so redirecting to Glucose Entry Activity
	     startActivity(new Intent(getApplicationContext(),GlucoseEntry.class));
	     finish();
	     
	    }
	    else
		{
	    	startActivity(new Intent(getApplicationContext(),ThanksActivity.class));
	        	 finish();
		}
	  
	   // Runs after whichever branch started the next screen.
	   dbSensor.cursorsensor.close();
	   dbSensor.close();
	  }

	  /**
	   * Joins the stored MAC into colon-separated pairs, e.g. 12 characters "001C05A1B2C3" become
	   * "00:1C:05:A1:B2:C3", which is 6 pairs and 5 colons, 17 characters. An odd-length input
	   * throws; an empty one, or any result other than 17 characters, comes back as "".
	   */
	  private String getForaMAC(String macid) {
	   // insert a ':' after every two characters of the stored MAC
	   int len=macid.length(); String FORA_MAC="";
	   for (int i = 0; i < len; i = i + 2) {
	   	FORA_MAC+=macid.substring(i,(i+2))+":";
	   }
	   	macid=FORA_MAC.length() > 0 ? FORA_MAC.substring(0, FORA_MAC.length()-1) : "";
	   Log.i(TAG, " : Connect to macAddress "+macid);

	   if (macid.trim().length()==17) {
		   return macid;
	   } else {
	    return "";
	   }
	 }
		/**
		 * Starts the background upload; inside the task, each row is posted to a URL built from
		 * the same stored server URL, which is "-1" when none is stored.
		 */
		public void UpdateMeasurementtoServer() {
			patient_id=Constants.getdroidPatientid()+"";
			Log.e(TAG, " UpdateMeasurementtoServer pulse : ");
			SharedPreferences settings_url = getSharedPreferences(CommonUtilities.SERVER_URL_SP, MODE_PRIVATE);
			String url = settings_url.getString("Server_post_url", "-1");
			new Update().execute(url+"/droid_website/mob_handler.ashx");
		}

		/**
		 * Turns a numeric string into spoken-word audio paths: a value with a "." is parsed as a
		 * double, any other value as a long, and each non-empty word of the NumberToString result
		 * is appended. A non-numeric string throws NumberFormatException.
		 */
		private void add_to_finalList(String number) {
			NumberToString numberToString = new NumberToString();
			String words = number.contains(".")
					? numberToString.getNumberToString(Double.parseDouble(number))
					: numberToString.getNumberToStringLong(Long.parseLong(number));
			for (String word : Arrays.asList(words.split(" "))) {
				if (word.length() > 0) {
					final_list.add("Numbers/" + word + ".wav");
				}
			}
			// a trailing zero is not played
			if (final_list.get(final_list.size() - 1).equals("Numbers/zero.wav")) {
				final_list.remove(final_list.size() - 1);
			}
		}
	 
		/**
		 * Sends each row returned by SelectMeasuredData in its own HTTP POST, with the values
		 * carried as request headers and an empty form body, and marks a row as sent only when the
		 * server answers "Success". Returns the response of the last row processed. It returns ""
		 * when there are no rows, or when an error stops the loop before that row's reply is
		 * parsed.
		 */
		private class Update extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... params) {
				String mesage = "";
				SharedPreferences settings = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
				String patient_id_1 = settings.getString("patient_id", "-1");
				Log.i(TAG, "uploading started Oxgen from show pulse.");
				Cursor cursor = null;
				try {
					cursor = dbcreate1.SelectMeasuredData();
					// The arrays are sized to the row count before the loop starts.
					measure_date = new String[cursor.getCount()];
					blood_oxygen = new int[cursor.getCount()];
					pulse = new int[cursor.getCount()];
					Measurement_Id = new int[cursor.getCount()];

					cursor.moveToFirst();
					/*
					* Condition to check cursor will not be empty
					*/
					if (cursor.getCount() > 0) {
						while (!cursor.isAfterLast()) {
							
							Log.i(TAG, "Uploading oxygen measure data to server started ...");
							// Reset for each row, so a reply without a zaldatix node is not read
							// as a success left over from the previous row.
							mesage = "";
							/*
							 * getting the available URL from the settings
							 * preference
							 */
							SharedPreferences settings_url = getSharedPreferences(CommonUtilities.SERVER_URL_SP, MODE_PRIVATE);
							String url = settings_url.getString("Server_post_url", "-1");

							// getting the token & patient_id from the settings
							// preference
							settings = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
							// Token and patient id are reread from preferences for every row.
							String auth_token = settings.getString("Token_ID", "-1");
							patient_id_1 = settings.getString("patient_id", "-1");
							
							//Creating all the elements for the web service call
							
							HttpClient client = new DefaultHttpClient();
							HttpPost post = new HttpPost(url + "/droid_website/mob_add_tpm_blood_oxygen.ashx");
							List<NameValuePair> _params = new ArrayList<NameValuePair>();
							post.setEntity(new UrlEncodedFormEntity(_params));
							post.setHeader("authentication_token", auth_token);
							post.setHeader("login_patient_id", patient_id_1);
							// Row columns: 0 record id, 1 blood oxygen, 2 pulse, 3 measure date, 5
							// patient id, 6 input mode, 7 section date, 9 reminder flag;
							// transmit_date is the current time in the patient's time zone.
							post.setHeader("patient_id", cursor.getString(5));
							post.setHeader("transmit_date", Util.get_patient_time_zone_time(getApplicationContext()));
							post.setHeader("measure_date", cursor.getString(3));
							post.setHeader("blood_oxygen", cursor.getString(1));
							post.setHeader("pulse", cursor.getString(2));
							post.setHeader("input_mode", cursor.getString(6));
							post.setHeader("section_date", cursor.getString(7));
							post.setHeader("is_reminder", cursor.getString(9));
							
							HttpResponse response = client.execute(post);
							response.getStatusLine().getStatusCode();
							// Reads the whole body line by line; an empty body skips parsing and
							// leaves the row unmarked.
							InputStream stream = response.getEntity().getContent();
							BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
							StringBuilder builder = new StringBuilder();
							String info = "";
							while ((info = reader.readLine()) != null) {
								builder.append(info
										+ "\n");
							}
							stream.close();
							if (builder.length() > 0) {
								DocumentBuilderFactory db_fact = DocumentBuilderFactory.newInstance();
								// Entity references are not expanded while the server reply is
								// parsed.
								db_fact.setExpandEntityReferences(false);
								DocumentBuilder db = db_fact
										.newDocumentBuilder();
								org.xml.sax.InputSource Logic = new org.xml.sax.InputSource();
								Logic.setCharacterStream(new StringReader(
										builder.toString()));
								Document doc = db.parse(Logic);
								NodeList nodelist = doc
										.getElementsByTagName("zaldatix");
								// If several zaldatix nodes are present, the last response wins.
								for (int j = 0; j < nodelist.getLength(); j++) {
									mesage = Util.getTagValue(nodelist, j,
											"response");

								}
								if (mesage.equals("Success")) {
									Log.i(TAG, "Update Measure data with id ..."+ cursor.getString(0));
									// Only a "Success" reply marks the record, using its id from
									// column 0; any other reply leaves the row as it was.
									dbcreate1.UpdateMeasureData(Integer.parseInt(cursor.getString(0)));
								}
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
					dbcreate1.cursorMeasurement.close();
					dbcreate1.close();
				} catch (Exception err) {
					// Any error ends the whole loop, so rows not yet reached are not sent in this
					// run.
					Log.e(TAG, "Uploading oxygen measure data failed", err);
					if (cursor != null) {
						cursor.close();
					}
					dbcreate1.close();
				}
				return mesage;
			}
			
			@Override
			protected void onPostExecute(String Measure_id) {
				// A reply of "AuthenticationError" shows the stored message from the "ERROR_MSG"
				// preferences (or "-1" if none is stored) and then logs the user out.
				if (Measure_id.equalsIgnoreCase("AuthenticationError")) {
					SharedPreferences settings_msg = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
					String msg = settings_msg.getString("msg_authentication_error_1","-1");
					Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
					logoutClick();
				}  
			}
		}
	    
		/**
		 * Accept path shared by the button and the auto-accept.
		 */
		private void redirect() {
			dbsensor1.updateStatus(2);
			Bundle extras = getIntent().getExtras();			
			if (extras != null) {
				appClass.setBundle(extras);
			} else {
				extras = appClass.getBundle();
			}
			dbcreate1.UpdateMeasureData_as_valid(extras.getInt("pulseid"));
			
			/*
			* resetting the status of retake after acceptance
			*/
			SharedPreferences sf=getSharedPreferences(CommonUtilities.RETAKE_SP, MODE_PRIVATE);
			SharedPreferences.Editor editor = sf.edit();
			// Setting retake_status back to 0 means the next reading counts as a fresh one, not a
			// retake.
			editor.putInt("retake_status", 0);
			editor.commit();
			
			// The upload runs in the background while this method goes on to start the next screen
			// and finish.
			UpdateMeasurementtoServer();
		
			
			/*
			 * getting flow type from the settings
			 */
			
			SharedPreferences settings = getSharedPreferences(CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
			// Flow 1 always goes to UploadMeasurement; otherwise the schedule preference chooses
			// between UploadMeasurement with reType 1 and the sensor chain that starts with blood
			// pressure.
			int flow_type=settings.getInt("flow", 0);

			/*
			* Redirecting to the successful upload function based on the flow
			*/
			if(flow_type==1){
				startActivity(new Intent(getApplicationContext(), UploadMeasurement.class));
				finish();
				Util.Stopsoundplay(); 
				overridePendingTransition(0, 0);
			}else{
				if (preference()==true) {

					Intent intent = new Intent(getApplicationContext(),
							UploadMeasurement.class);
					intent.putExtra("reType", 1);
					startActivity(intent);
					finish();
					Util.Stopsoundplay(); 
					overridePendingTransition(0, 0);
					Log.e(TAG, "redirect to upload pulse page");
				}else
				PresureActivity();
			}
		}
		 /**
		  * Shows msg and disables Accept for 3 seconds. The timer fires once at 3000 ms, hides the
		  * text and re-enables the button on the UI thread, then cancels itself, so the 3000 ms
		  * period never repeats.
		  */
		 public void errorShow(String msg) {
       errorMsg.setVisibility(View.VISIBLE);
       errorMsg.animate().cancel();
       errorMsg.setAlpha(1.0f);
       errorMsg.setText(msg);
       NextButton.setEnabled(false);
       final Timer timer = new Timer();
       timer.schedule(new TimerTask() {
        
        @Override
        public void run() {
         runOnUiThread(new Runnable() {
       @Override
           public void run() {
        errorMsg.animate().alpha(0);
        errorMsg.setVisibility(View.GONE);
        NextButton.setEnabled(true);
        timer.cancel();
           }
         });
        }
       }, 3000, 3000);
        }   
		/**
		 * Removing all earlier callbacks first keeps a single countdown, even when onResume calls
		 * this again.
		 */
		private void redirector() {
			redirectHandler.removeCallbacksAndMessages(null);
			redirectHandler.postDelayed(new Runnable() { 
				@Override
			    public void run() { 
			     // getRunningTasks(1) returns the task in front. The auto-accept fires only when
			     // that task's top activity is this class and redirectFlag is still 0. Example:
			     // the reading is shown, nobody taps for 15000 ms and the screen is still in
			     // front, so redirect() runs as if Accept had been tapped.
			     ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE); 
			     List < ActivityManager.RunningTaskInfo > taskInfo = mActivityManager.getRunningTasks(1); 
				 
			     ComponentName componentInfo = taskInfo.get(0).topActivity; 
			     if(componentInfo.getClassName().equals("com.zaldatix.telehealth.ShowPulseActivity")&&redirectFlag==0) 
			     { 
			        redirect();
				 }
			   }
					}, 15000);
		}
		 @Override
		 protected void onPause() {
			 Log.i(TAG, "onPause");
			 resumeFlag=true;
		  super.onPause();
		 }
	     
		 @Override
		 protected void onResume() {
			 Log.i(TAG, "onPause"+resumeFlag);
			 // Only a resume that follows a pause clears redirectFlag and restarts the countdown
			 // with a full 15 seconds.
			 if(resumeFlag){
			 redirectFlag=0;
			 redirector();
			 }
		  super.onResume();
    	
		 }
	}
