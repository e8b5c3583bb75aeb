/*
 * Takes one temperature reading from a Bluetooth thermometer whose MAC address arrives in the
 * launch extras. It tries a classic RFCOMM socket, a BLE connection through the meter library, or
 * both, depending on which link that address answered on before. The classic path runs in the
 * BTConnector task, which retries a socket connect every two seconds, sends a command, parses the
 * reply into Fahrenheit and stores it. The BLE path runs on background Looper threads, where the
 * connection handler and listener detect the meter and getTemperatureValue polls every ten seconds
 * while the screen stays on top. Either path saves the reading through insertReading, whose row id
 * goes with the value to ShowTemperatureActivity. Shared state includes the socket, the task
 * reference, the btOFF and redirectFlag stop flags and a per-address link type kept in shared
 * preferences, while onStop tears down the receivers, task and socket.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zaldatix.telehealth.bean.ClassTemperature;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.dal.Temperature_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.PINReceiver;
import com.zaldatix.telehealth.util.Util;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ForaMainActivity extends Titlewindow {

    AnimationDrawable rocketAnimation;
    ImageView rocketImage;
    TextView txtWelcome, txtReading;
    private TextView txt_errorMsg;
    private GlobalClass appClass;
    private String pageName = "";
    private ProgressDialog progressDialog = null;
    /**
     * Row id returned by the last insertReading call; it is sent as the tempid extra, so the
     * insert must happen before the result screen starts.
     */
    int tempId;
    ObjectAnimator AnimPlz;
    /**
     * Set in onStop when a classic task exists and cleared in onResume; while true the BTConnector
     * loop gives up and the delayed fallback in onActivityResult does not open manual entry.
     */
    boolean redirectFlag = false;
    /**
     * True between the adapter turning off and coming back on, as reported to onOffReceiver; the
     * BTConnector loop returns as soon as it sees it set.
     */
    boolean btOFF = false;
    private BluetoothAdapter mBluetoothAdapter = null;

    //Bluetooth Receiver PIN PAIRING Variables
    public static final int REQUEST_DISCOVERABLE_CODE = 42;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private final BroadcastReceiver pinReceiver = new PINReceiver();
    private BTConnector btFora;
    private BluetoothSocket btSocket = null;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in BTConnector.connect.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private OutputStream outStream = null;
    private InputStream inStream = null;
    String macAddress = "";
    BluetoothDevice device = null;

    /**
     * Receives the rows written by insertReading.
     */
    Temperature_db dbtemperature = new Temperature_db(this);

    /**
     * Source of the sensor PIN read in setWelcome and of the sensor name used by
     * RedirectionActivity.
     */
    Sensor_db dbSensor = new Sensor_db(this);
    private static final String TAG = "ForaMainActivity";

    /**
     * Link types stored per MAC address by saveSensorBluetoothType and read back by
     * getSensorBluetoothType to decide which connection paths enableBluetoothDiscovery starts.
     */
    private static final int SENSOR_TYPE_CLASSIC = 0;
    private static final int SENSOR_TYPE_BLE = 1;
    private static final int SENSOR_TYPE_UNKNOWN = -1;

    /* fora meter */
    private AndroidBluetoothConnection mConnection;
    /**
     * Set once the meter library recognises the connected BLE meter; getTemperatureValue reads
     * from it when non-null and clears it after the reading.
     */
    private AbstractMeter mForaMeter = null;
    /**
     * Set when a classic socket connect fails; shouldRecoverBluetooth reads it and
     * recoverBluetooth clears it.
     */
    private boolean mBluetoothSocketTimedOut = false;
    /**
     * Counts BLE disconnects since the last recovery; the second one makes shouldRecoverBluetooth
     * return true.
     */
    private int failedBleConnectionCount = 0;

    /**
     * Raw integer parsed from bytes 2 and 3 of the classic reply; connect divides it by 10 before
     * the Celsius-to-Fahrenheit step.
     */
    int Dec = 0;

    /**
     * Launch extra that also selects where RedirectionActivity goes after the connection failure
     * dialog.
     */
    private int deviceType = -1;

    /**
     * Last reading as text; connect resets it to "0, 0" on each attempt, and the BTConnector
     * returns it only after a successful read replaced it with the Fahrenheit value.
     */
    private String result = "0, 0";

    /**
     * Digit lookup for getHex; an index from 0 to 15 picks the hex character for one nibble.
     */
    private static final String HEXES = "0123456789ABCDEF";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aand_dreader);
        appClass = ((GlobalClass) getApplicationContext());
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

        txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
        appClass.isEllipsisEnable = true;
        appClass.isSupportEnable = false;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Extras from the launching intent are saved in the application object; when the intent
        // has none, the saved bundle is used instead, so a launch without extras reuses the values
        // of the last launch that had them.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appClass.setBundle(extras);
        } else {
            extras = appClass.getBundle();
        }

        // Bundle.getInt returns 0 when the key is absent.
        deviceType = extras.getInt("deviceType");

        pageName = "Temperature Sensor Page";

        macAddress = extras.getString("macaddress");

        txtWelcome = (TextView) findViewById(R.id.txtwelcome);
        txtReading = (TextView) findViewById(R.id.takereading);

        rocketImage = (ImageView) findViewById(R.id.loading);
        Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
        txtWelcome.setTypeface(typeFace1, Typeface.BOLD);
        txtReading.setTypeface(typeFace1, Typeface.NORMAL);

        // The frame animation is started but kept invisible until the welcome animator in
        // setWelcome ends; if loading its frames runs out of memory, a single still image is shown
        // instead.
        try {
            rocketImage.setBackgroundResource(R.drawable.temp_animation);
            rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
            rocketAnimation.start();
            rocketImage.setVisibility(View.INVISIBLE);
        } catch (OutOfMemoryError e) {
            Log.i("exception", e.toString());
            rocketImage.setBackgroundResource(R.drawable.temperature009);
        }

        setWelcome();

        Button btnEntryScreen = (Button) findViewById(R.id.aAndDManuval);
        btnEntryScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    appClass.appTracking(pageName, "Click on Manual entry button");

                    Intent in = new Intent(getApplicationContext(), TemperatureEntry.class);
                    // The running classic task is cancelled before leaving so its retry loop does
                    // not keep opening sockets after the switch to manual entry.
                    if (btFora != null && !btFora.isCancelled()) {
                        btFora.cancel(true);
                    }
                    startActivity(in);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Log.d(TAG, "onCreate: Fora Activity");
    }

    @Override
    public void onStart() {
        super.onStart();
        // PINReceiver handles pairing requests and onOffReceiver tracks adapter state; both are
        // unregistered in onStop, so they are live only between onStart and onStop.
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(pinReceiver, intent);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(onOffReceiver, filter);
    }

    @Override
    protected void onResume() {
        // Clearing the flag lets a classic task started from this resume run; onStop raises it
        // again.
        redirectFlag = false;
        // From API 23 the coarse location permission must be granted at runtime, and a request
        // defers the Bluetooth work to onRequestPermissionsResult. From API 24 location services
        // must also be on, otherwise only the settings request is shown and no connection starts
        // on this pass.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                if (Build.VERSION.SDK_INT >= 24) {
                    if (!Util.isLocationOn(this)) {
                        Util.displayLocationSettingsRequest(this);
                    } else {
                        checkBluetoothState();
                    }

                } else
                    checkBluetoothState();
            }
        } else {
            checkBluetoothState();
        }
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        Runnable createInfoRunnable = new Runnable() {

            @Override
            public void run() {
                txtWelcome.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // The focus event on the welcome text is sent 500 ms later from a one-thread scheduler;
        // calling shutdown right after schedule still lets the delayed task run and then lets the
        // thread end.
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        long delay = 500;
        worker.schedule(createInfoRunnable, delay, TimeUnit.MILLISECONDS);
        worker.shutdown();

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: called");
        super.onPause();
    }

    @Override
    public void onStop() {
        try {

            // Each unregister has its own try so a failure on one does not skip the other.
            try {
                unregisterReceiver(pinReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(onOffReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mBluetoothAdapter.cancelDiscovery();

            // redirectFlag is raised before cancelling so that the background loop, which checks
            // it on each pass, returns rather than trying another connect.
            if (btFora != null) {
                redirectFlag = true;
                btFora.cancel(true);
                btFora = null;
            }

            if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            }

        } catch (Exception ex) {
            Log.e(TAG, "onStop: unregister receiver exception", ex);
        }
        Log.e(TAG, "-- ON STOP Fora activity --");

        super.onStop();
    }

    private void checkBluetoothState() {
        Log.d(TAG, "IN #checkBluetoothState()");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The text shown on failure is the bluetooth_error value from the ERROR_MSG preferences,
        // defaulting to "-1".
        SharedPreferences preferences = getSharedPreferences("ERROR_MSG", MODE_PRIVATE);
        String errorMsg = preferences.getString("bluetooth_error", "-1");
        if (mBluetoothAdapter == null) {
            errorShow(errorMsg);
        } else if (mBluetoothAdapter.isEnabled()) {
            enableBluetoothDiscovery();
        } else {
            // With the adapter off, the error is shown and enable() is requested; discovery is not
            // started here but by onOffReceiver once the STATE_ON broadcast arrives.
            try {
                errorShow(errorMsg);
                mBluetoothAdapter.enable();
                btOFF = false;
            } catch (Exception ex) {
                Log.e(TAG, "checkBluetoothState: exception", ex);
            }
        }
    }

    public void enableBluetoothDiscovery() {
        // The stored link type chooses the paths: classic only for SENSOR_TYPE_CLASSIC, BLE only
        // for SENSOR_TYPE_BLE, and both for an unknown address (-1), since each condition excludes
        // just one type.
        int sensorType = getSensorBluetoothType(macAddress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (sensorType != SENSOR_TYPE_BLE) {
                classicConnect();
            }

            if (sensorType != SENSOR_TYPE_CLASSIC) {
                leConnect();
            }

        } else {
            // Below API 22 the adapter must already be connectable and discoverable; otherwise a
            // discoverable request is made and onActivityResult continues from its answer.
            int mode = BluetoothAdapter.getDefaultAdapter().getScanMode();
            if (mode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
                startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_CODE);
            } else {

                if (sensorType != SENSOR_TYPE_BLE) {
                    classicConnect();
                }

                // BLE is attempted only from API 18, and only after the classic path has been
                // started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (sensorType != SENSOR_TYPE_CLASSIC) {
                        leConnect();
                    }
                }
            }

        }
    }

    public void classicConnect() {
        Log.d(TAG, "classicConnect: macAddress ==" + macAddress);
        // Only a full colon-separated address of 17 characters is looked up. Any other value
        // leaves device as it was, and when that is null this shows the dialog.
        if (macAddress.trim().length() == 17) {
            device = mBluetoothAdapter.getRemoteDevice(macAddress);
        }

        if (device == null) {
            // The dialog's OK button cancels any classic task and hands navigation to
            // RedirectionActivity.
            createOKProgressDialog(getString(R.string.Bluetooth), getString(R.string.unabletoconnectbluetoothAandD));
        } else {
            Log.d(TAG, "classicConnect: execute BTConnector AsyncTask - BT device: " + device);
            // The task is kept in btFora so onStop, the manual entry button, the failure dialog
            // and the Bluetooth turn-off broadcast can cancel it.
            btFora = (BTConnector) new BTConnector().execute();
        }

    }

    /* BLE Connection Section */
    private void leConnect() {
        // Creates the library connection if none exists, then starts the listen-and-poll thread.
        Log.d(TAG, "leConnect()");
        setupAndroidBluetoothConnection();
        connectMeter();
    }

    private void setupAndroidBluetoothConnection() {
        Log.d(TAG, "setupAndroidBluetoothConnection() - mConnection: " + mConnection);
        // The connection is made once and reused, and its events arrive on mBTConnectionHandler.
        // If creation throws, mConnection stays null and updatePairedList tries again on the
        // worker thread.
        if (mConnection == null) {
            try {
                mConnection = ConnectionManager.createAndroidBluetoothConnection(mBTConnectionHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void connectMeter() {
        Log.d(TAG, "#IN connectMeter()");
        new Thread(new Runnable() {
            public void run() {
                // The thread gets its own Looper because getTemperatureValue, called from finally,
                // creates a Handler on the current thread; Looper.loop then runs the delayed retry
                // that handler posts.
                Looper.prepare();
                try {
                    Log.d(TAG, "connectMeter -> updatePairedList");
                    updatePairedList();
                    // Listening starts only when the connection reports state 0; the listener set
                    // here receives the descriptor, disconnect and notification callbacks.
                    if (mConnection.getState() == 0) {

                        Log.d(TAG, "connectMeter -> setLeConnectedListener");
                        mConnection.setLeConnectedListener(mLeConnectedListener);
                        Log.d(TAG, "connectMeter -> LeListen!!");
                        mConnection.LeListen();
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    // Runs even when listening fails, so a retry is scheduled whenever no meter
                    // has been detected yet.
                    getTemperatureValue();
                }
                Looper.loop();
            }
        }).start();

    }

    private void leDisconnect() {
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                try {
                    Log.d(TAG, "leDisconnect: stopping BLE scanning/communication.");
                    // The listener is removed first so no late callback reaches this activity;
                    // LeDisconnect is called only below API 24, and the connection is then dropped
                    // so the next leConnect builds a new one.
                    if (mConnection != null) {
                        mConnection.setLeConnectedListener(null);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            mConnection.LeDisconnect();
                        }
                        mConnection = null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // Quitting before loop makes loop return at once, so the thread ends right after
                // the cleanup.
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    private void classicDisconnect() {
        Log.d(TAG, "classicDisconnect: stopping BT classic scanning/communication.");
        // Cancelling the task stops its retry loop at its next isCancelled check; the socket is
        // closed separately because a connect or read may be in progress on it.
        if (btFora != null) {
            btFora.cancel(true);
            btFora = null;
        }
        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            btSocket = null;
        }

    }

    @TargetApi(19)
    private void pair(AbstractMeter meter) {
        // The device is looked up again from macAddress, replacing any device found earlier;
        // bonding is requested only on API 24 and above and only when a meter was detected.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        if (meter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            device.createBond();
        }
    }

    private void updatePairedList() {
        // The library is given a one-entry paired list, key BLE_PAIRED_METER_ADDR_0 mapped to this
        // screen's MAC address, with a count of 1 matching that single entry.
        Map<String, String> pairedMeters = new HashMap<>();
        pairedMeters.put("BLE_PAIRED_METER_ADDR_" + String.valueOf(0), macAddress);
        Log.d(TAG, "updatePairedList -- set mConnection");
        if (mConnection == null) {
            mConnection = ConnectionManager.createAndroidBluetoothConnection(mBTConnectionHandler);
        }
        Log.d(TAG, "updatedPairedList -- MAC address: " + macAddress);
        mConnection.updatePairedList(pairedMeters, 1);
    }

    private Handler mBTConnectionHandler = new Handler() {
        @Override
        @TargetApi(19)
        public void handleMessage(Message msg) {
            try {
                // what == 1 is a connection state change, arg1 carries the new state
                if (msg.what == 1) {
                    Log.d(TAG, "mBTConnectionHandler#handleMessage -- MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // State 2 and any unlisted value only log; 4 identifies the meter, 5 resets
                    // the adapter and 6 switches from classic to BLE.
                    switch (msg.arg1) {
                        case 2:
                            Log.d(TAG, "mBTConnectionHandler#handleMessage: connecting");
                            break;
                        case 4:
                            // When detection throws or finds nothing, NotSupportMeterException is
                            // thrown and caught at the end of this method, so it is only logged
                            // and the polling in getTemperatureValue keeps running.
                            try {
                                Log.d(TAG, "mBTConnectionHandler#handleMessage -> set mForaMeter. mConnection: " + mConnection);
                                mForaMeter = MeterManager.detectConnectedMeter(mConnection);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new NotSupportMeterException();
                            }
                            if (mForaMeter == null) {
                                throw new NotSupportMeterException();
                            }
                            break;
                        case 5:
                            recoverBluetooth();
                            break;
                        case 6:
                            // The classic task and socket are closed first so that only the BLE
                            // link stays active for this sensor.
                            classicDisconnect();
                            //need to record this current BTSocket timeout value, so we can re-direct it to BLE next time it tries to connect
                            saveSensorBluetoothType(macAddress, SENSOR_TYPE_BLE);
                            try {
                                // The device comes from the library's connected address; if that
                                // lookup throws, the switch is only logged and no BLE connect is
                                // made.
                                final BluetoothDevice device = BluetoothUtil.getPairedDevice(mConnection.getConnectedDeviceAddress());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mConnection.LeConnect(getApplicationContext(), device);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "handleMessage - STATE_SCANED_DEVICE: exception: " + e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }

                Log.d(TAG, "mBTConnectionHandler#handleMessage -- Message: " + msg.what);
            } catch (NotSupportMeterException ex) {
                Log.e(TAG, "not support meter", ex);
            }
        }
    };

    private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {

        @Override
        @SuppressLint("NewApi")
        public void onDescriptorWrite_Complete(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor,
                                               int status) {
            Log.d(TAG, "onDescriptorWrite_Complete");
            // Once the descriptor write completes, the library is told the device is connected.
            mConnection.LeConnected(bluetoothGatt.getDevice());
        }

        @Override
        public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {
            // Every disconnect is passed to the library and counted; recovery runs only when
            // shouldRecoverBluetooth returns true.
            mConnection.LeDisconnect();
            if (shouldRecoverBluetooth()) {
                recoverBluetooth();
            }
        }

        @Override
        public void onCharacteristicChanged_Notify(BluetoothGatt bluetoothGatt,
                                                   final BluetoothGattCharacteristic characteristic) {

            // Meter detection runs on its own Looper thread rather than on the callback thread,
            // and a detection failure drops the BLE link. The result is only stored in mForaMeter
            // and is picked up by the next getTemperatureValue poll.
            new Thread(new Runnable() {

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void run() {
                    Looper.prepare();

                    try {
                        mForaMeter = MeterManager.detectConnectedMeter(mConnection);
                        Log.e(TAG, "mForaMeter reference: " + mForaMeter);
                        Log.e(TAG, "mConnection reference: " + mConnection);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mConnection.LeDisconnect();
                    }

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }).start();
        }

        // Plain characteristic changes are ignored; the reading is fetched through the detected
        // meter instead.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }
    };

    public void getTemperatureValue() {
        try {
            // While no meter is known, a check is posted ten seconds out on this thread's Looper.
            // It restarts setupAndroidBluetoothConnection and connectMeter only when this activity
            // is the top task activity, and then quits the Looper so the old thread ends.
            if (mForaMeter == null) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
                                .getSystemService(Context.ACTIVITY_SERVICE);
                        String cn = (mActivityManager.getRunningTasks(1)).get(0).topActivity
                                .getClassName();
                        if (cn.equals(ForaMainActivity.this.getClass().getCanonicalName())) {
                            Log.d(TAG, "getTemperatureValue -> connectMeter (handler). mForaMeter is NULL mConnection isNull: " + (mConnection == null));
                            setupAndroidBluetoothConnection();
                            connectMeter();
                        } else {
                            Log.d(TAG, "getTemperatureValue#run: trying to run the thread while outside of the activity.");
                        }
                        Looper.myLooper().quit();
                    }
                }, 10000);
            } else {
                Log.e(TAG, "ForaMeter reference is NOT NULL");
                // Record 0 for the current user is read and its value converted as Celsius to
                // Fahrenheit; for example 37.0 gives 37.0 * 1.8 + 32 = 98.6 before Util.round.
                TemperatureRecord tempRecord = (TemperatureRecord) mForaMeter
                        .getStorageDataRecord(0, PCLinkLibraryEnum.User.CurrentUser);

                double temp = tempRecord.getObjectTemperatureValue();
                double tempF = Util.round(temp * 1.8 + 32.0);
                result = String.valueOf(tempF);

                // The order matters: the insert sets tempId, which startResultActivity then sends,
                // and the meter is turned off and the link closed only after the result screen is
                // started.
                pair(mForaMeter);

                insertReading(tempF);

                startResultActivity("" + tempF, tempId);

                try {
                    mForaMeter.turnOffMeterOrBluetooth(0);
                    leDisconnect();
                    // Clearing the meter means a later poll starts detection again instead of
                    // reading the same record.
                    mForaMeter = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                try{
                // An empty or denied result opens manual temperature entry without a transition
                // animation.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("ss","coarse location permission granted");
                    checkBluetoothState();
                } else {
                    Intent in = new Intent(getApplicationContext(), TemperatureEntry.class);
                    startActivity(in);
                    overridePendingTransition(0, 0);
                    finish();
                }}catch(Exception ignored){}
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DISCOVERABLE_CODE) {
            // Result code 0 (RESULT_CANCELED) means discoverable mode was refused: the error is
            // shown and, four seconds later, manual entry opens unless redirectFlag was raised
            // meanwhile.
            if (resultCode == 0) {
                errorShow(getString(R.string.connectivityError));
                new Handler().postDelayed(new Runnable() {@Override
                public void run() {
                    if (!redirectFlag) {
                        Intent in = new Intent(getApplicationContext(), TemperatureEntry.class);
                        startActivity(in);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
                }, 4000);
            } else {
                // Any other result continues with the classic path only; BLE is not started from
                // here.
                classicConnect();
            }
        }
    }

    /**
     * Runs the classic path off the UI thread: doInBackground retries connect, and onPostExecute
     * opens the result screen when a reading was returned.
     */
    private class BTConnector extends AsyncTask<String, Void, String> {
        public BTConnector() {
        }

        protected String doInBackground(String... params) {
            // Allows up to 1500 attempts spaced by 2-second sleeps, about 50 minutes plus connect
            // time. The loop also ends when the activity is no longer on top or the task is
            // cancelled, and returns an empty string when btOFF or redirectFlag is raised.
            int i = 1;

            try {
                while ((i <= 1500) && (Util.isActivityOnTop(ForaMainActivity.this)) && !isCancelled()) {
                    if ((!isCancelled()) && (!btOFF) && (!redirectFlag)) {
                        if (connect(device)) {
                            Log.i(TAG, " Connection successful for " + i);
                            // result here is the activity's field, which connect set to the
                            // Fahrenheit text before returning true.
                            return result;
                        }
                    } else {
                        Log.i(TAG, "cancelled in background");
                        return "";
                    }
                    try {
                        Log.i(TAG, ": Waiting. port.." + i);
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    i++;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }

            return "";
        }

        /**
         * AsyncTask does not call onPostExecute after cancel, so a cancelled task never opens the
         * result screen; an empty result, from giving up, only dismisses any dialog.
         */
        protected void onPostExecute(String result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.trim().length() > 0) {
                try {
                    Intent in = new Intent(ForaMainActivity.this,
                            ShowTemperatureActivity.class);
                    in.putExtra("temp", result);
                    // tempId was set by insertReading inside connect before this runs.
                    in.putExtra("tempid", tempId);
                    startActivity(in);
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        protected boolean connect(BluetoothDevice dev) {
            byte[] pTmps = new byte[34];

            // Reset on each attempt so a failed attempt cannot leave the previous reading behind.
            result = "0, 0";

            // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
            // connects.
            mBluetoothAdapter.cancelDiscovery();

            SharedPreferences flowSP = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
            int flowType = flowSP.getInt("flow", 0);
            // In flow 1 the session date is stamped with the patient's time-zone time on every
            // attempt; insertReading later reads it from the same preference.
            if (flowType == 1) {
                SharedPreferences sectionSP = getSharedPreferences("sectiondate", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sectionSP.edit();
                editor.putString("sectiondate", Util.get_patient_time_zone_time(ForaMainActivity.this));
                editor.apply();
            }
            try {
                btSocket = dev.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e1) {
                Log.e(TAG, "ON RESUME: Socket creation failed.", e1);
            }
            // If socket creation failed, this attempt fails and the caller sleeps and retries.
            if (btSocket == null) {
                return false;
            }
            try {
                try {
                    btSocket.connect();
                    Log.d(TAG, "BTConnector#connect: BT connection established, data transfer link open.");
                } catch (IOException ioe) {
                    // A failed connect closes the socket, flags mBluetoothSocketTimedOut for
                    // shouldRecoverBluetooth, and fails this attempt.
                    try {
                        Log.e(TAG, "BTConnector#connect: btSocket.connect error.");
                        ioe.printStackTrace();
                        btSocket.close();
                        mBluetoothSocketTimedOut = true;
                        return false;
                    } catch (IOException e2) {
                        ioe.printStackTrace();
                        Log.e(TAG, "BTConnector#connect: btSocket.close error.");
                    }
                }

                // remember that this sensor answered over classic Bluetooth
                saveSensorBluetoothType(macAddress, SENSOR_TYPE_CLASSIC);

                outStream = btSocket.getOutputStream();
                inStream = btSocket.getInputStream();
                Log.i(TAG, "deviceType" + deviceType);
                // The same eight-byte command is written twice, one second apart, each int masked
                // to its low byte by write. Any reply to the first is read into pTmps and then
                // overwritten by the second read, so only the second reply is parsed.
                int[] buffs = {0x51, 0x26, 0x00, 0x00, 0x00, 0x00, 0xA3, 0x1A};
                try {
                    for (int buff11 : buffs) {
                        outStream.write(buff11 & 0xFF);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only bytes already available are read, so a reply arriving after the sleep is
                // missed on this attempt.
                if (inStream.available() > 0) {
                    inStream.read(pTmps);
                }

                try {
                    for (int buff : buffs) {
                        outStream.write(buff & 0xFF);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    System.out.print("Data received ");
                    // With nothing available after 1.5 seconds, the try ends without a reading and
                    // the attempt fails after the streams are closed below.
                    if (inStream.available() > 0) {
                        inStream.read(pTmps);
                        System.out.println(getHex(pTmps, pTmps.length));

                        // Byte 3 is the high byte and byte 2 the low one, zero-padded to two
                        // digits, so the string equals high * 256 + low in hex. For example 0x01
                        // and 0x6E give "16e", 366, 36.6, and 36.6 * 1.8 + 32 = about 97.88 before
                        // Util.round.
                        String hexresp = Integer.toHexString(pTmps[3] & 0xFF) + String.format("%02x", pTmps[2] & 0xFF);
                        Log.i(TAG, "Temperature value from device hex " + hexresp);

                        Dec = Integer.parseInt(hexresp, 16);
                        Log.i(TAG, "Temperature value from device C " + Dec);

                        float temp = (float) Dec / 10;
                        double tempF = Util.round(temp * 1.8 + 32.0);
                        result = "" + tempF;
                        insertReading(tempF);

                        // The (byte) cast is needed for 0xA3 because it lies above the byte range
                        // of -128 to 127.
                        byte[] buff = {0x51, 0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0xA3, 0x44};
                        try {
                            outStream.write(buff);
                        } catch (IOException e) {
                            Log.e(TAG, "BTConnector#connect: Exception during turn off write cmd in temp device .", e);
                            e.printStackTrace();
                        }
                        try {

                            inStream.close();
                            outStream.close();
                            btSocket.close();
                        } catch (IOException e) {
                            Log.e(TAG, "BTConnector#connect: IOException while closing the socket or stream after the reading was taken", e);
                            e.printStackTrace();
                        }

                        return true;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "BTConnector#connect: Exception during read.", e);
                    e.printStackTrace();
                }
            } catch (IOException e) {

                Log.e(toString(), "BTConnector#connect: IOException " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(toString(), "BTConnector#connect: Exception " +e.getMessage());
                e.printStackTrace();
            }

            // Every failure path that reaches here closes whatever was opened before returning
            // false.
            try {
                if (inStream != null) inStream.close();
                if (outStream != null) outStream.close();
                if (btSocket != null) btSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

    }

    /**
     * Keeps at most one decimal place using DecimalFormat's default half-even rounding; for
     * example 97.88 becomes 97.9 and 98.25 becomes 98.2.
     */
    public double round(double d) {
        DecimalFormat df = new DecimalFormat("#.#");
        return Double.valueOf(df.format(d));
    }

    /**
     * Writes each byte as two hex digits and a space, stopping after length bytes; for example
     * {0x51, 0xA3} with length 2 gives "51 A3 ". A length of 0 or less never reaches zero on
     * decrement, so every byte is written.
     */
    public String getHex(byte[] raw, int length) {
        Log.i(TAG, "Get Hex...");
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(3 * raw.length);
        for (byte b : raw) {
            // Masking with 0xF0 before shifting keeps a negative byte's sign bits out of the
            // index, so it stays within 0 to 15.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F))).append(" ");
            if (--length == 0) {
                break;
            }
        }

        return hex.toString();
    }

    /**
     * Like getHex but without separators or a length limit, and null for null or empty input;
     * {0x0F, 0xA3} gives "0FA3".
     */
    static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        String array[] = new String[]{"0", "1", "2", "3", "4", "5", "6", "7",
                "8", "9", "A", "B", "C", "D", "E", "F"};
        StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int j = 0; j < bytes.length; j++) {
            // The byte cast sign-extends 0xA0 to a negative int, so the final & 0x0f after the
            // unsigned shift is what brings the index back to 10.
            buf.append(array[(byte) ((byte) (bytes[j] & 0xf0) >>> 4) & 0x0f]);
            buf.append(array[(byte) (bytes[j] & 0x0f)]);
        }
        return new String(buf);
    }

    private void insertReading(double temp) {
        // Builds one row with input mode 0, the stored session date (default "0") and time slot
        // (default "AM"), and keeps the returned id in tempId for the result screen.
        ClassTemperature bptmodel = new ClassTemperature();
        bptmodel.setTemperatureValue(temp + "");
        bptmodel.setInputmode(0);

        SharedPreferences section_sp = getSharedPreferences("sectiondate", Context.MODE_PRIVATE);
        String sectiondate = section_sp.getString("sectiondate", "0");

        SharedPreferences timeslot_sp = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, Context.MODE_PRIVATE);
        String timeslot = timeslot_sp.getString("timeslot", "AM");

        bptmodel.setSectionDate(sectiondate);
        bptmodel.setTimeslot(timeslot);

        tempId = dbtemperature.InsertTemperatureMeasurement(bptmodel);
    }

    private void startResultActivity(String pTemp, int tempid) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Same hand-off as BTConnector.onPostExecute, used by the BLE path; a blank value only
        // dismisses any dialog.
        if (pTemp.trim().length() > 0) {
            try {
                Intent in = new Intent(ForaMainActivity.this,
                        ShowTemperatureActivity.class);
                in.putExtra("temp", pTemp);
                in.putExtra("tempid", tempid);
                startActivity(in);
                finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void saveSensorBluetoothType(String macaddress, int sensorType) {
        // Keyed by MAC address in the same preference file getSensorBluetoothType reads; a later
        // save overwrites the earlier type, so a sensor saved as BLE is then tried over BLE only.
        SharedPreferences pairedMacAddresses = getSharedPreferences("", MODE_PRIVATE);
        SharedPreferences.Editor ed = pairedMacAddresses.edit();
        ed.putInt(macaddress, sensorType);
        ed.apply();
    }

    /* returns SENSOR_TYPE_CLASSIC (0) or SENSOR_TYPE_BLE (1). If sensor is not present on
       preferences, return -1 (SENSOR_TYPE_UNKNOWN). */
    private int getSensorBluetoothType(String macaddress) {
        SharedPreferences pairedMacAddresses = getSharedPreferences("", MODE_PRIVATE);
        int type = pairedMacAddresses.getInt(macaddress, SENSOR_TYPE_UNKNOWN);
        Log.d(TAG, "getSensorBluetoothType: type: " + type);
        return type;
    }

    private boolean shouldRecoverBluetooth() {
        boolean shouldRecover = false;
        boolean isPreviousSensorTypeClassic = false;

        // Recovery is due when a classic connect failed and the address is not stored as classic,
        // or on the second BLE disconnect since the last recovery. For example, with no classic
        // failure, the first disconnect gives a count of 1 and false, and the second gives 2 and
        // true.
        isPreviousSensorTypeClassic = mBluetoothSocketTimedOut && (getSensorBluetoothType(macAddress) != SENSOR_TYPE_CLASSIC);
        failedBleConnectionCount = failedBleConnectionCount + 1;
        if (isPreviousSensorTypeClassic || (failedBleConnectionCount >= 2)) {
            shouldRecover = true;
        }

        Log.d(TAG, "shouldRecoverBluetooth: shouldRecover: " + shouldRecover);
        return shouldRecover;
    }

    private void recoverBluetooth() {
        Log.d(TAG, "recoverBluetooth: called.");
        if (mBluetoothAdapter != null) {
            // Disabling the adapter starts a cycle through onOffReceiver: STATE_OFF re-enables it
            // and STATE_ON runs enableBluetoothDiscovery again, with both failure counters reset
            // here first.
            mBluetoothAdapter.disable();
            mBluetoothSocketTimedOut = false;
            failedBleConnectionCount = 0;
        }
    }

    private final BroadcastReceiver onOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int bluetoothState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Other states, such as turning on, are ignored.
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        btOFF = false;
                        Log.d(TAG, "onOffReceiver#onReceive: bluetooth is enabled");
                        enableBluetoothDiscovery();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // btOFF stops the classic loop on its next check, and the cancel ends the
                        // task itself.
                        btOFF = true;
                        if (btFora != null && !btFora.isCancelled()) {
                            Log.e(TAG, "btFora not cancelled, CANCELLING");
                            btFora.cancel(true);
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // An adapter that is off is switched back on at once while this receiver
                        // is registered.
                        mBluetoothAdapter.enable();
                        break;
                }
            }
        }
    };

    private void setWelcome() {

        String welcomeText = getString(R.string.entertemperaturebluetooth);

        String tblTempValue = dbSensor.SelectTempPIN();
        // The temperature sensor PIN is stored in Constants before the pairing-request receiver is
        // registered in onStart.
        Constants.setPIN(tblTempValue);

        txtWelcome.setText(welcomeText);

        // A zero-distance translation is used only for its end callback, which makes the loading
        // image visible once the default animator duration has passed.
        AnimPlz = ObjectAnimator.ofFloat(txtWelcome, "translationY", 0, 0);
        AnimPlz.start();
        AnimPlz.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                rocketImage.setVisibility(View.VISIBLE);
            }
        });
    }

    //to show error messages
    public void errorShow(String msg) {

        // Any running fade is cancelled and opacity restored so a repeated message shows fully.
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(msg);

        // Timer timer to for error message
        final Timer timer = new Timer();

        // The timer has a 3-second period, but its first run cancels it, so the message is hidden
        // once, about 3 seconds after it was shown, on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // To run TimerTask on ui thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // To animate the text view
                        txt_errorMsg.animate().alpha(0.0f);
                        txt_errorMsg.setVisibility(View.GONE);
                        // cancel the timer
                        timer.cancel();
                    }
                });

            }
        }, 3000, 3000);

    }

    private void createOKProgressDialog(String title, String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Not cancelable, so the OK button is the only way out; it cancels any classic task,
        // dismisses the dialog and hands navigation to RedirectionActivity.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (btFora != null && !btFora.isCancelled()) {
                            btFora.cancel(true);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        progressDialog.dismiss();
                        RedirectionActivity();
                    }
                });
        progressDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Returns true only when Scheduletatus in DroidPrefSc is 1, false for any other value
     * including a missing key (-1), and null if reading the preference throws.
     */
    public Boolean preference() {
        Boolean valid = null;
        int mPrefTypeValue;
        try {
            final SharedPreferences tileSheduler = getSharedPreferences(
                    "DroidPrefSc", 0);
            mPrefTypeValue = tileSheduler.getInt("Scheduletatus", -1);
            Log.d("Droid", " SharedPreferences : " + getApplicationContext()
                    + " is : " + mPrefTypeValue);

            if (mPrefTypeValue == 1) {
                valid = true;
            } else {
                valid = false;
            }
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
        }

        return valid;

    }

    /**
     * Scans every running service for the AdviceService class name and reports whether one is
     * found.
     */
    private boolean isMyAdviceServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.zaldatix.telehealth.service.AdviceService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Returns the first bonded device whose name contains the given text, in the set's iteration
     * order, or null when there is no adapter or no match; it also switches on the title-bar
     * progress indicator.
     */
    public BluetoothDevice getDevice(String name) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {

            setProgressBarIndeterminateVisibility(true);

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName() != null && device.getName().contains(name)) {
                        return device;
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    private void RedirectionActivity() {
        // deviceType 0 goes to UploadMeasurement with reType 1 and 2 goes to GlucoseEntry. 1
        // relaunches this screen with deviceType 2 and a MAC built from the stored temperature
        // sensor name, so that relaunch's own failure dialog then leads to GlucoseEntry. Any other
        // value leaves the user on this screen.
        if (deviceType == 0) {
            Intent in = new Intent(getApplicationContext(),
                    UploadMeasurement.class);
            in.putExtra("reType", 1);
            startActivity(in);
            finish();
        } else if (deviceType == 1) {

            String name = dbSensor.SelectTempSensorName();
            // A 12-character name yields a 17-character address; any other length gives an empty
            // string, which classicConnect does not look up.
            String mac = getForaMAC(name);

            Intent in = new Intent(getApplicationContext(),
                    ForaMainActivity.class);
            in.putExtra("deviceType", 1 + 1);
            in.putExtra("macaddress", mac);
            startActivity(in);
            finish();
        } else if (deviceType == 2) {
            Intent in = new Intent(getApplicationContext(),
                    GlucoseEntry.class);
            startActivity(in);
            finish();
        }
    }

    /**
     * The name is split into two-character groups joined by colons. For example "AABBCCDDEEFF"
     * gives "AA:BB:CC:DD:EE:FF". Null, empty or odd-length input, and any result that is not 17
     * characters long, return an empty string.
     */
    private String getForaMAC(String name) {
        if (name == null || name.length() == 0 || name.length() % 2 != 0) return "";
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            mac.append(name.substring(i, i + 2)).append(":");
            i = i + 2;
        }

        String mac_str = mac.toString();
        // Drops the trailing colon left by the loop, so "AA:BB:" becomes "AA:BB".
        mac_str = mac_str.substring(0, mac_str.length() - 1);
        Log.i(TAG, "DROID : Connect to macAddress " + mac_str);
        if (mac_str.trim().length() == 17) {
            return mac_str;
        }
        return "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the animation drawable set in onCreate from the image view.
        rocketImage.setBackground(null);
    }

}
