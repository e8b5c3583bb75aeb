/*
 * Reads one weight from a Bluetooth scale, saves it and opens the result screen. onCreate sets up
 * the screen, asks for coarse location where the API level needs it, and starts a short timer
 * thread whose end shows the welcome text. CheckBlueToothState, BTDiscoverable and
 * getPairedDevices take the scale's MAC address from the launch extras. They then either start
 * BTConnector at once for a bonded device, or run discovery until an ACTION_FOUND broadcast
 * matches the address. BTConnector retries an RFCOMM connection and decodes one frame into pounds
 * in result_re. onPostExecute then stores a ClassWeight row and opens ShowWightActivity. The
 * shared fields btc, cancel_flag, redirectFlag and socket let onStop stop the task, the receivers
 * and the delayed redirects.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassWeight;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.Weight_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.PINReceiver;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class P724Activity extends Titlewindow{

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Frame animation of the scale image; it is started in onCreate but stays invisible until
     * setwelcome's animator ends.
     */
    AnimationDrawable rocketAnimation;
    ImageView rocketImage;
    BackgroundThread backgroundThread;
    ObjectAnimator ObjectAnimator, AnimPlz;
    TextView txtwelcom,txtReading;
    /**
     * Row id returned by Weight_db.InsertWeight and passed to ShowWightActivity as "measureId".
     */
    int measureId;
    private TextView txt_errorMsg;
    private GlobalClass appClass;

    /**
     * Registered in getPairedDevices for PAIRING_REQUEST broadcasts only when the scale is not
     * already bonded, and unregistered in onStop.
     */
    private final BroadcastReceiver mybroadcast = new PINReceiver();
    private String TAG = "P724Activity Sierra";
    Weight_db dbcreateweight = new Weight_db(this);
    Sensor_db dbSensor = new Sensor_db(this);
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Shared between BTConnector.connect, which writes the decoded pound value here, and
     * onPostExecute, which saves and forwards it; the initial "0, 0" is what remains when no
     * reading was decoded.
     */
    private String result_re = "0, 0";
    /**
     * When onPostExecute finds this at 1, it resets it to 0 and skips saving the reading.
     */
    public int back=0;
    TextView textView =   null;

    private ProgressDialog progressDialog = null;
    /**
     * Set from the "macaddress" extra; doInBackground only looks up a device when this is 17
     * characters long, the length of a colon-separated Bluetooth address.
     */
    String macAddress = "";
    private String pageName = "Weight Sensor Page";
    private final static String DEVICE_NAME = "Electronic Scale";

    public static final String PREFS_NAME_SCHEDULE = "DroidPrefSc";
    private static final String PREFS_NAME_TIME = "TimePrefSc";

    /**
     * Socket of the current connection attempt; kept as a field so onStop can close it and end a
     * blocking connect or read.
     */
    BluetoothSocket socket = null;
    BluetoothDevice device = null;

    /**
     * Digit table for getHex: a nibble value 0 to 15 indexes the matching hex character.
     */
    private static final String HEXES = "0123456789ABCDEF";
    public static final int REQUEST_DISCOVERABLE_CODE = 42;
    /**
     * The well-known Serial Port Profile UUID, used to open an RFCOMM socket to the scale.
     */
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Selects between the weight path (0) and the blood-pressure texts and delays (1); it starts
     * at 0 and this class never assigns it, so the weight branches are the ones taken.
     */
    private int deviceType = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "TIME_DIFF onCreate: called");
        setContentView(R.layout.activity_aand_dreader);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
        appClass = ((GlobalClass) getApplicationContext());
        appClass.isEllipsisEnable = true;
        appClass.isSupportEnable = false;

        txt_errorMsg = findViewById(R.id.txt_errorMsg);
        Log.e(TAG, "P724 BT page started");
        Button btnAAndDManuval = (Button) findViewById(R.id.aAndDManuval);
        txtwelcom = (TextView) findViewById(R.id.txtwelcome);
        txtReading = findViewById(R.id.takereading);
        rocketImage = (ImageView) findViewById(R.id.loading);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
        txtwelcom.setTypeface(font, Typeface.BOLD);
        txtReading.setTypeface(font,Typeface.NORMAL);
        // If decoding the animation frames runs out of memory, a single static frame is used as
        // the background instead, so the image still has something to show.
        try {
            rocketImage.setBackgroundResource(R.drawable.weight_animation);
            rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
            rocketAnimation.start();
            rocketImage.setVisibility(View.INVISIBLE);
        } catch (java.lang.OutOfMemoryError exception) {
            android.util.Log.i("exception", exception.toString());
            rocketImage.setBackgroundResource(R.drawable.scale0013);
        }

        // A failure to read the PIN from the sensor table is ignored and the screen continues
        // without setting it.
        try {
            Constants.setPIN(dbSensor.SelectWTPIN());
        } catch (Exception e) {

        }

        // Manual entry stops the scale search first: cancel(true) interrupts the task thread, and
        // cancel_flag makes a late onPostExecute discard its result.
        btnAAndDManuval.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                appClass.appTracking(pageName, "Click on Manual entry button");
                Intent p1 = new Intent(P724Activity.this, WeightEntry.class);
                btc.cancel(true);
                cancel_flag = true;
                finish();
                startActivity(p1);
            }
        });

        // On API 23 and above the Bluetooth check waits for coarse location, which discovery
        // results need; onRequestPermissionsResult continues the flow once the user answers.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                CheckBlueToothState();
            }
        } else {
            CheckBlueToothState();
        }

        // Runs independently of the Bluetooth flow: after about 420 ms it makes handler call
        // setwelcome on the main thread.
        textView = new TextView(this);
        backgroundThread = new BackgroundThread();
        backgroundThread.setRunning(true);
        backgroundThread.start();
        Log.i(TAG, "-------------------oncreate--------------  p724  activity");


    }

    /**
     * Shortly after the activity resumes, sends an accessibility event
     * for the welcome text so accessibility services announce it.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Runnable runnable = new Runnable() {
            public void run() {
                txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // The executor's thread sends the event 500 ms later so it follows the layout pass of the
        // resumed screen.
        ScheduledExecutorService worker =
                Executors.newSingleThreadScheduledExecutor();
        appClass.getClass();
        worker.schedule(runnable, 500, TimeUnit.MILLISECONDS);
        // shutdown refuses new tasks but lets the already scheduled delayed task run, after which
        // the executor thread ends.
        worker.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The granted case continues into CheckBlueToothState; the case has no break and falls
        // into the empty default.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                try {
                    // A denial, or a cancelled dialog with an empty grantResults, opens manual
                    // entry instead.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "coarse location permission granted");
                        CheckBlueToothState();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), WeightEntry.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                } catch (Exception e) {

                }
            }

            default: {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the whole layout with the single textView, so views found in onCreate are no longer
     * on screen afterwards.
     */
    public void setMessage(String string) {
        textView.setTextSize(20);
        textView.setText(string);
        setContentView(textView);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message is only sent at the end of BackgroundThread.run, so join returns almost
            // at once; the loop repeats join if it is interrupted.
            P724Activity.this.setProgressBarIndeterminateVisibility(false);
            boolean retry = true;
            while (retry) {
                try {
                    backgroundThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            P724Activity.this.setwelcome();
        }
    };

    /**
     * Simple delay thread: setRunning must be called before start, because it resets the countdown
     * that run consumes.
     */
    public class BackgroundThread extends Thread {
        volatile boolean running = false;
        int cnt;

        /**
         * Sets the countdown to 6 along with the flag; with the post-decrement check in run the
         * loop sleeps 7 times, about 7 × 60 = 420 ms.
         */
        void setRunning(boolean b) {
            running = b;
            cnt = 6;
        }

        public void run() {
            while (running) {
                try {
                    sleep(60);
                    // cnt-- compares the old value, so the loop ends on the pass that sees 0,
                    // after passes with 6, 5, 4, 3, 2, 1 and 0.
                    if (cnt-- == 0) {
                        running = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Posted after the loop ends, whether the countdown ran out or running was cleared
            // elsewhere.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Cuts digits toward zero: positives use FLOOR and negatives CEILING, e.g. 2.57 with 1 decimal
     * gives 2.5 and -2.57 gives -2.5. String.valueOf keeps the short decimal form rather than the
     * full binary expansion.
     */
    private static BigDecimal truncateDecimal(double x, int numberofDecimals) {
        if (x > 0) {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
        }
    }

    /**
     * Returns true only when the stored "welcome" value was 0 before this call; a missing key
     * reads as -1 and gives false. With flag 1 it also stores 1, and the result still reflects the
     * value read before that write.
     */
    public Boolean preferenceWelcome(int flag) {

        try {
            Boolean retu;
            SharedPreferences pref = this.getSharedPreferences(PREFS_NAME_SCHEDULE, 0);
            int i = pref.getInt("welcome", -1);
            if (flag == 1) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("welcome", 1);
                editor.commit();
            }
            retu = (i == 0) ? true : false;

            return retu;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Reads the saved server time string and passes numbers cut from fixed positions to
     * TestDate.setCalender: characters 6 to 9 first, then 0 to 1, 3 to 4, 11 to 12, 14 to 15 and
     * 17 to 18.
     */
    public void getSavedTime1() {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME_TIME, 0);
        String timezone = pref.getString("timezone", "00");
        Log.i(TAG, "inside getSavedTime fn; rest servertime " + timezone);
        // The string must be at least 19 characters with digits at those positions. The
        // two-character default "00" makes substring throw, which the try block in onPostExecute
        // turns into the invalid-data message.
        TestDate.setCalender(Integer.parseInt(timezone.substring(6, 10)),
                Integer.parseInt(timezone.substring(0, 2)),
                Integer.parseInt(timezone.substring(3, 5)),
                Integer.parseInt(timezone.substring(11, 13)),
                Integer.parseInt(timezone.substring(14, 16)),
                Integer.parseInt(timezone.substring(17,19)));
    }

    /**
     * Formats to at most one decimal with DecimalFormat's default half-even rounding, then parses
     * back, e.g. 12.34 becomes "12.3" and then 12.3.
     */
    public double round(double pressure) {
        String DECIMAL_PLACES = "#.#";
        DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_PLACES);
        return Double.valueOf(decimalFormat.format(pressure));
    }

    /**
     * Builds upper-case hex pairs each followed by a space, e.g. {0x0A, 0xFF} with length 2 gives
     * "0A FF ". A length of 0 or less never reaches zero after decrementing, so every byte of raw
     * is formatted; this happens when read returns -1.
     */
    public String getHex(byte[] raw, int length) {
        Log.i(TAG, "Get Hex...");
        if (raw == null) {
            return null;
        }
        // Three characters per byte: two hex digits and the separating space.
        final StringBuilder hex = new StringBuilder(3 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4));
            hex.append(HEXES.charAt((b & 0x0F)));
            hex.append(" ");
            // stop after the given number of bytes
            if (--length == 0) {
                break;
            }
        }
        return hex.toString();
    }

    /**
     * Single-use connect task: the parameter is not read, the device is looked up from macAddress
     * on each attempt, and the decoded reading travels through result_re.
     */
    public class BTConnector extends AsyncTask<BluetoothDevice, String, String> {

        String progress = "";
        /**
         * Checked on every retry; set only through setIsTaskCancelled, which onStop calls, so the
         * retry loop ends even when cancel(true) alone would not stop it.
         */
        boolean mIsTaskCancelled = false;

        void setIsTaskCancelled(boolean taskCancelled){
            Log.d(TAG,"setIsTaskCancelled: loop is set to be cancelled");
            mIsTaskCancelled = taskCancelled;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns result_re after a successful read, or "" when cancelled, when every attempt
         * fails or when an exception escapes; onPostExecute treats "" as a connection failure.
         */
        @Override
        protected String doInBackground(BluetoothDevice... params) {
            try {
                Log.d(TAG, "TIME_DIFF doInBackground: BTConnector task started");
                BluetoothDevice device = null;
                Log.e(TAG, "Background started to connect scale");
                // Up to 500001 attempts; a failed attempt whose socket was created waits the 3 s
                // sleep inside connect before trying again.
                for (int i = 0; i <= 500000; i++) {
                    if(mIsTaskCancelled){
                        Log.d(TAG,"doInBackground: loop is broken.");
                        return "";
                    }
                    // onStop or CheckBlueToothState may not have set the adapter yet on this
                    // thread's first pass.
                    if (mBluetoothAdapter == null) mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // If the address is not exactly 17 characters, device stays null and connect
                    // fails inside its first try block, so the loop simply retries.
                    if (macAddress.trim().length() == 17) {
                        device = mBluetoothAdapter.getRemoteDevice(macAddress);
                        Log.i(TAG, " P724 macAddress" + macAddress);
                    }

                    // connect returns true only after one frame has been read and decoded into
                    // result_re.
                    if (connect(device)) {
                        Log.i(TAG, "Zaldatix : Connection successful for 1 ");
                        return result_re;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return "";
            }
            return "";
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected void onPostExecute(String result) {
            // cancel_flag is set by the manual-entry button and onStop; when set, the result is
            // dropped so no record is saved and no screen is opened.
            if (cancel_flag) {
                Log.i(TAG, "return on post exec)");
                return;
            }
            Log.i(TAG, "onPostExecute()");

            // The section date must be stored before the weight record is built below, because the
            // record reads it back from the same "sectiondate" preference.
            int flow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).getInt("flow", 0);
            if (flow == 1) {
                SharedPreferences.Editor editor = P724Activity.this.getSharedPreferences("sectiondate", 0).edit();
                editor.putString("sectiondate", Util.get_patient_time_zone_time(P724Activity.this));
                editor.commit();
            }

            // A value with a minus sign ends here without saving or showing an error.
            if (result_re.contains("-")) {
                Log.i(TAG,"return on post, exit due to negative reading.");
                return;
            }
            if(back==1){
                back=0;
            }
            else{
                Log.i(TAG, "PROGRESS_BAR_TYPE end ");
                ContentValues contentValues = new ContentValues();
                String patientid = Constants.getdroidPatientid();
                // Any non-empty result is replaced by result_re, so the saved and shown value is
                // always the shared decoded reading.
                if (result.trim().length() > 0) {
                    result = result_re;
                }

                Log.i(TAG, "onPostExecute()");
                // An empty string from doInBackground means no reading, and the screen stays open
                // with a fading error.
                if (result.trim().length() == 0) {

                    String error = getApplicationContext().getString(R.string.unabletoconnectbluetooth);

                    String recheck = getApplicationContext().getString(R.string.pleasetry);
                    errorShow(error);
                    return;

                } else {
                    try {

                        // A two-character current time triggers loading the saved server time
                        // first; exceptions from that parsing fall into the invalid-data catch.
                        int i = TestDate.getCurrentTime().length();
                        if (i == 2) {
                            getSavedTime1();
                        }

                        if (deviceType == 0) {

                            ClassWeight objClassWeight = new ClassWeight();
                            objClassWeight.setPatientID(patientid);
                            objClassWeight.setWeightInKg(result_re);
                            objClassWeight.setInputmode(0);

                            // Without saved values the timeslot defaults to "AM" and the section
                            // date to "0".
                            SharedPreferences timeslotPrefs = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0);
                            String timeslot = timeslotPrefs.getString("timeslot", "AM");
                            objClassWeight.setTimeslot(timeslot);

                            SharedPreferences sectionDatePrefs = P724Activity.this.getSharedPreferences("sectiondate", 0);
                            String sectionDate = sectionDatePrefs.getString("sectiondate", "0");
                            objClassWeight.setSectionDate(sectionDate);
                            // InsertWeight's return value becomes measureId so the result screen
                            // can refer to the stored row.
                            measureId = dbcreateweight.InsertWeight(objClassWeight);
                        }

                        if (deviceType == 0) {
                            Intent intent1 = new Intent(P724Activity.this, ShowWightActivity.class);
                            intent1.putExtra("text", result_re);
                            intent1.putExtra("measureId", measureId);
                            startActivity(intent1);
                            overridePendingTransition(0, 0);
                            finish();
                            return;
                        }
                    } catch (Exception e) {

                        String invalid = getApplicationContext().getString(R.string.invaliddata);
                        errorShow(invalid);
                        return;
                    }
                }
                // An empty result string or a failed save returns above. This opens the
                // result screen with the last measureId and type 0.
                if (deviceType == 0) {
                    Intent intent1 = new Intent(P724Activity.this, ShowWightActivity.class);
                    intent1.putExtra("text", result_re);
                    intent1.putExtra("measureId", measureId);
                    intent1.putExtra("type", 0);
                    startActivity(intent1);
                    overridePendingTransition(0, 0);
                    finish();
                    return;
                }
            }
            Log.i(TAG, "onPostExecute() end");
        }

        /**
         * Makes one connection attempt and reads one frame; every failure path closes what was
         * opened and returns false so doInBackground can retry.
         */
        protected boolean connect(BluetoothDevice device) {
            InputStream mmInStream = null;
            OutputStream mmOutStream = null;
            isSocketConnect = false;

            // Discovery is cancelled before connecting, because an ongoing Bluetooth scan slows
            // RFCOMM connections.
            mBluetoothAdapter.cancelDiscovery();
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_SECURE);
                Log.i(TAG, " : Connection socket " + device.getName());
                if (socket == null) {
                    Log.i(TAG, " : Connection socket failed" + device.getName());
                    return false;
                }
            } catch (Exception e) {
                Log.e(this.toString(), "Exception 1" + e.getMessage());
                e.printStackTrace();
                try {
                    if (mmInStream != null) mmInStream.close();
                    if (mmOutStream != null) mmOutStream.close();
                    if (socket != null) socket.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return false;
            }

            try {
                // Waits 3 s before connect; connect blocks until the link is up or throws, which
                // the outer catch turns into a false return.
                Thread.sleep(3000);
                socket.connect();

                try {
                    // Bonding is requested only after the socket connects, and its failure is
                    // ignored so the reading can still be taken; below KITKAT the method is
                    // reached through reflection.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        device.createBond();
                    } else {
                        Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                        createBondMethod.invoke(device);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // isSocketConnect is set before the streams are fetched, so it is true even if
                // getting a stream then fails.
                try {
                    Log.i(TAG, " : Connected socket " + device.getName());
                    isSocketConnect = true;
                    mmInStream = socket.getInputStream();
                    mmOutStream = socket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, " : Conenction Failed...\n");
                    socket.close();
                    return false;
                }

                if (mmInStream == null || mmOutStream == null) {
                    Log.e(TAG, " : Stream is null in the scale ");
                    try {
                        if (mmInStream != null) mmInStream.close();
                        if (mmOutStream != null) mmOutStream.close();
                        if (socket != null) socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                Log.i(TAG, " : Connected to device " + device.getName() + "\n");

                // A fresh zero-filled buffer per attempt: if the frame is shorter than 6 bytes,
                // bytes 4 and 5 read as 0 and the result is "0.0".
                byte[] buffer = new byte[1024];
                int bytes;
                // A single read takes whatever the scale has sent so far, up to 1024 bytes, and it
                // is treated as one whole frame.
                bytes = mmInStream.read(buffer);

                String  hexValue1= getHex(buffer,bytes);
                Log.i(TAG,"< "+hexValue1);

                DecimalFormat precision = new DecimalFormat("00");

                // bytes 4 (high) and 5 (low) hold the weight in tenths of a kilogram
                String lowHex = Integer.toHexString(buffer[5] & 0xFF);
                String highHex = Integer.toHexString(buffer[4] & 0xFF);
                // Padding keeps each byte two digits wide before joining. Without it, 0x02 and
                // 0x0B would join as "2b" (43) instead of "020b" (523).
                if (lowHex.trim().length() == 1) {
                    lowHex = "0" + lowHex;
                }
                if (highHex.trim().length() == 1) {
                    highHex = "0" + highHex;
                }
                Log.i(TAG, "Got wt kg..." + Integer.parseInt(highHex + lowHex, 16) / 10.0F);

                // For example, byte 4 = 0x02 and byte 5 = 0xBC give "02bc" = 700, which is 70.0
                // kg.
                double weightInKg = Integer.parseInt(highHex + lowHex, 16) / 10.0F;
                Log.i(TAG, "Got wt old lbs..." + (float) Util.round(weightInKg * 2.204));

                // Multiplies the raw tenths by 10 to get hundredths of a kilogram; the hex text is
                // parsed straight back, so the value is unchanged, e.g. 700 becomes 7000.
                String hexValue = Integer.toHexString(Integer.parseInt("" + Integer.parseInt(highHex + lowHex, 16) * 10));
                Log.i(TAG, " hex val in kg bin.." + hexValue);

                // kg to lb with factor 0x2B0F / 0xC350, rounded to steps of 0.2 lb
                String weightInLbs = "" + (Integer.parseInt(hexValue, 16) * Integer.parseInt("2B0F", 16)
                        / Integer.parseInt("C350", 16) + 1) / 2 * 2 / 10.0F;
                Log.i(TAG, "Got wt new hex formula  lbs wt..." + weightInLbs);

                // Worked through for 7000: 7000 × 11023 = 77161000; dividing by 50000 gives 1543,
                // plus 1 is 1544, halved and doubled is 1544, giving 154.4. The int product stays
                // in range up to a raw value of 19481 (1948.1 kg).
                result_re = weightInLbs;
                Log.i(TAG, "Got wt pound..." + result_re);
                return true;
            } catch (Exception e) {
                Log.e(this.toString(), "IOException 1 " + e.getMessage());
                e.printStackTrace();
            }

            // Reached only when connecting or reading threw; streams and socket are closed before
            // the retry.
            try {
                if (mmInStream != null) mmInStream.close();
                if (mmOutStream != null) mmOutStream.close();
                if (socket != null) socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Runs on the main thread from handler, so its sleep holds up the UI for 500 ms for the weight
     * case.
     */
    private void setwelcome() {
        // On a first visit (stored value 0) the second call also stores 1 and sets the text; later
        // visits set the same weight text through the else branch.
        if (preferenceWelcome(0)) {
            if (deviceType == 0) {
                if (preferenceWelcome(1)) {
                    String ENTER_WT = getString(R.string.enterweightbluetooth);
                    txtwelcom.setText(ENTER_WT);
                }
            } else if (deviceType == 1) {
                String ENTER_WT = getString(R.string.checkbloodpressure);
                txtwelcom.setText(ENTER_WT);
            }
        } else {
            if (deviceType == 0) {
                String ENTER_WT = getString(R.string.enterweightbluetooth);
                txtwelcom.setText(ENTER_WT);
            } else if (deviceType == 1) {
                String ENTER_WT = getString(R.string.checkbloodpressure);
                txtwelcom.setText(ENTER_WT);
            }
        }

        try {
            if (deviceType == 0) {
                Thread.sleep(500);
            } else if (deviceType == 1) {
                Thread.sleep(1500);
            }
        } catch (InterruptedException e) {
        }

        // A translation from 0 to 0 moves nothing; it only provides a delay of the default
        // animator duration before the listener shows the scale image.
        AnimPlz = android.animation.ObjectAnimator.ofFloat(txtwelcom, "translationY", 0f, 0f);

        AnimPlz.start();
        // The listener is added after start, which still works because the end is reported later
        // on the main thread.
        AnimPlz.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG,"AnimPlz");
                rocketImage.setVisibility(View.VISIBLE);
            }
        });
    }



    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Shows msg at full opacity and hides it again about 3 s later; each call starts its own
     * Timer.
     */
    public void errorShow(String msg) {
        // Stops any fade still running from an earlier message, so the new text is not faded out
        // at once.
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.setText(msg);
        // Timer runs on its own thread, so the hiding step is posted back with runOnUiThread; the
        // timer cancels itself after the first run, so the 3000 ms period never repeats.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewPropertyAnimator animator = txt_errorMsg.animate();
                        animator.alpha(0.0f);
                        txt_errorMsg.setVisibility(View.GONE);
                        timer.cancel();
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * An AsyncTask can run only once, so each start site checks or depends on this single instance
     * not having started yet.
     */
    BTConnector btc = new BTConnector();
    public boolean cancel_flag = false;
    /**
     * Set when the scale is found among bonded devices or by discovery; while false, a finished
     * discovery is restarted.
     */
    boolean isPaired = false;
    /**
     * Set in onStop so delayed redirects to manual entry and the Bluetooth recheck in
     * onoffReceiver do nothing after the screen stops.
     */
    boolean redirectFlag = false;
    boolean isSocketConnect = false;

    /**
     * Reacts to discovery: a device with macAddress is bonded by reflection and BTConnector is
     * started, while a discovery that ends without a match starts a new scan, so scanning repeats
     * until the scale appears.
     */
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Compared exactly as given, so the extra must use the same letter case as
                    // Android reports addresses.
                    if (bluetoothDevice.getAddress().equals(macAddress)) {
                        try {
                            Log.d("pairDevice()", "Start Pairing...");
                            Method m = bluetoothDevice.getClass()
                                    .getMethod("createBond", (Class[]) null);
                            m.invoke(bluetoothDevice, (Object[]) null);
                            Log.d("pairDevice()", "Pairing finished.");
                            isPaired = true;
                            // The PENDING check keeps a second ACTION_FOUND for the same device
                            // from executing the task again, which would throw.
                            if (btc != null && btc.getStatus() == AsyncTask.Status.PENDING) {
                                btc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bluetoothDevice);
                            }

                        } catch (Exception e) {
                            Log.i(TAG, "Exception in Device paired with the sensor");
                        }
                    }
                }

                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (!isPaired) {
                        if (mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        mBluetoothAdapter.startDiscovery();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception  onReceive in Device paired with the sensor");
            }
        }
    };

    /**
     * Without an adapter only the error text from the "ERROR_MSG" preference is shown. A disabled
     * adapter is switched on and the flow continues 2 s later, once it has had time to start.
     */
    private void CheckBlueToothState() {
        Log.d(TAG, "IN #CheckBlueToothState()");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The error text comes from preferences, with "-1" when none has been stored.
        final String bluetooth_error = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE).getString("bluetooth_error", "-1");
        if (mBluetoothAdapter == null) {
            errorShow(bluetooth_error);
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                BTDiscoverable();
            } else {
                try {
                    errorShow(bluetooth_error);
                    mBluetoothAdapter.enable();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mBluetoothAdapter.isDiscovering()) {
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            BTDiscoverable();

                        }

                    }, 2000);

                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Resolves macAddress from the launch extras and moves on to the bonded-device check; below
     * API 22 it first asks the user to make the device discoverable when it is not already.
     */
    public void BTDiscoverable() {

        Log.d(TAG, "CALL #getPairedDevices()");
        // Extras from the launch intent are kept in the application object, so a later launch
        // without extras reuses the last scale's bundle.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appClass.setBundle(extras);
        } else {
            extras = appClass.getBundle();
        }
        // getting mac address of device from the extras
        String string = extras.getString("macaddress");

        // macAddress changes only when the extra is longer than one character; otherwise the
        // previous value is kept.
        if (string.length() > 1)
            macAddress = extras.getString("macaddress");
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            getPairedDevices(macAddress);
        } else {
            // The discoverable request goes through startActivityForResult, and onActivityResult
            // continues to getPairedDevices or falls back to manual entry.
            if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Intent discoverableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(
                        BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
                startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_CODE);

            }
            else
                getPairedDevices(macAddress);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DISCOVERABLE_CODE) {
            // A refused discoverable request shows the error, then switches to manual entry after
            // 4 s unless onStop has set redirectFlag.
            if (resultCode == RESULT_CANCELED) {
                errorShow(getString(R.string.connectivityError));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!redirectFlag) {
                            Intent intent = new Intent(getApplicationContext(), WeightEntry.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                }, 4000);

            } else {
                Log.d(TAG, "CALL #getPairedDevices()");
                // Same extras handling as BTDiscoverable, so the same address is used whichever
                // path reaches getPairedDevices.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    appClass.setBundle(extras);
                } else {
                    extras = appClass.getBundle();
                }
                // getting mac address of device from the extras
                String string = extras.getString("macaddress");

                if (string.length() > 1)
                    macAddress = extras.getString("macaddress");
                getPairedDevices(macAddress);
            }
        }
    }

    /**
     * The macAddress parameter shadows the field; a bonded match starts BTConnector at once,
     * otherwise pairing and discovery receivers are registered and a scan starts.
     */
    private void getPairedDevices(String macAddress) {
        IntentFilter filter = null;

        // Register for broadcasts on BluetoothAdapter state change
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on every call and unregistered in onStop or by itself after a redirect.
        registerReceiver(onoffReceiver, filter);
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();
        if (pairedDevices.size() > 0) {
            Log.d(TAG, "get paired devices list");
            // look for the sensor device in paired devices
            for (BluetoothDevice device : pairedDevices) {
                try {
                    if (device.getAddress().equals(macAddress)) {
                        isPaired = true;
                        btc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                        Log.d(TAG, "Device Paired");
                    }
                } catch (Exception e) {

                }
            }
        }

        if (!isPaired) {
            filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            registerReceiver(mybroadcast, filter);

            IntentFilter filterFound = new IntentFilter();
            filterFound.addAction(BluetoothDevice.ACTION_FOUND);
            filterFound.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(ActionFoundReceiver, filterFound);

            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // Any running scan is cancelled first so a fresh discovery starts; results arrive in
            // ActionFoundReceiver.
            mBluetoothAdapter.startDiscovery();
        }

    }

    /**
     * Cleared in onResume and set in onStop.
     */
    private boolean isStop = false;

    /**
     * Re-registers ActionFoundReceiver, which onPause removes, and restarts discovery only while
     * BTConnector has not started, so a running connection is not slowed by a scan.
     */
    @Override
    protected void onResume() {
        isStop = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        registerReceiver(ActionFoundReceiver, filter);
        if (mBluetoothAdapter == null) mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && (btc == null || btc.getStatus() == AsyncTask.Status.PENDING)) {
            mBluetoothAdapter.startDiscovery();
        }
        super.onResume();
    }

    /**
     * Pairs with the registration in onResume; super is called after unregistering.
     */
    @Override
    protected void onPause() {
        if (ActionFoundReceiver != null) {
            unregisterReceiver(ActionFoundReceiver);
        }
        super.onPause();
    }

    /**
     * Stops everything in flight: both flags for BTConnector, the redirect guard, the receivers,
     * discovery and the open socket.
     */
    @Override
    public void onStop() {
        btc.cancel(true);
        cancel_flag = true;
        redirectFlag = true;
        isStop = true;
        // cancel(true) alone does not end the retry loop, because connect catches the interrupt;
        // this flag is what the loop checks.
        if (btc != null) {
            btc.setIsTaskCancelled(true);
        }
        // Each receiver may not be registered at this point, and unregistering an unknown receiver
        // throws, so each call is wrapped on its own.
        try {
            unregisterReceiver(mybroadcast);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            unregisterReceiver(onoffReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Closing the socket ends a blocking connect or read in the task thread, which then fails
        // out of connect.
        try {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "-------------------onstop--------------  p724  activity");
        super.onStop();
    }

    /**
     * When Bluetooth is switched off while this screen is waiting, it checks again after 5 s and,
     * if still off and not redirected, runs CheckBlueToothState to switch it back on.
     */
    private final BroadcastReceiver onoffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (!mBluetoothAdapter.isEnabled()) {
                                    // After a redirect it unregisters itself instead, so it does
                                    // not keep reacting once the screen has moved on.
                                    if (!redirectFlag) {
                                        CheckBlueToothState();
                                    } else {
                                        unregisterReceiver(onoffReceiver);
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }

                    }, 5000);
                }
            }
        }
    };

    /**
     * Clears the image background so the animation frames are no longer held by the view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rocketImage.setBackground(null);
    }

}
