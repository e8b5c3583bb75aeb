/*
 * Runs a background service that checks, once a minute, the reminder times stored in the local
 * reminder table against the patient's time-zone clock, and then either alerts the patient or
 * records the reminder as skipped. A Timer started in onCreate drives alarmTimeCheck. The same
 * check also expires an outstanding reminder notification when its skip minute arrives. On every
 * nineteenth tick while online, it starts DownloadReminderData to replace the local reminders and
 * patient settings from the server. On a time match it starts AuthCheck, and the result decides
 * whether to post a notification, open FinalMainActivity directly or wipe the local reminders. The
 * REMINDER_PREF preferences (R_ID, R_STATUS, R_SKIP_TIME, sectiondate) carry the current
 * reminder's state between ticks and tasks.
 */
package com.zaldatix.telehealth.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zaldatix.telehealth.AuthenticationActivity;
import com.zaldatix.telehealth.FinalMainActivity;
import com.zaldatix.telehealth.GlobalClass;
import com.zaldatix.telehealth.R;
import com.zaldatix.telehealth.bean.ClassReminder;
import com.zaldatix.telehealth.bean.ClassUser;
import com.zaldatix.telehealth.dal.Flow_Status_db;
import com.zaldatix.telehealth.dal.Login_db;
import com.zaldatix.telehealth.dal.Reminder_db;
import com.zaldatix.telehealth.dal.Skip_Reminder_Value_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.ConnectionDetector;
import android.util.Log;
import com.zaldatix.telehealth.util.Skip_Reminder_Values_Upload;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressLint("SimpleDateFormat")
public class AlarmService extends Service {

    /**
     * Base server address, re-read from SERVER_URL_SP on every tick and "-1" when unset. It
     * prefixes both request paths and is handed to the skip uploader.
     */
    private String serviceUrl = "";
    private String TAG = "Alarm Service";
    /**
     * Tick counter for the server refresh. It cycles from 0 to 18 in alarmTimeCheck, and a
     * download is attempted only on ticks where it is 0. The loop variables named i inside the
     * methods shadow it.
     */
    private int i = 0;
    private String PatientIdDroid = "", patient_Id;
    private String token, patientId = "";
    /**
     * Reminders under check. The list is reloaded from Reminder_db on each tick and rebuilt by
     * DownloadReminderData, so edits to the in-memory list last only until the next reload.
     */
    private ArrayList<ClassReminder> reminders = new ArrayList<ClassReminder>();
    /**
     * These database helpers are built in field initializers with the service as their context, so
     * they exist before onCreate runs.
     */
    private Reminder_db reminder_db = new Reminder_db(this);
    public Skip_Reminder_Value_db reminder_skip_db = new Skip_Reminder_Value_db(this);
    /**
     * Read only on a time match. The Status column of its first row decides whether a reminder may
     * go ahead.
     */
    Flow_Status_db Flow_db = new Flow_Status_db(this);
    private Timer timer;
    private GlobalClass appClass;
    IBinder mBinder;      // interface for clients that bind
    int time_zone = 0;
    String apk_type = "";
    String time_slot = "";
    private Login_db login_db = new Login_db(this);
    boolean mAllowRebind; // indicates whether onRebind should be used
    Calendar now;
    SimpleDateFormat df;
    /**
     * Filled from WiFi_SP just before each download. In this class they appear only in the log
     * lines of the two tasks.
     */
    public static String serialNo = "", imeilNo = "";
    public Context contxt, context;
    String[] Status;
    /**
     * Keeps its value between ticks. If the flow table has no rows, it keeps whatever it held
     * before; while it is still null, the reminder goes down the skip path.
     */
    String Status_Val;
    /**
     * Patient time-zone timestamp of the current tick. AuthCheck reads it later as the sectiondate
     * value, so it holds whatever tick last wrote it.
     */
    String patient_time;
    Boolean isInternetPresent;
    /**
     * Last notification id. It is loaded from REMINDER_PREF on a match and incremented by
     * notificationBuilder, so each reminder notification gets a new id that the skip check can
     * cancel later.
     */
    int R_ID;

    @Override
    public void onCreate() {
        Log.e(TAG, "AlarmService Created");
        // From Android O on, the service is put in the foreground with id 101, using a minimal
        // notification on a channel of importance NONE, before the timer starts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


            String channelId = createNotificationChannel("my_service", "My Background Service");
            Notification notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.nico)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setAutoCancel(false)
                    .build();

            startForeground(101, notification);

        }
        // The cast requires the application object to be GlobalClass. It supplies the wake lock
        // that each tick takes and onDestroy releases.
        appClass = ((GlobalClass) this.getApplicationContext());
        contxt = getApplicationContext();
        context = getApplicationContext();
        // The timer runs updateTask at once (delay 0) and then every 60000 ms on its own thread,
        // so alarmTimeCheck does its database and preference work away from the main thread.
        timer = new Timer();
        //Starts the Remider for checking the alarms
        timer.schedule(updateTask, 0, 60000); // 60sec

    }

    /**
     * On O and later this registers a channel with IMPORTANCE_NONE and private lock-screen
     * visibility. On every API level it returns the id unchanged, so the caller can pass it
     * straight to Notification.Builder.
     */
    private String createNotificationChannel(String channelId, String channelName) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, android.app.NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            android.app.NotificationManager service = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
        }
        return channelId;
    }

    //Timer Check
    TimerTask updateTask = new TimerTask() {

        // Each tick asks GlobalClass for its wake lock and then runs the whole check. The lock is
        // acquired on every tick but released only in onDestroy.
        public void run() {
            Log.d(TAG, "------->  i=" + i + "  <-------");
            appClass.acquireWakelock();
            alarmTimeCheck();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "++++++++++++++++++onStartCommand---------");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returns the mAllowRebind flag. While it is false, onRebind is not requested when clients
        // bind again.
        return mAllowRebind;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the wake lock taken by the ticks and cancels the timer, so no further
        // alarmTimeCheck runs after destruction.
        appClass.releaseWakelock();
        Log.i(TAG, "ReminderService destroying");
        timer.cancel();
        timer = null;
    }

    /**
     * Minutes between a reminder firing and its automatic skip. It is set from the matched
     * reminder's duration and read by notificationBuilder. If several reminders match the same
     * minute, the last one's duration is what remains.
     */
    int intervalLimit;

    //this method will check the time whether it is matched with the alarm time
    public void alarmTimeCheck() {
        // The whole check sits in one try. A malformed timestamp, a parse error or a database
        // error therefore ends this tick after printing the trace, and the next tick starts fresh.
        // Settings are re-read each minute, so values written by DownloadReminderData or other
        // screens take effect without restarting the service.
        try {
            SharedPreferences sp = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
            PatientIdDroid = sp.getString("patient_id", "");
            SharedPreferences spServerURL = getSharedPreferences(CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
            serviceUrl = spServerURL.getString("Server_post_url", "-1");
            sp = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
            token = sp.getString("Token_ID", "-1");
            patient_Id = sp.getString("patient_id", "-1");
            SharedPreferences spCluster_TimeZone = getSharedPreferences(CommonUtilities.CLUSTER_SP, Context.MODE_PRIVATE);
            time_zone = spCluster_TimeZone.getInt("time_zone_id", 0);
            Log.i(TAG, "Paient id: " + PatientIdDroid + "  Time_zone: " + time_zone);
            /* Get the alarm from the database */
            reminders = reminder_db.GetAllLocalReminders();
            // Matching uses patient_time, the patient's time-zone clock. The now and df fields
            // instead use the device clock, for the skip-minute bookkeeping that AuthCheck
            // continues.
            patient_time = Util.get_patient_time_zone_time(this);
            now = Calendar.getInstance();
            // With Locale.US, hh:mm aa gives strings like 08:45 PM. R_SKIP_TIME is written with
            // this same df, so the equality test below compares strings of one format.
            df = new SimpleDateFormat("hh:mm aa", Locale.US);
            System.out.println("Before: " + df.format(now.getTime()));
            SharedPreferences R_SharedPreferences = getSharedPreferences("REMINDER_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor R_Editor = R_SharedPreferences.edit();
            // R_STATUS defaults to 1 when unset. notificationBuilder sets it to -1 while a
            // notification is outstanding, and the block below sets it to 0 once that notification
            // expires.
            int N_Id = R_SharedPreferences.getInt("R_ID", 0);
            int R_Status = R_SharedPreferences.getInt("R_STATUS", 1);
            String R_SKIP_TIME = R_SharedPreferences.getString("R_SKIP_TIME", "-1");
            String sectiondate_skip = R_SharedPreferences.getString("sectiondate", "-1");
            Log.e(TAG, "R_STATUS_S:    " + R_Status);
            // Expiry of an unanswered notification. When the device minute equals the stored skip
            // minute and the status is still -1, the notification is cancelled by its stored id
            // and recorded as skipped under its original sectiondate. Example: a reminder posted
            // at 08:30 PM with duration 15 stores 08:45 PM, which matches the tick that falls in
            // that minute. The comparison is by whole minute, so expiry depends on a tick landing
            // inside it.
            if (R_SKIP_TIME.equals(df.format(now.getTime())) && R_Status == -1) {
                try {
                    // The status is committed before cancelling, so the notification counts as
                    // closed even if the cancel or the skip upload throws. The inner catch keeps
                    // such a failure from ending the rest of the tick.
                    R_Editor.putInt("R_STATUS", 0);
                    R_Editor.commit();
                    Log.e(TAG, "CANCEL NOTIFICATION");
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(N_Id);
                    Log.e(TAG, "Skip Alarm ");
                    SkipReminder(sectiondate_skip);
                } catch (Exception e) {
                    Log.e(TAG, "Exception Reminder Full Skip");
                }
            }
            //non final variables for checking Hours and Minutes
            int hrs = Integer.parseInt(patient_time.substring(11, 13));
            // With the hour read just above, these fixed offsets expect patient_time to hold a
            // two-digit 12-hour hour at positions 11–12, minutes at 14–15 and the AM/PM marker at
            // 20–21. That is ten leading characters and a space, then hh:mm:ss, a space and the
            // marker. A shorter string throws and ends the tick.
            int mins = Integer.parseInt(patient_time.substring(14, 16));
            String ampm = patient_time.substring(20, 22);
            System.out.println("==================================================");
            Log.e(TAG, "Time_zone Time:");
            Log.e(TAG, "HOUR:" + hrs + " MIN:" + mins + " AM/PM:" + ampm);
            Log.d(TAG, "Alarm Time(Count=" + reminders.size() + "):");

            for (int i = 0; i < reminders.size(); i++) {
                String alarmTime = reminders.get(i).getReminderTime();
                int duration = reminders.get(i).getDuration();
                Log.d(TAG, "Duration:" + duration);
                // Reminder times are read by position as hh:mm AM. For example, 08:30 PM gives
                // aHrs 8, aMins 30 and aAMPM PM. A reminder matches only when hour, minute and
                // marker all equal the patient clock.
                int aHrs = Integer.parseInt(alarmTime.substring(0, 2));
                int aMins = Integer.parseInt(alarmTime.substring(3, 5));
                String aAMPM = alarmTime.substring(6, 8);
                /*Check whether the time match or not*/
                if (hrs == aHrs && mins == aMins && ampm.equals(aAMPM)) {
                    intervalLimit = duration;
                    Flow_db.open();
                    Cursor c = Flow_db.selectAll();
                    // Status_Val is set from Status[0] on every pass of the loop, so later rows
                    // are read but only the first row's Status affects the decision.
                    Status = new String[c.getCount()];
                    int i_1 = 0;
                    while (c.moveToNext()) {
                        Status[i_1] = c.getString(c.getColumnIndex("Status"));
                        Status_Val = Status[0];
                        i_1++;
                    }
                    c.close();
                    Flow_db.close();


                    // A flow status of exactly "1" lets the reminder proceed. Any other value, or
                    // null, records it as skipped.
                    if ("1".equals(Status_Val)) {
                        SharedPreferences R_SP = getSharedPreferences("REMINDER_PREF", Context.MODE_PRIVATE);
                        // R_ID is refreshed from preferences here, so notificationBuilder
                        // increments the last stored id rather than an older field value.
                        R_ID = R_SP.getInt("R_ID", 0);
                        int R_STATUS = R_SP.getInt("R_STATUS", 1);
                        // -1 means a previous reminder notification is still outstanding, so this
                        // reminder is skipped instead of posting a second alert.
                        if (R_STATUS == -1) {
                            Log.i("R_STATUS", "-1");
                            SkipReminder(patient_time);
                        } else if (R_STATUS == 1 || R_STATUS == 0) {
                            Log.i("R_STATUS", "1 OR 0");
                            ActivityManager am = (ActivityManager) context
                                    .getSystemService(Context.ACTIVITY_SERVICE);
                            // The first in the list of RunningTasks is always the foreground task.
                            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                            // getRunningTasks(1) returns the top task. An empty list gives an
                            // empty class name, which fails the package test below and so counts
                            // as being outside the app.
                            String mClassName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();
                            Log.i("mClassName", mClassName);
                            // The reminder fires when the top screen is one of the listed home,
                            // login, landing, thanks, feedback or data screens, or belongs to
                            // another app. Any other screen of this app leads to a skip.
                            if (mClassName.equals("com.zaldatix.telehealth.FinalMainActivity") || mClassName.equals("com.zaldatix.telehealth.Home")
                                    || mClassName.equals("com.zaldatix.telehealth.NewHomeActivity") || mClassName.equals("com.zaldatix.telehealth.AuthenticationActivity")
                                    || mClassName.equals("com.zaldatix.telehealth.HFPHomeActivity") || mClassName.equals("com.zaldatix.telehealth.Reminder_Landing_Activity")
                                    || mClassName.equals("com.zaldatix.telehealth.ThanksActivity") || mClassName.equals("com.zaldatix.telehealth.FeedbackActivity") || mClassName.equals("com.zaldatix.telehealth.MyDataActivity") || !mClassName.contains("com.zaldatix.telehealth")) {
                                // Status 1 is stored in the local table before the authentication
                                // call, marking this reminder as fired whatever AuthCheck decides
                                // later.
                                reminders.get(i).setStatus(1);
                                reminder_db.UpdateReminderStatus(reminders.get(i));
                                // AuthCheck contacts the server before alerting. Its onPostExecute
                                // makes the final choice between a notification, a direct launch
                                // or clearing the reminders.
                                new AuthCheck().execute();
                            } else {
                                Log.i(TAG, "SkipReminder 1" + patient_time);
                                SkipReminder(patient_time);

                            }
                        } else {
                            // Any R_STATUS value other than -1, 0 or 1 also leads to a skip.
                            Log.i(TAG, "SkipReminder 2");
                            SkipReminder(patient_time);
                        }
                    } else {
                        Log.i(TAG, "SkipReminder 3");
                        SkipReminder(patient_time);
                    }

                }

            }


            // Refresh the reminders from the server periodically (counter runs 0..18)
            if (i == 0) {
                // The refresh runs only on ticks where the counter is 0 and only with a
                // connection. The counter advances whether or not a download was attempted.
                ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
                isInternetPresent = cd.isConnectingToInternet();

                if (isInternetPresent) {
                    SharedPreferences sp_macAddress = getSharedPreferences(CommonUtilities.WiFi_SP, Context.MODE_PRIVATE);
                    serialNo = sp_macAddress.getString("wifi", "-1");
                    imeilNo = sp_macAddress.getString("imei_no", "");
                    // serialNo and imeilNo are set just before starting the task, which only logs
                    // them.
                    downloadReminderData();
                }
                i++;
            } else if (i == 18) {
                // At 18 the counter returns to 0 without a download. The ticks therefore run 0, 1,
                // …, 18, and a refresh is attempted every 19 ticks, about every 19 minutes.
                i = 0;
            } else {
                i++;
            }
            System.out.println("==================================================");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void downloadReminderData() {
        Log.i(TAG, "downloadReminderData");
        // The download runs as an AsyncTask so the network work happens on a background thread.
        // Its results go to the local table and preferences, not back to this caller.
        new DownloadReminderData().execute();
    }

    public void logoutClick() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than from an activity.
        Intent i = new Intent(getApplicationContext(), AuthenticationActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Records a skipped reminder locally as patient id from preferences, the given time and "0",
     * then immediately starts Skip_Reminder_Values_Upload with the current server address. Callers
     * pass either the current patient_time or the sectiondate of an expired notification.
     */
    public void SkipReminder(String Patient_time) {
        Log.e(TAG, "Skip Alarm 'Activity || ScreenOn' or not in a valid screen Reason..........");
        reminder_skip_db.open();
        Log.e(TAG, "1111111111111111111111111111111111111111111111111111111111111111111111111");
        reminder_skip_db.insert123(PatientIdDroid, Patient_time, "0");
        reminder_skip_db.close();
        new Skip_Reminder_Values_Upload(contxt, serviceUrl).execute();
    }

    /**
     * Checks the stored token and patient id against the server before a matched reminder is
     * shown. doInBackground returns the server's response text, or an empty string on any failure,
     * and onPostExecute acts on it on the main thread.
     */
    private class AuthCheck extends AsyncTask<String, Void, String> {
        /**
         * Posts the reminder notification and arms its expiry. It stores the reminder's
         * sectiondate, a new notification id, R_STATUS -1 and the skip minute that alarmTimeCheck
         * later compares against.
         */
        public void notificationBuilder() {
            NotificationCompat.Builder builder = null;
            NotificationChannel notificationChannel = null;
            // On O and later, channel my_channel_01 is created with high importance. The builder
            // below names the same channel id on every version.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String id = "my_channel_01";
                CharSequence name = "reminder";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;

                notificationChannel = new NotificationChannel(id, name, importance);
            }

            Log.e(TAG, "notificationBuilder----------=>");
            builder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.nico)
                    .setContentTitle(getString(R.string.icon_name))
                    .setContentText(getString(R.string.notification))
                    .setOngoing(true)
                    .setChannelId("my_channel_01");

            Intent intent_clinical2 = new Intent(getApplicationContext(), FinalMainActivity.class);
            intent_clinical2.putExtra("Flow", "true");
            TaskStackBuilder stackBuilder = null;

            // The back stack puts the parents declared for AuthenticationActivity under
            // FinalMainActivity, which receives Flow=true. Back from the opened screen therefore
            // follows that parent chain.
            stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(AuthenticationActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(intent_clinical2);

            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent = null;
            // From API 19, FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request
            // code 0, so only the newest reminder notification's intent stays usable.
            if (Build.VERSION.SDK_INT >= 19) {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.setContentIntent(resultPendingIntent);
            builder.setAutoCancel(true);
            // 1 is the public visibility value, so the notification content shows on the lock
            // screen.
            builder.setVisibility(1);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Stores the reminder's patient time and the current server time in the sectiondate
            // preferences file. The same pair is written to REMINDER_PREF below.
            SharedPreferences reminderSp = getSharedPreferences("sectiondate", MODE_PRIVATE);
            SharedPreferences.Editor reminderSp2 = reminderSp.edit();
            reminderSp2.putString("measure_time_skip", Util.get_server_time());
            reminderSp2.putString("sectiondate", patient_time);
            reminderSp2.commit();
            R_ID++;
            // now still holds the device time of the tick that last ran alarmTimeCheck, so adding
            // the duration gives the skip minute. For example, 08:30 PM plus 15 gives 08:45 PM.
            // now is shifted in place, so each added duration builds on the previous one until the
            // next tick resets it.
            now.add(Calendar.MINUTE, intervalLimit);
            System.out.println("After: " + df.format(now.getTime()));
            SharedPreferences R_SP = getSharedPreferences("REMINDER_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor R_Editor = R_SP.edit();
            Log.e(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@notificationBuilder----------=>");
            R_Editor.putInt("R_STATUS", -1);
            R_Editor.putString("measure_time_skip", Util.get_server_time());
            R_Editor.putString("sectiondate", patient_time);
            R_Editor.putInt("R_ID", R_ID);
            R_Editor.putString("R_SKIP_TIME", df.format(now.getTime()));
            R_Editor.commit();
            // The notification is posted only after the state is committed, under the incremented
            // id that the skip check will cancel.
            notificationManager.notify(R_ID, builder.build());

        }


        @Override
        protected void onPostExecute(String result) {
            try {
                // Any result other than the exact invalid-authentication text lets the reminder
                // proceed, including the empty string returned on network failure. Only that text
                // deletes all local reminders.
                if (!result.equals("Invalid AuthenticationID")) {
                    appClass.acquireWakelock();
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // The first in the list of RunningTasks is always the foreground task.
                    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                    String mClassName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();
                    Log.i("onPostExecute-----", mClassName);
                    // This list differs from the one in alarmTimeCheck: AuthenticationActivity is
                    // absent, so with it on top a notification is posted. The listed screens go to
                    // the screen-state check instead.
                    if (!mClassName.equals("com.zaldatix.telehealth.FinalMainActivity") && !mClassName.equals("com.zaldatix.telehealth.Home") && !mClassName.equals("com.zaldatix.telehealth.NewHomeActivity") && !mClassName.equals("com.zaldatix.telehealth.HFPHomeActivity") && !mClassName.equals("com.zaldatix.telehealth.Reminder_Landing_Activity") && !mClassName.equals("com.zaldatix.telehealth.ThanksActivity") && !mClassName.equals("com.zaldatix.telehealth.MyDataActivity") && !mClassName.equals("com.zaldatix.telehealth.FeedbackActivity")) {
                        notificationBuilder();
                    } else {
                        //Pushing Notification if the Screen is in off mode.
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // On a listed screen, a notification is posted only when the screen is
                        // off. With the screen on, FinalMainActivity is opened directly instead,
                        // and no notification id or skip minute is stored.
                        boolean isScreenOn = pm.isScreenOn();
                        if (!isScreenOn) {
                            Log.i("onPostExecute-------", "screen off");
                            notificationBuilder();
                        } else {
                            // Only sectiondate is written to REMINDER_PREF here. R_STATUS is left
                            // unchanged, so no expiry is armed for a reminder opened this way.
                            SharedPreferences reminderSp = getSharedPreferences("REMINDER_PREF", MODE_PRIVATE);
                            SharedPreferences.Editor reminderSp2 = reminderSp.edit();
                            reminderSp2.putString("sectiondate", patient_time);
                            reminderSp2.commit();
                            SharedPreferences reminderSp_1 = getSharedPreferences("sectiondate", MODE_PRIVATE);
                            SharedPreferences.Editor reminderSp2_1 = reminderSp_1.edit();
                            reminderSp2_1.putString("measure_time_skip", Util.get_server_time());
                            reminderSp2_1.putString("sectiondate", patient_time);
                            reminderSp2_1.commit();
                            Log.i("onPostExecute--------", "screen on");
                            Intent rIntent = new Intent(getApplicationContext(), FinalMainActivity.class);
                            rIntent.putExtra("Flow", "true");
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from the service rather than from an activity.
                            rIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(rIntent);
                            Log.i("onPostExecute--------", "screen on finished");
                        }
                    }
                } else {// Invalid authentication: remove the local reminders
                    reminder_db.deleteAll();
                }
            } catch (Exception e) {
                Log.i("onPostExecute--------", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Returns the value of the response element under the last zaldatix node. It returns
            // an empty string when the request fails, when the reply is shorter than 10
            // characters, when parsing fails or when no such node exists.
            String result = "";
            try {
                Log.i(TAG, "Checking device registration MAC-" + serialNo + " IMEI-" + imeilNo);
                String url = serviceUrl + "/droid_website/mob_authentication_checking.ashx";
                HttpResponse response = Util.connect(url, new String[]{"authentication_token", "patient_id"}, new String[]{token, patient_Id});

                if (response == null) {
                    Log.e(TAG, "Connection Failed!");
                    return "";
                }
                //Reading the response from the server
                String resp = Util.readStream(response.getEntity().getContent()).replaceAll("&", "and").replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "");
                resp.toString();

                // Replies under 10 characters are treated as no answer and end the check with an
                // empty result.
                if (resp.length() < 10) {
                    Log.i(TAG, "Authentication Response null");
                    return "";
                }

                //Initializing the XML doc for parsing the XML
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(resp.toString()));
                //Parsing the XML
                Document doc = db.parse(is);
                NodeList nodes = doc.getElementsByTagName("zaldatix");
                // iterate the nodes which has zaldatix tag
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Each node overwrites the previous value, so with several zaldatix nodes the
                    // last response wins.
                    result = Util.getTagValue(nodes, i, "response");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error Reminder downloading and saving  " + e);
            }

            return result;
        }

    }

    /**
     * Fetches the patient's reminder list and settings from the server. When the reply contains
     * patient_reminder nodes, it replaces the local reminder table, the stored patient record and
     * the time-zone and cluster preferences with them.
     */
    private class DownloadReminderData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute Alarm Service");
            if (result.equalsIgnoreCase("AuthenticationError")) ;
        }

        @Override
        protected String doInBackground(String... arg0) {
            // result carries the last mob_response value. It is also what onPostExecute receives.
            String result = "";
            try {
                Log.i(TAG, "Checking device registration MAC-" + serialNo + " IMEI-" + imeilNo);
                String url = serviceUrl + "/droid_website/mob_get_patient_reminder_details.ashx";
                HttpResponse response = Util.connect(url, new String[]{"authentication_token", "patient_id"}, new String[]{token, patient_Id});

                if (response == null) {
                    Log.e(TAG, "Connection Failed!");
                    return "";
                }
                //Reading the response from the server
                String resp = Util.readStream(response.getEntity().getContent()).replaceAll("&", "and").replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "");
                resp.toString();

                // Replies under 10 characters are treated as no data, and the local table is left
                // as it was.
                if (resp.length() < 10) {
                    Log.i(TAG, "Reminder data null");
                    return "";
                }

                //Initializing the XML doc for parsing the XML
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(resp.toString()));
                //Parsing the XML
                Document doc = db.parse(is);
                NodeList patient_reminders = doc.getElementsByTagName("patient_reminder");
                // iterate the nodes which has patient_reminder tag
                for (int i = 0; i < patient_reminders.getLength(); i++) {
                    result = Util.getTagValue(patient_reminders, i, "mob_response");
                }

                // An AuthenticationError reply returns before any local data is touched.
                if (result.equals("AuthenticationError")) {
                    return result;
                }

                NodeList reminder_nodes = doc.getElementsByTagName("reminder");
                NodeList patient_details_nodes = doc.getElementsByTagName("patient_details");
                // Local data is replaced only when at least one patient_reminder node exists. The
                // old table is deleted first, so a reply with that node but no reminder elements
                // leaves the table empty.
                if (patient_reminders.getLength() > 0) {
                    // clear the current reminder list
                    reminders.clear();
                    // Remove all the existed reminders from the local database
                    reminder_db.deleteAll();
                    // read each reminder node in the xml and convert into local reminder object
                    for (int i = 0; i < reminder_nodes.getLength(); i++) {
                        // Each reminder takes its patient id from the first patient_details node.
                        // A missing or non-numeric id or duration throws into the outer catch
                        // after deleteAll and before any insert, leaving the local table empty
                        // until a later download succeeds.
                        ClassReminder r = new ClassReminder();
                        r.setPatientId(Integer.parseInt(Util.getTagValue(patient_details_nodes, 0, "patient_id")));
                        r.setReminderId(Integer.parseInt(Util.getTagValue(reminder_nodes, i, "reminder_id")));

                        r.setReminderTime(Util.getTagValue(reminder_nodes, i, "reminder_time"));

                        r.setDuration(Integer.parseInt(Util.getTagValue(reminder_nodes, i, "reminder_duration")));

                        Log.i("AlarmService:", "reminder_duration :" + Integer.parseInt(Util.getTagValue(reminder_nodes, i, "reminder_duration")));
                        r.setCreatedDateAndTime(Util.getTagValue(reminder_nodes, i, "created_date"));

                        // Downloaded reminders start with status 0, which alarmTimeCheck changes
                        // to 1 when one fires.
                        r.setStatus(0);
                        reminders.add(r);

                    }

                    // Settings from the first patient_details node go to Login_db, CLUSTER_SP and
                    // USER_SP, so the next tick reads the new time zone and patient id.
                    time_zone = Integer.parseInt(Util.getTagValue(patient_details_nodes, 0, "time_zone"));
                    time_slot = Util.getTagValue(patient_details_nodes, 0, "patient_time_slot");
                    apk_type = Util.getTagValue(patient_details_nodes, 0, "cluster");
                    patientId = Util.getTagValue(patient_details_nodes, 0, "patient_id");
                    ClassUser loginData = new ClassUser();
                    loginData.setPatientId(patientId);
                    loginData.setFullName("");
                    loginData.setNickName("");
                    loginData.setDbo("");
                    loginData.setSex("");
                    loginData.setType(time_slot);
                    loginData.setContractcode("");

                    login_db.insert_Patient_Data(loginData);


                    SharedPreferences sp5 = getSharedPreferences(CommonUtilities.CLUSTER_SP, Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp5.edit();
                    ed.putString("clustorNo", apk_type);
                    ed.putInt("time_zone_id", time_zone);
                    ed.commit();

                    SharedPreferences sp2 = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed2 = sp2.edit();
                    ed2.putString("patient_id", patientId);
                    ed2.commit();

                    // sort/order the reminders based on the reminder time
                    Collections.sort(reminders, new Comparator<ClassReminder>() {
                        // The comparator parses hh:mm a with Locale.US, so 08:30 AM sorts before
                        // 01:15 PM. A null time compares as equal. An unparseable time throws
                        // IllegalArgumentException out of the sort into the outer catch, after the
                        // old table was already cleared.
                        DateFormat f = new SimpleDateFormat("hh:mm a", Locale.US);

                        @Override
                        public int compare(ClassReminder o1, ClassReminder o2) {
                            try {
                                if (o1.getReminderTime() != null && o2.getReminderTime() != null) {
                                    return f.parse(o1.getReminderTime()).compareTo(f.parse(o2.getReminderTime()));
                                }
                                return 0;
                            } catch (ParseException e) {
                                throw new IllegalArgumentException(e);
                            }
                        }
                    });

                    for (int i = 0; i < reminders.size(); i++) {
                        DateFormat datetimeJ = new SimpleDateFormat("M/dd/yyyy", Locale.US);
                        //get current date time with Calendar()
                        Calendar cal = Calendar.getInstance();
                        // Each reminder is inserted in sorted order, stamped with the device's
                        // current date in M/dd/yyyy form.
                        String datetimecToday = datetimeJ.format(cal.getTime());

                        reminder_db.insertReminder(reminders.get(i), datetimecToday);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error Reminder downloading and saving  " + e);
            }

            return result;

        }

    }

}
