// Stands in for a FORA IR thermometer on its classic Bluetooth (RFCOMM) link. It takes the phone's
// call and answers each command frame of the form 0x51, command, four data bytes, 0xA3, checksum
// (the low byte of the sum) whose checksum is right: 0x26, read the stored reading, with the
// temperature it was given in tenths of a degree Celsius (data 0-1, low byte first), in a frame
// ending 0xA5 and its checksum; 0x50 turns it off.
package meters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;
import java.util.List;

public class Fora extends Thread {
	private final BluetoothDevice device;
	private final int tenths;
	/** The commands it took, in order. */
	public final List<Integer> commands = new ArrayList<>();
	public volatile Exception failure;

	public Fora(BluetoothDevice device, double celsius) {
		this.device = device;
		this.tenths = (int) Math.round(celsius * 10);
	}

	static byte sum(byte[] f) {
		int s = 0;
		for (int i = 0; i < 7; i++) {
			s += f[i] & 0xFF;
		}
		return (byte) s;
	}

	@Override
	public void run() {
		try {
			BluetoothSocket socket = Link.answer(device, 30000);
			while (true) {
				byte[] f = Link.read(socket, 8, 10000);
				if (f.length < 8) {
					return;
				}
				if ((f[0] & 0xFF) != 0x51 || (f[6] & 0xFF) != 0xA3 || sum(f) != f[7]) {
					continue;
				}
				synchronized (commands) {
					commands.add(f[1] & 0xFF);
				}
				if ((f[1] & 0xFF) == 0x50) {
					return;
				}
				if ((f[1] & 0xFF) == 0x26) {
					byte[] r = { 0x51, 0x26, (byte) tenths, (byte) (tenths >> 8), 0, 0, (byte) 0xA5, 0 };
					r[7] = sum(r);
					Link.send(socket, r);
				}
			}
		} catch (Exception e) {
			failure = e;
		}
	}
}
