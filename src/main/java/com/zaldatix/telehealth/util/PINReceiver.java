package com.zaldatix.telehealth.util;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Answers a Bluetooth pairing request with the meter PIN that the reader screen stored through
 * Constants.setPIN before registering this receiver for ACTION_PAIRING_REQUEST. With no PIN
 * stored the request is left to the system dialog.
 */
public class PINReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction()))
			return;
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		String pin = Constants.getPIN();
		if (device != null && pin != null && pin.length() > 0) {
			Log.i("PINReceiver", "pairing request from " + device.getAddress());
			device.setPin(pin.getBytes());
		}
	}
}
