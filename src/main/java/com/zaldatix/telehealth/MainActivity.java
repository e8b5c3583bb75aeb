/*
 * Startup screen for the telehealth app, which refreshes the patient's local data from the server
 * and then sends the user on to the right screen. When online, onCreate starts a chain of
 * AsyncTasks, each started from the previous one's onPostExecute: sensor details, MyData sensors,
 * questions, advice upload, advice download, the support image, and finally the schedule, which
 * ends in loginmyUser. Any task whose reply carries AuthenticationError shows the stored error
 * text and calls logoutClick instead of going on. When offline, it reads the stored nickname and
 * patient id and goes straight to loginmyUser. Shared preferences and the static fields hold the
 * server address, token and patient id that every step reads.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zaldatix.telehealth.bean.ClassAdvice;
import com.zaldatix.telehealth.bean.ClassMeasureType;
import com.zaldatix.telehealth.bean.ClassSchedule;
import com.zaldatix.telehealth.bean.ClassSensor;
import com.zaldatix.telehealth.bean.ClassUser;
import com.zaldatix.telehealth.dal.AdviceMessage_db;
import com.zaldatix.telehealth.dal.Login_db;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.MydataSensor_db;
import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.dal.Schedule_db;
import com.zaldatix.telehealth.dal.Sensor_db;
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
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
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
 * Extends Titlewindow, from which clickedhpf, appClass and logoutClick are used, as this class
 * does not declare them.
 */
public class MainActivity extends Titlewindow {
	/**
	 * The database helpers are built at field initialisation with the activity as context, and the
	 * background tasks below use them from their worker threads.
	 */
	private Login_db login_db = new Login_db(this);
	private Sensor_db sensor_db = new Sensor_db(this);
	private MydataSensor_db myDataSensor_db = new MydataSensor_db(this);
	MeasureType_db db_measureType = new MeasureType_db(this);
	/**
	 * One dialog reference is shared by both sensor tasks; it is dismissed only in
	 * downloadSchedule's onPostExecute, at the end of the online chain.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Filled once in onCreate from preferences, with "-1" when a key is missing; the schedule
	 * download and log upload send these as request headers.
	 */
	private String serviceUrl, patientId, token;
	private Schedule_db dbSchedule = new Schedule_db(this);
	private String TAG = "MainActiviy";
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Filled by checkConfig from the server URL preferences and then passed on to
	 * Constants.setParams.
	 */
	private static String server = "", port = "";
	/**
	 * Static and public, so other classes can read them; PatientIdDroid decides the image download
	 * path and is the key for the log upload.
	 */
	public static String PatientIdDroid, PostUrl = "", serialNo = "", imeilNo = "";
	private String NickName = "";
	ProgressDialog pd = null;
	/**
	 * Gate for loginmyUser: 0 lets it navigate, and onStop sets it to 1 so that a later call does
	 * nothing unless the reminder flow resets it.
	 */
	public int flag_login = 0;
	/**
	 * Set in onPause so that the next onResume restarts the flow through FinalMainActivity rather
	 * than staying on this screen.
	 */
	boolean resumeFlag = false;
	Questions_db dbcreate1 = new Questions_db(this);
	AdviceMessage_db dbcreate = new AdviceMessage_db(this);
	Dialog dialog;
	/**
	 * Preference file for the schedule state: the keys "Scheduletatus", "Scheduleid" and "welcome"
	 * are written below, and QuestionFetch reads the first two.
	 */
	public static final String PREFS_NAME_SCHEDULE = "DroidPrefSc";
	/**
	 * Sized to the row count of the advice upload cursor in Update.doInBackground.
	 */
	int[] userid, patientid, status;
	String[] data_date = {};
	public static final String PREFS_NAME = "MyLogFileCreatedDateSierra";
	public static final String PREFS_NAME_TIME = "TimePrefSc";
	/**
	 * Set from "contract_code_name" in the online branch of onCreate; when it is empty,
	 * DownloadImageTask fetches the patient image instead of the contract image.
	 */
	String ContractCode = "";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs once per launch: it reads the credentials, resets the schedule preferences, loads
		// the config, and then picks the online or the offline path.
		super.onCreate(savedInstanceState);
		Log.i(TAG, "MainActivity started");
		setContentView(R.layout.activity_final_main);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		SharedPreferences prefs_api = getSharedPreferences(CommonUtilities.SERVER_URL_SP, MODE_PRIVATE);
		// The post URL is the base of every request path below, such as serviceUrl +
		// "/droid_website/...".
		serviceUrl = prefs_api.getString("Server_post_url", "-1");
		SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
		token = prefs.getString("Token_ID", "-1");
		patientId = prefs.getString("patient_id", "-1");
		Log.e(TAG, "Started Main Activity");
		// Resets the schedule state on each start: status 0 makes QuestionFetch.preference return
		// false, and "AA" is the same value QuestionFetch uses when no id is stored.
		setprefference(0);
		setprefferenceForThanks("AA");
		setprefferenceWelcome();

		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		// A connection check taken once here decides the path: the online download chain or the
		// offline login from the local database.
		Boolean downloadData = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
		Log.e(TAG, "Checking Config details in db");
		// Must run before the tasks start, because it sets serialNo, PostUrl and the Constants
		// parameters that later steps use.
		checkConfig();
		Log.i("Droid", "Device Serial Number : " + serialNo);
		if (downloadData) {
			Log.e(TAG, "Internet present downloading patient details started");
			Log.i(TAG, "Loading patient details...");
			SharedPreferences prefs_patient = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
			// Read again into the static field, with "0" as the fallback here; DownloadImageTask
			// skips the download when the id is "0".
			PatientIdDroid = prefs_patient.getString("patient_id", "0");
			ContractCode = prefs_patient.getString("contract_code_name", "0");
			// loadSensorDetails starts the main chain, and the log upload runs as a separate task;
			// on API 11 and later, AsyncTask.execute queues both on one serial executor, so they
			// run one after the other.
			loadSensorDetails();
			upload_log_toserver();
		} else {
			Log.e(TAG, "Internet not present loading patient details from db");
			Log.i(TAG, "No net connection...");
			// Offline path: the nickname and patient id come from the local login table, because
			// the server cannot be reached.
			ClassUser classUser = new ClassUser();
			classUser = new Login_db(this).SelectNickName();
			NickName = classUser.getNickName();
			PatientIdDroid = classUser.getPatientId();
			CommonUtilities.Login_UserName = NickName;
			// A null nickname means no user is stored locally, so the user is only asked to
			// connect; otherwise the stored account is used to continue.
			if (CommonUtilities.Login_UserName == null) {
				Toast.makeText(this, getString(R.string.connecttointernet), Toast.LENGTH_LONG).show();
			} else {
				loginmyUser();
			}

		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Both gates are closed once the screen stops, so a stray loginmyUser call cannot start
		// another navigation; the reminder flow in loginmyUser sets them back to 0.
		flag_login = 1;
		clickedhpf = 1;
		Log.i(TAG, "onStop on main activity");
	}

	@SuppressWarnings("unused")
	private void check_logfile() {
		SimpleDateFormat sdff = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
	}

	/**
	 * Cancels the notification with the given id through the system NotificationManager;
	 * loginmyUser uses it with id 0 once a patient row is found.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(notifyId);

	}

	/**
	 * Sets the "welcome" counter in the schedule preferences to 0, and commits synchronously.
	 */
	public void setprefferenceWelcome() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME_SCHEDULE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("welcome", 0);
		editor.commit();
	}

	/**
	 * Stores the schedule id that QuestionFetch sends when the schedule status is 1.
	 */
	public void setprefferenceForThanks(String sScid) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME_SCHEDULE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Scheduleid", sScid);
		editor.commit();
	}

	/**
	 * Stores the schedule status: QuestionFetch.preference treats 1 as true, and any other value,
	 * or a missing key (read as -1), as false.
	 */
	public void setprefference(int i) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME_SCHEDULE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Scheduletatus", i);
		editor.commit();
	}

	/**
	 * Writes the time zone string to the time preference file under the key "timezone".
	 */
	public void setprefferenceForTimezone(String TimeZone) {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME_TIME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("timezone", TimeZone);
		editor.commit();

	}

	/**
	 * Switches Bluetooth on and waits one second for it to come up; the result is always true,
	 * since device is never changed.
	 */
	public boolean checkDevice() {
		boolean device = true;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mBluetoothAdapter.enable();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		return device;

	}

	/**
	 * Scans the running services and matches them by the ScheduleService class name, so both
	 * chkService and downloadSchedule start the service only once.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zaldatix.telehealth.service.ScheduleService".equals(service.service.getClassName())) {
				return true;
			}

		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Takes the nickname from the local login table and the patient id from preferences ("-1" if
	 * missing), and publishes both through Constants.
	 */
	public void setNickName() {
		ClassUser classUser = new ClassUser();
		classUser = new Login_db(this).SelectNickName();
		NickName = classUser.getNickName();
		SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
		PatientIdDroid = prefs.getString("patient_id", "-1");
		Constants.setPatientid(PatientIdDroid);
		Constants.setpatienrName(NickName);
	}

	/**
	 * Final routing step: when the gates are open and a patient row exists, it starts the schedule
	 * service and opens the next screen for the stored flow type, then finishes this activity.
	 */
	public void loginmyUser() {
		Log.i(TAG, "  loginmyUser called--------------");
		Log.i(TAG, "  flag_login--" + flag_login);
		SharedPreferences prefs_flow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
		int flow_type = prefs_flow.getInt("flow", 0);
		int reminder_path = prefs_flow.getInt("reminder_path", 0);
		System.out.println("SP VAL============flow_type==========>> " + reminder_path);
		// A reminder launch clears both gates, so navigation goes ahead even after onStop has set
		// them to 1.
		if (reminder_path == 1) {
			flag_login = 0;
			clickedhpf = 0;
			Log.i(TAG, "  reminder flow set login");
		}
		if (flag_login == 0) {
			setNickName();
			
			Log.i(TAG, "Reach loginmyUser ");

			final AlertDialog login_dailog = new AlertDialog.Builder(this).create();

			login_db.getClass();
			// Only the row count of HFP_PatientDetails matters here; both cursors and the helper
			// are closed before the decision is made.
			final Cursor login_details = login_db.UserIsPresent("HFP_PatientDetails");

			int login_rowcount = login_details.getCount();

			login_details.close();

			login_db.cursorLogin.close();
			login_db.close();
			// A count of zero means no patient is assigned, so the user stays on this screen with
			// only a log entry.
			if (login_rowcount != 0) {

				// starting schedule service

				chkService();
				CancelNotification(MainActivity.this, 0);

				// clickedhpf is 1 after onStop, which marks a repeated tab press; in that case the
				// screen does not navigate again.
				if (clickedhpf == 0) {
					if (flow_type == 1) {

						// Flow type 1 opens MyData when at least 7 whole days have passed since
						// the stored click time; for example, 7 days 2 hours gives 7 and opens
						// MyDataActivity, while 6 days 23 hours gives 6 and opens NewHomeActivity.
						if (timeDifference() >= 7) {
							Intent i = new Intent(getApplicationContext(), MyDataActivity.class);
							startActivity(i);
							overridePendingTransition(0, 0);
							finish();
						} else {

							Intent i = new Intent(getApplicationContext(), NewHomeActivity.class);
							startActivity(i);
							overridePendingTransition(0, 0);
							finish();
						}

					} else {
						// Any other flow type goes to the Login screen with startingwith set to 0.
						Intent loginintent = new Intent(getApplicationContext(), Login.class);

						loginintent.putExtra("startingwith", 0);

						startActivity(loginintent);
						overridePendingTransition(0, 0);
						finish();
					}
				} else {
					Log.i(TAG, "user click the tab multiple times, starting th eapp again ");
				}

			} else {
				Log.i(TAG, "NOT ASSIGNED TO A PATIENT");
			}
		}
	}

	/**
	 * Turns a hex string into colon-separated pairs, so "0A1B2C3D4E5F" becomes
	 * "0A:1B:2C:3D:4E:5F". The input must have an even length, or substring throws on the last
	 * pair.
	 */
	private String getForaMAC(String deviceID) {

		String foraMAC = "";
		StringBuilder stringBuilder1 = new StringBuilder();
		for (int i = 0; i < deviceID.length(); i += 2) {
			stringBuilder1.append(deviceID.substring(i, i + 2)).append(":");
		}

		foraMAC = stringBuilder1.toString();
		// Drops the trailing colon left by the loop; an empty ID gives an empty builder, so "" is
		// kept.
		foraMAC = foraMAC.length() > 0 ? foraMAC.substring(0, foraMAC.length() - 1) : "";
		Log.i(TAG, "DROID : Connect to macAddress " + foraMAC);
		// Only a 17-character result passes, which is exactly 6 pairs joined by 5 colons; any
		// other length gives "".
		if (foraMAC.trim().length() == 17)
			return foraMAC;
		else
			return "";

	}

	/**
	 * Called to check schedule service is running or not if not service start
	 */
	private void chkService() {
		// Starts ScheduleService only if no instance is already running.
		Log.e(TAG, "Checking service status");
		boolean serviceRunning = isMyServiceRunning();
		if (!serviceRunning) {

			Intent serviceIntent = new Intent();
			serviceIntent.setClass(MainActivity.this, ScheduleService.class);
			startService(serviceIntent);
		} else {
			Log.i(TAG, "schedule Serice is already running");
		}
	}

	/**
	 * Last data step of the online chain; it is reached from picRedirect or from
	 * DownloadImageTask.onPostExecute.
	 */
	public void downloadSchedule() {
		Log.i(TAG, "medication message:-DownloadWebPageTask");
		new downloadSchedule().execute("");

	}

	/**
	 * Outside the reminder flow, it first stores the patient's time-zone time under "sectiondate",
	 * then starts the sensor download in both cases.
	 */
	public void loadSensorDetails() {

		SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
		int reminder_path = prefs.getInt("reminder_path", 0);
		System.out.println("SP VAL============flow_type==========>> " + reminder_path);
		if (reminder_path == 1) {
			Log.i(TAG, "isR_Flow = true");
		} else {
			Log.e(TAG, "isR_Flow = false");

			SharedPreferences chk_secspref = getSharedPreferences("sectiondate", MODE_PRIVATE);
			SharedPreferences.Editor edit_sec_1 = chk_secspref.edit();

			String patientdata = Util.get_patient_time_zone_time(MainActivity.this);

			edit_sec_1.putString("sectiondate", patientdata);
			edit_sec_1.commit();

		}

		new DownloadSensorDetailsTask().execute(serviceUrl + "/droid_website/mob_sensor_details.ashx");
	}

	/**
	 * Second step of the chain, called from DownloadSensorDetailsTask.onPostExecute.
	 */
	public void DownloadMydataSensor() {

		new DownloadMyDataSensorTask().execute(serviceUrl + "/droid_website/mob_sensor_details_mydata.ashx");

	}

	public void upload_log_toserver() {
		new Upload_LogTask().execute(serviceUrl + "/droid_website/mob_patient_log.ashx");
	}

	/**
	 * Sends the stored patient log to the server as one XML body and returns the server's response
	 * value, or "" when there is no log or the request fails.
	 */
	private class Upload_LogTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			int statusCode = 0;
			String response = "", uppatienid = PatientIdDroid;
			String responseStr = null;
			// An empty log string skips the request completely, so the task returns "" without any
			// network call.
			String logdata_formatted = Util.grtLogData("" + uppatienid);

			String logdata = "<logmain>" + logdata_formatted + "</logmain>";

			if (!logdata_formatted.equals("")) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					Log.i(TAG, "Updating serverurl" + serviceUrl + "/droid_website/mob_patient_log.ashx");
					// Prepare a request object
					HttpPost httppost = new HttpPost(serviceUrl + "/droid_website/mob_patient_log.ashx");
					StringEntity se = new StringEntity(logdata, "UTF-8");

					ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
					// The token and patient id go in headers, and the body is the wrapped log XML,
					// encoded as UTF-8.
					httppost.setHeader("authentication_token", token);
					httppost.setHeader("patient_id", patientId);
					httppost.setEntity(se);

					// Execute the request
					HttpResponse httpresponse = httpclient.execute(httppost);

					// Get hold of the response entity (-> the data):
					statusCode = httpresponse.getStatusLine().getStatusCode();

					HttpEntity entity = httpresponse.getEntity();

					// Read the contents of an entity and return it as a String.
					InputStream stream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

					String line = null;
					StringBuilder sb = new StringBuilder();

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					stream.close();
					responseStr = sb.toString();

					// The reply is parsed only when it is non-empty; with several zaldatix
					// elements, the last one's response value is kept.
					if (responseStr.length() > 0) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db;

						db = dbf.newDocumentBuilder();
						InputSource is = new InputSource();
						is.setCharacterStream(new StringReader(responseStr.toString()));

						Document doc = db.parse(is);
						NodeList nl = doc.getElementsByTagName("zaldatix");

						for (int i = 0; i < nl.getLength(); i++) {

							response = Util.getTagValue(nl, i, "response");
						}

					}

				} catch (Exception e) {
					// Any network or parse failure is only logged, and the task returns whatever
					// response held, which is "" unless parsing had already set it.
					Log.e(TAG, e.toString());
				}
			}
			return response;
		}

		protected void onPostExecute(String updated) {

			// Only AuthenticationError has an effect: it shows the stored error text and logs out;
			// every other result is ignored.
			if (updated.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences prefs = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String demoAcc = prefs.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), demoAcc, Toast.LENGTH_LONG).show();
				logoutClick();
			}
		}

	}

	/**
	 * Refreshes the MyData sensor table from the server, then starts QuestionFetch unless
	 * authentication fails.
	 */
	private class DownloadMyDataSensorTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "onPreExecute MainActivity");
			try {
				// Dismisses the dialog that DownloadSensorDetailsTask opened before creating a new
				// one, so only one spinner stays on screen.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(MainActivity.this, R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}

		}

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			try {
				SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
				String token = prefs.getString("Token_ID", "-1");
				String patientId = prefs.getString("patient_id", "-1");

				// Util.connect returns null when the request fails, which ends the task with ""
				// and leaves the stored MyData sensors unchanged.
				HttpResponse responsePost = Util.connect(serviceUrl + "/droid_website/mob_sensor_details_mydata.ashx", new String[] { "authentication_token", "patient_id" }, new String[] { token, patientId });

				if (responsePost == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}

				String sResponse = Util.readStream(responsePost.getEntity().getContent());

				if (sResponse.trim().length() == 0) {
					Log.i(TAG, " nnull Sensor details");
					return "";
				}
				// Ampersands are removed before parsing, so a bare "&" in the reply cannot break
				// the XML parser.
				sResponse = sResponse.replace("&", "");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(sResponse.toString()));
				Document doc = db.parse(is);
				NodeList nl = doc.getElementsByTagName("patient_sensor_details");
				for (int i = 0; i < nl.getLength(); i++) {
					response = Util.getTagValue(nl, i, "mob_response");
				}

				// Returns before the table is cleared, so an authentication failure keeps the
				// existing MyData rows.
				if (response.equals("AuthenticationError"))
					return response;
				nl = doc.getElementsByTagName("sensor");
				// Delete and then insert, so the table holds only this reply's sensors; a parse
				// error partway through leaves only the rows inserted so far.
				myDataSensor_db.delete();
				int i1 = 0;
				ClassSensor classSensor = new ClassSensor();
				for (i1 = 0; i1 < nl.getLength(); i1++) {
					classSensor.setSensorId(Integer.parseInt(Util.getTagValue(nl, i1, "sensor_id")));
					classSensor.setSensorName(Util.getTagValue(nl, i1, "vital_name"));
					ContentValues myDataSensor = new ContentValues();
					myDataSensor.put("Sensor_id", classSensor.getSensorId());
					myDataSensor.put("Vital_name", classSensor.getSensorName());
					myDataSensor_db.insertMydataSensor(myDataSensor);
					// "Success" is set only when at least one sensor is inserted; with no sensors,
					// the mob_response value is returned.
					response = "Success";
				}
				myDataSensor_db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String Response) {
			Log.i(TAG, "onPostExecute SensorDetails");

			// Every result except AuthenticationError, including "" from a failed request, goes on
			// to QuestionFetch.
			if (Response.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences prefs = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String demoAcc = prefs.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), demoAcc, Toast.LENGTH_LONG).show();
				logoutClick();
			} else {
				new QuestionFetch().execute();
			}

		}
	}

	/**
	 * Replaces the sensor, play-order and measure-type tables with the server's sensor list, and
	 * stores the nickname and temperature unit in preferences.
	 */
	private class DownloadSensorDetailsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "onPreExecute MainActivity");
			try {
				// Opens the spinner that stays up for the whole chain; later tasks replace it, and
				// downloadSchedule dismisses it.
				progressDialog = new ProgressDialog(MainActivity.this, R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}

		}

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			try {
				SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
				String token = prefs.getString("Token_ID", "-1");
				String patientId = prefs.getString("patient_id", "-1");

				HttpResponse responsePost = Util.connect(serviceUrl + "/droid_website/mob_sensor_details.ashx", new String[] { "authentication_token", "patient_id" }, new String[] { token, patientId });
				if (responsePost == null) {
					Log.e(TAG, "Connection Failed!");
					// A failed connection clears the sensor and play-order tables, so the device
					// keeps no stale sensors; the measure types are kept.
					sensor_db.delete();
					sensor_db.deleteplayorder();
					return "";
				}
				String sResponse = Util.readStream(responsePost.getEntity().getContent());
				if (sResponse.trim().length() == 0) {
					Log.i(TAG, " nnull Sensor details");
					sensor_db.delete();
					sensor_db.deleteplayorder();
					return "";
				}
				sResponse = sResponse.replace("&", "");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(sResponse.toString()));
				Document doc = db.parse(is);
				NodeList nl = doc.getElementsByTagName("patient_sensor_details");
				for (int i = 0; i < nl.getLength(); i++) {
					response = Util.getTagValue(nl, i, "mob_response");

					// The nickname goes both into the shared static login name and into the
					// "patient_name" preference, once for each patient_sensor_details element.
					String nickname = CommonUtilities.Login_UserName = Util.getTagValue(nl, i, "nick_name");
					SharedPreferences preferences = MainActivity.this.getSharedPreferences(CommonUtilities.USER_SP, 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("patient_name", nickname);
					editor.commit();
				}

				// Checked before any table is cleared, so an authentication failure leaves the
				// local sensor data as it was.
				if (response.equals("AuthenticationError"))
					return response;
				nl = doc.getElementsByTagName("sensor");
				sensor_db.delete();
				sensor_db.deleteplayorder();
				// All three tables are emptied together so they are rebuilt from the same reply.
				db_measureType.delete();
				ClassSensor classSensor = new ClassSensor();
				// getting current system time with seconds
				String homeAdjustTime = TestDate.getCurrentTime();
				for (int i = 0; i < nl.getLength(); i++) {
					// One ClassSensor is reused, and every field it writes is set again on each
					// pass, so no value carries over from the previous sensor.
					classSensor.setPatientId(Util.getTagValue(nl, i, "patient_id"));
					classSensor.setSensorId(Integer.parseInt(Util.getTagValue(nl, i, "sensor_id")));
					classSensor.setSensorName(Util.getTagValue(nl, i, "sensor_name"));
					classSensor.setMeasureTypeId(Integer.parseInt(Util.getTagValue(nl, i, "measure_type_id")));
					classSensor.setMeasureTypeName(Util.getTagValue(nl, i, "measure_type_name"));
					classSensor.setMacId(Util.getTagValue(nl, i, "id"));
					classSensor.setPin(Util.getTagValue(nl, i, "sn"));
					Element e = (Element) nl.item(i);
					// Weight unit fields are optional: a missing id is stored as 0 and a missing
					// name as "".
					if (e.getElementsByTagName("weight_unit_id").getLength() > 0) {
						classSensor.setWeightUnitId(Integer.parseInt(Util.getTagValue(nl, i, "weight_unit_id")));
					} else {
						classSensor.setWeightUnitId(0);
					}

					// temp_unit for my data
					if (e.getElementsByTagName("temperature_unit_id").getLength() > 0) {
						// The temperature unit is stored in preferences, not in the sensor row;
						// when several sensors carry one, the last one wins.
						int temp_unitid = Integer.parseInt(Util.getTagValue(nl, i, "temperature_unit_id"));

						SharedPreferences prefs_temp = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
						SharedPreferences.Editor edit_user = prefs_temp.edit();
						edit_user.putInt("temperature_unit_id", temp_unitid);
						edit_user.commit();

						Log.i(TAG, "temperature_unit_id:" + temp_unitid);

					} else {
						Log.i(TAG, "temperature_unit_id: null");
					}

					if (e.getElementsByTagName("weight_unit_name").getLength() > 0) {
						classSensor.setWeightUnitName(Util.getTagValue(nl, i, "weight_unit_name"));
					} else {
						classSensor.setWeightUnitName("");
					}

					ContentValues initialValues = new ContentValues();
					ContentValues initialPlayOrderValues = new ContentValues();
					initialValues.put("Patient_Id", classSensor.getPatientId());
					initialValues.put("Sensor_id", classSensor.getSensorId());
					initialValues.put("Sensor_name", classSensor.getSensorName());
					initialValues.put("Measure_type_id", classSensor.getMeasureTypeId());
					initialValues.put("Measure_type_name", classSensor.getMeasureTypeName());
					initialValues.put("Weight_unit_id", classSensor.getWeightUnitId());
					initialValues.put("Weight_unit_name", classSensor.getWeightUnitName());
					initialValues.put("Mac_id", classSensor.getMacId());
					// New sensors start with status 0, and their play-order and measure-type rows
					// do too.
					initialValues.put("Status", 0);
					initialValues.put("pin", classSensor.getPin());

					// Each row gets its own download time in 24-hour format, unlike
					// homeAdjustTime, which is shared by all rows.
					String datapath = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
					initialValues.put("Download_Date", datapath);
					sensor_db.insertSensor(initialValues);
					// ///////////////INSERT INTO PLAY ORDER/////////////
					int rplayorder = 0;
					int home_order = 0;
					// Both orders come from fixed tables keyed by measure type id; for example,
					// 101 gives play order 2 and home order 3.
					rplayorder = orderofvital(classSensor.getMeasureTypeId());
					home_order = homeOrderofvital(classSensor.getMeasureTypeId());

					ClassMeasureType classMeasureType = new ClassMeasureType();

					classMeasureType.setMeasuretypeId(classSensor.getMeasureTypeId());
					classMeasureType.setPatientId(classSensor.getPatientId());
					classMeasureType.setStatus(0);
					classMeasureType.setDate(homeAdjustTime);
					db_measureType.insert(classMeasureType);

					// below for sensor_play table played order

					initialPlayOrderValues.put("Patient_Id", classSensor.getPatientId());
					initialPlayOrderValues.put("Measure_type_name", classSensor.getMeasureTypeName());
					initialPlayOrderValues.put("Measure_type_id", classSensor.getMeasureTypeId());
					initialPlayOrderValues.put("playorder", rplayorder);
					initialPlayOrderValues.put("Status", 0);

					initialPlayOrderValues.put("homeOrder", home_order);
					sensor_db.insertSensor_play_order(initialPlayOrderValues);

					// "Success" means at least one sensor row was written, and it replaces the
					// mob_response value.
					response = "Success";

				}
				sensor_db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String Response) {
			Log.i(TAG, "onPostExecute SensorDetails");

			if (Response.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences prefs = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String demoAcc = prefs.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), demoAcc, Toast.LENGTH_LONG).show();
				logoutClick();
			} else {
				// Continues to the MyData sensors on any non-authentication result, including ""
				// after a failure.
				DownloadMydataSensor();
			}

		}

	}

	/**
	 * Replaces the stored schedules with today's schedule from the server, then starts the
	 * schedule service and routes the user.
	 */
	private class downloadSchedule extends AsyncTask<String, Void, String> {

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... params) {

			Constants.getdroidPatientid();

			SimpleDateFormat weekdaynum = new SimpleDateFormat("EEEE", Locale.US);
			// The weekday is formatted in US English and upper case, so a Monday request sends
			// "MONDAY" as the device_day header.
			String device_day = weekdaynum.format(new Date()).toUpperCase();

			String response = "";

			try {

				HttpResponse responsePost = Util.connect(serviceUrl + "/droid_website/mob_schedule_handler.ashx", new String[] { "authentication_token", "patient_id", "device_day" },
						new String[] { token, patientId, device_day });

				if (responsePost == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}

				String sResponse = Util.readStream(responsePost.getEntity().getContent());

				// Ampersands become "and" and all line breaks are removed before the length check
				// and the XML parse.
				sResponse = sResponse.replaceAll("&", "and");
				sResponse = sResponse.replaceAll("\r\n", "");
				sResponse = sResponse.replaceAll("\n", "");
				sResponse = sResponse.replaceAll("\r", "");
				sResponse.toString();
				// A reply shorter than 10 characters counts as no schedule, and the task returns
				// before deleting, so the existing schedules are kept.
				if (sResponse.length() < 10) {
					Log.i(TAG, "Schedule data null");
					return "";
				} else
					Log.i(TAG, "Schedule data get from server");
				// The delete happens before the AuthenticationError check, so an authentication
				// failure also leaves the schedule table empty.
				dbSchedule.DeletAllSchedule();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(sResponse.toString()));
				Document doc = db.parse(is);
				NodeList nl = doc.getElementsByTagName("schedule_group");
				for (int i = 0; i < nl.getLength(); i++) {
					response = Util.getTagValue(nl, i, "mob_response");
				}
				if (response.equals("AuthenticationError"))
					return response;

				nl = doc.getElementsByTagName("schedule");
				ClassSchedule classSchedule = new ClassSchedule();

				// One download timestamp in 12-hour format with AM/PM is taken for the whole reply
				// and shared by every inserted row.
				SimpleDateFormat std = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
				Date date = new Date();
				String status1;
				status1 = std.format(date);
				for (int i = 0; i < nl.getLength(); i++) {

					classSchedule.setScheduleId(Util.getTagValue(nl, i, "schedule_id"));
					classSchedule.setPatientId(Util.getTagValue(nl, i, "patient_id"));
					classSchedule.setLastUpdateDate(Util.getTagValue(nl, i, "last_updateDate"));
					classSchedule.setDownloadDate(status1);
					classSchedule.setStatus(0);
					Constants.setPatientid(classSchedule.getPatientId());
					// A missing or non-numeric late_minutes throws, which jumps to the catch below
					// and stops the import at that schedule.
					classSchedule.setTimeout(Integer.parseInt(Util.getTagValue(nl, i, "late_minutes")));

					// one schedule row per time and activity
					Element e = (Element) nl.item(i);
					NodeList nl2 = e.getElementsByTagName("times");
					NodeList nl3 = e.getElementsByTagName("actvivities");
					// One schedule object is reused, and its time and measure type are set before
					// each insert; for example, 2 times and 3 activities give 6 inserts.
					for (int k = 0; k < nl2.getLength(); k++) {
						classSchedule.setScheduleTime(Util.getTagValue(nl2, k, "time"));
						for (int i1 = 0; i1 < nl3.getLength(); i1++) {

							classSchedule.setMeasureTypeId(Integer.parseInt(Util.getTagValue(nl3, i1, "measure_type_id")));
							Log.e(TAG, "MEASURETYPE ID:" + Integer.parseInt(Util.getTagValue(nl3, i1, "measure_type_id")));

							dbSchedule.insertSchedule(classSchedule);

						}
					}

				}
				return response;
			} catch (Exception e) {

				Log.e(TAG, "Error schedule downloading and saving  " + e.getMessage());
				// On any failure the schedule status is set back to 0, so QuestionFetch.preference
				// will use the general question request.
				SharedPreferences settings1 = getSharedPreferences(PREFS_NAME_SCHEDULE, 0);
				SharedPreferences.Editor editor = settings1.edit();
				editor.putInt("Scheduletatus", 0);
				editor.commit();

				return response;

			}

		}

		@Override
		protected void onPostExecute(String Response) {
			Log.i(TAG, "onPostExecute downloadSchedule");

			if (Response.equalsIgnoreCase("AuthenticationError")) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.i(TAG, "Exception in pd.dismiss()");
				}
				SharedPreferences prefs_error = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String demoAcc = prefs_error.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), demoAcc, Toast.LENGTH_LONG).show();
				logoutClick();
				return;
			}
			try {

				// Dismissing can throw if the dialog was never shown or the window is gone, so the
				// error is caught and only logged.
				progressDialog.dismiss();
				if (pd != null) {
					pd.dismiss();
				}

			} catch (Exception e) {
				Log.i(TAG, "Exception in pd.dismiss()");
			}

			if (!isMyServiceRunning()) {
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(MainActivity.this, ScheduleService.class);
				startService(serviceIntent);
			} else {
				Log.i(TAG, "schedule Serice is already running");
			}
			SharedPreferences prefs = getSharedPreferences("Login_User", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The old AuthFlow value is read before it is reset to "0", so a value of "1" affects
			// only this one offline decision.
			String flow_auth = prefs.getString("AuthFlow", "-1");
			editor.putString("AuthFlow", "0");
			editor.commit();

			// A second connection check is made here; only when it fails does the stored AuthFlow
			// value decide between the authentication screen and loginmyUser.
			if (appClass.isConnectingToInternet(getBaseContext())) {
				loginmyUser();
			} else {

				if (flow_auth.equals("1")) {
					Log.i(TAG, "AUTH FLOW EQUALS 1");
					Intent AuthenticationActivity = new Intent(getApplicationContext(), AuthenticationActivity.class);

					MainActivity.this.startActivity(AuthenticationActivity);
					overridePendingTransition(0, 0);
					MainActivity.this.finish();
				} else {
					Log.i(TAG, "AUTH FLOW NOT EQUALS 1");
					loginmyUser();
				}

			}

		}
	}

	/**
	 * Fetches advice messages; it is called after the upload in Update.onPostExecute.
	 */
	public void DownloadAdviceMessage() {
		new DownloadWebPageTask().execute(serviceUrl + "/droid_website/mob_rm_feedback.ashx");
	}

	/**
	 * Uploads the locally marked advice messages before the fresh download; it is started from
	 * QuestionFetch.onPostExecute.
	 */
	public void UpdateAdviceMessage() {
		new Update().execute(serviceUrl + "/droid_website/mob_rm_feedback.ashx");
	}

	/**
	 * Posts each pending advice message to the server one at a time, and deletes it locally once
	 * the server replies Success.
	 */
	private class Update extends AsyncTask<String, Void, String> {

		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... urls) {
			String response = "";
			Cursor s = null;
			try {
				s = dbcreate.SelectAdviceMessageForupload();
				// The arrays are sized to the number of pending rows.
				data_date = new String[s.getCount()];
				userid = new int[s.getCount()];
				patientid = new int[s.getCount()];
				status = new int[s.getCount()];
				s.moveToFirst();

				// DO ASYNCTASK ONLY IF THERE EXISTS ANY INFORMATION ON ID
				if (s.getCount() > 0) {
					while (!s.isAfterLast()) {
						Log.i(TAG, "Uploading advice message to server started ...");
						SharedPreferences sh = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
						String token = sh.getString("Token_ID", "-1");
						String p = sh.getString("patient_id", "-1");

						HttpClient client = new DefaultHttpClient();
						Log.i(TAG, "UploadAdviceMessage url ..." + serviceUrl + "/droid_website/mob_rm_feedback.ashx");
						HttpPost post = new HttpPost(serviceUrl + "/droid_website/mob_rm_feedback.ashx");

						// Add your data
						ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

						// Each request has an empty form body; the data goes in headers taken from
						// cursor columns 5 (user), 2 (patient) and 1 (date).
						post.setHeader("authentication_token", token);
						post.setEntity(new UrlEncodedFormEntity(postParams));
						post.setHeader("mode", "1");
						post.setHeader("user_id", s.getString(5));
						post.setHeader("patient_id", s.getString(2));
					
						// Slashes in the stored date become dashes, so a date in MM/dd/yyyy form
						// is sent as MM-dd-yyyy.
						post.setHeader("create_date",s.getString(1).replace("/", "-"));
						Log.i(TAG, "create_date UP =>" + s.getString(1).replace("/", "-"));

						HttpResponse responsePost = client.execute(post);

						String r = Util.readStream(responsePost.getEntity().getContent());

						if (r.length() > 0) {
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							DocumentBuilder db;

							db = dbf.newDocumentBuilder();
							InputSource is = new InputSource();
							is.setCharacterStream(new StringReader(r.toString()));
							Document doc = db.parse(is);

							NodeList nl = doc.getElementsByTagName("zaldatix");
							// Reset for every row, so only the current row's reply decides whether
							// that row is deleted.
							response = "";
							for (int i = 0; i < nl.getLength(); i++) {
								response = Util.getTagValue(nl, i, "response");
							}

							if (response.equals("Success")) {
								Log.i(TAG, "Deleted adviceid ..." + s.getString(0));
								// Column 7 chooses how the row is removed (1 calls
								// DeleteMessageByid, 3 calls Delete), and column 8 is the id
								// passed to it; any other value keeps the row.
								if (Integer.parseInt(s.getString(7)) == 1) {
									dbcreate.DeleteMessageByid(Integer.parseInt(s.getString(8)));

								} else if (Integer.parseInt(s.getString(7)) == 3) {
									dbcreate.Delete(Integer.parseInt(s.getString(8)));
								}
							}
						}

						s.moveToNext();
					}
					s.close();
					dbcreate.cursorAdviceMessage.close();
				}

			} catch (Exception e) {
				// An exception stops the loop, and the rows not yet sent stay in the table for the
				// next run.
				Log.e(TAG, "Error uploading advice message " + e.getMessage());
			} finally {
				// Closes the cursor if the loop ended early; a normal run has already closed it
				// inside the try.
				if (s != null && !s.isClosed()) {
					s.close();
				}
			}
			// Returns the last row's response value, or "" when there were no pending rows.
			return response;
		}

		protected void onPostExecute(String feed) {

			if (feed.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences prefs = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String demoAcc = prefs.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), demoAcc, Toast.LENGTH_LONG).show();
				logoutClick();
			} else {
				// Any non-authentication result, including a failed upload, goes on to the advice
				// download.
				DownloadAdviceMessage();
			}

		}
	}

	/**
	 * Downloads the advice messages for the patient, replaces the local advice table with them,
	 * and then goes on to setPic.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... urls) {
			String response = "";
			try {
				Log.i(TAG, "Checking device registration MAC-" + serialNo + " IMEI-" + imeilNo);
				SharedPreferences sh = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
				String token = sh.getString("Token_ID", "-1");
				String p = sh.getString("patient_id", "-1");

				// Mode "0" asks for the list, while Update uses mode "1" on the same URL to send
				// messages.
				HttpResponse responsePost = Util.connect(serviceUrl + "/droid_website/mob_rm_feedback.ashx", new String[] { "authentication_token", "mode", "patient_id" }, new String[] {
						token, "0", p });

				if (responsePost == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}

				String sResponse = Util.readStream(responsePost.getEntity().getContent());
				sResponse = sResponse.replaceAll("&", "and");
				sResponse = sResponse.replaceAll("\r\n", "");
				sResponse = sResponse.replaceAll("\n", "");
				sResponse = sResponse.replaceAll("\r", "");

				sResponse.toString();
				// A reply under 10 characters counts as no data, so the task returns "" and the
				// stored advice is kept.
				if (sResponse.length() < 10) {
					Log.i(TAG, "Advice message data null");
					return "";
				}

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;

				db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(sResponse.toString()));
				Document doc = db.parse(is);
				NodeList nl = doc.getElementsByTagName("advice_message");
				for (int i = 0; i < nl.getLength(); i++) {
					response = Util.getTagValue(nl, i, "mob_response");
				}
				if (response.equals("AuthenticationError"))
					return response;

				// The table is cleared only after the length and authentication checks, so a bad
				// reply does not wipe the stored advice.
				dbcreate.Cleartable();
				nl = doc.getElementsByTagName("advice");
				ClassAdvice classAdvice = new ClassAdvice();
				int i1 = 0;
				for (i1 = 0; i1 < nl.getLength(); i1++) {

					classAdvice.setPatientId(Util.getTagValue(nl, i1, "patient_id"));
					// advice_id and user_id must be numeric; a parse failure stops the import, and
					// the rows already inserted remain.
					classAdvice.setAdviceId(Integer.parseInt(Util.getTagValue(nl, i1, "advice_id")));
					classAdvice.setUserId(Integer.parseInt(Util.getTagValue(nl, i1, "user_id")));
					classAdvice.setAdviceSubject(Util.getTagValue(nl, i1, "advice_subject"));
					classAdvice.setAdviceText(Util.getTagValue(nl, i1, "advice_text"));

					classAdvice.setMessageDate(Util.getTagValue(nl, i1, "create_date"));

					Constants.setPatientid(classAdvice.getPatientId());

					dbcreate.InsertAdviceMessage(classAdvice);

				}

			} catch (Exception e) {
				Log.e(TAG, "Error advice message downloading and saving " + e.getMessage());
			}
			// Returns the mob_response value, not a success flag; onPostExecute checks only for
			// AuthenticationError.
			return response;
		}

		protected void onPostExecute(String feed) {
			if (feed.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences prefs = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String demoAcc = prefs.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), demoAcc, Toast.LENGTH_LONG).show();
				logoutClick();
			} else {

				// Leads to the support image and then to the schedule download.
				setPic();

			}

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart");

	}

	/**
	 * Copies the device and server settings from preferences into static fields, CommonUtilities
	 * and Constants, with "-1" for missing values (imei_no defaults to "").
	 */
	private void checkConfig() {

		SharedPreferences wifi = getSharedPreferences(CommonUtilities.WiFi_SP, MODE_PRIVATE);
		serialNo = wifi.getString("wifi", "-1");
		imeilNo = wifi.getString("imei_no", "");

		SharedPreferences prefs = getSharedPreferences(CommonUtilities.SERVER_URL_SP, MODE_PRIVATE);
		server = prefs.getString("Server_url", "-1");
		port = prefs.getString("Server_port", "-1");
		// PostUrl and serviceUrl are read from the same "Server_post_url" key.
		PostUrl = prefs.getString("Server_post_url", "-1");
		server = prefs.getString("Server_url", "-1");

		CommonUtilities.SERVER_URL = PostUrl;
		Constants.setParams(server, port, PostUrl, serialNo);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// back key is ignored on this screen
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		// Marks that the screen has been left, so the next onResume restarts the flow.
		resumeFlag = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onPause" + resumeFlag);
		// On the first resume the flag is still false and nothing happens; after a pause,
		// FinalMainActivity is started without animation and this activity finishes.
		if (resumeFlag) {
			Intent i = new Intent(getApplicationContext(), FinalMainActivity.class);

			SharedPreferences prefs_flow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
			int reminder_path = prefs_flow.getInt("reminder_path", 0);
			System.out.println("SP VAL============flow_type==========>> " + reminder_path);
			if (reminder_path == 1) {
				// Passes the reminder flow on as the "Flow" extra, set to "true".
				i.putExtra("Flow", "true");
				Log.i(TAG, "isR_Flow = true");

			}
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			overridePendingTransition(0, 0);
			finish();
		}
		super.onResume();

	}

	/**
	 * Returns the text of the element's first child, or "" when that child is not character data,
	 * such as an empty element or one that starts with a nested tag.
	 */
	public String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	/**
	 * Downloads the question trees, branches, interview texts and answer options, and stores them
	 * through Questions_db.
	 */
	private class QuestionFetch extends AsyncTask<String, Void, String> {

		/**
		 * Reads the text of the first tagName element inside item i; if no such element exists,
		 * item(0) is null and the call throws, which ends the import in doInBackground's catch.
		 */
		protected String getTagValue(NodeList nl, int i, String tagName) {

			Element e = (Element) nl.item(i);
			nl = e.getElementsByTagName(tagName);
			String value = getCharacterDataFromElement((Element) nl.item(0));
			return value;
		}

		protected void onPostExecute(String Response) {
			Log.i(TAG, "onPostExecute");

			// Any result other than AuthenticationError, including "" or the raw reply text, goes
			// on to the advice upload.
			if (Response.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences prefs = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
				String demoAcc = prefs.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), demoAcc, Toast.LENGTH_LONG).show();
				logoutClick();
			} else {

				UpdateAdviceMessage();
			}
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... params) {

			String responseStr = "";

			SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
			String token = prefs.getString("Token_ID", "-1");
			String patientId = prefs.getString("patient_id", "-1");

			HttpResponse responsePost;

			SharedPreferences prefsw = getSharedPreferences(PREFS_NAME_SCHEDULE, MODE_PRIVATE);
			// The language is chosen by the isSpanish resource flag, so the server gets "SPANISH"
			// or "ENGLISH".
			String language = null;
			// Check for the language
			if (getResources().getBoolean(R.bool.isSpanish)) {
				language = "SPANISH";

			} else {
				language = "ENGLISH";
			}
			int statusCode = 0;
			String Shceduled = prefsw.getString("Scheduleid", "AA");
			try {
				// Schedule status 1 asks for the questions of the stored schedule id; any other
				// status asks for all patient questions with mode "0".
				if (preference()) {
					Log.i(TAG, "download question with Scheduleid" + Shceduled);
					Log.i(TAG, "Updating serverurl" + serviceUrl + "/droid_website/mob_patient_schedule_question.ashx");

					responsePost = connect(serviceUrl + "/droid_website/mob_patient_schedule_question.ashx", new String[]

					{ "authentication_token", "schedule_id", "patient_id", "language" }, new String[] { token, Shceduled, patientId, language });

				} else {
					Log.i(TAG, "Updating serverurl" + serviceUrl + "/droid_website/mob_patient_questions.ashx");

					responsePost = connect(serviceUrl + "/droid_website/mob_patient_questions.ashx",

					new String[] { "authentication_token", "mode", "patient_id", "language" }, new String[] { token, "0", patientId, language });

				}
				// Get hold of the response entity (-> the data):
				statusCode = responsePost.getStatusLine().getStatusCode();
				// A failed request leaves responsePost null, so the status read above throws; the
				// catch then returns "".
				responseStr = readStream(responsePost.getEntity().getContent());
				System.out.println(responseStr);

				// A 200 status clears the question tables before the empty-body check, so an empty
				// 200 reply leaves no questions stored.
				if (statusCode == 200) {
					Log.i(TAG, "Question status 200 from the server");
					dbcreate1.Cleartable();

				}
				if (responseStr.trim().length() == 0) {
					Log.i(TAG, "No Question from the server");
					return "";
				}
				Log.i(TAG, "Question from the server downloaded");
				// Ampersands become "and" and line breaks are removed before parsing; the raw
				// responseStr is still the value returned.
				String sResponse = responseStr.replaceAll("&", "and");
				sResponse = sResponse.replaceAll("\r\n", "");
				sResponse = sResponse.replaceAll("\n", "");
				sResponse = sResponse.replaceAll("\r", "");

				Log.i("response:", "patientQuestion_response:" + sResponse.toString());

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;

				db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(sResponse.toString()));
				Document doc = db.parse(is);

				NodeList nl = doc.getElementsByTagName("whole_tree");

				for (int i = 0; i < nl.getLength(); i++) {
					// Returns right away if any whole_tree element reports AuthenticationError,
					// before anything is inserted.
					if (Util.getTagValue(nl, i, "mob_response").equalsIgnoreCase("AuthenticationError")) {
						return "AuthenticationError";
					}
				}

				// The tree list is kept, because the branch loop below reads patient and question
				// ids by matching index.
				NodeList trees = doc.getElementsByTagName("tree");
				nl = trees;
				String pid = "", questionid = "";
				for (int i = 0; i < nl.getLength(); i++) {
					pid = getTagValue(nl, i, "patient_id");
					questionid = getTagValue(nl, i, "question_id");
					// The patient id, question id and top node number must be numeric, or the
					// parse throws and the import stops.
					dbcreate1.InsertDmp(Integer.parseInt(pid), Integer.parseInt(questionid), getTagValue(nl, i, "pattern_name"), Integer.parseInt(getTagValue(nl, i, "top_node_number")));
				}

				nl = doc.getElementsByTagName("branch_tree");

				for (int i = 0; i < nl.getLength(); i++) {
					// Now the childs
					NodeList nl1 = ((Element) nl.item(i)).getElementsByTagName("branch");
					// Each branch tree belongs to the tree at the same place in the reply.
					pid = getTagValue(trees, i, "patient_id");
					questionid = getTagValue(trees, i, "question_id");

					for (int i1 = 0; i1 < nl1.getLength(); i1++) {
						String nodenumber = getTagValue(nl1, i1, "node_number");
						String sequencenumber = getTagValue(nl1, i1, "sequence_number");
						String iteamnumber = getTagValue(nl1, i1, "item_number");
						String childnodenumber = getTagValue(nl1, i1, "child_node_number");
						// A missing item number is stored as 0, so the parse below does not fail
						// on an empty string.
						if (iteamnumber.equals("")) {
							iteamnumber = "0";
						}
						dbcreate1.InsertDmpBranching(Integer.parseInt(pid), nodenumber, childnodenumber, Integer.parseInt("" + sequencenumber), Integer.parseInt("" + iteamnumber), "", Integer
								.parseInt("" + questionid));
					}
					// Constants gets the patient id of each branch tree in turn, so the last one
					// stays set.
					Constants.setPatientid(pid);

				}

				nl = doc.getElementsByTagName("interview");

				for (int i = 0; i < nl.getLength(); i++) {
					// Now the childs
					NodeList nl1 = ((Element) nl.item(i)).getElementsByTagName("interview_content");

					for (int i1 = 0; i1 < nl1.getLength(); i1++) {
						String sequencenumber = getTagValue(nl1, i1, "sequence_number");
						String guidance = getTagValue(nl1, i1, "guidance");
						String explanation = getTagValue(nl1, i1, "explanation");
						String kind = getTagValue(nl1, i1, "kind");
						String ques_img_url = "";
						// No image URL is supplied, so every question is stored with "" as its
						// image.
						dbcreate1.InsertDmpQuestion(Integer.parseInt("" + sequencenumber), explanation, guidance, Integer.parseInt("" + kind), ques_img_url);
					}
				}

				nl = doc.getElementsByTagName("interview_response");

				for (int i = 0; i < nl.getLength(); i++) {
					// Now the childs
					NodeList nl1 = ((Element) nl.item(i)).getElementsByTagName("response");

					for (int i1 = 0; i1 < nl1.getLength(); i1++) {
						String sequencenumber = getTagValue(nl1, i1, "sequence_number");
						String iteamnumber = getTagValue(nl1, i1, "item_number");
						String iteamcontent = getTagValue(nl1, i1, "item_content");

						dbcreate1.InsertDmpAnswers(Integer.parseInt("" + sequencenumber), Integer.parseInt("" + iteamnumber), iteamcontent);
					}
				}

				// Returns the raw reply, so the caller sees text other than AuthenticationError
				// and continues.
				return responseStr;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseStr;
		}

		/**
		 * Reads the schedule status from preferences: 1 gives true, and any other value or a
		 * missing key gives false; an exception returns null.
		 */
		public Boolean preference() {

			Boolean key = false;
			try {
				SharedPreferences scheduleSetting;
				int i;
				scheduleSetting = getSharedPreferences(PREFS_NAME_SCHEDULE, 0);
				i = scheduleSetting.getInt("Scheduletatus", -1);
				Log.i("Droid", " SharedPreferences : " + getApplicationContext() + " is : " + i);
				if (i == 1) {

					key = true;

				} else
					key = false;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				key = null;
			}
			return key;
		}

		/**
		 * Collects the stream line by line, adding "\n" after each line, so non-empty text always
		 * ends with a newline; on an error it returns "".
		 */
		protected String readStream(InputStream in) {
			String finalString = "";
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				in.close();
				finalString = sb.toString();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

			return finalString;
		}

		/**
		 * Posts an empty form body with each key/value pair set as a header, in matching order; it
		 * returns null on any exception.
		 */
		protected HttpResponse connect(String urla, String[] key, String[] values) {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urla);

				// Add your data
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

				post.setEntity(new UrlEncodedFormEntity(postParams));
				for (int i = 0; i < key.length; i++) {
					post.setHeader(key[i], values[i]);
				}
				return client.execute(post);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return null;
		}

	}

	/**
	 * From API 23 on, storage access needs a runtime grant: the code requests it and lets
	 * onRequestPermissionsResult continue; when already granted, or on older versions, it goes
	 * straight to picRedirect.
	 */
	private void setPic() {
		try {
			
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			if (currentapiVersion >= Build.VERSION_CODES.M) {
				if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 141);
				}else{
					picRedirect();
				}
			}
			else{
				picRedirect();
			}
		} catch (Exception e) {
			Log.i(TAG, "Exception in set profile picture");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Granted or not, the flow goes on to the image and the schedule download, as it does
		// when the permission is already there.
		if (requestCode == 141)
			picRedirect();
	}

	/**
	 * Downloads the contract image only when it is not already on external storage, and then
	 * continues to the schedule download in either case.
	 */
	public void picRedirect() {

		try {

			Log.i(TAG, "started downloading Support image ");

			String image_str = "";

			SharedPreferences prefs = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE);
			// The same preference key that fills ContractCode in onCreate is used, so this name
			// matches the file DownloadImageTask saves when a code is set.
			String contract_name = prefs.getString("contract_code_name", "0");
			Constants.getdroidPatientid();
			image_str = Environment.getExternalStorageDirectory().toString() + "/versions/HFP/Images/";
			File myProfPicDir1 = new File(image_str);
			// The existence check looks for <contract code>.png in the Images folder; with no
			// stored code, it looks for "0.png".
			File file = new File(myProfPicDir1.getAbsolutePath() + "/" + contract_name + ".png");

			Log.i(TAG, "contractcode-" + contract_name);

			if (file.exists()) {
				// If the image is already saved, the download is skipped and the chain goes on to
				// the schedule.
				downloadSchedule();
				Log.i(TAG, "contractcode already exists");

			} else {
				DownloadProfilePicServer();
				Log.i(TAG, "contractcode not  exists");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts the image download; DownloadImageTask builds its own URL from serviceUrl.
	 */
	public void DownloadProfilePicServer() {
		Log.i(TAG, "Download image Server started ");
		new DownloadImageTask().execute(PostUrl + "droid_website/GetSounFile.ashx");
	}

	/**
	 * Saves the patient or contract image to external storage, and always continues to
	 * downloadSchedule, even when the download fails.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			try {
				// An empty contract code takes the patient image, saved as <patient id>.png;
				// otherwise the contract image is saved as <contract code>.png.
				if (ContractCode.equals("")) {
					URL url = new URL(serviceUrl + "/droid_website/user_images/" + PatientIdDroid + ".jpg");
					// Only the file name is used, and its path string is appended to the Images
					// folder when the output stream is opened.
					File file = new File(PatientIdDroid + ".png");

					// Patient id "0", the fallback from onCreate, skips the download completely.
					if (!PatientIdDroid.equals("0")) {
						URLConnection conn = url.openConnection();
						InputStream is = conn.getInputStream();

						// The stream is buffered in 50 * 1024 = 51200-byte blocks, the same size
						// as the copy buffer below.
						BufferedInputStream bis = new BufferedInputStream(is, 50 * 1024);

						String root = Environment.getExternalStorageDirectory().toString();

						String file_pathget = root + "/versions/HFP/Images/";

						File filewrite = new File(file_pathget);
						// The folder is created on first use, so the output stream can be opened.
						if (!filewrite.exists()) {
							filewrite.mkdirs();
						}

						FileOutputStream fostream = null;
						boolean completed = false;
						try {
							// Copies the stream in blocks until read returns -1.
							fostream = new FileOutputStream(file_pathget + file);
							byte[] buffer = new byte[50 * 1024];

							int read;
							// Read is data read from input stream
							while ((read = bis.read(buffer)) != -1) {
								fostream.write(buffer, 0, read);

							}

							fostream.flush();
							completed = true;
						} finally {
							if (fostream != null) {
								fostream.close();
							}
							// A partial file is removed so the existence check does not take it as complete.
							if (!completed) {
								new File(file_pathget + file).delete();
							}
							bis.close();
						}
					}

				} else {

					URL url = new URL(serviceUrl + "/droid_website/contract_images/" + ContractCode + ".jpg");
					File file = new File(ContractCode + ".png");

					if (!PatientIdDroid.equals("0")) {
						// Same download and save steps as the patient branch, but from the
						// contract_images path.
						URLConnection conn = url.openConnection();
						InputStream is = conn.getInputStream();

						BufferedInputStream bis = new BufferedInputStream(is, 50 * 1024);

						String root = Environment.getExternalStorageDirectory().toString();

						String file_pathget = root + "/versions/HFP/Images/";

						File filewrite = new File(file_pathget);
						if (!filewrite.exists()) {
							filewrite.mkdirs();
						}

						FileOutputStream fostream = null;
						boolean completed = false;
						try {
							fostream = new FileOutputStream(file_pathget + file);
							byte[] buffer = new byte[50 * 1024];

							int read;
							// Read is data read from input stream
							while ((read = bis.read(buffer)) != -1) {
								fostream.write(buffer, 0, read);

							}

							fostream.flush();
							completed = true;
						} finally {
							if (fostream != null) {
								fostream.close();
							}
							// A partial file is removed so the existence check does not take it as complete.
							if (!completed) {
								new File(file_pathget + file).delete();
							}
							bis.close();
						}

					}

				}

				Log.d(TAG, "download contract code completed");
			} catch (Exception e) {
				// Any network or file error is only logged; onPostExecute still goes on to the
				// schedule.
				e.printStackTrace();
				Log.d(TAG, "download contract code exception");
			}

			return "";

		}

		@Override
		protected void onPostExecute(String feed) {

			// Runs whatever the download result was, so a missing image never stops the schedule
			// download.
			downloadSchedule();
		}

		/**
		 * Posts an empty form body with the given headers and returns the response, or null on any
		 * exception.
		 */
		protected HttpResponse connect(String urla, String[] key, String[] values) {
			try {
				HttpClient client = new DefaultHttpClient();
				Log.i(TAG, urla);
				HttpPost post = new HttpPost(urla);
				ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
				post.setEntity(new UrlEncodedFormEntity(postParams));
				for (int i = 0; i < key.length; i++) {
					post.setHeader(key[i], values[i]);
				}
				return client.execute(post);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return null;
		}
	}

	/**
	 * Maps a measure type id to its home-screen position: 7→1, 6→2, 101→3, 3→4, 2→5, 1→6, and any
	 * other id→0.
	 */
	private int homeOrderofvital(int measureTypeId) {
		int par = 6;
		if (measureTypeId == 7) {
			par = 1;
		} else if (measureTypeId == 101) {
			par = 3;
		} else if (measureTypeId == 2) {
			par = 5;
		} else if (measureTypeId == 3) {
			par = 4;
		} else if (measureTypeId == 6) {
			par = 2;
		} else if (measureTypeId != 1) {
			par = 0;
		}
		return par;
	}

	/**
	 * Maps a measure type id to its play order: 7→1, 101→2, 2→3, 3→4, 6→5, 1→6, and any other
	 * id→0.
	 */
	private int orderofvital(int measureTypeId) {

		int par = 6;
		if (measureTypeId == 7) {
			par = 1;
		} else if (measureTypeId == 101) {
			par = 2;
		} else if (measureTypeId == 2) {
			par = 3;
		} else if (measureTypeId == 3) {
			par = 4;
		} else if (measureTypeId == 6) {
			par = 5;
		} else if (measureTypeId != 1) {
			par = 0;
		}
		return par;

	}

	/**
	 * Counts the whole days between the stored MyData click time and the current MyData date, both
	 * parsed with the same pattern.
	 */
	private int timeDifference() {
		SharedPreferences prefs = getSharedPreferences("mydata", MODE_PRIVATE);
		int days;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
		Date date_last_click = null;
		Date date_current = null;

		try {

			// With no stored click time, the current date is used for both values, so the result
			// is 0.
			date_last_click = simpleDateFormat.parse(prefs.getString("click_time", appClass.get_myData_date()));
			date_current = simpleDateFormat.parse(appClass.get_myData_date());

		} catch (ParseException e) {
			e.printStackTrace();
		}
		long difference = date_current.getTime() - date_last_click.getTime();
		// Integer division truncates; for example, 190 hours is 684,000,000 ms, and dividing by
		// 86,400,000 gives 7.
		days = (int) (difference / (1000 * 60 * 60 * 24));
		return days;
	}
}
