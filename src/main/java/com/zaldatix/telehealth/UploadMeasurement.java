/*
 * Clears any pending retake, starts a background upload of stored weight, glucose and temperature
 * readings, and then picks the next screen from stored preferences and the launch extras.
 * setConfig must run before the upload starts, because the Update task reads serviceUrl and token,
 * which setConfig fills from shared preferences. Update goes through each measurement cursor in
 * turn and posts one request per row, with the reading carried in HTTP headers. It parses the XML
 * reply and flags the local row through its database helper when the reply says Success.
 * Navigation does not wait for the upload, because execute returns at once.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.Temperature_db;
import com.zaldatix.telehealth.dal.Weight_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UploadMeasurement extends Activity{

	int[] pulse;
	int[] blood_oxygen;
	String[] measure_date = new String[0];

	int[] Measurement_Id;
	
	/**
	 * These helpers are shared between onCreate and the background task, which closes their
	 * cursors and connections after each measurement section.
	 */
	private Weight_db dbweight = new Weight_db(this);
	private Glucose_db dbglucose = new Glucose_db(this);
	private Temperature_db dbtemparature = new Temperature_db(this);
	private String patientId;
	private String TAG = "UploadMeasurment Sierra";
	private String token;
	private String serviceUrl = "";
	Sensor_db dbSensor = new Sensor_db(this);
	int type = 0;
	private GlobalClass appClass;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_measurement);
		appClass = (GlobalClass) getApplicationContext();
        setConfig();

		Bundle b;
		// Writes retake_status 0 to the retake preferences before anything else; commit writes it
		// synchronously.
		SharedPreferences.Editor editorRetake = getSharedPreferences(CommonUtilities.RETAKE_SP, 0).edit();
		editorRetake.putInt("retake_status", 0);
		editorRetake.commit();

		Log.i(TAG, "UpdateMeasurementtoServer started...");
		// Extras from the launching intent take precedence and are cached in the application
		// object. A launch without extras falls back to the bundle cached by an earlier launch, so
		// reType is still available.
		b = getIntent().getExtras();
		if (b != null)
			appClass.setBundle(b);
		else
			b = appClass.getBundle();

		// The upload runs on a background thread, so the redirects below happen while it may still
		// be running.
		UpdateMeasurementtoServer();
		Log.i(TAG, "Upload measuremant ...");

		try {
			SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0);
			// create home in flow == 1
			if(prefs.getInt("flow", 0) == 1){
				Intent NewHome=new Intent(getApplicationContext(),NewHomeActivity.class);
				startActivity(NewHome);
				finish();
				overridePendingTransition(0,0);
				Log.i(TAG, "Redirecting to home page ...");
			}// for schedule
			else if(preference()){
				Intent i = new Intent(getApplicationContext(),ScheduleRedirect.class);
				startActivity(i);
				finish();
				overridePendingTransition(0,0);
			}else{
				//to check reTake
				int reType = b.getInt("reType");
				if (reType == 1) {
					String iskatchQuestion = dbSensor.SelectQuestion();
					Log.i(TAG, "check question ..." + iskatchQuestion);
					if(iskatchQuestion.trim().length() > 0){
						Intent iQuetion = new Intent(this, StartQuestion.class);
						startActivity(iQuetion);
						finish();
						overridePendingTransition(0, 0);
						Log.i(TAG, "Redirecting to start question page ...");
					}else{
						Intent iQuetion = new Intent(this,Questions.class);
						startActivity(iQuetion);
						finish();
						overridePendingTransition(0, 0);
					}
				} else if (reType == 2) {

				} else if (reType == 3) {
					Intent iQuetion = new Intent(this, ThanksActivity.class);
					startActivity(iQuetion);
					finish();
					overridePendingTransition(0, 0);
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when Scheduletatus in DroidPrefSc is 1; a missing key reads as -1 and
	 * gives false. If reading throws, the flag stays null.
	 */
	public Boolean preference(){
		Boolean flag = null;
		try{
			int scheduleFlag = getSharedPreferences("DroidPrefSc", 0).getInt("Scheduletatus", -1);
			if(scheduleFlag == 1){
				flag = true;
			}else{
				flag = false;
			}
		}catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return flag;
	}

	public void UpdateMeasurementtoServer() {
		// doInBackground never reads this URL argument; it builds a separate endpoint for each
		// measurement type from serviceUrl.
		new Update().execute(serviceUrl  + "/droid_website/mob_handler.ashx");
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Missing keys come back as "-1". The server URL is also copied into
	 * CommonUtilities.SERVER_URL for other code.
	 */
	private void setConfig() {
		SharedPreferences prefServer = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
		serviceUrl = prefServer.getString("Server_post_url", "-1");
        CommonUtilities.SERVER_URL = serviceUrl;
		SharedPreferences prefu = getSharedPreferences(CommonUtilities.USER_SP, 0);
		token = prefu.getString("Token_ID", "-1");
		patientId = prefu.getString("patient_id", "-1");
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void logoutClick() {
		startActivity(new Intent(getApplicationContext(),AuthenticationActivity.class));
	}

	/**
	 * Runs the weight, glucose and temperature uploads one after another on a worker thread and
	 * hands the last parsed response to onPostExecute.
	 */
	private class Update extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			// Only the response left by the last attempted row reaches this check.
			// AuthenticationError shows the stored message from ERROR_MSG and opens the login
			// screen.
			if (result.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences prefu = getSharedPreferences("ERROR_MSG", 0);
				String abc = prefu.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), abc,Toast.LENGTH_LONG).show();
				logoutClick();
			}
		}

		/**
		 * response is reset to empty before each row, so the returned string is whatever the last
		 * attempted row across all three sections left in it. With no rows at all it is empty.
		 */
		protected String doInBackground(String... urls) {
			String response = "";
			SharedPreferences prefu = getSharedPreferences(CommonUtilities.USER_SP, 0);
			// The logged-in patient id goes in login_patient_id, while each row's own patient id
			// column is sent as patient_id.
			String lPatientId = prefu.getString("patient_id", "-1");

			Log.i(TAG, "uploading started.");
			Cursor cursorWeight = null;
			try {
				cursorWeight = dbweight.SelectMeasuredweight();
				// moveToFirst followed by the isAfterLast loop visits every row once; the count
				// check skips an empty cursor.
				cursorWeight.moveToFirst();

				if (cursorWeight.getCount() > 0) {
					while (cursorWeight.isAfterLast() == false) {
						String app = cursorWeight.getInt(2) + "";
						response = "";
						Log.i(TAG, "Uploading weight data to server started ...");
						// A new client is created for every row. The reading travels in headers,
						// and the form body is built from an empty list.
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(serviceUrl + "/droid_website/mob_add_tpm_body_weight.ashx");
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						post.setHeader("authentication_token", token);
						post.setHeader("login_patient_id", lPatientId);
						post.setHeader("patient_id", cursorWeight.getString(2));
						post.setHeader("transmit_date", Util.get_patient_time_zone_time(getApplicationContext()));
						// Line breaks are stripped from the stored date, and carriage returns from
						// the weight text, before they are sent.
						post.setHeader("measure_date", cursorWeight.getString(1).replace("\n", ""));
						post.setHeader("kilogram", cursorWeight.getString(3).replace("\r", ""));
						// Every weight upload sends kind 1 and fat_percent 0.0 as fixed values.
						post.setHeader("kind", "1");
						post.setHeader("fat_percent", "0.0");
						post.setHeader("input_mode", cursorWeight.getString(5));
						post.setHeader("section_date", cursorWeight.getString(7));
						post.setHeader("is_reminder", cursorWeight.getString(8));

						Log.i(TAG, "wt measuredate ..." + cursorWeight.getString(1).replace("\n",""));
						HttpResponse value = client.execute(post);
						StatusLine status = value.getStatusLine();
						// The status code is read but not used; whether the row is flagged depends
						// only on the XML body.
						int statusCode = status.getStatusCode();
						HttpEntity entity = value.getEntity();

						InputStream inputStream;
						inputStream = entity.getContent();

						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder builder = new StringBuilder();

						String line = null;
						// Each line is re-appended with a newline, so the parser sees the body
						// line by line as received.
						while ((line = bufferedReader.readLine()) != null) {
							builder.append(line + "\n");
						}
						inputStream.close();
						String responseM = builder.toString();

						// An empty body skips parsing and leaves response empty, so the row is not
						// flagged.
						if (responseM.length() > 0) {
							DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							InputSource iS = new InputSource();
							iS.setCharacterStream(new StringReader(builder.toString()));

							Document doc = parser.parse(iS);

							NodeList nl = doc.getElementsByTagName("zaldatix");

							// When several matching elements exist, the response value of the last
							// one wins.
							for (int j = 0; j < nl.getLength(); j++) {
								response = Util.getTagValue(nl, j, "response");
							}

							// Only the exact text Success flags the row; the row id in column 0 is
							// parsed as an int for the update.
							if (response.equals("Success")) {
								Log.i(TAG, "Update weight data with id ..." + cursorWeight.getString(0));
								dbweight.UpdateMeasureData(Integer.parseInt(cursorWeight.getString(0)));
							}

						}

						cursorWeight.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Weight upload error", e);
			} finally {
				// Cleanup runs only if the query returned a cursor. It closes the local cursor,
				// the helper's own cursor and the helper's connection.
				if (cursorWeight != null) {
					cursorWeight.close();
					dbweight.cursorWeight.close();
					dbweight.closeOpenWTdbConnection();
				}
			}

			// The glucose section uses the same request and reply handling as weight. Its columns
			// are 0 id, 1 milligram, 2 measure date, 4 patient, 5 input mode, 6 section date, 8
			// prompt flag and 9 reminder.
			Cursor cursorGlucosee = null;
			try {
				cursorGlucosee = dbglucose.SelectMeasuredglucose();
				cursorGlucosee.moveToFirst();

				if (cursorGlucosee.getCount() > 0) {
					while (cursorGlucosee.isAfterLast() == false) {
						Log.i(TAG, "Uploading Glucose data to server started ...");
						response = "";
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(serviceUrl + "/droid_website/mob_add_tpm_blood_glucose.ashx");
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						post.setHeader("authentication_token", token);
						post.setHeader("login_patient_id", lPatientId);
						post.setHeader("patient_id", cursorGlucosee.getString(4));
						post.setHeader("transmit_date", Util.get_patient_time_zone_time(getApplicationContext()));
						post.setHeader("measure_date",cursorGlucosee.getString(2));
						Log.i(TAG, "measure_date=>"+ cursorGlucosee.getString(2));
						post.setHeader("milligram", cursorGlucosee.getString(1));
						post.setHeader("input_mode", cursorGlucosee.getString(5));
						post.setHeader("section_date", cursorGlucosee.getString(6));
						post.setHeader("prompt_flag", cursorGlucosee.getString(8));
						post.setHeader("is_reminder", cursorGlucosee.getString(9));

						HttpResponse value = client.execute(post);
						StatusLine status = value.getStatusLine();
						int statusCode = status.getStatusCode();
						HttpEntity entity = value.getEntity();

						InputStream inputStream;
						inputStream = entity.getContent();

						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder builder = new StringBuilder();

						String line = null;
						while ((line = bufferedReader.readLine()) != null) {
							builder.append(line + "\n");
						}
						inputStream.close();
						String responseM = builder.toString();

						if (responseM.length() > 0) {
							DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							InputSource iS = new InputSource();
							iS.setCharacterStream(new StringReader(builder.toString()));

							Document doc = parser.parse(iS);

							NodeList nl = doc.getElementsByTagName("zaldatix");

							for (int j = 0; j < nl.getLength(); j++) {
								response = Util.getTagValue(nl, j, "response");
							}

							if (response.equals("Success")) {
								Log.i(TAG, "Update glucose data with id ..." + cursorGlucosee.getString(0));
								dbglucose.UpdateglucoseData(Integer.parseInt(cursorGlucosee.getString(0)));
							}

						}
						cursorGlucosee.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Glucose upload error", e);
			} finally {
				// This cleanup closes the helper's cursorMeasurement field and the helper itself
				// rather than the local cursor variable.
				if (cursorGlucosee != null) {
					dbglucose.cursorMeasurement.close();
					dbglucose.close();
				}
			}

			// The temperature section uses the same request and reply handling. Its columns are 0
			// id, 1 fahrenheit, 2 measure date, 4 patient, 5 input mode, 6 section date and 8
			// reminder.
			Cursor cursortemparature = null;
			try {
				cursortemparature = dbtemparature.SelectMeasuredTemperature();
				cursortemparature.moveToFirst();

				if (cursortemparature.getCount() > 0) {
					while (cursortemparature.isAfterLast() == false) {
						Log.i(TAG, "Uploading temparature data to server started ...");
						response = "";
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(serviceUrl + "/droid_website/mob_add_tpm_body_temperature.ashx");
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						post.setHeader("authentication_token", token);
						post.setHeader("login_patient_id", lPatientId);
						post.setHeader("patient_id", cursortemparature.getString(4));
						post.setHeader("transmit_date", Util.get_patient_time_zone_time(getApplicationContext()));
						post.setHeader("measure_date", cursortemparature.getString(2));
						post.setHeader("fahrenheit", cursortemparature.getString(1));
						post.setHeader("input_mode", cursortemparature.getString(5));
						post.setHeader("section_date", cursortemparature.getString(6));
						post.setHeader("is_reminder", cursortemparature.getString(8));
						
						HttpResponse value = client.execute(post);
						StatusLine status = value.getStatusLine();
						int statusCode = status.getStatusCode();
						HttpEntity entity = value.getEntity();

						InputStream inputStream;
						inputStream = entity.getContent();

						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder builder = new StringBuilder();

						String line = null;
						while ((line = bufferedReader.readLine()) != null) {
							builder.append(line + "\n");
						}
						inputStream.close();
						String responseM = builder.toString();

						if (responseM.length() > 0) {
							DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
							InputSource iS = new InputSource();
							iS.setCharacterStream(new StringReader(builder.toString()));

							Document doc = parser.parse(iS);

							NodeList nl = doc.getElementsByTagName("zaldatix");

							for (int j = 0; j < nl.getLength(); j++) {
								response = Util.getTagValue(nl, j, "response");
							}

							if (response.equals("Success")) {
								Log.i(TAG, "Update temperature data with id ..." + cursortemparature.getString(0));
								dbtemparature.UpdatetemparatureData(Integer.parseInt(cursortemparature.getString(0)));
							}
						}
						cursortemparature.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Temperature upload error", e);
			} finally {
				// As with glucose, cleanup goes through the helper's cursorTemperature field and
				// the helper's close.
				if (cursortemparature != null) {
					dbtemparature.cursorTemperature.close();
					dbtemparature.close();
				}
			}

			return response;
		}
	}
}
