// Stands in for the Velveria PCLink SDK's ConnectionManager (outside code, not to be had).
package com.velveria.pclinklibrary.connection.util;

import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public class ConnectionManager {

	/** A Bluetooth connection that retries a command 3 times and waits 3 s for each reply. */
	public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
		AndroidBluetoothConnection connection = new AndroidBluetoothConnection(handler);
		connection.setTxOneByteDelayInMillis(0);
		connection.setTxCommandDelayInMillis(100);
		connection.setRxTimeoutInMillis(3000);
		connection.setRetryTimes(3);
		return connection;
	}
}
