/*
 * Runs each time the screen resumes to choose between a reminder flow and the normal home flow. If
 * the reminder preferences hold R_LOGOUT as 0, control passes to AuthenticationActivity. Otherwise
 * the screen records a flow status row, resets the user flow flags, makes sure CheckService is
 * running and cancels both alarm utilities. It then chains checkWiFi, checkConfig and
 * loadApkDetails, which store the device id, push the server settings into Constants and pick the
 * path. On the reminder path, an AsyncTask posts the token and patient id to the server and then
 * either returns to authentication or starts the reminder alarm.
 */
package com.zaldatix.telehealth;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.view.KeyEvent;

import com.zaldatix.telehealth.dal.Flow_Status_db;
import com.zaldatix.telehealth.service.CheckService;
import com.zaldatix.telehealth.util.Alam_util;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Regular_Alam_util;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stores the device ids and server configuration, then continues with the
 * reminder flow or the home flow.
 *
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class FinalMainActivity extends Titlewindow {

	// These fields are static, so their values outlive this instance; checkWiFi and checkConfig
	// overwrite them on every resume that reaches those steps.
	public static String imeilNo = "";
	public static String serialNo = "";
	public static String PostUrl = "";
	public static int PatientIdDroid=0;
	private String ApkType = "";
	private String TAG = "StartingPage";
	private ProgressDialog progressDialog;
	Flow_Status_db Flow_db;
	// Filled by checkConfig from preferences, with "-1" as the default, and sent by AuthCheck; the
	// checkConfig-then-loadApkDetails order sets them before AuthCheck runs.
	String patient_Id, token, posturl;
	public int a = 0, flag_login = 0;
	// Set only when the launching intent carries Flow equal to "true"; loadApkDetails reads it to
	// choose between AuthCheck and homeClick.
	public boolean reminder_flow = false;
	BackgroundThread backgroundThread;
	GlobalClass appstate;

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_final_main);
		Log.e("FinalMainActivity", "ONCREATE");
		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));
		appstate = ((GlobalClass) getApplicationContext());
		Log.e("TitleWindow", "IN #onCreate");
		
		SharedPreferences preferences_IP_URL = getSharedPreferences(
				CommonUtilities.SERVER_URL_SP, 0);
		// Defaults to "-1" when no post URL has been saved yet.
		appstate.serviceUrl = preferences_IP_URL.getString("Server_post_url",
				"-1");
		// Cancelling before starting restarts the shared timer from its full length instead of
		// leaving an earlier run going.
		appstate.countDownTimer.cancel();
		appstate.countDownTimer.start();
		appstate.isAlarmUtilStart = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("FinalMainActivity", "onResume");
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String ss = extras.getString("Flow");
				// A missing Flow extra makes ss null, so equals throws; the catch below logs it
				// and reminder_flow stays false.
				if (ss.equals("true")) {
					SharedPreferences preferences = getSharedPreferences(
							"REMINDER_PREF", 0);
					Editor editor = preferences.edit();
					// Marks the reminder state in two preference files: R_STATUS is reset to 0 and
					// REMINDER_STATUS is set to true.
					editor.putInt("R_STATUS", 0);
					editor.commit();
					Editor editor1 = getSharedPreferences("REMINDER_STATUS", 0)
							.edit();
					editor1.putBoolean("REMINDER_STATUS", true);
					editor1.commit();
					reminder_flow = true;
					Log.i(TAG, "Reminder Flow");
				}
			}
		} catch (Exception e) {
			Log.i("AuthenticationActivity", "R_ID Exception:" + e);
		}
		SharedPreferences preferences_remainder = getSharedPreferences(
				"REMINDER_PREF", 0);
		int logoutValue = preferences_remainder.getInt("R_LOGOUT", -1);
		// An R_LOGOUT of 0 sends the user to AuthenticationActivity with the saved R_ID as a
		// string (0 when none) and skips all the setup below; -1 or any other value takes the
		// normal path.
		if (logoutValue == 0) {
			String ActualR_ID = Integer.toString(preferences_remainder.getInt(
					"R_ID", 0));
			Intent intent = new Intent(getApplicationContext(),
					AuthenticationActivity.class);
			intent.putExtra("R_ID", ActualR_ID);
			startActivity(intent);
		} else {
			Log.i("Zaldatix_Sierra", "reminder Serice starting");
			Flow_db = new Flow_Status_db(this);
			Flow_db.open();
			// A "1" row is added before the read, so the cursor has at least one row; the loop
			// copies every Status into Status_2, but Status_Val always ends as the first row's
			// value.
			Flow_db.insert("1");
			Cursor c2 = Flow_db.selectAll();
			int ll = c2.getCount();
			Status_2 = new String[ll];
			int a = 0;
			while (c2.moveToNext()) {
				Status_2[a] = c2.getString(c2.getColumnIndex("Status"));
				Status_Val = Status_2[0];
				a++;
			}
			c2.close();
			Flow_db.close();
			SharedPreferences sp = getSharedPreferences(
					CommonUtilities.USER_FLOW_SP, 0);
			Editor e10 = sp.edit();
			// Clears the three flow markers in the user flow preferences before a new flow begins.
			e10.putInt("flow", 0);
			e10.putInt("reminder_flow", 0);
			e10.putInt("start_flow", 0);
			e10.commit();
			start_check_service();
			try {
				// Both alarm utilities are cancelled here, and startReminder later restarts only
				// Alam_util on the reminder path; a failure is logged and the flow continues.
				Alam_util.cancelAlarm(FinalMainActivity.this);
				Regular_Alam_util.cancelAlarm(FinalMainActivity.this);
			} catch (Exception e) {
				Log.e(TAG, "exception while closing alam in final main act... ");
			}
			checkWiFi();
		}
	}

	private void checkWiFi() {
		try {
			SharedPreferences wifipref = getSharedPreferences(
					CommonUtilities.WiFi_SP, 0);
			// The Android secure id is what gets stored as imei_no.
			imeilNo = Secure.getString(getContentResolver(),
					Secure.ANDROID_ID);
			Editor editor_wifi = wifipref.edit();
			editor_wifi.putString("imei_no", imeilNo);
			serialNo = "0000000000000";
			editor_wifi.putString("wifi", serialNo);
			editor_wifi.commit();
			// After trimming, a stored wifi value longer than four characters is saved again with
			// its colons removed.
			if (serialNo != null && serialNo.trim().length() > 4) {
				serialNo = serialNo.replace(":", "");
				editor_wifi.putString("wifi", serialNo);
				editor_wifi.commit();
			}

		} catch (Exception e) {
			Log.e(TAG, "checkWiFi wifi/imei number issue");
			
		}
		// Runs even if storing the ids failed, so the flow always goes on to checkConfig.
		checkConfig();

	}

	// Static helper that dismisses the notification with the given id through the system
	// NotificationManager.
	public static void CancelNotification(Context context, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		mNotificationManager.cancel(notifyId);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "DROID KEYCODE_BACK clicked on final main page:"
					);

		}
		return super.onKeyDown(keyCode, event);
	}

	// The body is empty, so the back key does nothing on this screen; onKeyDown only logs the key
	// before passing it on.
	@Override
	public void onBackPressed() {
	}

	private void checkConfig() {
		// A few lines down, this constant is replaced by the saved post URL.
		PostUrl = CommonUtilities.SERVER_URL;
		SharedPreferences wifipref = getSharedPreferences(
				CommonUtilities.WiFi_SP, 0);
		serialNo = wifipref.getString("wifi", "-1");
		imeilNo = wifipref.getString("imei_no", "");

		SharedPreferences preferences_IP_URL = getSharedPreferences(
				CommonUtilities.SERVER_URL_SP, 0);
		String IP = preferences_IP_URL.getString("Server_url", "-1");
		String port = preferences_IP_URL.getString("Server_port", "-1");
		posturl = preferences_IP_URL.getString("Server_post_url", "-1");

		// Reads back what checkWiFi stored and hands the ids and server settings to Constants
		// before any network call.
		Constants.setIMEI_No(imeilNo);
		Constants.setParams(IP, port, posturl, serialNo);
		PostUrl = posturl;
		Log.i(TAG, "Loading apk details...");
		SharedPreferences user = getSharedPreferences(CommonUtilities.USER_SP,
				0);
		// Both fall back to "-1" when no user has been stored, and AuthCheck sends them unchanged.
		token = user.getString("Token_ID", "-1");
		patient_Id = user.getString("patient_id", "-1");

		loadApkDetails();

	}

	public void loadApkDetails() {

		SharedPreferences clusProfile = getSharedPreferences(
				CommonUtilities.CLUSTER_SP, 0);
		ApkType = clusProfile.getString("clustorNo", "-1");
		// Either case relaunches this activity without history or animation, and this instance
		// still goes on to the flow choice below.
		if (appstatus == 1) {
			Intent intent = new Intent(getApplicationContext(),
					FinalMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (!title_apk.equals(ApkType)) {
			Intent intent = new Intent(getApplicationContext(),
					FinalMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		// Reminder launches are checked with the server first; any other launch goes straight to
		// homeClick.
		if (reminder_flow) {
			new AuthCheck().execute();
		} else {
			reminder_flow = false;
			homeClick();
		}

	}

	public void startReminder() {
		Log.e(TAG, "#In startReminder");
		SharedPreferences preferences_w = getSharedPreferences(
				"REMINDER_PREF", 0);
		String s = preferences_w.getString("measure_time_skip", "-1");
		String s1 = preferences_w.getString("sectiondate", "-1");
		// Copies the skip and section-date values from REMINDER_PREF into the sectiondate
		// preferences, using "-1" when they are absent.
		Editor editor22 = getSharedPreferences("sectiondate", 0).edit();
		editor22.putString("measure_time_skip", s);
		editor22.putString("sectiondate", s1);
		editor22.commit();

		Log.e(TAG, "1000001 reminder_flow   AlarmService start");
		// Resets the regular alarm counter and marks the alarm utility as started before starting
		// it.
		appstate.setRegular_alarm_count(0);
		Log.e("startAlarm", "appstate->>" + appstate.getRegular_alarm_count());
		appstate.isAlarmUtilStart = true;
		Alam_util.startAlarm(this);

		// Flow_db is created only on onResume's normal path, the only path that leads here; its
		// rows are replaced by a single "0" status.
		Flow_db.open();
		Flow_db.deleteAll();
		Flow_db.insert("0");
		Flow_db.close();
	}

	// Runs on a background thread and returns the server's response text, or an empty string when
	// the connection, the length check or the parsing fails.
	private class AuthCheck extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			Log.i("onPreExecute", "onPreExecute MainActivity");
			try {
				progressDialog = new ProgressDialog(FinalMainActivity.this,
						R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources()
						.getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				// Because the user cannot dismiss it, the dialog stays up until onPostExecute.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}

		}

		protected void onPostExecute(String result) {
			try {
				progressDialog.dismiss();
				Log.e(TAG, "onPostExecute=>" + result);
				// Only the exact text Invalid AuthenticationID leads back to authentication and
				// ends this screen; any other result, including an empty one, starts the reminder.
				if (result.equals("Invalid AuthenticationID")) {
					Intent i = new Intent(getApplicationContext(),
							AuthenticationActivity.class);
					startActivity(i);
					finish();
				} else {

					startReminder();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";

			try {

				Log.i(TAG, "Checking device registration MAC-" + serialNo
						+ " IMEI-" + imeilNo);
				String url = posturl + "/droid_website/"
						+ "mob_authentication_checking.ashx";

				// The request sends two fields, authentication_token and patient_id, paired by
				// position with the values array.
				String[] tag = { "authentication_token", "patient_id" };
				String[] value = { token, patient_Id };
				HttpResponse response = Util.connect(url, tag, value);
				if (response == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}

				String responseXml = Util
						.readStream(response.getEntity().getContent());
				// Bare ampersands would make the XML parse fail, so every "&" becomes "and",
				// including those already written as entities; "&amp;" turns into "andamp;".
				responseXml = responseXml.replaceAll("&", "and");
				// Line breaks are stripped in three passes, with CRLF first so no lone CR or LF is
				// left over from it.
				responseXml = responseXml.replaceAll("\r\n", "");
				responseXml = responseXml.replaceAll("\n", "");
				responseXml = responseXml.replaceAll("\r", "");
				StringBuffer responseBuffer = new StringBuffer(responseXml);

				// Responses shorter than ten characters are treated as empty and are not parsed.
				if (responseBuffer.toString().length() < 10) {
					Log.i(TAG, "Authentication Response null");
					return "";
				}

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					// DOCTYPE declarations are refused and entity references are not expanded; a
					// parser without the feature skips that setting and parses anyway.
					dbf.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
				} catch (Exception e) {
					// feature not supported by this parser
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(responseBuffer
						.toString()));
				org.w3c.dom.Document doc = db.parse(is);
				NodeList nodeList = doc.getElementsByTagName("zaldatix");

				// If there are several "zaldatix" elements, only the last one's "response" value is
				// kept.
				for (int i = 0; i < nodeList.getLength(); i++) {

					result = Util.getTagValue(nodeList, i, "response");

				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Error Reminder downloading and saving  " + e);

			}

			return result;
		}

	}

	public class BackgroundThread extends Thread {

		/**
		 * Marked volatile so a value written by setRunning on another thread is seen by the run
		 * loop.
		 */
		volatile boolean running = false;
		int cnt;

		void setRunning(boolean b) {

			running = b;
			// run checks cnt before decrementing it, so 5 gives six sleeps of 400 ms, about 2.4
			// seconds, before the loop ends.
			cnt = 5;
		}

		@Override
		public void run() {

			while (running) {
				try {
					sleep(400);
					if ((cnt--) == 0) {
						running = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Posts to the handler, which runs on the thread that created it and then calls
			// checkWiFi.
			handler.sendMessage(handler.obtainMessage());

		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			boolean retry = true;
			// Waits for the thread to finish, retrying the join if interrupted, before running the
			// id and config steps again.
			while (retry) {
				try {
					backgroundThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			checkWiFi();
		}
	};

	@Override
	public void onStop() {
		// flag_login becomes 1 whenever the screen stops.
		flag_login = 1;
		Log.i(TAG, "onStop on finalmain activity");
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "onRestart starting page");
		// Returning to this screen replaces it with a fresh instance, so the whole onResume flow
		// reruns from an intent without a Flow extra.
		Intent intent1 = new Intent(getApplicationContext(),
				FinalMainActivity.class);
		startActivity(intent1);
		finish();
	}

	// Checks whether CheckService is already running
	private boolean is_cCheckService_Running() {
		// Matches running services by full class name; on newer Android versions
		// getRunningServices lists only the caller's own services, which still include
		// CheckService.
		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if ("com.zaldatix.telehealth.service.CheckService"
					.equals(info.service.getClassName()) == true) {
				return true;
			}
		}

		return false;
	}

	private void start_check_service() {
		try {
			// CheckService is started only when it is not already listed as running; any exception
			// is logged and the flow goes on.
			if (is_cCheckService_Running() == false) {
				Log.e(TAG, " starting  CheckService ");
				Intent Intent = new Intent();
				Intent.setClass(FinalMainActivity.this, CheckService.class);
				startService(Intent);
			} else {
				Log.e(TAG, " Already   CheckService started ");
			}
		} catch (Exception e) {
			Log.e(TAG, "exception while starting or closing CheckService... ");
		}
	}
}
