/*
 * Reads a weight or blood pressure value sent over Bluetooth by a measuring device and saves it to
 * the local database. The deviceType extra (0 weight, 1 blood pressure) sets the page text and how
 * the payload is decoded. The BluetoothService made in setupTrace posts its state changes and
 * received bytes to mHandler, which passes the bytes to processInput. processInput gathers bytes
 * in mPacket until a whole packet is in, checks the measurement time against the send time,
 * decodes and saves the value, and answers the device with short command strings. Once a current
 * reading is saved, the service's next state-1 report makes mHandler open the result screen for
 * the new row; separately, text-to-speech start-up runs a short countdown thread whose end starts
 * the welcome animation.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.bean.ClassWeight;
import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.dal.Weight_db;
import com.zaldatix.telehealth.service.BluetoothService;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import com.zaldatix.telehealth.util.FontsOverride;
import android.util.Log;
import com.zaldatix.telehealth.util.PINReceiver;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AandDReader extends Titlewindow implements TextToSpeech.OnInitListener {

	/**
	 * Turns on the debug logging calls guarded by if(D) across the class.
	 */
	private static final boolean D = true;
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Values of msg.what that the service posts and mHandler handles.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String SAVED_SERVER = "saved_server";
	public static final String TOAST = "toast";
	private String TAG = "AandDReaderActivity"; 
	private static final int REQUEST_ENABLE_BT = 1;
	private final BroadcastReceiver mybroadcast = new PINReceiver();
	private TextToSpeech tts;
	private GlobalClass appClass;
	private String pageName = "";
	public Date SavedDate = new Date();
	/**
	 * deviceType is the device this page expects, from the extras; deviceTypeIn is what
	 * processInput decoded from the packet. Both must match before a reading is saved or the
	 * result screen opens.
	 */
	private int deviceType  = -1;
	private int deviceTypeIn = -1;
	public String sys, pulse, dia;
	public int back = 0;
	
	//MDA variable
	boolean flag = false;
	/**
	 * Set for a packet whose reading was taken less than three minutes before it was sent, so it
	 * gets saved. The flag field above stays set after that and lets the state-1 message open the
	 * result screen.
	 */
	boolean flag_previous_data = false;
	/**
	 * Decoded reading: "sys,dia,pulse" for blood pressure, or the payload text after its first
	 * four characters for weight.
	 */
	private String dataResult = "";             //From Device 
	public String resultValue;
	public String result_message;
	
	TextView txtwelcom,txtReading;
	ImageView rocketImage;
	AnimationDrawable rocketAnimation;
	
	private String mConnectedDeviceName = null;
	private int mPortNumber = 0;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mBluetoothService = null;

	/**
	 * Gathers bytes from successive MESSAGE_READ chunks until the header length says the packet is
	 * whole. It is reset after each complete or rejected packet.
	 */
	ByteArrayOutputStream mPacket = new ByteArrayOutputStream(128);
	public static final String PREFS_NAME = "DroidPrefBPSierra";
	public static final String PREFS_NAME_SCHEDULE = "DroidPrefSc";
	private static final String PREFS_NAME_TIME = "TimePrefSc";
	/**
	 * Cleared when a packet is rejected so that later chunks are dropped; set again when the
	 * service reports state 3.
	 */
	boolean mPDU_valid = true;
	Weight_db dbcreateweight = new Weight_db(this);
	Pressure_db dbcreatepressure = new Pressure_db(this);
	/**
	 * Row id from the last database insert, passed to the result screen.
	 */
	int lastinsert_id = 0;
	
	private TextView txt_errorMsg ;
	
	/**
	 * Called once text-to-speech start-up finishes. Whatever the status, it starts the
	 * BackgroundThread countdown, so the welcome animation in setwelcome never runs before this
	 * callback.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.US);
			Log.i(TAG, "TTS Initilization Success");
			tts.setSpeechRate((float) 0);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "TTS Language is not supported");
			}

		} else {
			Log.e(TAG, "TTS Initilization Failed");
		}
		backgroundThread = new BackgroundThread();
		backgroundThread.setRunning(true);
		backgroundThread.start();
		
	}
	
	
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        appClass = (GlobalClass)getApplicationContext();

	        appClass.isEllipsisEnable = true;
			appClass.isSupportEnable = false;
	        
	        // Extras from the launching intent are kept in the application object, so a launch
	        // without extras reuses the last bundle. Bundle.getInt returns 0 when the key is
	        // absent, which selects the weight page.
	        Bundle extras = getIntent().getExtras();
			if (extras != null)
				appClass.setBundle(extras);
			else
				extras = appClass.getBundle();
			deviceType = extras.getInt("deviceType");
				
			tts = new TextToSpeech(this, this);
			if(deviceType == 0) pageName = "Weight Sensor Page";
			else if(deviceType == 1) pageName = "Blood Pressure Sensor Page";
			if(D) Log.e(TAG, "+++ ON CREATE +++");
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			// Port saved in the preferences, or -1 when none is stored; handed to the service in
			// setupTrace.
			mPortNumber = settings.getInt("PortNumber", -1);
			Log.d(TAG, "mPortNumber in OnCreate is " + mPortNumber);
			
			setContentView(R.layout.activity_aand_dreader);
			getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
			
			txt_errorMsg=(TextView)findViewById(R.id.txt_errorMsg); 

			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			
			Button manuval = (Button) findViewById(R.id.manuval);
			
			txtwelcom = (TextView) findViewById(R.id.txtwelcome);
			txtReading = (TextView) findViewById(R.id.takereading);
			rocketImage = (ImageView) findViewById(R.id.loading);
			Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/FrutigerLTStd-Roman.otf");
			txtwelcom.setTypeface(tf,Typeface.BOLD);
			txtReading.setTypeface(tf, Typeface.NORMAL);
			rocketImage.setBackgroundResource(R.drawable.rocket);
			// The frame animation runs from here, but the view stays hidden until the welcome text
			// slide in setwelcome ends.
			rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
			rocketAnimation.start();
			rocketImage.setVisibility(View.INVISIBLE);

			
			// On the weight page this blocks the UI thread for 1.5 seconds before the page text is
			// set.
			setwelcomesound();
			Constants.setPIN("39121440");
			
			
			if(deviceType == 0)
				txtwelcom.setText(getString(R.string.enterweightbluetooth));
			else if(deviceType == 1)
				txtwelcom.setText(getString(R.string.enterpressurebluetooth));				
			
			View contentView = findViewById(android.R.id.content);
			ViewGroup viewGroup = (ViewGroup) contentView.getRootView();
			FontsOverride.overrideFonts(getApplicationContext(), viewGroup);
			
			// Manual entry swaps this page for the typed-entry screen of the same device type. For
			// any other deviceType the click only logs.
			manuval.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i(TAG, "APP in a and d page" + deviceType);
					appClass.appTracking(pageName, "Click on Manual entry button");
					if(deviceType == 0 ) {
						Intent intent = new Intent(getApplicationContext(), WeightEntry.class);
						startActivity(intent);
						finish();
					} else if(deviceType == 1 ) {
						Intent intent = new Intent(getApplicationContext(), PressureEntry.class);
						startActivity(intent);
						finish();
					} 
				}
			});

			// With no Bluetooth adapter the page shows the stored error text, or "-1" when none is
			// stored, and finishes.
			if (mBluetoothAdapter == null) {
				String errormsg =getSharedPreferences("ERROR_MSG", 0).getString("bluetooth_error","-1");
				errorShow(errormsg);
				Log.i(TAG, "Bluetooth is not available");
				finish();
			}
	}
	
	@Override
    protected void onPostResume() {
		super.onPostResume();
		// Fires a focus accessibility event on the welcome text half a second after resume so that
		// screen readers announce it once the view is shown.
		Runnable leftUpdater = new Runnable(){
		    @Override
		    public void run() {
		    	txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
		    };

		    txtwelcom.postDelayed(leftUpdater, 500);
    }

	@Override
	public void onStart() {
		super.onStart();
		if(D) Log.e(TAG, "++ ON START A and D ++");
		String errormsg =getSharedPreferences("ERROR_MSG", 0).getString("bluetooth_error","-1");
		// When Bluetooth is off, the answer to the enable request comes back in onActivityResult,
		// which either creates the service or closes the page.
		if (!mBluetoothAdapter.isEnabled()) {
			errorShow(errormsg);
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			if (mBluetoothService == null) setupTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if(D) Log.e(TAG, "+ ON RESUME A and D +");
		// State 0 makes the existing service start again; with no service yet, one is created.
		if(mBluetoothService!=null){
			if (mBluetoothService.getState() == 0) {
				mBluetoothService.start();
			}
		}
		else{
			setupTrace();
		}
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Method m;
		// setDiscoverableTimeout is not part of the public BluetoothAdapter API, so it is found
		// and called through reflection with 300 seconds. Any reflection failure is only printed,
		// and resume goes on.
		try {
			m = mBluetoothAdapter.getClass().getMethod("setDiscoverableTimeout",
				    new Class[] { int.class });
			m.invoke(mBluetoothAdapter, 300);
			// optional just to log and test discoverable time
			m = mBluetoothAdapter.getClass().getMethod("getDiscoverableTimeout");
			Log.d("discovrable time","you r dicoverable for "+(Integer) m.invoke(mBluetoothAdapter));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		// Pairing requests are handled by PINReceiver only while the page is resumed; onPause
		// unregisters it, so each register has a matching unregister.
		IntentFilter mIntentFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
		registerReceiver(mybroadcast, mIntentFilter);
	}

	@Override
	protected void onPause() {
		// Unregister broadcast listeners
		unregisterReceiver(mybroadcast);
		super.onPause();
	}

	/**
	 * The service gets mHandler, so all its callbacks run in handleMessage on the UI thread.
	 */
	private void setupTrace() {
		mBluetoothService = new BluetoothService(this, mHandler, mPortNumber);
	}

	/**
	 * Stops the service and shuts down text-to-speech. onStart and onResume create or restart the
	 * service when the page comes back, but tts is only created in onCreate.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(D) Log.e(TAG, "-- ON STOP A and D --");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("portNumber", 1);
		editor.commit();
		try {
			if (mBluetoothService != null) {
				mBluetoothService.stop();
				Log.e(TAG, "mBluetoothService.stoped ");
			}
		} catch (Exception e) {
			Log.e(TAG, "mBluetoothService.stop() failed ");
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		String state = getSharedPreferences(CommonUtilities.CLUSTER_SP, 0).getString("clustorNo", "-1");
	

	}
	/**
	 * Scans every running service and returns true when one has the given class name.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The body is empty and does not call super, so the Back key does nothing on this page.
	 */
	@Override
	public void onBackPressed()
	{
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth service
		try {
			// The service may already be stopped by onStop or a redirect; any exception is only
			// logged.
			if (mBluetoothService != null) mBluetoothService.stop();
		} catch (Exception e) {
			Log.e(TAG, "accept() failed on a and d");
		}
		if(D) Log.e(TAG, "--- ON DESTROY  a and d---");
	}

	/**
	 * Asks the user for 300 seconds of discoverability unless the adapter is already connectable
	 * and discoverable.
	 */
	private void ensureDiscoverable() {
		if (D) Log.d(TAG, "ensure discoverable");
		if (mBluetoothAdapter.getScanMode() !=
		    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	private void sendMessage(String send) {
		// only write when the service is connected
		if (mBluetoothService.getState() != 3) {
			return;
		}
		// Empty strings are dropped; others are sent as the bytes of String.getBytes() in the
		// platform default charset.
		if (send.length() > 0) {
			Log.d(TAG, " mBluetoothService.write(send) ");
			byte[] send2 = send.getBytes();
			mBluetoothService.write(send2);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the enable-Bluetooth request is handled. Refusal ends the page, because no service
		// can be made without the adapter on.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				setupTrace();
			} else {
				Log.d(TAG, "BT not enabled in A and D page");
				Toast.makeText(this, getString(R.string.bt_not_enabled_leaving), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	  static final String HEXES = "0123456789ABCDEF";

	  /**
	   * Formats up to cnt bytes as two uppercase hex digits and a space each. For example {0x0A,
	   * 0xFF} with cnt 2 gives "0A FF ". With cnt 0 or below, --cnt never reaches 0, so every byte
	   * is formatted.
	   */
	  public static String getHex( byte [] raw,int cnt )
	  {
	    if ( raw == null ) {
	      return null; 
	    }
	    final StringBuilder hex = new StringBuilder( 3 * raw.length );
	    for ( final byte b : raw ) {
	      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
	      if(--cnt==0)
	    	  break;
	    }
	    return hex.toString();
	  }

	/**
	 * Runs on the thread that built the activity, the main thread, so it can touch views and start
	 * activities.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:

				Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				// State 1 follows the end of a connection. If a current reading was saved (flag),
				// the result screen for the page type opens, but only when the decoded device type
				// matches the page.
				case 1:
					Log.d(TAG, "listening A and D");
					if(flag){
						if(deviceType == 0 && deviceTypeIn ==0){
							Intent intent = new Intent(AandDReader.this, ShowWightActivity.class);
							intent.putExtra("text", result_message);
							intent.putExtra("measureId", lastinsert_id); 
							intent.putExtra("type", 0); 
							Log.e(TAG, "redirecting from a and wt to show");    
							try {
								// The service is stopped before leaving so it does not keep
								// listening after this page finishes; stop failures are ignored.
								mBluetoothService.stop();
							} catch (Exception e) {
							}
							startActivity(intent);
							finish();
						}
						else if(deviceType == 1 && deviceTypeIn ==1){
							Intent intent = new Intent(AandDReader.this, ShowPressureActivity.class);
							intent.putExtra("sys", sys);
							intent.putExtra("dia", dia);
							intent.putExtra("pulse", pulse);
							intent.putExtra("pressureid", lastinsert_id);
							Log.e(TAG, "redirecting from a and bp to show");    
							try {
								mBluetoothService.stop();
							} catch (Exception e) {
							}
							startActivity(intent);
							finish();
						} else {
							Log.e(TAG, "Another A and D device connecting to tablet");
							Toast.makeText(AandDReader.this,R.string.retrywithpropermeasurment, Toast.LENGTH_LONG).show();	
						}
					}

					break;
				case 3:
					// Reaching state 3 re-enables packet handling after a rejected packet.
					mPDU_valid = true;
					break;
				}
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				String writeMessage = new String(writeBuf);
				break;
			case MESSAGE_READ:
				// arg1 holds the number of valid bytes in msg.obj; chunks are dropped while
				// mPDU_valid is false.
				if (mPDU_valid) {
					processInput(msg.arg1, (byte[]) msg.obj);
				}
				break;

			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;

			case MESSAGE_TOAST:

				break;
			}
		}
	};

	ObjectAnimator ObjectAnimator;
	
	/**
	 * Appends the chunk to mPacket, then checks the chunk's time fields and the packet's type and
	 * length. Once the packet is whole, it decodes the value after the 60-byte header, saves it if
	 * current, and replies "PWA3" (saved), "PWA1" (packet handled) or "PWA0" (rejected). An
	 * incomplete packet returns without a reply and waits for the next chunk.
	 */
	private void processInput(int len, byte[] buf) {
		mPacket.write(buf, 0, len);

		if (D) Log.d(TAG, "Hex data<<< " + getHex(buf, len));
		
		DecimalFormat formatter = new DecimalFormat("00");
		
		// The time fields are read from the current chunk, not from mPacket. Bytes 9 to 14 hold
		// the measurement year (two bytes), month, day, hour and minute, and bytes 16 to 21 hold
		// the send time in the same layout.
		if (buf != null && len >= 22 && buf.length >= 22) {
		byte my1 = (byte) buf[10];
		byte my2 = (byte) buf[9];
		byte my3 = (byte) buf[11];
		byte my4 = (byte) buf[12];
		byte my5 = (byte) buf[13];
		byte my6 = (byte) buf[14];
		
		byte ty1 = (byte) buf[17];
		byte ty2 = (byte) buf[16];
		byte ty3 = (byte) buf[18];
		byte ty4 = (byte) buf[19];
		byte ty5 = (byte) buf[20];
		byte ty6 = (byte) buf[21];
		
		// Each byte goes to hex without leading zeros, and the high and low year strings are
		// joined and parsed as hex. For example, byte 10 = 0x07 and byte 9 = 0xE1 give "7" + "e1"
		// = 0x7E1 = 2017.
		String year2 = Integer.toHexString(0xFF & my2);
		String year1 = Integer.toHexString(0xFF & my1);
		String month1 = Integer.toHexString(0xFF & my3);
		String month2 = Integer.toHexString(0xFF & my4);
		String date1 = Integer.toHexString(0xFF & my5);
		String date2 = Integer.toHexString(0xFF & my6);

		String ty_year2 = Integer.toHexString(0xFF & ty2);
		String ty_year1 = Integer.toHexString(0xFF & ty1);
		String ty_month1 = Integer.toHexString(0xFF & ty3);
		String ty_month2 = Integer.toHexString(0xFF & ty4);
		String ty_date1 = Integer.toHexString(0xFF & ty5);
		String ty_date2 = Integer.toHexString(0xFF & ty6);
		
		int y1 = Integer.parseInt(year1 + year2, 16);
		
		// Parsing a byte's own hex string gives back its unsigned value, 0 to 255.
		int m1 = Integer.parseInt(month1, 16);
		int m2 = Integer.parseInt(month2, 16);
		int d1 = Integer.parseInt(date1, 16);
		int d2 = Integer.parseInt(date2, 16);
		
		int y2 = Integer.parseInt(ty_year1 + ty_year2, 16);
		int y3 = Integer.parseInt(ty_month1, 16);
		int y4 = Integer.parseInt(ty_month2, 16);
		int y5 = Integer.parseInt(ty_date1, 16);
		int y6 = Integer.parseInt(ty_date2, 16);
		
		// Each of the four following bytes is formatted as two decimal digits, so bytes 6,15,10,30
		// give "06151030". These strings are logged; the times are compared in minutes below.
		String dateresult1 = formatter.format(m1) + formatter.format(m2) + formatter.format(d1) + formatter.format(d2);
		String dateresult2 = formatter.format(y3) + formatter.format(y4) + formatter.format(y5) + formatter.format(y6);
		
		Log.i(TAG, "tyear.." + y2);
		Log.i(TAG, "m year.." + y1 );	
		Log.i(TAG, "measur date.."+dateresult1);
		Log.i(TAG, "transmitted date."+dateresult2);
		// A zero measurement year leaves both flags untouched.
		if (y1 != 0) {
			long cdate;
			try {
				Calendar measured = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				measured.clear();
				// Calendar months are zero-based, hence m1 - 1. Fields are year, month, day, hour,
				// minute, all in UTC.
				measured.set(y1, m1 - 1, m2, d1, d2);
				Calendar transmitted = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				transmitted.clear();
				transmitted.set(y2, y3 - 1, y4, y5, y6);
				// Whole minutes from measurement to send. For example, measured 10:30 and sent
				// 10:32 on the same day give 2, which counts as current.
				cdate = (transmitted.getTimeInMillis() - measured.getTimeInMillis()) / 60000;
			} catch (NumberFormatException e) {
				cdate = Long.MAX_VALUE;
				Log.e(TAG, "Invalid date fields from A and D");
			}
		
			// Under three minutes the reading is treated as just taken and is saved. Older
			// readings are ones stored in the device memory and are only acknowledged.
			if(cdate<3) {
				
				flag_previous_data = true;
				Log.i(TAG, "Got last data from A and D ...");
				flag = true;
			} else {
				Log.i(TAG, "Reading previous data from A and D ...");
			}
			
			// Any measurement year before 2015 clears both flags, so such a reading is neither
			// saved nor shown.
			if(y1 < 2015) {
				Log.i(TAG, "measure date less than 2015...");
				flag = false;
				flag_previous_data = false;
			}
			
		}
		} else {
			Log.d(TAG, "Short data from A and D, len=" + len);
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(mPacket.toByteArray());
		int pktLen = 0;
		boolean pktComplete = false;
		int pktType;
		boolean validType = true;
		int lo = bais.read();
		int hi = bais.read();
		// The first two packet bytes are a little-endian type, and only type 2 is accepted.
		pktType = lo + (hi << 8);
		if (pktType != 2) {
			Log.e(TAG, "< Incorrect packet type");
			validType = false;
		}

		if (validType) {
			lo = bais.read();
			hi = bais.read();
			int hh = bais.read();
			int hhh = bais.read();
			// The next four bytes are the little-endian payload length.
			pktLen = lo + (hi << 8) + (hh << 16) + (hhh << 24);

			// The header is 60 bytes, so a packet is whole when mPacket holds pktLen + 60 bytes.
			// For example, pktLen 14 needs 74 bytes. More bytes than that reject the packet; fewer
			// wait for the next chunk.
			if (pktLen + 60 == mPacket.size()) {
				// Packet fully delivered
				pktComplete = true;
			} else if (pktLen + 60 < mPacket.size()) {
				// Error or clustered packet delivery
				Log.d(TAG, "< Packet too big...pktLen=" + pktLen);
				validType = false;
			} else {
				// Incomplete packet
				Log.d(TAG, " Incomplete data from A and D..");
			}
		}
		if (validType) {
			if (pktComplete) {

				Log.d(TAG, "< type=" + pktType);
				Log.d(TAG, "< length=" + pktLen);

				byte[] bb1 = new byte[16];
				lo = bais.read();
				hi = bais.read();
				// A little-endian device code sits at offset 6; 0x2FF marks blood pressure.
				int devType = lo + (hi << 8);
				Log.d(TAG, "< devTap=" + devType);
				String header = "", source = "";

				// skip the header fields up to the measurement data
				long result = bais.skip(1);
				result = bais.skip(7);
				 result = bais.skip(7);
				 result = bais.skip(6);
				 result = bais.skip(6);
				byte[] bb = new byte[16];
				result = bais.read(bb, 0, 12);
				 result = bais.skip(10);

				result = bais.skip(1);
				result = bais.skip(1);
				result = bais.skip(1);
				
				// Blood pressure values are read as 10 bytes and kept as 9 characters; anything
				// else is taken as weight, read as 14 bytes and kept as 13 characters.
				if (devType == 0x2FF) {
					deviceTypeIn = 1;
					result = bais.read(bb1, 0, 10);
					String rr = new String(bb1, 0, 9);
					resultValue = rr;
					source = new String(bb, 0, 11);
				} else {
					deviceTypeIn = 0;
					result = bais.read(bb1, 0, 14);
					String rr = new String(bb1, 0, 13);
					resultValue = rr;
				}
				header = resultValue;
				// On the blood pressure page the decoded type is forced to 1 and becomes -1 only
				// if the text fails the checks below, which stops the save and the redirect.
				if (deviceType == 1){
					deviceTypeIn = deviceType;
					if(header.length() >= 8 && header.startsWith("80")){
						try {
							// The text must start with "80". Characters 2-3 hold systolic minus
							// diastolic in hex, 4-5 diastolic and 6-7 pulse. For example,
							// "80325048" gives dia 0x50 = 80, sys 0x32 + 80 = 130, pulse 0x48 =
							// 72, so dataResult is "130,80,72".
							int dia = Integer.parseInt("" + header.charAt(4) + header.charAt(5), 16);// dia
							int sys = Integer.parseInt("" + header.charAt(2) + header.charAt(3), 16);// sys
							sys+=dia;
							int pul = Integer.parseInt("" + header.charAt(6) + header.charAt(7), 16);// pulse
							Log.i(TAG, "(Sys-Dia)tolic P = "+sys+" Diastolic P = " +dia+" Pluse "+pul);
							dataResult = sys+","+dia+","+pul;
						} catch (NumberFormatException e) {
							dataResult = "";
							Log.e(TAG, "Invalid BP Reading in A and D!!!");
							deviceTypeIn = -1;
						}
					} else {
						dataResult = "";
						Log.e(TAG, "Invalid BP Reading in A and D!!!");
						deviceTypeIn = -1;
					}
				}
				else{
					// Weight text is everything after the first four characters; text of four
					// characters or fewer gives an empty reading.
					dataResult = header.length() > 4 ? header.substring(4) : "";
					Log.e(TAG, "weight from a & d:-"+dataResult);
				}
				
				// Only a current reading is saved and confirmed with "PWA3". The flag is cleared
				// so a later packet is not saved by mistake.
				if (flag_previous_data) {
					saveResult(dataResult);
					sendMessage("PWA3");
					flag_previous_data=false;
					Log.d(TAG, "PWA3 sent to A and d");
				}
				// Every complete, valid packet gets "PWA1", current or not, and the buffer is
				// cleared for the next packet.
				sendMessage("PWA1");
				Log.d(TAG, "PWA1 sent to A and d");
				mPacket.reset();

			}
		} else {
			// A bad type or an oversized buffer discards everything received and ignores further
			// chunks until the service reports state 3.
			mPDU_valid = false;
			mPacket.reset();
			Log.i(TAG, "Invalid PDU!!!");
			sendMessage("PWA0");
		}
		try {
			bais.close();
		} catch (IOException e) {
			Log.e(TAG, "Problem closing input stream.in A and D");
		}
	}

	/**
	 * Works from the dataResult field; its only caller passes that same value. back == 1 skips
	 * exactly one save and clears back.
	 */
	private void saveResult(String data) {
		Log.i(TAG, "saving A and D data");
		if (back == 1) {
			back = 0;
		} else {
			Log.i(TAG, "PROGRESS_BAR_TYPE end "); 
			ContentValues newAddEntries = new ContentValues();
        	String user_id = getSharedPreferences(CommonUtilities.USER_SP, 0).getString("patient_id","-1");
			String msg = dataResult;
			
			//checking for an empty reading from the A and D device
			String resultlen = msg;
			// An empty reading, from a failed decode, is logged and nothing is stored.
			if (resultlen.trim().length() == 0) {
				String no = getString(R.string.unabletoconnectbluetooth);
				String Pleasetry = getString(R.string.pleasetry);
				
				Log.i(TAG, "Unable to connect a and d Bluetooth  device!");
			} else {
				
				//checking valid reading
				try {
					
					//getting sync mode
					int edvicesync = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).getInt("flow", 0);   
			        // In flow mode 1 the section date is reset to the patient time-zone time
			        // before the insert reads it.
			        if(edvicesync == 1) {
			        	SharedPreferences startdate = getSharedPreferences("sectiondate", 0);
			            SharedPreferences.Editor editor2 = startdate.edit();
			            editor2.putString("sectiondate", Util.get_patient_time_zone_time(this));
			            editor2.commit();
			        }
			        
			        //saving port
					SharedPreferences settings = getSharedPreferences(PREFS_NAME+deviceType, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("portNumber", mPortNumber);
					editor.commit();
					Log.i(TAG, "Writing  portNumber to file "+"DroidPrefBPSierra" + " Port Number " + mPortNumber); 
					
					//getting mobile time
					String c_time = TestDate.getCurrentTime();
					// A two-character time string loads the saved time into TestDate through
					// getSavedTime1.
					if(c_time.length() == 2 ) getSavedTime1();
				
					
					
				//weight
					if(deviceType == 0 && deviceTypeIn == 0) { 
						// Weight is stored only when both the page and the packet are weight.
						double kg_lb = 0;
						
						// A "kg" value is turned into pounds with 2.204 before rounding, so
						// "70.0kg" becomes 154.28 before Util.round; otherwise the "lb" suffix is
						// stripped. Text that is not a number throws, and the catch below handles
						// it.
						if(msg.contains("kg")) {
							 kg_lb = Util.round(Double.parseDouble(msg.replace("kg", "")) * 2.204);
						} else {
							 kg_lb = Util.round(Double.parseDouble(msg.replace("lb", "")));
						}
						msg.replace("lb", "pounds");
						
						Log.i(TAG,"wait inserting to db strat "+"PatientIdDroid"+"-"+user_id+" weight "+msg);
						 result_message = kg_lb+"";
						 
						ClassWeight w = new ClassWeight();
						w.setPatientID(user_id);
						w.setWeightInKg(kg_lb+"");
						w.setInputmode(0);
						w.setTimeslot(getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0).getString("timeslot", "AM"));
						w.setSectionDate(getSharedPreferences("sectiondate", 0).getString("sectiondate", "0"));
						Log.i(TAG, "inserting weight from in a and d");
						lastinsert_id = dbcreateweight.InsertWeight(w);
					}
				//blood pressure
					else if(deviceType == 1 && deviceTypeIn == 1) {
						// dataResult holds "sys,dia,pulse", so index 0 is systolic, 1 diastolic
						// and 2 pulse.
						String[] bp = msg.split(",");

						ClasssPressure p = new ClasssPressure();
						p.setPatient_Id(user_id);
						p.setSystolic(Integer.parseInt(bp[0]));
						p.setDiastolic(Integer.parseInt(bp[1]));
						p.setPulse(Integer.parseInt(bp[2]));
						p.setInputmode(0);
						String sectiondate = getSharedPreferences("sectiondate", 0).getString("sectiondate", "0");
						String timeslot = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0).getString("timeslot", "AM");
						p.setSectionDate(sectiondate);
						p.setTimeslot(timeslot);
						p.setPrompt_flag("4");
						lastinsert_id = dbcreatepressure.InsertPressure(p);
						String speech = bp[0] + getString(R.string.systolicis) + bp[1] + getString(R.string.pulseis) + bp[2];
						String	pressurevalue = getString(R.string.syspressure) + " " + bp[0] + getString(R.string.diapressure) + " " + bp[1] + getString(R.string.pulseequal) + " " + bp[2];
						Log.i(TAG, "inserting bp from in a and d");
						
						// Kept in fields for the result screen opened by mHandler on state 1.
						sys = bp[0]+"";
						dia = bp[1]+"";
						pulse = bp[2]+"";
					}
				} catch (Exception e) {
				String invaliddata = getString(R.string.invaliddata);
				// Any failure, such as a bad number or a short preference string, clears flag so
				// that no result screen opens for an unsaved reading.
				flag = false;
				Log.e(TAG, "Reading not saved in A and D", e);
				}
			}
		}
	}
	/**
	 * The saved string is read by fixed positions: month at 0-1, day 3-4, year 6-9, hour 11-12,
	 * minute 14-15, second 17-18, with one separator character between fields. The default "00" is
	 * too short, so the substring calls throw.
	 */
	public void getSavedTime1() {
		String timezone = getSharedPreferences(PREFS_NAME_TIME, 0).getString("timezone", "00");
		 String month = timezone.substring(0, 2);
        
        String day = timezone.substring(3, 5);

        String year = timezone.substring(6, 10);

        String hh = timezone.substring(11, 13);
        String mm = timezone.substring(14, 16);
        String ss = timezone.substring(17, 19);
		TestDate.setCalender(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(hh), Integer.parseInt(mm), Integer.parseInt(ss));
	}

	/**
	 * Rounds to one decimal through DecimalFormat "#.#", so 154.28 becomes 154.3.
	 */
	public double round(double value)
    {     
        DecimalFormat df = new DecimalFormat("#.#"); 
        return Double.valueOf(df.format(value));
            
    }
	  
	  /**
	   * Returns true only when the stored "welcome" value was 0 before this call. With argument 1
	   * it also stores 1, so a later call returns false. On an exception the result stays null.
	   */
	  public Boolean preferenceWelcome(int flag){
			Boolean smallcircle=null;
			try{
				SharedPreferences settings = getSharedPreferences(PREFS_NAME_SCHEDULE,0);
				int type = settings.getInt("welcome", -1);
				if(flag==1)
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("welcome", 1);
					editor.commit();
				}
				if(type==0)
					smallcircle=true;
				else
					smallcircle=false;
			}
			catch(Exception ep) 
		   	{ 
				Log.e("Droid Error", ep.getMessage());
		   	}
			
			return smallcircle;
		}
	  /**
	   * Built with the activity on the main thread, so setwelcome can change views. The countdown
	   * thread posts here when it ends.
	   */
	  Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

			setProgressBarIndeterminateVisibility(false);
			
			// The thread posts only after its loop ends, so join returns almost at once; it is
			// retried if interrupted.
			boolean retry = true;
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
		BackgroundThread backgroundThread;
	  /**
	   * A short delay thread: setRunning must be called before start, because it sets the count
	   * the loop uses.
	   */
	  public class BackgroundThread extends Thread
	    {
	        volatile boolean running = false;

	        int cnt;
	        
	        void setRunning(boolean b)
	        {
	            running = b;
	            cnt=10;
	        }
	        @Override
	        public void run() {

	        	// Sleeps 60 ms per pass until cnt-- sees 0. Starting from 10 that is 11 passes,
	        	// about 660 ms.
	        	while (running){
	            	try {
	            		sleep(60);
	                   if(cnt-- == 0)
	                   {
	                	   running=false;
	                   }
	                    
	            	} catch (InterruptedException e) {
	            		e.printStackTrace();
	            	}
	            }

	            handler.sendMessage(handler.obtainMessage());
	        }
	    }
	  /**
	   * Sets the welcome text for the page type, then slides it 50 pixels up over one second and
	   * shows the rocket image when the slide ends. On the weight page with a stored "welcome" of
	   * 0, the inner call also stores 1.
	   */
	  private void setwelcome(){
			
			if(preferenceWelcome(0))
			{
				if(deviceType == 0)
				{
					if(preferenceWelcome(1))
					{
						String setwelcome = getString(R.string.enterweightbluetooth);
						txtwelcom.setText(setwelcome);
					}
				}
				else if(deviceType == 1)
				{	
					String setwelcome = getString(R.string.enterpressurebluetooth);
					txtwelcom.setText(setwelcome);
				}
			}
			else
			{
				if(deviceType == 0)
				{
					String setwelcome = getString(R.string.enterweightbluetooth);
					txtwelcom.setText(setwelcome);
				}
				else if(deviceType == 1)
				{
					String setwelcome = getString(R.string.enterpressurebluetooth);
					txtwelcom.setText(setwelcome);
				}
			}
			
			// Blocks the UI thread for 1.5 seconds on the weight page before the slide starts.
			if(deviceType == 0)
			{
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			
			ObjectAnimator animator = ObjectAnimator;
			
			AnimPlz=  android.animation.ObjectAnimator.ofFloat(txtwelcom, "translationY", 0, -50);
			AnimPlz.setDuration(1000);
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
	   * Only pauses the calling thread for 1.5 seconds on the weight page; it makes no sound.
	   */
	  private void setwelcomesound(){
		  if(deviceType == 0) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
	  }
	ObjectAnimator AnimPlz;
	  
	  
		/**
		 * Shows the message fully opaque at once, cancelling any fade still running.
		 */
		public void errorShow(String msg) {

			 txt_errorMsg.animate().cancel();
			 txt_errorMsg.setAlpha(1.0f);
			 txt_errorMsg.setVisibility(View.VISIBLE);
			    txt_errorMsg.setText(msg);
			
			 final Timer timer = new Timer();
				// The first run, after 3 seconds, starts a fade and hides the view on the UI
				// thread, then cancels the timer, so the 3-second repeat never fires a second
				// time.
				timer.schedule(new TimerTask() {
					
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
				}, 3000, 3000);
		}
}
