/*
 * Shows a temperature reading taken from the launching intent, or from the bundle kept on the
 * application object, and converts it from Fahrenheit to Celsius when the user's unit setting asks
 * for it. The user either accepts the reading or retakes it. Accepting marks the stored row valid
 * and moves on to an upload screen or the next measurement screen. Retaking deletes the row and
 * reopens the thermometer or manual entry screen. A 15-second handler callback runs the accept
 * path on its own if this screen is still on top and redirectFlag is 0. When no upload screen is
 * used, the Update task posts stored readings to the server and marks each one that gets a
 * "Success" reply.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.Temperature_db;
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShowTemperatureActivity extends Titlewindow {
	 
	private GlobalClass appClass;
	/**
	 * Parsed from the bundle's "temp" string in onCreate and replaced by its Celsius value when
	 * that unit is chosen; this converted value is the one displayed.
	 */
	private  double tempValue=0.0;
	private Button 	NextButton= null;
	private Button retryButon= null;
	private Sensor_db dbSensor= new Sensor_db(this);
	private TextView txt_errorMsg;
	private String patient_id;
	TextView msg;
	private  String TAG="ShowTemperatureActivity";
	private String unit;
	private Temperature_db dbtemparature = new Temperature_db(this);
	MeasureType_db dbsensor =new MeasureType_db(this);
	/**
	 * 0 lets the delayed auto-redirect call redirect(). onStop and the retake button set it to 1,
	 * and onResume after a pause sets it back to 0.
	 */
	private int redirectFlag=0;
	boolean resumeFlag=false;// to trak pause and resume activity
	/**
	 * Kept as a field so redirector can remove a pending callback before posting a new one, which
	 * leaves at most one countdown armed.
	 */
	private final Handler redirectHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_temperature);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		appClass = (GlobalClass)getApplicationContext();
		appClass.isSupportEnable=true;
		
		txt_errorMsg = (TextView)findViewById(R.id.txt_errorMsg);
		
		// Intent extras, when present, are saved on the application object; otherwise the saved
		// bundle is reused. playSound, delete_last_meassurement and redirect repeat this same
		// step.
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
	    	appClass.setBundle(bundle);
	    }else{
	    	bundle=appClass.getBundle();
	    }
		
		Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		msg=(TextView)findViewById(R.id.t);

		SharedPreferences spUser = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
		// A value of 1 marks a typed-in reading, which skips the Celsius conversion below.
		int manualEntry=spUser.getInt("manualEntry", 0);
		tempValue=Double.parseDouble(bundle.getString("temp"));
		
		unit=getResources().getText(R.string.unittemperature).toString();
		
		// Unit id 1 selects Celsius. For example, 98.6 becomes (98.6-32)/1.8 = 66.6/1.8 = 37.0
		// before Util.round, unless manualEntry is 1.
		if(spUser.getInt("temperature_unit_id", -1)==1) {
			unit=getResources().getText(R.string.unittemperature_C).toString();
			if(manualEntry!=1){
				tempValue=Util.round((tempValue-32)/1.8);
			}			
		}
		
		// manualEntry is cleared after being read, so the next reading is converted unless
		// something sets the flag again.
		SharedPreferences.Editor editor = spUser.edit();	
		editor.putInt("manualEntry", 0);
		editor.commit();
		try{
			// A non-empty temp string shows the value in bold with its unit, and language code 11
			// selects the Spanish sentence. An empty string shows the generic resource text
			// instead.
			if(bundle.getString("temp").trim().length()>=1) {
				if(Constants.getLanguage()==11){
					msg.setText(Html.fromHtml("Su temperatura es de <b>"+tempValue+"</b> "+unit+"."));				
				}else{
					msg.setText(Html.fromHtml("Your temperature is <b>"+tempValue+"</b> "+unit+"."));
				}				
				
				// This only fills final_list with clip paths; no audio is started here.
				playSound();
				}else{
				msg.setText(getString(R.string.yourtemperature));
				}
		}catch(Exception e){
			 Log.i(TAG," Exception show show tepm  on create ");
		}

		
	    addListenerOnButton();
	    redirector();
	}
	
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The focus event is sent 500 ms after resume so accessibility services announce the
		// reading message.
		Runnable announceText=new Runnable() {
			@Override
			public void run() {
				msg.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		
		ScheduledExecutorService schuduler = Executors.newSingleThreadScheduledExecutor();
		schuduler.schedule(announceText,500,TimeUnit.MILLISECONDS);
		// Shutting down right after scheduling still lets the already-delayed task run, because
		// that is the executor's default policy, and it frees the thread afterwards.
		schuduler.shutdown();
	}
	
	
	/**
	 * Returns true only when "Scheduletatus" in DroidPrefSc is 1. A missing key reads as -1 and
	 * gives false; an exception leaves the result null.
	 */
	public Boolean preference() {
		Boolean flag=null;
		try {
			SharedPreferences spShedule = getSharedPreferences("DroidPrefSc", Context.MODE_PRIVATE);
			int status=spShedule.getInt("Scheduletatus", -1);
			

			Log.i("Droid", " SharedPreferences : "+getApplicationContext()+" is : "+status);

			if(status==1) {
				flag=true;
			} else {
				flag=false;
			}
		} catch (Exception e) {
			Log.i(TAG, "preference() Exception show glucose----------- ");
		}
		return flag;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onStop() {
		
		Log.i(TAG, "----------on stop temp----------- ");
		// Setting the flag here keeps a pending auto-redirect from navigating while the screen is
		// stopped.
		redirectFlag=1;
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	private void addListenerOnButton() {
		
		NextButton = (Button) findViewById(R.id.btnacceptTemp);	
		// Accept records a tracking event and then follows the same redirect() path that the timer
		// uses.
		NextButton.setOnClickListener(new OnClickListener() {   
			@Override
			public void onClick(View v) {
				appClass.appTracking("Temperature reading display page","Click on Accept button");
				redirect();
			}
		});
		
		retryButon = (Button) findViewById(R.id.btnwtretaketemp);
		SharedPreferences retake_SP = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
		retake_SP.getInt("retake_status", 0);
		// Retake order matters. The stored reading is deleted first, then retake_status is set to
		// 1, then redirectFlag blocks the auto-redirect before the measuring screen opens.
		retryButon.setOnClickListener(new OnClickListener() {   
			@Override
			public void onClick(View v) {
				Log.i(TAG, "retry clicked");
				appClass.appTracking("Temperature reading display page","Click on Retake button");
				delete_last_meassurement();
				SharedPreferences retake = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
				  Editor retakeedit = retake.edit();
			        retakeedit.putInt("retake_status",1);
			        retakeedit.commit();
			        redirectFlag=1;
			        RedirectTemperature();
			}
		});
	}
	
	private void RedirectTemperature() {
		
		// A stored sensor name longer than 4 characters is treated as a raw MAC and opens
		// ForaMainActivity with deviceType 2. Anything else opens manual temperature entry.
		String tmpMac= dbSensor.SelectTempSensorName();
		dbSensor.close();

		Log.i(TAG,"tmpMac"+tmpMac);
		
		if (tmpMac.trim().length()>4) {
			Intent i = new Intent(getApplicationContext(), ForaMainActivity.class);
			i.putExtra("deviceType", 2);
			i.putExtra("macaddress", getForaMAC(tmpMac));
			startActivity(i);			
			finish();
		}else {
			Intent i = new Intent(getApplicationContext(), TemperatureEntry.class);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Puts a colon after each two-character pair and drops the last one. For example,
	 * "001122AABBCC" becomes "00:11:22:AA:BB:CC", which is 17 characters and is returned; any
	 * other final length returns "".
	 */
	private String getForaMAC(String macRaw) {
		
		StringBuilder macwithhypen = new StringBuilder();
		for (int i = 0; i < macRaw.length(); i=i+2) {
			macwithhypen.append(macRaw.substring(i, i + 2));
			macwithhypen.append(":");
		}
		
       String macAddresNew = macwithhypen.toString();
		
		String  macAddress = macAddresNew.substring(0, macAddresNew.length() - 1); 
		
		Log.i(TAG, " : Connect to macAddress " +macAddress);
		
		if (macAddress.trim().length()==17) {
			return macAddress;
		}
		else return "";		
	}
	
	private void delete_last_meassurement() {
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
	    	appClass.setBundle(bundle);
	    }else{
	    	bundle=appClass.getBundle();
	    }
		
		// Removes the row whose id arrived as "tempid", the same id that redirect() marks valid on
		// accept.
		dbtemparature.delete_pulse_data(bundle.getInt("tempid"));
	}
	
	public void UpdateMeasurementtoServer() {
		// Sets the patient_id field from Constants, then starts the Update task with the server
		// base read from SERVER_URL_SP.
		patient_id = ""+Constants.getdroidPatientid();
		Log.e(TAG, " UpdateMeasurementtoServer Temperature : ");
		SharedPreferences spServer_URL = getSharedPreferences(CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
        String url_server=spServer_URL.getString("Server_post_url", "-1");
		new Update().execute(url_server+"/droid_website/mob_handler.ashx");
	}
	
	/**
	 * Runs on a background thread and posts every row from SelectMeasuredTemperature.
	 * doInBackground returns the response status it parsed last, and onPostExecute reacts to that
	 * status on the UI thread.
	 */
	private class Update extends AsyncTask<String, Void, String> {
	    protected String doInBackground(String... urls) {
	    	String status="";
	    	Log.i(TAG, "uploading started.");
	    	Cursor cursorTemperature = null;
	    	    try {
	    	    	cursorTemperature = dbtemparature.SelectMeasuredTemperature();
	    	 	   	cursorTemperature.moveToFirst();
	    	 	   	// Each row gets its own client and POST with an empty form body; all values
	    	 	   	// travel as headers. Cursor columns used are 0 as the row id, 1 as fahrenheit,
	    	 	   	// 2 as the measure date, 4 as the patient id, 5 as the input mode, 6 as the
	    	 	   	// section date and 8 as is_reminder.
	    	 	   	if(cursorTemperature.getCount()>0){
	    		    	while (!cursorTemperature.isAfterLast())  {		    				
	    					HttpClient httpclient = new DefaultHttpClient();
	    					Log.i(TAG, "Uploading temparature data to server started ...");
	    					SharedPreferences spServer_URL = getSharedPreferences(CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
	    					String url_server=spServer_URL.getString("Server_post_url", "-1");
	    					SharedPreferences sharepreferences = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
	    				 	String token=sharepreferences.getString("Token_ID", "-1");
	    				 	String login_patientid = sharepreferences.getString("patient_id", "-1");
	    					HttpPost httppost = new HttpPost(url_server+"/droid_website/mob_add_tpm_body_temperature.ashx");
	    					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();          
	    					UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs);
	    					httppost.setEntity(entityRequest);
	    					
	    					httppost.setHeader("authentication_token", token);
	    					httppost.setHeader("login_patient_id", login_patientid);
	    					httppost.setHeader("patient_id", cursorTemperature.getString(4));
	    					httppost.setHeader("transmit_date", Util.get_patient_time_zone_time(getApplicationContext()));
	    					httppost.setHeader("measure_date", cursorTemperature.getString(2));
	    					httppost.setHeader("fahrenheit", cursorTemperature.getString(1));
	    					httppost.setHeader("input_mode", cursorTemperature.getString(5));
	    					httppost.setHeader("section_date", cursorTemperature.getString(6));
	    					httppost.setHeader("is_reminder", cursorTemperature.getString(8));
	    					
	    					HttpResponse response = httpclient.execute(httppost);
	    					response.getStatusLine().getStatusCode();

	    					InputStream is=null;
	    					is=response.getEntity().getContent();

	    					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    					StringBuilder sb = new StringBuilder();
	    					String line = null;
	    					while ((line = reader.readLine()) != null) {
	    						sb.append(line + "\n");
	    					}
	    					is.close();

	    					// An empty reply skips parsing, and the row is not marked.
	    					if (sb.length()>0) {
	    					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    					// refuse DOCTYPE declarations where the parser supports it
	    					try {
	    						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    					} catch (ParserConfigurationException ignored) {
	    					}
	    					DocumentBuilder db = dbf.newDocumentBuilder();
	    					InputSource inStream = new InputSource();
	    					inStream.setCharacterStream(new StringReader(sb.toString()));
	    					Document doc;
	    							doc = db.parse(inStream);
	    							NodeList nResponse = doc.getElementsByTagName("zaldatix");
	    							status="";
	    							// If several "zaldatix" elements come back, the last "response"
	    							// value wins.
	    							for (int i1 = 0; i1 < nResponse.getLength(); i1++) {
	    								status= Util.getTagValue(nResponse, i1, "response");
	    							}
	    					
	    					   // Only a "Success" reply marks the row through
	    					   // UpdatetemparatureData; any other reply leaves it unchanged.
	    					   if(status.equals("Success")) {
	    						    Log.i(TAG, "Update temperature data with id ..."+cursorTemperature.getString(0));
	    							 dbtemparature.UpdatetemparatureData(Integer.parseInt(cursorTemperature.getString(0)));
	    						}
	    				  }
	    				// The cursor advances whether or not the post succeeded, so one failed row
	    				// does not stop the rest.
	    				cursorTemperature.moveToNext();
	    			}
	    			
	    		}
	    		cursorTemperature.close();
	    		dbtemparature.cursorTemperature.close();
	    		dbtemparature.close();
	    		
	    	} catch (Exception e) {
	    		if (cursorTemperature != null) {
	    			cursorTemperature.close();
	    		}
	    		dbtemparature.close();
			}
	        // Because status is overwritten per row, only the last parsed row's reply reaches
	        // onPostExecute.
	        return status;
	    }

	    protected void onPostExecute(String status) {
	    	// An authentication error shows the stored error text and logs the user out.
	    	if(status.equalsIgnoreCase("AuthenticationError")){
				String messaage = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE).getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), messaage, Toast.LENGTH_LONG).show();
				logoutClick();
			}
	    }
	}
	
	//List of audio files
	ArrayList<String> final_list= new ArrayList<String>();
	
	/**
	 * The clip order is an intro clip, then the spoken number, then the degrees clip. The number
	 * comes from the raw bundle string, not from the converted tempValue.
	 */
	private void playSound() {
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
	    	appClass.setBundle(bundle);
	    }else{
	    	bundle=appClass.getBundle();
	    }
		//add first part to the list
		final_list.add("Messages/TempIs.wav");
		//add temp value to list
		add_to_finalList(bundle.getString("temp"));
		//add remaining part to the list
		final_list.add("Messages/degreesF.wav");
	}
	
	/**
	 * A string with a decimal point goes through getNumberToString, and anything else goes through
	 * getNumberToStringLong. Each non-empty word becomes "Numbers/<word>.wav"; empty tokens from
	 * repeated spaces are skipped.
	 */
	private void add_to_finalList(String _obj) {
		NumberToString numbertostring =new NumberToString();
		
		//convert number to words and split them
		String split_digit[]=null;
		if(_obj.contains(".")){
			String str2=numbertostring.getNumberToString(Double.parseDouble(_obj));
			
			split_digit=str2.split(" ");
		
		}else{
			String str2=numbertostring.getNumberToStringLong(Long.parseLong(_obj));
			split_digit=str2.split(" ");
		}
		
		for (final String aVal : Arrays.asList(split_digit)){
			if(aVal.toString().length()>0){
				final_list.add("Numbers/"+aVal.toString()+".wav");
			}
		}
		
		// A trailing "zero" word is dropped. Only the last clip is checked, so an earlier "zero"
		// is kept.
		if(final_list.get(final_list.size()-1).toString().equals("Numbers/zero.wav")){
			final_list.remove(final_list.size()-1);
		}
	}
	
	private void redirect() {
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
	    	appClass.setBundle(bundle);
	    }else{
	    	bundle=appClass.getBundle();
	    }
		// The sensor status update and marking the reading valid both happen before the next
		// screen is chosen, whichever branch follows.
		dbsensor.updateStatus(6);
		dbtemparature.UpdatetemparatureData_as_valid(bundle.getInt("tempid"));
		Log.i(TAG, "accept clicked");
		SharedPreferences retake = getSharedPreferences(CommonUtilities.RETAKE_SP, Context.MODE_PRIVATE);
		  Editor retakeedit = retake.edit();
	        retakeedit.putInt("retake_status",0);
	        retakeedit.commit();
	        
	        SharedPreferences userflow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
	        int flow =userflow.getInt("flow", 0);
	        
	        // Flow 1 goes straight to UploadMeasurement. Otherwise, a scheduled session
	        // (preference() true) goes there with reType 1. Failing both, the reading is uploaded
	        // now and the app moves to the glucose step.
	        if (flow==1) {
	        	Intent i = new Intent(getApplicationContext(),UploadMeasurement.class);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);
			}else if(preference()){
				
				Intent launchActivity = new Intent(getApplicationContext(), UploadMeasurement.class);
				launchActivity.putExtra("reType", 1);		
				startActivity(launchActivity);
				finish();
				Log.e(TAG, "redirect to upload temp page");
				
			}else {
				// Without a connection the error text is shown, but navigation below still
				// proceeds.
				if(appClass.isConnectingToInternet(this)){
					UpdateMeasurementtoServer();
					  }else {
						  String errorMsg= getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE).getString("NoConnectionError", "-1");
					      errorShow( errorMsg);
					     }
				
				String glucoseName= dbSensor.SelectGlucose_sensor_Name();
				dbSensor.close();
				
				// The glucose screen is chosen by a substring of the stored sensor name. One Touch
				// Ultra and Bayer both open GlucoseReader, any other non-empty name opens manual
				// entry, and an empty name ends at ThanksActivity.
				if(glucoseName.contains("One Touch Ultra")) {
					Intent i = new Intent(getApplicationContext(),GlucoseReader.class);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				}
				else if(glucoseName.contains("Bayer")) {
					Intent i = new Intent(getApplicationContext(),GlucoseReader.class);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				}
				else if(glucoseName.contains("Accu-Chek")) {
					// The Accu-Chek and Velveria readers need API 18 or later. Older devices fall
					// back to manual glucose entry.
					if (Build.VERSION.SDK_INT>=18) {
						Intent z = new Intent(getApplicationContext(),GlucoseAccuChek.class);
						finish();
						startActivity(z);
					}else {
						Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
						Intent i = new Intent(getApplicationContext(),GlucoseEntry.class);
						startActivity(i);
						finish();
					}
				}
				else if(glucoseName.contains("Velveria")) {
						if (Build.VERSION.SDK_INT>=18) {
							Intent i = new Intent(getApplicationContext(),GlucoseVelveria.class);
							startActivity(i);
							finish();
						}else {
							Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
							Intent i = new Intent(getApplicationContext(),GlucoseEntry.class);
							startActivity(i);
							finish();
						}
					}
				else if(glucoseName.trim().length()>0) {
					Intent i = new Intent(getApplicationContext(),GlucoseEntry.class);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				}				
				else{
					Intent j = new Intent(getApplicationContext(), ThanksActivity.class);
					startActivity(j);
					overridePendingTransition(0, 0);
					finish();
				}
			}
	}
	
	@Override
	public void onBackPressed() {
		    // Back is swallowed, so the screen can only be left by accept, retake or the
		    // auto-redirect.
		    return;
	}
	
	/**
	 * Shows the message and disables Accept. The timer's first run, after 3 seconds on the UI
	 * thread, hides the message, re-enables the button and cancels the timer, so the repeat never
	 * fires.
	 */
	public void errorShow(String msg_show) {
		txt_errorMsg.setVisibility(View.VISIBLE);
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1.0f);
		txt_errorMsg.setText(msg_show);
		NextButton.setEnabled(false);
		
		Timer myTimer = new Timer();
		final Timer t = myTimer;
		
		TimerTask updateMessageTimer = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						
						txt_errorMsg.animate().alpha(0.0f);
						txt_errorMsg.setVisibility(View.GONE);
						NextButton.setEnabled(true);
						t.cancel();
					}
				});
			}
		};	
		t.schedule(updateMessageTimer, 3000, 3000);
	}
	
	/**
	 * Clears any pending callback, then arms a single 15-second check. That check calls redirect()
	 * only if this class is the top activity of the running task and redirectFlag is still 0.
	 */
	private void redirector() {
		// Created on the main thread, so the delayed check runs on the UI thread.
		final Handler handler = redirectHandler;
		handler.removeCallbacksAndMessages(null);
		Runnable r = new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
				List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				if (taskInfo.get(0).topActivity.getClassName().equals("com.zaldatix.telehealth.ShowTemperatureActivity")) {
					if(redirectFlag==0) {
						redirect();
					}
				}
			}
		};
		handler.postDelayed(r,15000);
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
		// A return after a pause resets the flag and rearms the countdown. On a first start,
		// onCreate has already armed it, and resumeFlag is still false.
		if(resumeFlag) {
			redirectFlag=0;
			redirector();
		}
		
		super.onResume();
	}
}
