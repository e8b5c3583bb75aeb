package com.zaldatix.telehealth.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zaldatix.telehealth.GlobalClass;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.UploadVitalReadingsTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Started after login and at each session start unless already running. Every 5 minutes, while
 * the network is up, it sends what is still stored locally (vacation change, readings and skip
 * placeholders, interview answers and skipped interviews) with UploadVitalReadingsTask.
 */
public class CheckService extends Service {

	private String TAG = "CheckService";
	private Timer timer;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "CheckService created");
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				GlobalClass appClass = (GlobalClass) getApplicationContext();
				if (appClass.isConnectingToInternet(CheckService.this)) {
					String serviceUrl = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0)
							.getString("Server_post_url", "-1");
					new UploadVitalReadingsTask(CheckService.this, serviceUrl).execute();
				}
			}
		}, 0, 5 * 60 * 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * UploadVitalReadingsTask logs out through its context on an authentication error; a service
	 * has no task, so the activity gets one.
	 */
	@Override
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}
