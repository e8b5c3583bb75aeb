/*
 * Runs one blood pressure reading from a Bluetooth LE meter and saves it. The screen scans,
 * connects to the first device it has not already rejected, and looks for the blood pressure
 * service. A device without that service is set aside and the scan resumes. With the service
 * found, a command written to one characteristic and a read of another repeat until a reading
 * record arrives. Values in range are stored in the pressure database and shown on the next
 * screen. The `deviceL`, `mBluetoothGatt` and `finished` fields carry this state between the scan,
 * GATT and UI-thread callbacks.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.GattByteBuffer;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class P724BpSmart extends Titlewindow{
	/**
	 * Shared low 64 bits of the three UUIDs below, so the service and its two characteristics
	 * differ only in their high halves.
	 */
	public static final long leastSigBits = -9223371485494954757L;
	public static final UUID BLOOD_PRESSURE = new UUID(26456998547456L, leastSigBits);
	public static final UUID CHAR_send_commands = new UUID(46523085754368L, leastSigBits);
	public static final UUID Char_read_response = new UUID(46527380721664L, leastSigBits);
	Pressure_db dbcreatepressure = new Pressure_db(this);
	public static final String ACTION_DATA_AVAILABLE ="com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	static final String HEXES = "0123456789ABCDEF";

	private String pageName="Blood Pressure Sensor Page";
	
	public String sys;
	public String dia;
	public String pul;
	private TextView txt_errorMsg;

	Button btnmanual;
	private String TAG ="P724BpSmart";
	boolean statues;
	BluetoothManager manager;

	BluetoothAdapter mBluetoothAdapter;
	BluetoothDevice deviceL = null;
	/**
	 * Devices found lacking the blood pressure service; the scan callback skips them so the same
	 * device is not connected to again.
	 */
	final Set<BluetoothDevice> notMeters = new HashSet<BluetoothDevice>();
	BluetoothGatt mBluetoothGatt;

	BluetoothGattCharacteristic read,writeCharacteristic ;
	/**
	 * `finished` becomes true once a reading record is parsed; the read and write callbacks then
	 * stop polling and close the connection.
	 */
	boolean deviceOn = false ;
	boolean finished = false;
	boolean started = false;
	/**
	 * Holds the last parsed reading as "systolic,diastolic,pulse", for example "120,80,72", which
	 * `save` splits again.
	 */
	String print ;

	BluetoothGattCharacteristic sendCharacteristic = null;
	/**
	 * Reused for every read; `broadcastUpdate1` clears it first so hex text from an earlier read
	 * does not leak into the split fields.
	 */
	StringBuffer sb = new StringBuffer("");
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			P724BpSmart.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.e(TAG, "Foundddd device-" + device.toString());
					// Only the first acceptable device is taken; later scan results are ignored
					// while `deviceL` is set, because `connect` runs at most once per search.
					if (deviceL != null || notMeters.contains(device)) {
						return;
					}
					deviceL = device;
					connect();
				}
			});
		}
	};

	/**
	 * Drives the exchange: connect, discover services, then alternate writes and reads until a
	 * reading record sets `finished`.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "zzzzzzz Connected to GATT server.");
				Log.i(TAG, "zzzzzzz Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());
				Log.i(TAG, "bond state finished");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "mBluetoothGatt - Disconnected from GATT server.");
				gatt.close();
				// A disconnect from a GATT already replaced or dropped by `onPause` or the
				// not-a-meter path must not tear down the current session.
				if (gatt != mBluetoothGatt) {
					return;
				}
				mBluetoothGatt = null;
				// restart this screen to scan again
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent inte = getIntent();
						startActivity(inte);
						finish();
					}
				});

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {


			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					// `getService` returns null when the service is absent, so `update(null)`
					// throws and the catch below treats the device as not the meter.
					BluetoothGattService s = mBluetoothGatt
							.getService(BLOOD_PRESSURE);
					update(s);
				} catch (NullPointerException e) {
					Log.i("Error4", "Error4");
					Log.e(TAG, "service error no uiiiid");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							errorShow(getSharedPreferences("ERROR_MSG", 0).getString("bluetooth_error", "-1"));
							// A device without the blood pressure service is not the meter: it is let go,
							// passed over from now on, and the search goes on.
							if (gatt == mBluetoothGatt) {
								notMeters.add(deviceL);
								deviceL = null;
								mBluetoothGatt = null;
								gatt.close();
								search();
							}
						}
					});
				}
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.e(TAG, "zzzzzzzz characteristic change");
			broadcastUpdate(characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "zzzzzzzzcharacteristic write finished");

			// Each write completes by reading the response characteristic; after the final command
			// the connection is closed instead.
			if (!finished)
				read();
			else
				mBluetoothGatt.close();

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "zzzzzzzz characteristic read");
			broadcastUpdate1(characteristic);
			// Until a reading arrives, waits 300 ms and writes a polling command, whose write
			// callback reads again, forming a loop.
			if (!finished) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Log.i("Error1", "Error1");
					e.printStackTrace();
				}

				byte[] datark = hexStringToByteArray("FA21E5FA");
				writeCharacteristic.setValue(datark);
				mBluetoothGatt.writeCharacteristic(writeCharacteristic);
			} else {
				Log.e(TAG, "zzzzzzzz  on finish");
				// Final command sent once the reading is in; its write callback sees `finished`
				// and closes the GATT.
				byte[] data = hexStringToByteArray("FA2001E5FA");
				writeCharacteristic.setValue(data);
				mBluetoothGatt.writeCharacteristic(writeCharacteristic);
				Log.e(TAG, "zzzzzzzz  read finish");
			}
		}
	};

	TextView txtwelcom,txtReading;
	ImageView rocketImage;
	AnimationDrawable rocketAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_aand_dsmart);
		
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		
		txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);		
		manager = (BluetoothManager) getBaseContext().getSystemService(
				BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager.getAdapter();
		appClass.isSupportEnable = false;

		btnmanual = (Button) findViewById(R.id.manuval);
		txtwelcom =(TextView)findViewById(R.id.txtwelcome);
		txtReading =(TextView)findViewById(R.id.takereading);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		txtwelcom.setTypeface(font, Typeface.BOLD);
		txtReading.setTypeface(font, Typeface.NORMAL);
		
        this.rocketImage = (ImageView)this.findViewById(R.id.loading);
        rocketImage.setBackgroundResource(R.drawable.rocket);
        rocketAnimation =  (AnimationDrawable) rocketImage.getBackground();
        rocketAnimation.start();
   
        rocketImage.setVisibility(View. INVISIBLE);
		setwelcome();
		Animations();
		// Text from the "ERROR_MSG" preferences, or "-1" when none is stored, is shown when
		// Bluetooth is missing or off.
		SharedPreferences sp  = getSharedPreferences("ERROR_MSG", 0);
		String errorMsg = sp.getString("bluetooth_error", "-1");		
		if (mBluetoothAdapter == null) {			
			errorShow(errorMsg);
			Toast.makeText(getBaseContext(), "no adapter found",	Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// With no adapter or Bluetooth turned off, the screen shows the error and closes instead
		// of scanning.
		if (!mBluetoothAdapter.isEnabled()) {
			errorShow(errorMsg);
			Toast.makeText(getBaseContext(), "no adapter found", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		addListenerOnButton();
		

	}
	
	
	@Override
	protected void onPostResume() {
		
		super.onPostResume();
		final Runnable r = new Runnable() {
		    public void run() {		    			  
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		    		}
		    	});
		    }
		};
		  
		// After 500 ms, asks for a focus event on the welcome text so accessibility services
		// announce it. Shutting the executor down right away still lets that delayed task run,
		// because scheduled tasks continue after `shutdown` by default.
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
		worker.schedule(r, 500, TimeUnit.MILLISECONDS);
		worker.shutdown();
		}
	private void setwelcome()
	{
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.i("Error2", "Error2");
		}
    	
    }
	ObjectAnimator objectAnimator;
	ObjectAnimator AnimPlz;
	private void Animations()
	{
		 txtwelcom.setText(getString(R.string.enterpressurebluetooth));
		 // Slides the welcome text 50 pixels up over 1000 ms; the loading animation, already
		 // started in `onCreate`, becomes visible only when this slide ends.
		 AnimPlz = ObjectAnimator.ofFloat(txtwelcom,"translationY",0, -50).setDuration(1000);
		 AnimPlz.start();
		
		 AnimPlz.addListener(new AnimatorListenerAdapter() {
		        @Override
		        public void onAnimationEnd(Animator animation) {
		            Log.e("", "AnimPlz");
		            rocketImage.setVisibility(View. VISIBLE);
		            
		        }

		    });
		
		
	}
	private void addListenerOnButton() {
		btnmanual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appClass.appTracking(pageName,"Click on Manual entry button");
				Intent intent = new Intent(getApplicationContext(),
						PressureEntry.class);
				startActivity(intent);
				// Finishing here keeps this screen, and its scan, from running behind the manual
				// entry screen.
				finish();
			}
		});
	}

	@Override
	protected void onPause() { 
		Log.e(TAG, "+ ON onPause P724BpSmart +");		
		super.onPause();
		// Scanning and any connection end on pause; `deviceL` is kept, so `onResume` reconnects to
		// the same device without scanning.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);

		if (mBluetoothGatt == null) {
			return;
		}
		try {
			mBluetoothGatt.close();
		} catch (RuntimeException e) {
			Log.i("Error3", "Error3");
			Log.e("Exception", e + "");
		}
		mBluetoothGatt = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "-- ON STOP A and D --");
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "+ ON RESUME P724BpSmart +");
		manager = (BluetoothManager) getBaseContext().getSystemService(
				BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager.getAdapter();
		// Stops any scan left running before deciding whether to search again or go straight to
		// the remembered device.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (deviceL == null) {
			search();
			Log.i("onResume", "search()..........");
		} else {
			Log.i("onResume", "connect().........");
			connect();
		}
		super.onResume();
	}

	public void search() {
		if (mBluetoothAdapter.startLeScan(mLeScanCallback))
			Log.e(TAG, "scan status- true");
		else
			Log.e(TAG, "scan status- false");

	}

	/**
	 * Scanning stops before connecting so no further results arrive while this device is tried.
	 */
	private void connect() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mBluetoothGatt = deviceL.connectGatt(getBaseContext(), false,
				mGattCallback);
		Log.i(TAG, "zzzzzzz- connectttttttttt");

	}

	public void read() {
		mBluetoothGatt.readCharacteristic(read);
	}

	/**
	 * Finds the command characteristic, writes the start command to it, and keeps the response
	 * characteristic in `read` for later reads. Both the send field and `writeCharacteristic`
	 * point at the command characteristic; the read and write callbacks use the latter.
	 */
	public void update(BluetoothGattService service) {

		List<BluetoothGattCharacteristic> list = service.getCharacteristics();
		for (int i = 0; i < list.size(); i++) {
			Log.e(TAG, "charactaristic " + list.get(i).toString());
			if (list.get(i).getUuid().equals(CHAR_send_commands)) {
				Log.e(TAG,
						"char  fouuuuuuund"
								+ list.get(i).getUuid().toString());
				sendCharacteristic = (BluetoothGattCharacteristic) list.get(i);
				writeCharacteristic = (BluetoothGattCharacteristic) list.get(i);
				byte[] data = hexStringToByteArray("FA2000E6FA");
				sendCharacteristic.setValue(data);
				mBluetoothGatt.writeCharacteristic(sendCharacteristic);
			} else if (list.get(i).getUuid().equals(Char_read_response)) {
				Log.e(TAG, "charactaristic  2 " + list.get(i).toString());
				read = (BluetoothGattCharacteristic) list.get(i);
			}
		}
	}

	/**
	 * Turns pairs of hex digits into bytes, so the string needs an even length; "FA" gives 15 * 16
	 * + 10 = 250, stored as the byte -6, and "FA2000E6FA" gives 5 bytes.
	 */
	public byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Handles each response read. The first byte is a flag: 0 or a time stamp flag leaves
	 * `finished` false, so polling goes on. Any other flag is a reading record, which ends polling
	 * and is parsed from its hex text.
	 */
	private void broadcastUpdate1(
			final BluetoothGattCharacteristic characteristic) {
		sb.setLength(0);

		final byte[] data1 = characteristic.getValue();
		if (data1 == null) {
			return;
		}

		Log.d("data", data1.toString() + "  " + data1.length + "   "
				+ getHex(data1, data1.length));
		// At most the first 13 bytes are kept, as text such as "FA 20 ... " with a space after
		// each byte.
		sb.append(getHex(data1, 13));
		
		String results= sb.toString() ;

		Log.e(TAG, "data2 >>>>>>>>>" + results);

		if (data1 != null && data1.length > 0) {
			Log.d(TAG, "data" + data1.toString() + "  " + data1.length);
			GattByteBuffer bbuf = GattByteBuffer.wrap(data1);
			byte flag = bbuf.p724getInt8();

			if (flag == 0) // error flag, nothing to read
			{
			} else if (Time_Stamp_Flag(flag)) {
				// time stamp record, ignored
			} else {
				finished = true;				
				// The text starts with a hex digit, so token 0 is byte 0. Bytes 5 and 6 form
				// systolic, 7 and 8 diastolic, 9 and 10 pulse, each high byte first; the record
				// needs at least 11 bytes. For example, "00" and "78" give "0078", which parses to
				// 120.
				String[] splitStr = results.split("\\s+");

				String sys = splitStr[5].concat(splitStr[6]);
				String dia = splitStr[7].concat(splitStr[8]);
				String pulse = splitStr[9].concat(splitStr[10]);
				
				 Log.e(TAG, "results" + sys + "  " + dia + "  " + pulse);
				
				final int sysValue= Integer.parseInt(sys, 16);
				final  int diaValue=Integer.parseInt(dia, 16);
				final int pul=Integer.parseInt(pulse, 16);
				
				print = "systolic " + sysValue + " diastolic  " + diaValue + " pulse  " + pul;
				 Log.d(TAG, "your blood pressure is" + print);				 
				 print = sysValue +","+ diaValue +","+ pul;
				 
				// Saving starts an activity and touches the UI, so it runs on the main thread
				// rather than the GATT callback thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "your blood pressure is" + print);
						// Only readings with all three values from 1 to 998 are saved; otherwise
						// nothing happens, and `finished` has already stopped the polling.
						if (sysValue > 0  && diaValue > 0 &&   pul > 0 && sysValue < 999 && diaValue < 999 && pul < 999)
						{ 
						 save(print);
						}
					}
				});

			}
		}
	}

	/**
	 * Notifications are only logged; the reading itself comes through `broadcastUpdate1`.
	 */
	private void broadcastUpdate(
			final BluetoothGattCharacteristic characteristic) {
		final byte[] data = characteristic.getValue();
		if (data == null) {
			return;
		}

		Log.d(TAG, "data" + data.toString() + "  " + data.length + "        "
				+ getHex(data, data.length));

		if (data != null && data.length > 0) {
			StringBuilder response = new StringBuilder(" ");
			Log.d(TAG, "data" + data.toString() + "  " + data.length
					+ "        " + getHex(data, data.length));

			GattByteBuffer bbuf = GattByteBuffer.wrap(data);
			byte p = bbuf.p724getInt8();
			boolean result = Time_Stamp_Flag(p);
			Log.e(TAG, "results " + result + "  " + p);
			Log.d("sa", print);
		}
	}

	/**
	 * Formats up to `len` bytes as upper-case hex pairs, each followed by a space. A len of 0 or
	 * less never reaches zero on the countdown, so the whole array is used; a len larger than the
	 * array also gives the whole array.
	 */
	public static String getHex(byte[] raw, int len) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(3 * raw.length);
		int count = len;
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F))).append(" ");
			if (--count == 0)
				break;
		}
		return hex.toString();
	}
    /**
     * Row id returned by the pressure insert, passed on so the next screen can refer to the stored
     * reading.
     */
    int lastinsert_id=0;    
	/**
	 * Stores the reading for the patient and time slot kept in preferences, then opens the result
	 * screen and closes this one. When the user flow flag is 1, the section date is first set to
	 * the patient's local time, so the read-back below picks up the new value.
	 */
	private void save(String print) {
		int flow_var =0;
		SharedPreferences spFlow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, MODE_PRIVATE);
		flow_var = spFlow.getInt("flow", 0);
		
		if(flow_var==1){
			SharedPreferences var = getSharedPreferences("sectiondate", MODE_PRIVATE);
			SharedPreferences.Editor edit = var.edit(); 
			edit.putString("sectiondate", Util.get_patient_time_zone_time(this));				
			edit.commit();
		}
		
		String patientId;
		SharedPreferences sp_patient = getSharedPreferences(
				CommonUtilities.USER_SP, MODE_PRIVATE);
		// Stored defaults apply when nothing is saved: patient "-1", time slot "AM", and section
		// date "0" further down.
		patientId = sp_patient.getString("patient_id", "-1");
		SharedPreferences sp = getSharedPreferences(
				CommonUtilities.USER_TIMESLOT_SP, MODE_PRIVATE);
		String ts = sp.getString("timeslot", "AM");

		String[] variable = print.split(",");

		ClasssPressure pressure = new ClasssPressure();
		pressure.setPatient_Id(patientId);
		pressure.setSystolic(Integer.parseInt(variable[0]));
		pressure.setDiastolic(Integer.parseInt(variable[1]));
		pressure.setPulse(Integer.parseInt(variable[2]));
		pressure.setInputmode(0);
		pressure.setTimeslot(ts);		
		
		SharedPreferences var = getSharedPreferences("sectiondate", MODE_PRIVATE);
		pressure.setSectionDate(var.getString("sectiondate", "0"));
		pressure.setPrompt_flag("4");
		// Input mode 0 and prompt flag "4" are stored with every reading saved from this screen.
		lastinsert_id = dbcreatepressure.InsertPressure(pressure);

		Intent intent = new Intent(this,
				ShowPressureActivity.class);

		sys = "" + variable[0];
		dia = "" + variable[1];
		pul = "" + variable[2];
		intent.putExtra("sys", sys);
		intent.putExtra("dia", dia);
		intent.putExtra("pulse", pul);
		intent.putExtra("pressureid", lastinsert_id);
		startActivity(intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Shows the message at full opacity and cancels any fade still running from an earlier call.
	 * After 3 seconds it fades and hides the text, and the timer cancels itself, so the task runs
	 * once.
	 */
	public void errorShow(String value)
	{
		 txt_errorMsg.setVisibility(View.VISIBLE); 
		 txt_errorMsg.animate().cancel();
		 txt_errorMsg.setAlpha(1.0f);
			txt_errorMsg.setText(value);			
			
			final Timer   timer= new Timer();
			TimerTask timerTask = new TimerTask() {				
				@Override
				public void run() {					
					P724BpSmart.this.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							txt_errorMsg.animate().alpha(0);
							txt_errorMsg.setVisibility(View.GONE);
							timer.cancel();
						}
					});
				}
			};	
			timer.schedule(timerTask, 3000, 3000);	
	}
	/**
	 * True when the top bit of the flag byte is set; for example 0x81 gives true and 0x01 gives
	 * false.
	 */
	private boolean Time_Stamp_Flag(byte p) {
		return (p & 0x80) != 0;
	}
}
