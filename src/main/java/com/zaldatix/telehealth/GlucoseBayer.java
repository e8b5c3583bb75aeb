/*
 * Waits for a glucose meter to connect over Bluetooth RFCOMM, reads its binary packets and turns a
 * matching record into a saved measurement that is then shown. onCreate starts a short
 * BackgroundThread countdown; when it finishes, it posts to handler, which runs the welcome
 * animation. Meanwhile onResume creates an AcceptThread that opens a server socket and blocks in
 * accept. Once a device connects, connected hands the socket to a ConnectedThread, which reads
 * chunks, passes each to processInput and answers each one with a fixed byte string. processInput
 * hex-formats the bytes, decodes a reading record and saves and shows only the record whose index
 * is 0, while onPause closes the listening socket.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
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
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * State here is touched by several threads: the UI thread, the accept and connected threads, and
 * the countdown thread. glucoseId and output are written on the connected thread inside
 * processInput.
 */
public class GlucoseBayer extends Titlewindow {
    private String TAG = "P724Activity Sierra";
    @SuppressLint("SdCardPath")
    @SuppressWarnings("unused")
    public final static String PREFS_NAME_SCHEDULE = "DroidPrefSc";
    public int back = 0;
    public final static int PROGRESS_BAR_TYPE = 0;
    TextView textView = null, txtReading;
    ImageView rocketImage;
    AnimationDrawable rocketAnimation;
    Util utilobjct = new Util();
    BluetoothAdapter mBluetoothAdapter;
    TextView txtwelcom;
    public boolean cancel_flag = false;
    /**
     * Set to true only when onActivityResult handles request code 1.
     */
    boolean started = false;
    BackgroundThread backgroundThread;
    ObjectAnimator ObjectAnimator;
    ObjectAnimator AnimPlz;
    /**
     * glucoseId holds the row id returned by the database insert in glucose_valuew and is passed
     * to ShowGlucoseActivity.
     */
    int glucoseId, measureId;
    /**
     * Registered in the service record of the listening socket whenever
     * listenUsingInsecureRfcommWithServiceRecord is used.
     */
    private static final UUID MY_UUID = UUID.fromString("00001234-0000-1000-8000-00805F9B34FB");
    private static final String NAME = "PWAccessP";
    /**
     * One listening socket shared by the AcceptThread constructor, its run loop, its cancel and
     * getPortNr. Each new AcceptThread overwrites it.
     */
    private BluetoothServerSocket mmServerSocket;
    private AcceptThread mAcceptThread;
    /**
     * -1 means no channel has been chosen yet. The first AcceptThread sets it, so later
     * AcceptThreads skip the service-record block and reuse the stored value.
     */
    private int mPort = -1;
    private TextView txt_errorMsg;
    ByteArrayOutputStream mPacket = new ByteArrayOutputStream(128);

    public void onInit(int status) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aand_dreader);
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.actionbar_name));
        Log.e(TAG, "P724 BT page started");
        txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);

        Button btnentry = (Button) findViewById(R.id.manuval);
        appClass.isSupportEnable = false;
        txtwelcom = (TextView) findViewById(R.id.txtwelcome);
        txtReading = (TextView) findViewById(R.id.takereading);
        rocketImage = (ImageView) findViewById(R.id.loading);
        // Set our custom font

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
        txtwelcom.setTypeface(myTypeface, Typeface.BOLD);

        txtReading.setTypeface(myTypeface, Typeface.NORMAL);

        // Rocket image loading using animation

        rocketImage.setBackgroundResource(R.drawable.rocket);
        // The cast only works when the rocket drawable is an animation list. The frames start
        // running now, but the view stays invisible until the welcome text finishes moving in
        // setwelcome.
        rocketAnimation = (AnimationDrawable) rocketImage.getBackground(); //animate
        rocketAnimation.start();
        rocketImage.setVisibility(View.INVISIBLE);

        // Manual entry replaces this screen: finish removes it, and onPause then closes the
        // listening socket.
        btnentry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent glucose = new Intent(getApplicationContext(), GlucoseEntry.class);
                startActivity(glucose);
                finish();
            }
        });

        // setRunning must come before start because it also resets the countdown to 6. run checks
        // cnt once per 60 ms sleep and stops when it reads 0, which takes seven passes, about 420
        // ms, before posting to handler.
        backgroundThread = new BackgroundThread();
        backgroundThread.setRunning(true);
        backgroundThread.start();

        Log.i(TAG, "-------------------oncreate--------------  Bayer BG activity");

    }
    /*
     * Called once the background countdown has finished; shows the welcome animation.
     * */
    Handler handler = new Handler() {   //This call-back handles messages sent to it
        @Override
        public void handleMessage(Message message) {
            // Dismiss the progress bar when application is ready
            setProgressBarIndeterminateVisibility(false);
            // wait until the background thread has ended
            boolean retry = true;
            // BackgroundThread sends this message as its last step, so join returns almost at
            // once. An interrupt only repeats the join.
            while (retry) {
                try {
                    backgroundThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            setwelcome();
        }
    };

    /**
     * Animate the welcome text
     */

    private void setwelcome() {                //Animate

        txtwelcom.setText(R.string.pleae_take_blood_glucose);
        ObjectAnimator animation = ObjectAnimator;
        // ofFloat is static, so calling it through the field named ObjectAnimator resolves by the
        // field's type and does not depend on the field's value. The text moves 50 pixels up over
        // 1500 ms.
        AnimPlz = ObjectAnimator.ofFloat(txtwelcom, "translationY", 0, -50);// Moving UP
        AnimPlz.setDuration(1500);
        AnimPlz.start();
        // The listener is attached after start, but the end of the animation is reported later on
        // the UI thread, so it still fires. The rocket becomes visible only when the move ends.
        AnimPlz.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                Log.e(TAG, "AnimPlz");

                rocketImage.setVisibility(View.VISIBLE);

            }

        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The adapter must be fetched before constructing AcceptThread, because its constructor
        // uses it. onResume runs on every return to the screen, so the previous listener's socket
        // is closed before a new one replaces it.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
        }
        mAcceptThread = new AcceptThread();
        mAcceptThread.start(); //to start the listen socket
    }

    @Override
    protected void onPause() {
        // Closing the server socket makes a blocked accept throw, so the AcceptThread's run
        // returns. An already running ConnectedThread keeps its own socket open.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Half a second after resume, a focus event is sent for the welcome text to accessibility
        // services. runOnUiThread is needed because the scheduler runs r on its own thread.
        final Runnable r = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                });
            }
        };
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(r, 500, TimeUnit.MILLISECONDS);
        // shutdown still lets the already scheduled delayed task run, and then the executor's
        // thread ends.
        scheduler.shutdown();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        Log.d("onActivityResult ", "onActivityResult " + resultCode);

        Log.d("onActivityResult ", "requestCode is " + requestCode);

        // Only request code 1 is acted on: it restarts the listener the same way onResume does and
        // sets started. Other codes are only logged.
        switch (requestCode) {

            case 1:

                Log.d("onactivityresult", "new thread created");

                if (mAcceptThread != null) mAcceptThread.cancel();
                mAcceptThread = new AcceptThread();
                mAcceptThread.start();

                started = true;
                break;
        }

    }

    /**
     * Starts a session with the connected device socket.
     */

    public synchronized void connected(BluetoothSocket socket) {
        Log.d("....connected..........", "connected");
        //Initiate a connected thread

        new ConnectedThread(socket).start();

    }

    /**
     * To get the port number from the socket
     */

    @SuppressWarnings("deprecation")
    private int getPortNr() {
		/*
		 * The BluetoothServerSocket is a wrapper around the BluetoothSocket
		 * and does not expose the port number, so it is read via reflection.
		 * To do so we get the field mSocket of the BluetoothServerSocket
		 * instance.
		 */
        try {
            Field socketField = BluetoothServerSocket.class.getDeclaredField("mSocket");
            socketField.setAccessible(true);
            // Reads the private socket inside the server socket, then the private channel field
            // inside that socket. The cast to Integer unboxes the field value.
            BluetoothSocket bsock = (BluetoothSocket) socketField.get(mmServerSocket);
            socketField.setAccessible(false);

            /*
             * Now having the BluetoothSocket we can finally access the field
             * holding the port number.
             */
            Field portField = BluetoothSocket.class.getDeclaredField("mPort");
            portField.setAccessible(true);
            int port = (Integer) portField.get(bsock);
            portField.setAccessible(false);

            Log.d("getport", "BluetoothListenThread:getPortNr: Listening Port: " + port);
            return port;
        } catch (Exception e) {
            Log.e("getpo rt", "SensorService: getPortNr ", e);
            return -1;
        }
    }

    /**
     * Converts a hex string into bytes, two characters per byte
     */

    public byte[] hexStringToByteArray(String s) {
        // Expects an even-length string of hex digits, two per byte; for example "8015" gives
        // {0x80, 0x15}. An odd length reaches charAt(i + 1) past the end, and a non-hex character
        // makes Character.digit return -1.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    final static String HEXES = "0123456789ABCDEF";

    /**
     * Writes each byte as two uppercase hex digits followed by a space and stops after count
     * bytes; for example, {0x80, 0x0F} with count 2 gives "80 0F ". A count of zero or less never
     * reaches 0 after decrementing, so the whole array is formatted. Callers split on spaces, and
     * split drops the trailing empty piece.
     */
    public static String getHex(byte[] raw, int count) {
        if (raw == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(3 * raw.length);
        for (byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F))).append(" ");
            if (--count == 0) {
                break;
            }

        }
        return hex.toString();
    }

    /**
     * Calculating checksum for hex value
     */

    public String getCheckSum(ArrayList<String> data) {
        // Adds the entries as hex numbers and subtracts the sum from 0xFD, keeping the last two
        // hex digits. For entries 80 and 0F the sum is 143, and 253 - 143 = 110 gives "6e". A sum
        // above 253 makes the difference negative; toHexString then prints 32-bit two's
        // complement, whose last two digits are the low byte, for example -1 gives "ff".
        int res = 0, i = 0;
        for (i = 0; i < data.size(); i++) {
            int a = Integer.parseInt(data.get(i), 16);
            res = res + a;
        }
        Log.e("Check Sum", res + " hex :" + Integer.toHexString(res));

        Integer d = Integer.parseInt("FD", 16);
        String c = Integer.toHexString(d - res);
        c = c.substring(c.length() - 2);
        Log.e("Check Sum ", "" + c);
        return c;
    }

    /**
     * Lowercase hex with no padding, so callers add a leading 0 when the result has one digit.
     */
    public static String convert(int i) {
        return Integer.toHexString(i);
    }

    /**
     * Getting current date and time to send in the message to send date and time
     */
    private byte[] processDateTime(StringBuffer x) {
        Log.i("processDateTime", "Received  data from stream");

        Log.i("processDateTime", "Received bytes");

        ArrayList<String> ls = new ArrayList<String>();
        ls.clear();
        String str = x.toString();
        String[] res = str.split(" ");
        String reqData = "";
        String dataLog = "";
        Log.d("", str);
        for (int i = 0; i <= res.length - 1; i++) {
            ls.add(res[i]);
        }

        ArrayList<String> req = new ArrayList<String>();

        req.add("80");
        req.add("15");
        req.add("E6");

        for (int i = 3; i < 14; i++) {
            req.add(ls.get(i));
        }
        // Each clock field becomes one byte, in this order: year minus 2000, month counted from 1,
        // day, hour, minute, second. For example, minute 9 is written as "09". An hour of 0 is
        // replaced by 12 before encoding.
        java.util.Calendar c = java.util.Calendar.getInstance();
        int year = c.get(Calendar.YEAR) - 2000;
        if (convert(year).length() > 1)
            req.add("" + convert(year));
        else
            req.add("0" + convert(year));
        int month = (c.get(Calendar.MONTH) + 1);
        if (convert(month).length() > 1)
            req.add("" + convert(month));
        else
            req.add("0" + convert(month));
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (convert(day).length() > 1)
            req.add("" + convert(day));
        else
            req.add("0" + convert(day));
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour == 0)
            hour = 12;
        if (convert(hour).length() > 1)
            req.add("" + convert(hour));
        else
            req.add("0" + convert(hour));
        int min = c.get(c.MINUTE);
        if (convert(min).length() > 1)
            req.add("" + convert(min));
        else
            req.add("0" + convert(min));
        int sec = c.get(Calendar.SECOND);
        if (convert(sec).length() > 1)
            req.add("" + convert(sec));
        else
            req.add("0" + convert(sec));

        dataLog = year + " " + month + " " + day + " " + hour + " " + min
                + " " + sec;
        // The checksum covers the header, the copied tokens and the clock bytes, and is appended
        // last. Upper-casing only changes the log, because Character.digit accepts both cases.
        String checksum = getCheckSum(req);
        for (int i = 0; i < req.size(); i++) {
            reqData = reqData.concat(req.get(i));
        }
        reqData = reqData.concat(checksum);
        reqData = reqData.toUpperCase();
        Log.e("reqData", reqData + "      " + dataLog + "   "
                + reqData.length());
        return hexStringToByteArray(reqData);
    }

    /**
     * Builds the request message from bytes 3 to 13 of the received packet
     */

    private byte[] processReq(StringBuffer x) {
        Log.i("processReq", "Received  data from stream");

        Log.i("processReq", "Received bytes");

        ArrayList<String> ls = new ArrayList<String>();
        ls.clear();
        String str = x.toString();
        String[] res = str.split(" ");
        String reqData = "";
        Log.d("", str);
        for (int i = 0; i <= res.length - 1; i++) {
            ls.add(res[i]);
        }

        ArrayList<String> req = new ArrayList<String>();

        req.add("80");
        req.add("0F");
        req.add("32");

        for (int i = 3; i < 14; i++) {
            req.add(ls.get(i));
        }

        String checksum = getCheckSum(req);
        for (int i = 0; i < req.size(); i++) {
            reqData = reqData.concat(req.get(i));
        }
        reqData = reqData.concat(checksum);
        Log.e("reqData", reqData);
        return hexStringToByteArray(reqData);
    }

    /**
     * Looks only at the bytes of this one read, so the positions below assume the record starts at
     * byte 0 of the chunk.
     */
    private void processInput(int count, byte[] data) {
        mPacket.write(data, 0, count);
        String hdat = getHex(data, count);

        Log.d(" process", "Hex data<<< " + hdat);

        // hdat ends with a space, which split drops, so x.length equals count for a positive
        // count.
        String[] x = hdat.split(" ");
        if (x.length > 3) {
            // A record needs byte 2 equal to 33 and at least 26 bytes. x[14..15] give tM and
            // x[22..23] give value, both big-endian; for example, 00 and 78 give 120. x[16] plus
            // 2000 gives y, then x[17] to x[21] fill D, M, h, m and s.
            if (x[2].equals("33") && x.length > 25) {
                String fullmt = x[14].concat(x[15]);

                String val = x[22].concat(x[23]);
                int y = Integer.parseInt(x[16], 16) + 2000;
                int D = Integer.parseInt(x[17], 16);
                int M = Integer.parseInt(x[18], 16);
                int h = Integer.parseInt(x[19], 16);
                int m = Integer.parseInt(x[20], 16);
                int s = Integer.parseInt(x[21], 16);
                int tM = Integer.parseInt(fullmt, 16);
                int value = Integer.parseInt(val, 16);
                Log.d(" process", "Hex data for process<<< value is " + value);
                String UNIT, Device;
                // Any unit byte other than 00 is labelled mmol/L.
                if (x[24].equals("00"))
                    UNIT = "mg/dl";
                else
                    UNIT = "mmol/L";
                Device = x[25];

                Intent i = new Intent(this, ShowGlucoseActivity.class);

                // output is appended to and not reset, so the Reading extra carries every record
                // decoded since this activity was created.
                output = output + "index:" + tM + " Value: " + value + " " + UNIT + "  "
                        + M + "/" + D + "/"
                        + y + "  " + h + ":" + m
                        + ":" + s + "   device type: "
                        + Device + "\n";

                Log.d(" process", "output<<< " + output);

                // only the record with index 0 is saved and shown
                if (tM == 0) {
                    glucose_valuew("" + value);
                    i.putExtra("text", "" + value);
                    i.putExtra("glucoseid", glucoseId);
                    i.putExtra("Reading", output);
                    startActivity(i);
                }

            } else if (x[2].equals("35")) {

            }
        }

        if (x[0].equals("80")) {
            Log.d(" process", "inside<<<  x[0]");
        }
    }

    String output = "";


    /**
     * Saves the glucose reading to the local database
     */

    private void glucose_valuew(String value) {
        // When the stored flow is 1, the session date is overwritten with the patient time-zone
        // time before it is read back below. Otherwise the value stored earlier is used, or "0" if
        // none exists.
        SharedPreferences userflow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0);
        if (userflow.getInt("flow", 0) == 1) {
            SharedPreferences setdate = getSharedPreferences("sectiondate", 0);
            SharedPreferences.Editor editor = setdate.edit();
            editor.putString("sectiondate", Util.get_patient_time_zone_time(GlucoseBayer.this));
            editor.commit();

        }

        Glucose_db glucose_db = new Glucose_db(GlucoseBayer.this);
        String user_id = Constants.getdroidPatientid();
        ClassMeasurement bloodglucose = new ClassMeasurement();
        // Uses the device clock, a 12-hour pattern with an AM/PM marker, and the US locale, so the
        // marker is not localized.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        String currentDateandTime =sdf.format(new Date());
        bloodglucose.setLast_Update_Date(currentDateandTime);
        bloodglucose.setStatus(0);
        // parseInt throws on anything but a decimal integer; processInput passes the decoded value
        // as a decimal string.
        bloodglucose.setGlucose_Value((Integer.parseInt(value.toString())));
        bloodglucose.setInputmode(0);
        SharedPreferences sp = getSharedPreferences("sectiondate", 0);
        String sectiondate = sp.getString("sectiondate", "0");
        SharedPreferences timeslot = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0);
        String timeslot_text = timeslot.getString("timeslot", "AM");
        bloodglucose.setSectionDate(sectiondate);
        bloodglucose.setTimeslot(timeslot_text);
        // Status 0, input mode 0 and prompt flag "3" are the same for every reading saved from
        // this screen.
        bloodglucose.setPrompt_flag(3 + "");
        Log.e(TAG, "Saving Glucose value to db from bluetooth device");
        glucoseId = glucose_db.InsertGlucoseMeasurement(bloodglucose);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns true on the first running service whose class name exactly matches the string, and
     * false when the list is empty or nothing matches.
     */
    private boolean isMyAdviceServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("com.zaldatix.telehealth.service.AdviceService".equals(service.service
                    .getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        String TAG = "connected Thread";

        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread...." + socket);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            Log.d(TAG, "print socket " + socket.getRemoteDevice());

            // Get the BluetoothSocket input and output streams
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
         * One 1024-byte buffer is reused for every read. Only the first bytes entries are
         * processed, so leftover bytes from earlier reads are ignored.
         */
        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");

            int bytes = 0;
            byte[] buffer = new byte[1024];
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // if no data is available yet, wait half a second once before reading
                    int tryCount = 0;
                    while (mmInStream.available() <= 0 && tryCount >= 0) {
                        try {
                            Log.i(TAG, "inside repeat");
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        tryCount--;
                    }

                    // read blocks until data arrives and returns at most 1024 bytes; -1 means the
                    // remote side closed the stream.
                    bytes = mmInStream.read(buffer);
                    if (bytes < 0) {
                        Log.e(TAG, "disconnected a and d");
                        break;
                    }
                    Log.i(TAG, "Received  data from stream");

                    Log.i(TAG, "Received " + bytes + " bytes" + buffer.toString());
                    // now fill the package and process
                    processInput(bytes, buffer);
                    // Every chunk, whatever its content, is answered with the four ASCII bytes of
                    // "PWA4".
                    write("PWA4".getBytes());

                } catch (IOException e) {
                    Log.e(TAG, "disconnected a and d");

                    break;

                }
            }
            // Reached after end of stream or an IOException; closing the socket ends the
            // connection from this side.
            cancel();
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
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
     * Receives incoming connections.
     */

    @SuppressLint("NewApi")
    private class AcceptThread extends Thread {

        /**
         * Runs on the thread that creates it, here the UI thread, so the sockets are created
         * there. mBluetoothAdapter must already be set, which onResume does before construction.
         */
        public AcceptThread() {
            Log.d("reached", ".........AcceptThread().......");

            BluetoothServerSocket tmp = null;
            // mPort leaves -1 in this block, so the service-record socket is created here only on
            // the first construction per activity instance.
            if (mPort == -1) {
                // Create the listening socket
                try {
                    tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("catsh", "catsh" + mPort);
                }
                mmServerSocket = tmp;
                mPort = getPortNr();
                mPort = 4;
            }
            Log.d("AcceptThread", "In AcceptThread mPort is...... " + mPort);
            // listenUsingInsecureRfcommOn is looked up by reflection to listen on the channel in
            // mPort. If the call throws one of the caught exceptions, tmp keeps what it held
            // before, which on the first construction is the service-record socket.
            try {
                tmp = (BluetoothServerSocket) mBluetoothAdapter.getClass()
                        .getMethod("listenUsingInsecureRfcommOn", int.class)
                        .invoke(mBluetoothAdapter, mPort);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Falls back to a socket with the service record only when neither step above produced
            // one.
            if (tmp == null) {
                try {
                    tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mmServerSocket = tmp;
        }

        public void run() {

            BluetoothSocket socket = null;
            // A null socket means construction failed, so the thread ends without listening.
            if (mmServerSocket == null) {
                Log.d("AcceptThread", "not listening");
                return;
            }
            // Listen to the server socket if we're not connected
            while (true) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    Log.d("AcceptThread", "listening..............");
                    socket = mmServerSocket.accept();
                    if (socket != null) {
                        break;
                    }
                } catch (IOException e) {
                    Log.d("AcceptThread", "not listening");
                    return;
                }
            }


            Log.d("reached", ".........connected().......");
            // Starts the reader thread, then closes the server socket, so each listener serves a
            // single connection. Listening again needs onResume or request code 1.
            connected(socket);

            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Close errors are ignored. Closing unblocks a pending accept in run.
         */
        public void cancel() {
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public class BackgroundThread extends Thread {
        /**
         * Volatile because run reads it on each pass; only run clears it, when the countdown
         * reaches 0.
         */
        volatile boolean running = false;
        int cnt;

        void setRunning(boolean running) {
            this.running = running;
            this.cnt = 6;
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
            // Sent once after the countdown ends; handler then joins this thread and animates the
            // welcome text.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Shows msg at full opacity at once, cancelling any fade still running. After 3000 ms the UI
     * thread starts a fade and sets the view to GONE. The timer's 3000 ms repeat never fires a
     * second time, because the task cancels the timer.
     */
    public void errorShow(String msg)
    {
        txt_errorMsg.setVisibility(View.VISIBLE);
        txt_errorMsg.animate().cancel();
        txt_errorMsg.setAlpha(1.0f);
        txt_errorMsg.setText(msg);
        final Timer timer = new Timer();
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


}
