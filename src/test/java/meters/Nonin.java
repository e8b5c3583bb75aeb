// Stands in for a Nonin 9560 pulse oximeter on RFCOMM. It takes the phone's call; to the request
// 0x44 0x31 it answers ACK (0x06) and one frame of data format 1: status (bit 7 set), pulse rate
// and SpO2, where 127 means no value; to any other request it answers NAK (0x15). Then it is off.
package meters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public class Nonin extends Thread {
	private final BluetoothDevice device;
	private final int pulse, spo2;
	public volatile Exception failure;

	public Nonin(BluetoothDevice device, int pulse, int spo2) {
		this.device = device;
		this.pulse = pulse;
		this.spo2 = spo2;
	}

	@Override
	public void run() {
		try {
			BluetoothSocket socket = Link.answer(device, 30000);
			byte[] request = Link.read(socket, 2, 10000);
			if (request.length == 2 && request[0] == 0x44 && request[1] == 0x31) {
				Link.send(socket, new byte[] { 0x06, (byte) 0x80, (byte) pulse, (byte) spo2 });
			} else {
				Link.send(socket, new byte[] { 0x15 });
			}
		} catch (Exception e) {
			failure = e;
		}
	}
}
