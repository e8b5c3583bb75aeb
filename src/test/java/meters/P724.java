// Stands in for the P724 meters on classic Bluetooth (RFCOMM). Each takes the phone's call, sends
// its reading unasked, then is off. The scale sends one frame with the weight it was given in
// tenths of a kilogram at bytes 4-5, high byte first (the bytes the phone reads; the others are
// zero here). The blood pressure meter (named "MUMU-BP...") sends frames 0xFA, command 0x21, flag
// (1 measuring, 2 done), status, 0, then systolic, diastolic and pulse as high-byte-first words, a
// checksum and 0xFA: first one while measuring, with the cuff pressure, then the result.
package meters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public class P724 extends Thread {
	private final BluetoothDevice device;
	private final byte[][] frames;
	public volatile Exception failure;

	private P724(BluetoothDevice device, byte[]... frames) {
		this.device = device;
		this.frames = frames;
	}

	public static P724 scale(BluetoothDevice device, double kg) {
		int tenths = (int) Math.round(kg * 10);
		return new P724(device, new byte[] { 0, 0, 0, 0, (byte) (tenths >> 8), (byte) tenths, 0, 0 });
	}

	public static P724 pressure(BluetoothDevice device, int sys, int dia, int pulse, int status) {
		return new P724(device, bp(1, 0, 85, 0, 0), bp(2, status, sys, dia, pulse));
	}

	static byte[] bp(int flag, int status, int sys, int dia, int pulse) {
		byte[] f = { (byte) 0xFA, 0x21, (byte) flag, (byte) status, 0, (byte) (sys >> 8), (byte) sys,
				(byte) (dia >> 8), (byte) dia, (byte) (pulse >> 8), (byte) pulse, 0, (byte) 0xFA };
		int s = 0;
		for (int i = 1; i < 11; i++) {
			s += f[i] & 0xFF;
		}
		f[11] = (byte) (0x106 - s);
		return f;
	}

	@Override
	public void run() {
		try {
			BluetoothSocket socket = Link.answer(device, 30000);
			for (byte[] frame : frames) {
				Link.send(socket, frame);
			}
		} catch (Exception e) {
			failure = e;
		}
	}
}
