/*
 * Runs a Bluetooth blood-pressure reading screen: it finds a cuff by name, connects through
 * BluetoothServiceP724Bp, polls it for a result and stores a valid reading. onCreate creates the
 * service with myHandler and registers mBtChangeReceiver, then starts discovery through initdialog
 * ten seconds later. A found or renamed device whose name has the expected prefix is connected.
 * The service reports back through myHandler: state 3 starts the polling timer, and MESSAGE_READ
 * and MESSAGE_RESULT feed measureIng and measureOver. A result that passes the range checks is
 * saved to Pressure_db and shown by ShowPressureActivity, and this screen finishes.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.service.BluetoothServiceP724Bp;
import com.zaldatix.telehealth.util.BatteryInfo;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import com.zaldatix.telehealth.util.DeviceInfoBean;
import android.util.Log;
import com.zaldatix.telehealth.util.PINReceiver;
import com.zaldatix.telehealth.util.Util;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class P724Bp extends Titlewindow implements TextToSpeech.OnInitListener {

    P724Activity.BackgroundThread backgroundThread;

    /**
     * Codes the service posts to myHandler as msg.what; for MESSAGE_STATE_CHANGE, msg.arg1 carries
     * the connection state, of which the handler acts on 1 and 3.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_RESULT = 6;
    public static final int MESSAGE_ERRER = 7;
    public static final int MESSAGE_OK = 0;
    public static final int MESSAGE_DEVICE = 8;
    public static final int MESSAGE_BATTERY = 9;

    /**
     * Row id returned by InsertPressure in save and forwarded as the pressureid extra; stays 0
     * until a reading is stored.
     */
    int lastinsert_id = 0;
    /**
     * Built with this activity as context when the field is initialised, which happens before
     * onCreate runs.
     */
    Pressure_db dbcreatepressure = new Pressure_db(this);
    private TextToSpeech tts;
    private String TAG = "P724BpSmart";
    private String pageName = "Blood Pressure Sensor Page";

    private DeviceInfoBean deviceInfo; // 机身信息
    private BatteryInfo batteryInfo; // 电量信息

    ImageView rocketImage;
    AnimationDrawable rocketAnimation;


    TextView txtwelcom;

    TextView txtReading;
    ObjectAnimator objectAnimator;
    ObjectAnimator AnimPlz;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Shared by start_connection, doStartMeasure, stopError, measureOver and onStop; each cancel
     * acts on whichever Timer the field holds at that moment, not necessarily the one that
     * scheduled the task.
     */
    private Timer timer = null;

    private BluetoothServiceP724Bp mChatService = null;

    String print;
    public String sys;
    public String dia;
    public String pul;

    /**
     * Time initdialog last started discovery; the receiver subtracts it to log how long discovery
     * took.
     */
    private long startT;

    TextView textView = null;

    /**
     * Poll ticks since the last reset; with mTempDelayCnt at 12 it resets on every 13th tick,
     * about every 4.55 s at the 350 ms period.
     */
    private int bt_view_cnt = 0;
    private final int mTempDelayCnt = 12;

    /**
     * Set once initpropertyvalue registers the receiver, so onDestroy unregisters it only if it
     * was registered, and only once.
     */
    private boolean btReceiverRegistered = false;


    /**
     * TextToSpeech callback: on success selects US English and sets the speech rate, logging when
     * language data is missing or unsupported; any other status only logs.
     */
    @Override
    public void onInit(int arg0) {

        if (arg0 == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.US);
            Log.i(TAG, "Initilization Success");
            tts.setSpeechRate((float) 0.0);
            
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Language is not supported");
            }
        } else {
            Log.e(TAG, "TTS Initilization Failed");
        }

    }

    /**
     * Setup runs in a fixed order: layout and views, the one-second pause and welcome animation,
     * initpropertyvalue to create the service and receiver, then start_connection. The service
     * must exist before discovery can lead the receiver to call connect.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aand_dreader);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

         Log.e(TAG, "P724 BT page started");

        txt_errorMsg = (TextView)findViewById(R.id.txt_errorMsg);


        appClass.isSupportEnable = false;

        Button button = (Button) findViewById(R.id.manuval);

        txtwelcom = (TextView) findViewById(R.id.txtwelcome);
        txtReading = (TextView) findViewById(R.id.takereading);
        rocketImage = (ImageView) findViewById(R.id.loading);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");

        txtwelcom.setTypeface(tf, Typeface.BOLD);
        txtReading.setTypeface(tf, Typeface.NORMAL);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The frame animation starts while hidden; the image becomes visible only when the welcome
        // text's slide ends in Animations.
        rocketImage.setBackgroundResource(R.drawable.rocket);
        rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
        rocketAnimation.start();
        rocketImage.setVisibility(View.INVISIBLE);
        // Holds the UI thread for one second before the animation begins.
        setwelcome();

        Animations();

        initpropertyvalue();

        start_connection();


        // Sets the PIN held in Constants before discovery starts ten seconds later.
        Constants.setPIN("1234");

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Manual entry opens PressureEntry and finishes this screen, so onStop and
                // onDestroy tear down the Bluetooth work.
                Intent ix = new Intent(P724Bp.this, PressureEntry.class);
                startActivity(ix);
                finish();

            }
        });

        textView = new TextView(this);

    }

    // Announce the welcome text for accessibility after a short delay.
    @Override
    protected void onPostResume() {

        super.onPostResume();
        Runnable runnable = new Runnable() {
            public void run() {
                txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        txtwelcom.postDelayed(runnable, 500L);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Schedules a one-shot start: after 10 s the task moves to the UI thread, runs initdialog and
     * cancels the timer, so the 350 ms period never repeats.
     */
    public void start_connection() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("", "Send start()>>>>");
                        initdialog();
                        timer.cancel();
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(task, 10000, 350);
    }

    /**
     * Sleeps one second on the calling thread; from onCreate that is the UI thread, and an
     * interrupt is ignored.
     */
    private void setwelcome() {

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        }

    }

    /**
     * Sets the prompt text and slides it 50 px up over one second; the listener shows the loading
     * image when the slide ends.
     */
    private void Animations() {
        txtwelcom.setText(getString(R.string.enterpressurebluetooth));


        AnimPlz = ObjectAnimator.ofFloat(txtwelcom, "translationY", 0, -50);
        AnimPlz.setDuration(1000);
        AnimPlz.start();
        AnimPlz.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e("", "");
                 rocketImage.setVisibility(View.VISIBLE);
            }

        });

    }

    /**
     * 初始化参数值
     */
    private void initpropertyvalue() {
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothServiceP724Bp(getApplicationContext(), myHandler);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // onReceive has branches for state changes, discovery finished, device found, name changed
        // and bond changes; CLOSE_SYSTEM_DIALOGS is registered but reaches no branch.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mBtChangeReceiver, filter);
        btReceiverRegistered = true;
    }

    /**
     * Turns Bluetooth on if it is off and starts device discovery.
     */
    private void initdialog() {

        // Message shown when Bluetooth is off; "-1" is shown when the preference is unset.
        SharedPreferences sharedPreferenc = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE);
        String blErr = sharedPreferenc.getString("bluetooth_error", "-1");

        // startDiscovery below does not start while the adapter is off, so after enable() the
        // receiver's STATE_ON branch starts it.
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {

            errorShow(blErr);
            mBluetoothAdapter.enable();
        }

        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
            Log.e("", "---> start");
        }

        // Read by the discovery-finished branch of mBtChangeReceiver for its timing log.
        startT = System.currentTimeMillis();
    }

    /**
     * Called once the service reports state 3: sends the start command, then polls for a result
     * every 350 ms after a 1 s delay until measureIng, measureOver or onStop cancels the timer.
     * Replaces the timer field.
     */
    public void doStartMeasure() {
        startMeasure();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // 获取测量值
                        getReuslt();

                        // The wrap only logs and resets the counter; no battery command is sent
                        // here.
                        if (bt_view_cnt >= mTempDelayCnt) {
                            Log.d("", "Send Get Battery Info Command>>>>>>>>>>");
                            bt_view_cnt = 0;
                        } else {
                            bt_view_cnt++;
                        }
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(task, 1000, 350);
    }

    /**
     * Created on the main thread with the default looper, so messages from the service run on the
     * UI thread. MESSAGE_READ and MESSAGE_RESULT arrays must hold at least four ints: systolic,
     * diastolic, pulse and status.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // State 1 runs initdialog again, restarting discovery if it is not already
                        // running.
                        case 1:
                            initdialog();

                            break;

                        case 2:
                            break;

                        // State 3 is also the only state in which sendMessage writes, so the
                        // battery and start commands here reach the device.
                        case 3:
                            getBattery();
                            doStartMeasure();

                            break;
                    }
                    break;
                case MESSAGE_READ:
                    int[] rValue = (int[]) msg.obj;
                    measureIng(rValue[0], rValue[1], rValue[2], rValue[3]);
                    break;

                case MESSAGE_RESULT:
                    int[] rOValue = (int[]) msg.obj;
                    measureOver(rOValue[0], rOValue[1], rOValue[2], rOValue[3]);
                    break;

                case MESSAGE_DEVICE_NAME:

                    break;

                // Handled like a lost connection: discovery is restarted.
                case MESSAGE_TOAST:
                    initdialog();
                    Log.e("", "===> lost connet...");

                    break;
                case MESSAGE_ERRER:
                    stopError();
                    break;
                case MESSAGE_DEVICE:
                    deviceInfo = (DeviceInfoBean) msg.obj;

                    Log.e("", "batteryInfo: " + deviceInfo.getDeviceId());
                    break;
                case MESSAGE_BATTERY:
                    batteryInfo = (BatteryInfo) msg.obj;
                    Log.e("", "batteryInfo: " + batteryInfo.value);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 血压测量中回调
     *
     * @param systolic
     * @param diastolic
     * @param pulse
     * @param status
     */
    private void measureIng(int systolic, int diastolic, int pulse, int status) {

        // Only the low six status bits count: status 0x40 gives 0 and keeps waiting, 0x41 gives 1
        // and stops.
        int temStatus = status & 0x3f;
        // Keeps polling for a clean status unless all three values are 179 or out of range; for
        // example 250,80,70 fails systolic < 200, so the measurement is stopped.
        if (temStatus == 0 && !(systolic == 179 && diastolic == 179 && pulse == 179)
                && systolic < 200 && (diastolic < 200 || pulse < 200)) {
            return;
        }
        stopError();

    }

    /**
     * Cancels the current timer, then sends the stop command; used for device errors and rejected
     * interim readings.
     */
    private void stopError() {
        if (timer != null) {
            timer.cancel();
        }
        stopMeasure();
    }

    /**
     * @param systolic
     * @param diastolic
     * @param pulse
     * @param status
     */
    private void measureOver(int systolic, int diastolic, int pulse, int status) {

        // Polling stops before validation, so a rejected result ends the session without another
        // request.
        if (timer != null) {
            timer.cancel();
        }

        // Rejects any error bit or an all-179 reading, then systolic of 200 or more, or diastolic
        // and pulse both 200 or more; 120,210,70 passes because pulse is below 200.
        int temStatus = status & 0x3f;
        if (temStatus != 0 || (systolic == 179 && diastolic == 179 && pulse == 179)) {
            return;
        }
        if (systolic >= 200 || (diastolic >= 200 && pulse >= 200)) {
            return;
        }

        print = "systolic " + systolic + " diastolic  " + diastolic + " pulse  " + pulse;
        Log.d(TAG, "your blood pressure is" + print);


        // Comma-joined form that save splits back apart, e.g. 120,80,70.
        print = systolic + "," + diastolic + "," + pulse;

        // Zero or negative values are not saved; systolic is already below 200 here, so the 999
        // bounds only limit diastolic and pulse.
        if (systolic > 0 && diastolic > 0 && pulse > 0
                && systolic < 999 && diastolic < 999 && pulse < 999) {
            save(print);
        }
    }

    /**
     * 开始测量
     */
    private void startMeasure() {
        // Sends the same array and size as stopMeasure.
        sendMessage(new byte[]{}, 5);
    }

    /**
     * 结束测量
     */
    private void stopMeasure() {
        sendMessage(new byte[]{}, 5);
    }

    /**
     * 获取设备信息
     */
    private void getDevInfo() {
        // getDevInfo, getBattery and getReuslt all pass identical arguments to sendMessage.
        sendMessage(new byte[]{}, 4);
    }

    /**
     * 获取血压计电量
     */
    private void getBattery() {
        sendMessage(new byte[]{}, 4);
    }

    /**
     * 获取测量值
     */
    private void getReuslt() {
        sendMessage(new byte[]{}, 4);
    }

    /**
     * Sends a message.
     *
     * @param message The bytes to send.
     * @param size    The number of bytes to write.
     */
    private void sendMessage(byte[] message, int size) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != 3) {
            // Drops the command without notice unless the service reports state 3.
            return;
        }

        // Check if there's nothing to send

        // Get the message bytes and tell the BluetoothSPP Service to write

        if (size > 0) {
            // A size of 0 or less writes nothing; otherwise size bytes from offset 0 are handed to
            // the service.
            mChatService.write(message, 0, size);
        }

    }


    private void save(String print) {
        // In flow 1 the section date is stamped with the patient's time-zone time; commit writes
        // synchronously, so the read further down sees the new value.
        if(getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE).getInt("flow", 0)==1){
            SharedPreferences.Editor editor = getSharedPreferences("sectiondate", MODE_PRIVATE).edit();
            editor.putString("sectiondate", Util.get_patient_time_zone_time(this));
            editor.commit();
        }
        // A missing patient id is stored as "-1" and a missing timeslot as an empty string.
        String patientId = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE).getString("patient_id", "-1");
        String timeslot = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, Context.MODE_PRIVATE).getString("timeslot", "");
        // Expects exactly three comma-separated ints as built by measureOver; parseInt throws on
        // anything else.
        String mc[] = print.split(",");

        ClasssPressure bd = new ClasssPressure();

        bd.setPatient_Id(patientId);
        bd.setSystolic(Integer.parseInt(mc[0]));
        bd.setDiastolic(Integer.parseInt(mc[1]));
        bd.setPulse(Integer.parseInt(mc[2]));
        bd.setInputmode(0);//bluetooth
        bd.setTimeslot(timeslot);
        bd.setSectionDate(getSharedPreferences("sectiondate", MODE_PRIVATE).getString("sectiondate", "0"));
        bd.setPrompt_flag("4");//bluetooth

        // The returned row id travels to ShowPressureActivity as the pressureid extra, next to the
        // three values as strings.
        lastinsert_id = dbcreatepressure.InsertPressure(bd);

        Intent intent = new Intent(P724Bp.this, ShowPressureActivity.class);
        sys = "" + mc[0];
        dia = "" + mc[1];
        pul = "" + mc[2];
        intent.putExtra("sys", "" + sys);
        intent.putExtra("dia", "" + dia);
        intent.putExtra("pulse", "" + pul);
        intent.putExtra("pressureid", lastinsert_id);
        startActivity(intent);

        // Finishing leads to onStop, which stops the service, TTS and timer.
        finish();

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "-----###------------onResume------##--------  p724 bp activity");
        // Registered here and unregistered in onPause, so pairing requests are handled only while
        // this screen is in the foreground.
        IntentFilter filterPIN = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(mybroadcast, filterPIN);

        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mybroadcast);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The Bluetooth receiver is only registered once, in onCreate, so it is kept over a pause
        if (btReceiverRegistered) {
            unregisterReceiver(mBtChangeReceiver);
            btReceiverRegistered = false;
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "-------------------onstop--------------  p724 bp activity");
        // A failing service stop is caught and logged so the TTS and timer cleanup below still
        // run.
        try {

            if (mChatService != null) {


                mChatService.stop();

                Log.e(TAG, "mChatService.stoped ");
            }

        } catch (Exception e) {

            Log.e(TAG, "mChatService.stop() failed ");

        }

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }


        // Cancels only the Timer in the field; errorShow's timer is local and ends by itself.
        if (timer != null) {

            timer.cancel();

        }

        super.onStop();
    }

    private final BroadcastReceiver mybroadcast = new PINReceiver();

    /**
     * Drives discovery and connection: restarts discovery when the adapter turns on and connects
     * the first device with the expected name prefix.
     */
    private BroadcastReceiver mBtChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // When discovery is finished, log how long it took
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.e("msg", "time: finished..." + (System.currentTimeMillis() - startT));

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Covers the case where initdialog enabled the adapter: discovery starts once it
                // is on.
                if (state == BluetoothAdapter.STATE_ON) {
                    if (!mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.startDiscovery();
                    }

                } else if (state == 21) {
                    Log.e("msg", "time: connet..." + System.currentTimeMillis());
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.getBondState();

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = (BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                Log.e("msg", "time: found..." + name + "==>" + device.getAddress());
                // A match stops discovery before connecting; the name-changed branch repeats this
                // for devices whose name was not known when found.
                if (name != null && name.startsWith("MUMU-BP")) {
                    mBluetoothAdapter.cancelDiscovery();
                    mChatService.connect(device);
                }

            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {

                BluetoothDevice device = (BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                Log.e("msg", "time: name change....." + name + "==>" + device.getAddress());
                // Same prefix match as the found branch, so a device named after discovery is
                // still connected.
                if (name != null && name.startsWith("MUMU-BP")) {
                    mBluetoothAdapter.cancelDiscovery();
                    mChatService.connect(device);
                }

            }
        }
    };

    /**
     * Walks every running service, Integer.MAX_VALUE lifting the count limit, and matches on the
     * fully qualified class name.
     */
    private boolean isMyAdviceServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("com.zaldatix.telehealth.service.AdviceService"
                    .equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Bound in onCreate; errorShow needs it, and initdialog only calls errorShow after onCreate.
     */
    private TextView txt_errorMsg;

    /**
     * Shows the text fully opaque, cancelling any fade in progress, and schedules a hide after 3 s
     * on a timer local to this call, so overlapping calls each get their own timer.
     */
    public void errorShow(String error){
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(error);

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the view at once and cancels its own timer, so the 3 s period
                        // never fires a second time.
                        txt_errorMsg.animate().alpha(0.0f);
                        txt_errorMsg.setVisibility(View.GONE);
                        timer.cancel();
                    }
                });

            }
        };
        timer.schedule(timerTask, 3000, 3000);

    }

}
