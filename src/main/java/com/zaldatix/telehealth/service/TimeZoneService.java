/*
 * Every two minutes, if a server URL has been stored, this service asks the server for its current
 * time in a background task. It saves the reply text under "timezone" in the "TimePrefSc"
 * preferences. The timer thread refreshes the URL and patient id through setUrl before each
 * request, and the request reads serviceUrl. A reply shorter than five characters is replaced by
 * the device's own formatted time.
 */
package com.zaldatix.telehealth.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zaldatix.telehealth.bean.ClassUser;
import com.zaldatix.telehealth.dal.Login_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TimeZoneService extends Service {
	Login_db login_db1 = new Login_db(this);
	public static final String PREFS_NAME = "TimePrefSc";

	private Timer timer;
	private String TAG = "TimeZoneService Sierra";
	public String PatientIdDroid = "0";
	public String serviceUrl = "";
	public String serverTime = "";

	private TimerTask BTdateTask = new TimerTask() {

		@Override
		public void run() {

			// Nothing is requested until setup has stored a URL other than the "-1" default.
			if (setUrl()) {// checking server url is setted or not

				UpdateTimeServer();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}

		}
	};

	public void onCreate() {
		super.onCreate();
	}

	public IBinder onBind(Intent intent) {
		Log.i(TAG, "TimeZoneService onBind");
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Timer service destroying");
		stopSelf();
		timer.cancel();
		timer = null;
	}

	public void onStart(Intent intent, int startId) {
		if (timer == null) {
			// Creating the timer only when none exists keeps repeated starts from scheduling extra
			// ticks. The period is 60000 * 2 = 120000 ms with no initial delay.
			timer = new Timer();

			// every 2 mins
			timer.schedule(BTdateTask, 0, 60000 * 2);
		}
		super.onStart(intent, startId);
	}

	public void UpdateTimeServer() {
		Log.e(TAG, " UpdateTimeServer started ");
		new UpdateTime().execute(serviceUrl + "/droid_website/mob_handler.ashx");
	}

	private class UpdateTime extends AsyncTask<String, Void, String> {
		@SuppressLint("SimpleDateFormat") @Override protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			InputStream is = null;
			try {
				HttpPost httppost = null;
				// The endpoint comes from the serviceUrl field, not from params.
				httppost = new HttpPost(serviceUrl + "/droid_website/mob_Server_time.ashx");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// The form entity is empty, so the POST carries no parameters.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				serverTime = sb.toString();
				serverTime = serverTime.replace("\n", "");
				// An empty or near-empty reply, such as "" or "ok", falls back to local time in
				// Locale.US. Five characters is the cutoff.
				if (serverTime.trim().length() < 5) {
					Log.e(TAG, " Server time is null set the default ");
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa", Locale.US);
					serverTime = sdf.format(new Date());
				}
				// Any exception before this line skips the save, so the last stored time is kept.
				setprefferenceForTimezone(serverTime);
			} catch (Exception ex) {

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
				// A new client is built on every run, so its connection manager is shut down here,
				// on success and on failure.
				httpclient.getConnectionManager().shutdown();
			}
			return "";
		}

	}

	// storing the server time in sharedPrefference
	public void setprefferenceForTimezone(String timeZone) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("timezone", timeZone);
		editor.commit();
	}

	// checking server url is set or not
	private Boolean setUrl() {
		// Returns true only when a server URL is stored. It also refreshes serviceUrl and
		// PatientIdDroid as side effects.
		boolean seturl = false;
		SharedPreferences settings = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
		serviceUrl = settings.getString("Server_post_url", "-1");
		if (!serviceUrl.equals("-1")) {
			seturl = true;
			ClassUser user = new ClassUser();
			user = login_db1.SelectNickName();
			PatientIdDroid = user.getPatientId();
		}
		return seturl;
	}
}
