/*
 * Reads one blood pressure reading from a Bluetooth meter and stores it. onCreate builds the
 * screen and finishes at once when there is no enabled adapter. onResume opens an auto-connect
 * GATT link to the address in the "macaddress" extra. The callback then discovers services, turns
 * on indications and hands each measurement to parseMeasurement. parseMeasurement decodes on the
 * Bluetooth thread and posts the range check and save to the UI thread. The saved flag lets only
 * the first plausible reading be stored, and it tells the disconnect handler whether to relaunch
 * the screen. onPause closes the link, so each resume starts a fresh one.
 */
package com.zaldatix.telehealth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Blood pressure reader for the A&D Bluetooth smart meter (also used for Wellex): connects over
 * GATT to the "macaddress" extra, turns on indications of the standard Blood Pressure Measurement
 * and saves the first reading the way P724BpSmart does. When the meter drops the link before a
 * reading, the screen restarts to connect again.
 */
@SuppressLint("NewApi")
public class AandDSmart extends Titlewindow {
	/**
	 * Standard Bluetooth identifiers: the Blood Pressure service (0x1810), its Blood Pressure
	 * Measurement characteristic (0x2A35) and the Client Characteristic Configuration descriptor
	 * (0x2902) that switches indications on.
	 */
	public static final UUID BLOOD_PRESSURE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	public static final UUID BP_MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * save uses this helper to insert the reading and to get the row id handed to
	 * ShowPressureActivity.
	 */
	Pressure_db dbcreatepressure = new Pressure_db(this);

	private String pageName = "Blood Pressure Sensor Page";
	private String TAG = "AandDSmart";
	private TextView txt_errorMsg;
	TextView txtwelcom, txtReading;
	ImageView rocketImage;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothGatt mBluetoothGatt;
	String macAddress;
	/**
	 * Becomes true on the UI thread just before save runs. While it is false, a disconnect
	 * relaunches the screen, and a second indication is not stored.
	 */
	boolean saved = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// discoverServices is called inside the log message, and only its boolean result
				// is logged, so removing this line would also stop service discovery.
				Log.i(TAG, "Connected to GATT server: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// Closing the client here and clearing the field leaves onPause nothing to close
				// again.
				gatt.close();
				mBluetoothGatt = null;
				// The meter dropped the link before any reading was saved. Relaunching with the
				// same intent keeps the "macaddress" extra, so the new instance reconnects in its
				// own onResume. The callback runs off the main thread, hence runOnUiThread.
				if (!saved) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(getIntent());
							finish();
						}
					});
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(BLOOD_PRESSURE);
			BluetoothGattCharacteristic measurement = service == null ? null : service.getCharacteristic(BP_MEASUREMENT);
			// Without the service, the characteristic or its configuration descriptor, indications
			// are never enabled, and the screen just waits until the link drops.
			if (measurement == null || measurement.getDescriptor(CCCD) == null) {
				Log.e(TAG, "no blood pressure measurement, status " + status);
				return;
			}
			// Both steps are needed. The local call routes changes to onCharacteristicChanged, and
			// the descriptor write asks the meter to send them. Indication is the mode the
			// standard defines for this characteristic.
			gatt.setCharacteristicNotification(measurement, true);
			BluetoothGattDescriptor descriptor = measurement.getDescriptor(CCCD);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Only the measurement characteristic carries a reading; any other change is ignored.
			if (BP_MEASUREMENT.equals(characteristic.getUuid()))
				parseMeasurement(characteristic.getValue());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aand_dsmart);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

		txt_errorMsg = (TextView) findViewById(R.id.txt_errorMsg);
		mBluetoothAdapter = ((BluetoothManager) getBaseContext().getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// With this false, Titlewindow's options menu hides the Support item on this screen.
		appClass.isSupportEnable = false;
		// A missing or malformed address fails checkBluetoothAddress in onResume, so no connection
		// is attempted.
		macAddress = getIntent().getStringExtra("macaddress");

		Button btnmanual = (Button) findViewById(R.id.manuval);
		txtwelcom = (TextView) findViewById(R.id.txtwelcome);
		txtReading = (TextView) findViewById(R.id.takereading);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");
		txtwelcom.setTypeface(font, Typeface.BOLD);
		txtReading.setTypeface(font, Typeface.NORMAL);

		rocketImage = (ImageView) findViewById(R.id.loading);
		rocketImage.setBackgroundResource(R.drawable.rocket);
		((AnimationDrawable) rocketImage.getBackground()).start();
		// The rocket animation is already running but stays hidden until the welcome text's
		// slide-up ends.
		rocketImage.setVisibility(View.INVISIBLE);
		txtwelcom.setText(getString(R.string.enterpressurebluetooth));
		ObjectAnimator animPlz = ObjectAnimator.ofFloat(txtwelcom, "translationY", 0, -50).setDuration(1000);
		animPlz.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				rocketImage.setVisibility(View.VISIBLE);
			}
		});
		animPlz.start();

		String errorMsg = getSharedPreferences("ERROR_MSG", 0).getString("bluetooth_error", "-1");
		// With no adapter or Bluetooth switched off, the screen reports and finishes. The
		// isFinishing check in onResume then stops a connect attempt, and the return skips wiring
		// the manual button.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			errorShow(errorMsg);
			Toast.makeText(getBaseContext(), "no adapter found", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		btnmanual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appClass.appTracking(pageName, "Click on Manual entry button");
				startActivity(new Intent(getApplicationContext(), PressureEntry.class));
				finish();
			}
		});
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		txtwelcom.postDelayed(new Runnable() {
			public void run() {
				// The half-second delay lets the layout settle before a screen reader is sent
				// focus on the welcome text.
				txtwelcom.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 500);
	}

	/** autoConnect: the link comes up when the meter next advertises, i.e. after a measurement. */
	@Override
	protected void onResume() {
		super.onResume();
		// Connects only once per resume: the field is null after onPause or a disconnect, and
		// autoConnect=true waits for the meter to advertise rather than failing at once.
		if (!isFinishing() && mBluetoothGatt == null && BluetoothAdapter.checkBluetoothAddress(macAddress))
			mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(macAddress).connectGatt(getBaseContext(), true, mGattCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the GATT client whenever the screen leaves the foreground. A reading that
		// arrives while paused is therefore not received.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Blood Pressure Measurement: flags, then systolic, diastolic and mean arterial pressure as
	 * SFLOATs (kPa when flag bit 0 is set, else mmHg); a 7-byte time stamp if bit 1, the pulse
	 * rate as SFLOAT if bit 2.
	 */
	private void parseMeasurement(byte[] value) {
		GattByteBuffer bbuf = GattByteBuffer.wrap(value);
		int flags = bbuf.getUint8();
		// Bit 0 of the flags means kPa, which is converted to mmHg. For example, 16.0 kPa ×
		// 7.50062 = 120.01, which rounds to 120.
		float factor = (flags & 0x01) != 0 ? 7.50062f : 1f;
		// The buffer reads in order, so systolic must come before diastolic.
		final int sysValue = Math.round(bbuf.getSfloat16() * factor);
		final int diaValue = Math.round(bbuf.getSfloat16() * factor);
		// Mean arterial pressure is read only to move past it to the optional fields.
		bbuf.getSfloat16();
		if ((flags & 0x02) != 0)
			bbuf.skip(7);
		// The pulse is not scaled by the kPa factor. When flag bit 2 is clear, pul is 0, which
		// fails the range check, so such a reading is never saved.
		final int pul = (flags & 0x04) != 0 ? Math.round(bbuf.getSfloat16()) : 0;
		Log.d(TAG, "your blood pressure is systolic " + sysValue + " diastolic " + diaValue + " pulse " + pul);
		runOnUiThread(new Runnable() {
			public void run() {
				// The check and set of saved happen on the UI thread, so a second indication
				// cannot trigger a second save. Every value must lie strictly between 0 and 999.
				// For example, 120/80 with pulse 72 is saved, while 120/80 with pulse 0 is
				// dropped.
				if (!saved && sysValue > 0 && diaValue > 0 && pul > 0 && sysValue < 999 && diaValue < 999 && pul < 999) {
					saved = true;
					save(sysValue, diaValue, pul);
				}
			}
		});
	}

	private void save(int sys, int dia, int pul) {
		// In the home flow (flow 1, set by Titlewindow.homeClick), the section date is stamped
		// now. commit writes it before the record below reads "sectiondate", so the reading
		// carries this stamp.
		if (getSharedPreferences(CommonUtilities.USER_FLOW_SP, MODE_PRIVATE).getInt("flow", 0) == 1) {
			SharedPreferences.Editor edit = getSharedPreferences("sectiondate", MODE_PRIVATE).edit();
			edit.putString("sectiondate", Util.get_patient_time_zone_time(this));
			edit.commit();
		}
		ClasssPressure pressure = new ClasssPressure();
		// An unknown patient id falls back to "-1", and a missing timeslot falls back to "AM".
		pressure.setPatient_Id(getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE).getString("patient_id", "-1"));
		pressure.setSystolic(sys);
		pressure.setDiastolic(dia);
		pressure.setPulse(pul);
		pressure.setInputmode(0);
		pressure.setTimeslot(getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, MODE_PRIVATE).getString("timeslot", "AM"));
		pressure.setSectionDate(getSharedPreferences("sectiondate", MODE_PRIVATE).getString("sectiondate", "0"));
		pressure.setPrompt_flag("4");
		// The returned id is passed to ShowPressureActivity as "pressureid".
		int lastinsert_id = dbcreatepressure.InsertPressure(pressure);

		Intent intent = new Intent(this, ShowPressureActivity.class);
		// The three values travel as strings, and the row id travels as an int.
		intent.putExtra("sys", "" + sys);
		intent.putExtra("dia", "" + dia);
		intent.putExtra("pulse", "" + pul);
		intent.putExtra("pressureid", lastinsert_id);
		startActivity(intent);
		finish();
	}

	public void errorShow(String value) {
		txt_errorMsg.setVisibility(View.VISIBLE);
		// Cancelling any running fade and resetting alpha makes a repeated call show the message
		// fully again.
		txt_errorMsg.animate().cancel();
		txt_errorMsg.setAlpha(1.0f);
		txt_errorMsg.setText(value);
		final Timer timer = new Timer();
		// The task first fires after 3 s. It cancels the timer on that first run, so the 3 s
		// repeat period never produces a second run.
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
