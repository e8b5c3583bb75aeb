// Stands in for the Bluetooth serial adapter on a glucose meter (One Touch Ultra, Bayer). Frames
// are 0x80, the frame's length, a command, the data and a checksum that brings the sum of all the
// bytes to 0xFD. The adapter connects in to the phone and leads: it announces itself with its id
// (11 bytes), and on the phone's request (0x32) sends the meter's records (0x33: id, index, date,
// value in mg/dL, unit, meter type), each once the phone has acknowledged (0x34) the one before;
// then asks the time (answered 0xE6), tells the meter type (byte 3), and for type 2 takes the
// erase command (0xE2) and the closing 0xF0 before it switches off. Each phone frame must echo
// bytes 3-13 of the frame it answers; one whose checksum, command or echo is wrong stops it. The commands of the frames the phone does not look at (0x31,
// 0xE5, 0x36, 0xE3) are this stand-in's own.
package meters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialAdapter extends Thread {
	public static final String MAC = "00:80:25:C3:05:48";
	private static final byte[] ID = { 0x41, 0x44, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39 };

	private final BluetoothDevice device;
	private final List<byte[]> records = new ArrayList<>();
	/** The commands of the phone's frames, in order. */
	public final List<Integer> commands = new ArrayList<>();
	public volatile Exception failure;

	public SerialAdapter(BluetoothDevice device) {
		this.device = device;
	}

	/** A stored reading; index 0 is the newest. */
	public SerialAdapter record(int index, int mgdl, LocalDateTime t) {
		records.add(frame(0x33, ID, new byte[] { (byte) (index >> 8), (byte) index, (byte) (t.getYear() - 2000),
				(byte) t.getDayOfMonth(), (byte) t.getMonthValue(), (byte) t.getHour(), (byte) t.getMinute(),
				(byte) t.getSecond(), (byte) (mgdl >> 8), (byte) mgdl, 0, 2 }));
		return this;
	}

	static byte[] frame(int command, byte[]... data) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x80);
		f.write(0);
		f.write(command);
		for (byte[] d : data) {
			f.write(d, 0, d.length);
		}
		f.write(0);
		byte[] b = f.toByteArray();
		b[1] = (byte) b.length;
		int sum = 0;
		for (byte x : b) {
			sum += x & 0xFF;
		}
		b[b.length - 1] = (byte) (0xFD - sum);
		return b;
	}

	/** Sends a frame; true if the phone answers it with the command, checksum and echo. */
	private boolean exchange(BluetoothSocket socket, byte[] sent, int command, int length) throws Exception {
		Link.send(socket, sent);
		byte[] f = Link.read(socket, length, 10000);
		int sum = 0;
		for (byte x : f) {
			sum += x & 0xFF;
		}
		boolean right = f.length == length && (f[0] & 0xFF) == 0x80 && f[1] == length && (f[2] & 0xFF) == command
				&& (sum & 0xFF) == 0xFD && (length < 14 || Arrays.equals(Arrays.copyOfRange(sent, 3, 14), Arrays.copyOfRange(f, 3, 14)));
		if (right) {
			synchronized (commands) {
				commands.add(command);
			}
		}
		return right;
	}

	@Override
	public void run() {
		try {
			BluetoothSocket socket = Link.connectIn(device, Link.SPP, 20000);
			if (!exchange(socket, frame(0x31, ID), 0x32, 15)) {
				return;
			}
			for (byte[] record : records) {
				if (!exchange(socket, record, 0x34, 17)) {
					return;
				}
			}
			if (exchange(socket, frame(0xE5, ID, new byte[2]), 0xE6, 21)
					&& exchange(socket, frame(0x36, new byte[] { 2 }, new byte[16]), 0xE2, 15)) {
				exchange(socket, frame(0xE3, ID, new byte[6]), 0xF0, 5);
			}
		} catch (Exception e) {
			failure = e;
		}
	}
}
