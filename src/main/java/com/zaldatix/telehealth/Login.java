/*
 * Startup screen that reads the stored server URL, Wi-Fi serial and IMEI, and arms or cancels the
 * regular alarm through call_alams. It then forwards straight to another screen and finishes
 * itself in either branch. It opens PopActivity if any advice message is waiting for display, and
 * Welcome_Activity otherwise.
 */
package com.zaldatix.telehealth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;

import com.zaldatix.telehealth.dal.AdviceMessage_db;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Regular_Alam_util;
import com.zaldatix.telehealth.util.Util;

public class Login extends Titlewindow {
	AdviceMessage_db dbcreate = new AdviceMessage_db(this);
	MeasureType_db db_measureType = new MeasureType_db(this);
	private GlobalClass appClass;
	private ProgressDialog progressDialog;
	private String TAG="Login";
	private String serviceUrl = "";
	private String serialNo = "";
	private String imeilNo = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appClass=(GlobalClass)getApplicationContext();
		setContentView(R.layout.activity_final_main);
		Log.e("Home", "ONCREATE");

		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

		SharedPreferences srverPost= getSharedPreferences(CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
		// Missing preference keys fall back to "-1" for the URL and serial and to an empty string
		// for the IMEI.
		serviceUrl = srverPost.getString("Server_post_url", "-1");
		SharedPreferences Serials= getSharedPreferences(CommonUtilities.WiFi_SP, Context.MODE_PRIVATE);
		serialNo = Serials.getString("wifi", "-1");
		imeilNo = Serials.getString("imei_no", "");

		// Alarms are handled before the advice check, so they are set whichever screen comes next.
		call_alams();
		Cursor c = dbcreate.SelectAdviceMessageForDisplay();
		c.moveToFirst();
		// The count is read before the cursor is closed; a single row is enough to send the user
		// to PopActivity.
		int adviceCount = c.getCount();
		c.close();
		if (adviceCount > 0) {
			try {
				Log.i(TAG, "Redirection start");
				Intent registration = new Intent(this, PopActivity.class);
				registration.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(registration);
				finish();
			} catch (NullPointerException npr) {
				Log.i(TAG, "IllegalArgumentException");
			}
		} else {
				Intent intent=new Intent(Login.this,Welcome_Activity.class);
				startActivity(intent);
				finish();

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }


	/**
	 * Reads start_flow from the user-flow preferences. The default of 5 means a missing key is
	 * treated like any value other than 1, which only cancels the alarm.
	 */
	private void call_alams(){

		SharedPreferences flow = getSharedPreferences(CommonUtilities.USER_FLOW_SP,
				Context.MODE_PRIVATE);
		int start_flow_value=flow.getInt("start_flow", 5);
		if(start_flow_value==1){
			Log.i(TAG,  "starting Regular alam---");
			// The alarm is cancelled before being started again, and the triggered flag and start
			// count in GlobalClass are reset in between.
			Regular_Alam_util.cancelAlarm(getApplicationContext());
			appClass.setRegular_Alarm_Triggered(false);
			appClass.setStart_Alarm_Count(0);
			Regular_Alam_util.startAlarm(getApplicationContext());
			appClass.setRegular_Alarm_Triggered(true);
			SharedPreferences.Editor editor = flow.edit();
			// Writing 0 makes later launches take the cancel branch until start_flow is set back
			// to 1.
			editor.putInt("start_flow", 0);
			editor.commit();

			SharedPreferences sectiondateDb = getSharedPreferences("sectiondate", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor1= sectiondateDb.edit();
			// When the alarm is restarted, this stores the server time and the patient time-zone
			// time in the "sectiondate" preferences.
			editor1.putString("measure_time_skip", Util.get_server_time());
			editor1.putString("sectiondate", Util.get_patient_time_zone_time(this));
			editor1.commit();

		}else{
			Log.i(TAG,  "Cancel Regular alam---");
			Regular_Alam_util.cancelAlarm(getApplicationContext());

		}
		Log.i(TAG,  "Util.get_server_time()---------------"+Util.get_server_time());

		// Runs in both branches, setting the status of every measure type to 1.
		db_measureType.updateStatusforAll(1);

	}

}
