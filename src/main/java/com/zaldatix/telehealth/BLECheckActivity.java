/*
 * Takes a blood-oxygen reading from a Bluetooth LE device whose MAC address comes in the launch
 * extras. onResume checks location permission and settings, CheckBlueToothState turns Bluetooth on
 * if needed, and BTDiscoverable leads to search(). search() repeats a 15-second scan every 18
 * seconds while flag is 0. A matching device stops the scan and gets a GATT connection, and the
 * discovered service feeds update(), whose queued reads and notification write run one at a time.
 * The first value with both numbers above zero goes to save(), which stores a row and opens
 * ShowPulseActivity. Refusals and the manual button lead to PulseEntry.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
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
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.dal.Pulse_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class BLECheckActivity extends Titlewindow {

    TextView txtwelcom, txtReading;
    ImageView rocketImage;
    AnimationDrawable rocketAnimation;
    ObjectAnimator ObjectAnimator;
    ObjectAnimator AnimPlz;
    String TAG = "BLECheckActivity";
    BluetoothManager manager;
    /**
     * Created in onCreate, and its body runs on the UI thread. The same instance is passed to
     * startLeScan and every stopLeScan, since a scan is stopped by the callback it was started
     * with.
     */
    private BluetoothAdapter.LeScanCallback vLeScanCallback;
    private GlobalClass appClass;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null while a connection exists or is being opened. The scan callback only connects while
     * it is null, and search() and onPause close and clear it.
     */
    BluetoothGatt mBluetoothGatt;

    /**
     * Holds the latest device reported by any scan result, not only the matched one. connect()
     * reads it in the same UI-thread step as the match.
     */
    BluetoothDevice deviceL;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    //tracking
    private String pageName = "Blood Oxygen Sensor Page";
    Pulse_db dbcreate1 = new Pulse_db(this);
    int pulseId;
    private TextView txt_errorMsg;
    String print, print1;
    private String result = "0, 0";
    /**
     * Is 0 while a reading is still wanted: search() repeats only then, and broadcastUpdate saves
     * only then. save, onPause and onStop set it to 1, and onResume resets it to 0.
     */
    int flag = 0;
    String macAddress = "";
    /**
     * Is true once the activity is paused or stopped. The delayed Bluetooth-off recheck and the
     * cancelled-discoverable redirect check it, so they do nothing after the user has left.
     */
    boolean redirectFlag = false;
    boolean mScanning = false;
    /**
     * Carries only the repeating search() posts, so removeCallbacksAndMessages(null) in search()
     * clears just those.
     */
    private final Handler searchHandler = new Handler();
    /**
     * Hold the unsigned bytes 7 and 9 of the latest characteristic value, each in the range 0 to
     * 255.
     */
    int oxygenValue, pressureValue;
    /**
     * The service looked up after discovery. update() walks this service's characteristics.
     */
    public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("46A970E0-0D5F-11E2-8B5E-0002A5D5C51B");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aand_dreader);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
        vLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Foundddd", device.toString());
                        deviceL = device;
                        // A case-insensitive MAC match. Scanning stops before connect() so only
                        // one connection starts.
                        if (mBluetoothGatt == null && deviceL.getAddress().toUpperCase().equals(macAddress.toUpperCase())) {
                            mBluetoothAdapter.stopLeScan(vLeScanCallback);
                            connect();
                        }
                    }
                });
            }
        };
        appClass = (GlobalClass) getApplicationContext();
        appClass.isSupportEnable = false;
        txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
        Button manual = (Button) findViewById(R.id.aAndDManuval);

        txtwelcom = (TextView) findViewById(R.id.txtwelcome);
        txtReading = (TextView) findViewById(R.id.takereading);

        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/FrutigerLTStd-Roman.otf");
        txtwelcom.setTypeface(face, Typeface.BOLD);
        txtReading.setTypeface(face, Typeface.NORMAL);
        rocketImage = (ImageView) findViewById(R.id.loading);
        // If loading the frame animation runs out of memory, a single static drawable is shown
        // instead. The image stays invisible until the text animation ends.
        try {
            rocketImage.setBackgroundResource(R.drawable.oxygen_animation);
            rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
            rocketAnimation.start();
            rocketImage.setVisibility(View.INVISIBLE);

        }catch (OutOfMemoryError ex){
            Log.i("exception",ex.toString());
            rocketImage.setBackgroundResource(R.drawable.oxymeter0027);
        }
        setwelcome();
        Animations();
        manager = (BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        // Extras from the launching intent are stored on the application object. When the activity
        // starts without extras, the last stored bundle is reused, so a relaunch still finds a MAC
        // address.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appClass.setBundle(extras);
        } else {
            extras = appClass.getBundle();
        }
        // Only a value longer than one character replaces the empty default. With an empty address
        // no device matches, and the scan just keeps repeating.
        if (extras.getString("macaddress").length() > 1) {
            macAddress = extras.getString("macaddress");
        }
        manual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                appClass.appTracking(pageName,
                        "Click on Manual entry button");
                Intent i1 = new Intent(BLECheckActivity.this, PulseEntry.class);
                startActivity(i1);
                finish();
            }
        });
    }

    /**
     * Half a second after resume, the welcome text gets a focus accessibility event so a screen
     * reader starts there. shutdown() still lets the scheduled task run, then ends the single
     * thread.
     */
    protected void onPostResume() {
        super.onPostResume();
        Runnable toRun = new Runnable() {
            @Override
            public void run() {
                txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor();
        sched.schedule(toRun, 500L, TimeUnit.MILLISECONDS);
        sched.shutdown();
    }

    public static final int REQUEST_DISCOVERABLE_CODE = 42;

    /**
     * Registers onoffReceiver for adapter state changes, then starts the search. From API 22 the
     * scan starts directly. On older versions the device is first made discoverable through a
     * system dialog, unless it already is, and onActivityResult continues from there.
     */
    public void BTDiscoverable() {
        IntentFilter filterON = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(onoffReceiver, filterON);

        if (Build.VERSION.SDK_INT >= 22) {
            search();
        } else if (BluetoothAdapter.getDefaultAdapter()
                .getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_CODE);
        } else {
            search();
        }
    }

    /**
     * Reacts only to the adapter turning off. After five seconds, if Bluetooth is still off,
     * CheckBlueToothState tries to turn it back on; if the activity has already been left, the
     * receiver unregisters itself instead. Other states are ignored, and any exception in the
     * recheck is dropped.
     */
    private final BroadcastReceiver onoffReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (mode) {
                    case BluetoothAdapter.STATE_OFF: {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    if (!mBluetoothAdapter.isEnabled()) {
                                        if (!redirectFlag)
                                            CheckBlueToothState();
                                        else
                                            unregisterReceiver(onoffReceiver);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }, 5000);

                    }
                    break;

                }
            }
        }
    };

    /**
     * Handles the discoverable request from BTDiscoverable. On cancel it shows the connectivity
     * error, and four seconds later it moves to PulseEntry unless the activity was paused or
     * stopped in the meantime. Any other result starts search().
     */
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_DISCOVERABLE_CODE) {
            if (resultCode == RESULT_CANCELED) {
                errorShow(getString(R.string.connectivityError));

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        if (!redirectFlag) {
                            Intent dashboardPulreIntent = new Intent(getApplicationContext(), PulseEntry.class);
                            startActivity(dashboardPulreIntent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                }, 4000);

            } else {
                search();
            }
        }
    }

    /**
     * Only the coarse-location request from onResume is handled. A grant starts search() directly,
     * without passing through CheckBlueToothState.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                try {
                    // A denial, or a cancelled request with an empty grantResults, sends the user
                    // to manual entry.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("ss", "coarse location permission granted");
                        search();
                    } else {
                        Intent dashboardPulreIntent = new Intent(getApplicationContext(), PulseEntry.class);
                        startActivity(dashboardPulreIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                } catch (Exception e) {


                }
            }
            break;
        }
    }

    /**
     * Blocks the calling thread, the UI thread when called from onCreate, for one second. An
     * interrupt ends the wait early and is ignored.
     */
    private void setwelcome() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sets the prompt text and runs a translation from 0 to 0, which moves nothing. Its end
     * listener reveals the loading image once the animator's duration has passed.
     */
    private void Animations() {
        txtwelcom.setText(getString(R.string.enterpulsebluetooth));
        AnimPlz = ObjectAnimator.ofFloat(txtwelcom, "translationY", 0f, 0f);
        AnimPlz.start();
        AnimPlz.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Log.e("", "AnimPlz");
                rocketImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Restarts the whole search. It clears pending restarts, closes any earlier GATT connection so
     * the scan callback may connect again, starts a 15-second scan and schedules itself again in
     * 18 seconds. For example, while no reading is saved, scans run from 0 to 15 s, 18 to 33 s, 36
     * to 51 s and so on. Once flag is 1, the next scheduled call does nothing.
     */
    public void search() {

        searchHandler.removeCallbacksAndMessages(null);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        scanLeDevice();

        searchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flag == 0)
                    search();
            }
        }, 18000);
    }

    /**
     * The stop is posted on a new Handler rather than searchHandler, so search() does not cancel
     * it. mScanning is cleared here and in onPause; the match in the scan callback stops the scan
     * without clearing it.
     */
    private void scanLeDevice() {
        // Stops scanning after a pre-defined scan period.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScanning) {

                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(vLeScanCallback);
                }
            }
        }, 15000);

        mScanning = true;
        mBluetoothAdapter.startLeScan(vLeScanCallback);
    }

    /**
     * Expects the oxygen and pressure integers separated by a comma. For example, "97 , 72 "
     * splits into "97 " and " 72 ", which trim to 97 and 72. A part that is not a number throws
     * NumberFormatException. Setting flag first stops any later reading from being saved. When
     * flow is 1, the current patient-time-zone time is stored as the section date before the
     * measurement reads it.
     */
    public void save(String Pulse) {

        flag = 1;
        SharedPreferences PR = getSharedPreferences(
                CommonUtilities.USER_FLOW_SP, 0);
        int flow = PR.getInt("flow", 0);
        if (flow == 1) {
            SharedPreferences sectionSP = getSharedPreferences("sectiondate", 0);
            SharedPreferences.Editor editor = sectionSP.edit();
            String sectionDate = Util.get_patient_time_zone_time(this);
            editor.putString("sectiondate", sectionDate);
            editor.commit();
        }

        String splitter[] = Pulse.split(",");
        int pulse = Integer.parseInt(splitter[0].trim());
        int ERROR_CODE_CUSTOM = Integer.parseInt(splitter[1].trim());
        String Spulse = "" + pulse;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",
                Locale.US);
        String currentDateandTime = sdf.format(new Date());

        // Status and input mode are set to 0. The timestamp uses the US pattern, the section date
        // defaults to "0" and the timeslot defaults to "AM".
        ClassMeasurement pulse_Measurement = new ClassMeasurement();
        pulse_Measurement.setStatus(0);
        pulse_Measurement.setOxygen_Value(Integer.parseInt(splitter[0].trim()));
        pulse_Measurement.setLast_Update_Date(currentDateandTime);
        pulse_Measurement.setPressure_Value(Integer.parseInt(splitter[1].trim()));
        pulse_Measurement.setInputmode(0);

        SharedPreferences sectionSP = getSharedPreferences("sectiondate", 0);
        String sectionDate = sectionSP.getString("sectiondate", "0");

        SharedPreferences timeslotSP = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0);
        String timeslot = timeslotSP.getString("timeslot", "AM");
        pulse_Measurement.setSectionDate(sectionDate);
        pulse_Measurement.setTimeslot(timeslot);

        String check = pulse_Measurement.getOxygen_Value() + "";

        // Inserts only when the oxygen value has at least two digits, so 97 is stored and 9 is
        // not. Otherwise pulseId is left unchanged.
        if (check.trim().length() > 1) {
            pulseId = dbcreate1.InsertOxymeterMeasurement(pulse_Measurement);
        }

        // Passes the first number as "pulse" together with the row id. This activity is not
        // finished here.
        Intent i2 = new Intent(this, ShowPulseActivity.class);
        i2.putExtra("pulse", "" + Spulse);
        i2.putExtra("pulseid", pulseId);
        startActivity(i2);
    }

    @SuppressLint("NewApi")
    private void connect() {

        // With autoConnect false, a direct connection attempt starts, and every result arrives
        // through mGattCallback.
        mBluetoothGatt = deviceL.connectGatt(getBaseContext(), false, mGattCallback);
    }

    /**
     * Its methods are called off the UI thread, which is why broadcastUpdate hands saving over to
     * runOnUiThread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @SuppressLint("NewApi")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // After connecting, service discovery starts and its outcome comes to
            // onServicesDiscovered. A disconnect is only logged; while flag is 0, the next
            // search() closes the stale connection and scans again.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.i("zzzzzzz", "Attempting to start service discovery:"
                        + mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {



                Log.i("zzzzzzzzz", "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // getService returns null when the device lacks the service. The NullPointerException
            // from s.getUuid() is then caught and logged, and nothing more happens on this
            // connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    BluetoothGattService s = mBluetoothGatt
                            .getService(UUID_HEART_RATE_MEASUREMENT);
                    Log.e("zzzzzzsssz", "uiiiid" + s.getUuid().toString());
                    update(s);
                } catch (NullPointerException ex) {
                    Log.e("zzzzzzz", "no uiiiid");
                }

            } else {
                Log.w("zzzzzzzz", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            broadcastUpdate(characteristic);
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,

                                         BluetoothGattCharacteristic characteristic, int status) {
            // Every read answer, successful or not, starts the next queued operation.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
                Log.w("zzzzzzzz", "characteristic sent");
            }
            nextGattOperation(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nextGattOperation(gatt);
        }
    };

    // GATT takes one operation at a time, so update() queues its reads and the descriptor write,
    // and each starts once the one before it is answered. One that is refused at once (such as a
    // read of a characteristic that cannot be read) gets no answer, so the next starts then.
    private final Queue<Object> gattOperations = new LinkedList<Object>();

    /**
     * Takes the head of the queue. An empty queue gives null, which matches neither type, so the
     * chain ends. A read or write that is refused at once recurses to the next item.
     */
    private void nextGattOperation(BluetoothGatt gatt) {
        Object next = gattOperations.poll();
        if (next instanceof BluetoothGattCharacteristic && !gatt.readCharacteristic((BluetoothGattCharacteristic) next))
            nextGattOperation(gatt);
        else if (next instanceof BluetoothGattDescriptor && !gatt.writeDescriptor((BluetoothGattDescriptor) next))
            nextGattOperation(gatt);
    }

    /**
     * Queues a read of every characteristic of the service. For the characteristic with the second
     * UUID, it also enables notifications locally and queues a write of the standard client
     * characteristic configuration descriptor (0x2902), right after that characteristic's read.
     * Clearing first drops leftovers from an earlier connection, and the final call starts the
     * chain.
     */
    public void update(BluetoothGattService s) {
        List<BluetoothGattCharacteristic> charList = s.getCharacteristics();
        gattOperations.clear();
        for (int i = 0; i < charList.size(); i++) {
            Log.e("charactaristic", charList.get(i).toString());
            gattOperations.add(charList.get(i));
            // The local variable is named UUID, so the UUID.fromString calls below are static
            // calls written through it, and they still parse their strings.
            UUID UUID = UUID_HEART_RATE_MEASUREMENT;
            UUID = UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b");

            if (charList.get(i).getUuid().equals(UUID)) {
                mBluetoothGatt.setCharacteristicNotification(charList.get(i), true);
                BluetoothGattDescriptor descriptor = charList.get(i).getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gattOperations.add(descriptor);
            }
        }
        nextGattOperation(mBluetoothGatt);
    }

    /**
     * Bytes are masked with 0xFF so they read as unsigned; 0xE1 gives 225 rather than -31. Byte 7
     * becomes oxygenValue and the first number of result, and byte 9 becomes pressureValue and the
     * second. For example, data[7]=97 and data[9]=72 give "97 , 72 ".
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {


        final byte[] data = characteristic.getValue();
        // The reading needs bytes 7 and 9 of the value
        if (data != null && data.length > 9) {

            StringBuilder stringBuilder = new StringBuilder("");
            Byte bot = (data[9]);
            Byte top = (data[7]);
            String topstring = (top.intValue() & 0xFF) + " ";
            String botstring = (bot.intValue() & 0xFF) + " ";
            stringBuilder.append(botstring);
            print = "" + topstring;
            print1 = stringBuilder.toString();
            oxygenValue = top.intValue() & 0xFF;
            pressureValue = bot.intValue() & 0xFF;
            Log.d("sa", print + "");

            // The check and save run on the UI thread. Because save sets flag to 1, only the first
            // reading with both bytes above zero is saved, and later notifications are ignored.
            runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    result = print + ", " + print1;
                    if (flag == 0 && oxygenValue > 0 && pressureValue > 0)
                        save(result);
                }
            });
        }
    }

    /**
     * Shows the message at full opacity, cancelling any fade in progress. Three seconds later it
     * starts a fade and hides the view. The timer is cancelled on that first run, so the repeat
     * period never fires. Each call creates its own Timer.
     */
    public void errorShow(String msg) {
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(msg);
        final Timer timer = new Timer();
        TimerTask taskNew = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_errorMsg.animate().alpha(0.0f);
                        txt_errorMsg.setVisibility(View.GONE);

                        timer.cancel();
                    }
                });
            }
        };
        timer.schedule(taskNew, 3000, 3000);

    }

    /**
     * Re-reads the default adapter. With no adapter, only the stored bluetooth error text is
     * shown, or "-1" if none was ever stored. If Bluetooth is on, BTDiscoverable starts the
     * search. If it is off, the error is shown and the adapter is switched on; two seconds later
     * any classic discovery is cancelled before BTDiscoverable runs.
     */
    private void CheckBlueToothState() {
        Log.d(TAG, "IN #CheckBlueToothState()");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        SharedPreferences ERROR_MSG_SP = getSharedPreferences("ERROR_MSG", 0);
        String blueToothError = ERROR_MSG_SP.getString("bluetooth_error", "-1");

        if (mBluetoothAdapter == null) {
            errorShow(blueToothError);
        } else {
            if (mBluetoothAdapter.isEnabled()) {

                BTDiscoverable();
            } else {

                try {

                    errorShow(blueToothError);
                    mBluetoothAdapter.enable();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "CALL #getPairedDevices()");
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Resets both flags so a returning user gets a fresh search, then gates it. From API 23,
     * coarse location must be granted, or the answer to the request continues in
     * onRequestPermissionsResult. From API 24, location services must also be on; otherwise the
     * settings prompt is shown and no search starts here.
     */
    @Override
    protected void onResume() {
        try {
            redirectFlag = false;
            flag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (!Util.isLocationOn(this)) {
                            Util.displayLocationSettingsRequest(this);
                        } else {
                            CheckBlueToothState();
                        }
                    } else
                        CheckBlueToothState();
                }
            } else {
                CheckBlueToothState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Marks the activity as left, stops a running scan and closes the GATT connection. The delayed
     * tasks that check flag, redirectFlag or mScanning then do nothing.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        try {
            if (onoffReceiver != null) {
                unregisterReceiver(onoffReceiver);
            }
            flag = 1;
            redirectFlag = true;

            if (mScanning) {
                mBluetoothAdapter.stopLeScan(vLeScanCallback);
                mScanning = false;
            }
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, as after onPause has already
     * removed it, and the catch absorbs that.
     */
    @Override
    public void onStop() {
        try {
            if (onoffReceiver != null) {
                unregisterReceiver(onoffReceiver);
            }

        } catch (Exception e) {

        }

        flag = 1;
        redirectFlag = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the background releases the animation frames from the view.
        rocketImage.setBackground(null);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
