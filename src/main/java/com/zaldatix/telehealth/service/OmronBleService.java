/*
 * Connects the app to a Blood Pressure meter over Bluetooth LE and forwards its values to a
 * listener. Callers get the service through the binder and must call setCurrentContext first.
 * BleScan feeds advertisements to the listener, and BleConnectDev opens a link. mGattCallback then
 * chains its GATT requests: each callback issues the next request from the mReads queue. mGatt is
 * shared between the caller's thread and the Bluetooth callbacks, and both sides change it only
 * while holding the service's lock.
 */
package com.zaldatix.telehealth.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.zaldatix.telehealth.IBleListener;
import android.util.Log;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service that talks GATT to an Omron blood pressure meter and reports to the IBleListener
 * given with setCurrentContext. Once the services are found it writes the tablet's time to the
 * meter's Current Time (if setWriteCts), reads the current time, the Blood Pressure Feature and
 * the battery level, then turns on indications of the Blood Pressure Measurement, each step in
 * the callback of the one before. A link that the meter drops is reported as
 * BleConnectionStateRecv(3); BleDisconnect ends the link and reports BleDisConnected.
 */
public class OmronBleService extends Service {

	private static final String TAG = "OmronBleService";
	public static final UUID Blood_Pressure_SERVICE_UUID = uuid16(0x1810);
	private static final UUID BPM_UUID = uuid16(0x2A35);
	private static final UUID BPF_UUID = uuid16(0x2A49);
	private static final UUID CTS_SERVICE_UUID = uuid16(0x1805);
	private static final UUID CURRENT_TIME_UUID = uuid16(0x2A2B);
	private static final UUID BATTERY_SERVICE_UUID = uuid16(0x180F);
	private static final UUID BATTERY_LEVEL_UUID = uuid16(0x2A19);
	private static final UUID CCCD_UUID = uuid16(0x2902);

	private final IBinder mBinder = new MyServiceLocalBinder();
	/**
	 * Filled in onServicesDiscovered and emptied one entry per read callback by nextStep, so each
	 * read starts only after the previous one has finished.
	 */
	private final LinkedList<BluetoothGattCharacteristic> mReads = new LinkedList<BluetoothGattCharacteristic>();
	private Context mContext;
	private IBleListener mListener;
	private BluetoothAdapter mAdapter;
	private BluetoothDevice mDevice;
	private BluetoothGatt mGatt;
	private boolean mAssistPairing;
	private boolean mWriteCts;

	public class MyServiceLocalBinder extends Binder {
		public OmronBleService getService() {
			return OmronBleService.this;
		}
	}

	/**
	 * Puts the 16-bit id into the Bluetooth base UUID, so 0x1810 becomes
	 * 00001810-0000-1000-8000-00805f9b34fb.
	 */
	private static UUID uuid16(int id) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stops scanning and releases the link, so neither callback keeps reporting to the
		// listener after the service is gone.
		BleScanOff();
		closeGatt();
		super.onDestroy();
	}

	public void setCurrentContext(Context context, IBleListener.Stub listener) {
		mContext = context;
		mListener = listener;
		// BleScan, BleConnectDev and the callbacks use these fields without null checks, so this
		// method must run first. BleScanOff checks for a null adapter, so onDestroy still works
		// without it.
		mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** When on, a meter that is not bonded yet is asked to bond before connecting. */
	public void setAssistPairing(boolean assistPairing) {
		mAssistPairing = assistPairing;
	}

	public void setWriteCts(boolean writeCts) {
		mWriteCts = writeCts;
	}

	private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				mListener.BleAdvCatchDevice(device);
			} catch (RemoteException e) {
				Log.e(TAG, "BleAdvCatchDevice failed");
			}
		}
	};

	/** Every advertisement of a device offering one of the services goes to BleAdvCatchDevice. */
	public void BleScan(UUID[] serviceUuids) {
		mAdapter.startLeScan(serviceUuids, mScanCallback);
	}

	public void BleScanOff() {
		if (mAdapter != null)
			mAdapter.stopLeScan(mScanCallback);
	}

	public void BleConnectDev(BluetoothDevice device) {
		// Any earlier link is disconnected and closed first, so the service holds at most one GATT
		// connection.
		closeGatt();
		mDevice = device;
		try {
			mListener.BleAdvCatch();
		} catch (RemoteException e) {
			Log.e(TAG, "BleAdvCatch failed");
		}
		// Bonding is only started here; connectGatt runs straight after without waiting for the
		// bond to finish.
		if (mAssistPairing && device.getBondState() == BluetoothDevice.BOND_NONE)
			device.createBond();
		mGatt = device.connectGatt(mContext, false, mGattCallback);
	}

	public void BleDisconnect() {
		closeGatt();
		try {
			mListener.BleDisConnected();
		} catch (RemoteException e) {
			Log.e(TAG, "BleDisConnected failed");
		}
	}

	public String BleGetLocalName() {
		return mDevice == null ? "" : mDevice.getName();
	}

	public String BleGetAddress() {
		return mDevice == null ? "" : mDevice.getAddress();
	}

	private synchronized void closeGatt() {
		// The field is read and cleared under the lock. A disconnect callback that arrives later
		// for this link then finds mGatt changed and leaves a newer connection alone.
		BluetoothGatt gatt = mGatt;
		mGatt = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
		BluetoothGattService s = gatt.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	/** Current Time value: year (little-endian), month, day, hours, minutes, seconds, day of week (Monday 1), fractions, adjust reason (manual). */
	private static byte[] currentTime() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar numbers Sunday 1 to Saturday 7. Monday gives (2+5)%7+1 = 1 and Sunday gives
		// (1+5)%7+1 = 7.
		int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// The year goes low byte first, so 2024 (0x07E8) becomes E8 then 07. The month gets +1
		// because Calendar counts months from 0.
		return new byte[] { (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0, 1 };
	}

	/** The next pending read, or, when none is left, the indications of the measurement. */
	private void nextStep(BluetoothGatt gatt) {
		while (!mReads.isEmpty()) {
			// A read that fails to start is dropped and the loop tries the next one, so the chain
			// does not stall. A started read returns here because onCharacteristicRead calls
			// nextStep again.
			if (gatt.readCharacteristic(mReads.poll()))
				return;
		}
		BluetoothGattCharacteristic bpm = characteristic(gatt, Blood_Pressure_SERVICE_UUID, BPM_UUID);
		// Without the measurement characteristic or its descriptor, the chain ends and no
		// indications are turned on.
		if (bpm == null || bpm.getDescriptor(CCCD_UUID) == null)
			return;
		// Enabling the local callback and writing the descriptor to the meter are both needed
		// before onCharacteristicChanged receives measurements.
		gatt.setCharacteristicNotification(bpm, true);
		BluetoothGattDescriptor cccd = bpm.getDescriptor(CCCD_UUID);
		cccd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		gatt.writeDescriptor(cccd);
	}

	private void deliver(BluetoothGattCharacteristic c) {
		byte[] value = c.getValue();
		try {
			// Values of any other characteristic are ignored.
			if (BPM_UUID.equals(c.getUuid()))
				mListener.BleBpmDataRecv(value);
			else if (BPF_UUID.equals(c.getUuid()))
				mListener.BleBpfDataRecv(value);
			else if (CURRENT_TIME_UUID.equals(c.getUuid()))
				mListener.BleCtsDataRecv(value);
			else if (BATTERY_LEVEL_UUID.equals(c.getUuid()))
				mListener.BleBatteryDataRecv(value);
		} catch (RemoteException e) {
			Log.e(TAG, "delivery of " + c.getUuid() + " failed");
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			try {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					mListener.BleConnectionStateRecv(2);
					mListener.BleConnected();
					// The discovery result arrives in onServicesDiscovered, which starts the write
					// and read chain.
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					synchronized (OmronBleService.this) {
						gatt.close();
						// The comparison keeps a late callback from an old link from clearing a
						// connection opened since.
						if (mGatt == gatt)
							mGatt = null;
					}
					mListener.BleConnectionStateRecv(3);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "connection state report failed");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic cts = characteristic(gatt, CTS_SERVICE_UUID, CURRENT_TIME_UUID);
			// Clearing first keeps entries left from an earlier link from being read on this one.
			mReads.clear();
			// Reads run in this order: current time, feature, battery. Any characteristic the
			// meter lacks is skipped.
			for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] { cts,
					characteristic(gatt, Blood_Pressure_SERVICE_UUID, BPF_UUID),
					characteristic(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID) }) {
				if (c != null)
					mReads.add(c);
			}
			if (mWriteCts && cts != null) {
				cts.setValue(currentTime());
				// A started write continues in onCharacteristicWrite. If the write does not start,
				// the reads begin at once. After a write, the current-time read returns the time
				// just set.
				if (gatt.writeCharacteristic(cts))
					return;
			}
			nextStep(gatt);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The write status is not checked, so the chain goes on whether or not the meter
			// accepted the time.
			nextStep(gatt);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed read is not delivered, but nextStep still runs so the remaining steps
			// happen.
			if (status == BluetoothGatt.GATT_SUCCESS)
				deliver(characteristic);
			nextStep(gatt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Indications of the Blood Pressure Measurement arrive here once the descriptor write
			// has turned them on.
			deliver(characteristic);
		}
	};
}
