/*
 * Counts alarm broadcasts in the application object and reopens the app's foreground screen on
 * most of them until the seventh count. On the seventh it cancels the alarm, resets the count and
 * opens the reminder landing screen. On KitKat and later the first count is bumped to 2 and each
 * handled broadcast reschedules the alarm. That gives counts 2–6 reopening the screen and the
 * sixth broadcast cancelling it. Before KitKat, count 1 is skipped and the seventh broadcast
 * cancels. createIntent reads the top activity of the running task and acts only when its class
 * name contains the app's package.
 */
package com.zaldatix.telehealth;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import android.util.Log;
import com.zaldatix.telehealth.util.Regular_Alam_util;

import java.util.List;

public class Regular_AlarmReceiver extends BroadcastReceiver {
	String TAG="Regular_AlarmReceiver";
	private GlobalClass appstate;
	@Override
	public void onReceive(Context context, Intent intent) {
		appstate= (GlobalClass) context.getApplicationContext();
		// The count lives in the application object, so it persists across broadcasts only while
		// the process lives.
		appstate.setStart_Alarm_Count((appstate.getStart_Alarm_Count())+1);
		Log.e(TAG,"Count===========================>"+appstate.getStart_Alarm_Count());
		if ((appstate.getStart_Alarm_Count()==7)) {
			Regular_Alam_util.cancelAlarm(context);
			appstate.setRegular_Alarm_Triggered(false);
			appstate.setStart_Alarm_Count(0);
			Log.d(TAG,"CancelAlarm");
			Intent dialogIntent = new Intent(context,Reminder_Landing_Activity.class);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialogIntent);
		}else if((appstate.getStart_Alarm_Count())<7) {
			// On KitKat and later, jumping from 1 to 2 makes the first broadcast act at once and
			// brings the cancel one broadcast earlier.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if(appstate.getStart_Alarm_Count()==1){
					appstate.setStart_Alarm_Count(2);
				}
				createIntent(context);
			}else{
				if (appstate.getStart_Alarm_Count()>1)
				createIntent(context);
			}
		}
	}

	private void createIntent(Context context) {
		// Rescheduling happens before the top-activity check, so the next alarm is set even when
		// the app is not in front.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Regular_Alam_util.startAlarm(context);
		}
			Class open_activity = null;
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (taskInfo == null || taskInfo.isEmpty()) {
				Log.e("Alarm_Receiver", "**********Zaldatix Is Closed**********");
				return;
			}

			String runningActivity = taskInfo.get(0).topActivity
					.getClassName();
			System.out.println("CLASSS RECEIVIED===========>>> "
					+ runningActivity);
			
			if (runningActivity.contains("com.zaldatix.telehealth")) {

				if (runningActivity != null) {
					try {
						open_activity = Class.forName(runningActivity);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				SharedPreferences edit_reminderPref = context.getSharedPreferences(
						"REMINDER_PREF", 0);
				SharedPreferences.Editor editor_reminderPref = edit_reminderPref.edit();
				// LOAD_STATUS is set to 1 before the screen is relaunched.
				editor_reminderPref.putInt("LOAD_STATUS", 1);
				editor_reminderPref.commit();
				
				// The question edit and question view screens are not relaunched.
				if((runningActivity.equals("com.zaldatix.telehealth.QuestionAnswerEditActivity") || runningActivity.equals("com.zaldatix.telehealth.QuestionView"))){
					Log.e("Alarm_Receiver", "**********No need to call the question edit/Question view activity**********");
				}else{
					Intent activity = new Intent(context, open_activity);
					// The bundle saved in the application object, if any, is replayed as extras on
					// the relaunched screen.
					if(appstate.getBundle()!=null){
						activity.putExtras(appstate.getBundle());
					}
					activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(activity);
				}
			} else {
				Log.e("Alarm_Receiver", "**********Zaldatix Is Closed**********");
			}
	}
}
