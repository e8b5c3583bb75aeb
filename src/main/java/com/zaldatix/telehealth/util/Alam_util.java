/*
 * Schedules and cancels a broadcast to AlarmReceiver through AlarmManager, keeping the manager and
 * PendingIntent in static fields that both methods share. From API 19, startAlarm sets a one-shot
 * exact alarm: 1 second ahead when the application's regular alarm count is zero, 300 seconds
 * ahead otherwise. Older versions get an alarm that repeats every 300000 ms from now. cancelAlarm
 * cancels that same PendingIntent.
 */
package com.zaldatix.telehealth.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zaldatix.telehealth.AlarmReceiver;
import com.zaldatix.telehealth.GlobalClass;

import java.util.Calendar;

public class Alam_util {
	
	private static AlarmManager manager;
	private static PendingIntent pendingIntent;
	/**
	 * Request code shared by both methods; cancelAlarm only matches the scheduled alarm because it
	 * builds its PendingIntent with this same code and target.
	 */
	private static int mAlarmId = 10001;

	public static GlobalClass appstate; 

	@SuppressLint("NewApi")
	public static void startAlarm(Context context) {
		Log.e("startAlarm", "=========startAlarm=============>>>>");
		
		appstate = (GlobalClass) context.getApplicationContext(); 
		Log.e("startAlarm", "appstate->"+appstate.getRegular_alarm_count());
		//intent to AlarmReceiver class
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(context, mAlarmId, 
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		Calendar calendar2 = Calendar.getInstance();
		calendar2.add(Calendar.SECOND, 300);
		
		Calendar calendar_gcm = Calendar.getInstance();
		calendar_gcm.add(Calendar.SECOND, 1);
		
		if(android.os.Build.VERSION.SDK_INT >= 19) {
			if(appstate.getRegular_alarm_count() ==0)
			{
				Log.e("startAlarm", "=SDK_INT> 19");
				
				// Type 0 is RTC_WAKEUP, so the trigger time is wall-clock milliseconds.
				manager.setExact(0, calendar_gcm.getTime().getTime(),pendingIntent);
			}
			else
			{
				manager.setExact(0,calendar2.getTime().getTime(),pendingIntent);
				
			}
		}
		else {
			Log.e("startAlarm", "111111111111111");
			// 300000 ms is the same 5 minutes as the 300-second delay above.
			manager.setRepeating(0, calendar.getTimeInMillis(), 300000, pendingIntent);
		}

	}

	public static void cancelAlarm(Context context) {
		Log.i("cancelAlarm", "cancelAlarm ---");
		// The manager is null when startAlarm has not run in this process, so an equal
		// PendingIntent is rebuilt to cancel an alarm set earlier.
		if (manager != null) {
			manager.cancel(pendingIntent);
			Log.i("cancelAlarm", "cancelAlarm finish ---");
		} else {
			manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(context, mAlarmId, 
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			manager.cancel(pendingIntent);
		}

	}
}
