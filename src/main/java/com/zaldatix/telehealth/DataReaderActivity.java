/*
 * Connects to a paired Bluetooth pulse oximeter, asks it for one reading over an RFCOMM socket,
 * then either stores the reading and opens the result screen or tries again. onCreate finds the
 * device from a 17-character MAC in the intent extras (or the application's saved bundle), or else
 * from bonded devices by name, and starts a BTConnector task. The task's background loop calls
 * connect until it gets a reading or is cancelled; connect leaves "oxygen, heart rate" in the
 * shared result field. onPostExecute parses that string, inserts a ClassMeasurement and launches
 * ShowPulseActivity, or starts a new task. onStop and the manual-entry button set cancel_flag and
 * cancel btc so pending work exits, and onRestart clears the flag and reconnects.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.dal.Pulse_db;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DataReaderActivity extends Titlewindow {
	/**
	 * Substring matched against bonded device names in getDevice; onCreate passes the same literal
	 * directly.
	 */
	private static final String DEVICE_NAME = "Nonin";
	/**
	 * Registered for pairing-request broadcasts in onResume and unregistered in onPause, so it
	 * only listens while the activity is in the foreground.
	 */
	private final BroadcastReceiver mybroadcast = new PINReceiver();
	Pulse_db dbcreate1 = new Pulse_db(this);
	private static final int REQUEST_ENABLE_BT = 1;
	private String pageName = "Blood Oxygen Sensor Page";
	Sensor_db dbSensor = new Sensor_db(this);
	private BluetoothAdapter mBluetoothAdapter = null;
	private String TAG = "DataReaderActivity";
	/**
	 * Shared between connect, which resets it to "0, 0" on every call and overwrites it with a
	 * reading, and doInBackground, which returns it after a successful connect; "0, 0" means no
	 * valid reading.
	 */
	private String result = "0, 0";
	/**
	 * Read only in onPostExecute, where a value of 1 makes it return before parsing or navigating.
	 */
	public int back = 0;
	TextView txtwelcom;
	AnimationDrawable Rocket_Animation;
	ImageView Rocketimg;
	ObjectAnimator AnimPlz, ObjectAnimator;
	TextView txtReading;
	private GlobalClass appClass;
	
	/**
	 * Stays empty unless the extras carry a "macaddress" longer than one character; doInBackground
	 * only uses it when its trimmed length is 17.
	 */
	String macAddress = "";

	/**
	 * Set by connect and closed by onStop so a blocked connection is released; it is null until
	 * the first attempt, which is why onStop also catches NullPointerException.
	 */
	BluetoothSocket socket = null;
	BluetoothDevice device = null;
	/**
	 * An AsyncTask instance can run only once, so onRestart, onActivityResult and the retry paths
	 * in onPostExecute all create a fresh BTConnector.
	 */
	BTConnector btc = new BTConnector();
	Util utilobjct = new Util();	
	int pulseId;
	 /**
	  * Checked before every connect attempt and at the start of onPostExecute, so a stopped or
	  * abandoned screen neither keeps connecting nor navigates.
	  */
	 public boolean cancel_flag = false;
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Blocks the calling thread for one second; onCreate calls it on the main thread, so the first
	 * frame is delayed by that second.
	 */
	private void setwelcome() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aand_dreader);
		appClass = (GlobalClass)getApplicationContext();
		appClass.isSupportEnable = false;
		txt_errorMsg = (TextView)findViewById(R.id.txt_errorMsg);
		Button manual=(Button)findViewById(R.id.aAndDManuval);
		txtwelcom = (TextView)findViewById(R.id.txtwelcome);
		txtReading = (TextView)findViewById(R.id.takereading);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		txtwelcom.setTypeface(tf, Typeface.BOLD);
		txtReading.setTypeface(tf, Typeface.NORMAL);
		Rocketimg = (ImageView) findViewById(R.id.loading);
		Rocketimg.setBackgroundResource(R.drawable.rocket);
		Rocket_Animation = (AnimationDrawable) Rocketimg.getBackground();
		Rocket_Animation.start();
		// The rocket animation runs while hidden; the listener in Animations makes it visible once
		// the welcome text finishes moving.
		Rocketimg.setVisibility(View.INVISIBLE);
		txtReading.setVisibility(View.INVISIBLE);
		setwelcome();
		Animations();
		// Loads the stored pulse PIN into Constants before any connection attempt is started.
		Constants.setPIN(dbSensor.SelectPulsePIN());
		manual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appClass.appTracking(pageName, "Click on Manual entry button");
				Intent i = new Intent(DataReaderActivity.this, PulseEntry.class);
				Log.e(TAG, "clicked manual entry "	);
				// Cancelling the task and setting the flag together make both the background loop
				// and onPostExecute exit, so the result screen cannot open after manual entry.
				btc.cancel(true);
				cancel_flag = true;
				startActivity(i);
				finish();
			}
		});
		
		textView = new TextView(this);
		Log.i(TAG, " : datareader strtd");
		Bundle extra = null;
		extra = getIntent().getExtras();
		// Extras are saved in the application when present; otherwise the saved bundle is reused,
		// for example when the activity is started again without extras.
		if(extra!=null){
			appClass.setBundle(extra);
		}else{
			extra = appClass.getBundle();
		}
		if(	extra.getString("macaddress").length() >1)
			macAddress=extra.getString("macaddress");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Seventeen characters is the colon-separated form, six two-digit pairs plus five colons,
		// e.g. "00:11:22:33:44:55"; anything else falls back to a name search.
		if(macAddress.trim().length() ==17)
			device = mBluetoothAdapter.getRemoteDevice(macAddress);
		else
		device = getDevice("Nonin");

		// With no device, only the dialog appears and no task starts; the manual-entry button is
		// still usable.
		if(device == null){
			createOKProgressDialog(getString(R.string.Bluetooth), getString(R.string.unabletoconnectpulsedevice));
        }else{
        	Log.i(TAG,"zaldatix : Connect to device "+device.toString());
        	btc.execute(new BluetoothDevice[] { device });
        }
		Log.i(TAG,"-------------------oncreate--------------  dataread  activity");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Not cancelable, so only the OK button dismisses it; the dialog is kept in the progressDialog
	 * field.
	 */
	private void createOKProgressDialog(String title, String message) {
        progressDialog    = new ProgressDialog(DataReaderActivity.this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
             }
        });
        progressDialog.show();
	}
	
	/**
	 * Inserts a colon after every two characters and drops the trailing one: "001122334455" gives
	 * six pairs, 18 characters with the extra colon, then 17, which is returned; any other
	 * resulting length returns "", and an odd-length input makes substring throw.
	 */
	private String getForaMAC(String aMac) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < aMac.length(); i=i+2) {
            mac.append(aMac.substring(i,i+2));
            mac.append(":");
        }
        String macaddr = mac.toString();
        macaddr = macaddr.length() > 0 ? macaddr.substring(0,macaddr.length()-1) : "";
        Log.i(TAG,"Nonin : Connect to macAddress- "+ macaddr);
        if(macaddr.trim().length() ==17)
        	return macaddr;
        else return "";
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter(); 
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST"); 
	    registerReceiver(mybroadcast, filter);
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		unregisterReceiver(mybroadcast);		
		super.onPause();		
	}
	
	@Override
	public void onStop() {
		// Cancelling, flagging and closing the socket together stop the background loop at its
		// next check and free the device for other use.
		btc.cancel(true);
		 cancel_flag = true;
		try{
			socket.close();
		}catch(IOException e){}catch(NullPointerException ne){}
		SharedPreferences sp = getSharedPreferences(CommonUtilities.CLUSTER_SP, android.content.Context.MODE_PRIVATE);
		String TimeZOne = sp.getString("clustorNo", "-1");
		Log.e(TAG, "-- ON STOP --");
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is cleared and a new connection task is started for the device.
		cancel_flag = false;
		if (device != null) {
			// A new task is needed because the previous one was cancelled in onStop and cannot be
			// executed again.
			btc = new BTConnector();
			btc.execute(new BluetoothDevice[] { device });
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful enable-Bluetooth request started by getDevice, with no device found
		// yet, triggers a second name search and a new task.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && device == null) {
			device = getDevice(DEVICE_NAME);
			if (device != null) {
				btc = new BTConnector();
				btc.execute(new BluetoothDevice[] { device });
			}
		}
	}

	/**
	 * Scans every running service for an exact class-name match and returns true on the first one.
	 */
	private boolean isMyAdviceServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.zaldatix.telehealth.service.AdviceService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	// Bluetooth settings

	public BluetoothDevice getDevice(String name) {
		 // The message shown by errorShow comes from the "ERROR_MSG" preferences; if it is absent
		 // the default "-1" is displayed as-is.
		 SharedPreferences err = getSharedPreferences("ERROR_MSG", android.content.Context.MODE_PRIVATE);
		 String msg = err.getString("bluetooth_error", "-1");

		if (mBluetoothAdapter == null) {
			errorShow(msg);
			Log.i(TAG, " Device does NOT support Bluetooth");
			return null;
		}

		// After asking the user to enable Bluetooth the method continues; with the adapter off the
		// bonded set is normally empty, so null is returned and onActivityResult searches again.
		if (!mBluetoothAdapter.isEnabled()) {
			errorShow(msg);
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		if (mBluetoothAdapter != null) {
			setProgressBarIndeterminateVisibility(true);
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					// The first bonded device whose name contains the substring is returned; if
					// several match, the set's iteration order decides.
					if (device.getName() != null && device.getName().contains(DEVICE_NAME)) {
						return device;
					}
				}
			}
		}
		return null;
	}

	TextView textView = null;

	/**
	 * Replaces the whole layout with the bare TextView created in onCreate.
	 */
	public void setMessage(String msg) {
		textView.setTextSize(20);
		textView.setText(msg);
		setContentView(textView);
	}

	private ProgressDialog progressDialog = null;
	 private TextView txt_errorMsg;

	/**
	 * Background connection task taking the target device and producing "oxygen, heart rate" on
	 * success or "" when cancelled or failed.
	 */
	public class BTConnector extends AsyncTask<BluetoothDevice, String, String> {
		String progress = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(BluetoothDevice... devices) {
			// i is reset to 0 when it reaches 40000, so it never passes j and the loop ends only
			// through a return or an exception; each pass makes three attempts with a one-second
			// wait after each failure.
			int i = 0, j = 50000;
			try {
				while(i<=j){
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = devices.length > 0 ? devices[0] : null;
					// A valid MAC from the extras overrides the device passed to execute on every
					// pass.
					if(macAddress.trim().length() ==17)
						device = mBluetoothAdapter.getRemoteDevice(macAddress);
					for (Integer attempt = 1; attempt <= 3; attempt++) {
						
						// Cancellation is checked before each attempt, so a stop takes effect
						// after at most one attempt, about three seconds for the reply plus five
						// for the data.
						if(isCancelled()){
							Log.i(TAG, "cancelled in background");
							return "";
						}
						if(cancel_flag){
							Log.i(TAG, "cancelled in background flag");
							return "";
						}
						if (connect(device, attempt)) {
							Log.i(TAG,"Zaldatix : Connection successful for "+attempt);
							return result;
						} else {
							try {
								Log.i(TAG,"Zaldatix : Waiting..."+attempt);
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						}
					}
					if(i==40000){
						Log.i(TAG,"Zaldatix :rest loop to 0 ");
						i = 0;
					}
					i++;
			 }
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
			return "";
		}
		@Override
		protected void onProgressUpdate( String... values) {
			pDialog.setProgress(Integer.parseInt(values[0]));

		}

		@Override
		@SuppressLint("SimpleDateFormat")
		protected void onPostExecute(String result) {
			try {
				// Checked first so a cancelled task never writes data or starts another activity.
				if(cancel_flag){
					Log.i(TAG, "return on post exec)");
					return ;
				}
				Log.i(TAG, " : back "+back);
				if (back == 1) {
					return;
				}
				back = 0;
				int pulse = 0;
				// A "0, 0" result leaves pulse at 0 and goes straight to the retry branch below.
				if (result.trim().equals("0, 0")) {
					String msg = getApplicationContext().getString(R.string.invalidreading);
				} else {
					SharedPreferences userDate = getSharedPreferences(CommonUtilities.USER_FLOW_SP, android.content.Context.MODE_PRIVATE);
					int flow = userDate.getInt("flow", 0);
					if (flow == 1) {
						SharedPreferences sp = getSharedPreferences("sectiondate", android.content.Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						ed.putString("sectiondate", Util.get_patient_time_zone_time(DataReaderActivity.this));
						ed.commit();
					}
					
					// An empty result (cancel or exception) arrives here after the section date
					// may already have been written when flow is 1, and only restarts the task.
					if (result == null || result.trim().length() <= 1) {
						Log.e(TAG, "invalid packets from nonin.. need to retry... ");
						String msg = getApplicationContext().getString(R.string.invalidreading);
						try {
							Log.i(TAG, " BTConnector restarted in Nonin data page ");
							new BTConnector().execute(new BluetoothDevice[] { device });
						} catch (Exception e) {
							Log.i(TAG, " BTConnector restarted in Nonin data page got  error: ");
						}
						return;
					}
						
					// The string is "oxygen, heart rate": "97, 72" gives pulse 97 and pres 72; the
					// first value is stored as Oxygen_Value and the second as Pressure_Value.
					String[] spt = result.split(",");
					pulse = Integer.parseInt(spt[0].trim());
					Integer pres = Integer.parseInt(spt[1].trim());

					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
					// get current date time with Date()
					Date date = new Date();
					String datetime = sdf.format(date);
					ClassMeasurement m1 = new ClassMeasurement();
					m1.setStatus(0);
					m1.setOxygen_Value(Integer.parseInt(spt[0].trim()));
					m1.setLast_Update_Date("" + datetime);
					m1.setPressure_Value(Integer.parseInt(spt[1].trim()));
					m1.setInputmode(0);
					SharedPreferences sp = getSharedPreferences("sectiondate", android.content.Context.MODE_PRIVATE);
					// Section date written above when flow is 1; "0" if never set.
					String myEmail = sp.getString("sectiondate","0");
					SharedPreferences timesLit = getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, android.content.Context.MODE_PRIVATE);
					String timeslot = timesLit.getString("timeslot", "AM");
					m1.setSectionDate(myEmail);
					m1.setTimeslot(timeslot);
					// Inserts only when the oxygen value has at least two digits: 97 is saved, 9
					// is not, and pulseId then keeps its earlier value.
					if(("" + m1.getOxygen_Value()).trim().length()> 1){
						pulseId = dbcreate1.InsertOxymeterMeasurement(m1);
					}
					try {
						// Runs on the main thread, so the screen is blocked for one second before
						// navigating.
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}

					String msg = getApplicationContext().getString(R.string.resultoxygen)+ result + ")";
					msg = "" + pulse;
				}
				// Zero retries with a new task, a value of two or more digits opens the result
				// screen, and a single digit such as 5 from "5, 60" also retries.
				if (pulse == 0) {
					Log.i(TAG, " : Invalid reading. Please try again! retry started");
					Log.i("Zaldatix", getApplicationContext().getString(R.string.invalidreading));
					try {
						Log.i(TAG, " BTConnector restarted in Nonin data page ");
						new BTConnector().execute(new BluetoothDevice[] { device });
					} catch (Exception e) {
						Log.i(TAG, " BTConnector restarted in Nonin data page got  error: ");
					}
				} else if (("" + pulse).trim().length() > 1) {
					// Passes the reading as a string and the database row id returned by the
					// insert.
					Intent i = new Intent(DataReaderActivity.this,ShowPulseActivity.class);
					i.putExtra("pulse", "" + pulse);
					i.putExtra("pulseid",pulseId);
					Log.e(TAG, "Data saved db and redirecting to the result page "	);
					
					startActivity(i);
					finish();
				}else{
					try {
						Log.i(TAG, " BTConnector restarted in Nonin data page ");
						new BTConnector().execute(new BluetoothDevice[] { device });
					} catch (Exception e) {
						Log.i(TAG, " BTConnector restarted in Nonin data page got  error: ");
					}
				}
			} catch (Exception e){
				Log.e(TAG, "IOException in NoNin page "+e.getMessage());
			}
		}

		/**
		 * Resets result, stops discovery, bonds and opens an RFCOMM socket by reflection on
		 * channel attempt, sends a request, waits for a one-byte reply and then a three-byte
		 * frame; returns true only when that frame arrives within five seconds of the reply.
		 */
		protected boolean connect(BluetoothDevice btDevice, Integer attempt) {
			result = "0, 0";
			
			Log.i(TAG, " : Connection to " + btDevice.getName()+":" +attempt);
			mBluetoothAdapter.cancelDiscovery();
			InputStream in = null;
			OutputStream ou = null;
			try {
				((Boolean) BluetoothDevice.class.getMethod(
						"createBond").invoke(btDevice)).booleanValue();

				Method m = btDevice.getClass().getMethod(
						"createRfcommSocket", new Class[] { int.class });
				// The attempt number 1, 2 or 3 doubles as the RFCOMM channel.
				socket = (BluetoothSocket) m.invoke(btDevice, attempt);
			} catch (Exception ex) {
				Log.e(this.toString(), "Exception " + ex.getMessage());
				return false;
			}

			if (socket == null) {
				return false;
			}
			try {
				socket.connect();
				try {
					in = socket.getInputStream();
					ou = socket.getOutputStream();
				} catch (IOException iex) {
					iex.printStackTrace();
					Log.e(TAG, " : Conenction Failed...\n");

					socket.close();
					return false;
				}

				if (in != null && ou != null) {
					Log.i(TAG, " : Connected to device "
							+ btDevice.getName() + "\n");

					// Polls for the reply once a second until 3000 ms have passed, so at most
					// about four checks are made.
					long start = System.currentTimeMillis();
					long runningTime = 0;
					long timeout = 3000;
					byte[] send = { 0x44, 0x31 };  //0x44, 0x31
					byte[] read = null;

					ou.write(send);
					Log.e(TAG, " : Write to device " + send.toString());

					Log.e(TAG, " : Get Result ");

					// A one-byte reply; any value other than the one tested below counts as
					// acceptance.
					read = new byte[1];
					boolean isReturn = false;

					while ((runningTime < timeout) && (!isReturn)) {
						int available = in.available();
						if (available > 0) {
							int res = in.read(read);
							isReturn = true;
						} else {
							Thread.sleep(1000);

							runningTime = System.currentTimeMillis()
									- start;
						}
					}
					if (isReturn) {
						Log.e(TAG, " : Received ACK " + read.toString());

						// 0x15 is NAK
						if (read[0] == 0x15) {
							Log.e("TAG", " : NAK Received " + read.toString());
							socket.close();
							return false;
						}

						Log.e(TAG, " : ACK Received " + read.toString());
					} else {
						// No reply in time; the finally block still closes the streams and the
						// socket.
						Log.e(TAG, " : NO ACK Received " );
						return false;
					}
					boolean returnval = false;
					// Frame layout as read here: index 1 is heart rate and index 2 is oxygen; &
					// 0xFF maps a signed byte to 0–255, e.g. byte -56 becomes 200.
					read = new byte[3];
					 start = System.currentTimeMillis();
					 runningTime = System.currentTimeMillis() - start;

					while ((runningTime < 5000) && (!returnval)) {
						Log.e(TAG, " : Try reading data from device ");
						int available = in.available();
						if (available > 0) {
							int res = in.read(read);

							Log.i(TAG, " : Data Received (" + res + ") : "	+ read.toString());

							int hr = read[1] & 0xFF;
							int ox = read[2] & 0xFF;
							// 127 in either field zeroes both, producing "0, 0", which
							// onPostExecute treats as invalid and retries.
							if (hr == 127 || ox == 127) {
								Log.i("Sample", "Sample : " + "INVALID DATA!!!");
								hr = 0;
								ox = 0;
							}

							// Oxygen comes first: hr 72 and ox 97 give "97, 72".
							result = "" + ox + ", " + hr;
							
							Log.i(TAG, " : Data Received (" + res + ") : "	+ read[0]+" HR "+ read[1]+", SpO2 "+read[2]);
							Log.i(TAG, " : Result (Oxygen, Heart Rate) = (" + result + ")");

							returnval = true;
							isReturn = true;
						} else {
							Log.i(TAG, " : NO Data Received!! ");
							// Reset on every empty poll; if nothing arrives within five seconds
							// the loop ends and false is returned.
							result = "0, 0";
						}
						Thread.sleep(1000);
						runningTime = System.currentTimeMillis() - start;

					}
					return returnval;
				} else {
					Log.e(TAG, " : Stream is null");
				}
			} catch (Exception ex) {
				Log.e(this.toString(), "IOException " + ex.getMessage());
			} finally {
				// Runs on every path once a socket exists, including success, so each attempt
				// starts with a new socket.
				try {
					if (in != null) in.close();
					if (ou != null) ou.close();
					socket.close();
				} catch (Exception ex) {
				}
			}
			return false;
		}

	}
	ProgressDialog pDialog;
	public static final int PROGRESS_BAR_TYPE = 0;

	@Override
	public void onBackPressed() {
	}

	/**
	 * Slides the welcome text up 50 pixels over one second, then reveals the reading prompt and
	 * the rocket.
	 */
	private void Animations() {
		txtwelcom.setText(getString(R.string.enterpulsebluetooth));
		AnimPlz = android.animation.ObjectAnimator.ofFloat(
				txtwelcom, "translationY", 0, -50);
		AnimPlz.setDuration(1000);
		AnimPlz.start();
		AnimPlz.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				Log.e(TAG,"AnimPlz");
				txtReading.setVisibility(View.VISIBLE);
				Rocketimg.setVisibility(View.VISIBLE);
			}
		});
	}

	
	/**
	 * Shows the message at full opacity, cancelling any fade in progress, then after three seconds
	 * fades and hides it on the UI thread.
	 */
	public void errorShow(String msg){
		
			txt_errorMsg.setVisibility(View.VISIBLE);
			txt_errorMsg.animate().cancel();
			txt_errorMsg.setAlpha(1.0f);
			txt_errorMsg.setText(msg);
		
	 	Timer rtimer = new Timer();
	 	
	 	rtimer.schedule(new TimerTask() {
	 		// Keeps a reference to the timer so the task can cancel it on its first run, making
	 		// the repeating schedule fire only once.
	 		Timer rtimer1 = rtimer;
	 		@Override
	 		public void run() {
	 			runOnUiThread(new Runnable() {
	 				
	 				@Override
	 				public void run() {
		 				txt_errorMsg.animate().alpha(0.0f); 
		 				txt_errorMsg.setVisibility(View.GONE);
		 				rtimer1.cancel();
	 				}
	 			});
	 		}
	 	},
	 	3000,3000);
	 }
}
