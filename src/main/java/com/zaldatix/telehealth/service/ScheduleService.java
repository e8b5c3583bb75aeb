/*
 * Keeps a local copy of the patient's daily schedule and checks it on a repeating timer. On start
 * it reads the server URL and, if one is stored, the patient id from the login table, then starts
 * a single five-minute timer. The first tick and every twelfth after it download today's schedule
 * in the background and replace the local table. Every other tick looks up local rows for the
 * current hour. A download answered with "AuthenticationError" opens the login screen, and every
 * finished download also runs the hourly check.
 */
package com.zaldatix.telehealth.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.zaldatix.telehealth.AuthenticationActivity;
import com.zaldatix.telehealth.MainActivity;
import com.zaldatix.telehealth.R;
import com.zaldatix.telehealth.bean.ClassSchedule;
import com.zaldatix.telehealth.bean.ClassUser;
import com.zaldatix.telehealth.dal.Login_db;
import com.zaldatix.telehealth.dal.Schedule_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class ScheduleService extends Service {

	Schedule_db dbSchedule = new Schedule_db(this);
	Login_db login_db1 = new Login_db(this);

	private Timer timer;
	public static final String PREFS_NAME = "DroidPrefSc";
	String PostUrl = "";
	private String TAG = "ScheduleService Sierra";
	/**
	 * Starts at 12 so the very first tick downloads. After that it counts 1 to 11 over eleven
	 * check ticks, so one cycle is 12 ticks, one download per hour at the five-minute period.
	 */
	private int i = 12;
	private TimerTask updateTask = new TimerTask() {

		@Override
		public void run() {
			// called every 5 mins; the schedule is downloaded every 12th run
			Log.i(TAG, "i=" + i + " download");
			if (i == 12) {
				downloadSchedule();
				i = 1;
			} else {
				Log.i(TAG, "check_schedule for this time");
				// check in table for this time
				check_schedule();
				i++;
			}
		}
	};
	private String PatientIdDroid = "0";

	@Override
	public void onCreate() {
		Log.i(TAG, "ScheduleService creating");
		super.onCreate();
	}

	public IBinder onBind(Intent intent) {
		Log.i(TAG, "ScheduleService onBind");
		return null;
	}

	@SuppressLint("NewApi")
	@TargetApi(16) private void notification() {
		
		// Tapping the notification opens MainActivity, and FLAG_AUTO_CANCEL removes it once
		// tapped.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification notification = new Notification.Builder(this).setContentTitle("Schedule Notification:- Please check").setSmallIcon(R.drawable.ic_launcher).setContentIntent(pendingNotificationIntent).setSound(sound).build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 makes each new notification replace the one already shown.
		notificationManager.notify(0, notification);
	}

	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "ScheduleService destroying");
		stopSelf();
		timer.cancel();
		timer = null;
	}

	public void onStart(Intent intent, int startId) {
		SharedPreferences settings = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
		PostUrl = settings.getString("Server_post_url", "-1");
		// "-1" is the default returned when no server URL has been saved, so the patient id stays
		// "0" until setup has stored one. That "0" value blocks check_schedule.
		if (!PostUrl.equals("-1")) {
			ClassUser user = new ClassUser();
			user = login_db1.SelectNickName();
			PatientIdDroid = user.getPatientId();
		}
		// Only the first start creates the timer, so repeated start requests do not stack timers.
		// Each start still refreshes the patient id.
		if (timer == null) {
			timer = new Timer();

			// A delay of 0 fires the first tick at once. The period is 5 * 60 * 1000 = 300000 ms.
			timer.schedule(updateTask, 0, 5 * 60 * 1000);// every 5 mins
			Log.e(TAG, " schedule timer started");
		}

		super.onStart(intent, startId);
	}

	public void downloadSchedule() {
		Log.i(TAG, "Scedule message:-DownloadWebPageTask in service");
		new downloadSchedule().execute("");
	}

	private void check_schedule() {
		Calendar cal = Calendar.getInstance();
		int hours = cal.get(Calendar.HOUR_OF_DAY);// get current time
		// The hour is not zero-padded: 14 gives "14:00" and 9 gives "9:00". The lookup matches
		// rows on this exact text.
		String curTime = hours + ":00";
		if (!PatientIdDroid.equals("0"))
			dbSchedule.selectSchedule(curTime, PatientIdDroid);
	}

	/** for signout */
	public void logoutClick() {
		Intent i = new Intent(getApplicationContext(), AuthenticationActivity.class);
		// The launch comes from a Service context rather than an Activity, and Android requires
		// FLAG_ACTIVITY_NEW_TASK for that.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@SuppressLint("SimpleDateFormat") private class downloadSchedule extends AsyncTask<String, Void, String> {
		@Override protected String doInBackground(String... params) {
			String responceVal = "";
			try {
				Locale locale = Locale.US;
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE", locale);
				// The weekday is formatted in Locale.US and upper-cased, for example "MONDAY", so
				// the server gets the same day name whatever the device language.
				String currentDay = sdf.format(new Date()).toUpperCase();
				Log.e("Title Window", currentDay);
				SharedPreferences settings_server = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
				String URL_schedule = settings_server.getString("Server_post_url", "-1") + "/droid_website/mob_schedule_handler.ashx";
				SharedPreferences settings = getSharedPreferences(CommonUtilities.USER_SP, 0);
				String authentication_token = settings.getString("Token_ID", "-1");
				String patient_id = settings.getString("patient_id", "-1");
				// connecting to the server
				HttpResponse response = Util.connect(URL_schedule, new String[] { "authentication_token", "patient_id", "device_day" }, new String[] { authentication_token, patient_id,
						currentDay });
				// A failed connection returns before the delete, so the previous schedule stays in
				// the table.
				if (response == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}
				// The table is cleared before the body is read. If the body then turns out short
				// or fails to parse, the table stays empty until the next successful download.
				dbSchedule.DeletAllSchedule();
				String inActXml = Util.readStream(response.getEntity().getContent());
				// A bare '&' is not valid XML, so it becomes "and" to let the parser accept the
				// text. Line breaks are stripped before parsing.
				inActXml = inActXml.replaceAll("&", "and").replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "");
				inActXml.toString();
				// A body under 10 characters is taken as "no schedule" and yields an empty result,
				// which onPostExecute treats as success.
				if (inActXml.length() < 10) {
					Log.i(TAG, "Schedule data null");
					return "";
				}
				DocumentBuilder db = null;

				db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(inActXml.toString()));
				Document doc;
				doc = db.parse(is);
				// getting the main tag
				NodeList nlist = doc.getElementsByTagName("schedule_group");
				// reading the server response status
				for (int i = 0; i < nlist.getLength(); i++) {
					// If several schedule_group elements exist, only the last one's mob_response
					// is kept.
					responceVal = Util.getTagValue(nlist, i, "mob_response");
				}
				if (responceVal.equals("AuthenticationError"))
					return responceVal;

				nlist = doc.getElementsByTagName("schedule");

				// One object is reused for every row. schedule time and measure type are
				// overwritten in the inner loops, while the per-schedule fields carry over from
				// the outer loop.
				ClassSchedule objSchedule = new ClassSchedule();
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
				String currentDate = sdf1.format(new Date());

				// one row per schedule, time and activity
				for (int i = 0; i < nlist.getLength(); i++) {
					objSchedule.setScheduleId(Util.getTagValue(nlist, i, "schedule_id"));
					objSchedule.setPatientId(Util.getTagValue(nlist, i, "patient_id"));
					objSchedule.setLastUpdateDate(Util.getTagValue(nlist, i, "last_updateDate"));
					objSchedule.setDownloadDate(currentDate);
					objSchedule.setStatus(0);
					// A non-numeric late_minutes throws NumberFormatException and jumps to the
					// catch. Rows already inserted stay in the table.
					objSchedule.setTimeout(Integer.parseInt(Util.getTagValue(nlist, i, "late_minutes")));
					Constants.setPatientid(objSchedule.getPatientId());
					Element schedule_tag = (Element) nlist.item(i);
					NodeList nlist_times = schedule_tag.getElementsByTagName("times");
					NodeList nlist_actviti = schedule_tag.getElementsByTagName("actvivities");
					// One row is inserted for every time and activity pair, so 3 times and 2
					// activities give 6 rows.
					for (int j_t = 0; j_t < nlist_times.getLength(); j_t++) {
						objSchedule.setScheduleTime(Util.getTagValue(nlist_times, j_t, "time"));
						for (int j_a = 0; j_a < nlist_actviti.getLength(); j_a++) {
							objSchedule.setMeasureTypeId(Integer.parseInt(Util.getTagValue(nlist_actviti, j_a, "measure_type_id")));
							dbSchedule.insertSchedule(objSchedule);
						}
					}

				}
			} catch (Exception ex) {
				// On any failure, 0 is stored under "Scheduletatus" in the same "DroidPrefSc" file
				// named by PREFS_NAME, and whatever was collected so far is returned.
				Log.e(TAG, "Error schedule downloading and saving  " + ex.getMessage());
				SharedPreferences settings = getSharedPreferences("DroidPrefSc", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("Scheduletatus", 0);
				editor.commit();
			}
			return responceVal;
		}

		protected void onPostExecute(String result) {
			Log.i(TAG, "onPostExecute Scheduleservice");
			// This runs on the main thread after the download, so launching the login screen from
			// here happens off the timer thread.
			if (result.equalsIgnoreCase("AuthenticationError"))
				logoutClick();
			// The hourly check runs after every download, whether it succeeded or failed.
			check_schedule();
		}
	}

}
