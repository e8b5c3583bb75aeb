/*
 * Application object holding process-wide state: a session-timeout timer, activity lifecycle
 * tracking, crash capture and upload, locale switching, date helpers and screen orientation
 * locking. The constructor installs a crash handler. onCreate sets fonts, opens the crash-log
 * store and registers lifecycle callbacks that keep the paused and active counters current. When
 * MyCountDownTimer finishes while an activity is paused, it sets redirect, and the next
 * onActivityResumed consumes it by opening AuthenticationActivity. Crashes go through
 * writeLogToTextFile into crashLog_db, and UploadCrashLog then posts every stored row for the
 * current patientId.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.CrashLog;
import com.zaldatix.telehealth.dal.CrashLog_db;
import com.zaldatix.telehealth.dal.MyDataTracker_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import com.zaldatix.telehealth.util.FontsOverride;
import android.util.Log;
import com.zaldatix.telehealth.util.LogcatCapture;
import com.zaldatix.telehealth.util.SkipVitals;
import com.zaldatix.telehealth.util.Util;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GlobalClass extends Application {
	/**
	 * excMsg holds the last stack trace that was recorded, so the crash handler can skip recording
	 * an identical trace twice. error_time is filled just before each write and copied into the
	 * CrashLog.
	 */
	public static String patientId, excMsg = "", error_time = "";
	public static String version;
	public static CrashLog crashLog;
	public static CrashLog_db crashLog_db;
	public static String token;
	/**
	 * Counts activities created but not yet destroyed. onActivityCreated raises it and
	 * onActivityDestroyed lowers it, and reaching zero is read as the app closing.
	 */
	public static int active = 0;
	/**
	 * serviceUrl is not assigned in this class, so other code must set it before
	 * writeLogToTextFile or UploadCrashLog runs. It is the prefix of the crash upload endpoint.
	 */
	public String postUrl = "https://dev-server.example:8725",serviceUrl;
	public boolean isEllipsisEnable = true;
	public String crashLog_Id;
	private Thread.UncaughtExceptionHandler defaultUEH;
	public int regular_alarm_count = 0, Start_Alarm_Count = 0;

	public boolean deviceType = true;
	private boolean Regular_Alarm_Triggered = false;
	private PowerManager.WakeLock wakelock;
	private Bundle bundle;
	/**
	 * startTime is 15 * 60 * 1000 = 900000 ms. logoutTime is 900000 - 60000 = 840000 ms (14
	 * minutes), and that is the span the timer actually counts.
	 */
	public long startTime = 15 * 60 * 1000;
	public long logoutTime =  startTime - 60*1000;
	public final long interval = 1 * 1000;
	public final long focusTime = 500;
	public final long Ms_500 = 500;
	/**
	 * Built once during field initialisation from logoutTime, so changing startTime or logoutTime
	 * later does not affect this timer. Other code starts and cancels it.
	 */
	public MyCountDownTimer countDownTimer = new MyCountDownTimer(logoutTime, interval);
	/**
	 * paused is true between an activity's pause and the next start or resume. redirect records
	 * that the timeout fired while paused.
	 */
	public boolean paused = false, redirect = false;
	public boolean DeviceType;
	public MyDataTracker_db myDataTracker_db = null;
	public boolean isAuthenticationLanguage_english = false;
	public boolean isSupportEnable=true,isAlarmUtilStart=false,hfpClicked,isHomeClicked=false,isMydataPopupShowing=true;

	/**
	 * Java runs field initialisers before this body, so _unCaughtExceptionHandler already exists
	 * when it is installed. Because the constructor runs before onCreate, crashes inside onCreate
	 * also reach the handler.
	 */
	public GlobalClass() {
		// Install the crash handler, keeping the previous one to pass crashes on
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}

	/**
	 * Session timer. onTick does nothing, so only the expiry matters and the interval only sets
	 * how often the empty tick runs.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {

			Log.e("OTH MOBILE DOWNLOAD", "SESSION TIMEOUT");
			
			// A pending reminder flow is always closed out first, whatever the pause state.
			// Skipped vitals are recorded and the flag is reset to 0 so the skip is written only
			// once.
			SharedPreferences sharedPreferences = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
			int IS_REMINDER_FLOW = sharedPreferences.getInt("is_reminder_flow", 0);
			if(IS_REMINDER_FLOW == 1){
				Log.e("TitleWindow", "During reminder flow user click on START/HOM- Inserting skip data");
				SkipVitals.skip_patient_vitalse(getApplicationContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("is_reminder_flow", 0);
				editor.commit();
			}
			// In the background no screen is launched. redirect defers the re-login until an
			// activity resumes.
			if(paused){
				redirect = true;
			}else {
				SharedPreferences sharedPreferencesLogout = getSharedPreferences("REMINDER_PREF", Context.MODE_PRIVATE);
				// A missing key reads as -1, so the warning popup opens only when R_LOGOUT was
				// explicitly stored as 1. onActivityDestroyed writes 0 when the app closes.
				int R_LOGOUT = sharedPreferencesLogout.getInt("R_LOGOUT", -1);

				if(R_LOGOUT == 1){
					Intent i = new Intent(getApplicationContext(), LogoutWarningPopup.class);
					// NEW_TASK is required because the activity is started from the Application
					// context rather than an Activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	public boolean isRegular_Alarm_Triggered() {
		return Regular_Alarm_Triggered;
	}

	public boolean isDeviceType() {
		return deviceType;
	}

	public int getStart_Alarm_Count() {
		return Start_Alarm_Count;
	}

	public void setStart_Alarm_Count(int start_Alarm_Count) {
		Start_Alarm_Count = start_Alarm_Count;
	}
	public int getRegular_alarm_count() {
		return regular_alarm_count;
	}

	public void setRegular_alarm_count(int regular_alarm_count) {
		this.regular_alarm_count = regular_alarm_count;
	}

	public void setRegular_Alarm_Triggered(boolean regular_Alarm_Triggered) {
		Regular_Alarm_Triggered = regular_Alarm_Triggered;
	}

	/**
	 * Writes both DeviceType and deviceType. isDeviceType reads only deviceType.
	 */
	public void setDeviceType(boolean deviceType) {
		DeviceType = deviceType;
		this.deviceType = deviceType;
	}

	/**
	 * Force Android to wake up
	 */
	public void acquireWakelock() {
		// The wake lock is created once and reused. Because it is not reference counted, one
		// release cancels any number of acquire calls.
		if (wakelock == null) {
			PowerManager powerManager = (PowerManager)
					getSystemService(Context.POWER_SERVICE);
			wakelock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "Telehealth_Wake_Lock");
			wakelock.setReferenceCounted(false);
		}
		// Acquired with no timeout, so the CPU stays awake until releaseWakelock is called.
		wakelock.acquire();
	}

	/**
	 * Release Wakelock
	 */
	public void releaseWakelock() {
		// Does nothing if acquireWakelock was never called.
		if (wakelock != null) {
			wakelock.release();
		}
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. A missing service or a null array
	 * gives false.
	 */
	public boolean isConnectingToInternet(Context _context) {
		ConnectivityManager connectivity = (ConnectivityManager)
				_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Maps all four default typeface families to the same bundled font asset.
		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/FrutigerLTStd-Roman.otf");
		FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/FrutigerLTStd-Roman.otf");
		FontsOverride.setDefaultFont(this, "SERIF", "fonts/FrutigerLTStd-Roman.otf");
		FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/FrutigerLTStd-Roman.otf");
		// Crash log storage is opened here, and writeLogToTextFile and UploadCrashLog both depend
		// on it.
		crashLog_db = new CrashLog_db(getApplicationContext());

		// The version string is stored statically so that crash records carry it.
		version = getResources().getString(R.string.version);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {

				Log.e("OTH MOBILE DOWNLOAD", "onActivityStopped" + activity.getLocalClassName());
			}

			@Override
			public void onActivityStarted(Activity activity) {
				Log.e("OTH MOBILE DOWNLOAD", "onActivityStarted" + activity.getLocalClassName());
				paused = false;

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				Log.e("OTH MOBILE DOWNLOAD", "onActivityCreated" + activity.getLocalClassName());

			}

			@Override
			public void onActivityResumed(Activity activity) {

				Log.e("OTH MOBILE DOWNLOAD", "onActivityResumed" + activity.getLocalClassName());
				paused = false;
				// Consumes a timeout that fired while the app was in the background. The flag is
				// cleared first so the redirect happens only once, and no new login screen is
				// stacked if AuthenticationActivity is already the top activity.
				if (redirect) {
					redirect = false;
					ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
							.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
					ActivityManager.RunningTaskInfo ar = RunningTask.get(0);
					String activityOnTop = ar.topActivity.getClassName();
					if (activityOnTop.contains("AuthenticationActivity")) {
						return;
					}
					Intent i = new Intent(getApplicationContext(), AuthenticationActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}

			}

			@Override
			public void onActivityPaused(Activity activity) {

				Log.e("OTH MOBILE DOWNLOAD", "onActivityPaused" + activity.getLocalClassName());
				paused = true;
			}

			@Override
			public void onActivityDestroyed(Activity activity) {

				// When the last activity is destroyed, the top task shows why. A foreign top
				// activity means the app was left, so R_LOGOUT is reset to 0 and a later timeout
				// shows no warning. Otherwise the app's own activity is still on top.
				--active;
				if (active == 0) {
					ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

					List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
					ActivityManager.RunningTaskInfo ar = RunningTask.get(0);
					String activityOnTop = ar.topActivity.getClassName();

					Log.e("OTH MOBILE DOWNLOAD", "APP CLOSED_onActivityDestroyed: " + activityOnTop);

					if (!(activityOnTop.contains("com.zaldatix.telehealth"))) {
						Log.e("OTH MOBILE DOWNLOAD", "APP CLOSED");
						SharedPreferences sharedPreferences = getSharedPreferences("REMINDER_PREF", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putInt("R_LOGOUT", 0);
						editor.commit();
					} else {
						Log.e("OTH MOBILE DOWNLOAD", "NOTIFICATION CLICKED");
					}
				}
				Log.e("OTH MOBILE DOWNLOAD", "onActivityDestroyed" + activity.getLocalClassName());
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

				// Tablets (R.bool.isTab) are locked to landscape and other devices to portrait. On
				// API 26 only, the five listed activities are left unlocked when they are on top
				// of the task.
				active++;
				ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
				ActivityManager.RunningTaskInfo ar = RunningTask.get(0);
				String activityOnTop = ar.topActivity.getClassName();

				if (getResources().getBoolean(R.bool.isTab)) {
					if (VERSION.SDK_INT ==VERSION_CODES.O) {
						if (!activityOnTop.equals("com.zaldatix.telehealth.versionInfo") && !activityOnTop.equals("com.zaldatix.telehealth.supportinfo") && !activityOnTop.equals("com.zaldatix.telehealth.ValidationPopup") && !activityOnTop.equals("com.zaldatix.telehealth.LogoutWarningPopup") && !activityOnTop.equals("com.zaldatix.telehealth.QuestionAnswerEditActivity")) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				} else {
					if (VERSION.SDK_INT ==VERSION_CODES.O) {
						if (!activityOnTop.equals("com.zaldatix.telehealth.versionInfo") && !activityOnTop.equals("com.zaldatix.telehealth.supportinfo") && !activityOnTop.equals("com.zaldatix.telehealth.ValidationPopup") && !activityOnTop.equals("com.zaldatix.telehealth.LogoutWarningPopup") && !activityOnTop.equals("com.zaldatix.telehealth.QuestionAnswerEditActivity")) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				Log.e("OTH MOBILE DOWNLOAD", "onActivityCreated" + activity.getLocalClassName());

			}
		});

		// Log capture starts only after the lifecycle callbacks are registered.
		LogcatCapture.startCapturing();
	}
	/**
	 * Turns the stack trace into a string with a PrintWriter and records it with the patient-local
	 * time. It then reopens AuthenticationActivity and passes the crash on to the previously
	 * installed handler.
	 */
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			String timestamp = "" + System.currentTimeMillis();

			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);

			ex.printStackTrace(printWriter);
			String stacktrace = stringWriter.toString();

			printWriter.close();
			String filename = timestamp + ".stacktrace";

			// An identical trace to the last recorded one is not stored again and does not
			// relaunch the login screen. The default handler still runs in both cases.
			if (!excMsg.equals(stacktrace)) {
				error_time = get_patient_time_zone_time();
				writeLogToTextFile(stacktrace, filename);
				Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			// Let default crash handler display the error to user
			defaultUEH.uncaughtException(thread, ex);
		}

	};

	/**
	 * Saves the trace in excMsg for the duplicate check, then builds a CrashLog from the static
	 * patientId, device model, OS release, app version and error_time. Newlines become "~" so the
	 * trace fits on one line. The insert id is kept in crashLog_Id, and an upload starts only when
	 * a network is connected.
	 */
	public void writeLogToTextFile(String str, String fileName) {

		GlobalClass.excMsg = str;
		crashLog = new CrashLog();
		crashLog.setPatient_id(patientId);
		crashLog.setDevice_type(getDeviceType());
		crashLog.setAndroid_version(getDeviceOSVersion());
		crashLog.setApplication_version(version);
		crashLog.setCrash_details(excMsg.replace("\n", "~"));
		crashLog.setException_time(error_time);
		crashLog_Id = crashLog_db.InsertCrashLog(crashLog);
		if (isConnectingToInternet(this)) {
			new UploadCrashLog().execute(serviceUrl + "/droid_website/mob_add_crashlog.ashx");
		}
	}
	public String getDeviceType() {
		return Build.MODEL;
	}
	public String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Uses a 12-hour clock with a US AM/PM marker. The replace calls turn any "a.m." or "p.m."
	 * marker into "AM" or "PM".
	 */
	public static String get_patient_time_zone_time(){

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		Date date = new Date();
		String date_text = sdf.format(date);
		String local_current_time = date_text.replace("p.m.", "PM").replace("a.m.", "AM");
		return local_current_time;
	}

	public static String get_myData_date(){
		// Uses the default locale and the 12-hour hh field with no AM/PM marker, so 1 AM and 1 PM
		// both print as 01.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
		Date date = new Date();
		String date_text = sdf.format(date);
		return date_text;
	}

	public boolean isHfpClicked() {
		return hfpClicked;
	}

	public void setHfpClicked(boolean hfpClicked) {
		this.hfpClicked = hfpClicked;
	}
	/**
	 * Background upload of every stored crash row for patientId. Each row that the server answers
	 * with "Success" is deleted, so rows that fail stay stored for the next upload.
	 */
	private class UploadCrashLog extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... arg0) {
			String s = "";
			Cursor c = null;
			Log.i("doInBackground", "doInBackground");

			try {
				c = GlobalClass.crashLog_db.SelectCrashLog(patientId);
				c.moveToFirst();
				if (c.getCount() > 0) {
					while (!c.isAfterLast()) {
						// Columns are read by index. 0 is the row id used for deletion, 2 to 4 are
						// device, OS and app version, 5 is the details text and 6 is the exception
						// time.
						String details = c.getString(5);
						// Drops the last 9 characters of the stored details. A value shorter than
						// 9 characters throws, the outer catch absorbs it, and the upload stops.
						String det = details.substring(0, details.length() - 9)
								.replace("\n", "~");
						HttpResponse resp = Util.connect(serviceUrl + "/droid_website/mob_add_crashlog.ashx",
								new String[]{
										"authentication_token", "patient_id",
										"device_type", "android_version",
										"application_version", "crash_details",
										"exception_time", "transmitted_time"},
								new String[]{token, patientId, c.getString(2),
										c.getString(3), c.getString(4), det,
										c.getString(6),
										get_patient_time_zone_time()
								}
						);

						// A null response or an empty body ends the loop at once. The current row
						// and all later rows stay in the store.
						if (resp == null) {
							Log.e("Connection Failed", "Connection Failed!");
							return "Connection Failed!";
						}
						String result = Util.readStream(resp.getEntity().getContent());
						if (result.trim().length() == 0) {
							Log.i("No aPK details",
									"No aPK details for the current serial number from server");
							return "Server Failed";

						}

						// Line breaks are removed before parsing. DOCTYPE declarations are
						// rejected where the parser supports that feature, and the feature is
						// skipped where it does not.
						result = result.replaceAll("\n", "").replaceAll("\r", "");
						DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
								.newInstance();
						try {
							documentBuilderFactory.setFeature(
									"http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException ignored) {
							// parser does not support this feature
						}
						DocumentBuilder documentBuilder = documentBuilderFactory
								.newDocumentBuilder();
						InputSource inStream = null;
						inStream = new InputSource();
						inStream.setCharacterStream(new StringReader(result
								.toString()));
						Document doc = null;

						doc = documentBuilder.parse(inStream);
						NodeList nodeList = null;

						// Each zaldatix element's response is checked, and "Success" in any letter
						// case deletes the current row by id. s keeps the last response value and
						// is returned.
						nodeList = doc.getElementsByTagName("zaldatix");
						for (int i = 0; i < nodeList.getLength(); i++) {
							s = Util.getTagValue(nodeList, i, "response");
							if (s.equalsIgnoreCase("Success")) {
								GlobalClass.crashLog_db
										.delete_CrashLog_ById(c.getString(0));
								Log.i("crashLog", "crashLog_deleted from db:"
										+ crashLog_Id);
							}

						}
						c.moveToNext();
					}
					return s;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
	/**
	 * Opens the tracker store on first use, then inserts one row per page/action event. Status 0
	 * marks the row as newly inserted.
	 */
	public void appTracking(String page, String action) {

		if (myDataTracker_db == null) {
			myDataTracker_db = new MyDataTracker_db(getApplicationContext());
		}
		ContentValues newValue = new ContentValues();
		newValue.put("Patient_Id", patientId);
		newValue.put("Date_Time", get_patient_time_zone_time());
		newValue.put("Device", getDeviceType());
		newValue.put("OS", getDeviceOSVersion());
		newValue.put("Version",
				getResources().getString(R.string.version));
		newValue.put("Page", page);
		newValue.put("Action", action);
		newValue.put("Status", 0);
		myDataTracker_db.insertMyDataTracker(newValue);
	}

	/**
	 * language_id comes from preferences with "0" as the default and is passed to Constants. A
	 * non-numeric value throws NumberFormatException. Id 11 selects Spanish and any other id
	 * selects US English. _context must be an Activity because of the cast.
	 */
	public void changeLanguage(Context _context) {
		SharedPreferences pref = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
		String language_id = pref.getString("language_id", "0");
		int languageId = Integer.parseInt(language_id);
		Constants.setLanguage(languageId);
		if (languageId == 11) {

			// Change to Spanish
			Locale locale = new Locale("es");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// The current font scale is copied into the new configuration so the user's text size
			// survives the locale change.
			config.fontScale = getResources().getConfiguration().fontScale;
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = config.fontScale * metrics.density;
			_context.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		} else {
			// Change to English
			Locale locale = Locale.US;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			config.fontScale = getResources().getConfiguration().fontScale;
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = config.fontScale * metrics.density;
			_context.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		}
	}

	/**
	 * Forces US English, the same steps as the English branch of changeLanguage. _context must be
	 * an Activity.
	 */
	public void setEnglishLanguage(Context _context) {
		// Change to English
		Locale locale = Locale.US;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		config.fontScale = getResources().getConfiguration().fontScale;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		metrics.scaledDensity = config.fontScale * metrics.density;
		_context.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

	}

	/**
	 * English is forced only when isAuthenticationLanguage_english is set and no username is
	 * stored ("-1" is the read default). Otherwise the saved language preference applies.
	 */
	public void setDefaultLanguage(Context _context) {

		SharedPreferences pref = getSharedPreferences("Login_User", Context.MODE_PRIVATE);
		String USERNAME = pref.getString("username", "-1");

		if (isAuthenticationLanguage_english && USERNAME.equals("-1")) {
			setEnglishLanguage(_context);
		} else {
			changeLanguage(_context);
		}
	}

	/**
	 * Converts month-day-year from dashes to slashes. Empty input or input that fails to parse
	 * returns "".
	 */
	public String parseDate(String inputDate) {
		String parsedDate = "";
		if (!inputDate.equals("")) {
			SimpleDateFormat fromFormat = new SimpleDateFormat("MM-dd-yyyy");
			SimpleDateFormat toFormat = new SimpleDateFormat("MM/dd/yyyy");
			try {
				parsedDate = toFormat.format(fromFormat.parse(inputDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return parsedDate;
	}

	/**
	 * Reverse of parseDate: slashes to dashes. Empty or unparseable input returns "".
	 */
	public String parseDateReverse(String inputDate) {
		String parsedDate = "";
		if (!inputDate.equals("")) {
			SimpleDateFormat fromFormat = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat toFormat = new SimpleDateFormat("MM-dd-yyyy");
			try {
				parsedDate = toFormat.format(fromFormat.parse(inputDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return parsedDate;
	}

	/**
	 * True only when fromDate <= toDate <= fromDate + 30 days, with both in MM-dd-yyyy. A toDate
	 * exactly 30 days after fromDate passes, 31 days fails, and toDate before fromDate fails.
	 * Empty or unparseable input returns false.
	 */
	public boolean compareDate(String fromDate, String toDate) {
		DateFormat f = new SimpleDateFormat("MM-dd-yyyy");
		if (!fromDate.equals("") && !toDate.equals("")) {
			try {
				Date dateFrom = f.parse(fromDate);
				Date dateTo = f.parse(toDate);

				Calendar c = Calendar.getInstance();
				Date dateFrom1 = f.parse(fromDate);
				c.setTime(dateFrom1);
				c.add(Calendar.DATE, 30); // Adding 30 days
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				// The new date is built without zero padding, for example "3-5-" followed by the
				// year. It parses because SimpleDateFormat accepts one-digit fields for MM and dd.
				String date = (month + 1) + "-" + day + "-" + year;
				Date dateFromNew = f.parse(date);
				boolean isValid_toDate = false;
				if ((dateFrom.compareTo(dateTo) <= 0)) {
					if (dateTo.compareTo(dateFromNew) <= 0) {
						isValid_toDate = true;
					} else {
						isValid_toDate = false;
					}
				} else {
					isValid_toDate = false;
				}

				if (isValid_toDate) {
					return true;
				} else {
					return false;
				}

			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Same orientation rule as onActivityCreated, but only four activities are exempt on API 26.
	 * LogoutWarningPopup is locked here.
	 */
	public void setScreenOrientation(Activity _activity) {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo ar = RunningTask.get(0);
		String activityOnTop = ar.topActivity.getClassName();
		if (getResources().getBoolean(R.bool.isTab)) {
			if (VERSION.SDK_INT ==VERSION_CODES.O) {
				if (!activityOnTop.equals("com.zaldatix.telehealth.versionInfo") && !activityOnTop.equals("com.zaldatix.telehealth.supportinfo") && !activityOnTop.equals("com.zaldatix.telehealth.ValidationPopup") && !activityOnTop.equals("com.zaldatix.telehealth.QuestionAnswerEditActivity")) {
					_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else {
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (VERSION.SDK_INT ==VERSION_CODES.O) {
				if (!activityOnTop.equals("com.zaldatix.telehealth.versionInfo") && !activityOnTop.equals("com.zaldatix.telehealth.supportinfo") && !activityOnTop.equals("com.zaldatix.telehealth.ValidationPopup") && !activityOnTop.equals("com.zaldatix.telehealth.QuestionAnswerEditActivity")) {
					_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Replaces the title with the title_view layout. The title text goes only into the view's
	 * content description, which accessibility services read, and the activity must have a
	 * platform action bar.
	 */
	public void setActionBar(Activity _activity, String title) {
		_activity.getActionBar().setDisplayShowCustomEnabled(true);
		_activity.getActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.title_view, null);
		TextView tv_title = (TextView) v.findViewById(R.id.txt_actionbarTitle);
		tv_title.setContentDescription(title);
		_activity.getActionBar().setCustomView(v);
	}
}
