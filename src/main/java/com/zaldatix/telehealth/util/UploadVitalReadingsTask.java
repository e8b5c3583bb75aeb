/*
 * Sends locally stored readings to a server in one background pass, and reacts to an
 * authentication failure on the main thread. Weight, glucose, blood oxygen, blood pressure,
 * temperature, skipped-question and stored question-response rows are read from their database
 * helpers one row at a time. Each row becomes its own HTTP POST, its values travel as request
 * headers, and the response tag of the XML reply decides whether the row is marked or removed
 * locally. A pending absence record kept in shared preferences goes first when its upload_status
 * is "0". Steps run in a fixed order, and the pass stops at the first step whose last reply is
 * exactly "AuthenticationError", returning "AF", which onPostExecute turns into a toast and a
 * switch to AuthenticationActivity.
 */
package com.zaldatix.telehealth.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zaldatix.telehealth.AuthenticationActivity;
import com.zaldatix.telehealth.GlobalClass;
import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.dal.Pulse_db;
import com.zaldatix.telehealth.dal.Question_skip_db;
import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.dal.Temperature_db;
import com.zaldatix.telehealth.dal.Weight_db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The String result carries "AF" or "" from doInBackground to onPostExecute; no progress is
 * published.
 */
public class UploadVitalReadingsTask extends AsyncTask<String, Void, String> {

	/**
	 * Base server address, read in the constructor from the Server_post_url preference; every
	 * endpoint path is appended to it, so a missing preference yields URLs that begin with "-1".
	 */
	private String serviceUrl;
	private Context context;
	private String TAG = "UploadVitalReadingsTask";
	/**
	 * Sent as the authentication_token header by every reading upload; it is read once at
	 * construction, while uploadVacation reads its own copy at upload time.
	 */
	private String token;
	private String patientId;
	/**
	 * Application object, used here only for parseDate on the absence dates.
	 */
	private GlobalClass appClass;
	/**
	 * One helper per kind of data, created per task; each upload method closes its helper after
	 * its loop, which fits because an AsyncTask instance runs only once.
	 */
	private Weight_db dbweight;
	private Pulse_db dbpulse_ox;
	private Pressure_db dbpressure;
	private Glucose_db dbglucose;
	private Temperature_db dbtemparature;
	private Question_skip_db dbquestion;
	private Questions_db dbcreate1;
	String[] measure_date = new String[0];
	int[] blood_oxygen;
	int[] pulse;
	int[] Measurement_Id;
	int type = 0;
	/**
	 * Logged-in patient id, reread in upload_vitals and sent as the login_patient_id header,
	 * separate from the per-row patient_id header.
	 */
	String login_patient_id;

	/**
	 * Reads the server URL, token and patient id from shared preferences and builds the database
	 * helpers; the application object must be a GlobalClass, or the cast throws
	 * ClassCastException.
	 */
	public UploadVitalReadingsTask(Context context, String serviceUrl) {
		this.context = context;
		this.appClass = (GlobalClass) this.context.getApplicationContext();

		SharedPreferences serverURLSp = context.getSharedPreferences(
				CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
		this.serviceUrl = serverURLSp.getString("Server_post_url", "-1");
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				CommonUtilities.USER_SP, Context.MODE_PRIVATE);
		token = sharedPrefs.getString("Token_ID", "-1");
		patientId = sharedPrefs.getString("patient_id", "-1");
		dbweight = new Weight_db(context);
		dbpulse_ox = new Pulse_db(context);
		dbpressure = new Pressure_db(context);
		dbglucose = new Glucose_db(context);
		dbtemparature = new Temperature_db(context);
		dbquestion = new Question_skip_db(context);
		dbcreate1 = new Questions_db(context);
	}

	/**
	 * Runs on the main thread with the string from doInBackground, which upload_vitals makes
	 * either "AF" or ""; only the failure strings lead to a message and a logout, and the empty
	 * string does nothing beyond the log.
	 */
	@Override
	protected void onPostExecute(String result) {
		
		Log.i(TAG, "onPostExecute vitals has been updated..");
		
		if (result.equalsIgnoreCase("AuthenticationError")
				|| result.equalsIgnoreCase("AF")) {
			// The message text comes from the ERROR_MSG preferences; if the key was never stored,
			// the toast shows "-1".
			SharedPreferences storeServererrorListner = context
					.getSharedPreferences("ERROR_MSG", 0);
			String errormsg = storeServererrorListner.getString(
					"msg_authentication_error_1", "-1");
			Toast.makeText(context.getApplicationContext(), errormsg,
					Toast.LENGTH_LONG).show();
			// After the toast, sends the user to the login screen through logoutClick.
			logoutClick();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	/**
	 * Runs on a worker thread, so all network and database work in upload_vitals stays off the
	 * main thread.
	 */
	@Override
	protected String doInBackground(String... params) {
		String result = "";

		result = upload_vitals();

		return result;

	}

	/**
	 * Runs each upload step in order and stops at the first one that reports
	 * "AuthenticationError", mapping it to "AF". Each step returns the response of its last parsed
	 * reply. For example, weight replies "Success", "Success", "AuthenticationError" give
	 * "AuthenticationError" and skip glucose and every later step, while replies
	 * "AuthenticationError", "Success" end as "Success" and the pass goes on.
	 */
	private String upload_vitals() {

		Log.i(TAG, "Uploading vitals server started ...");

		SharedPreferences sp = context.getSharedPreferences(
				CommonUtilities.USER_SP, Context.MODE_PRIVATE);
		// Refreshes login_patient_id before any request, so every upload sends the current login.
		login_patient_id = sp.getString("patient_id", "-1");

		SharedPreferences spv = context.getSharedPreferences(
				CommonUtilities.VACATION_SP, Context.MODE_PRIVATE);
		// The absence record is sent only while upload_status is exactly "0". uploadVacation sets
		// it to "1" after a success or Rejected reply, and the default "-1" skips the step.
		String status = spv.getString("upload_status", "-1");

		if (status.equals("0")) {
			String result = uploadVacation();
			if (result.equals("AuthenticationError")) {
				return "AF";

			}
		}
		// Reading uploads follow in a fixed order: weight, glucose, blood oxygen, pressure,
		// temperature, skipped questions, then stored question responses. A failure in one step
		// that is not an authentication error does not stop the next step.
		String result = upload_weight();
		if (result.equals("AuthenticationError")) {
			return "AF";

		}
		result = upload_glucose();
		if (result.equals("AuthenticationError")) {
			return "AF";

		}
		result = upload_pulse_ox();
		if (result.equals("AuthenticationError")) {
			return "AF";

		}
		result = upload_pressure();
		if (result.equals("AuthenticationError")) {
			return "AF";

		}
		result = upload_temperature();
		if (result.equals("AuthenticationError")) {
			return "AF";

		}
		result = upload_question();
		if (result.equals("AuthenticationError")) {
			return "AF";

		}
		result = upload_previous_question();
		if (result.equals("AuthenticationError")) {
			return "AF";

		}

		// Reaching here means no step returned "AuthenticationError", even if some uploads failed
		// for other reasons.
		return "";

	}

	/**
	 * Posts the absence period through Util.connect with parallel name and value arrays, and
	 * records in preferences when the server has accepted or rejected it. Returns the last
	 * response tag value, or "" when there is no reply, the reply is blank, or an exception occurs
	 * first.
	 */
	private String uploadVacation() {
		String result = "";
		try {
			Log.i(TAG, "Uploading Vacation data to server started ...");

			SharedPreferences sp = context.getSharedPreferences(
					CommonUtilities.VACATION_SP, Context.MODE_PRIVATE);

			// Both dates pass through appClass.parseDate before sending; submit_date and the mode
			// go as stored, and the mode defaults to "1".
			String fromDate = appClass.parseDate(sp.getString("from_date", ""));
			String toDate = appClass.parseDate(sp.getString("to_date", ""));
			String submitDate = sp.getString("submit_date", "");
			
			String vacMode = sp.getString("vacation_mode", "1");
			Log.e(TAG, "Vacation Submit Date==========" + fromDate+"++++++++"+toDate);
			String patient_id = "";
			// Token and patient id are read again here rather than taken from the fields, so this
			// request uses the values current at upload time.
			SharedPreferences spvacation = context.getSharedPreferences(
					CommonUtilities.USER_SP, 0);
					String token = spvacation.getString("Token_ID", "-1");
					patient_id = spvacation.getString("patient_id", "");
			String[] paramName = { "mode", "Patient_id", "temporary_absence_start_date",
					"temporary_absence_end_date", "last_update_date","token_uuid" };
			String[] paramValue = { vacMode,patient_id, fromDate, toDate, submitDate,token };

			HttpResponse response = Util.connect(serviceUrl
					+ "/droid_website/mob_temporary_absence.ashx", paramName,
					paramValue);
			if (response != null) {
				InputStream responseresult = response.getEntity().getContent();
				String responseStr = Util.readStream(responseresult);
				// A blank reply leaves result as "" and upload_status untouched, so the record is
				// still pending on the next pass.
				if (responseStr.trim().length() > 0) {
					responseStr = responseStr.replaceAll("\n", "").replaceAll(
							"\r", "");
					
					Log.e(TAG, "Vacation Submit Response----->" + responseStr);
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource xml = new InputSource();
					xml.setCharacterStream(new StringReader(responseStr
							.toString()));
					Document doc = db.parse(xml);
					// Every zaldatix element is visited, and result ends with the last one's
					// response tag.
					NodeList nl = doc.getElementsByTagName("zaldatix");

					for (int j = 0; j < nl.getLength(); j++) {

						result = Util.getTagValue(nl, j, "response");
						// Checks lowercase "success", while the reading uploads check "Success". A
						// Rejected reply also clears the pending flag, so a rejected record is not
						// sent again.
						if(result.equals("success") || result.equals("Rejected")){
							Log.e(TAG, "Vacation Submit Response----->>>>>>>>>>>>>>success");
							SharedPreferences kn = context
									.getSharedPreferences(CommonUtilities.VACATION_SP, 0);
							Editor editor = kn.edit();
							editor.putString("upload_status", "1");
							editor.commit();
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure before the flag is written, such as a malformed reply, is logged and
			// leaves upload_status at "0".
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends each row from SelectMeasuredweight as its own POST. On a "Success" reply it passes the
	 * row's id to UpdateMeasureData and calls delete_weight_101 again. Columns used: 0 row id, 1
	 * measure date, 2 patient id, 3 kilogram, 5 input mode, 7 section date, 8 reminder flag.
	 */
	private String upload_weight() {

		String result = "";
		try {
			// delete_weight_101 runs before the query, so whatever it removes is never selected
			// for upload.
			dbweight.delete_weight_101();

			Cursor c_weight = dbweight.SelectMeasuredweight();

			// moveToFirst before the count check puts the cursor on row 0; with zero rows the loop
			// body never runs.
			c_weight.moveToFirst();
			if (c_weight.getCount() > 0) {
				while (c_weight.isAfterLast() == false) {

					String pateint_id = "" + c_weight.getInt(2);

					Log.i(TAG, "Uploading weight data to server started ...");
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost addedheader = new HttpPost(serviceUrl
							+ "/droid_website/mob_add_tpm_body_weight.ashx");

					// The form entity is empty, so all values travel as request headers.
					List<NameValuePair> searchparamlist = new ArrayList<NameValuePair>();
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							searchparamlist);
					addedheader.setEntity(entity);
					addedheader.setHeader("authentication_token", token);
					addedheader.setHeader("login_patient_id",
							login_patient_id);

					addedheader.setHeader("patient_id",
							c_weight.getString(2));
					addedheader.setHeader("transmit_date",
							Util.get_patient_time_zone_time(context));
					// "\n" is stripped from the date and "\r" from the weight, since a header
					// value cannot hold line-break characters.
					addedheader.setHeader("measure_date",
							c_weight.getString(1).replace("\n", ""));
					addedheader.setHeader("kilogram",
							c_weight.getString(3).replace("\r", ""));
					// kind and fat_percent are fixed values, not taken from the row.
					addedheader.setHeader("kind", "1");

					addedheader.setHeader("fat_percent", "0.0");

					addedheader.setHeader("input_mode",
							c_weight.getString(5));
					addedheader.setHeader("section_date",
							c_weight.getString(7));
					addedheader.setHeader("is_reminder",
							c_weight.getString(8));
					HttpResponse response = httpClient
							.execute(addedheader);
					InputStream is = response.getEntity().getContent();
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(is));

					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					// Each line gets "\n" back, so any non-empty body gives ret a positive length
					// and is sent to the XML parser.
					while ((line = bufferReader.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}

					is.close();
					String ret = stringBuilder.toString();
					if (ret.length() > 0) {

						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource xml = new InputSource();
						xml.setCharacterStream(new StringReader(stringBuilder
								.toString()));
						Document doc = db.parse(xml);
						NodeList nl = doc.getElementsByTagName("zaldatix");

						// result keeps the response tag of the last zaldatix element; with no such
						// element it keeps the previous row's value, or "" on the first row.
						for (int j = 0; j < nl.getLength(); j++) {

							result = Util.getTagValue(nl, j, "response");
						}

						// Only an exact, case-sensitive "Success" marks the row; any other reply
						// leaves the row unmarked.
						if (result.equals("Success")) {
							// Integer.parseInt on column 0 throws for a non-numeric id; the catch
							// below then ends the loop for all remaining rows.
							dbweight.UpdateMeasureData(Integer.parseInt(c_weight
									.getString(0)));
							dbweight.delete_weight_101();
						}
					}
					c_weight.moveToNext();

				}
			}
			// The local cursor and the helper's own cursor are both closed before the helper's
			// connection.
			c_weight.close();
			dbweight.cursorWeight.close();
			dbweight.closeOpenWTdbConnection();
		} catch (Exception e) {
			// Any exception, whether from the network, parsing or the database, ends the weight
			// step and returns whatever result held at that point.
			System.out.println("Weight Not Posted aswellas not Entered in DB");
		}
		return result;
	}

	/**
	 * Same per-row POST, parse and mark cycle as upload_weight, against the blood oxygen endpoint.
	 * Columns used: 0 id, 1 blood oxygen, 2 pulse, 3 measure date, 5 patient id, 6 input mode, 7
	 * section date, 9 reminder flag. No delete step runs before or after.
	 */
	private String upload_pulse_ox()

	{
		String result = "";
		Log.i(TAG, "uploading started Oxgen from skip.");
		try {
			Cursor c_pulse = dbpulse_ox.SelectMeasuredData();
			c_pulse.moveToFirst();
			if (c_pulse.getCount() > 0) {
				while (c_pulse.isAfterLast() == false) {
					Log.i(TAG,
							"Uploading oxygen measure data to server started ...");

					HttpClient httpClient = new DefaultHttpClient();
					HttpPost addedheader = new HttpPost(serviceUrl
							+ "/droid_website/mob_add_tpm_blood_oxygen.ashx");

					List<NameValuePair> searchparamlist = new ArrayList<NameValuePair>();
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							searchparamlist);
					addedheader.setEntity(entity);
					addedheader.setHeader("authentication_token", token);
					addedheader.setHeader("login_patient_id",
							login_patient_id);
					// Get Pulse

					addedheader.setHeader("patient_id",
							c_pulse.getString(5));
					addedheader.setHeader("transmit_date",
							Util.get_patient_time_zone_time(context));
					addedheader.setHeader("measure_date",
							c_pulse.getString(3));
					addedheader.setHeader("blood_oxygen",
							c_pulse.getString(1));
					addedheader.setHeader("pulse", c_pulse.getString(2));

					addedheader.setHeader("input_mode",
							c_pulse.getString(6));
					addedheader.setHeader("section_date",
							c_pulse.getString(7));
					addedheader.setHeader("is_reminder",
							c_pulse.getString(9));

					HttpResponse response = httpClient
							.execute(addedheader);
					InputStream is = response.getEntity().getContent();
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(is));

					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					while ((line = bufferReader.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}

					is.close();

					String ret = stringBuilder.toString();
					if (ret.length() > 0) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource xml = new InputSource();
						xml.setCharacterStream(new StringReader(stringBuilder
								.toString()));
						Document doc = db.parse(xml);
						NodeList nl = doc.getElementsByTagName("zaldatix");
						for (int k = 0; k < nl.getLength(); k++) {

							// This will get the value of the required tag of
							// the xml printed as string
							result = Util.getTagValue(nl, k, "response");
						}
						// A "Success" reply marks the row through UpdateMeasureData with the
						// numeric id from column 0.
						if (result.equals("Success")) {
							Log.i(TAG, "Update Measure data with id ..."
									+ c_pulse.getString(0));
							dbpulse_ox.UpdateMeasureData(Integer
									.parseInt(c_pulse.getString(0)));
						}
					}

					c_pulse.moveToNext();
				}
			}
			c_pulse.close();
			dbpulse_ox.cursorMeasurement.close();
			dbpulse_ox.close();
		} catch (Exception e) {
			// An exception is logged and ends the step, so rows after the failing one are not sent
			// in this pass.
			Log.e(TAG, e.toString());
		}
		return result;
	}

	/**
	 * Uploads blood pressure rows in the same way. Columns used: 1 patient id, 2 systolic, 3
	 * diastolic, 4 pulse, 5 measure date, 7 input mode, 8 section date. Columns 10 to 16 hold, in
	 * order, the prompt, body movement, irregular pulse, battery, position, cuff fit and reminder
	 * flags.
	 */
	private String upload_pressure()

	{
		String result = "";
		Log.i(TAG, "uploading started.");
		try {
			Cursor c_Pressure = dbpressure.SelectMeasuredpressure();
			c_Pressure.moveToFirst();
			if (c_Pressure.getCount() > 0) {
				while (c_Pressure.isAfterLast() == false) {
					Log.i(TAG, "Uploading pressure  data to server started ...");

					HttpClient httpClient = new DefaultHttpClient();
					HttpPost addedheader = new HttpPost(serviceUrl
							+ "/droid_website/mob_add_tpm_blood_pressure.ashx");

					List<NameValuePair> searchparamlist = new ArrayList<NameValuePair>();
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							searchparamlist);
					addedheader.setEntity(entity);
					addedheader.setHeader("authentication_token", token);
					addedheader.setHeader("login_patient_id",
							login_patient_id);

					addedheader.setHeader("patient_id",
							c_Pressure.getString(1));
					addedheader.setHeader("transmit_date",
							Util.get_patient_time_zone_time(context));
					addedheader.setHeader("measure_date",
							c_Pressure.getString(5));
					addedheader.setHeader("diastolic",
							c_Pressure.getString(3));
					addedheader.setHeader("systolic",
							c_Pressure.getString(2));
					addedheader.setHeader("pulse",
							c_Pressure.getString(4));
					addedheader.setHeader("input_mode",
							c_Pressure.getString(7));
					addedheader.setHeader("section_date",
							c_Pressure.getString(8));
					addedheader.setHeader("prompt_flag",
							c_Pressure.getString(10));
					addedheader.setHeader("body_movement",
							c_Pressure.getString(11));
					addedheader.setHeader("irregular_pulse",
							c_Pressure.getString(12));
					addedheader.setHeader("battery_level",
							c_Pressure.getString(13));
					addedheader.setHeader("measurement_position_flag",
							c_Pressure.getString(14));
					addedheader.setHeader("flag_cuff_fit_detection_flag",
							c_Pressure.getString(15));
					addedheader.setHeader("is_reminder",
							c_Pressure.getString(16));

					HttpResponse response = httpClient
							.execute(addedheader);
					InputStream is = response.getEntity().getContent();
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(is));

					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					while ((line = bufferReader.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}

					is.close();

					String ret = stringBuilder.toString();
					if (ret.length() > 0) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource xml = new InputSource();
						xml.setCharacterStream(new StringReader(stringBuilder
								.toString()));
						Document doc = db.parse(xml);
						NodeList nl = doc.getElementsByTagName("zaldatix");
						for (int k = 0; k < nl.getLength(); k++) {

							// This will get the value of the required tag of
							// the xml printed as string
							result = Util.getTagValue(nl, k, "response");
						}
						// On an exact "Success", the row is marked through UpdatepressureData with
						// column 0's id.
						if (result.equals("Success")) {
							Log.i(TAG, "Update Pressure data with id ..."
									+ c_Pressure.getString(0));
							dbpressure.UpdatepressureData(Integer
									.parseInt(c_Pressure.getString(0)));
						}
					}

					c_Pressure.moveToNext();
				}
			}
			c_Pressure.close();
			dbpressure.cursorPreesure.close();
			dbpressure.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}

	/**
	 * Uploads glucose rows as milligram values. Columns used: 1 value, 2 measure date, 4 patient
	 * id, 5 input mode, 6 section date, 8 prompt flag, 9 reminder flag. An exact "Success" passes
	 * column 0's id to UpdateglucoseData.
	 */
	private String upload_glucose()

	{
		String result = "";
		try {
			Cursor c_glucose = dbglucose.SelectMeasuredglucose();
			c_glucose.moveToFirst();
			if (c_glucose.getCount() > 0) {
				while (c_glucose.isAfterLast() == false) {
					Log.i(TAG, "Uploading Glucose data to server started ...");

					HttpClient httpClient = new DefaultHttpClient();
					HttpPost addedheader = new HttpPost(serviceUrl
							+ "/droid_website/mob_add_tpm_blood_glucose.ashx");

					List<NameValuePair> searchparamlist = new ArrayList<NameValuePair>();
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							searchparamlist);
					addedheader.setEntity(entity);
					addedheader.setHeader("authentication_token", token);
					addedheader.setHeader("login_patient_id",
							login_patient_id);
					addedheader.setHeader("patient_id",
							c_glucose.getString(4));
					addedheader.setHeader("transmit_date",
							Util.get_patient_time_zone_time(context));
					addedheader.setHeader("measure_date",
							c_glucose.getString(2));
					addedheader.setHeader("milligram",
							c_glucose.getString(1));
					addedheader.setHeader("input_mode",
							c_glucose.getString(5));
					addedheader.setHeader("section_date",
							c_glucose.getString(6));
					addedheader.setHeader("prompt_flag",
							c_glucose.getString(8));
					addedheader.setHeader("is_reminder",
							c_glucose.getString(9));

					HttpResponse response = httpClient
							.execute(addedheader);
					InputStream is = response.getEntity().getContent();
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(is));

					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					while ((line = bufferReader.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}

					is.close();

					String ret = stringBuilder.toString();
					if (ret.length() > 0) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource xml = new InputSource();
						xml.setCharacterStream(new StringReader(stringBuilder
								.toString()));
						Document doc = db.parse(xml);
						NodeList nl = doc.getElementsByTagName("zaldatix");
						for (int k = 0; k < nl.getLength(); k++) {

							// This will get the value of the required tag of
							// the xml printed as string
							result = Util.getTagValue(nl, k, "response");
						}
						if (result.equals("Success")) {
							Log.i(TAG, "Update glucose data with id ..."
									+ c_glucose.getString(0));
							dbglucose.UpdateglucoseData(Integer
									.parseInt(c_glucose.getString(0)));
						}
					}
					c_glucose.moveToNext();
				}

			}
			dbglucose.cursorMeasurement.close();
			dbglucose.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}

	/**
	 * Uploads temperature rows in fahrenheit. Columns used: 1 value, 2 measure date, 4 patient id,
	 * 5 input mode, 6 section date, 8 reminder flag. On "Success", column 0's id is passed to
	 * UpdatetemparatureData.
	 */
	private String upload_temperature() {
		String result = "";
		try {
			Cursor c_Temperature = dbtemparature.SelectMeasuredTemperature();
			c_Temperature.moveToFirst();
			if (c_Temperature.getCount() > 0) {
				while (c_Temperature.isAfterLast() == false) {
					Log.i(TAG,
							"Uploading temparature data to server started ...");

					HttpClient httpClient = new DefaultHttpClient();
					HttpPost addedheader = new HttpPost(serviceUrl
							+ "/droid_website/mob_add_tpm_body_temperature.ashx");

					List<NameValuePair> searchparamlist = new ArrayList<NameValuePair>();
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							searchparamlist);
					addedheader.setEntity(entity);
					addedheader.setHeader("authentication_token", token);
					addedheader.setHeader("login_patient_id",
							login_patient_id);
					addedheader.setHeader("patient_id",
							c_Temperature.getString(4));
					addedheader.setHeader("transmit_date",
							Util.get_patient_time_zone_time(context));
					addedheader.setHeader("measure_date",
							c_Temperature.getString(2));
					addedheader.setHeader("fahrenheit",
							c_Temperature.getString(1));
					addedheader.setHeader("input_mode",
							c_Temperature.getString(5));
					addedheader.setHeader("section_date",
							c_Temperature.getString(6));
					addedheader.setHeader("is_reminder",
							c_Temperature.getString(8));

					HttpResponse response = httpClient
							.execute(addedheader);
					InputStream is = response.getEntity().getContent();
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(is));

					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					while ((line = bufferReader.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}

					is.close();

					String ret = stringBuilder.toString();
					if (ret.length() > 0) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource xml = new InputSource();
						xml.setCharacterStream(new StringReader(stringBuilder
								.toString()));
						Document doc = db.parse(xml);
						NodeList nl = doc.getElementsByTagName("zaldatix");
						for (int k = 0; k < nl.getLength(); k++) {

							// This will get the value of the required tag of
							// the xml printed as string
							result = Util.getTagValue(nl, k, "response");
						}
						if (result.equals("Success")) {
							Log.i(TAG, "Update temperature data with id ..."
									+ c_Temperature.getString(0));
							dbtemparature.UpdatetemparatureData(Integer
									.parseInt(c_Temperature.getString(0)));
						}
					}
					c_Temperature.moveToNext();
				}
			}
			dbtemparature.cursorTemperature.close();
			dbtemparature.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Sends one header-only request per row of Select_question, with tree_number fixed at "-101".
	 * Columns used: 0 skip id, 1 patient id, 2 section date, 3 measure date, 4 reminder flag. On
	 * an exact "Success", the skip id goes to delete_skip_question_data.
	 */
	private String upload_question()

	{
		String result = "";
		try {
			Cursor c_question_skip = dbquestion.Select_question();

			int count = c_question_skip.getCount();
			c_question_skip.moveToFirst();
			if (c_question_skip.getCount() > 0) {
				while (c_question_skip.isAfterLast() == false) {
					String pateint_id = c_question_skip.getString(1);
					String Measure_date = c_question_skip.getString(3);
					String section_date = c_question_skip.getString(2);
					String skip_id = c_question_skip.getString(0);
					// The id is parsed before any request, so a non-numeric skip id throws before
					// sending and the catch ends the whole step.
					int id = Integer.parseInt(skip_id);
					String ir_is_reminder = c_question_skip.getString(4);

					HttpClient httpClient = new DefaultHttpClient();
					Log.i(TAG,
							"upload_question:"
									+ serviceUrl
									+ "/droid_website/mob_add_tpm_interview_result_branchable.ashx");
					HttpPost addedheader = new HttpPost(serviceUrl
							+ "/droid_website/mob_add_tpm_interview_result_branchable.ashx");
					StringBuilder stringBuilder = new StringBuilder();

					// The body is built from an empty StringBuilder, so the UTF-8 entity carries
					// no content.
					StringEntity entity = new StringEntity(
							stringBuilder.toString(), HTTP.UTF_8);

					addedheader.setHeader("authentication_token", token);
					addedheader.setHeader("login_patient_id",
							login_patient_id);

					addedheader.setHeader("patient_id",
							pateint_id);
					addedheader.setHeader("transmit_date",
							Util.get_patient_time_zone_time(context));
					addedheader.setHeader("measure_date",
							Measure_date);
					addedheader.setHeader("tree_number", "-101");
					addedheader.setHeader("section_date",
							section_date);
					addedheader.setHeader("ir_is_reminder", ir_is_reminder);

					addedheader.setEntity(entity);

					// Rows whose section date has five characters or fewer are not sent: "" or "0"
					// is skipped, while a ten-character value is sent. A null section date throws
					// NullPointerException here, which ends the step.
					if (section_date.length() > 5) {

						HttpResponse response = httpClient
								.execute(addedheader);
						InputStream is = response.getEntity().getContent();
						BufferedReader bufferReader = new BufferedReader(
								new InputStreamReader(is));

						StringBuilder stringBuilder1 = new StringBuilder();
						String line = null;
						while ((line = bufferReader.readLine()) != null) {
							stringBuilder1.append(line + "\n");
						}
						is.close();

						String ret = stringBuilder1.toString();
						if (ret.length() > 0) {
							DocumentBuilderFactory dbf = DocumentBuilderFactory
									.newInstance();
							DocumentBuilder db = dbf.newDocumentBuilder();
							InputSource xml = new InputSource();
							xml.setCharacterStream(new StringReader(
									stringBuilder1.toString()));
							Document doc = db.parse(xml);
							NodeList nl = doc.getElementsByTagName("zaldatix");
							for (int k = 0; k < nl.getLength(); k++) {

								// This will get the value of the required tag
								// of
								// the xml printed as string
								result = Util.getTagValue(nl, k, "response");
							}
							// Only an exact "Success" passes the id to delete_skip_question_data.
							if (result.equals("Success")) {
								dbquestion.delete_skip_question_data(id);
								Log.i(TAG, "question skip_id ..." + id);
							}
						}
					}
					c_question_skip.moveToNext();
				}

			}
			c_question_skip.close();
			dbquestion.curso_qusetion.close();
			dbquestion.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}

	/**
	 * Reads every Status=0 row of Droid_DMP_User_Response through a raw query, builds a small XML
	 * document per row, and posts it with the row's values as headers. Each row has its own
	 * try/catch, so a failing row is logged and the loop moves on to the next. Returns the last
	 * parsed response tag, or "" when the query finds no rows.
	 */
	private String upload_previous_question()

	{
		String serverString = "";
		Log.i(TAG, "Upload upload_previous_question to server start ");
		/*
		 * Item_Number,Sequence_Number,Measure_Date,Patient_Id, treeNumber
		 * Item_Content ,sectionDate ,ir_is_reminder ,Node_Type
		 */
		Cursor c = dbcreate1
				.SelectDBValues("Select a.Item_Number,a.Sequence_Number,a.Measure_Date,a.Patient_Id,a.treeNumber,a.Item_Content,a.sectionDate,a.ir_is_reminder,a.Node_Type from Droid_DMP_User_Response a where a.Status=0");
		// All per-row arrays are sized from this count and filled at index i, which advances once
		// per visited row.
		int cursorvalue = c.getCount();
		if (cursorvalue > 0) {
			Log.i(TAG, "Upload question to server --------------------->>>>>> ");
			String[] finalxml = new String[c.getCount()];
			String[] treeNumber = new String[c.getCount()];
			String[] treemodulefinalxml = new String[c.getCount()];
			String[] patient_id = new String[c.getCount()];
			String[] Measure_date = new String[c.getCount()];
			String[] itemNumber = new String[c.getCount()];
			String[] Section_Date = new String[c.getCount()];
			String[] ir_is_reminder = new String[c.getCount()];

			int i = 0;
			while (c.moveToNext()) {
				String sequencenumber = "<sequencenumber>" + c.getString(1)
						+ "</sequencenumber>";

				String itemnumber = "";

				// Node_Type "5" rows get a fixed item number: -1 when Item_Number is 0, and -2
				// otherwise. Other rows look it up through SelectItemNumber with Item_Content and
				// Sequence_Number.
				if (c.getString(8).equals("5")) {
					if (c.getInt(0) == 0)
						itemnumber = "<itemnumber>-1</itemnumber>";
					else
						itemnumber = "<itemnumber>-2</itemnumber>";
				} else {
					itemNumber[i] = String.valueOf(dbcreate1
							.SelectItemNumber(c.getString(5),
									c.getString(1)));

					itemnumber = "<itemnumber>" + itemNumber[i] + "</itemnumber>";

				}
				String measureDateTag = "<measure_date>" + c.getString(2)
						+ "</measure_date>";
				// Example: sequence 3, item 7 and measure date M become
				// <responsetree><response><sequencenumber>3</sequencenumber><itemnumber>7</itemnumber><measure_date>M</measure_date></response></responsetree>.
				finalxml[i] = "<response>" + sequencenumber + itemnumber
						+ measureDateTag + "</response>";

				if (finalxml[i] != null)
					treemodulefinalxml[i] = "<responsetree>" + finalxml[i]
							+ "</responsetree>";
				// Header values come straight from the row: patient id from column 3, measure date
				// from 2, tree number from 4, section date from 6, reminder flag from 7.
				patient_id[i] = c.getString(3);
				Measure_date[i] = c.getString(2);
				treeNumber[i] = c.getString(4);
				Section_Date[i] = c.getString(6);
				ir_is_reminder[i] = c.getString(7);
				Log.i(TAG, "Upload question to server patient_id "
						+ c.getString(3));
				// The try sits inside the loop, so one row's network or parse failure does not
				// stop the rows after it.
				try {

					HttpClient httpClient = new DefaultHttpClient();
					Log.i(TAG,
							"Updating serverurl"
									+ serviceUrl
									+ "/droid_website/mob_add_tpm_interview_result_branchable.ashx");
					HttpPost httpPost = new HttpPost(
							serviceUrl
									+ "/droid_website/mob_add_tpm_interview_result_branchable.ashx");

					Log.i(TAG, "finalxml ..." + treemodulefinalxml[i].toString());
					// Here the body is the built XML sent as UTF-8, while the skipped-question
					// step sends an empty body.
					StringEntity entity = new StringEntity(
							treemodulefinalxml[i], HTTP.UTF_8);

					List<NameValuePair> searchparamlist = new ArrayList<NameValuePair>();
					httpPost.setHeader("authentication_token", token);
					httpPost.setHeader("login_patient_id",
							login_patient_id);
					httpPost.setHeader("patient_id",
							patient_id[i]);
					httpPost.setHeader("transmit_date",
							Util.get_patient_time_zone_time(context));
					httpPost.setHeader("measure_date",
							Measure_date[i]);
					httpPost.setHeader("tree_number", treeNumber[i]);
					httpPost.setHeader("section_date",
							Section_Date[i]);
					httpPost.setHeader("ir_is_reminder",
							ir_is_reminder[i]);
					Log.i(TAG, "finalxml ...HEADERS====>" + "patient_id:"
							+ patient_id[i] + " transmit_date:"
							+ Util.get_patient_time_zone_time(context)
							+ " tree_number" + treeNumber[i] + " section_date"
							+ Section_Date[i] + " measure_date:"
							+ Measure_date[i] + " ir_is_reminder:"
							+ ir_is_reminder[i]);
					httpPost.setEntity(entity);

					HttpResponse httpResponse = httpClient.execute(httpPost);
					StatusLine statusLine = httpResponse.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					InputStream is = httpResponse.getEntity().getContent();
					BufferedReader bufferReader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					while ((line = bufferReader.readLine()) != null) {
						stringBuilder.append(line + "\n");
					}
					is.close();
					String ret = stringBuilder.toString();
					Log.e(TAG, "mob_add_tpm_interview_result_branchable ...RESPONSE: "
							+ ret);
					if (ret.length() > 0) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource xml = new InputSource();
						xml.setCharacterStream(new StringReader(stringBuilder
								.toString()));
						Document doc = db.parse(xml);
						NodeList nl = doc.getElementsByTagName("zaldatix");
						for (int k = 0; k < nl.getLength(); k++) {

							// This will get the value of the required tag of
							// the xml printed as string
							serverString = Util.getTagValue(nl, k, "response");
						}
						// The check here ignores case; a match calls updateToQuestionToServer with
						// no row identifier.
						if (serverString.equalsIgnoreCase("Success")) {
							dbcreate1.updateToQuestionToServer();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				// i advances even after a failed row, so each row keeps its own array slot.
				i = i + 1;
			}

		} else {
			// With no rows, resources are closed and "" is returned early, so the code after the
			// if runs only after the loop.
			Log.i(TAG, "Upload question to server Cursor is null ");
			c.close();
			dbcreate1.cursorQuestions.close();
			dbcreate1.closeopendbConnection();
			return "";
		}
		c.close();
		dbcreate1.cursorQuestions.close();
		dbcreate1.closeopendbConnection();
		return serverString;
	}
	/**
	 * Starts AuthenticationActivity from the task's stored context; onPostExecute calls it after
	 * an authentication failure.
	 */
	public void logoutClick() {
		Intent authenticationscreen = new Intent(
				context.getApplicationContext(),
				AuthenticationActivity.class);
		context.startActivity(authenticationscreen);

	}
}
