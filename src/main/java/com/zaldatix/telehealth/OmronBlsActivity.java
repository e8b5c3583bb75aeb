/*
 * Runs one blood-pressure reading from a Bluetooth LE cuff: it binds to OmronBleService, scans for
 * the device whose address came in the launch extras, connects, decodes the battery, current-time
 * and measurement payloads, and saves a reading before opening the result screen. The IBleListener
 * stub sets mBleState and posts each service event as a Message to mHandler, so all decoding and
 * view work happens in onReceiveMessage on the main thread. Connection progress lives in the
 * connectionStatus string, which startPairing reads to choose between scanning, stopping a scan or
 * disconnecting. Readings are buffered by AddReadingAndWaitForTime and checked five seconds after
 * the last payload; one is saved only if its age on the cuff clock does not exceed how long the
 * page had been open, otherwise pairing restarts after 25 seconds. Denied location permission, or
 * a connection that drops before any reading, sends the user to PressureEntry for manual input.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.service.OmronBleService;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.PINReceiver;
import com.zaldatix.telehealth.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The annotation marks API 18 calls such as BluetoothManager as intended for lint; it does not
 * stop them running on older devices, which is why onStart still checks the SDK level.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OmronBlsActivity extends Titlewindow {

    /**
     * Decoded payload values are logged under this tag, while lifecycle and flow steps use TAG.
     */
    protected static final String LOG_TAG = "BLE_LOG";

    // メッセージ
    protected static final int MSG_CONNECTING       = 0;    // 接続中
    protected static final int MSG_CONNECTED        = 1;    // 接続完了
    protected static final int MSG_DISCONNECTED     = 2;    // 切断
    protected static final int MSG_WM_DATA_RECV     = 3;    // 計測データ受信
    protected static final int MSG_ADV_CATCH_DEV    = 4;    // デバイスアドバタイズ受信
    protected static final int MSG_SCAN_CANCEL      = 5;    // デバイススキャンタイムアウト
    protected static final int MSG_BATTERY_DATA_RECV= 6;    // Battery Level
    protected static final int MSG_CTS_DATA_RECV    = 7;    // Current Time Service
    protected static final int MSG_BPM_DATA_RECV    = 8;    // Blood Pressure Measurement
    protected static final int MSG_BPF_DATA_RECV    = 9;    // Blood Pressure Feature
    protected static final int MSG_LISTVIEW_CLR     = 10;   // ListView clear
    protected static final int MSG_WSF_DATA_RECV     = 11;  // Weight Scale Feature
    /**
     * This message carries the service's connection state code as a boxed Integer in msg.obj; the
     * data messages above carry the raw characteristic bytes.
     */
    protected static final int MSG_BLE_CONNECT_STATE_RECV = 101;  // Bleステータス情報
    /**
     * Request code matched in onRequestPermissionsResult for the coarse-location request made in
     * onStart.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    // 状態
    protected static final int BLE_STATE_IDLE       = 0;    // GATT未接続状態
    /**
     * Values for mBleState; the binder callbacks move it to CONNECTING, CONNECT or IDLE as the
     * service reports progress.
     */
    protected static final int BLE_STATE_SCANNING   = 1;    // デバイススキャン中
    protected static final int BLE_STATE_CONNECTING = 2;    // デバイス接続中
    protected static final int BLE_STATE_CONNECT    = 3;    // デバイス接続完了(GATT接続完了)
    protected static final int BLE_STATE_DATA_RECV  = 4;    // データ通信中(Notify ON or Indication ON)

    // デバイス
    private String resultValue = "";
    private static final String TAG = "OmronBlsActivity";
    /**
     * Newest buffered reading and its cuff timestamp; they are replaced only by a strictly later
     * timestamp and are cleared after the delayed check handles them.
     */
    Date mLatestReadingTime;
    String mLatestReading;
    private GlobalClass appClass;


    private static final String DEBUG_TAG = ">Omron";
    private String pageName= "Blood Pressure Sensor Page";
    /**
     * Set once a measurement payload arrives and kept for the life of the activity; while set, the
     * disconnect branch of startPairing does not fall back to manual entry.
     */
    private boolean isMSG_BPM_DATA_RECV = false;
    /**
     * Set on MSG_CONNECTED; decides whether a GATT disconnect waits four seconds before calling
     * startPairing or disconnects and calls it at once.
     */
    private boolean isPaired = false;
    /**
     * Set wherever the screen is leaving (manual entry button, save, onStop, permission denial and
     * the fallback itself), so the disconnect branch of startPairing does not show the error and
     * open PressureEntry a second time.
     */
    private boolean isFinish=false;
    /**
     * Address of the cuff to connect to, taken from the launch or stored bundle; ListViewDisp
     * ignores every advertiser with another address.
     */
    private String macAddress = "";
    /**
     * Built in a field initializer with this activity as its context; save inserts each accepted
     * reading through it.
     */
    Pressure_db dbcreatepressure=new Pressure_db(this);

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds one of the connect, connecting or disconnect string resources and is compared against
     * getString results in startPairing, so any new value must come from those same resources.
     */
    private String connectionStatus = "Connect";

    int flag =0;
    /**
     * Status fields copied into each saved record: the two measurement-status bits from the latest
     * payload, the first battery byte as text, and position and cuff-fit flags fixed at "1".
     */
    private String bodyMovement = "";
    private String irregularPulse = "";
    private String batteryLevel = "";
    private String positionFlag = "1";
    private String cuffFitFlag = "1";
    /**
     * Service filter handed to BleScan; onCreate sets it to the blood-pressure service UUID alone.
     */
    protected UUID[] mScanServiceUuids = null;

    Button btnmanual;
    TextView text,txtwelcom,txtReading;
    TextView txt_errorMsg;
    ImageView rocketImage;
    AnimationDrawable rocketAnimation;
    ObjectAnimator AnimPlz;



    /**
     * Registered for pairing requests in onStart and unregistered in onStop, so it is active only
     * while the screen is started.
     */
    private final PINReceiver omronAutomaticPinEntryBroadcastReceiver = new PINReceiver();


    protected int mBleState = BLE_STATE_IDLE;

    /**
     * Background <--> Foreground USE
     */
    private final IBleListener.Stub mBinder = new IBleListener.Stub()
    {

        // Each callback only hands its payload to mHandler as a Message, so every event, including
        // view updates, is handled on the thread of mHandler and in the order the service reported
        // it.
        @Override
        public void BleAdvCatch() throws RemoteException
        {
            Log.d(TAG, "[IN]BleAdvCatch");

            // MSG_CONNECTING has no case in onReceiveMessage and falls through to its default
            // branch; only the state change here takes effect.
            mBleState = BLE_STATE_CONNECTING;

            Message msg = new Message();
            msg.what = MSG_CONNECTING;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleAdvCatchDevice(BluetoothDevice device) throws RemoteException
        {
            Log.d(TAG, "[IN]BleAdvCatchDevice");
            Message msg = new Message();
            msg.what = MSG_ADV_CATCH_DEV;
            // The device object travels in msg.obj; ListViewDisp compares its address with
            // macAddress.
            msg.obj  = device;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleConnected() throws RemoteException
        {
            Log.d(TAG, "[IN]BleConnected");

            // 状態 --> CONNECT
            mBleState = BLE_STATE_CONNECT;

            Message msg = new Message();
            msg.what = MSG_CONNECTED;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleDisConnected() throws RemoteException
        {
            Log.d(TAG, "[IN]BleDisConnected");
            // 状態 --> IDLE
            mBleState = BLE_STATE_IDLE;

            Message msg = new Message();
            msg.what = MSG_DISCONNECTED;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleWmDataRecv(byte[] data) throws RemoteException
        {
            Log.d(TAG, "[IN]BleDataRecv");
            Message msg = new Message();
            msg.what = MSG_WM_DATA_RECV;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleBatteryDataRecv(byte[] data) throws RemoteException
        {
            Log.d(TAG, "[IN]BleBatteryDataRecv");
            Message msg = new Message();
            msg.what = MSG_BATTERY_DATA_RECV;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleCtsDataRecv(byte[] data) throws RemoteException
        {
            Log.d(TAG, "[IN]BleCtsDataRecv");
            Message msg = new Message();
            msg.what = MSG_CTS_DATA_RECV;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleBpmDataRecv(byte[] data) throws RemoteException
        {
            Log.d(TAG, "[IN]BleBpmDataRecv");
            Message msg = new Message();
            msg.what = MSG_BPM_DATA_RECV;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleBpfDataRecv(byte[] data) throws RemoteException
        {
            Log.d(TAG, "[IN]BleBpfDataRecv");
            Message msg = new Message();
            msg.what = MSG_BPF_DATA_RECV;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleWsfDataRecv(byte[] data) throws RemoteException
        {
            Log.d(TAG, "[IN]BleWsfDataRecv");
            Message msg = new Message();
            msg.what = MSG_WSF_DATA_RECV;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }

        @Override
        public void BleConnectionStateRecv(int newState) throws RemoteException
        {
            Log.i(TAG, "[IN]BleConnectionStateRecv");
            Message msg = new Message();
            msg.what = MSG_BLE_CONNECT_STATE_RECV;
            // newState is boxed into msg.obj; the handler reads it back with Integer.parseInt on
            // its text.
            msg.obj = newState;
            mHandler.sendMessage(msg);
        }

    };


    /**
     * BLE --> Handler
     */
    protected Handler mHandler = new Handler()
    {
        // mHandler is built with the no-argument Handler constructor during field initialization,
        // so it uses the looper of the thread that constructs the activity, which is the main
        // thread for a system-started activity.
        @Override
        public void handleMessage(Message msg)
        {
            onReceiveMessage(msg);
        }
    };

    /**
     * Null until onServiceConnected and set to null again on onServiceDisconnected; startPairing,
     * ListViewDisp and the two checkbox handlers call it directly, so they assume binding has
     * completed.
     */
    protected OmronBleService mBleService;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The page-open time is formatted to whole seconds and parsed back, so it compares on the
        // same scale as the cuff timestamps, which also carry only seconds.
        final Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        tabletPageOpenTime = parseTimeToMilliseconds(formattedDate);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "[IN]onCreate");
        setContentView(R.layout.activity_aand_dreader);

        // actionbar
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
        // flag
        isMSG_BPM_DATA_RECV = false;
        isPaired = false;
        isFinish=false;
        // globalclass
        appClass = (GlobalClass) getApplicationContext();
        appClass.isEllipsisEnable = true;
        appClass.isSupportEnable = false;
        // layout loading
        btnmanual=(Button)findViewById(R.id.aAndDManuval);
        txt_errorMsg=(TextView)findViewById(R.id.txt_errorMsg);
        txtwelcom=(TextView)findViewById(R.id.txtwelcome);
        txtReading=(TextView)findViewById(R.id.takereading);
        Typeface tf1 = Typeface.createFromAsset(this.getAssets(), "fonts/FrutigerLTStd-Roman.otf");
        txtwelcom.setTypeface(tf1, Typeface.BOLD);
        txtReading.setTypeface(tf1, Typeface.NORMAL);

        rocketImage = (ImageView) findViewById(R.id.loading);
        // The frame animation starts at once while the view stays hidden; Animations makes it
        // visible when its text animation ends. If inflating the frames runs out of memory, a
        // single still image is set instead.
        try {
            rocketImage.setBackgroundResource(R.drawable.pressure_animation);
            rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
            rocketAnimation.start();
            rocketImage.setVisibility(View.INVISIBLE);
        } catch (OutOfMemoryError e) {

            Log.i("exception", "" + e.toString());
            rocketImage.setBackgroundResource(R.drawable.bloodpressure0011);
        }

        // receive data
        Bundle b = getIntent().getExtras();
        // Launch extras are stored in GlobalClass, and a start without extras reuses the stored
        // bundle, so macAddress survives a relaunch from another screen; one of the two bundles
        // must exist or getString fails on null.
        if (b != null) {
            appClass.setBundle(b);
        }
        else
        {
            // get data
            b = appClass.getBundle();
        }
        macAddress = b.getString("macaddress");

        // Called on the main thread inside onCreate, so its one-second sleep delays the first
        // frame of this screen.
        setwelcome();
        Animations();
        // BLE
        mScanServiceUuids = new UUID[] { OmronBleService.Blood_Pressure_SERVICE_UUID };

        /**
         * Manual Entry
         */
        btnmanual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                appClass.appTracking(pageName, "Click on Manual entry button");
                // Marked as finishing before leaving, so a disconnect that arrives afterwards does
                // not also open PressureEntry.
                isFinish=true;
                Intent ii = new Intent(getApplicationContext(), PressureEntry.class);
                finish();
                startActivity(ii);
            }
        });

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // BluetoothManager exists only from API 18, so older devices use the default adapter;
        // CheckBlueToothState later sets mBluetoothAdapter to the default adapter in either case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }else{
            mBluetoothAdapter=  BluetoothAdapter.getDefaultAdapter();
        }

        // From API 23 LE scan results need the location permission, so the flow waits for
        // onRequestPermissionsResult to call CheckBlueToothState. On API 24 and later with
        // location turned off, the settings request is shown and CheckBlueToothState is not called
        // on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Util.isLocationOn(this)) {
                Util.displayLocationSettingsRequest(this);
            } else {
                CheckBlueToothState();
            }
        }else{
            CheckBlueToothState();
        }



        // On a restart mBleService still holds the service from the earlier binding, so the
        // listener is reattached at once; on the first start it is null and onBleServiceConnected
        // does this after binding.
        if (mBleService != null) mBleService.setCurrentContext(getApplicationContext(), mBinder);
        //bindServiceは、サービスが起動していない場合、サービスを起動すると共に接続
        Intent intent = new Intent(this, OmronBleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; onStop releases this binding.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // ペアリングのライブラリ読みこみ
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(omronAutomaticPinEntryBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "[IN]onResume");
        // Clears the last formatted reading each time the screen returns to the foreground.
        resultValue = "";



    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // Focus goes to the welcome text half a second after resume, once the layout is on screen,
        // so accessibility services receive it.
        txtwelcom.postDelayed(runnable, 500);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "[IN]onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "[IN]onStop");
        // Both releases sit in try blocks because unbinding or unregistering something not bound
        // or registered throws IllegalArgumentException, which happens when onServiceDisconnected
        // has already unbound.
        isFinish=true;
        try {
            unbindService(mConnection);
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            unregisterReceiver(omronAutomaticPinEntryBroadcastReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Handles every service event on mHandler's thread. Connection events update connectionStatus,
     * and data events decode raw characteristic bytes; battery, time and measurement payloads also
     * set connectionStatus to the disconnect label, so the next startPairing call disconnects
     * instead of scanning.
     */
    protected void onReceiveMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_ADV_CATCH_DEV:
                Log.d(TAG, "[LOG]MSG_ADV_CATCH_DEV");
                // Only the advertiser whose address equals macAddress is connected; others are
                // ignored while the scan runs.
                ListViewDisp((BluetoothDevice) msg.obj);
                break;
            case MSG_CONNECTED:
                Log.d(TAG, "[LOG]MSG_CONNECTED");
                // Marks the session as paired, so a later GATT disconnect schedules a delayed
                // startPairing instead of disconnecting at once.
                isPaired = true;
                connectionStatus = getResources().getString(R.string.disconnect);


                Log.i(LOG_TAG, "[LOG_OUT]Connect to " + mBleService.BleGetLocalName() + "(" + mBleService.BleGetAddress() + ")");
                break;
            case MSG_DISCONNECTED:
                Log.d(TAG, "[LOG]MSG_DISCONNECTED");
                // Back to the connect label, so the next startPairing call starts a new scan.
                connectionStatus = getResources().getString(R.string.connect);

                break;
            case MSG_LISTVIEW_CLR:
                Log.d(TAG, "[LOG]MSG_LISTVIEW_CLR");

                break;

            case MSG_BATTERY_DATA_RECV:
                connectionStatus = getResources().getString(R.string.disconnect);
                byte[] bMsgBATTERYData = (byte[]) msg.obj;
                // Only the first byte is read, as the standard Battery Level characteristic is one
                // percentage byte; for example 0x55 becomes "85". An empty array throws here.
                int iMsgBATTERYData = bMsgBATTERYData[0];

                batteryLevel = "" + iMsgBATTERYData;
                Log.i(LOG_TAG, "[LOG_OUT]Battery Level Data:" + batteryLevel);
                break;
            case MSG_CTS_DATA_RECV:
                Log.d(TAG,"[LOG]MSG_CTS_DATA_RECV");
                connectionStatus = getResources().getString(R.string.disconnect);
                byte[] bMsgCTSData = (byte[]) msg.obj;
                // Current Time layout: a little-endian year in bytes 0 to 1, low byte first, then
                // month, day, hours, minutes and seconds in bytes 2 to 6 and the adjust reason in
                // byte 9, so the payload must hold at least ten bytes.
                byte[] bMsgCTSData_Year = new byte[2];
                System.arraycopy(bMsgCTSData, 0, bMsgCTSData_Year, 0, 2);

                ByteBuffer buffer = ByteBuffer.wrap(bMsgCTSData_Year);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                short iMsgCTSData_Year = buffer.getShort();

                byte bMsgCTSData_Month   = bMsgCTSData[2];
                byte bMsgCTSData_Day     = bMsgCTSData[3];
                byte bMsgCTSData_Hours   = bMsgCTSData[4];
                byte bMsgCTSData_Minutes = bMsgCTSData[5];
                byte bMsgCTSData_Seconds = bMsgCTSData[6];
                byte bMsgCTSData_AdjustReason = bMsgCTSData[9];

                // Fields are joined in the yyyy-MM-dd HH:mm:ss pattern that
                // parseTimeToMilliseconds expects, with zero padding, so a month byte of 3 becomes
                // "03".
                String strMsgCTSData = String.format("%1$04d",iMsgCTSData_Year) + "-"
                        + String.format("%1$02d",bMsgCTSData_Month)   + "-"
                        + String.format("%1$02d",bMsgCTSData_Day)     + " "
                        + String.format("%1$02d",bMsgCTSData_Hours)   + ":"
                        + String.format("%1$02d",bMsgCTSData_Minutes) + ":"
                        + String.format("%1$02d",bMsgCTSData_Seconds);
                // The cuff's current clock; checkReadingIsTaken subtracts a reading's timestamp
                // from it to get the reading's age on the cuff.
                sensorCurrentTime = parseTimeToMilliseconds(strMsgCTSData);
                // A null reading only restarts the five-second check, so a measurement that
                // arrived before this time payload is checked once the cuff clock is known.
                AddReadingAndWaitForTime(null, null);

                Log.i(LOG_TAG, "[LOG_OUT]CTS Data:" + strMsgCTSData + " (AdjustReason:" + bMsgCTSData_AdjustReason + ")");
                break;
            case MSG_BPM_DATA_RECV:
                Log.i(TAG,"MSG_BPM_DATA_RECV------------------------------------------------------------------------");
                // Once true it stays true until the activity is recreated, which keeps
                // startPairing from treating the later disconnect as a failed connection.
                isMSG_BPM_DATA_RECV = true;
                connectionStatus = getResources().getString(R.string.disconnect);
                byte[] bMsgBPMData = (byte[]) msg.obj;
                boolean isMsgBPMData_TS = false;
                boolean isMsgBPMData_PR = false;
                boolean isMsgBPMData_UI = false;
                boolean isMsgBPMData_ST = false;

                String strMsgBPMData_UO = "mmHg";
                // Flag bits: 0x01 kPa units, 0x02 timestamp, 0x04 pulse rate, 0x08 user id, 0x10
                // measurement status. Optional fields follow the three pressures in that order, so
                // each present field moves the start of the next.
                byte iMsgBPMData_Flag    = bMsgBPMData[0];

                // Timestamp, PR, UI, or MMT* flag
                if ((iMsgBPMData_Flag & 0x02) > 0) isMsgBPMData_TS = true;
                // The unit flag selects the log label, and kPa values are converted to mmHg
                // before they are saved.
                if ((iMsgBPMData_Flag & 0x04) > 0) isMsgBPMData_PR = true;
                if ((iMsgBPMData_Flag & 0x08) > 0) isMsgBPMData_UI = true;
                if ((iMsgBPMData_Flag & 0x10) > 0) isMsgBPMData_ST = true;

                // Units flag
                if ((iMsgBPMData_Flag & 0x01) > 0) strMsgBPMData_UO = "kPa";

                // Systolic, diastolic and mean pressure are fixed 16-bit little-endian values at
                // bytes 1–2, 3–4 and 5–6. Each is read as an SFLOAT and given in mmHg, so bytes
                // 0x78 0x00 give 120.
                byte[] bMsgBPMData_SysValue = new byte[2];
                System.arraycopy(bMsgBPMData, 1, bMsgBPMData_SysValue, 0, 2);
                ByteBuffer buffer_SysValue = ByteBuffer.wrap(bMsgBPMData_SysValue);
                buffer_SysValue.order(ByteOrder.LITTLE_ENDIAN);

                // With the kPa bit set the decoded SFLOAT is multiplied by 7.50062; raw 0xF0A0 is
                // mantissa 160 with exponent -1, 16.0 kPa, which rounds to 120 mmHg.
                int sysValue = toMmHg(buffer_SysValue.getShort(), (iMsgBPMData_Flag & 0x01) > 0);

                byte[] bMsgBPMData_DiaValue = new byte[2];
                System.arraycopy(bMsgBPMData, 3, bMsgBPMData_DiaValue, 0, 2);
                ByteBuffer buffer_DiaValue = ByteBuffer.wrap(bMsgBPMData_DiaValue);
                buffer_DiaValue.order(ByteOrder.LITTLE_ENDIAN);

                int diaValue = toMmHg(buffer_DiaValue.getShort(), (iMsgBPMData_Flag & 0x01) > 0);

                byte[] bMsgBPMData_meanApValue = new byte[2];
                System.arraycopy(bMsgBPMData, 5, bMsgBPMData_meanApValue, 0, 2);
                ByteBuffer buffer_meanApValue = ByteBuffer.wrap(bMsgBPMData_meanApValue);
                buffer_meanApValue.order(ByteOrder.LITTLE_ENDIAN);

                int meanApValue = toMmHg(buffer_meanApValue.getShort(), (iMsgBPMData_Flag & 0x01) > 0);
                Log.i(LOG_TAG, "[LOG_OUT]systolicValue:" + sysValue + " " + strMsgBPMData_UO);
                Log.i(LOG_TAG, "[LOG_OUT]diastolicValue:" + diaValue + " " + strMsgBPMData_UO);
                Log.i(LOG_TAG, "[LOG_OUT]meanApValue:" + meanApValue + " " + strMsgBPMData_UO);
                // Offset of the first optional field: one flag byte plus three two-byte pressures
                // gives 1 + 3 × 2 = 7.
                int iMsgBPMData_Next  = 7;

                String strTimpStamp = "----";
                String strTimpStampDate = "--";
                String strTimpStampTime = "--";
                // The timestamp takes seven bytes, a two-byte year and one byte each for month,
                // day, hours, minutes and seconds, so the offset moves from 7 to 14.
                if (isMsgBPMData_TS)
                {
                    byte[] buffer4TS_Year = new byte[2];
                    System.arraycopy(bMsgBPMData, iMsgBPMData_Next, buffer4TS_Year, 0, 2);
                    iMsgBPMData_Next = iMsgBPMData_Next + 2;

                    ByteBuffer buffer4TS = ByteBuffer.wrap(buffer4TS_Year);
                    buffer4TS.order(ByteOrder.LITTLE_ENDIAN);

                    short iBPMData_Year = buffer4TS.getShort();

                    byte bBPMData_Month   = bMsgBPMData[iMsgBPMData_Next];
                    byte bBPMData_Day     = bMsgBPMData[iMsgBPMData_Next + 1];
                    byte bBPMData_Hours   = bMsgBPMData[iMsgBPMData_Next + 2];
                    byte bBPMData_Minutes = bMsgBPMData[iMsgBPMData_Next + 3];
                    byte bBPMData_Seconds = bMsgBPMData[iMsgBPMData_Next + 4];

                    strTimpStampDate = String.format("%1$04d",iBPMData_Year) + "-"
                            + String.format("%1$02d",bBPMData_Month)   + "-"
                            + String.format("%1$02d",bBPMData_Day);
                    strTimpStampTime = String.format("%1$02d",bBPMData_Hours)   + ":"
                            + String.format("%1$02d",bBPMData_Minutes) + ":"
                            + String.format("%1$02d",bBPMData_Seconds);
                    strTimpStamp = strTimpStampDate + " " + strTimpStampTime;
                    iMsgBPMData_Next = iMsgBPMData_Next + 5;
                    // The timestamp becomes the reading's cuff time; when the timestamp flag is
                    // clear, sensorReadingTime keeps whatever value it already had.
                    sensorReadingTime = parseTimeToMilliseconds(strTimpStamp);

                    Log.i(LOG_TAG, "[LOG_OUT]Timestamp Data:" + strTimpStamp);

                }

                String strPR = "----";
                // Pulse rate is two bytes at the current offset, which is 14 after a timestamp or
                // 7 without one.
                if (isMsgBPMData_PR)
                {
                    byte[] bMsgBPMData_PRValue = new byte[2];
                    System.arraycopy(bMsgBPMData, iMsgBPMData_Next, bMsgBPMData_PRValue, 0, 2);
                    iMsgBPMData_Next = iMsgBPMData_Next + 2;

                    ByteBuffer buffer_PRValue = ByteBuffer.wrap(bMsgBPMData_PRValue);
                    buffer_PRValue.order(ByteOrder.LITTLE_ENDIAN);

                    strPR = Integer.toString(toMmHg(buffer_PRValue.getShort(), false)); // an SFLOAT, with no unit to convert

                    Log.i(LOG_TAG, "[LOG_OUT]PulseRate Data:" + strPR);
                }

                // The one-byte user id is only logged, but stepping past it keeps the status field
                // at the right offset.
                if (isMsgBPMData_UI)
                {
                    // UserID (なし)
                    Log.i(LOG_TAG, "[LOG_OUT]UserID Data:" + String.valueOf(bMsgBPMData[iMsgBPMData_Next]));
                    iMsgBPMData_Next++;
                }

                String strMMT = "----";
                // The two-byte status sets bodyMovement from bit 0x01 and irregularPulse from bit
                // 0x04, each "1" when set and "0" when clear; when the field is absent both keep
                // their earlier values.
                if (isMsgBPMData_ST)
                {
                    byte[] bMsgBPMData_MMTValue = new byte[2];
                    System.arraycopy(bMsgBPMData, iMsgBPMData_Next, bMsgBPMData_MMTValue, 0, 2);
                    iMsgBPMData_Next = iMsgBPMData_Next + 2;

                    ByteBuffer buffer_MMTValue = ByteBuffer.wrap(bMsgBPMData_MMTValue);
                    buffer_MMTValue.order(ByteOrder.LITTLE_ENDIAN);

                    short MMTValue = buffer_MMTValue.getShort();
                    // Printed as four hex digits, so a status of 5 appears as "0005" and sets both
                    // saved flags.
                    strMMT = String.format("%1$04x",(short)MMTValue) ;

                    Log.i(LOG_TAG, "[LOG_OUT]MeasurementStatus Data:" + strMMT);

                    // Unpack the body movement and irregular pulse flags
                    bodyMovement = ((MMTValue & 0x01) == Byte.parseByte("0")) ? "0" : "1";
                    irregularPulse = ((MMTValue & 0x04) == Byte.parseByte("0")) ? "0" : "1";
                }

                Log.d(TAG, "Add history");

                String result = strTimpStamp + "," + sysValue + "," + diaValue + ","+ meanApValue + "," + strPR + "," + String.format("%1$02x",iMsgBPMData_Flag) + ","+ strMMT;
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = "## For aggregation ## "+strTimpStampDate+","+strTimpStampTime+","+sysValue + "," + diaValue + ","+ meanApValue;
                Log.i(TAG, formattedDate + "," + df.format(c.getTime()));
                // The buffered form is "sys,dia,pulse,timestamp", for example "120,80,72,----"
                // without a timestamp; save splits it on commas and parses the first three fields
                // as integers, so a missing pulse of "----" makes the insert fail inside save's
                // catch block.
                result = sysValue + "," + diaValue + ","+ strPR+","+strTimpStamp;
                resultValue = result;
                // A zero year formats as "0000"; in that case the reading time is replaced by the
                // tablet's current time.
                if (strTimpStamp.contains("0000")) {
                    sensorReadingTime = parseTimeToMilliseconds(df.format(c.getTime()));
                }
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedTime = df1.format(c.getTime());
                // Each measurement overwrites the tablet arrival time, so when several stored
                // readings arrive in one burst the check uses the arrival time of the last one.
                tabletRecievedTime = parseTimeToMilliseconds(formattedTime);
                // Buffers the reading; only the one with the latest cuff timestamp survives until
                // the five-second check.
                AddReadingAndWaitForTime(result, sensorReadingTime);


                break;
            case MSG_BPF_DATA_RECV:
                Log.i(TAG,"MSG_BPF_DATA_RECV");
                connectionStatus = getResources().getString(R.string.disconnect);
                byte[] bMsgBPFData = (byte[]) msg.obj;

                byte[] bRMsgBPFData = new byte[2];
                // Only the two-byte little-endian feature bit field is read, and it is only
                // logged.
                System.arraycopy(bMsgBPFData, 0, bRMsgBPFData, 0, 2);

                ByteBuffer buffer4BPF = ByteBuffer.wrap(bRMsgBPFData);
                buffer4BPF.order(ByteOrder.LITTLE_ENDIAN);

                short iBPFData = buffer4BPF.getShort();
                Log.i(LOG_TAG, "[LOG_OUT]Blood Pressure Feature Data:" + String.format("%1$04x",iBPFData) );

                break;


            case MSG_WSF_DATA_RECV:

                break;
            case MSG_WM_DATA_RECV:
                break;

            case MSG_BLE_CONNECT_STATE_RECV:
                // State codes are acted on only while the adapter is enabled; with Bluetooth off
                // the message is dropped.
                if (BLEIsEnabled()) {
                    // State codes reported by the service: 0/1 ACL, 2/3 GATT
                    int state = Integer.parseInt(msg.obj.toString());
                    switch(state){
                        case 0:
                            Log.i(TAG, "ACL_STATE_CONNECTED");
                            break;
                        case 1:
                            Log.i(TAG, "ACL_STATE_DISCONNECTED");
                            break;
                        case 2:
                            Log.i(TAG, "GATT_STATE_CONNECTED");
                            break;
                        case 3:
                            Log.i(TAG, "GATT_STATE_DISCONNECTED------------------------------------------------------------------");
                            // After a completed connection the cuff gets four seconds before
                            // startPairing runs; what that call does depends on connectionStatus
                            // at that moment.
                            if (isPaired) {
                                Log.i(TAG, "GATT_STATE_DISCONNECTED_Paired----------------------------------------------------------");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startPairing();
                                    }
                                }, 4 * 1000);
                            }else{
                                // Without a completed connection the service is disconnected and
                                // startPairing runs at once.
                                Log.i(TAG, "GATT_STATE_DISCONNECTED_UnPaired");
                                isPaired = false;
                                mBleService.BleDisconnect();
                                startPairing();
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The cast holds only for the local binder returned by OmronBleService; registering mBinder
     * here is what routes service events into mHandler.
     */
    protected void onBleServiceConnected(IBinder service)
    {
        Log.d(TAG, "[IN]onBleServiceConnected");
        Log.d(TAG, "[IN]onBleReceiveMessage");
        mBleService = ((OmronBleService.MyServiceLocalBinder) service).getService();
        mBleService.setCurrentContext(getApplicationContext(), mBinder);

    }

    /**
     * Sets assist pairing on the service and stores the setting.
     */
    protected void onClickAssistPairingCheckBox(boolean isChecked)
    {
        // Stored under BlsAssistPairingCheckBox in the Setting preferences; commit writes
        // synchronously on the calling thread.
        mBleService.setAssistPairing(isChecked);
        SharedPreferences pref = getSharedPreferences("Setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("BlsAssistPairingCheckBox", isChecked);
        editor.commit();
    }

    /**
     * Sets CTS writing on the service.
     */
    protected void onClickWriteCtsCheckBox(boolean isChecked)
    {
        Log.i(TAG,"mCheckBoxClickListener:"+isChecked);
        mBleService.setWriteCts(isChecked);
    }



    /**
     * Looks the adapter up fresh through BluetoothManager instead of using mBluetoothAdapter, and
     * returns false when the manager or adapter is missing or the adapter is off.
     */
    public boolean BLEIsEnabled() {
        boolean enabled = false;
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                enabled = true;
            }
        }
        return enabled;
    }

    private void ListViewDisp(BluetoothDevice device)
    {
        // For the matching device, CTS writing and assist pairing are turned on before connecting,
        // the scan is stopped, and a list-clear message is queued 300 ms later.
        if (device.getAddress().equals(macAddress)){
            onClickWriteCtsCheckBox(true);
            onClickAssistPairingCheckBox(true);

            mBleService.BleScanOff();
            Message msg = new Message();
            msg.what = MSG_LISTVIEW_CLR;
            mHandler.sendMessageDelayed(msg, 300);

            mBleService.BleConnectDev(device);
        }

    }

    /**
     * Acts as a toggle on connectionStatus: connect starts a scan and moves to connecting,
     * connecting stops the scan and returns to connect, and disconnect drops the link. Any other
     * value does nothing.
     */
    private void startPairing()
    {
        Log.i(TAG,"startPairing()..............................................................");


        if(connectionStatus.equals(getString(R.string.connect))){
            Log.i(TAG,"startPairing()connect..............................................................");
            boolean enabled = BLEIsEnabled();
            if (!enabled)
            {
                Toast.makeText(OmronBlsActivity.this, R.string.bluetooth_doesnt_work, Toast.LENGTH_LONG).show();
            }
            else
            {
                if(Build.VERSION.SDK_INT > 23) {
                    mBluetoothAdapter.startDiscovery();
                    mBluetoothAdapter.cancelDiscovery();
                }

                mBleService.BleScan(mScanServiceUuids);
                connectionStatus = getResources().getString(R.string.connecting);

                Log.i(TAG, "[IN]CONNECT --> CONNECTING...");
            }
        }
        else if(connectionStatus.equals(getString(R.string.connecting))){
            Log.i(TAG,"startPairing()connecting...........................................................");
            connectionStatus = getResources().getString(R.string.connect);
            mBleService.BleScanOff();
            Message msg = new Message();
            msg.what = MSG_LISTVIEW_CLR;
            mHandler.sendMessageDelayed(msg, 300);

            Log.i(TAG, "[IN]CONNECTING... --> CONNECT");
        }
        else if(connectionStatus.equals(getString(R.string.disconnect))){
            Log.i(TAG,"startPairing()disconnect...........................................................");
            // Disconnecting does not change connectionStatus here; MSG_DISCONNECTED sets it back
            // to connect when the service reports the drop.
            mBleService.BleDisconnect();

            if(isPaired){
                // The fallback to manual entry needs a completed connection, no measurement so far
                // and a screen not already leaving; the four-second delay lets the error text show
                // before PressureEntry opens.
                if(!isMSG_BPM_DATA_RECV&&(!isFinish))
                {
                    isMSG_BPM_DATA_RECV=false;
                    errorShow(getString(R.string.connectivityError));
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            isFinish = true;
                            Intent ii = new Intent(
                                    getApplicationContext(),
                                    PressureEntry.class);

                            startActivity(ii);
                            overridePendingTransition(0, 0);
                            finish();


                        }
                    }, 4*1000);
                }
            }
            Log.i(TAG, "[IN]DISCONNECT --> CONNECT");
        }
    }

    /**
     * Expects result as "sys,dia,pulse,..." with integers in the first three fields; any exception
     * while building or inserting the record is caught and logged, and the screen stays open. A
     * missing patient id is saved as -1.
     */
    private void save(String result){

        flag=1;
        try{
            SharedPreferences pref4flow = getSharedPreferences(
                    CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
            int flow=pref4flow.getInt("flow", 0);
            // In flow 1 the section date is set to the patient's time-zone time before the record
            // is built; otherwise the stored section date is reused, and "0" is used when none is
            // stored.
            if(flow==1){
                SharedPreferences prefdate = getSharedPreferences("sectiondate",
                        MODE_PRIVATE);
                SharedPreferences.Editor editordate = prefdate.edit();
                String sectiondate= Util.get_patient_time_zone_time(OmronBlsActivity.this);
                editordate.putString("sectiondate", sectiondate);
                editordate.commit();
            }
            SharedPreferences pref = getSharedPreferences(
                    CommonUtilities.USER_SP, MODE_PRIVATE);
            String pid=pref.getString("patient_id","-1");
            int  patient_id=Integer.parseInt(pid);

            final String delim = ",";
            String[] tokens = result.split(delim);

            SharedPreferences timeslotpref = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, MODE_PRIVATE);
            // The time slot defaults to "AM" when none is stored.
            String time_slot_read=timeslotpref.getString("timeslot", "AM");
            ClasssPressure classpressure = new ClasssPressure();
            classpressure.setPatient_Id(patient_id + "");
            classpressure.setSystolic(Integer.parseInt(tokens[0]));
            classpressure.setDiastolic(Integer.parseInt(tokens[1]));
            classpressure.setPulse(Integer.parseInt(tokens[2]));
            classpressure.setInputmode(0);
            classpressure.setTimeslot(time_slot_read + "");
            classpressure.setBody_movment(bodyMovement);
            classpressure.setIrregular_pulse(irregularPulse);
            classpressure.setBattery_level(batteryLevel);
            classpressure.setMeasurement_position_flag(positionFlag);
            classpressure.setCuff_fit_flag(cuffFitFlag);
            SharedPreferences prefdate = getSharedPreferences("sectiondate",
                    MODE_PRIVATE);
            String sectiondate=prefdate.getString("sectiondate","0");

            classpressure.setSectionDate(sectiondate);
            classpressure.setPrompt_flag("4");
            // The row id from InsertPressure is passed on as pressureid, with the three values as
            // strings, and isFinish is set before leaving.
            int id=dbcreatepressure.InsertPressure(classpressure);
            Intent ii = new Intent(this, ShowPressureActivity.class);
            isFinish=true;
            ii.putExtra("sys", tokens[0]);
            ii.putExtra("dia", tokens[1]);
            ii.putExtra("pulse", tokens[2]);
            ii.putExtra("pressureid",id);
            startActivity(ii);
            finish();
        }catch(Exception ex){
            Log.e("A&D", "Exception inserting bp from in a and d continua");
            ex.printStackTrace();
        }
    }

    /**
     * Pauses the thread for one second.
     */
    private void setwelcome() {
        try {

            // This sleep holds whichever thread calls it; from onCreate that is the main thread.
            Thread.sleep(1000);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text animation.
     */
    private void Animations() {
        txtwelcom.setText(getString(R.string.enterpressurebluetooth));
        // translationY animates from 0 to 0, so the text does not move; the animator acts as a
        // timer of the default 300 ms whose end reveals the loading image. Adding the listener
        // after start still catches the end, which comes on a later frame.
        AnimPlz = ObjectAnimator.ofFloat(txtwelcom,
                "translationY", 0, 0);
        AnimPlz.start();
        AnimPlz.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "AnimPlz");
                rocketImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Check bluetooth state: working or not. Enable bluetooth if not
     * active.
     */
    private void CheckBlueToothState() {
        Log.d(TAG,"IN #CheckBlueToothState()");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The text shown when Bluetooth is missing or off comes from the ERROR_MSG preferences;
        // with no stored value the text shown is "-1".
        SharedPreferences spbluetooth_error = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
        String bluetooth_error="-1";
        bluetooth_error=spbluetooth_error.getString("bluetooth_error","-1");

        if (mBluetoothAdapter == null) {
            errorShow(bluetooth_error);

        } else if (mBluetoothAdapter.isEnabled()) {
            // With Bluetooth on, pairing starts after five seconds, which leaves time for the
            // binding begun in onStart to finish before startPairing uses mBleService.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPairing();
                }
            }, 5000);
        }else{
            try{
                errorShow(bluetooth_error);
                // enable returns before the adapter is on, so pairing waits nine seconds here, and
                // any discovery still running is cancelled just before startPairing.
                mBluetoothAdapter.enable();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "CALL #getPairedDevices()");
                        if (mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        startPairing();
                    }
                }, 9000);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handler for error display.
     */
    public void errorShow(final String msg){
        // A fade still running is cancelled and alpha restored to full, so a repeated error shows
        // at full opacity.
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(msg);
        final Timer timer = new Timer();
        // The TimerTask runs on the Timer's own thread, so hiding is posted to the UI thread, and
        // the timer is cancelled in that same step after the first run three seconds later.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_errorMsg.animate().alpha(0);
                        txt_errorMsg.setVisibility(View.GONE);
                        timer.cancel();
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * Manage result of permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case PERMISSION_REQUEST_COARSE_LOCATION: {
                    // Denial sends the user to manual entry. An empty result, as when the request
                    // is cancelled, is treated as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        CheckBlueToothState();
                    }else{
                        isFinish = true;
                        Intent ii = new Intent(
                                getApplicationContext(),
                                PressureEntry.class);

                        startActivity(ii);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            }
        }catch (Exception e){}
    }

    @Override
    public boolean onKeyDown(final int key_Code, final KeyEvent key_Event){
        return super.onKeyDown(key_Code, key_Event);
    }
    /**
     * Service connection
     */
    protected ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.d(TAG, "[IN]onServiceConnected");
            onBleServiceConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log.d(TAG, "[IN]onServiceDisconnected");
            // On an unexpected loss of the service the reference is dropped and the binding
            // released; the unbind in onStop then throws, and its try block absorbs that.
            mBleService = null;
            unbindService(mConnection);
        }
    };

    /**
     * Timestamps compared by checkReadingIsTaken: page open and reading arrival on the tablet
     * clock, current time and reading time on the cuff clock. All are whole-second Dates from
     * parseTimeToMilliseconds and stay null until set.
     */
    private Date tabletPageOpenTime;
    private Date tabletRecievedTime;
    private Date sensorCurrentTime;
    private Date sensorReadingTime;
    /**
     * Returns a Date, not a count of milliseconds, parsed in the device's default time zone. Text
     * that does not match the pattern, such as "----", gives null; the formatter is lenient by
     * default, so an out-of-range field such as month 13 rolls into the next year instead of
     * failing.
     */
    private Date parseTimeToMilliseconds(String date) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            d = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }
    /**
     * Decodes an IEEE 11073 SFLOAT: the low 12 bits are a signed mantissa and the top 4 bits,
     * through the arithmetic shift of the short, a signed base-10 exponent. For example raw 0xF4B0
     * is mantissa 1200 with exponent -1, giving 120.
     */
    private static int toMmHg(short raw, boolean isKpa) {
        int mantissa = raw & 0x0FFF;
        // Mantissas from 0x0800 up are negative in 12-bit two's complement, so 0x0FFF becomes 4095
        // - 4096 = -1.
        if (mantissa >= 0x0800) mantissa -= 0x1000;
        double value = mantissa * Math.pow(10, raw >> 12);
        return (int) Math.round(isKpa ? value * 7.50062 : value);
    }
    /**
     * Handler used to debounce the reading check; created on the main thread during field
     * initialization.
     */
    Handler readingCollectingHandler = new Handler();
    /**
     * Keeps the newest reading and waits five seconds before checking it.
     */
    private void AddReadingAndWaitForTime(String result, Date sensorReadingTime){

        Log.d(TAG, "AddReadingAndWaitForTime: ");

        // A null result only restarts the timer. Otherwise the reading replaces the buffered one
        // when none is held or its timestamp is strictly later; an equal or earlier timestamp is
        // skipped.
        if(result!=null){
            Log.d(TAG, "AddReadingAndWaitForTime:  reading received");
            Log.d(TAG, "AddReadingAndWaitForTime: mLatestReading"+(mLatestReading==null?"NULL":mLatestReading));
            Log.d(TAG, "AddReadingAndWaitForTime: mLatestReadingTime"+(mLatestReadingTime==null?"NULL":mLatestReadingTime));
            Log.d(TAG, "AddReadingAndWaitForTime: data"+(result==null?"NULL":result));
            Log.d(TAG, "AddReadingAndWaitForTime: time"+(sensorReadingTime==null?"NULL":sensorReadingTime));
            if(mLatestReading==null||mLatestReadingTime==null){

                Log.d(TAG, "AddReadingAndWaitForTime: `Setting First Reading");
                mLatestReading = result;
                mLatestReadingTime = sensorReadingTime;
            }else{
                if(mLatestReadingTime.getTime()<sensorReadingTime.getTime()) {
                    Log.d(TAG, "AddReadingAndWaitForTime: Setting New Reading");
                    mLatestReading = result;
                    mLatestReadingTime = sensorReadingTime;
                }else{
                    Log.d(TAG, "AddReadingAndWaitForTime: Skipping Reading");
                }
            }

        }

        if(readingCollectingHandler==null){
            readingCollectingHandler = new Handler();
        }
        // Removing before posting makes this a debounce: the check runs five seconds after the
        // last payload, so a burst of stored readings is checked once.
        readingCollectingHandler.removeCallbacks(readingCollectingRunnable);
        readingCollectingHandler.postDelayed(readingCollectingRunnable,1000*5);
    }
    Runnable readingCollectingRunnable = new Runnable() {
        @Override
        public void run() {
            // The check waits for the cuff clock as well as a reading; if the time payload has not
            // arrived the buffer is kept for the next reschedule. Clearing the buffer afterwards
            // keeps the same reading from being checked twice.
            if(sensorCurrentTime!=null&&mLatestReading!=null&&mLatestReadingTime!=null){
                checkReadingIsTaken(mLatestReading, mLatestReadingTime);
                mLatestReading = null;
                mLatestReadingTime = null;
            }
        }
    };
    /**
     * The callers guarantee sensorCurrentTime and receivedTime are set, and tabletRecievedTime is
     * set by every measurement, so the subtractions below do not see null.
     */
    private void checkReadingIsTaken(String mReceivedData, Date receivedTime) {

        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        String topActivityName = am.getRunningTasks(1).get(0).topActivity.getClassName();
        String currentRunningActivity = getClass().getCanonicalName();

        // Nothing is saved unless this activity is at the top of the running task, so a reading
        // that arrives after the user has moved to another screen is dropped.
        if (!topActivityName.equals(currentRunningActivity)) {
            Log.d(TAG, "checkReadingIsTaken: reading was intercepted in the session page while the current top activity is not the session page.");
            return;
        }
        // Worked example: the cuff clock reads 10:05:00 and the reading is stamped 10:04:00, so
        // sensorTime is 60000 ms; if the page opened at 10:03:30 and the reading arrived at
        // 10:05:10, tabletTime is 100000 ms. Since 60000 is not greater, the reading counts as new
        // and is saved, while one stamped before the page opened would count as old.
        long sensorTime = sensorCurrentTime.getTime() - receivedTime.getTime();
        long tabletTime = tabletRecievedTime.getTime() - tabletPageOpenTime.getTime();

        Log.d(DEBUG_TAG, "sensorCurrentTime is " + (sensorCurrentTime == null ? "NULL" : "Not NULL"));
        Log.d(DEBUG_TAG, "mReceivedData is " + (mReceivedData == null ? "NULL" : "Not NULL"));
        if (sensorCurrentTime != null && mReceivedData != null) {
            Log.d(DEBUG_TAG, "checkReadingIsTaken: sensorCurrentTime = " + sensorCurrentTime.toString());
            Log.d(DEBUG_TAG, "checkReadingIsTaken: sensorReadingTime = " + sensorReadingTime.toString());
            Log.d(DEBUG_TAG, "checkReadingIsTaken: tabletReceivedTime = " + tabletRecievedTime.toString());
            Log.d(DEBUG_TAG, "checkReadingIsTaken: tabletPageOpenTime = " + tabletPageOpenTime.toString());

            Log.i(TAG, "sensorTime: " + sensorTime);
            Log.i(TAG, "tabletTime: " + tabletTime);

            // An old reading is not saved; startPairing runs again after 25 seconds, and its
            // branch depends on connectionStatus at that moment.
            if (sensorTime >tabletTime) {
                Log.i(TAG, "Old data");

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPairing();
                    }
                }, 25000);
            } else {
                Log.i(TAG, "New data");
                save(mReceivedData);
            }


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the background lets the image view release its animation frames.
        rocketImage.setBackground(null);
    }
}
