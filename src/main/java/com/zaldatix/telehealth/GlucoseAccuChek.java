/*
 * Finds a Bluetooth LE glucose meter, checks its serial number against the one assigned to the
 * patient, downloads its stored records and saves them to the local database before opening the
 * result screen. onResume leads to init once permissions and location are in place. init then
 * connects straight to a bonded meter already mapped to the assigned serial, or tries bonded
 * meters with no stored serial one at a time, or starts an LE scan that pairs new meters. The GATT
 * callbacks read the serial number, turn on notifications one descriptor write at a time, request
 * records through the record access control point, and collect notifications into mAllReadings
 * keyed by sequence number. On disconnect the newest reading is saved as the current measurement
 * and the others as older ones. The last sequence number is kept per serial so the next session
 * asks only for newer records; adapter-state and bond-state broadcasts re-enter init or the scan.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Activity that drives the whole meter session; the TargetApi(18) annotation covers the LE and
 * GATT calls, which first appear at API 18.
 */
@TargetApi(18)
public class GlucoseAccuChek extends Titlewindow {

    private static final String ACCU_CHEK_DEVICE_NAME = "Accu-Chek";
    private static final String SHARED_PREFERENCES_NAME = "aviva";

    private String TAG = GlucoseAccuChek.class.getSimpleName();

    private String pageName = "Blood Glucose Sensor Page";
    int glucoseId = -1;
    /**
     * These are 16-bit Bluetooth SIG assigned numbers written in full base-UUID form: the device
     * information service with its serial number string, the glucose service with its measurement,
     * measurement context and record access control point characteristics, and the client
     * characteristic configuration descriptor used to switch on notifications and indications.
     */
    public static final UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID RACP_CHARACTERISTIC = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
    private static final UUID GLUCOSE_MEASUREMENT_CHARACTERISTIC = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
    private static final UUID GM_CONTEXT_CHARACTERISTIC = UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_SERVICE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    /**
     * The same serial number UUID as text, compared with equalsIgnoreCase because UUID.toString
     * yields lowercase hex while this constant uses uppercase.
     */
    public static final String SERIAL_NUMBER_CHARACTERISTIC_STRING = "00002A25-0000-1000-8000-00805f9b34fb";
    private static final String ACCU_SEQUENCE_NUMBER = "sequenceNumber";
    /**
     * Op codes and operators for the record access control point; setOpCode writes them as the
     * first two bytes of the request, so a report-all request is the two bytes 1, 1.
     */
    private static final int OP_CODE_REPORT_STORED_RECORDS = 1;
    private static final int OP_CODE_DELETE_STORED_RECORDS = 2;
    private static final int OPERATOR_ALL_RECORDS = 1;


    /**
     * Used only with a filter: setOpCode then adds the filter type byte and a 16-bit sequence
     * number after the operator.
     */
    private static final int OPERATOR_GREATER_THEN_OR_EQUAL = 3;
    private static final int FILTER_TYPE_SEQUENCE_NUMBER = 1;
    public static final int REQUEST_DISCOVERABLE_CODE = 42;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Results of getPairedSensorStoreState, derived from the MAC-to-serial mapping in shared
     * preferences.
     */
    private static final int ASSIGNED = 0;
    // AKA different user
    private static final int NOT_ASSIGNED = 1;
    private static final int NOT_FOUND = 2;

    /**
     * Read once; nearly every branch in this class splits on whether this is at most 19 or above
     * 19.
     */
    private static final int API_LEVEL = Build.VERSION.SDK_INT;

    BluetoothGatt mBluetoothGatt;
    BackgroundThread backgroundThread;
    private TextView txt_errorMsg;
    TextView txtWelcome, txtReading;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Readings of the current session keyed by meter sequence number; stays null until
     * emptyAllReadings first runs from getLatestRecords, and is replaced again after the readings
     * are saved on disconnect.
     */
    private HashMap<Integer, GlucoseReading> mAllReadings;
    Sensor_db dbSensor = new Sensor_db(this);
    ObjectAnimator AnimPlz;
    AnimationDrawable rocketAnimation;
    ImageView rocketImage;
    BluetoothDevice detectedDevice = null;
    String detectedMac = "";
    String sharedPreferencesMac = "-1";
    /**
     * Serial number assigned to the patient, always carrying the "502" prefix after onCreate so it
     * can be compared with the prefixed value read from the meter.
     */
    private String mAssignedSerialNumber = "";
    /**
     * Sequence number of the last measurement or context notification processed, or -1 if none
     * yet; persisted on disconnect as the starting point for the next session.
     */
    int sequenceNumber = -1;
    /**
     * Set to 1 in onStop so the delayed redirect to manual entry posted by onActivityResult does
     * nothing once the screen has stopped.
     */
    int redirectFlag = 0;
    /**
     * Guard that lets deleteAll schedule its delete request at most once per activity instance.
     */
    public int clearFlag = 0;
    boolean is_paired = false;
    boolean flagRedirected = true;
    boolean connected = false;

    /**
     * Cached only after the meter's serial number matches the assigned one; the notification chain
     * in onDescriptorWrite depends on them being set.
     */
    private BluetoothGattCharacteristic mRecordAccessControlPointCharacteristic;
    private BluetoothGattCharacteristic mGlucoseMeasurementCharacteristic;
    private BluetoothGattCharacteristic mGlucoseMeasurementContextCharacteristic;


    /**
     * Built with the no-argument constructor during construction, so it runs on the main thread's
     * looper; it receives the single message sent when BackgroundThread finishes, joins that
     * thread, then shows the welcome text.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setProgressBarIndeterminateVisibility(false);
            boolean retry = true;
            while (retry) {
                try {
                    backgroundThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                    e.printStackTrace();
                }
            }
            setWelcome();
        }
    };


    boolean mIsScanning = false;

    /**
     * At API 19 and below GATT connects without autoConnect, the adapter is power-cycled once by
     * init, and discovery is briefly started before pairing; above 19 autoConnect is used and the
     * other two steps are skipped.
     */
    private boolean autoConnectGatt = API_LEVEL > 19;
    private boolean mShouldDisableBluetooth = API_LEVEL <= 19;
    private boolean mShouldForcePairingPopupToForeground_usingDiscoveryHack = API_LEVEL <= 19;
    /**
     * Set when pairing starts from the scan callback so the first GATT connection-state callback
     * above API 19 is ignored and the flag cleared.
     */
    private boolean mIsComingFromPair = false;
    private boolean mIsBonding = false;

    /**
     * Bonded meters with no stored serial number, tried one after another; a meter whose serial
     * does not match is closed and the next one is taken in onCharacteristicRead, and an empty
     * queue falls back to an LE scan.
     */
    private ArrayDeque<BluetoothDevice> mPairedAccuChekSensorQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aand_dreader);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

        // Snapshots the HCI snoop log at this point of the lifecycle; the same call is made on
        // disable, disconnect and stop.
        archiveBtSnoopHCIFile("onCreate");
        printLineNumber();
        hashCode();
        appClass.isEllipsisEnable = true;
        appClass.isSupportEnable = false;
        Button manuval = (Button) findViewById(R.id.aAndDManuval);
        txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
        txtWelcome = (TextView) findViewById(R.id.txtwelcome);
        txtReading = (TextView) findViewById(R.id.takereading);
        rocketImage = (ImageView) findViewById(R.id.loading);
        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/FrutigerLTStd-Roman.otf");
        txtWelcome.setTypeface(typeFace, Typeface.BOLD);
        txtReading.setTypeface(typeFace, Typeface.NORMAL);
        // If decoding the frame animation runs out of memory, a single static frame is used as the
        // background instead.
        try {
            rocketImage.setBackgroundResource(R.drawable.glucose_animation);
            rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
            rocketAnimation.start();
            rocketImage.setVisibility(View.INVISIBLE);
        } catch (OutOfMemoryError e) {
            Log.i("exception", e.toString());
            rocketImage.setBackgroundResource(R.drawable.bloodglucose0014);

        }
        manuval.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                appClass.appTracking(pageName, "Click on Manual entry button");
                Intent intent = new Intent(getApplicationContext(), GlucoseEntry.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // Runs about seven 60 ms sleeps, then signals handler, which shows the prompt after this
        // short delay.
        backgroundThread = new BackgroundThread();
        backgroundThread.setRunning(true);
        backgroundThread.start();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Serial number from the sensor table; the "502" prefix is added if it is missing so it
        // has the same form as the value built in onCharacteristicRead.
        mAssignedSerialNumber = dbSensor.Select_GlucoPIN_for_AccuChek();

        if (!mAssignedSerialNumber.startsWith("502")) {
            mAssignedSerialNumber = "502" + mAssignedSerialNumber;
        }

        // The "aviva" file records which serial was last assigned and the MAC of its meter under
        // "ID"; it is the same file that storeSerialNumber uses for its MAC-to-serial entries.
        try {
            SharedPreferences preferences = getSharedPreferences("aviva", 0);
            SharedPreferences.Editor editor = preferences.edit();

            SharedPreferences preferences1 = getSharedPreferences("sequenceNumber", 0);
            SharedPreferences.Editor editor1 = preferences1.edit();

            String serial_number = preferences.getString("mAssignedSerialNumber", "-1");


            // First run, with no serial stored: record the current serial and mark the meter MAC
            // as unknown.
            if (serial_number.equals("-1")) {
                editor.putString("mAssignedSerialNumber", mAssignedSerialNumber);
                editor.putString("ID", "-1");
                editor.apply();
            } else {
                if (serial_number.equals(mAssignedSerialNumber)) {
                    Log.i(TAG, "SAME mAssignedSerialNumber");
                    sharedPreferencesMac = preferences.getString("ID", "-1");
                } else {
                    editor.putString("mAssignedSerialNumber", mAssignedSerialNumber);
                    editor.putString("ID", "-1");
                    editor.apply();

                    editor1.putInt("SEQ_N" + mAssignedSerialNumber, -1);
                    editor1.apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Both receivers are unregistered in onStop, so registration and removal stay paired across
     * start/stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }


    /**
     * LE scans need coarse location from API 23 and, on API 24 and up, location services switched
     * on; init runs only when both hold, otherwise the permission result or the settings dialog
     * takes over.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Util.isLocationOn(GlucoseAccuChek.this)) {
                Util.displayLocationSettingsRequest(GlucoseAccuChek.this);
            } else {
                init();
            }
        } else {
            init();
        }

    }

    /**
     * Moves accessibility focus to the welcome text half a second after resume, once the layout is
     * on screen.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Runnable task = new Runnable() {
            public void run() {
                txtWelcome.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        txtWelcome.postDelayed(task, 500L);
    }

    /**
     * Starts or restarts a session; it is also re-entered from the adapter STATE_ON broadcast and
     * from a granted permission, so it first closes any GATT client left from a prior attempt.
     */
    private void init() {
        Log.d(TAG, "init: called");
        SharedPreferences prf;
        prf = getSharedPreferences("ERROR_MSG", 0);
        String bluetoothErrorMsg = prf.getString("bluetooth_error", "-1");
        // Check if bluetooth is available on the device
        if (mBluetoothAdapter == null) {
            errorShow(bluetoothErrorMsg);
        } else {

            // Power-cycle on API 19 and below: the flag is cleared first so this happens only
            // once, and the state receiver turns the adapter back on at STATE_OFF and calls init
            // again at STATE_ON.
            if (mShouldDisableBluetooth && isBluetoothEnabled()) {
                mShouldDisableBluetooth = false;
                disableBluetooth();
                return;
            } else {

                /// if gatt client was initiated by prior connection
                if (mBluetoothGatt != null) {
                    Log.d(TAG, "init: closed gatt");
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                //get Bluetooth status
                if (!isBluetoothEnabled()) {
                    Log.e(TAG, "init: bluetooth is disabled");
                    errorShow(bluetoothErrorMsg);
                    mShouldDisableBluetooth = false;
                    mBluetoothAdapter.enable();
                } else {
                    // Above API 19 bonded meters are tried before scanning: a meter mapped to the
                    // assigned serial wins, then meters with no stored serial, and meters mapped
                    // to another serial are never connected from here.
                    if (getPairedAccuCheckDevices().size() > 0 && API_LEVEL > 19) {
                        final ArrayList<BluetoothDevice> dev = getPairedAccuCheckDevices();
                        mPairedAccuChekSensorQueue = getUnStoredPairedSensors(dev); // only paired sensors without a stored serial number
                        BluetoothDevice assignedSensor = getAssignedSensor(dev);
                        if (assignedSensor != null) {
                            detectedDevice = assignedSensor;
                            mBluetoothGatt = detectedDevice.connectGatt(this, autoConnectGatt, mGattCallback);
                        } else {// serial number not stored for paired device
                            if (mPairedAccuChekSensorQueue.size() > 0) {
                                mBluetoothGatt = mPairedAccuChekSensorQueue.remove().connectGatt(this, autoConnectGatt, mGattCallback);
                            } else {// Paired sensor queue should be empty here
                                Log.d(TAG, "init: Starting an LE scan");
                                startLeScan();
                            }
                        }
                    } else {
                        Log.d(TAG, "init: Starting an LE scan");
                        startLeScan();
                    }
                }
            }
        }
    }

    private boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * API 22 and up are treated as discoverable without querying the adapter; below that the scan
     * mode must be connectable-discoverable.
     */
    private boolean isBluetoothDiscoverable() {
        return (API_LEVEL >= 22) || (mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    /**
     * The resulting STATE_OFF broadcast makes mBluetoothStateReceiver enable the adapter again.
     */
    private void disableBluetooth() {
        archiveBtSnoopHCIFile("disabling");
        mBluetoothAdapter.disable();
    }

    /**
     * A granted location permission continues with init; a denial, or an empty result from a
     * cancelled request, sends the user to manual glucose entry and closes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("ss", "coarse location permission granted");
                        init();
                    } else {
                        Intent i = new Intent(getApplicationContext(), GlucoseEntry.class);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }

                } catch (Exception e) {

                }


            default:
                break;
        }
    }

    /**
     * If the user refuses discoverability, an error is shown and after 4 seconds the user is sent
     * to manual entry, unless onStop has set redirectFlag in the meantime.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_DISCOVERABLE_CODE: {
                if (resultCode == RESULT_CANCELED) {
                    errorShow(getString(R.string.connectivityError));
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            if(redirectFlag != 1) {
                                Intent i = new Intent(getApplicationContext(), GlucoseEntry.class);
                                startActivity(i);
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        }
                    }, 4000L);
                }

                break;
            }
            default: {
                break;
            }
        }
    }
    /**
     * Bonded devices whose name contains ACCU_CHEK_DEVICE_NAME or "meter+"; devices with no name
     * are skipped so getName is never dereferenced as null.
     */
    private ArrayList<BluetoothDevice> getPairedAccuCheckDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        for (BluetoothDevice dev : mBluetoothAdapter.getBondedDevices()) {
            if (dev.getName() != null && (dev.getName().contains(ACCU_CHEK_DEVICE_NAME) || dev.getName().contains("meter+"))) {
                devices.add(dev);
            }
        }
        return devices;
    }

    /**
     * Starts bonding and returns at once; the outcome arrives through mPairReceiver as bond-state
     * broadcasts.
     */
    private void pairDevice(final BluetoothDevice device) {
        if (mShouldForcePairingPopupToForeground_usingDiscoveryHack) {// for <= KIT-KAT
            mBluetoothAdapter.startDiscovery(); // for pairing dialog to always be on foreground
            mBluetoothAdapter.cancelDiscovery();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // createBond is called through reflection and posted to the UI thread; a failure
                // is only printed, in which case no bond broadcast will follow.
                try {
                    Method m = device.getClass().getMethod("createBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles a measurement context notification: only the type code is kept, stored in the record
     * for the notification's sequence number, so context and measurement can arrive in either
     * order.
     */
    private void saveGlucoseContextCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "saveGlucoseContextCharacteristic: ");
        Log.e(TAG, "IN GATT=================");

        // Context layout used here: flags at byte 0, sequence number as unsigned 16-bit at bytes 1
        // to 2, and the unsigned byte at offset 3 taken as the type code.
        Integer seqNum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);

        String str_c = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3).toString();
        // The remaps run in order, so 223 first becomes "3" and then "6", a raw 3 also ends as
        // "6", and 5 ends as "3"; any other value is kept as its decimal string.
        if (str_c.equals("223")) str_c = "3";

        if (str_c.equals("3")) str_c = "6";
        if (str_c.equals("") || str_c.equals("5")) str_c = "3";

        GlucoseReading rec = getReadingRecordForSequenceNumber(seqNum);
        rec.hexType = str_c;

        sequenceNumber = seqNum;
    }

    /**
     * Handles a 17-byte measurement notification, filling value, time and sequence number into the
     * record for its sequence number and returning the formatted time.
     */
    private String saveGlucoseCharacteristic(BluetoothGattCharacteristic characteristic, StringBuilder stringBuilder, int errorCode) {
        Log.d(TAG, "saveGlucoseCharacteristic: ");
        // Bit 0 of the flags byte says whether the signed 16-bit time offset at bytes 10 to 11 is
        // present.
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final int timeOffsetPresent = flags & 0x01;
        Integer seqNum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);

        int dat, hsum;
        // stringBuilder holds each byte as two hex digits plus a space, so byte n sits at
        // characters 3n to 3n+1; characters 39 to 40 are byte 13 and characters 36 to 37 are byte
        // 12.
        int check = stringBuilder.toString().substring(39, 41).equals("B0") ? 1 : stringBuilder.toString().substring(39, 41).equals("B1") ? 2 : errorCode;

        // Worked values: bytes 12 and 13 equal to 7A B0 give 122, and 2C B1 give 44 + 256 = 300;
        // any other byte 13 gives errorCode, which is 0 from the only caller.
        if (check == 1) {
            dat = (hex2decimal(stringBuilder.toString().substring(36, 38)));
            hsum = (dat);
        } else if (check == 2) {
            dat = (hex2decimal(stringBuilder.toString().substring(36, 38)));
            hsum = (dat + 256);
        } else hsum = errorCode;

        String str;


        // Base time fields: a little-endian 16-bit year at bytes 3 to 4, then month, day, hour,
        // minute and second at bytes 5 to 9.
        int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
        int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
        int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
        int min = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
        int sec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);

        String str1 = "MM/dd/yyyy hh:mm:ss aa";
        SimpleDateFormat format = new SimpleDateFormat(str1, Locale.US);

        // Calendar months are zero-based, so the meter's month 1 becomes 0 here.
        Calendar mCal = new GregorianCalendar(year, month - 1, day, hour, min, sec);

        // The offset is in minutes and may be negative; for example 10:50:00 with an offset of 30
        // is formatted as 11:20:00 AM.
        if (timeOffsetPresent > 0) {
            Integer timeOffset;
            timeOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 10);
            mCal.add(Calendar.MINUTE, timeOffset);
        }
        str = format.format(mCal.getTime());

        // Context notifications may already have set hexType for this sequence number; it is kept
        // unless byte 14 marks control solution, which forces "7", and "3" is the default when
        // nothing set it.
        GlucoseReading rec = getReadingRecordForSequenceNumber(seqNum);
        rec.hexValue = hsum + "";
        rec.hexTime = str;
        rec.sequenceNumber = seqNum;
        // Characters 42 to 43 are byte 14 of the payload.
        String controlSolution = (stringBuilder.toString().substring(42, 44).equals("4A")) ? "TRUE" : "FALSE";
        if (controlSolution.equals("TRUE")) {
            rec.hexType = "7";
            Log.e(TAG, "CONTROL SOLUTION: TRUE");
        } else {
            if (rec.hexType == null)
                rec.hexType = "3";
            Log.e(TAG, "CONTROL SOLUTION: FALSE");
        }

        sequenceNumber = seqNum;


        return str;
    }

    /**
     * Called before every record request and after a session's readings are saved, so readings
     * from an earlier request never mix with a new one.
     */
    private void emptyAllReadings() {
        Log.d(TAG, "emptyAllReadings: ");
        mAllReadings = new HashMap<>();
    }

    /**
     * Creates the record on first use, so whichever notification arrives first for a sequence
     * number creates it and the other one fills in the remaining fields.
     */
    private GlucoseReading getReadingRecordForSequenceNumber(int seqNum) {
        if (!mAllReadings.containsKey(seqNum)) {
            mAllReadings.put(seqNum, new GlucoseReading());
        }
        return mAllReadings.get(seqNum);
    }

    /**
     * For a named meter whose stored serial belongs to another patient the scan just continues;
     * any other matching meter stops the scan and is connected if bonded, or bonded first.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                if (device.getName() == null) {
                    startLeScan(); // if device not named yet, this could be a BLE smart device that needs to be paired again
                } else if (device.getName().contains(ACCU_CHEK_DEVICE_NAME) || device.getName().contains("meter+")) {
                    // found accuchek, check stored serial number and update gatt
                    if (getPairedSensorStoreState(device) == NOT_ASSIGNED) {
                        // do not connect to devices assigned to a different user
                        return;
                    }
                    // The scan is stopped before connecting or pairing so later advertisements do
                    // not start a second connection.
                    stopLeScan();
                    detectedDevice = device;
                    detectedMac = detectedDevice.getAddress();
                    // isPaired compares MAC addresses against the name-filtered bonded list.
                    if (isPaired(detectedDevice)) {
                        Log.d(TAG, "scan callback -> run: onLeScan was invoked by an already paired device!");
                        mBluetoothGatt = detectedDevice.connectGatt(GlucoseAccuChek.this, autoConnectGatt, mGattCallback);
                    } else {
                        // mIsComingFromPair is set after pairing starts; the GATT connection
                        // itself is opened from mPairReceiver once the bond completes.
                        pairDevice(detectedDevice);
                        mIsComingFromPair = true;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Inserts the newest reading of a session; its row id goes into glucoseId, which
     * onConnectionStateChange uses to decide whether to open ShowGlucoseActivity.
     */
    private void glucose_value(String hexValue1, String Time, String Control_Solution) {

        Glucose_db gluDB = new Glucose_db(this);
        ClassMeasurement Data = new ClassMeasurement();
        SharedPreferences pfre = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0);
        int flow = pfre.getInt("flow", 0);
        // In flow 1 the section date is refreshed to the patient's current time before it is read
        // back below; otherwise the previously stored value, or "0" if none, is used.
        if (flow == 1) {
            SharedPreferences sec_date = getSharedPreferences("sectiondate", 0);
            SharedPreferences.Editor editor = sec_date.edit();
            editor.putString("sectiondate", Util.get_patient_time_zone_time(this));
            editor.apply();
        }
        // Normalises "a.m."/"p.m." to "AM"/"PM" so the stored time has a consistent form.
        Data.setLast_Update_Date(Time.replace("p.m.", "PM").replace("a.m.", "AM"));
        Data.setStatus(0);
        int gluValue = Integer.parseInt(hexValue1);
        Data.setGlucose_Value(gluValue);
        Data.setInputmode(0);
        SharedPreferences sectionDate = getSharedPreferences("sectiondate", 0);
        String userSectionDate = sectionDate.getString("sectiondate", "0");
        SharedPreferences spref = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0);
        // The time slot defaults to "AM" when none is stored.
        String timestamp = spref.getString("timeslot", "AM");
        Data.setSectionDate(userSectionDate);
        Data.setTimeslot(timestamp);
        Log.e(TAG, "Prompt_flag: " + Control_Solution);
        Data.setPrompt_flag(Control_Solution);
        glucoseId = gluDB.InsertGlucoseMeasurement(Data);
    }

    /**
     * Inserts an older reading of the session: its section date is the current patient time, no
     * time slot is set, and a successful insert is marked valid straight away, unlike
     * glucose_value, and glucoseId is left unchanged.
     */
    private void glucose_old_value(String hexValue1, String Time, String Control_Solution) {

        Glucose_db gluDB = new Glucose_db(this);
        ClassMeasurement Data = new ClassMeasurement();
        Data.setLast_Update_Date(Time.replace("p.m.", "PM").replace("a.m.", "AM"));
        Data.setStatus(0);
        int gluValue = Integer.parseInt(hexValue1);
        Data.setGlucose_Value(gluValue);
        Data.setInputmode(0);

        Data.setSectionDate(Util.get_patient_time_zone_time(this));

        Data.setPrompt_flag(Control_Solution);
        int id = gluDB.InsertGlucoseMeasurement(Data);
        // Only a positive id counts as a stored row.
        if (id > 0) gluDB.UpdateglucoseData_as_valid(id);

    }


    /**
     * Parses hex digits in either case, most significant first; for example "7A" gives 7 × 16 + 10
     * = 122, an empty string gives 0, and a non-hex character counts as -1.
     */
    @SuppressLint("DefaultLocale")
    public static int hex2decimal(String s) {
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }

    /**
     * Runs the session on the Bluetooth callback thread: connect, discover services, read the
     * serial, enable notifications one descriptor at a time, request records, collect
     * notifications, and save everything when the meter disconnects.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Swallows the first connection-state callback after a pairing started from the scan,
            // then handles later callbacks normally.
            if (mIsComingFromPair && API_LEVEL > 19) {
                Log.d(TAG, "onConnectionStateChange: coming from a pair operation. return.");
                mIsComingFromPair = false;
                return;
            }

            // A failed status on any state other than disconnected closes the client and
            // reconnects to detectedDevice, falling back to the device of this callback when
            // detectedDevice is null.
            if (status != BluetoothGatt.GATT_SUCCESS && (API_LEVEL > 19) && (newState != BluetoothProfile.STATE_DISCONNECTED)) {
                Log.d(TAG, "onConnectionStateChange: connection status is bad. cleaning up. ConnectionStatus: " + status);

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                mIsComingFromPair = false;
                if (detectedDevice == null) {
                    detectedDevice = gatt.getDevice();
                }
                mBluetoothGatt = detectedDevice.connectGatt(GlucoseAccuChek.this, autoConnectGatt, mGattCallback);
            }
            // Service discovery continues in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                archiveBtSnoopHCIFile("disconnected");
                Log.i("GlucoseAccuChek", "Disconnected from GATT server.");
                // Readings are saved only when this activity is at the top of the task, judged by
                // comparing the top activity's class name with this class's name.
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // The first in the list of RunningTasks is always the foreground task.
                ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
                String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getClassName();
                SharedPreferences preferences = getSharedPreferences(ACCU_SEQUENCE_NUMBER, 0);
                // The stored number is read before the new one is written below, so the filter
                // skips the record repeated from the previous session rather than the newest one.
                int storedSequenceNumber = preferences.getInt("SEQ_N" + mAssignedSerialNumber, -1);


                if (foregroundTaskPackageName.equals("com.zaldatix.telehealth.GlucoseAccuChek")) {


                    // Old Readings available, Reading array contains latest
                    if (mAllReadings != null && mAllReadings.size() > 0) {
                        try {

                            SharedPreferences sequencePreferences = getSharedPreferences(ACCU_SEQUENCE_NUMBER, 0);
                            SharedPreferences.Editor sequenceEditor = sequencePreferences.edit();
                            // A session with no processed notification leaves sequenceNumber at
                            // -1, and the stored value is then kept.
                            if (sequenceNumber != -1) { // Storing sequence number
                                sequenceEditor.putInt("SEQ_N" + mAssignedSerialNumber, sequenceNumber);
                                sequenceEditor.apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        Log.i("GlucoseAccuChek", "Disconnected from GATT server.");
                        Intent intent = new Intent(GlucoseAccuChek.this, ShowGlucoseActivity.class);

                        // The request used "greater than or equal" to the stored number, so the
                        // record with that number was already saved last time and is left out
                        // here.
                        ArrayList<Map.Entry<Integer, GlucoseReading>> allReadingsArray = new ArrayList<>();
                        //  Assigning all readings in all readings array, excluding already stored sequence number [already posted]
                        for (Map.Entry<Integer, GlucoseReading> reading : mAllReadings.entrySet()) {
                            if (reading.getKey() != storedSequenceNumber && reading.getValue().hexValue != null) // skip an already saved sequence number or a record without a value
                                allReadingsArray.add(reading);
                        }

                        // Finds the entry with the highest sequence number; for stored 40 and
                        // received 40, 41 and 42, record 40 is skipped, 42 becomes the current
                        // reading and 41 is saved as old.
                        int curMax = -1;
                        GlucoseReading curReading = null;

                        for (int i = 0; i < allReadingsArray.size(); i++) {
                            int sequenceNumber = allReadingsArray.get(i).getKey();
                            GlucoseReading singleGlucoseReading = allReadingsArray.get(i).getValue();
                            if (curMax <= sequenceNumber) {
                                curMax = sequenceNumber;
                                curReading = singleGlucoseReading;
                            }
                        }
                        // Readings are matched by reference to the chosen record, so exactly one
                        // goes through glucose_value and the others through glucose_old_value.
                        for (int i = 0; i < allReadingsArray.size(); i++) {
                            GlucoseReading singleGlucoseReading = allReadingsArray.get(i).getValue();
                            if (singleGlucoseReading == curReading) { // the latest sequence number found
                                glucose_value(singleGlucoseReading.hexValue, singleGlucoseReading.hexTime, singleGlucoseReading.hexType);
                                intent.putExtra("text", singleGlucoseReading.hexValue);
                            } else { // Old sequence number
                                glucose_old_value(singleGlucoseReading.hexValue, singleGlucoseReading.hexTime, singleGlucoseReading.hexType);
                            }
                        }


                        // If every reading was filtered out, glucoseId keeps its earlier value,
                        // which is -1 unless a prior session stored a reading.
                        intent.putExtra("glucoseid", glucoseId);
                        intent.putExtra("Reading", "output");
                        // Cleared before leaving so a later disconnect in the same activity cannot
                        // save these readings again.
                        emptyAllReadings();
                        if (glucoseId >= 0) {
                            startActivity(intent);
                        } else {
                            // READING NOT STORED IN DATABASE

                            if (API_LEVEL <= 19) {
                                Log.d(TAG, "onConnectionStateChange: disabling bluetooth adapter");
                                disconnectGatt(gatt);
                                disconnectGatt(mBluetoothGatt);
                                mBluetoothGatt = null;
                                mBluetoothAdapter.disable(); // disable will cause state change, therefore clearing of gatt is needed
                            }
                            is_paired = false;
                            flagRedirected = true;
                        }

                    } else {
                        {
                            if (API_LEVEL <= 19) {
                                Log.d(TAG, "onConnectionStateChange: disabling bluetooth adapter");
                                disconnectGatt(gatt);
                                disconnectGatt(mBluetoothGatt);
                                mBluetoothGatt = null;
                                mBluetoothAdapter.disable(); // disable will cause state change, therefore clearing of gatt is needed
                            }
                            is_paired = false;
                            flagRedirected = true;
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Reads the serial number from the device information service; the result comes
                // back in onCharacteristicRead.
                BluetoothGattService service = gatt.getService(SERIAL_NUMBER_SERVICE);

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(SERIAL_NUMBER_CHARACTERISTIC);

                gatt.readCharacteristic(characteristic);

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Only the serial number read is handled here; reads of other characteristics are
                // ignored.
                if (SERIAL_NUMBER_CHARACTERISTIC_STRING.equalsIgnoreCase(characteristic.getUuid().toString())) {
                    //here we can check if serial number matches what is assigned to patient


                    String tempString = characteristic.getStringValue(0);
                    // The "502" prefix puts the meter value in the same form as
                    // mAssignedSerialNumber.
                    String serialNumberString = "502" + tempString;
                    // The MAC-to-serial mapping is saved whether or not it matches, so later
                    // bonded-device checks and scans sort this meter as ASSIGNED or NOT_ASSIGNED
                    // without connecting.
                    storeSerialNumber(gatt.getDevice().getAddress(), serialNumberString);
                    if (serialNumberString.equals(mAssignedSerialNumber)) {
                        Log.d(TAG, "handleCharacteristicRead: serial number (from DB) matches serial number from characteristic");
                        updateSharedPrefsCurrentDeviceMacId(gatt.getDevice().getAddress());
                        BluetoothGattService service = gatt.getService(GLUCOSE_SERVICE);
                        mGlucoseMeasurementCharacteristic = service.getCharacteristic(GLUCOSE_MEASUREMENT_CHARACTERISTIC);
                        mGlucoseMeasurementContextCharacteristic = service.getCharacteristic(GM_CONTEXT_CHARACTERISTIC);
                        mRecordAccessControlPointCharacteristic = service.getCharacteristic(RACP_CHARACTERISTIC);
                        // Starts the descriptor-write chain; the context and control point
                        // descriptors follow from onDescriptorWrite.
                        enableGlucoseMeasurementNotification(gatt);

                    } else {
                        Log.d(TAG, "onCharacteristicRead: serial number doesn't match. disconnecting from device.");
                        gatt.disconnect();
                        gatt.close();
                        mBluetoothGatt = null;
                        // Another meter's serial: this client is closed and the next bonded meter
                        // with an unknown serial is tried, or a scan is started when none is left.
                        if (mPairedAccuChekSensorQueue != null && mPairedAccuChekSensorQueue.size() > 0) {
                            Log.d(TAG, "onCharacteristicRead: querying the next sensor from the paired queue.");
                            mBluetoothGatt = mPairedAccuChekSensorQueue.remove().connectGatt(GlucoseAccuChek.this, autoConnectGatt, mGattCallback);
                        } else {
                            Log.d(TAG, "onCharacteristicRead: paired sensor queue is empty, or null, starting an LE scan.");
                            startLeScan();
                        }
                    }
                }
            }
        }

        // when a descriptor is written in a gatt server, onDescriptorWrite is called.
        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status) {
            // Android allows one outstanding GATT operation at a time, so each enable waits for
            // the previous descriptor write: measurement, then context if the meter has it, then
            // the control point indication.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if ((GLUCOSE_MEASUREMENT_CHARACTERISTIC.equals(descriptor.getCharacteristic().getUuid()))) {
                    Log.d(TAG, "onDescriptorWrite: writing to Glucose measurement characteristic.");
                    if (mGlucoseMeasurementContextCharacteristic != null) {
                        enableGlucoseMeasurementContextNotification(gatt);
                    } else {
                        enableRecordAccessControlPointIndication(gatt);
                    }
                }
                if (GM_CONTEXT_CHARACTERISTIC.equals(descriptor.getCharacteristic().getUuid())) {
                    enableRecordAccessControlPointIndication(gatt);
                }
                if (RACP_CHARACTERISTIC.equals(descriptor.getCharacteristic().getUuid())) {
                    Log.d(TAG, "onDescriptorWrite: RACP_CHARACTERISTIC");
                }
                Log.d(TAG, "CALL FOR RECORDS ###.....###");
                // Runs after each successful descriptor write in the chain, and each run first
                // empties mAllReadings.
                getLatestRecords(gatt);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged: called");
            byte[] data = characteristic.getValue();
            UUID characteristicUUID = characteristic.getUuid();
            // Empty payloads are ignored; context notifications are matched by UUID, and every
            // other characteristic is handled as a possible measurement.
            if (data != null && data.length > 0) {
                if (GM_CONTEXT_CHARACTERISTIC.equals(characteristicUUID)) {
                    saveGlucoseContextCharacteristic(characteristic);
                } else {
                    // For all other profiles, writes the data formatted in HEX.

                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    int len = stringBuilder.toString().length();
                    // 51 characters means 17 bytes, the measurement layout with time offset and
                    // status; payloads of any other length, including control point indications
                    // and measurements without a time offset, are not stored.
                    if (len == 51) {
                        int errorCode = 0;
                        // The bytes are appended a second time, but every substring index read
                        // later falls inside the first copy.
                        for (byte byteChar : data)
                            stringBuilder.append(String.format("%02X ", byteChar));

                        saveGlucoseCharacteristic(characteristic, stringBuilder, errorCode);


                    }

                }

            }
        }

        // if glucose measurement characteristic is available characteristic changed callbacks will have glucose measurement value
        private void enableGlucoseMeasurementNotification(BluetoothGatt gatt) {
            // setCharacteristicNotification only enables local delivery of notifications; writing
            // the descriptor is what asks the meter to send them, and the write completes in
            // onDescriptorWrite.
            gatt.setCharacteristicNotification(mGlucoseMeasurementCharacteristic, true);
            BluetoothGattDescriptor descriptor = mGlucoseMeasurementCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        private void enableGlucoseMeasurementContextNotification(BluetoothGatt gatt) {
            gatt.setCharacteristicNotification(mGlucoseMeasurementContextCharacteristic, true);
            BluetoothGattDescriptor descriptor = mGlucoseMeasurementContextCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        // Indications rather than notifications are enabled for the control point, so responses to
        // record requests must be confirmed.
        private void enableRecordAccessControlPointIndication(BluetoothGatt gatt) {
            gatt.setCharacteristicNotification(mRecordAccessControlPointCharacteristic, true);
            BluetoothGattDescriptor descriptor = mRecordAccessControlPointCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        // Writes the two-byte request 1, 1 asking the meter to report every stored record.
        void getAllRecords(BluetoothGatt gatt) {
            BluetoothGattCharacteristic recordAccessControlPoint = gatt
                    .getService(GLUCOSE_SERVICE)
                    .getCharacteristic(RACP_CHARACTERISTIC);
            setOpCode(recordAccessControlPoint, OP_CODE_REPORT_STORED_RECORDS, OPERATOR_ALL_RECORDS);
            gatt.writeCharacteristic(recordAccessControlPoint);
        }

        // Chooses the request from the sequence number stored for the assigned serial: -1 means
        // all records, otherwise records from that number onward.
        void getLatestRecords(BluetoothGatt gatt) {
            try {
                emptyAllReadings();
                SharedPreferences preferences = getSharedPreferences(ACCU_SEQUENCE_NUMBER, 0);
                int storedSequenceNumber = preferences.getInt("SEQ_N"+mAssignedSerialNumber, -1);
                if(storedSequenceNumber == -1) getAllRecords(gatt);
                else {
                    BluetoothGattCharacteristic recordAccessControlPoint = gatt
                            .getService(GLUCOSE_SERVICE)
                            .getCharacteristic(RACP_CHARACTERISTIC);
                    // request records with a sequence number greater than or equal to the stored one
                    setOpCode(recordAccessControlPoint, OP_CODE_REPORT_STORED_RECORDS, OPERATOR_GREATER_THEN_OR_EQUAL, storedSequenceNumber);
                    gatt.writeCharacteristic(recordAccessControlPoint);

                }
            }catch(Exception e){e.printStackTrace();}
        }

        // Schedules a delete-all request on the main looper 5 seconds later, and at that moment
        // sends it only if a client and the control point characteristic still exist.
        void deleteAll(){
            if(clearFlag==0)
            {
                Log.d("log", "inside deleteAll() deleting measurement data--");
                clearFlag=1;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mBluetoothGatt != null && mRecordAccessControlPointCharacteristic != null) {

                            BluetoothGattCharacteristic recordAccessControlPoint = mRecordAccessControlPointCharacteristic;
                            setOpCode(recordAccessControlPoint, OP_CODE_DELETE_STORED_RECORDS, OPERATOR_ALL_RECORDS);
                            mBluetoothGatt.writeCharacteristic(recordAccessControlPoint);
                        }
                    }
                }, 5000);
            }

        }

        // Builds a control point request: op code, operator, then, when parameters are given, the
        // sequence-number filter type followed by each parameter as little-endian unsigned 16-bit;
        // two bytes plus one plus two per parameter.
        private void setOpCode(BluetoothGattCharacteristic characteristic, int opCode, int operator, Integer... params) {
            int size = 2;
            if (params.length > 0) size++;
            size += params.length * 2;
            // The offset-based setValue writes into the existing value array, so the array is
            // sized here before any field is written.
            characteristic.setValue(new byte[size]);
            int offsetNum = 0;

            characteristic.setValue(opCode, BluetoothGattCharacteristic.FORMAT_UINT8, offsetNum++);
            characteristic.setValue(operator, BluetoothGattCharacteristic.FORMAT_UINT8, offsetNum++);
            if (params.length > 0) {
                // write filter type
                characteristic.setValue(FILTER_TYPE_SEQUENCE_NUMBER, BluetoothGattCharacteristic.FORMAT_UINT8, offsetNum++);
                for (Integer param : params) {
                    // write an unsigned 16 bit int
                    characteristic.setValue(param, BluetoothGattCharacteristic.FORMAT_UINT16, offsetNum);
                    offsetNum += 2;
                }
            }
        }


    };

    /**
     * Reacts to bond-state changes of any device while the screen is started, not only the meter
     * being paired.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state2 = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BOND_NONE restarts the scan; BOND_BONDED connects directly above API 19, while
                // at 19 and below the rescan finds the meter bonded and onLeScan connects it.
                switch (state2) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "onReceive: BOND_NONE");
                        mIsBonding = false;
                        startLeScan(); // bonding failed, retry
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "onReceive: BOND_BONDING");
                        mIsBonding = true;
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "onReceive: BOND_BONDED");
                        mIsBonding = false;
                        detectedDevice = device;
                        if (API_LEVEL > 19) {
                            Log.d(TAG, "onReceive: connecting to gatt directly after pairing (> KIT-KAT)");
                            mBluetoothGatt = detectedDevice.connectGatt(GlucoseAccuChek.this, autoConnectGatt, mGattCallback);
                        } else {
                            Log.d(TAG, "onReceive: scanning again (KIT-KAT)");
                            startLeScan(); // scan again for paired device and connect gatt
                        }
                        break;
                }
            }
        }
    };
    /**
     * Keeps the adapter on while this screen is started: any switch to OFF, including the one from
     * disableBluetooth, enables it again, and STATE_ON restarts the session through init.
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "onReceive: BLUETOOTH status is OFF");

                        // Falls back to the default adapter when the BluetoothManager returned
                        // none.
                        if (mBluetoothAdapter == null) {
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        }

                        Log.d(TAG, "onReceive: enabling Bluetooth");
                        mBluetoothAdapter.enable();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "onReceive: BLUETOOTH status Turning OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "onReceive: BLUETOOTH status is ON");
                        init();
                        break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Delay thread: setRunning sets cnt to 6, and the loop exits when the post-decrement test sees
     * 0, so it sleeps seven times, about 420 ms, before messaging handler.
     */
    public class BackgroundThread extends Thread {
        volatile boolean running = false;
        int cnt;

        void setRunning(boolean run) {
            running = run;
            cnt = 6;
        }

        @Override
        public void run() {
            while (running) {

                try {
                    sleep(60);
                    if (cnt-- == 0)
                        running = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
            // The message makes handler join this thread and then call setWelcome on the main
            // thread.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Shows the prompt and uses a translation animation from 0 to 0, which moves nothing, only as
     * a delay before the loading animation becomes visible.
     */
    private void setWelcome() {
        txtWelcome.setText(R.string.pleae_take_blood_glucose);
        AnimPlz = ObjectAnimator.ofFloat(txtWelcome, "translationY", 0, 0);
        AnimPlz.start();
        // The listener added after start still receives the end event, since the animation ends on
        // a later frame.
        AnimPlz.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                Log.e(TAG, "AnimPlz");
                rocketImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the message at full opacity, cancelling any fade in progress, and hides it after 3
     * seconds; the timer cancels itself on that first run, so its 3-second period never repeats.
     */
    public void errorShow(String errormsg) {
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(errormsg);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_errorMsg.animate().alpha(0f);
                        txt_errorMsg.setVisibility(View.GONE);
                        timer.cancel(); // remove the timer if it has completed.
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * Uses the legacy scan call with mLeScanCallback; mIsScanning lets onStop know whether a scan
     * needs stopping.
     */
    private void startLeScan() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        mIsScanning = true;
    }

    private void stopLeScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mIsScanning = false;
    }

    private boolean isPaired(BluetoothDevice device) {
        ArrayList<BluetoothDevice> pairedDevices = getPairedAccuCheckDevices();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (pairedDevice.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the serial stored under the device's MAC: none gives NOT_FOUND, the assigned serial
     * gives ASSIGNED, and any other serial gives NOT_ASSIGNED.
     */
    private int getPairedSensorStoreState(BluetoothDevice device) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        String serialNumber = preferences.getString(device.getAddress(), null);
        if (serialNumber == null) {
            return NOT_FOUND;
        } else {
            if (mAssignedSerialNumber.equals(serialNumber)) { // equal to own serial number
                return ASSIGNED;
            } else {
                return NOT_ASSIGNED;
            }
        }
    }

    /**
     * Returns the first bonded meter mapped to the assigned serial, or null when none is.
     */
    private BluetoothDevice getAssignedSensor(ArrayList<BluetoothDevice> pairedDevices) {
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (getPairedSensorStoreState(pairedDevice) == ASSIGNED) {
                return pairedDevice;
            }
        }
        return null;
    }

    /**
     * Meters mapped to another serial go neither here nor to getAssignedSensor, so init never
     * connects to them.
     */
    private ArrayDeque<BluetoothDevice> getUnStoredPairedSensors(ArrayList<BluetoothDevice> pairedDevices) {
        ArrayDeque<BluetoothDevice> devices = new ArrayDeque<>();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (getPairedSensorStoreState(pairedDevice) == NOT_FOUND) {
                devices.add(pairedDevice);
            }
        }
        return devices;
    }

    /**
     * Keyed by MAC in the same file that holds the "ID" and "mAssignedSerialNumber" keys.
     */
    private void storeSerialNumber(String mac, String serialNumber) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mac, serialNumber);
        editor.apply();
    }

    /**
     * Records the MAC of the meter whose serial matched, under the "ID" key read in onCreate.
     */
    public void updateSharedPrefsCurrentDeviceMacId(String deviceID) {
        try {
            SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ID", deviceID);
            editor.apply();
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * The client must not be used after close; the callers set their reference to null afterwards.
     */
    private void disconnectGatt(BluetoothGatt gatt) {
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Logs a line number taken from the current thread's stack trace, for tracing the startup
     * path.
     */
    private void printLineNumber() {
        Log.w(TAG, "LineNumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    /**
     * Posts the toast to the UI thread so it can be called from Bluetooth callbacks.
     */
    private void showDebugMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GlucoseAccuChek.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies btsnoop_hci.log from the external storage root into a folder there, naming the copy
     * with a millisecond timestamp and the tag.
     */
    private void archiveBtSnoopHCIFile(String tag) {
        Log.d(TAG, "archiveBtSnoopHCIFile: ");
        try {
            String extStore = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(extStore + "/ZaldatixFolder");
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
            String timeStamp = sdfDate.format(System.currentTimeMillis());
            String copyTo = file.getAbsolutePath() + "/snoop_" + timeStamp + tag + ".log";
            String[] arr = { "cp", extStore + "/btsnoop_hci.log", copyTo };
            TextUtils.join(" ", arr);
            // The copy runs as a separate process that is not waited on; any failure to start it
            // is only printed.
            Runtime.getRuntime().exec(arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the session: stops the pending redirect, cancels discovery, closes the client, stops
     * scanning and unregisters both receivers, all inside one try, so an exception skips the
     * remaining steps and is only printed.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop: called");
        try {
            redirectFlag = 1;
            if(mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery(); // cancel pair dialog so that when the user returns to app, the window shouldn't be left open
            if(mBluetoothGatt!=null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            if (mIsScanning) {
                mIsScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            // Called even when no scan was running, after the mIsScanning check above.
            stopLeScan();
            unregisterReceiver(mPairReceiver);
            unregisterReceiver(mBluetoothStateReceiver);
        }catch(Exception e){e.printStackTrace();}
        archiveBtSnoopHCIFile("stopping");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: called");
        super.onPause();

    }
    /**
     * Clearing the background lets go of the frame animation drawable set in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rocketImage.setBackground(null);
    }
    /**
     * One meter record gathered from the measurement and context notifications that share a
     * sequence number: the value as a decimal string, the formatted time, and the type code string
     * passed on as the prompt flag.
     */
    private class GlucoseReading {
        String hexValue;
        String hexTime;
        String hexType;
        int sequenceNumber;
    }
}
