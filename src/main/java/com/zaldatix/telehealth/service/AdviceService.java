/*
 * Background service that, on each start, loads the patient id through Login_db, checks shared
 * preferences for a saved server URL and schedules updateTask on a Timer to repeat every minute.
 * Binding is not supported, since onBind returns null.
 */
package com.zaldatix.telehealth.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zaldatix.telehealth.AuthenticationActivity;
import com.zaldatix.telehealth.bean.ClassUser;
import com.zaldatix.telehealth.dal.AdviceMessage_db;
import com.zaldatix.telehealth.dal.Login_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AdviceService extends Service{
	

	/**
	 * Stays null until the first onStart; the null check there makes later starts reuse the
	 * running timer.
	 */
	private Timer timer=null;
	Login_db login_db1 = new Login_db(this);
	AdviceMessage_db dbcreate = new AdviceMessage_db(this);
	private String TAG="AdviceService Sierra";
	private String PatientIdDroid="0";
	private String serviceUrl;

	@Override
	public void onCreate()
	{
		
		
		Log.i(TAG, "ADvice creating");
		super.onCreate();
	}
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "ADvice onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Adicce destroying");
		this.stopSelf();
		timer.cancel();
		timer = null;
	}
	/**
	 * Returns true and reloads the patient id only when Server_post_url holds a saved value; "-1"
	 * is the default for an absent key.
	 */
	private Boolean setUrl()
	{
		Boolean serviceChanged=false;
		SharedPreferences sp=getSharedPreferences(CommonUtilities.SERVER_URL_SP,Context.MODE_PRIVATE);
		SharedPreferences sp1=getSharedPreferences(CommonUtilities.WiFi_SP, Context.MODE_PRIVATE);
		 serviceUrl=sp.getString("Server_post_url", "-1");
		 
			if(!serviceUrl.equals("-1"))
			{
				serviceChanged=true;
				
			ClassUser user_data=new ClassUser();
			user_data=login_db1.SelectNickName();
			PatientIdDroid=user_data.getPatientId();
			}

		 
		 return serviceChanged;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		
		
			super.onStart(intent, startId);
			
			ClassUser user_data=new ClassUser();
			Login_db login_db1 =new Login_db(this);
			user_data=login_db1.SelectNickName();
			PatientIdDroid=user_data.getPatientId();
			
			setUrl();
			if(timer==null)
			{
			timer=new Timer();
			// First run after 60 ms, then every 60,000 ms. A TimerTask can be scheduled only once,
			// so the timer==null guard keeps a second start from scheduling updateTask again and
			// throwing IllegalStateException.
			timer.schedule(updateTask, 60L, 60*1000L);
			}
			
	}
	public void logoutClick(){
		// Launching the login Activity
		Intent homeScreen = new Intent(getApplicationContext(), AuthenticationActivity.class);
		// The flag is required because a Service context has no activity task to start the login
		// screen in.
		homeScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeScreen);

	}
	private TimerTask updateTask=new TimerTask()
	{
		@Override
		public void run() 
		{
		}
	};
}
