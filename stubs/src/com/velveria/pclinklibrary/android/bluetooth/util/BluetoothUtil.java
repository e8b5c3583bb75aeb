// Stands in for the Velveria PCLink SDK's BluetoothUtil (outside code, not to be had).
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothUtil {

	/** The bonded device with this address; a BLE meter that is not bonded yet is looked up by address. */
	public static BluetoothDevice getPairedDevice(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (device.getAddress().equalsIgnoreCase(address))
				return device;
		}
		return adapter.getRemoteDevice(address);
	}
}
