/*
 * Runs the home screen. On creation it shows the biometrics, My Data and vacation entries
 * according to flags stored in shared preferences, resets stored flow and retake state, and
 * cancels scheduled alarms. Choosing My Data checks connectivity and starts
 * DownloadMyDataSensorTask. That task posts the token and patient id, parses the XML reply and
 * rewrites the local sensor table. Its returned status decides the outcome: an authentication
 * error logs out, "Success" with stored rows opens MyDataActivity, and anything else shows a
 * no-vitals toast. The back key is ignored.
 */
package com.zaldatix.telehealth;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.bean.ClassSensor;
import com.zaldatix.telehealth.dal.MydataSensor_db;
import com.zaldatix.telehealth.util.Alam_util;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Regular_Alam_util;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewHomeActivity extends Titlewindow implements View.OnClickListener {

	private LinearLayout layoutBioMetrics, layoutMyData, layoutVacation;
	private String TAG = "NewHomeActivity";
	/**
	 * Built at field initialisation with this activity as its context, so it is shared by onCreate
	 * and the background task.
	 */
	private MydataSensor_db myDataSensor_db = new MydataSensor_db(this);
	private String serviceUrl;
	private GlobalClass globalClass;
	private TextView txt_homeParent;
	private View viewBiometrics, viewMydata, viewVacation;
	private Button btn_start_session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_home);
		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));
		globalClass = (GlobalClass) getApplicationContext();
		globalClass.isEllipsisEnable = true;
		appClass.isSupportEnable = true;
		layoutBioMetrics = (LinearLayout) findViewById(R.id.layout_biometrics);
		layoutMyData = (LinearLayout) findViewById(R.id.layout_myData);
		layoutVacation = (LinearLayout) findViewById(R.id.layout_vacation);

		layoutBioMetrics.setOnClickListener(this);
		layoutMyData.setOnClickListener(this);
		layoutVacation.setOnClickListener(this);

		viewBiometrics = (View) findViewById(R.id.view_biometrics);
		viewMydata = (View) findViewById(R.id.view_mydata);
		viewVacation = (View) findViewById(R.id.view_vacation);

		txt_homeParent = (TextView) findViewById(R.id.txt_homeParent);

		SharedPreferences clusterspf = getSharedPreferences(
				CommonUtilities.CLUSTER_SP, MODE_PRIVATE);
		SharedPreferences userspf = getSharedPreferences(
				CommonUtilities.USER_SP, MODE_PRIVATE);
		
		// Each menu entry and its divider view are visible only when the flag equals 1 (or
		// chart_status is "1"); the defaults 0 and "0" hide them.
		int vacation = clusterspf.getInt("vacationButton", 0);
		int homeScreen = clusterspf.getInt("homeButton", 0);
		String chartStatus = userspf.getString("chart_status", "0");
		if (vacation == 1) {
			layoutVacation.setVisibility(View.VISIBLE);
			viewVacation.setVisibility(View.VISIBLE);

		} else {
			layoutVacation.setVisibility(View.GONE);
			viewVacation.setVisibility(View.GONE);
		}
		if (homeScreen == 1) {
			layoutBioMetrics.setVisibility(View.VISIBLE);
			viewBiometrics.setVisibility(View.VISIBLE);

		} else {

			layoutBioMetrics.setVisibility(View.GONE);
			viewBiometrics.setVisibility(View.GONE);
		}

		if (chartStatus.equals("1")) {
			layoutMyData.setVisibility(View.VISIBLE);
			viewMydata.setVisibility(View.VISIBLE);

		} else {

			layoutMyData.setVisibility(View.GONE);
			viewMydata.setVisibility(View.GONE);
		}

		btn_start_session = (Button) findViewById(R.id.btn_start_session);

		btn_start_session.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				globalClass.appTracking("Home Page", "Click on Start button");
				startSession();

			}
		});

		// Each time the home screen is created, "flow" is set to 1 and "start_flow" to 0; commit
		// writes synchronously.
		SharedPreferences.Editor userFlowEdit = getSharedPreferences(
				CommonUtilities.USER_FLOW_SP, 0).edit();
		userFlowEdit.putInt("flow", 1);
		userFlowEdit.putInt("start_flow", 0);
		userFlowEdit.commit();

		// After deleteAll and insert, the flow table holds the single row "1".
		Flow_db.open();
		Flow_db.deleteAll();
		Flow_db.insert("1");
		Flow_db.close();

		SharedPreferences retakePref = getSharedPreferences(
				CommonUtilities.RETAKE_SP, 0);
		SharedPreferences.Editor editor = retakePref.edit();
		// Any pending retake state is cleared back to 0.
		editor.putInt("retake_status", 0);
		editor.commit();
		// Exceptions from cancelling either alarm are swallowed, so onCreate still finishes.
		try {
			Log.i(TAG, "canceling all the alams");
			Regular_Alam_util.cancelAlarm(this);
			Alam_util.cancelAlarm(this);

		} catch (Exception e) {
		}

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Runnable focusTask = new Runnable() {
			@Override
			public void run() {

				txt_homeParent.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		// The focus accessibility event is posted on the header view's queue and sent 500 ms after
		// resume.
		txt_homeParent.postDelayed(focusTask, 500L);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Biometrics finishes this screen, while vacation leaves it on the back stack.
		case R.id.layout_biometrics:
			startActivity(new Intent(getApplicationContext(), Home.class));
			finish();
			break;
		case R.id.layout_myData:
			myDataClick();
			break;
		case R.id.layout_vacation:
			startActivity(new Intent(getApplicationContext(),
					VacationActivity.class));
			break;

		default:
			break;
		}

	}

	/**
	 * Empty body, so pressing back on the home screen does nothing.
	 */
	@Override
	public void onBackPressed() {

	}

	public void myDataClick() {
		appClass.appTracking("Application Menu", "Click on My Data button");
		DownloadMydataSensor();

	}

	private void DownloadMydataSensor() {
		// Offline, only a toast is shown and no request is made.
		if (appClass.isConnectingToInternet(this)) {
			clickedhome = 1;
			SharedPreferences serviceUrlPref = getSharedPreferences(
					CommonUtilities.SERVER_URL_SP, 0);
			// If no server URL is stored, "-1" is used and the request is still attempted.
			serviceUrl = serviceUrlPref.getString("Server_post_url", "-1");

			// doInBackground builds its URL from the serviceUrl field, so the field must be set
			// before execute.
			new DownloadMyDataSensorTask().execute(serviceUrl
					+ "/droid_website/mob_sensor_details_mydata.ashx");

		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.internetFailed),
					Toast.LENGTH_SHORT).show();
		}

	}
	private class DownloadMyDataSensorTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDialog = null;

		@Override
		protected void onPreExecute() {

			Log.i("onPreExecute", "onPreExecute MainActivity");
			try {
				// Dialog creation is guarded, so a failure only logs and the download still runs;
				// once shown, the dialog cannot be cancelled.
				mProgressDialog = new ProgressDialog(NewHomeActivity.this,
						R.style.MyTheme);
				mProgressDialog.setIndeterminateDrawable(getResources()
						.getDrawable(R.drawable.cutomdialog));
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);

			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");

			}

		}

		@Override
		protected void onPostExecute(String result) {
			// execution of result of Long time consuming operation

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			// The authentication status is matched case-insensitively, while "Success" must match
			// exactly.
			if (result.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences errormsg = getSharedPreferences(
						"ERROR_MSG", MODE_PRIVATE);
				// The message comes from the ERROR_MSG preferences, or "-1" when it is missing.
				String temps = errormsg.getString(
						"msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), temps,
						Toast.LENGTH_LONG).show();
				logoutClick();

			} else if (result.equals("Success")) {
				// A "Success" status is not enough on its own; the activity opens only if the
				// sensor table has rows.
				Cursor cur = myDataSensor_db.SelectMydataSensors();

				if (cur.getCount() > 0) {

					Intent i = new Intent(getApplicationContext(),
							MyDataActivity.class);
					startActivity(i);

				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.noVitals),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.noVitals),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected String doInBackground(String... params) {

			// temp stays "" unless mob_response or an inserted sensor sets it; for example, a
			// reply with mob_response "OK" and no sensor nodes returns "OK", which leads to the
			// no-vitals toast.
			String temp = "";
			try {
				SharedPreferences userspf = getSharedPreferences(
						CommonUtilities.USER_SP, MODE_PRIVATE);
				String tokenId = userspf.getString("Token_ID", "-1");
				String patientId = userspf.getString("patient_id", "-1");

				/* for sensor details */
				String getMetricsSrequestUrl = serviceUrl
						+ "/droid_website/mob_sensor_details_mydata.ashx";

				String param1 = "authentication_token";
				String value1 = tokenId;

				String param2 = "patient_id";
				String value2 = patientId;

				String[] params_name = { param1, param2 };
				String[] params_value = { value1, value2 };

				HttpResponse result = Util.connect(getMetricsSrequestUrl,
						params_name, params_value);
				// A null response returns "", which ends in the no-vitals toast.
				if (result == null) {
					return "";
				} else {
					// ////// Response ////////////////
					String responce_detail_res = Util.readStream(result
							.getEntity().getContent());

					if (responce_detail_res.trim().length() == 0) {
						return "";
					}

					// Every '&' is removed because a bare ampersand is not well-formed XML and
					// would make parse throw.
					responce_detail_res = responce_detail_res.replace("&", "");

					DocumentBuilder db;
					String errorResponse = "";
					db = DocumentBuilderFactory.newInstance()
							.newDocumentBuilder();

					InputSource is_gt = new InputSource();
					is_gt.setCharacterStream(new StringReader(
							responce_detail_res.toString()));
					Document doc = db.parse(is_gt);
					NodeList nodes_fails = doc
							.getElementsByTagName("patient_sensor_details");

					// If several patient_sensor_details nodes exist, the last one's mob_response
					// wins.
					for (int i = 0; i < nodes_fails.getLength(); i++) {

						errorResponse = Util.getTagValue(nodes_fails, i,
								"mob_response");

					}
					temp = errorResponse;
					if (errorResponse.equals("AuthenticationError")) {
						return errorResponse;
					}
					NodeList nodes_get_metrics = doc
							.getElementsByTagName("sensor");
					// store the sensors in the local database
					myDataSensor_db.delete();
					// One ClassSensor is reused for every row, and its values are copied into
					// fresh ContentValues on each pass.
					ClassSensor c_sensor = new ClassSensor();
					for (int j = 0; j < nodes_get_metrics.getLength(); j++) {

						// A non-numeric sensor_id throws NumberFormatException and is caught
						// below; rows inserted before it remain, and temp may already be
						// "Success".
						c_sensor.setSensorId(Integer.parseInt(Util
								.getTagValue(nodes_get_metrics, j, "sensor_id")));
						c_sensor.setSensorName(Util.getTagValue(
								nodes_get_metrics, j, "vital_name"));

						ContentValues cv = new ContentValues();

						cv.put("Sensor_id", c_sensor.getSensorId());
						cv.put("Vital_name", c_sensor.getSensorName());

						myDataSensor_db.insertMydataSensor(cv);

						temp = "Success";
					}

					myDataSensor_db.close();

				}
			} catch (Exception ep) {
				// On any exception the stack trace is printed and temp is returned as it stood.
				ep.printStackTrace();
			}
			return temp;

		}

	}

}
