// Stands in for the Velveria PCLink SDK's AndroidBluetoothConnection (outside code, not to be had): carries the meter frames over RFCOMM or BLE GATT.
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * State changes go to the handler as message 1 with the state in arg1. BLE: LeListen scans for a
 * meter of the paired list (STATE_SCANNED), LeConnect opens GATT and turns on notifications of
 * the meter's data characteristic (onDescriptorWrite_Complete), LeConnected wakes the meter up,
 * and its first answer comes as onCharacteristicChanged_Notify. Classic: listen accepts the
 * meter on an RFCOMM socket (STATE_CONNECTED). Received bytes queue up for receive().
 */
public class AndroidBluetoothConnection extends AbstractConnection {

	public interface LeConnectedListener {
		void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);

		void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

		void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_LE_CONNECTED = 3,
			STATE_CONNECTED = 4, STATE_SCANNED = 6;
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler mHandler;
	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final List<String> mPairedAddresses = new ArrayList<String>();
	private final LinkedBlockingQueue<Integer> mRxQueue = new LinkedBlockingQueue<Integer>();
	private int mState = STATE_NONE;
	private String mConnectedAddress;
	private LeConnectedListener mLeListener;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mDataCharacteristic;
	private boolean mFirstNotify;
	private BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public AndroidBluetoothConnection(Handler handler) {
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	public String getConnectedDeviceAddress() {
		return mConnectedAddress;
	}

	/** Takes the addresses under BLE_PAIRED_METER_ADDR_0 .. count-1. */
	public void updatePairedList(Map<String, String> list, int count) {
		mPairedAddresses.clear();
		for (int i = 0; i < count; i++) {
			String address = list.get("BLE_PAIRED_METER_ADDR_" + i);
			if (address != null)
				mPairedAddresses.add(address.toUpperCase());
		}
	}

	public void setLeConnectedListener(LeConnectedListener listener) {
		mLeListener = listener;
	}

	private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (getState() == STATE_LISTEN && mPairedAddresses.contains(device.getAddress().toUpperCase())) {
				mAdapter.stopLeScan(this);
				mConnectedAddress = device.getAddress();
				setState(STATE_SCANNED);
			}
		}
	};

	public void LeListen() {
		setState(STATE_LISTEN);
		mAdapter.startLeScan(mScanCallback);
	}

	public void LeConnect(Context context, BluetoothDevice device) {
		setState(STATE_CONNECTING);
		mGatt = device.connectGatt(context, false, mGattCallback);
	}

	/** Called once notifications are on: wakes the meter, whose answer is the first notification. */
	public void LeConnected(BluetoothDevice device) {
		mConnectedAddress = device.getAddress();
		mFirstNotify = true;
		setState(STATE_LE_CONNECTED);
		send(MeterCmdService.createTx22Cmd(CmdType.WakeUpMeter));
	}

	/** Ends the scan and any GATT or RFCOMM link. */
	public void LeDisconnect() {
		mAdapter.stopLeScan(mScanCallback);
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
		mDataCharacteristic = null;
		try {
			if (mServerSocket != null)
				mServerSocket.close();
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
		}
		mServerSocket = null;
		mSocket = null;
		mOutStream = null;
		setState(STATE_NONE);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && mLeListener != null) {
				mLeListener.onConnectionStateChange_Disconnect(gatt, status, newState);
			}
		}

		/** The meter's data characteristic is the one that both notifies and takes writes. */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int p = c.getProperties();
					if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 && mDataCharacteristic == null) {
						mDataCharacteristic = c;
						gatt.setCharacteristicNotification(c, true);
						BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
						if (cccd != null) {
							cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(cccd);
						}
					}
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (mLeListener != null)
				mLeListener.onDescriptorWrite_Complete(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			for (byte b : characteristic.getValue())
				mRxQueue.add(b & 0xFF);
			if (mLeListener == null)
				return;
			if (mFirstNotify) {
				mFirstNotify = false;
				mLeListener.onCharacteristicChanged_Notify(gatt, characteristic);
			} else {
				mLeListener.onCharacteristicChanged(gatt, characteristic);
			}
		}
	};

	/** Waits on an RFCOMM server socket for a meter of the paired list to connect. */
	public void listen() {
		final BluetoothServerSocket server;
		try {
			server = mServerSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord("PCLink", SPP_UUID);
		} catch (Exception e) {
			throw new NotConnectSerialPortException();
		}
		setState(STATE_LISTEN);
		new Thread() {
			public void run() {
				try {
					BluetoothSocket socket = server.accept();
					while (!mPairedAddresses.isEmpty()
							&& !mPairedAddresses.contains(socket.getRemoteDevice().getAddress().toUpperCase())) {
						socket.close();
						socket = server.accept();
					}
					server.close();
					mSocket = socket;
					mConnectedAddress = socket.getRemoteDevice().getAddress();
					mOutStream = socket.getOutputStream();
					InputStream in = socket.getInputStream();
					setState(STATE_CONNECTED);
					int b;
					while ((b = in.read()) >= 0)
						mRxQueue.add(b);
				} catch (IOException e) {
				}
				if (AndroidBluetoothConnection.this.getState() != STATE_NONE)
					setState(STATE_NONE);
			}
		}.start();
	}

	/** Drops what is left of earlier replies, then writes the frame. */
	@Override
	public void send(int[] cmd) {
		mRxQueue.clear();
		byte[] data = new byte[cmd.length];
		for (int i = 0; i < cmd.length; i++)
			data[i] = (byte) cmd[i];
		try {
			if (mOutStream != null) {
				for (byte b : data) {
					mOutStream.write(b);
					if (getTxOneByteDelayInMillis() > 0)
						Thread.sleep(getTxOneByteDelayInMillis());
				}
			} else if (mGatt != null && mDataCharacteristic != null) {
				mDataCharacteristic.setValue(data);
				mGatt.writeCharacteristic(mDataCharacteristic);
			}
			Thread.sleep(getTxCommandDelayInMillis());
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

	/** Exactly receiveLength bytes, or null if they do not all come within the Rx timeout. */
	@Override
	public int[] receive(int receiveLength) {
		int[] rx = new int[receiveLength];
		long end = System.currentTimeMillis() + getRxTimeoutInMillis();
		try {
			for (int i = 0; i < receiveLength; i++) {
				Integer b = mRxQueue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (b == null)
					return null;
				rx[i] = b;
			}
		} catch (InterruptedException e) {
			return null;
		}
		return rx;
	}

	/** Up to receiveLength bytes, whatever came within the Rx timeout; null if none. */
	@Override
	public int[] receive2(int receiveLength) {
		try {
			Thread.sleep(getRxTimeoutInMillis());
		} catch (InterruptedException e) {
		}
		List<Integer> got = new ArrayList<Integer>();
		mRxQueue.drainTo(got, receiveLength);
		if (got.isEmpty())
			return null;
		int[] rx = new int[got.size()];
		for (int i = 0; i < rx.length; i++)
			rx[i] = got.get(i);
		return rx;
	}
}
