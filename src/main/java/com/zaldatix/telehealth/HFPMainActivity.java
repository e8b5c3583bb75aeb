/*
 * Acts as the routing hub after sign-in. On create it loads server and login settings from shared
 * preferences, stops a running ScheduleService, and then branches on network reachability.
 * Offline, it reads the stored nickname and, if there is one, calls LoginMember, which records the
 * AM/PM time slot and opens Login, NewHomeActivity or MyDataActivity. Online, it starts a chain of
 * AsyncTasks in which each onPostExecute launches the next one: sensor details, last readings,
 * my-data sensors, questions, advice upload, advice download, the support image via setPic, and
 * finally LoginMember. Each stage parses an XML reply from serviceUrl into local tables or
 * preferences, and the my-data, question, advice and log stages call logoutClick on an
 * AuthenticationError reply. The progress dialog opened at the start of the chain is closed only
 * in the advice-download stage, and onPause/onResume relaunch FinalMainActivity once this screen
 * has been paused.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zaldatix.telehealth.bean.ClassAdvice;
import com.zaldatix.telehealth.bean.ClassMeasureType;
import com.zaldatix.telehealth.bean.ClassSensor;
import com.zaldatix.telehealth.bean.ClassUser;
import com.zaldatix.telehealth.dal.AdviceMessage_db;
import com.zaldatix.telehealth.dal.Login_db;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.MydataSensor_db;
import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.State_db;
import com.zaldatix.telehealth.service.ScheduleService;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.ConnectionDetector;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * HFP main activity.
 */
public class HFPMainActivity extends Titlewindow {

	/**
	 * Static copies of the Wi-Fi preference values "wifi" and "imei_no", filled by SetConfig
	 * before any task starts; serialNo is also handed to Constants.setParams.
	 */
	public static String serialNo = "";
	public static String imeilNo = "";

	/**
	 * Name of the preference file that setprefferenceForTimezone writes its single "timezone"
	 * entry into.
	 */
	public static final String PREFS_NAME_TIME = "TimePrefSc";
	private static final String TAG_temp = "MainActivity HFP temp";
	private static final String TAG = "MainActivity HFP";
	public static final String PREFS_NAME = "MyLogFileCreatedDateHFP";
	/**
	 * Static patient id. onCreate fills it from the stored login row when offline, or from the
	 * USER_SP "patient_id" value (default "0") when online; the image download and the log upload
	 * read it.
	 */
	public static String PatientIdDroid;

	/**
	 * Cleared and refilled with one row per sensor by DownloadSensorDetailsTask, stamped with a
	 * single timestamp per download.
	 */
	MeasureType_db db_measureType = new MeasureType_db(this);

	private Login_db login_db = new Login_db(this);
	private Sensor_db sensor_db = new Sensor_db(this);
	private MydataSensor_db myDataSensor_db = new MydataSensor_db(this);
	public String NickName = "";
	public String ContractCode = "";
	/**
	 * Filled by SetConfig from the same "Server_post_url" key that onCreate reads into serviceUrl,
	 * and also copied into CommonUtilities.SERVER_URL.
	 */
	public static String PostUrl = "";
	public int flag_login = 0;
	/**
	 * Created in DownloadSensorDetailsTask.onPreExecute and dismissed only in
	 * DownloadAdviceMessage.onPostExecute, so it spans the whole online chain.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Popup text read by the delayed runnables in chkuser; it is assigned just before each
	 * runnable is posted.
	 */
	String message;

	private static String server = "";
	private static String port = "";
	/**
	 * Read once in onCreate with "-1" defaults. DownloadSensorDetailsTask and Upload_LogTask use
	 * these copies, while the other tasks read USER_SP again themselves.
	 */
	private String token;
	private String patientId;
	private String serviceUrl;
	/**
	 * Set by onPause and cleared by onRequestPermissionsResult; when set, onResume replaces this
	 * screen with FinalMainActivity.
	 */
	boolean resumeFlag = false;

	Dialog dialog;

	/**
	 * Shared GlobalClass instance, assigned in onCreate. The tasks and redirect read its
	 * connectivity check and its one-shot HFP click flag from it.
	 */
	GlobalClass appClass;

	Questions_db dbcreate1 = new Questions_db(this);
	int userid[];
	int patientid[];
	int status[];
	AdviceMessage_db dbcreate = new AdviceMessage_db(this);
	State_db state_db = new State_db(this);
	Login_db dblogin = new Login_db(this);

	String data_date[] = new String[0];

	/**
	 * Reads settings, then branches on connectivity. The online branch only starts AsyncTasks and
	 * returns at once; all routing after that happens in their callbacks.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_final_main);
		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));

		// This class only sets these GlobalClass flags and never reads them.
		appClass = ((GlobalClass) getApplicationContext());
		appClass.isEllipsisEnable = true;
		appClass.isSupportEnable = true;
		// Get Server url
		SharedPreferences getsprefer = getSharedPreferences(
				CommonUtilities.SERVER_URL_SP, MODE_PRIVATE);
		// The "-1" defaults mean a missing URL or login still yields a string, so the URL
		// concatenation and request headers below never receive null.
		serviceUrl = getsprefer.getString("Server_post_url", "-1");
		SharedPreferences prefsLogin = getSharedPreferences(
				CommonUtilities.USER_SP, MODE_PRIVATE);
		token = prefsLogin.getString("Token_ID", "-1");
		patientId = prefsLogin.getString("patient_id", "-1");

		// Creates the image folder that picRedirect checks and DownloadWebPageTask writes into.
		getAlbumDir(); // get album direc for downloading or stor ing pic
		Log.i(TAG, "HFP Main actiity started");
		// Create internet connection detector class object
		ConnectionDetector cd = new ConnectionDetector(
				getApplicationContext());
		// Get Internet status
		Boolean isInternetPresent = cd.isConnectingToInternet();
		appClass.isAlarmUtilStart = false;

		// SetConfig runs before either branch, so the static server fields and the Constants
		// parameters are in place before any request is built.
		SetConfig();
		stopService();
		if (!isInternetPresent) {
			Log.i(TAG, "No net connection...");
			ClassUser user = new ClassUser();
			// With no stored nickname there is nothing to route to, so offline the screen only
			// shows a toast and stays idle.
			user = new Login_db(this).SelectNickName();
			NickName = user.getNickName();
			PatientIdDroid = user.getPatientId();
			CommonUtilities.Login_UserName = NickName;
			if (NickName == null) {
				Toast.makeText(this, getString(R.string.connecttointernet),
						Toast.LENGTH_LONG).show();
			} else {

				LoginMember();

			}
		} else {

			Log.i(TAG, "Wifi connected , Loading patient details...");
			// downloade sensor details web service
			SharedPreferences sharepref1 = getSharedPreferences(
					CommonUtilities.USER_SP, MODE_PRIVATE);
			// Both values default to "0". A "0" patient id later makes DownloadWebPageTask skip
			// the image fetch.
			PatientIdDroid = sharepref1.getString("patient_id", "0");
			ContractCode = sharepref1.getString("contract_code_name", "0");
			// These two calls start independent tasks. loadSensorDetails begins the chained
			// download that ends in LoginMember; the log upload runs apart from it.
			loadSensorDetails();
			upload_log_toserver();
		}

	}

	/**
	 * Stops ScheduleService by class when isMyServiceRunning finds it; otherwise it only logs.
	 */
	private void stopService() { // checking whether the schedule service is
									// running or not if run
									// stop that
		if (isMyServiceRunning()) {
			Intent intent = new Intent();
			intent.setClass(this, ScheduleService.class);
			stopService(intent);
			Log.i(TAG, "schedule Serice is already running in hfp, stoped now");

		} else {
			Log.i(TAG, "schedule Serice is already stoped now");
		}
	}

	@Override
	protected void onPostResume() {

		super.onPostResume();
	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();
		// Setting clickedhpf to 1 here turns a later redirect into a no-op, unless the reminder
		// path resets it to 0.
		flag_login = 1;
		clickedhpf = 1;
		Log.i(TAG, "onStop on main activity");

	}

	private void chkuser() { // to check whether the check user fulfill the
								// conditions and to decide after logged in where

		int vitalsFlag = 0;
		// The first probe uses the combined 'AM/PM' type. When it returns 0, the condition narrows
		// to the current half-day from timepicker and vitalsFlag stays 0; otherwise the 'AM/PM'
		// condition is kept and vitalsFlag becomes 1.
		String ctype = " type='AM/PM'";
		if (login_db.checkUserLogin("HFP_PatientDetails", ctype) == 0) {
			String amorpm = timepicker();
			ctype = " type='" + amorpm + "'";
			vitalsFlag = 0;

		} else {
			vitalsFlag = 1;

		}
		Log.i("Droid", "Condition : " + ctype);

		// When the second probe returns 0, the "not needed" popup appears if patient rows exist.
		// Otherwise Util.hfp_vitals_taken_status decides: a nonzero result routes on through
		// redirect, and 0 shows the "already taken" popup.
		if (login_db.checkUserLogin("HFP_PatientDetails", ctype) == 0) {
			int userisp = 0;
			Cursor userCursor = login_db.UserIsPresent("HFP_PatientDetails");
			userisp = userCursor.getCount();
			// The returned cursor, the helper's own cursorLogin and the helper itself are all
			// closed before branching.
			userCursor.close();
			login_db.cursorLogin.close();
			login_db.close();
			if (userisp != 0) {

				message = getString(R.string.weightmeasurmentnotneed);
				// The popup activity starts one second later on the main looper. The runnable
				// reads the message field when it fires, not when it is posted.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intentWeightAlert = new Intent(
								getApplicationContext(), ValidationPopup.class);
						intentWeightAlert.putExtra("message", message);
						startActivity(intentWeightAlert);
						overridePendingTransition(0, 0);
					}
				}, 1000);

			}

		} else {

			// vitalsFlag tells the utility which condition matched: 1 for the combined 'AM/PM'
			// type, 0 for the current half-day.
			int mesaurmenttaken = Util.hfp_vitals_taken_status(this, vitalsFlag);
			Log.e(TAG, "hfp_vitals_taken_status------ " + mesaurmenttaken);

			if (mesaurmenttaken != 0) {

				redirect();

			} else {

				message = getString(R.string.alreadytakenmeasurment);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intentWeightAlert = new Intent(
								getApplicationContext(), ValidationPopup.class);
						intentWeightAlert.putExtra("message", message);
						startActivity(intentWeightAlert);
						overridePendingTransition(0, 0);
					}
				}, 1000);

			}
		}
	}

	private void LoginMember() { // stores the time slot for the patient and
									// decides where to go after login

		Log.i(TAG, "Support image dwnloaded successfully ");

		// The time slot is committed before any route below starts another activity.
		SharedPreferences sharepref1 = getSharedPreferences(
				CommonUtilities.USER_TIMESLOT_SP, MODE_PRIVATE);
		SharedPreferences.Editor ed = sharepref1.edit();

		SharedPreferences sharepref_flow = getSharedPreferences(
				CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
		// flow 1 stores the fixed slot "AP". Any other value, including the -1 default, stores the
		// current "AM" or "PM" from timepicker.
		int flowtype = sharepref_flow.getInt("flow", -1);
		if (flowtype == 1) {
			ed.putString("timeslot", "AP");
		} else {
			ed.putString("timeslot", timepicker());
		}
		ed.commit();

		int userisp = 0;
		Cursor userCursor = login_db.UserIsPresent("HFP_PatientDetails");
		userisp = userCursor.getCount();
		userCursor.close();
		login_db.cursorLogin.close();
		login_db.close();
		// With no patient rows nothing is started, and the activity stays on screen after logging.
		if (userisp != 0) {
			if (flowtype == 1) {
				redirect();
			} else {

				// An 'All Day' patient skips the half-day check and goes straight to redirect;
				// everyone else goes through chkuser.
				if (login_db.checkUserLogin("HFP_PatientDetails", " type='All Day'") == 0) {
					chkuser();
				} else {
					Log.i(TAG, "All day member login in ");
					redirect();
				}

			}
		} else {

			Log.i(TAG, "NOT ASSIGNED TO A PATIENT");
		}
	}

	private boolean checkSensor() { // check whether a weight sensor is
									// assigned to the patient.
		int userisp = 0;
		// Returns false only when patient rows exist and no weight-sensor row is found. With no
		// patient rows it returns true without querying sensors. Columns 3 and 9 are read from the
		// first sensor row.
		Cursor userCursor = login_db.UserIsPresent("HFP_PatientDetails");
		userisp = userCursor.getCount();
		userCursor.close();
		login_db.cursorLogin.close();
		login_db.close();
		boolean isClick = true;
		if (userisp != 0) {
			Cursor cursor = sensor_db.SelectWeightSensorName();
			Log.i("zaldatix", "First SensorName : " + "");
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				cursor.getString(3);
				getForaMAC(cursor.getString(9));
			} else {
				isClick = false;
			}
			cursor.close();
			sensor_db.cursorsensor.close();
			sensor_db.close();

		}
		return isClick;
	}

	private void redirect() { // redirect to weightlogin pg

		// Routing depends on two flags: clickedhpf, set by onStop, and the application's HFP click
		// flag. Every started route finishes this activity.
		SharedPreferences sharepref_flow = getSharedPreferences(
				CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);

		int reminder_path = sharepref_flow.getInt("reminder_path", 0);

		// Clearing both flags lets the routing below run even after onStop has set clickedhpf.
		if (reminder_path == 1) { // while clicking from reminder popup id 1
			flag_login = 0;
			clickedhpf = 0;
			Log.i(TAG, "  reminder flow set login");
		}

		if (clickedhpf == 0) {

			
			// The HFP click flag is used once. It is cleared before routing, so a second redirect
			// goes to Login instead.
			if(appClass.isHfpClicked())
			{
				appClass.setHfpClicked(false);
				// Seven or more whole days between the stored click time and the current my-data
				// date open MyDataActivity; fewer days open NewHomeActivity.
				int days = timeDifference();

				if (days >= 7) {
					Intent intentMain4;

					intentMain4 = new Intent(getApplicationContext(),
							MyDataActivity.class);

					startActivity(intentMain4);
					overridePendingTransition(0, 0);
					finish();

				} else { 
					
					SharedPreferences preferences = getSharedPreferences(CommonUtilities.CLUSTER_SP, MODE_PRIVATE);
					preferences.getInt("homeButton", 0);
					
					Intent intentHomeActivity = new Intent(this,
							NewHomeActivity.class);
					startActivity(intentHomeActivity);
					overridePendingTransition(0, 0);

					finish();

				}
			}

			else
			{
			
			Log.i(TAG, "Redirecting to weight entry");

			Intent intentMain2;

			// Login receives "startingwith" 0 as its only extra.
			intentMain2 = new Intent(getApplicationContext(), Login.class);
			intentMain2.putExtra("startingwith", 0);
			startActivity(intentMain2);
			overridePendingTransition(0, 0);
			finish();

			}

		} else {
			Log.i(TAG, "user click the tab multiple times, starting th eapp again ");
		}

	}

	private String timepicker() { // calculating the time now

		// Characters at index 11 and 12 of the patient time-zone string are parsed as the hour. A
		// shorter or non-numeric string throws.
		String timezone = Util.get_patient_time_zone_time_24_format(this);
		Integer hours = Integer.parseInt(timezone.substring(11, 13));
		String ampmval = "";
		// Hours of 15 and above give PM, and 14 and below give AM, so 14:59 is AM and 15:00 is PM.
		// Every integer falls into one branch, so the result is never empty.
		if (hours >= 15) {
			ampmval = "PM";
		} else if (hours <= 14) {
			ampmval = "AM";
		}
		return ampmval;
	}

	// overriding the physical back button to avoid redirection from home
	// activity to this page
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports each pending advice message to the server and deletes the local rows it
	 * acknowledges. Then it starts the advice download, unless the reply was AuthenticationError.
	 */
	private class Update extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {

			if (result.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences pref=getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String toast_msg= pref.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(),toast_msg,Toast.LENGTH_LONG).show();
				logoutClick();
			} else {

				DownloadAdviceMessage();
			}

		}

		@Override
		protected String doInBackground(String... aurl) {

			Cursor cursor_AdviceMessage = null;
			String response = "";

			try {

				cursor_AdviceMessage = dbcreate.SelectAdviceMessageForupload();

				data_date = new String[cursor_AdviceMessage.getCount()];
				userid = new int[cursor_AdviceMessage.getCount()];
				patientid = new int[cursor_AdviceMessage.getCount()];
				status = new int[cursor_AdviceMessage.getCount()];

				cursor_AdviceMessage.moveToFirst();
				if (cursor_AdviceMessage.getCount() > 0) {
					// One POST per cursor row. Each request carries its values only as headers;
					// the form entity is an empty parameter list.
					while (!cursor_AdviceMessage.isAfterLast()) {

						Log.i(TAG, "Uploading advice message to server started ...");
						SharedPreferences sharepref1 = getSharedPreferences(
								CommonUtilities.USER_SP, MODE_PRIVATE);
						String token = sharepref1.getString("Token_ID", "-1");
						HttpClient httpclient = new DefaultHttpClient();

						Log.i(TAG, "UploadAdviceMessage url ..." + serviceUrl
								+ "/droid_website/mob_rm_feedback.ashx");
						HttpPost httppost = new HttpPost(serviceUrl
								+ "/droid_website/mob_rm_feedback.ashx");

						List<NameValuePair> parameters = new ArrayList<NameValuePair>();

						httppost.setHeader("auth_token", token);
						httppost.setEntity(new UrlEncodedFormEntity(parameters));
						httppost.setHeader("mode", "1");
						// Cursor columns used: 5 is the user id, 2 the patient id and 8 the advice
						// id. Column 7 holds the status that picks which delete runs, and column 0
						// is only logged.
						httppost.setHeader("user_id",
								cursor_AdviceMessage.getString(5));
						httppost.setHeader("patient_id",
								cursor_AdviceMessage.getString(2));
						httppost.setHeader("advice_id",
								cursor_AdviceMessage.getString(8));
						HttpResponse httpResponse = httpclient
								.execute(httppost);

						InputStream inputStream = httpResponse.getEntity()
								.getContent();
						String result = Util.readStream(inputStream);
						result.toString();

						if (result.length() > 0)

						{
							DocumentBuilderFactory dbf = DocumentBuilderFactory
									.newInstance();
							DocumentBuilder db = dbf.newDocumentBuilder();

							InputSource is = new InputSource();

							is.setCharacterStream(new StringReader(result
									.toString()));

							Document doc = db.parse(is);
							NodeList nl = doc.getElementsByTagName("zaldatix");

							// response is reset for every row, so the task returns the reply for
							// the last row processed. An exception ends the loop and returns the
							// value held at that point.
							response = "";
							for (int i = 0; i < nl.getLength(); i++) {

								response = Util.getTagValue(nl, i, "response");

							}

							if (response.equals("Success")) {
								Log.i(TAG, "Deleted adviceid ..."
										+ cursor_AdviceMessage.getString(0));
								// Status 1 calls DeleteMessageByid and status 3 calls Delete, both
								// keyed by the advice id in column 8. Any other status leaves the
								// row in place.
								if (Integer.parseInt(cursor_AdviceMessage
										.getString(7)) == 1) {
									dbcreate.DeleteMessageByid(Integer
											.parseInt(cursor_AdviceMessage
													.getString(8)));
								} else if (Integer.parseInt(cursor_AdviceMessage
										.getString(7)) == 3) {
									dbcreate.Delete(Integer
											.parseInt(cursor_AdviceMessage
													.getString(8)));
								}

							}

						}
						cursor_AdviceMessage.moveToNext();
					}

				}
			} catch (Exception e) {

			} finally {
				// Closes both the local cursor and the helper's cursorAdviceMessage field whenever
				// the query returned a cursor, including after an exception.
				if (cursor_AdviceMessage != null) {
					cursor_AdviceMessage.close();
					dbcreate.cursorAdviceMessage.close();
				}
			}
			return response;
		}
	}

	/**
	 * Downloads advice messages and replaces the local advice table with them. It ends the online
	 * chain by closing the progress dialog and moving on to setPic or AuthenticationActivity.
	 */
	private class DownloadAdviceMessage extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... aurl) {
			String AuthenticationError = "";
			Document doc1 = null;
			NodeList msgrl = null;
			try {

				Log.i(TAG, "Checking device registration MAC-" + serialNo+ " IMEI-" + imeilNo);
				SharedPreferences sharepref1 = getSharedPreferences(
						CommonUtilities.USER_SP, MODE_PRIVATE);
				String token = sharepref1.getString("Token_ID", "-1");
				String patient_id = sharepref1.getString("patient_id", "-1");

				HttpResponse cResponse = Util.connect(serviceUrl
						+ "/droid_website/mob_rm_feedback.ashx", new String[] {
						"auth_token", "mode", "patient_id" }, new String[] {
						token, "0", patient_id });
				if (cResponse == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}
				String result = Util.readStream(cResponse.getEntity()
						.getContent());
				// Ampersands become "and" and line breaks are removed before parsing, because a
				// bare & is not well-formed XML and the parser would reject the text.
				result = result.replaceAll("&", "and");
				// To remove line breaks.
				result = result.replaceAll("\r\n", "").replaceAll("\n", "")
						.replaceAll("\r", "");
				result.toString();
				// Replies shorter than 10 characters count as no data. They skip parsing and the
				// table clear, so the stored advice stays.
				if (result.length() < 10) {
					Log.i(TAG, "Advice message data null");
					return "";
				}

				// XML Parsing
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(result.toString()));
				doc1 = db.parse(is);

				msgrl = doc1
						.getElementsByTagName("advice_message");
			} catch (Exception e) {
				// Any network or parse failure returns "", which onPostExecute treats as a normal
				// result.
				return "";
			}
			try {
				// Only the mob_response of the last advice_message element is kept for the check
				// below.
				for (int ij = 0; ij < msgrl.getLength(); ij++) {

					AuthenticationError = Util.getTagValue(msgrl, ij,
							"mob_response");
				}

				if (AuthenticationError.equals("AuthenticationError")) {
					return AuthenticationError;
				}
				// The table is cleared only after the auth check passes. If a later row fails to
				// parse, rows inserted before it remain and the rest are not inserted.
				dbcreate.Cleartable();

				NodeList nl = doc1.getElementsByTagName("advice");
				// One ClassAdvice is reused for every row; each InsertAdviceMessage call stores
				// its field values as they stand at that moment.
				ClassAdvice patient_sensor = new ClassAdvice();

				for (int i = 0; i < nl.getLength(); i++) {

					// Collect details of Advice
					patient_sensor.setPatientId(Util.getTagValue(nl, i,
							"patient_id"));
					patient_sensor.setAdviceId(Integer.parseInt(Util
							.getTagValue(nl, i, "advice_id")));
					patient_sensor.setUserId(Integer.parseInt(Util.getTagValue(
							nl, i, "user_id")));
					patient_sensor.setAdviceSubject(Util.getTagValue(nl, i,
							"advice_subject"));
					patient_sensor.setAdviceText(Util.getTagValue(nl, i,
							"advice_text"));
					patient_sensor.setMessageDate(Util.getTagValue(nl, i,
							"create_date"));
					Constants.setPatientid(patient_sensor.getPatientId());

					// Insert Advice message to consolidate table
					dbcreate.InsertAdviceMessage(patient_sensor);

				}
			} catch (Exception e) {
			}
			return AuthenticationError;
		}

		@Override
		protected void onPostExecute(String AuthenticationError) {
			try {

				// If the dialog was never created, this throws and the catch only logs, so no
				// routing happens.
				progressDialog.dismiss();
				if (AuthenticationError.equalsIgnoreCase("AuthenticationError")) {
					SharedPreferences pref=getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
					String toast_msg= pref.getString("msg_authentication_error_1", "-1");
					Toast.makeText(getApplicationContext(),toast_msg,Toast.LENGTH_LONG).show();
					logoutClick();
				} else {
					SharedPreferences prefsLogin = getSharedPreferences(
							"Login_User", MODE_PRIVATE);
					SharedPreferences.Editor ed1 = prefsLogin.edit();
					// The previous AuthFlow value is read before it is overwritten with "0", so
					// the offline branch below sees the old value only once.
					String AuthFlow = prefsLogin
							.getString("AuthFlow", "-1");
					ed1.putString("AuthFlow", "0");
					ed1.commit();

					// When connected, the chain moves to setPic. When offline, an AuthFlow of "1"
					// opens AuthenticationActivity and finishes this screen; otherwise it moves to
					// setPic.
					if (appClass
							.isConnectingToInternet(getBaseContext())) {
						setPic();
					} else {
						if (AuthFlow.equals("1")) {
							Log.i(TAG,	"====================================================*******************");							
							Intent authActivity = new Intent(
									getApplicationContext(),
									AuthenticationActivity.class);
							startActivity(authActivity);
							overridePendingTransition(0, 0);
							finish();

						} else {
							setPic();
						}
					}

				}

			} catch (Exception e) {
				Log.i("onPostExecute", e.getMessage());
			}

		}
	}

	/**
	 * Downloads the patient's question set, either scheduled or general. It rebuilds the question
	 * tables from the tree, branch, interview and response sections, then starts the advice
	 * upload.
	 */
	private class QuestionFetch extends AsyncTask<String, Void, String> {

		// gets the value from the element matching the tagName inside the
		// passed
		// element
		protected String getTagValue(NodeList nl, int index, String tagName) {
			// Reads the first matching descendant under the element at index. If the tag is
			// absent, item(0) is null and the call throws, which ends parsing in doInBackground's
			// catch.
			Element e = (Element) nl.item(index);
			return getCharacterDataFromElement((Element) e
					.getElementsByTagName(tagName).item(0));
		}

		protected void onPostExecute(String result) {
			// result is either the raw response body or "AuthenticationError". Only that word,
			// ignoring case, logs the user out; anything else, including "", moves on to the
			// advice upload.
			Log.i(TAG, "onPostExecute");

			if (result.equalsIgnoreCase("AuthenticationError")) {

				SharedPreferences pref=getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String toast_msg= pref.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(),toast_msg,Toast.LENGTH_LONG).show();
				logoutClick();
			} else {

				// Advice message upload
				UpdateAdviceMessage();
			}

		}

		// Connects to the url and sends the given key and value pairs
		// and returns the response
		protected HttpResponse connect(String url, String[] keys, String[] vals) {
			// Sends keys[i] as a header named for vals[i] in a POST with an empty form body. Both
			// arrays must have the same length, and any exception yields null.
			HttpClient client;
			try {
				client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				post.setEntity(new UrlEncodedFormEntity(postParams));
				for (int i = 0; i < keys.length; i++) {
					post.setHeader(keys[i], vals[i]);
				}
				return client.execute(post);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return null;
			}
		}

		/**
		 * @description Checking Scheduler preference
		 */
		public Boolean preference() {
			// Returns true only when Scheduletatus in DroidPrefSc is 1; a missing key gives -1 and
			// therefore false.
			try {
				SharedPreferences prefsMainScren = getSharedPreferences(
						"DroidPrefSc", MODE_PRIVATE);
				int scheduler = prefsMainScren.getInt("Scheduletatus", -1);

				Log.i("Droid", " SharedPreferences : "
						+ getApplicationContext() + " is : " + scheduler);

				if (scheduler == 1) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			return null;
		}

		// Reads an InputStream and converts it to a String.
		protected String readStream(InputStream inputStream) {
			// Every line gets a trailing newline, so even a one-line body ends with \n. Callers
			// trim the text or strip line breaks before using it.
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder sBuf = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					sBuf.append(line + "\n");
				}
				inputStream.close();
				return sBuf.toString();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				return "";
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			String questionId = "";
			String patientId = "";
			SharedPreferences sharedPreferences = getSharedPreferences(
					CommonUtilities.USER_SP, MODE_PRIVATE);
			String token = sharedPreferences.getString("Token_ID", "-1");
			String patient_id = sharedPreferences.getString("patient_id", "-1");

			SharedPreferences prefsMainScren = getSharedPreferences(
					"DroidPrefSc", MODE_PRIVATE);
			String language = "";
			// The language header follows the isSpanish resource flag, so it changes with the
			// device locale's resource set.
			if (getResources().getBoolean(R.bool.isSpanish)) {
				language = "SPANISH";
			} else {
				language = "ENGLISH";
			}

			String Scheduleid = prefsMainScren.getString("Scheduleid", "AA");
			HttpResponse response;
			String patientQuestion_response = "";
			try {
				// In scheduled mode the stored schedule_id goes to the schedule question endpoint;
				// otherwise mode "0" goes to the general question endpoint. Both requests send the
				// token, patient id and language as headers.
				if (preference()) {

					Log.i(TAG, "download question with Scheduleid" + Scheduleid);
					Log.i(TAG, "Updating serverurl" + serviceUrl
							+ "/droid_website/mob_patient_schedule_question.ashx");

					response = connect(serviceUrl
							+ "/droid_website/mob_patient_schedule_question.ashx",
							new String[] { "authentication_token",
									"schedule_id", "patient_id", "language" },
							new String[] { token, Scheduleid, patient_id,
									language });

				} else {

					Log.i(TAG, "Updating serverurl" + serviceUrl
							+ "/droid_website/mob_patient_questions.ashx");
					response = connect(
							serviceUrl + "/droid_website/mob_patient_questions.ashx",
							new String[] { "authentication_token", "mode",
									"patient_id", "language" }, new String[] {
									token, "0", patient_id, language });

				}

				// A null response from connect throws here and is caught below, so the task
				// returns "".
				int responseCode = response.getStatusLine().getStatusCode();

				patientQuestion_response = readStream(response.getEntity()
						.getContent());
				System.out.println(patientQuestion_response);

				// The question table is cleared on any 200 reply, before the body is checked, so a
				// 200 reply with an empty body leaves the table empty.
				if (responseCode == 200) {
					Log.i(TAG, "Question status 200 from the server");
					dbcreate1.Cleartable();
				}

				if (patientQuestion_response.trim().length() == 0) {
					Log.i(TAG, "No Question from the server");
					return "";
				}

				Log.i(TAG, "Question from the server downloaded");
				// replaces ampersands
				String REGEX = "&";
				String REPLACE = "and";
				String cleanedResponse = patientQuestion_response.replaceAll(
						REGEX, REPLACE);

				// To remove line breaks.
				cleanedResponse = cleanedResponse
						.replaceAll("\r\n", "").replaceAll("\n", "")
						.replaceAll("\r", "");

				Log.i("response:", "patientQuestion_response:"
						+ cleanedResponse.toString());

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(cleanedResponse
						.toString()));

				Document doc = db.parse(is);

				// An AuthenticationError in any whole_tree element returns before any question row
				// is written.
				NodeList wholeTree = doc.getElementsByTagName("whole_tree");
				for (int i = 0; i < wholeTree.getLength(); i++) {
					if (Util.getTagValue(wholeTree, i, "mob_response")
							.equalsIgnoreCase("AuthenticationError")) {
						return "AuthenticationError";
					}
				}

				NodeList nl = doc.getElementsByTagName("tree");
				// question_section is rewritten for each tree, leaving the last tree's top node
				// number. patientId keeps the last tree's value and is reused for every branch
				// below.
				for (int i = 0; i < nl.getLength(); i++) {
					patientId = getTagValue(nl, i, "patient_id");
					questionId = getTagValue(nl, i, "question_id");
					String question_type = getTagValue(nl, i, "pattern_name");
					String topNodeNumber = getTagValue(nl, i,
							"top_node_number");

					SharedPreferences prefsQues = getSharedPreferences(
							CommonUtilities.QUESTION_SP, MODE_PRIVATE);
					SharedPreferences.Editor ed = prefsQues.edit();
					ed.putString("question_section", topNodeNumber);
					ed.commit();

					dbcreate1.InsertDmp(Integer.parseInt(patientId),
							Integer.parseInt(questionId), question_type,
							Integer.parseInt(topNodeNumber));

				}

				NodeList nl_branch_tree = doc
						.getElementsByTagName("branch_tree");
				// Branch tree i takes its question id from tree element i in nl, so the two lists
				// are paired by position. Having fewer tree than branch_tree elements makes
				// nl.item(i) null and ends the parse in the catch.
				for (int i = 0; i < nl_branch_tree.getLength(); i++) {

					NodeList nl1 = ((Element) nl_branch_tree.item(i))
							.getElementsByTagName("branch");
					for (int ii = 0; ii < nl1.getLength(); ii++) {
						String nodeNumber = getTagValue(nl1, ii, "node_number");
						String sequenceNumber = getTagValue(nl1, ii,
								"sequence_number");
						String itemNumber = getTagValue(nl1, ii, "item_number");
						String childNodeNumber = getTagValue(nl1, ii,
								"child_node_number");

						// An empty item_number becomes "0" so that parseInt succeeds.
						if (itemNumber.equals("")) {
							itemNumber = "0";
						}
						dbcreate1.InsertDmpBranching(
								Integer.parseInt(patientId), nodeNumber,
								childNodeNumber,
								Integer.parseInt(sequenceNumber),
								Integer.parseInt(itemNumber), "",
								Integer.parseInt(getTagValue(nl, i, "question_id")));
					}
					Constants.setPatientid(patientId);
				}

				NodeList nl_interview = doc.getElementsByTagName("interview");
				for (int i = 0; i < nl_interview.getLength(); i++) {

					NodeList nl2 = ((Element) nl_interview.item(i))
							.getElementsByTagName("interview_content");
					for (int ii = 0; ii < nl2.getLength(); ii++) {
						String Sequence_number = getTagValue(nl2, ii,
								"sequence_number");
						String guidance = getTagValue(nl2, ii, "guidance");
						String explanation = getTagValue(nl2, ii,
								"explanation");
						String kind = getTagValue(nl2, ii, "kind");

						dbcreate1.InsertDmpQuestion(
								Integer.parseInt(Sequence_number), explanation,
								guidance, Integer.parseInt(kind), "");

					}
				}

				NodeList nl3 = doc
						.getElementsByTagName("interview_response");
				for (int i = 0; i < nl3.getLength(); i++) {

					NodeList nl4 = ((Element) nl3.item(i)).getElementsByTagName("response");
					for (int ii = 0; ii < nl4.getLength(); ii++) {
						String Sequencenumber = getTagValue(nl4, ii,
								"sequence_number");
						String ItemNumber = getTagValue(nl4, ii, "item_number");
						String ItemContent = getTagValue(nl4, ii, "item_content");

						// Answers matching the localized yes or no strings, ignoring case, are
						// stored upper-cased; any other content keeps its case.
						if (ItemContent.equalsIgnoreCase(getResources()
								.getString(R.string.yes))
								|| ItemContent.equalsIgnoreCase(getResources()
										.getString(R.string.no))) {
							ItemContent = ItemContent.toUpperCase();
						}

						dbcreate1.InsertDmpAnswers(
								Integer.parseInt(Sequencenumber),
								Integer.parseInt(ItemNumber), ItemContent);

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns the raw body, not the cleaned one; it matters only to onPostExecute's
			// comparison with AuthenticationError.
			return patientQuestion_response;
		}

	}

	private void getAlbumDir() {
		Log.i(TAG_temp, "Get album Dire Function");
		// Acts only when external storage is mounted read-write; otherwise it logs and creates
		// nothing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File mStorageDir = new File(Environment.getExternalStorageDirectory().toString()
					+ "/versions/HFP/Images");

			// mkdirs returns false when the folder already exists, so the exists check limits the
			// log to cases where the folder is still missing.
			if (!mStorageDir.mkdirs() && !mStorageDir.exists()) {
				Log.d(TAG, "failed to create directory");
			}

		} else {
			Log.v(getString(R.string.icon_name),
					"External storage is not mounted READ/WRITE.");
		}

	}

	private void setPic() { // download profile pic if nt found
		try {
			// On API 23 and later, a missing write-storage permission is requested and
			// onRequestPermissionsResult continues the flow. With the permission held, or on older
			// levels, it goes straight to picRedirect. An exception is logged and stops the
			// routing.
			if (Build.VERSION.SDK_INT >= 23) { // runtime permission needed

				if (getApplicationContext().checkSelfPermission(
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					// Request code 141 ties this request to the matching case in
					// onRequestPermissionsResult.
					int Read_Write_contact_cons = 141;
					requestPermissions(
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							Read_Write_contact_cons);
				} else {
					picRedirect();
				}

			} else {

				picRedirect();

			}
		} catch (Exception e) {

			Log.i(TAG, "Exception in set profile picture");

		}
	}

	public void picRedirect() {
		try {

			// Chooses between the stored image and a download; on both normal paths LoginMember
			// runs in the end.
			Log.i(TAG, "started downloading Support image ");
			SharedPreferences sharepref1 = getSharedPreferences(
					CommonUtilities.USER_SP, MODE_PRIVATE);
			String cc = sharepref1
					.getString("contract_code_name", "0");
			Constants.getdroidPatientid();

			File imgFile = null;
			String storagePath = Environment.getExternalStorageDirectory()
					.toString() + "/versions/HFP/Images/";
			File file = new File(storagePath);

			// The file checked is contract_code_name plus ".png" in the folder DownloadWebPageTask
			// writes to. If it exists, the download is skipped and LoginMember runs at once.
			imgFile = new File(file.getAbsolutePath() + "/" + cc + ".png");

			Log.i(TAG, "contractcode-" + cc);

			if (imgFile.exists()) {
				LoginMember();
				Log.i(TAG, "contractcode already exists");
			} else {
				DownloadProfilePicServer();
				Log.i(TAG, "contractcode not  exists");
			}

		} catch (Exception nameException) {
			nameException.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 141: {

			try {

				// Grant and denial take the same path. The permission dialog pauses this activity,
				// and onPause sets resumeFlag; clearing it here keeps onResume from relaunching
				// FinalMainActivity.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					resumeFlag = false;
					picRedirect();
				} else {
					// code for deny
					resumeFlag = false;
					picRedirect();
				}
			} catch (Exception e) {

			}
			return;
		}

		}
	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Asks for every running service, with Integer.MAX_VALUE as the limit, and matches
		// ScheduleService by its fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zaldatix.telehealth.service.ScheduleService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// this method used to convert the mac id string format optimum for foramatt
	// on weight pg
	private String getForaMAC(String mac_id) {

		// Takes two characters at a time and adds a colon after each pair, then drops the trailing
		// colon. For example, AABBCCDDEEFF (12 characters) becomes AA:BB:CC:DD:EE:FF (17
		// characters).
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac_id.length(); i += 2) {
			sb.append((mac_id.substring(i, i + 2)));
			sb.append(":");
		}
		String macAddress = sb.toString();
		macAddress = macAddress.length() > 0 ? macAddress.substring(0, macAddress.length() - 1) : "";
		Log.i(TAG, "DROID : Connect to macAddress " + macAddress);
		// Only the 17-character result of a 12-character id is returned; other even lengths give
		// "". An odd length makes the last substring run past the end and throw.
		if (macAddress.trim().length() == 17)
			return macAddress;
		else
			return "";
	}

	// Load sensor Details from server
	public void loadSensorDetails() {

		// Starts the first stage of the online chain; that task opens the progress dialog before
		// its network call.
		String server_page = "/droid_website/mob_sensor_details.ashx";
		new DownloadSensorDetailsTask().execute(serviceUrl + server_page);

	}

	public void DownloadSensorLastReading() {
		// Called from DownloadSensorDetailsTask.onPostExecute as the second stage of the chain.
		String www_page = "/droid_website/mob_get_last_readings_dates.ashx";
		new DownloadLastReadingDetails().execute(serviceUrl + www_page);
	}

	public void DownloadMydataSensor() {
		// Called from DownloadLastReadingDetails.onPostExecute; the next stage is QuestionFetch.
		String server_page = "/droid_website/mob_sensor_details_mydata.ashx";
		new DownloadMyDataSensorTask().execute(serviceUrl + server_page);
	}

	// ///////Download profile pic from server ------ start
	public void DownloadProfilePicServer() {
		// Called from picRedirect when no stored image exists. DownloadWebPageTask builds the
		// image address from serviceUrl and either the contract code or the patient id.
		Log.i(TAG, "Download image Server started ");
		String www_page = "droid_website/GetSounFile.ashx";
		new DownloadWebPageTask().execute(PostUrl + www_page);

	}

	// To store the timezone in sharedpreference
	public void setprefferenceForTimezone(String timezone) {

		SharedPreferences pref = getSharedPreferences(PREFS_NAME_TIME, 0); // private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("timezone", timezone);
		editor.commit();

	}

	private void SetConfig() {
		// Copies the Wi-Fi and server preferences into static fields, CommonUtilities.SERVER_URL
		// and Constants.setParams. Missing values become "-1", except imei_no, which becomes "".
		SharedPreferences sharedPreferences = getSharedPreferences(
				CommonUtilities.WiFi_SP, MODE_PRIVATE);
		serialNo = sharedPreferences.getString("wifi", "-1");
		imeilNo = sharedPreferences.getString("imei_no", "");

		SharedPreferences getsprefer = getSharedPreferences(
				CommonUtilities.SERVER_URL_SP, MODE_PRIVATE);
		server = getsprefer.getString("Server_url", "-1");
		port = getsprefer.getString("Server_port", "-1");
		PostUrl = getsprefer.getString("Server_post_url", "-1");
		server = getsprefer.getString("Server_url", "-1");
		CommonUtilities.SERVER_URL = PostUrl;
		Constants.setParams(server, port, PostUrl, serialNo);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Send log To server
	public void upload_log_toserver() {
		// Starts the log upload, which runs apart from the sensor chain.
		String www_page = "/droid_website/mob_patient_log.ashx";
		new Upload_LogTask().execute(serviceUrl + www_page);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart starting page");
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		// Any pause, including one caused by a permission dialog or by starting another activity,
		// marks this screen for relaunch in onResume.
		resumeFlag = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onPause" + resumeFlag);
		// With resumeFlag set, this screen is replaced by FinalMainActivity, which gets extra Flow
		// "true" on the reminder path. The first resume after onCreate has resumeFlag false and
		// does nothing.
		if (resumeFlag) {
			Intent intent = new Intent(getApplicationContext(),
					FinalMainActivity.class);
			SharedPreferences sharepref_flow = getSharedPreferences(
					CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
			int reminder_path = sharepref_flow.getInt("reminder_path", 0);
			System.out.println("SP VAL============flow_type==========>> "
					+ reminder_path);
			if (reminder_path == 1) {
				intent.putExtra("Flow", "true");
				Log.i(TAG, "isR_Flow = true");
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
		super.onResume();
	}

	/**
	 * Posts the patient's stored log as XML. It runs beside the sensor chain and reacts only to an
	 * AuthenticationError reply.
	 */
	private class Upload_LogTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String mob_res) {

			if (mob_res.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences pref=getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String toast_msg= pref.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(),toast_msg,Toast.LENGTH_LONG).show();
				logoutClick();
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// PatientIdDroid is appended to "", so a null id reaches the log lookup as the text
			// "null".
			String log_text = Util.grtLogData("" + PatientIdDroid);
			String result = "";

			String xml_log = "<logmain>" + log_text + "</logmain>";
			// An empty log ends the task with "" and sends no request.
			if (log_text.equals(""))
				return "";
			HttpClient httpclient = null;
			HttpPost httppost = null;
			try {
				httpclient = new DefaultHttpClient();

				Log.i(TAG, "Updating serverurl" + serviceUrl+ "/droid_website/mob_patient_log.ashx");

				httppost = new HttpPost(serviceUrl+ "/droid_website/mob_patient_log.ashx");

				StringEntity se = new StringEntity(xml_log, "UTF-8");

				// Uses the token and patientId read in onCreate. The log goes as a UTF-8 body
				// wrapped in logmain.
				httppost.setHeader("authentication_token", token);
				httppost.setHeader("patient_id", patientId);
				httppost.setEntity(se);

				HttpResponse httpResponse = httpclient.execute(httppost);
				httpResponse.getStatusLine().getStatusCode();
				InputStream inputStream = httpResponse.getEntity().getContent();
				BufferedReader bufferedreader = new BufferedReader(
						new InputStreamReader(inputStream));

				StringBuilder stringBuilder = new StringBuilder();

				String bufferedstrChunk = null;

				while ((bufferedstrChunk = bufferedreader.readLine()) != null) {
					stringBuilder.append(bufferedstrChunk + "\n");
				}
				inputStream.close();
				String patientSensor_response = stringBuilder.toString();

				if (patientSensor_response.length() > 0)

				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();

					InputSource is = new InputSource();

					is.setCharacterStream(new StringReader(patientSensor_response
							.toString()));

					Document doc = db.parse(is);
					NodeList nl = doc.getElementsByTagName("zaldatix");

					// The reply's last response value is returned; onPostExecute acts only on
					// AuthenticationError.
					for (int i = 0; i < nl.getLength(); i++) {

						result = Util.getTagValue(nl, i, "response");

					}
				}

			}

			catch (Exception e) {
				Log.e(TAG, e.toString());

			}
			return result;
		}
	}

	/**
	 * Fetches the contract or user image into the Images folder, deleting partial files, and then
	 * calls LoginMember.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

		protected HttpResponse connect(String url, String[] keys, String[] vals) {
			HttpClient client;
			try {
				client = new DefaultHttpClient();
				Log.i(TAG, url);
				HttpPost post = new HttpPost(url);
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				post.setEntity(new UrlEncodedFormEntity(postParams));
				for (int i = 0; i < keys.length; i++) {
					post.setHeader(keys[i], vals[i]);
				}
				return client.execute(post);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return null;
			}
		}

		@Override
		protected String doInBackground(String... aurl) {
			String contrctCode = "";
			try {
				File path = null;
				URL newurl = null;

				// An empty contract code selects the user image named by PatientIdDroid; otherwise
				// the contract image named by ContractCode is used. Both are fetched as .jpg and
				// saved under a .png name.
				if (ContractCode.equals("")) {
					contrctCode = serviceUrl + "/droid_website/user_images/"+ PatientIdDroid + ".jpg";
					newurl = new URL(contrctCode);
					path = new File(PatientIdDroid + ".png");
				} else {

					contrctCode = serviceUrl + "/droid_website/contract_images/"
							+ ContractCode + ".jpg";
					newurl = new URL(contrctCode);
					path = new File(ContractCode + ".png");
					Log.d(TAG, "" + newurl);
				}
				// A patient id of "0", the onCreate default, skips the fetch, and the flow still
				// reaches LoginMember.
				if (!PatientIdDroid.equals("0")) {
					URLConnection conn = newurl.openConnection();
					InputStream stream = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(stream,
							50 * 1024);
					try {

					String storagePath = Environment
							.getExternalStorageDirectory().toString()
							+ "/versions/HFP/Images/";
					File file = new File(storagePath);

					if (!file.exists()) {
						file.mkdirs();
					}

					// storagePath plus path joins the folder with the relative file name, for
					// example ".../Images/" plus "name.png".
					FileOutputStream zedout = new FileOutputStream(storagePath
							+ path);
					boolean completed = false;
					try {
					byte data[] = new byte[50 * 1024];
					int count;
					while ((count = bis.read(data)) != -1) {
						zedout.write(data, 0, count);
					}
					zedout.flush();
					completed = true;
					} finally {
					zedout.close();
					// A partial file is removed so that it is downloaded again.
					if (!completed) {
						new File(storagePath + path).delete();
					}
					}
					} finally {
					bis.close();
					}
				}
				Log.d(TAG, "download contract code completed");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "download contract code exception");
			}
			return "";
		}

		@Override
		protected void onPostExecute(String AuthenticationError) {
			// LoginMember runs whether or not the download succeeded, because doInBackground
			// always returns "".
			LoginMember();
		}
	}

	/**
	 * Stores the server's last-reading values for six vitals in the LASTUPLOAD_STATUS preferences.
	 */
	private class DownloadLastReadingDetails extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String mob_response = "";

			try {
				SharedPreferences sharedPreferences = getSharedPreferences(
						CommonUtilities.USER_SP, MODE_PRIVATE);
				String token = sharedPreferences.getString("Token_ID", "-1");
				String patient_id = sharedPreferences.getString("patient_id",
						"-1");

				HttpResponse cResponse = Util
						.connect(serviceUrl
								+ "/droid_website/mob_get_last_readings_dates.ashx",
								new String[] { "authentication_token",
										"patient_id" }, new String[] { token,
										patient_id });
				if (cResponse == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}
				String result = Util.readStream(cResponse.getEntity()
						.getContent());
				result = result.replaceAll("&", "and");
				// To remove line breaks.
				result = result.replaceAll("\r\n", "").replaceAll("\n", "")
						.replaceAll("\r", "");
				result.toString();
				if (result.length() < 10) {
					Log.i(TAG, "Advice message data null");
					return "";
				}

				// XML Parsing

				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();

				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(result.toString()));

				Document doc = db.parse(is);
				NodeList nl = doc.getElementsByTagName("vital_data");

				// Each vital_data element overwrites the same six keys, so the last element's
				// values remain. An AuthenticationError in any element returns before that
				// element's values are stored.
				for (int i = 0; i < nl.getLength(); i++) {
					mob_response = Util.getTagValue(nl, i, "mob_response");
					if (mob_response.equals("AuthenticationError")) {
						return mob_response;

					}
					String last_glucose = Util.getTagValue(nl, i,
							"last_reading_glucose");
					String last_oxygen = Util.getTagValue(nl, i,
							"last_reading_oxygen");
					String last_pressure = Util.getTagValue(nl, i,
							"last_reading_pressure");
					String last_temperature = Util.getTagValue(nl, i,
							"last_reading_temperature");
					String last_weight = Util.getTagValue(nl, i,
							"last_reading_weight");
					String last_question = Util.getTagValue(nl, i,
							"last_reading_questions");

					SharedPreferences sharepref1 = getSharedPreferences(
							CommonUtilities.LASTUPLOAD_STATUS, MODE_PRIVATE);
					SharedPreferences.Editor ed = sharepref1.edit();
					ed.putString("glucose_lastReading", last_glucose);
					ed.putString("oxygen_lastReading", last_oxygen);
					ed.putString("pressure_lastReading", last_pressure);
					ed.putString("temperature_lastReading", last_temperature);
					ed.putString("weight_lastReading", last_weight);
					ed.putString("question_lastReading", last_question);
					ed.commit();

				}
			} catch (Exception e) {
			}
			return mob_response;

		}

		@Override
		protected void onPostExecute(String response) {
			try {
				// The result is not inspected, so the next download starts in every case.
				DownloadMydataSensor();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Replaces the my-data sensor table with the id and vital name of each sensor element.
	 */
	private class DownloadMyDataSensorTask extends
			AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			Log.i("onPreExecute", "onPreExecute MainActivity");
		}

		@Override
		protected void onPostExecute(String AuthenticationError) {

			Log.i(TAG, "onPostExecute SensorDetails");
			// Only AuthenticationError stops the chain; "", "Success" or any other value starts
			// QuestionFetch.
			if (AuthenticationError.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences pref=getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String toast_msg= pref.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(),toast_msg,Toast.LENGTH_LONG).show();
				logoutClick();
			}

			else {

				// here execute question
				QuestionFetch networktask = new QuestionFetch();
				networktask.execute(); // calls the Asy task

			}
		}

		@Override
		protected String doInBackground(String... urls) {
			String mob_response = "";
			try {
				SharedPreferences sharedPreferences = getSharedPreferences(
						CommonUtilities.USER_SP, MODE_PRIVATE);
				String token = sharedPreferences.getString("Token_ID", "-1");
				String patient_id = sharedPreferences.getString("patient_id",
						"-1");

				HttpResponse cResponse = Util
						.connect(serviceUrl
								+ "/droid_website/mob_sensor_details_mydata.ashx",
								new String[] { "authentication_token",
										"patient_id" }, new String[] { token,
										patient_id });
				if (cResponse == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}
				String patientSensor_response = Util.readStream(cResponse
						.getEntity().getContent());

				// Unlike the question and advice tasks, this one removes ampersands instead of
				// replacing them with "and".
				String nic = "";
				if (patientSensor_response.trim().length() == 0) {

					Log.i(TAG, " nnull Sensor details");
					return "";
				}

				// removes ampersands
				nic = patientSensor_response.replace("&", "");

				// XML Parsing

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(nic.toString()));

				Document doc = db.parse(is);

				NodeList nl = doc.getElementsByTagName("patient_sensor_details");

				// Only the last details element's mob_response is kept for the auth check.
				for (int i = 0; i < nl.getLength(); i++) {
					mob_response = Util.getTagValue(nl, i, "mob_response");
				}
				if (mob_response.equals("AuthenticationError")) {
					return mob_response;

				}

				NodeList nl2 = doc.getElementsByTagName("sensor");
				// Database operation to delete existing entries
				myDataSensor_db.delete();
				ClassSensor patient_sensor = new ClassSensor();

				// Collecting details and push into table */
				for (int i = 0; i < nl2.getLength(); i++) {
					patient_sensor.setSensorId(Integer.parseInt(Util
							.getTagValue(nl2, i, "sensor_id")));
					patient_sensor.setSensorName(Util.getTagValue(nl2, i,
							"vital_name"));
					ContentValues values = new ContentValues();
					values.put("Sensor_id", patient_sensor.getSensorId());
					values.put("Vital_name", patient_sensor.getSensorName());
					myDataSensor_db.insertMydataSensor(values);
					// mob_response becomes "Success" once a row is inserted. With no sensor
					// elements it keeps the server's mob_response.
					mob_response = "Success";
				}
				myDataSensor_db.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return mob_response;
		}
	}

	// Download Sensor details
	private class DownloadSensorDetailsTask extends
			AsyncTask<String, Void, String> {

		/**
		 * Opens the progress dialog for the whole online chain; neither back nor an outside touch
		 * can cancel it. A failure to build it is only logged, and the chain still runs.
		 */
		protected void onPreExecute() {
			Log.i("onPreExecute", "onPreExecute MainActivity");
			try {

				progressDialog = new ProgressDialog(HFPMainActivity.this,
						R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources()
						.getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);

			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected void onPostExecute(String AuthenticationError) {

			// The result is not inspected, so an AuthenticationError or a failed download still
			// moves on to the last-readings stage.
			try {
				DownloadSensorLastReading();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(String... urls) {

			String mob_response = "";

			try {

				// Uses the token and patientId read in onCreate rather than reading USER_SP again.
				HttpResponse cResponse = Util.connect(serviceUrl
						+ "/droid_website/mob_sensor_details.ashx",
						new String[] { "authentication_token", "patient_id" },
						new String[] { token, patientId });
				if (cResponse == null) {
					Log.e(TAG, "Connection Failed!");
					// A connection failure or an empty body clears the sensor and play-order
					// tables, leaving no sensors or play order stored.
					sensor_db.delete();
					sensor_db.deleteplayorder();
					return "";
				}

				String patientSensor_response = Util.readStream(cResponse
						.getEntity().getContent());

				String nic = "";
				if (patientSensor_response.trim().length() == 0) {

					Log.i(TAG, " nnull Sensor details");
					sensor_db.delete();
					sensor_db.deleteplayorder();
					return "";

				}

				// removes ampersands
				nic = patientSensor_response.replace("&", "");

				// XML Parsing

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(nic.toString()));

				Document doc = db.parse(is);

				NodeList nl = doc.getElementsByTagName("patient_sensor_details");

				for (int i = 0; i < nl.getLength(); i++) {
					mob_response = Util.getTagValue(nl, i, "mob_response");

					String patientNickname = Util.getTagValue(nl, i,
							"nick_name");
					String ampm = Util.getTagValue(nl, i, "ampm");

					// The ampm update, the nickname and the patient_name preference are written
					// for every details element, before the auth check below.
					dblogin.ampmUpdate(ampm);

					CommonUtilities.Login_UserName = patientNickname;

					SharedPreferences prefsLogin = getSharedPreferences(
							CommonUtilities.USER_SP, MODE_PRIVATE);

					SharedPreferences.Editor ed = prefsLogin.edit();
					ed.putString("patient_name", patientNickname);
					ed.commit();

				}

				if (mob_response.equals("AuthenticationError")) {

					return mob_response;
				}

				NodeList nl2 = doc.getElementsByTagName("sensor");
				// Database operation to delete existing entries
				sensor_db.delete();
				sensor_db.deleteplayorder();
				// One timestamp serves every measure-type row of this download. The three tables
				// are cleared only after the auth check passes, then refilled with one row per
				// sensor element.
				String date = TestDate.getCurrentTime();
				db_measureType.delete(); // clear the weight entry time table
				// One ClassSensor is reused; every field it stores is reassigned on each pass, so
				// no value carries over from the previous row.
				ClassSensor patient_sensor = new ClassSensor();

				// Collecting details and push into table */
				for (int i = 0; i < nl2.getLength(); i++) {

					patient_sensor.setPatientId(Util.getTagValue(nl2, i,
							"patient_id"));
					patient_sensor.setSensorId(Integer.parseInt(Util
							.getTagValue(nl2, i, "sensor_id")));
					patient_sensor.setSensorName(Util.getTagValue(nl2, i,
							"sensor_name"));
					patient_sensor.setMeasureTypeId(Integer.parseInt(Util
							.getTagValue(nl2, i, "measure_type_id")));
					patient_sensor.setMeasureTypeName(Util.getTagValue(nl2, i,
							"measure_type_name"));
					patient_sensor.setMacId(Util.getTagValue(nl2, i, "id"));
					patient_sensor.setPin(Util.getTagValue(nl2, i, "sn"));

					Element Weight_unit_id = (Element) nl2.item(i);

					// weight_unit_id and weight_unit_name are optional. The presence check avoids
					// reading a missing tag, and absent values are stored as 0 and "".
					if (Weight_unit_id.getElementsByTagName("weight_unit_id")
							.getLength() > 0) {
						patient_sensor.setWeightUnitId(Integer.parseInt(Util
								.getTagValue(nl2, i, "weight_unit_id")));
					} else {
						patient_sensor.setWeightUnitId(0);
					}

					Element Temperature_unit_id = (Element) nl2.item(i);
					if (Temperature_unit_id
							.getElementsByTagName("temperature_unit_id")
							.getLength() > 0) {

						// The temperature unit goes into USER_SP rather than the sensor row; when
						// several sensors carry it, the last one wins.
						String temperature_unit_id = Util.getTagValue(nl2, i,
								"temperature_unit_id");

						int Temperature_unit_id_Int = Integer
								.parseInt(temperature_unit_id);

						SharedPreferences sharepref1 = getSharedPreferences(
								CommonUtilities.USER_SP, MODE_PRIVATE);
						SharedPreferences.Editor ed = sharepref1.edit();
						ed.putInt("temperature_unit_id", Temperature_unit_id_Int);
						ed.commit();

						Log.i(TAG, "temperature_unit_id:"
								+ Temperature_unit_id_Int);

					} else {

						Log.i(TAG, "temperature_unit_id: null");
					}

					Element Weight_unit_name = (Element) nl2.item(i);

					if (Weight_unit_name
							.getElementsByTagName("weight_unit_name")
							.getLength() > 0) {

						patient_sensor.setWeightUnitName(Util.getTagValue(nl2,
								i, "weight_unit_name"));

					} else {
						patient_sensor.setWeightUnitName("");

					}

					ContentValues values = new ContentValues();
					ContentValues values2 = new ContentValues();
					values.put("Patient_Id", patient_sensor.getPatientId());
					values.put("Sensor_id", patient_sensor.getSensorId());
					values.put("Sensor_name", patient_sensor.getSensorName());
					values.put("Measure_type_id",
							patient_sensor.getMeasureTypeId());
					values.put("Measure_type_name",
							patient_sensor.getMeasureTypeName());
					values.put("Weight_unit_id",
							patient_sensor.getWeightUnitId());
					values.put("Weight_unit_name",
							patient_sensor.getWeightUnitName());
					values.put("Mac_id", patient_sensor.getMacId());
					values.put("Status", 0);
					values.put("pin", patient_sensor.getPin());

					// Download_Date is the device time at insert, formatted as yyyy-MM-dd HH:mm:ss
					// with Locale.US.
					SimpleDateFormat dateFormatForLastUpload = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.US);
					String currentDateandTimeForLastUpload = dateFormatForLastUpload
							.format(new Date());
					values.put("Download_Date",
							currentDateandTimeForLastUpload);

					sensor_db.insertSensor(values);

					// for weight entry time table

					int playorder = orderofvital(patient_sensor
							.getMeasureTypeId());
					int HomeMendorder = homeOrderofvital(patient_sensor
							.getMeasureTypeId());
					ClassMeasureType measuretype = new ClassMeasureType();
					measuretype.setMeasuretypeId(patient_sensor
							.getMeasureTypeId());
					measuretype.setPatientId(patient_sensor.getPatientId());
					measuretype.setStatus(0);
					measuretype.setDate(date);
					db_measureType.insert(measuretype);

					// insertion of play order
				
					values2.put("Patient_Id", patient_sensor.getPatientId());
					values2.put("Measure_type_name",
							patient_sensor.getMeasureTypeName());
					values2.put("Measure_type_id",
							patient_sensor.getMeasureTypeId());
					values2.put("playorder", playorder);
					values2.put("Status", 0);
					values2.put("homeOrder", HomeMendorder);
					sensor_db.insertSensor_play_order(values2);
					mob_response = "Success";

				}
				sensor_db.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return mob_response;
		}
	}

	// Returns the text of the element's first child, or an empty string
	public String getCharacterDataFromElement(Element e) {
		// Only the first child is examined. Text split across several nodes yields just the first
		// node's data, and an element with no character-data first child yields "". A null element
		// throws.
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	public void DownloadAdviceMessage() {
		// Starts the advice download stage; called from Update.onPostExecute.
		String server_page = "/droid_website/mob_rm_feedback.ashx";
		new DownloadAdviceMessage().execute(serviceUrl + server_page);
	}

	public void UpdateAdviceMessage() {

		// Starts the advice upload stage; called from QuestionFetch.onPostExecute.
		String url_string = "/droid_website/mob_rm_feedback.ashx";
		new Update().execute(serviceUrl + url_string);
	}

	/**
	 * Time difference in days between click time and day finish time
	 */
	private int timeDifference() {

		// click_time defaults to the current my-data date, so with no stored click the two dates
		// match and the result is 0.
		SharedPreferences prefsMydata = getSharedPreferences("mydata",
				MODE_PRIVATE);
		// The pattern uses hh, the 12-hour field, with no AM/PM marker, for both stored and
		// current values.
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
				"MM/dd/yyyy hh:mm:ss");
		Date currentDate_click = null;
		Date currentDate_end_day = null;
		try {
			currentDate_click = dateFormatLocal.parse(prefsMydata.getString(
					"click_time", GlobalClass.get_myData_date()));
			currentDate_end_day = dateFormatLocal.parse(GlobalClass
					.get_myData_date());

		} catch (ParseException e) {
			e.printStackTrace();
		}

		long difference = currentDate_end_day.getTime()
				- currentDate_click.getTime();
		// Milliseconds are divided by 86,400,000 and truncated. A gap of 7 days 23 hours gives 7,
		// and 6 days 23 hours gives 6. A click time later than the end date gives zero or a
		// negative count.
		long days = difference / (24 * 60 * 60 * 1000);
		return (int) days;

	}

	// ordering the measure types on the home screen
	private int homeOrderofvital(int measuretypeid) {
		// Home-screen positions: 7→1, 2→2, 1→3, 3→4, 101→5, 6→6. Any other id returns 0.
		int homevitalOrder = 0;
		if (measuretypeid == 7) {
			homevitalOrder = 1;
		} else if (measuretypeid == 101) {
			homevitalOrder = 5;
		} else if (measuretypeid == 2) {
			homevitalOrder = 2;

		} else if (measuretypeid == 3) {
			homevitalOrder = 4;

		} else if (measuretypeid == 6) {
			homevitalOrder = 6;
		} else if (measuretypeid == 1) {
			homevitalOrder = 3;

		}
		return homevitalOrder;
	}

	// ordering the measure types in the time table in weight activity
	private int orderofvital(int measuretypeid) {
		// Play-order positions: 7→1, 101→2, 2→3, 3→4, 6→5, 1→6. Any other id returns 0. Only ids 7
		// and 3 get the same position here as in homeOrderofvital.
		int vitalOrder = 0;
		if (measuretypeid == 7) {
			vitalOrder = 1;
		} else if (measuretypeid == 101) {
			vitalOrder = 2;
		} else if (measuretypeid == 2) {
			vitalOrder = 3;

		} else if (measuretypeid == 3) {
			vitalOrder = 4;

		} else if (measuretypeid == 6) {
			vitalOrder = 5;
		} else if (measuretypeid == 1) {
			vitalOrder = 6;

		}
		return vitalOrder;
	}

	

}
