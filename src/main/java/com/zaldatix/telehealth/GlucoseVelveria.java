/*
 * Reads blood-glucose records from a Bluetooth meter through the pclink library, stores the new
 * ones and opens the result screen. onResume checks location permission, then runs
 * CheckBlueToothState, BTDiscoverable, getPairedDevices, setupAndroidBluetoothConnection and
 * connectMeter, which puts the shared mConnection into listen mode on a worker Looper thread. The
 * library's callbacks arrive through mBTConnectionHandler and mLeConnectedListener and set
 * mVelveRiaMeter. getValue then imports only the records beyond the count kept in shared
 * preferences, saving them through glucose_valuew and glucose_old_value. While nothing is read,
 * delayed retries loop back into connectMeter or getPairedDevices until onPause or onStop sets
 * redirectFlag.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class GlucoseVelveria extends Titlewindow {
	/**
	 * When true, the extra log lines tagged with DEBUG_TAG are written.
	 */
	private static final boolean DEBUG = true;
	private static final String DEBUG_TAG = "> VelveRia";
	private String pageName = "Blood Glucose Sensor Page";
	/**
	 * Matched in onActivityResult; a cancelled result sends the user to manual entry.
	 */
	public static final int REQUEST_DISCOVERABLE_CODE = 42;
	/**
	 * These codes are sent to meterCommuHandler; only MESSAGE_STATE_SCANED_DEVICE triggers work
	 * there, and the rest are only logged.
	 */
	public static final int MESSAGE_STATE_CONNECTING = 1;
	public static final int MESSAGE_STATE_CONNECT_FAIL = 2;
	public static final int MESSAGE_STATE_CONNECT_DONE = 3;
	public static final int MESSAGE_STATE_CONNECT_NONE = 4;
	public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 5;
	public static final int MESSAGE_STATE_CHECK_METER_INFORMATION = 6;
	public static final int MESSAGE_STATE_CHECK_METER_BT_DISTANCE = 7;
	public static final int MESSAGE_STATE_CHECK_METER_BT_DISTANCE_FAIL = 8;
	public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 9;
	public static final int MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT = 10;
	public static final int MESSAGE_STATE_SCANED_DEVICE = 11;
	// Debugging
	private String TAG = "TD MainActivity";
	private static final int REQUEST_ENABLE_BTE = 1;
	private BluetoothAdapter mBluetoothAdaptere = null;
	boolean is_paired = false;
	/**
	 * Selects the LeListen branch in connectMeter; the classic listen() branch runs only when this
	 * is false.
	 */
	private boolean mBLEMode = true;
	/**
	 * Static, so the address resolved in onCreate is shared by every instance and read by
	 * getPairedDevices and updatePairedList.
	 */
	private static String mac_address = "";
	Sensor_db dbSensor = new Sensor_db(this);
	/**
	 * Set true in onPause and onStop and false in onResume; each delayed retry checks it so
	 * nothing reconnects after the screen has left.
	 */
	boolean redirectFlag = false;
	String STORAGE_COUNT = "storage_count";
	TextView txtReading, txtwelcom;
	boolean mScanning = false;
	/**
	 * The first connectMeter run after creation calls getValue at once; later runs wait 15 seconds
	 * before reading.
	 */
	boolean fetcherFlag = false;
	/**
	 * getPairedDevices starts a connection only while this is false; the retry in getValue resets
	 * it first.
	 */
	boolean conSuccess = false;
	/**
	 * Measurement id from the most recent glucose_valuew insert, passed to ShowGlucoseActivity as
	 * "glucoseid".
	 */
	int glucoseId;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	ImageView rocketImage;
	AnimationDrawable rocketAnimation;
	ObjectAnimator AnimPlz;
	TextView txt_errorMsg;
	ObjectAnimator mObjectAnimator;
	IntentFilter intFilter;
	private AndroidBluetoothConnection mConnection;
	private String mMacAddress;

	/**
	 * Gets the one message BackgroundThread posts as its last step; join waits until run has
	 * returned, retrying on interruption, and setwelcome then runs on the main thread.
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
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aand_dreader);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		Log.e(TAG, "Glucose Velveria");
		txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
		appClass.isEllipsisEnable = true;
		appClass.isSupportEnable = false;

		Button btnAdd = (Button) findViewById(R.id.aAndDManuval);

		txtwelcom = (TextView) findViewById(R.id.txtwelcome);

		txtReading = (TextView) findViewById(R.id.takereading);
		rocketImage = (ImageView) findViewById(R.id.loading);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		txtwelcom.setTypeface(font, Typeface.BOLD);
		txtReading.setTypeface(font, Typeface.NORMAL);
		// The frame animation can run out of memory; the fallback shows one static drawable.
		// Either way the image stays hidden until setwelcome's animation ends.
		try {
			rocketImage.setBackgroundResource(R.drawable.glucose_animation);
			rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
			rocketAnimation.start();
			rocketImage.setVisibility(View.INVISIBLE); // set Invisible
		} catch (OutOfMemoryError e) {
			Log.i("exception", e.toString());
			rocketImage.setBackgroundResource(R.drawable.bloodglucose0014);
		}
		/* Click on Manual entry button */
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appClass.appTracking(pageName, "Click on Manual entry button");
				Intent i = new Intent(getApplicationContext(), GlucoseEntry.class);
				startActivity(i);
				finish();

			}
		});
		// Starts the roughly 420 ms countdown that ends in setwelcome through handler.
		backgroundThread = new BackgroundThread();
		backgroundThread.setRunning(true);
		backgroundThread.start();

		// The stored sensor address is colon-formatted; anything not 17 characters long, including
		// the "" from getForaMAC, is replaced by the fixed fallback address.
		mac_address = getForaMAC(dbSensor.Select_GlucoName_adapter_mac());
		if (mac_address.length() != 17) {
			
			mac_address = "00:80:25:C3:05:48";
		}
		// "SC" counts meter records already imported. It is reset to 0 when the address differs
		// from "Shared_Mac", so a different meter is read from its first record; the "-1" default
		// makes the first run reset too.
		SharedPreferences shared = getSharedPreferences(STORAGE_COUNT, 0);
		final SharedPreferences.Editor editor = shared.edit();
		if (!shared.getString("Shared_Mac", "-1").equals(mac_address)) {
			Log.i(TAG, "TD DEVICE CHANGED");
			editor.putInt("SC", 0);
			editor.putString("Shared_Mac", mac_address);
			editor.commit();
		}
		mBluetoothAdaptere = BluetoothAdapter.getDefaultAdapter();

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Announces the welcome text to accessibility services after 500 ms; shutdown does not
		// cancel the already scheduled task, so it still runs and the executor's thread then ends.
		Runnable task = new Runnable() {
			public void run() {
				txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
		worker.schedule(task, 500, TimeUnit.MILLISECONDS);
		worker.shutdown();
	}

	/*
	 * Text View Animation*
	 */
	private void setwelcome() {

		txtwelcom.setText(R.string.pleae_take_blood_glucose);
		// Translating from 0 to 0 moves nothing; the animation only serves as a timer whose end
		// makes rocketImage visible. Its end comes on a later frame, so adding the listener after
		// start still catches it.
		float x = 00, y = 00;
		AnimPlz = ObjectAnimator.ofFloat(txtwelcom, "translationY", new float[] { x, y });
		AnimPlz.start();
		AnimPlz.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				Log.e(TAG, "AnimPlz");
				rocketImage.setVisibility(View.VISIBLE);
			}
		});

	}

	// ----------Check BLUETOOTH STATE----------
	private void CheckBlueToothState() {

		// Error text comes from the "ERROR_MSG" preferences; if no "bluetooth_error" entry exists,
		// "-1" is shown.
		String msgFlowNext = getSharedPreferences("ERROR_MSG", 0).getString("bluetooth_error", "-1");

		// Without an adapter only the error is shown and no connection is tried.
		if (mBluetoothAdaptere == null) {

			errorShow(msgFlowNext);

		} else {
			if (mBluetoothAdaptere.isEnabled()) {

				BTDiscoverable();
			} else {
				// Adapter off: show the error, ask the adapter to turn on, and after 2 seconds
				// cancel any discovery and carry on with BTDiscoverable; any exception here is
				// dropped.
				try {
					errorShow(msgFlowNext);
					mBluetoothAdaptere.enable();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							Log.d(TAG, "CALL #getPairedDevices()");
							if (mBluetoothAdaptere.isDiscovering()) {

								mBluetoothAdaptere.cancelDiscovery();

							}
							BTDiscoverable();

						}
					}, 2000);
				} catch (Exception e) {

				}

			}
		}

	}

	/**
	 * Registers onoffReceiver for adapter state changes so a later switch-off restarts
	 * CheckBlueToothState, then starts the connection through getPairedDevices.
	 */
	public void BTDiscoverable() {

		Log.d(TAG, "CALL #BTDiscoverable()");
		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(onoffReceiver, intentFilter);

		BluetoothAdapter.getDefaultAdapter();
		getPairedDevices();
	}

	/*
	 * On Activity returns
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DISCOVERABLE_CODE) {
			if (resultCode == Activity.RESULT_CANCELED) {

				Intent intent = new Intent(getApplicationContext(), GlucoseEntry.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else {
				getPairedDevices();

			}
		}

	}

	/**
	 * Copies the resolved address into mMacAddress, makes sure a connection object exists and
	 * starts connectMeter on its own thread.
	 */
	private void getPairedDevices() {
		if (!conSuccess) {

			Log.d(TAG, "CALL #getPairedDevices()");
			mBluetoothAdaptere.getBondedDevices();

			mMacAddress = mac_address;
			setupAndroidBluetoothConnection();
			connectMeter();

		}

	}

	/**
	 * Gives the library a one-entry paired list, key "BLE_PAIRED_METER_ADDR_0" and count 1. The
	 * connection is created here if disconnectMeter or onResume left mConnection null.
	 */
	private void updatePairedList() {

		Map<String, String> meterList = new HashMap<String, String>();
		meterList.put("BLE_PAIRED_METER_ADDR_" + String.valueOf(0), mac_address);
		if (DEBUG) Log.d(DEBUG_TAG, "updatePairedList -- set mConnection");
		if (null == mConnection) {
			mConnection = ConnectionManager.createAndroidBluetoothConnection(mBTConnectionHandler);
		}
		if (DEBUG) Log.d(DEBUG_TAG, "updatedPairedList -- MAC address: " + mac_address);
		mConnection.updatePairedList(meterList, 1);
	}

	private void connectMeter() {
		Log.d(TAG, "#IN connectMeter()");
		Thread connectThread = new Thread(new Runnable(){
			// This thread gets its own Looper so the delayed read posted here runs back on this
			// thread; loop() then blocks until that read has run and the Looper quits. Retries
			// made inside getValue post to the main thread.
			public void run(){ Looper.prepare();

				try {
					// CONNECTING and the codes in the catches go to meterCommuHandler, where only
					// SCANED_DEVICE is acted on.
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING);
					if (mBLEMode) {
						if (DEBUG) Log.d(DEBUG_TAG, "connectMeter -> updatePairedList");
						updatePairedList();
						// only start listening while the connection is idle
						if (0 == mConnection.getState()) {
							if (DEBUG) Log.d(DEBUG_TAG, "connectMeter -> setLeConnectedListener");
							mConnection.setLeConnectedListener(mLeConnectedListener);
							if (DEBUG) Log.d(DEBUG_TAG, "connectMeter -> LeListen!!");
							mConnection.LeListen();
							Log.i(TAG, "into listen mode");
						}
					}
					else {
						if (0 == mConnection.getState()) {
							mConnection.listen();
							Log.i(TAG, "into listen mode");
						}
						
					}

				} catch (CommunicationTimeoutException e) {
					Log.e(TAG, e.getMessage(), e);
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
				} catch (NotSupportMeterException e) { 
					Log.e(TAG, "not support meter", e);
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
					
				}
				catch (NotConnectSerialPortException e) {	
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);	
				} 
				catch (ExceedRetryTimesException e) {
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				} 
				finally {
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_DONE);
					// First run: read immediately. Later runs post the read 15 seconds ahead,
					// skipped if redirectFlag is set. With getValue's 10 second reconnect this
					// makes a cycle of about 25 seconds while no meter is found.
					if(!fetcherFlag) {
						fetcherFlag = true;
						if (DEBUG) Log.d(DEBUG_TAG, "connectMeter -> getValue. mConnection isNull: " + (null == mConnection));
						getValue();
						Looper.myLooper().quit();
					} else {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						     public void run() {
						    	  if(!redirectFlag) {
						    		  if (DEBUG) Log.d(DEBUG_TAG, "connectMeter -> getValue (handler). mConnection isNull: " + (null == mConnection));
									getValue();
						    	  }
						    	  Looper.myLooper().quit();
						     }
						}, 15000); 
					}
				}
			 Looper.loop(); 
			 
				
			}
		});
		connectThread.start();
		
	}

	/**
	 * A failed creation is only logged and mConnection stays null; updatePairedList tries again.
	 */
	private void setupAndroidBluetoothConnection() {
		Log.d(TAG, "#IN setupAndroidBluetoothConnection()");
		if (null == mConnection) {
			Log.d(TAG, "setupAndroidBluetoothConnection()" );
			try {
				mConnection = ConnectionManager.createAndroidBluetoothConnection(mBTConnectionHandler);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Disconnect events tear the BLE link down, a finished descriptor write reports the device to
	 * the library as connected, and a notification starts meter detection.
	 */
	private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {

		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		}

		public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {
			mConnection.LeDisconnect();
		}

		@SuppressLint("NewApi")
		public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (DEBUG) Log.d(DEBUG_TAG, "onDescriptorWrite_Complete");
			mConnection.LeConnected(gatt.getDevice());
		}

		public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				// Detection runs on a new thread that has its own Looper. A thrown exception sends
				// NOT_SUPPORT_METER from the catch, and the UI-thread check sends it again
				// whenever mVelveRiaMeter is still null.
				new Thread(new Runnable(){
					public void run(){ 
						Looper.prepare();
				try {
					mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);
					Log.e(TAG, "VelveRia reference is NULL: " + (mVelveRiaMeter==null));
					Log.e(TAG, "mConnection reference is NULL: " + (mConnection==null));
				} catch (Exception e) {
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (mVelveRiaMeter == null) {
							meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);	
						} 
					}
				});
				// Quitting before loop() makes loop() return at once, so the thread ends after
				// detection.
				Looper.myLooper().quit();
				Looper.loop(); 
			}
		}).start();

		}
	};
	/**
	 * Receives library events: what 1 is a state change. arg1 4 detects the meter into
	 * mVelveRiaMeter, and arg1 6 forwards SCANED_DEVICE so meterCommuHandler starts the BLE
	 * connect.
	 */
	private Handler mBTConnectionHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1: // connection state change
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
					case 1:
					case 2:
						break;
					case 4:
						try {
							if (DEBUG) Log.d(DEBUG_TAG, "mBTConnectionHandler -> set mVelveRiaMeter. mConnection isNull: " + (null == mConnection));
							mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);
						} catch (Exception e) {
							// A failed or null detection is only logged by the catch below;
							// mVelveRiaMeter then stays as it was, so getValue's null path keeps
							// retrying.
							throw new NotSupportMeterException();
						}

						if (mVelveRiaMeter == null) {
							throw new NotSupportMeterException();
						}
						break;
					case 6:
						meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_SCANED_DEVICE);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				if (DEBUG) Log.d(DEBUG_TAG, "mBTConnectionHandler::handleMessage -- Message: " + msg.what);
			} catch (NotSupportMeterException e) {
				Log.e(TAG, "not support meter", e);
			}
		}
	};
	/**
	 * Null means no meter is detected; getValue chooses between reconnecting and reading on this
	 * field, and clears it after a read with no new records.
	 */
	private AbstractMeter mVelveRiaMeter = null;
	Date date_getValue = new Date();

	@SuppressLint("SimpleDateFormat")
	public void getValue() {
		try {
			if (mVelveRiaMeter == null) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!redirectFlag) {
							if (DEBUG) Log.d(DEBUG_TAG, "getValue -> connectMeter (handler). mVelveRiaMeter is NULL mConnection isNull: " + (null == mConnection));
							setupAndroidBluetoothConnection();
				        	connectMeter();
						}
					}
				}, 10000); 
				
				
			} else {
				Log.e(DEBUG_TAG, "VelveRiaMeter reference is NOT NULL");
					// Example: the meter holds 12 records and "SC" is 9, so last_count is 3 and
					// storage indexes 0, 1 and 2 are read. If the meter holds 9 or fewer, the else
					// branch runs and nothing is imported.
					int meterCount = mVelveRiaMeter.getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.CurrentUser).getStorageNumber();
					Log.e(TAG, "Number of Records = " + meterCount);
					SharedPreferences shared = getSharedPreferences(STORAGE_COUNT, 0);
					final SharedPreferences.Editor editor = shared.edit();
					int shared_count = shared.getInt("SC", 0);
					Log.e(TAG, "Shared Count = " + shared_count);

					if ((meterCount > 0) && (meterCount > shared_count)) {
						int last_count = meterCount - shared_count;
						String[] readings = new String[last_count];
						String[] mdate = new String[last_count];
						String[] prompt_flag = new String[last_count];
						List<AbstractRecord> recordList = new ArrayList<AbstractRecord>();
						final Intent i = new Intent(this, ShowGlucoseActivity.class);
						int index = 0;

						for (int r = 0; r < last_count; r++) {
							AbstractRecord record = mVelveRiaMeter.getStorageDataRecord(r,
									PCLinkLibraryEnum.User.CurrentUser);

							recordList.add(record);
						}

						// Only BloodGlucoseRecord entries are stored and advance index, so array
						// slots for other record kinds stay null.
						for (AbstractRecord data : recordList) {
							if (data instanceof BloodGlucoseRecord) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"MM/dd/yyyy hh:mm:ss aa", Locale.US);
								String md = sdf.format(((BloodGlucoseRecord) data).getMeasureTime());
								int value = ((BloodGlucoseRecord) data).getGlucoseValue();
								String type = ((BloodGlucoseRecord) data).getType().toString();
								Log.e("VALUES", "MEASUREMENT DATE: " + md + "VALUE: " + value + "TYPE: " + type);
								// Maps the meter's type names to prompt flags: General and empty
								// become "3", PC "2", AC "1", QC "7"; any other name is stored
								// unchanged.
								if (type.equals("General")) {
									type = "3";
								} else if (type.equals("PC")) {
									type = "2";
								} else if (type.equals("AC")) {
									type = "1";
								} else if (type.equals("QC")) {
									type = "7";

								} else if (type.equals("")) {
									type = "3";

								}

								// The first glucose record goes through glucose_valuew, which sets
								// glucoseId, and its value is shown on the result screen; every
								// later one is stored through glucose_old_value.
								if ((index == 0)) {
									Log.e("***************************",
											"++++++++++++++++++++++++" + value);
									readings[index] = value + "";
									mdate[index] = md + "";
									prompt_flag[index] = type + "";
									glucose_valuew(readings[index], mdate[index],
											prompt_flag[index]);
									i.putExtra("text", readings[index]);
								} else {
									Log.e("@@@@@@@@@@@@@@@@@@@@@@@@@",
											"===============================+" + value);
									readings[index] = value + "";
									mdate[index] = md + "";
									prompt_flag[index] = type + "";
									glucose_old_value(readings[index],
											mdate[index], prompt_flag[index]);
								}
								index++;
							}
						}
						i.putExtra("glucoseid", glucoseId);
						i.putExtra("Reading", "output");
						try {
							// "SC" is saved before the meter is switched off, so the next visit
							// reads only records added after this one. A failure here is logged,
							// and the result screen is still scheduled.
							editor.putInt("SC", meterCount);
							editor.commit();
							mVelveRiaMeter.turnOffMeterOrBluetooth(0);
							if(null != mConnection) {
								disconnectMeter();
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}

						// The result screen opens 3 seconds later on the main thread.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							public void run() {
								startActivity(i);
							}
						}, 3000);

					}else {
						try {
							// No new records: switch the meter off, disconnect, forget the meter
							// and retry the whole connection 5 seconds later.
							mVelveRiaMeter.turnOffMeterOrBluetooth(0);
							if(null != mConnection) {
								disconnectMeter();
							}
							if (null != mVelveRiaMeter) {
								mVelveRiaMeter = null;
							}

							Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Runnable() {
								public void run() {
									if (DEBUG) Log.d(DEBUG_TAG, "getPairedDevices -> getPairedDevices (handler). mConnection isNull: " + (null == mConnection));
									// Flags are cleared so getPairedDevices passes its guard. A
									// new connection is made if disconnectMeter has cleared
									// mConnection by then.
									is_paired = false;
									conSuccess = false;
									getPairedDevices();
								}
							}, 5000);
							

						} catch (Exception e) {
							e.printStackTrace();
							
						}
					}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Saves the first imported reading with InsertGlucoseMeasurement_TD and keeps its id in
	 * glucoseId. When "flow" is 1 the section date is first set to the patient time-zone time;
	 * otherwise the stored value, or "0", is used.
	 */
	private void glucose_valuew(String value, String date, String prompt_flag_value) {

		int measurement_id;
		Glucose_db dbGlucose = new Glucose_db(this);

		ClassMeasurement glucose_data = new ClassMeasurement();

		SharedPreferences sharedpreferences_flow = getSharedPreferences(
				CommonUtilities.USER_FLOW_SP, 0);
		if (sharedpreferences_flow.getInt("flow", 0) == 1) {
			SharedPreferences sect = getSharedPreferences("sectiondate", 0);
			final SharedPreferences.Editor editor = sect.edit();
			String dateTime = Util.get_patient_time_zone_time(this);
			editor.putString("sectiondate", dateTime);
			editor.commit();
		}

		// Turns lowercase dotted day markers into AM/PM before storing the date.
		date = date.replace("p.m.", "PM");
		date = date.replace("a.m.", "AM");
		glucose_data.setLast_Update_Date(date);
		glucose_data.setStatus(0);
		glucose_data.setGlucose_Value(Integer.parseInt(value.toString()));
		glucose_data.setInputmode(0);
		SharedPreferences sect = getSharedPreferences("sectiondate", 0);
		String section = sect.getString("sectiondate", "0");
		SharedPreferences shared = getSharedPreferences(
				CommonUtilities.USER_TIMESLOT_SP, 0);
		// Timeslot comes from preferences, "AM" if none is stored.
		String timeslot = shared.getString("timeslot", "AM");
		glucose_data.setSectionDate(section);
		glucose_data.setTimeslot(timeslot);
		Log.e(TAG, "Prompt_flag: " + prompt_flag_value);
		glucose_data.setPrompt_flag(prompt_flag_value);
		Log.e(TAG, "Saving Glucose value to db from bluetooth device");
		measurement_id = dbGlucose.InsertGlucoseMeasurement_TD(glucose_data);
		glucoseId = measurement_id;

	}

	/**
	 * Unlike glucose_valuew, sets no timeslot, always uses the current patient time as section
	 * date, uses InsertGlucoseMeasurement and then marks the new row valid.
	 */
	private void glucose_old_value(String value, String date,
			String prompt_flag_value) {
		int measurement_id;
		Glucose_db dbGlucose = new Glucose_db(this);
		String dateTime = Util.get_patient_time_zone_time(this);
		ClassMeasurement glucose_data = new ClassMeasurement();

		date = date.replace("p.m.", "PM");
		date = date.replace("a.m.", "AM");
		glucose_data.setLast_Update_Date(date);
		glucose_data.setStatus(0);
		glucose_data.setGlucose_Value(Integer.parseInt(value.toString()));
		glucose_data.setInputmode(0);
		glucose_data.setSectionDate(dateTime);
		Log.e(TAG, "Prompt_flag: " + prompt_flag_value);
		glucose_data.setPrompt_flag(prompt_flag_value);
		Log.e(TAG, "Saving Glucose value to db from bluetooth device");
		measurement_id = dbGlucose.InsertGlucoseMeasurement(glucose_data);
		dbGlucose.UpdateglucoseData_as_valid(measurement_id);

	}

	BackgroundThread backgroundThread;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onStop() {
		try {
			redirectFlag = true;
			if(null != mConnection) {
				disconnectMeter();
			}
			if(mScanning)
			{
				mScanning = false;
			}
			if(onoffReceiver!=null)
			{
				unregisterReceiver(onoffReceiver);	
			}
			
		} catch (Exception e) {
		}
		
		super.onStop();
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION: {
				try {
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						Log.d("ss", "coarse location permission granted");
						CheckBlueToothState();
					}
					else
					{
						Intent intent = new Intent(getApplicationContext(), GlucoseEntry.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}               
				}
				catch (Exception e)
				{}
			}
		}
	}
	
	/**
	 * Inserts a colon after every two characters. Example: "AABBCCDDEEFF" becomes
	 * "AA:BB:CC:DD:EE:FF", 17 characters. Null, empty or odd-length input gives "".
	 */
	private String getForaMAC(String mac)
	{
		if (mac == null || mac.length() == 0 || mac.length() % 2 != 0) return "";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < mac.length()) {

			sb.append(mac.substring(i, i + 2));
			sb.append(":");
			i = i + 2;
		}
		String tmp = sb.toString();
		mac = tmp.substring(0, tmp.length() -1);
		Log.i(TAG," : Connect to macAddress "+mac);
		// Only 12 input characters give 17 characters here, so other even lengths, such as 10
		// characters giving 14, also return "".
		if (mac.trim().length() == 17)
		return mac;
		else
		return "";
	}
	
	/**
	 * Short countdown whose end triggers the welcome text. setRunning sets cnt to 6, and cnt is
	 * checked after each 60 ms sleep. The values 6 down to 0 take seven sleeps, about 420 ms.
	 */
	public class BackgroundThread extends Thread {
		volatile boolean running = false;
		int cnt;

		void setRunning(boolean b) {
			running = b;
			cnt = 6;
		}

		public void run() {
			while (running) {
				try {
					sleep(60);
					if (cnt-- == 0) {
						running = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Posted even if a sleep was interrupted, so the welcome step still runs.
			handler.sendMessage(handler.obtainMessage());
		}
	}
	/*
	 * Bluetooth Discovery
	 */

	private BroadcastReceiver onoffReceiver = new BroadcastReceiver() {
		// Five seconds after the adapter reports STATE_OFF, if it is still off,
		// CheckBlueToothState runs again and turns it back on; once the screen is leaving, the
		// receiver unregisters itself instead.
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if(state == BluetoothAdapter.STATE_OFF) {
				
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  try {
							if (!mBluetoothAdaptere.isEnabled()) {
								
								if (!redirectFlag) {

									CheckBlueToothState();
								} else {
									unregisterReceiver(onoffReceiver);
								}
							}
						} catch (Exception e) {
							
							Log.e(TAG, "onOffReceiver" + e.getMessage());
						}
				  }
				}, 5000);

				
			}
			}
		}
	};

	/*
	 * Bluetooth Discovery ENDS
	 */

	public void errorShow(String text) {

		// Shows the text at full opacity, then three seconds later starts a fade and sets the view
		// GONE. The timer is cancelled inside its first run, so despite the 3000 ms period it
		// fires once.
		txt_errorMsg.setVisibility(View.VISIBLE);
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1f);
		txt_errorMsg.setText(text);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {
				runOnUiThread(new Runnable() {

					public void run() {
						/* ANIMATION */
						txt_errorMsg.animate().alpha(0f);
						/* THE END */
						txt_errorMsg.setVisibility(View.GONE);
						timer.cancel();
					}
				});
			}
		}, 3000, 3000);
	}
	
	@Override
	protected void onResume(){
		// Each resume starts clean: retries are allowed again and mConnection is dropped so a
		// fresh connection is built.
		redirectFlag = false;
		is_paired = false;
		mConnection = null;
		try {
			// API 23 and later need the coarse location permission at runtime, and API 24 and
			// later also need location turned on. Otherwise a settings request is shown and no
			// connection starts on this pass.
			if(Build.VERSION.SDK_INT >= 23)
			{
				if (getApplicationContext().checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
					requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_COARSE_LOCATION);
				else
				{
					if(Build.VERSION.SDK_INT >= 24 && !Util.isLocationOn(this))
				   	 	Util.displayLocationSettingsRequest(this);
					else
				   	 	CheckBlueToothState();
				}
			}
			else
			{
				CheckBlueToothState();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		super.onResume();		
		
	}

	@Override
	protected void onPause() {
		try {
			// Stops pending retries before tearing down the connection and the receiver;
			// exceptions, such as unregistering a receiver that was never registered, are ignored.
			redirectFlag = true;
			if(null != mConnection) {
				disconnectMeter();
			}
			if(onoffReceiver!=null)
			{
			unregisterReceiver(onoffReceiver);
			}
		} catch (Exception e) {
		}
		super.onPause();

	}
	/**
	 * Runs on its own Looper thread. The listener is cleared before LeDisconnect so no callbacks
	 * arrive during teardown, and mConnection becomes null, unless already replaced, so setup
	 * creates a new one.
	 */
	private void disconnectMeter() {
		final AndroidBluetoothConnection connection = mConnection;
		Thread thread = new Thread(new Runnable(){
			public void run(){ 
				
				Looper.prepare();
				
				try {

					connection.setLeConnectedListener(null);
					connection.LeDisconnect();
					if (mConnection == connection) {
						mConnection = null;
					}
					
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);

				}
				Looper.myLooper().quit();
				Looper.loop(); 
			}
		});
		thread.start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Drops the animation background so its frames can be released.
		rocketImage.setBackground(null);
		if(meterCommuHandler!=null)
		meterCommuHandler = null;
	}

	/**
	 * Empty, so the back key does nothing on this screen; it is left through manual entry or the
	 * result screen.
	 */
	@Override
	public void onBackPressed() {
	}
	/**
	 * On SCANED_DEVICE, looks up the paired device for the address the connection reports and
	 * starts the BLE connection to it; every other code is only logged.
	 */
	private Handler meterCommuHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESSAGE_STATE_SCANED_DEVICE: 
				Log.d(DEBUG_TAG, "meterCommuHandler -- connected device address: " + mConnection.getConnectedDeviceAddress());
				BluetoothDevice device = BluetoothUtil.getPairedDevice(mConnection.getConnectedDeviceAddress());

				mConnection.LeConnect(getApplicationContext(), device);
				break;
			default:
				break;
			}
			if (DEBUG) Log.d(DEBUG_TAG, "meterCommuHandler::handleMessage -- Message: " + msg.what);
		}
	};
}
