/*
 * Screen for typing a blood oxygen value by hand and saving it as a measurement. The Next button
 * runs nextClick. nextClick accepts only 1 to 3 characters with no decimal point and a non-zero
 * value. A valid value is written through Pulse_db as a ClassMeasurement, and its text and the
 * returned row id go to ShowPulseActivity before this screen finishes. Invalid or unparsable input
 * goes to errorShow instead, which shows a message from the "ERROR_MSG" preferences and disables
 * Next for about three seconds. A focus listener redraws the border of the input box, and
 * onPostResume moves accessibility focus to the prompt after a short delay.
 */
package com.zaldatix.telehealth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.dal.Pulse_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Suppresses the warning for setBackgroundDrawable, which is still used on devices older than
 * Jelly Bean.
 */
@SuppressWarnings("deprecation")
public class PulseEntry extends Titlewindow {
    /**
     * Database helper that nextClick uses to insert the measurement row.
     */
    Pulse_db dbcreate1 = new Pulse_db(this);

    private String TAG = "PulseEntry";
    /**
     * Row id returned by the insert, forwarded to ShowPulseActivity as the "pulseid" extra.
     */
    private int pulseId;
    private TextView txt_errorMsg;
    private TextView percent;
    private TextView oxygenText;
    private RelativeLayout oxygenParent;
    private EditText edtoxy;
    private Button Pulse_Next;
    private TextView pulseMessage;

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            nextClick();
        }
    };



    private boolean isOxygenFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulse_entry);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
        appClass.isSupportEnable = true;

        txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
        Pulse_Next = (Button) findViewById(R.id.btn_pulseNext);
        oxygenText = (TextView) findViewById(R.id.oxygentext);
        percent = (TextView) findViewById(R.id.percent);
        pulseMessage = (TextView) findViewById(R.id.pulsemessage);
        // typeface of labels and button
        Typeface myTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/FrutigerLTStd-Roman.otf");
        oxygenText.setTypeface(myTypeface, Typeface.NORMAL);
        Typeface pulse = Typeface.createFromAsset(getAssets(),
                "fonts/FrutigerLTStd-Light.otf");
        percent.setTypeface(pulse, Typeface.BOLD);
        pulseMessage.setTypeface(myTypeface, Typeface.BOLD);

        oxygenParent = (RelativeLayout) findViewById(R.id.oxygenParent);
        edtoxy = (EditText) findViewById(R.id.oxygenvalue);
        // Each focus change builds a new white drawable for the parent layout rather than
        // restyling the EditText itself, so the border colour shows whether the field is focused.
        edtoxy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.WHITE);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The stroke uses the logical display density. For example, a density of 2.0
                // gives round(2 * 2.0) = 4 px.
                int pixel = Math.round(2 * metrics.density); // 2 is the stroke size in dp
                if (hasFocus) {
                    isOxygenFocus = true;
                    gd.setStroke(pixel, getResources().getColor(R.color.Mob_Orange_Dark));
                } else {
                    gd.setStroke(pixel, getResources().getColor(R.color.Mob_EditText_Border));

                }
                // View.setBackground exists only from API 16, so older devices fall back to the
                // deprecated setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    oxygenParent.setBackgroundDrawable(gd);
                } else {
                    oxygenParent.setBackground(gd);
                }
            }
        });
        Pulse_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event is logged before validation, so it records every press, valid
                // or not.
                appClass.appTracking("Blood Oxygen manual entry page", "Click on Next button");
                if (isOxygenFocus) {
                    nextClick();
                } else {
                    nextClick();
                }
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The delayed task runs on the executor's worker thread, so the accessibility event is
        // posted back to the UI thread before it touches the view.
        Runnable task = new Runnable() {
            public void run() {
                PulseEntry.this.runOnUiThread(new Runnable() {
                    public void run() {
                        pulseMessage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                });
            }
        };
        ScheduledExecutorService worker =
                Executors.newSingleThreadScheduledExecutor();
        // After shutdown() no new tasks are accepted, but under the scheduled executor's default
        // policy the already-delayed task still runs, and the thread then ends.
        worker.schedule(task, appClass.Ms_500, TimeUnit.MILLISECONDS);
        worker.shutdown();
    }

    /**
     * Back is swallowed, so the user can leave only through Next.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the field once for a numeric check, then re-reads it for each length, dot and parse
     * step. Example: "97" parses to 97.0, has length 2, no dot and is non-zero, so it is saved.
     * "9.7", "1000" and "0" fail the check and show the error. "abc" makes parseDouble throw, and
     * the catch block shows the same message.
     */
    private void nextClick() {
        try {
            String str_pulseStr = edtoxy.getText().toString();
            double pulseEntry;
            // An empty field or a lone "." is mapped to 0 instead of being parsed, so the validity
            // check below rejects it without an exception.
            if (!str_pulseStr.equals("") && !str_pulseStr.equals(".")) {
                pulseEntry = Double.parseDouble(str_pulseStr);
            } else {
                pulseEntry = 0;
            }
            Log.i(TAG, "VALUE:" + pulseEntry);
            // Valid means 1 to 3 characters, no decimal point and a non-zero value; whole numbers
            // from 1 to 999 pass.
            if (edtoxy.getText().toString().length() >= 1
                    && edtoxy.getText().toString().contains(".") == false
                    && edtoxy.getText().toString().length() <= 3 && pulseEntry != 0) {
                SharedPreferences sp = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0);
                int flow = sp.getInt("flow", 0);
                // In flow 1 a new section timestamp is stored in the patient's time zone. It has
                // to be written before the measurement reads "sectiondate" below. commit() writes
                // it synchronously.
                if (flow == 1) {
                    SharedPreferences sectionShredPrefs = getSharedPreferences("sectiondate", 0);
                    SharedPreferences.Editor sectionEditor = sectionShredPrefs.edit();
                    String timeInPatientTimeZone = Util.get_patient_time_zone_time(this);
                    sectionEditor.putString("sectiondate", timeInPatientTimeZone);
                    sectionEditor.commit();
                }
                // 12-hour clock with an AM/PM marker; Locale.US keeps the marker and digits in
                // English whatever the device locale is.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                String updateDate = sdf.format(new Date());
                ClassMeasurement ac = new ClassMeasurement();
                ac.setStatus(0);
                ac.setOxygen_Value(Integer.parseInt(edtoxy.getText().toString()));
                ac.setLast_Update_Date(updateDate);
                ac.setPressure_Value(Integer.parseInt("00"));
                ac.setInputmode(1);
                // Defaults used when nothing is stored: section "0" and time slot "AM".
                String sectiondate = getSharedPreferences("sectiondate", 0).getString("sectiondate", "0");
                String timeslot = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0).getString("timeslot", "AM");
                ac.setSectionDate(sectiondate);
                ac.setTimeslot(timeslot);
                pulseId = dbcreate1.InsertOxymeterMeasurement(ac);
                // open activity to display pulse value
                Log.e(TAG, "Saving pulse value to db");

                Intent myIntent = new Intent(PulseEntry.this,
                        ShowPulseActivity.class);
                // The raw text is copied into the intent before the field is cleared below;
                // reversing these steps would send an empty string.
                myIntent.putExtra("pulse", edtoxy.getText().toString());
                myIntent.putExtra("pulseid", pulseId);

                edtoxy.setText("");
                Log.e(TAG, "Redirecting to show pulse page");

                // finish() right after starting the next screen, together with the empty
                // transition, replaces this page with no animation and no back-stack entry.
                startActivity(myIntent);
                finish();
                Util.stopPlaySingle();
                overridePendingTransition(0, 0);
            } else {
                {
                    Log.e(TAG, "invalid pulse entry by user");
                    SharedPreferences errorSp = getSharedPreferences("ERROR_MSG", 0);
                    String invalidInput = errorSp.getString("OxygenValidationErrorMessage", "-1");
                    errorShow(invalidInput);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not save pulse entry", e);
            errorShow(getSharedPreferences("ERROR_MSG", 0).getString("OxygenValidationErrorMessage", "-1"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Shows the message and disables Next. A Timer fires after 3000 ms and, on the UI thread,
     * hides the message, re-enables the button and cancels itself, so the repeating period never
     * produces a second run. Cancelling earlier animations and resetting alpha to 1 first keeps a
     * repeated call fully visible. A missing message arrives as the default "-1".
     */
    public void errorShow(String str_msg) // error
    {
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(str_msg);
        Pulse_Next.setEnabled(false);

        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                PulseEntry.this.runOnUiThread(new Runnable() {
                    public void run() {
                        txt_errorMsg.animate().alpha(0.0f);
                        txt_errorMsg.setVisibility(View.GONE);
                        Pulse_Next.setEnabled(true);
                        t.cancel();

                    }
                });

            }
        }, 3000, 3000);
    }
}
