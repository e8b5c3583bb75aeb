/*
 * Runs a screen that waits for a blood glucose meter to connect over Bluetooth, trades a fixed
 * sequence of hex frames with it, and saves the readings it sends. On creation it loads the
 * meter's address and PIN from the sensor table, checks existing bonds, starts discovery so an
 * unbonded meter can be bonded, and starts a short countdown thread. When the countdown ends, the
 * handler shows the prompt and starts an AcceptThread, which listens on an RFCOMM server socket
 * and hands the meter's connection to a ConnectedThread. That thread uses running byte counts to
 * choose each reply frame, and passes reading frames to processInput, which stores them and opens
 * ShowGlucoseActivity for the newest one. The static mac_address and the mmServerSocket field are
 * shared by the UI code, the receivers and these threads.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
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
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.PINReceiver;
import com.zaldatix.telehealth.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every frame built here is a list of two-digit hex strings: a 0x80 start byte, a byte equal to
 * the total frame length including the checksum, a command byte, the payload and a getCheckSum
 * value. For example, processReq sends 3 header bytes, 11 copied bytes and 1 checksum byte, which
 * is 15 bytes in all, so its second byte is 0F.
 */
@SuppressLint("DefaultLocale")
public class GlucoseReader extends Titlewindow {
    public static final int PROGRESS_BAR_TYPE = 0;
    public int back = 0;
    public static final String PREFS_NAME_SCHEDULE = "DroidPrefSc";
    private String pageName = "Blood Glucose Sensor Page";
    public static final int MESSAGE_OK = 0;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_RESULT = 6;
    public static final int MESSAGE_ERRER = 7;
    public static final int MESSAGE_DEVICE = 8;
    public static final int MESSAGE_BATTERY = 9;
    TextView txtReading;
    AnimationDrawable rocketAnimation;
    ImageView rocketImage;
    int glucoseId;
    TextView txtwelcom;
    TextView textView = null;
    Util utilobjct = new Util();
    ObjectAnimator ObjectAnimator;
    ObjectAnimator AnimPlz;
    int measureId;
    BluetoothDevice device;
    BluetoothAdapter mBluetoothAdapter;
    public boolean cancel_flag = false;
    boolean started = false;
    private BluetoothServerSocket mmServerSocket;
    private TextView txt_errorMsg;
    private String TAG = "GlucoseReader---------------------***************";
    /**
     * Action string of the system pairing-request broadcast; onResume registers mybroadcast for
     * it.
     */
    private static final String PAIRING = "android.bluetooth.device.action.PAIRING_REQUEST";
    /**
     * Digit table for getHex: index i gives the uppercase hex digit for a value from 0 to 15.
     */
    static final String HEXES = "0123456789ABCDEF";
    /**
     * Registered for the PAIRING action in onResume and unregistered in onDestroy.
     */
    private final BroadcastReceiver mybroadcast = new PINReceiver();
    /**
     * Colon-separated address of the expected meter, set in onCreate. The bonded-device check, the
     * discovery receiver and AcceptThread's connection filter all compare against it.
     */
    private static String mac_address = "";
    /**
     * Set by get_paired_device when a bonded device matches mac_address. While it is true,
     * ActionFoundReceiver skips the createBond call.
     */
    public static boolean paired_device = false;
    Sensor_db dbSensor = new Sensor_db(this);
    /**
     * Countdown thread whose single message to handler triggers setwelcome; handler joins it
     * before going on.
     */
    BackgroundThread backgroundThread;

    /**
     * Created on the UI thread while the activity is constructed, so handleMessage runs there and
     * may touch views. It waits for the countdown thread to finish, retrying join if interrupted,
     * then shows the prompt and starts listening.
     */
    Handler handler = new Handler() {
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

            setwelcome();
        }

        ;
    };
    String output = "";

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aand_dreader);

        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

        Log.e(TAG, "glucose BT page started");
        txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);

        appClass.isSupportEnable = false;
        final Button buttonmanually = (Button) findViewById(R.id.manuval);
        txtwelcom = (TextView) findViewById(R.id.txtwelcome);
        txtReading = (TextView) findViewById(R.id.takereading);
        rocketImage = (ImageView) findViewById(R.id.loading);
        Typeface fonr = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
        txtwelcom.setTypeface(fonr, Typeface.BOLD);
        txtReading.setTypeface(fonr, Typeface.NORMAL);
        rocketImage.setBackgroundResource(R.drawable.rocket);
        rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
        rocketAnimation.start();
        // The frame animation is started now but stays hidden until the prompt's slide ends in
        // setwelcome.
        rocketImage.setVisibility(ImageView.INVISIBLE);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        // getForaMAC returns either a 17-character colon form or an empty string, so any stored
        // value it cannot format falls back to the fixed address on the next line.
        mac_address = getForaMAC(dbSensor.Select_GlucoName_adapter_mac());
        if (mac_address.length() != 17) mac_address = "00:80:25:C3:05:48";
        device = mBluetoothAdapter.getRemoteDevice(mac_address);


        // A missing or empty PIN falls back to a fixed default before being handed to Constants;
        // only a masked form is logged.
        String pin = dbSensor.Select_GlucoName_adapter_PIN();
        Constants.setPIN(pin != null && pin.length() > 0 ? pin : "1234");

        Log.i(TAG, "MAC-" + mac_address);
        Log.i(TAG, "Pin-" + (pin == null ? "null" : "****"));
        // get_paired_device runs before load, so paired_device is already known when discovery
        // reports the meter.
        get_paired_device();
        load();
        // Switching to manual entry finishes this activity, so onStop and terminate then close the
        // listening socket.
        buttonmanually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), GlucoseEntry.class));
                finish();
            }
        });

        // The countdown delays setwelcome, and with it the AcceptThread, by about 1.4 seconds.
        backgroundThread = new BackgroundThread();
        backgroundThread.setRunning(true);
        backgroundThread.start();
        Log.i(TAG, "-------------------oncreate--  GlucoseReader  activity------------");


    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A single-thread scheduler fires the focus event 500 ms later. Calling shutdown right
        // after schedule still lets that delayed task run, because the executor's default policy
        // keeps delayed tasks after shutdown; the thread then ends.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        service.schedule(new Runnable() {
            @Override
            public void run() {
                txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

            }
        }, 500, TimeUnit.MILLISECONDS);
        service.shutdown();
    }

    /**
     * Runs on the UI thread from handler. It slides the prompt up 50 pixels over 1.5 s, shows the
     * loading animation when the slide ends, and starts a new AcceptThread without waiting for the
     * animation.
     */
    private void setwelcome() {


        txtwelcom.setText(R.string.pleae_take_blood_glucose);
        AnimPlz = ObjectAnimator.ofFloat(txtwelcom, "translationY", 0, -50);
        AnimPlz.setDuration(1500);
        AnimPlz.start();
        AnimPlz.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "AnimPlz started");
                rocketImage.setVisibility(ImageView.VISIBLE);
            }
        });

        AcceptThread ac = new AcceptThread();
        ac.start();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult ", "onActivityResult " + resultCode);
        Log.d("onActivityResult ", "requestCode is " + requestCode);


        // Request code 1 starts another listening thread. Each AcceptThread constructor replaces
        // mmServerSocket with a new server socket.
        switch (requestCode) {

            case 1:
                Log.d("onactivityresult", "new thread created");
                AcceptThread ac = new AcceptThread();
                ac.start();
                started = true;
                break;
        }

    }

    /**
     * Each accepted socket gets its own ConnectedThread; synchronized makes concurrent callers
     * take turns.
     */
    public synchronized void connected(BluetoothSocket socket) {
        Log.d("....connected..........", "connected");
        ConnectedThread ct = new ConnectedThread(socket);
        ct.start();
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. For example, "8005F00286"
     * becomes the five bytes 0x80, 0x05, 0xF0, 0x02, 0x86. The input must have an even length.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Formats the first len bytes as uppercase two-digit hex, each followed by a space; for
     * example, bytes 0x80 and 0x0F with len 2 give "80 0F ". The counter i stops the loop when it
     * reaches zero, so ConnectedThread can pass the count from read and skip the unused part of
     * its buffer. Byte k ends up at characters 3k and 3k+1.
     */
    public static String getHex(byte[] raw, int len) {
        if (raw == null) {
            return null;
        }
        int i = len;
        final StringBuilder hex = new StringBuilder(3 * raw.length);
        for (byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F))).append(" ");
            i--;
            if (i == 0)
                break;
        }
        return hex.toString();
    }

    /**
     * Adds every frame byte, subtracts the sum from 0xFD and keeps the last two hex digits of the
     * result, which is its low byte. For 80 05 F0 02 the sum is 375, and 253 - 375 = -122, whose
     * hex form is ffffff86, giving "86". That is the last byte of the fixed command 8005F00286
     * that ConnectedThread sends.
     */
    public String getCheckSum(ArrayList<String> fullFrame) {
        String checkSum = "";
        int hsum = 0;
        for (int i = 0; i < fullFrame.size(); i++) {
            hsum = hsum + Integer.parseInt(fullFrame.get(i), 16);
        }
        Log.e("Check Sum", "" + hsum + " hex :"
                + Integer.toHexString(hsum));
        int cs = Integer.parseInt("FD", 16) - hsum;

        String full = Integer.toHexString(cs);
        checkSum = full.substring(full.length() - 2);
        Log.e("Check Sum ", "" + checkSum);
        return checkSum;

    }

    /**
     * Gives lowercase hex with no padding: 5 gives "5" and 45 gives "2d". Callers add the leading
     * zero to single digits themselves.
     */
    public static String convert(int b) {
        return Integer.toHexString(b).toString();
    }

    /**
     * Builds the 21-byte (0x15) time-set frame with command E6. It holds the start, length and
     * command bytes, bytes 3 to 13 of the received packet, then year minus 2000, month, day, hour,
     * minute and second as two hex digits each, and finally the checksum. A short packet or time
     * string throws IndexOutOfBoundsException before anything is added to reqData, so the catch
     * returns an empty array.
     */
    private byte[] processDateTime(StringBuffer p_data_packet) {
        String reqData = "";
        try {

            Log.i("processDateTime", "Received  data from stream");
            Log.i("processDateTime", "Received bytes");
            ArrayList<String> Data = new ArrayList<String>();
            Data.clear();
            String dataS = p_data_packet.toString();
            String dataAry[] = dataS.split(" ");
            Log.d("", dataS);

            for (int i = 0; i <= dataAry.length - 1; i++) {
                Data.add(dataAry[i]);
            }
            ArrayList<String> fullFrame = new ArrayList<String>();
            fullFrame.add("80");
            fullFrame.add("15");
            fullFrame.add("E6");
            for (int i = 3; i < 14; i++) {
                fullFrame.add(Data.get(i));

            }
            // The patient time string is read by fixed positions: month at 0-1, day at 3-4, year
            // at 6-9, hour at 11-12, minute at 14-15 and second at 17-18.
            String pattendateTime = Util.get_patient_time_zone_time(this);
            String dateS;

            int y = Integer.parseInt(pattendateTime.substring(6, 10));
            int m = Integer.parseInt(pattendateTime.substring(0, 2));
            int d = Integer.parseInt(pattendateTime.substring(3, 5));

            int h = Integer.parseInt(pattendateTime.substring(11, 13));
            int mi = Integer.parseInt(pattendateTime.substring(14, 16));
            int s = Integer.parseInt(pattendateTime.substring(17, 19));
            // The frame holds the year in one byte, as an offset from 2000.
            y = y - 2000;

            if (convert(y).length() > 1)
                fullFrame.add("" + convert(y));
            else
                fullFrame.add("0" + convert(y));

            if (convert(m).length() > 1)
                fullFrame.add("" + convert(m));
            else
                fullFrame.add("0" + convert(m));

            if (convert(d).length() > 1)
                fullFrame.add("" + convert(d));
            else
                fullFrame.add("0" + convert(d));


            if (h == 0) h = 12;
            if (convert(h).length() > 1)
                fullFrame.add("" + convert(h));
            else
                fullFrame.add("0" + convert(h));

            if (convert(mi).length() > 1)
                fullFrame.add("" + convert(mi));
            else
                fullFrame.add("0" + convert(mi));

            if (convert(s).length() > 1)
                fullFrame.add("" + convert(s));
            else
                fullFrame.add("0" + convert(s));

            // dateS is only logged, in decimal.
            dateS = "" + y + " " + m + " " + d + " " + h + " " + mi + " " + s;
            String cs = getCheckSum(fullFrame);

            for (int i = 0; i < fullFrame.size(); i++) {
                reqData = reqData.concat(fullFrame.get(i));

            }
            reqData = reqData.concat(cs);
            // Upper-casing only affects the log, since Character.digit accepts either case.
            reqData = reqData.toUpperCase();
            Log.e("reqData", reqData + "      " + dateS + "   " + reqData.length());
            return hexStringToByteArray(reqData);
        } catch (IndexOutOfBoundsException ij) {
            Log.i(TAG, "IndexOutOfBoundsException----");

        }
        return hexStringToByteArray(reqData);
    }

    /**
     * Builds the 15-byte (0x0F) reply with command 32, echoing bytes 3 to 13 of the first packet
     * and then the checksum. It is only called once exactly 15 bytes have arrived, so those
     * indexes exist.
     */
    private byte[] processReq(StringBuffer p_data_packet) {

        Log.i("processReq", "Received  data from stream");
        Log.i("processReq", "Received bytes");
        ArrayList<String> Data = new ArrayList<String>();
        Data.clear();
        String dataS = p_data_packet.toString();
        String dataAry[] = dataS.split(" ");
        String reqData = "";
        Log.d("", dataS);
        for (int i = 0; i <= dataAry.length - 1; i++) {
            Data.add(dataAry[i]);
        }
        ArrayList<String> fullFrame = new ArrayList<String>();
        fullFrame.add("80");
        fullFrame.add("0F");
        fullFrame.add("32");
        for (int i = 3; i < 14; i++) {
            fullFrame.add(Data.get(i));

        }
        String cs = getCheckSum(fullFrame);


        for (int i = 0; i < fullFrame.size(); i++) {
            reqData = reqData.concat(fullFrame.get(i));
        }
        reqData = reqData.concat(cs);
        Log.e("reqData", reqData);

        return hexStringToByteArray(reqData);
    }

    /**
     * Parses a reading frame and returns true only when byte 2 is 33 and at least 24 bytes are
     * present. Bytes 14-15 are the log index and 22-23 the value, both big-endian: 00 7B gives
     * 123. Bytes 16 to 21 are, in order, the year offset, day, month, hour, minute and second. A
     * byte 24 of 00 means mg/dl and anything else mmol/L; byte 25 is the device type.
     */
    private boolean processInput(StringBuffer p_data_packet) {

        String dataS = p_data_packet.toString();
        Log.d(" process", "Hex data<<< " + dataS);
        String dataAry[] = dataS.split(" ");

        if (dataAry.length > 3) {
            if (dataAry[2].equals("33") && dataAry.length > 23) {
                String log_index = dataAry[14].concat(dataAry[15]);
                String glucose_value_hex = dataAry[22].concat(dataAry[23]);
                int year = Integer.parseInt(dataAry[16], 16) + 2000;
                int day = Integer.parseInt(dataAry[17], 16);
                int month = Integer.parseInt(dataAry[18], 16);
                int hour = Integer.parseInt(dataAry[19], 16);
                int minute = Integer.parseInt(dataAry[20], 16);
                int second = Integer.parseInt(dataAry[21], 16);
                String unit;
                int logindex = Integer.parseInt(log_index, 16);
                int glucoseValue = Integer.parseInt(glucose_value_hex, 16);
                Log.d(" process", "Hex data<<< value is " + glucoseValue);
                Intent apicallpage = new Intent(this, ShowGlucoseActivity.class);
                if (dataAry[24].equals("00")) {
                    unit = "mg/dl";
                } else {
                    unit = "mmol/L";
                }
                String deviceType = dataAry[25];
                // output is a field, so each parsed reading is appended and the Reading extra
                // holds every reading seen since this activity was created.
                output = output + "index:" + logindex + " Value: " + glucoseValue + " " + unit + "  " + month + "/" + day + "/" + year + "  " + hour + ":" + minute + ":" + second + "   device type: " + deviceType + "\n";


                // The stored date is day/month/year with unpadded fields, unlike the
                // month/day/year order in output.
                String date = "" + day + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + second;
                Log.d(" process", "date<<< " + date);
                Log.d(" process", "output<<< " + output);
                // Index 0 is treated as the newest reading. It is saved first so that glucoseId
                // holds its new row id before the id is put on the intent.
                if (logindex == 0) {
                    //for latest one only
                    glucose_valuew("" + glucoseValue, date);
                    apicallpage.putExtra("text", "" + glucoseValue);
                    apicallpage.putExtra("glucoseid", glucoseId);
                    apicallpage.putExtra("Reading", output);
                    startActivity(apicallpage);
                } else {
                    //for readings other than the latest the need to be saved in db only
                    Log.d(" process", " inserting old glucose date");
                    glucose_old_value("" + glucoseValue, date);

                }
                return true;

            } else if (dataAry[2].equals("35")) {
            }
        }


        return false;
    }

    /**
     * Saves the newest reading as a meter reading with input mode 0, status 0 and prompt flag 3.
     * When the user-flow preference is 1, it first stores the current patient time as the section
     * date, so the value read back below is that new date. Otherwise it uses the saved section
     * date, or "0" if there is none, and the saved timeslot, or "AM". The insert's row id is kept
     * in glucoseId.
     */
    private void glucose_valuew(String readingvalue, String date) {
        Glucose_db glucoseobj = new Glucose_db(this);
        ClassMeasurement dataclass = new ClassMeasurement();

        SharedPreferences pref = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
        int flow = pref.getInt("flow", 0);
        if (flow == 1) {

            SharedPreferences pref2 = getSharedPreferences("sectiondate", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref2.edit();
            edit.putString("sectiondate", Util.get_patient_time_zone_time(this));
            edit.commit();
        }
        dataclass.setLast_Update_Date(date);
        dataclass.setStatus(0);
        dataclass.setGlucose_Value(Integer.parseInt(readingvalue.toString()));
        dataclass.setInputmode(0);
        SharedPreferences pref2 = getSharedPreferences("sectiondate", Context.MODE_PRIVATE);
        String secdate = pref2.getString("sectiondate", "0");
        SharedPreferences timingprefs = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, Context.MODE_PRIVATE);

        String timeslot = timingprefs.getString("timeslot", "AM");
        dataclass.setSectionDate(secdate);
        dataclass.setTimeslot(timeslot);
        dataclass.setPrompt_flag("3");
        Log.e(TAG, "Saving Glucose value to db from bluetooth device");
        glucoseId = glucoseobj.InsertGlucoseMeasurement(dataclass);

    }

    /**
     * Saves an older reading with the current patient time as its section date and no timeslot,
     * then passes the returned id to UpdateglucoseData_as_valid. glucoseId is left unchanged.
     */
    private void glucose_old_value(String readingvalue, String date) {
        // for storing the old data in db only


        Glucose_db glucobj = new Glucose_db(this);
        ClassMeasurement glucdata = new ClassMeasurement();

        glucdata.setLast_Update_Date(date);
        glucdata.setStatus(0);
        glucdata.setGlucose_Value(Integer.parseInt(readingvalue.toString()));
        glucdata.setInputmode(0);
        String secDate = Util.get_patient_time_zone_time(this);
        glucdata.setSectionDate(secDate);
        glucdata.setPrompt_flag("3");
        Log.e(TAG, "Saving Glucose value to db from bluetooth device");

        int id = glucobj.InsertGlucoseMeasurement(glucdata);
        // mark the inserted row as valid
        glucobj.UpdateglucoseData_as_valid(id);


    }

    /**
     * Owns one accepted socket and runs the meter exchange on its own thread; run and write both
     * use the streams taken in the constructor.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;


        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread...." + socket);
            mmSocket = socket;
            // If either stream cannot be obtained, the error is only logged and that field stays
            // null.
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            Log.d(TAG, "print socket " + socket.getRemoteDevice());
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Each read adds its byte count to readIterCount and its hex text to sb, so a frame split
         * across reads is handled once the running total hits an expected size. Before anything
         * has been sent, 15 bytes get the processReq reply. After that, 27 bytes are a reading,
         * acknowledged if parsed, and 17 bytes get the date and time frame. Then 21 bytes give the
         * meter type and the erase step, followed by the closing command. Each branch that replies
         * clears sb and the count; any other total keeps building.
         */
        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            StringBuffer sb = new StringBuffer("");
            int readIterCount = 0;
            boolean isPatientInfoSent = false;
            boolean isEraseCommandSent = false;
            boolean isReadingReceived = false;
            // canTransmit is set together with isEraseCommandSent, so the closing command can only
            // follow the type step.
            boolean canTransmit = false;
            String glucose_type = "";
            // Keep listening to the InputStream while connected
            while (true) {
                try {

                    // read blocks until data arrives and returns how many of the 1048 bytes it
                    // filled.
                    byte[] buffer = new byte[1048];
                    int size = mmInStream.read(buffer);
                    readIterCount = readIterCount + size;

                    sb.append(getHex(buffer, size));
                    Log.i("sb", sb.toString());
                    if (!isPatientInfoSent && readIterCount == 15) {
                        write(processReq(sb));
                        readIterCount = 0;
                        isPatientInfoSent = true;
                        sb.setLength(0);
                    } else if (isPatientInfoSent && readIterCount == 27) {
                        boolean receivedReading = processInput(sb);

                        if (receivedReading) {
                            // acknowledge the received reading
                            ArrayList<String> Data = new ArrayList<String>();
                            Data.clear();
                            String dataS = sb.toString();
                            String dataAry[] = dataS.split(" ");
                            for (int i = 0; i <= dataAry.length - 1; i++) {
                                Data.add(dataAry[i]);
                            }
                            ArrayList<String> fullFrame = new ArrayList<String>();
                            fullFrame.add("80");
                            fullFrame.add("11");
                            fullFrame.add("34");
                            // The 17-byte (0x11) acknowledgement with command 34 echoes bytes 3 to
                            // 15 of the reading frame, then adds the checksum.
                            for (int i = 3; i < 16; i++) {
                                fullFrame.add(Data.get(i));
                            }
                            String cs = getCheckSum(fullFrame);
                            String reqData = "";
                            for (int i = 0; i < fullFrame.size(); i++) {
                                reqData = reqData.concat(fullFrame.get(i));
                            }
                            reqData = reqData.concat(cs);
                            write(hexStringToByteArray(reqData));
                            Log.e("writing aknowledge", reqData);

                        }
                        readIterCount = 0;
                        sb.setLength(0);
                    } else if (isPatientInfoSent && readIterCount == 17) {
                        //Sending date and time to device
                        processInput(sb);
                        // processInput runs first, but a 17-byte packet is too short to count as a
                        // reading, so it returns false. Once the date frame is sent,
                        // isReadingReceived is set, which enables the type step.
                        write(processDateTime(sb));
                        readIterCount = 0;
                        isReadingReceived = true;
                        sb.setLength(0);
                    } else if (!isEraseCommandSent && isReadingReceived && readIterCount == 21) {
                        //Erasing device
                        glucose_type = sb.substring(9, 11);
                        // The type was taken from characters 9 and 10 of sb; with three characters
                        // per byte, that is byte 3 of the packet.
                        Log.e("type", "blutooth adapter typren " + glucose_type);
                        if (glucose_type.equals("02")) {
                            //Start erasing readings
                            ArrayList<String> Data = new ArrayList<String>();
                            Data.clear();
                            String dataS = sb.toString();
                            String dataAry[] = dataS.split(" ");
                            for (int i = 0; i <= dataAry.length - 1; i++) {
                                Data.add(dataAry[i]);
                            }
                            ArrayList<String> fullFrame = new ArrayList<String>();
                            fullFrame.add("80");
                            fullFrame.add("0F");
                            fullFrame.add("E2");
                            // The erase frame is 15 bytes (0x0F) with command E2, again echoing
                            // bytes 3 to 13 before the checksum.
                            for (int i = 3; i < 14; i++) {
                                fullFrame.add(Data.get(i));
                            }
                            String cs = getCheckSum(fullFrame);
                            String reqData = "";
                            for (int i = 0; i < fullFrame.size(); i++) {
                                reqData = reqData.concat(fullFrame.get(i));
                            }
                            reqData = reqData.concat(cs);
                            write(hexStringToByteArray(reqData));
                            Log.e("erasing data", reqData);
                        }
                        sb.setLength(0);
                        // other types skip erasing and send the final command on the next read
                        readIterCount = glucose_type.equals("02") ? 0 : 16;
                        // Once the type step has run, this branch is never taken again.
                        isEraseCommandSent = true;
                        canTransmit = true;
                    } else if (isEraseCommandSent && canTransmit && readIterCount >= 16) {
                        // The closing command is 80 05 F0 02 86 for type 02 and 80 05 F0 03 85 for
                        // other types. Each ends in the getCheckSum value of its first four bytes:
                        // 253 - 376 = -123, low byte 85, for the second. It is sent again whenever
                        // 16 or more further bytes build up, except at exactly 17 or 27, which the
                        // earlier branches take first.
                        String commandStr = glucose_type.equals("02") ? "8005F00286" : "8005F00385";
                        write(hexStringToByteArray(commandStr));
                        sb.setLength(0);
                        readIterCount = 0;
                    }

                } catch (IOException e) {
                    // A read failure, such as the meter disconnecting, closes the socket and ends
                    // this thread; nothing here restarts listening.
                    Log.e(TAG, "disconnected a and d" );
                    cancel();
                    break;
                }
            }
        }

        /**
         * Write failures are logged and swallowed, so run keeps reading.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write");
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed");
            }
        }
    }

    /**
     * Opens an insecure RFCOMM server socket under the well-known Serial Port Profile UUID and
     * stores it in the outer mmServerSocket, where terminate can close it. run accepts connections
     * until one comes from mac_address, hands that one to connected, then closes the server
     * socket, so each instance leads to at most one session.
     */
    @SuppressLint("NewApi")
	private class AcceptThread extends Thread {
        public AcceptThread() {
            Log.d("reached", ".........AcceptThread().......");

            BluetoothServerSocket tmp = null;
            try {
                tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("BluetoothChatInsecure", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmServerSocket = tmp;

        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            // If the server socket could not be opened, the constructor only printed the error, so
            // the thread ends at once.
            if (mmServerSocket == null) {
                Log.d("AcceptThread", "not listening");
                return;
            }
            // Listen to the server socket until a connection is accepted

            while (true) {
                try {
                    Log.d("AcceptThread", "listening..............");
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.d("AcceptThread", "not listening");
                    break;
                }

                // Connections from any other address are closed and listening continues.
                if (socket != null && !isExpectedDevice(socket)) {
                    Log.d("AcceptThread", "connection from other device ignored");
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                    continue;
                }

                if (socket != null) {
                    // A connection was accepted. Perform work associated with
                    // the connection in a separate thread.
                    Log.d("reached", ".........connected().......");
                    connected(socket);
                    try {
                        if (mmServerSocket != null) {
                            mmServerSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                }

            }
        }

        /**
         * Addresses are compared without regard to case, so mac_address matches in upper or lower
         * case.
         */
        private boolean isExpectedDevice(BluetoothSocket socket) {
            BluetoothDevice remote = socket.getRemoteDevice();
            return remote != null && remote.getAddress() != null
                    && remote.getAddress().equalsIgnoreCase(mac_address);
        }

        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Registered in load to receive discovery results. When a found address contains mac_address,
     * it stops discovery and, unless the meter is already bonded, calls BluetoothDevice.createBond
     * through reflection; failures are only printed.
     */
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("device.getAddress()", "device.getAddress()- "
                        + device.getAddress());
                Log.d("device.getName()", "device.getName()- "
                        + device.getName());

                if (device.getAddress().contains(mac_address)) {
                    mBluetoothAdapter.cancelDiscovery();
                    Log.d("ConnectThread", "STARTED--------------- ");
                    if (!paired_device) {
                        try {
                            Method create = device.getClass().getMethod(
                                    "createBond", (Class[]) null);
                            create.invoke(device, (Object[]) null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d("ConnectThread", "not required already paired--- ");
                    }
                }
            }
        }

    };

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ConnectThread", "---+++++++-onResume-+++++++------ ");

        IntentFilter filter = new IntentFilter();
        filter.addAction(PAIRING);
        registerReceiver(mybroadcast, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * The receiver is registered before discovery starts, so every found-device broadcast from
     * this discovery reaches it.
     */
    private void load() {
        registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Scans bonded devices for mac_address and sets the static paired_device flag on a match; this
     * method never clears the flag.
     */
    private void get_paired_device() {

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();

        // By using getAddress() method let us check the required device
        // already paired or not
        for (BluetoothDevice device : pairedDevices) {
            Log.e("  Device: ", device.getName() + ", " + device.getAddress());
            if (device.getAddress().contains(mac_address)) {
                Log.d("insdie ", "already paired with the tablet ");
                paired_device = true;
                break;
            }
        }

    }

    /**
     * Stops discovery and unregisters both receivers when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
			/* stop bluetooth discovery */
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(mybroadcast);
        try {
            unregisterReceiver(ActionFoundReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was never registered
        }
    }

    /**
     * Called from onStop. It stops discovery if the adapter is on and closes the server socket,
     * which makes a blocked accept in AcceptThread throw and end.
     */
    public void terminate() {
        if (mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.cancelDiscovery();

        try {
            if (mmServerSocket != null) {
                mmServerSocket.close();
            }
        } catch (IOException | NullPointerException e) {

        }

        try {
            if (mmServerSocket != null) {
                mmServerSocket.close();
            }
        } catch (IOException | NullPointerException i) {

        }

    }

    @Override
    public void onStop() {
        Log.d("onStop ", "++++++++++++++onStop+++++++++++++- ");
        super.onStop();
        terminate();

    }


    /**
     * Splits a stored address into two-character pairs joined by colons and drops the colon after
     * the last pair. Twelve characters give six pairs and five colons, 17 in all; any other result
     * length returns an empty string.
     */
    private String getForaMAC(String macAddress) {

        String mac = "";
        char[] arrayMac = macAddress.toCharArray();
        StringBuilder formattedMacAddress = new StringBuilder();
        for (int i = 0; i < arrayMac.length; i += 2) {

            formattedMacAddress.append(macAddress.substring(i, i + 2));
            formattedMacAddress.append(":");
        }
        mac = formattedMacAddress.toString();
        if (mac.length() > 0) {
            mac = mac.substring(0, mac.length() - 1);
        }
        Log.i(TAG, " : Connect to macAddress " + mac);
        if (mac.trim().length() == 17) return mac;
        else return "";

    }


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
     * Shows the message at full opacity, cancelling any fade still running, then hides it on the
     * UI thread after 3 s. The timer is set to repeat every 3 s but cancels itself on its first
     * run.
     */
    public void errorShow(String message) {
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(message);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_errorMsg.animate().alpha(0f);
                        txt_errorMsg.setVisibility(View.GONE);
                        timer.cancel();

                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * Short countdown that delays the prompt and the start of listening.
     */
    public class BackgroundThread extends Thread {
        int cnt;
        volatile boolean running = false;

        /**
         * Also resets cnt to 6, so setRunning must be called before start to get the full delay.
         */
        void setRunning(boolean b) {
            running = b;
            cnt = 6;
        }

        /**
         * cnt is tested before it is decremented, going from 6 down to 0, so the loop sleeps 7
         * times, about 1.4 seconds, then posts one message to handler, which joins this thread.
         */
        public void run() {

            while (running) {
                try {
                    sleep(200);
                    if (cnt-- == 0) running = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.sendMessage(handler.obtainMessage());
        }
    }


}
