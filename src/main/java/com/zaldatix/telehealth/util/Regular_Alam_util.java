package com.zaldatix.telehealth.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaldatix.telehealth.Regular_AlarmReceiver;

/**
 * The regular alarm of a reminder session, a sibling of Alam_util with its own PendingIntent
 * (request code 10002, Regular_AlarmReceiver). It fires every 300 s: from API 19 as one exact
 * alarm that Regular_AlarmReceiver re-arms, before that as a repeating alarm whose immediate
 * first broadcast the receiver skips.
 */
public class Regular_Alam_util {

	private static final int ALARM_ID = 10002;
	private static final long INTERVAL = 300000;

	private static PendingIntent pendingIntent(Context context) {
		Intent alarmIntent = new Intent(context, Regular_AlarmReceiver.class);
		return PendingIntent.getBroadcast(context, ALARM_ID, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void startAlarm(Context context) {
		Log.i("Regular_Alam_util", "startAlarm");
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, pendingIntent(context));
		} else {
			manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL, pendingIntent(context));
		}
	}

	public static void cancelAlarm(Context context) {
		Log.i("Regular_Alam_util", "cancelAlarm");
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent(context));
	}
}
