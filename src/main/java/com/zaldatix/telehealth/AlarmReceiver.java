package com.zaldatix.telehealth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zaldatix.telehealth.util.Alam_util;
import com.zaldatix.telehealth.util.CommonUtilities;

/**
 * Reminder alarm of Alam_util, armed by FinalMainActivity.startReminder. It opens the reminder
 * session through CallActivity and re-arms itself (300 s, since the count is then above 0) until
 * HFPMainActivity has opened and cleared isAlarmUtilStart.
 */
public class AlarmReceiver extends BroadcastReceiver {
	String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		GlobalClass appstate = (GlobalClass) context.getApplicationContext();
		if (!appstate.isAlarmUtilStart) {
			Log.i(TAG, "reminder session already open");
			return;
		}
		appstate.setRegular_alarm_count(appstate.getRegular_alarm_count() + 1);
		Alam_util.startAlarm(context);
		// start_flow 1 makes Login start the regular alarm and stamp the section date.
		SharedPreferences.Editor editor = context.getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).edit();
		editor.putInt("start_flow", 1);
		editor.commit();
		Intent callIntent = new Intent(context, CallActivity.class);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}
}
