// Stands in for A&D meters that send their readings as PWA frames over the serial port profile
// (the UC-321PBT scale and the UA-767PBT blood pressure meters, Continua one included): the meter
// connects in to the phone, sends each frame it is given, and reads the phone's four-letter answer
// (PWA1, PWA3, PWA4, PWA0) to each before it switches off and the link drops.
package meters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AandD extends Thread {
	public static final int SCALE = 321, PRESSURE = 767;

	private final BluetoothDevice device;
	private final List<byte[]> frames = new ArrayList<>();
	/** The phone's answers, in order. */
	public final List<String> answers = new ArrayList<>();
	public volatile Exception failure;

	public AandD(BluetoothDevice device) {
		this.device = device;
	}

	/** Adds a frame: type 2, the data's length, the model, measured and sent times, the serial, the data. */
	public AandD frame(int type, int model, LocalDateTime measured, LocalDateTime sent, String data) {
		byte[] d = data.getBytes(StandardCharsets.US_ASCII);
		byte[] f = new byte[60 + d.length];
		f[0] = (byte) type;
		f[2] = (byte) d.length;
		f[6] = (byte) model;
		f[7] = (byte) (model >> 8);
		time(f, 9, measured);
		time(f, 16, sent);
		byte[] serial = "5170100123AB".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(serial, 0, f, 35, serial.length);
		System.arraycopy(d, 0, f, 60, d.length);
		frames.add(f);
		return this;
	}

	/** The scale's reading: status, sign, seven places and the unit, as "ST,+00070.5kg". */
	public AandD weight(double value, String unit, LocalDateTime measured, LocalDateTime sent) {
		return frame(2, SCALE, measured, sent, String.format(Locale.US, "ST,+%07.1f%s\r", value, unit));
	}

	/** The blood pressure reading: "80", then systolic less diastolic, diastolic and pulse in hex. */
	public AandD pressure(int sys, int dia, int pulse, LocalDateTime measured, LocalDateTime sent) {
		return frame(2, PRESSURE, measured, sent, String.format("80%02X%02X%02X00", sys - dia, dia, pulse));
	}

	/** Year (low byte first), month, day, hour, minute, second. */
	private static void time(byte[] f, int at, LocalDateTime t) {
		f[at] = (byte) t.getYear();
		f[at + 1] = (byte) (t.getYear() >> 8);
		f[at + 2] = (byte) t.getMonthValue();
		f[at + 3] = (byte) t.getDayOfMonth();
		f[at + 4] = (byte) t.getHour();
		f[at + 5] = (byte) t.getMinute();
		f[at + 6] = (byte) t.getSecond();
	}

	@Override
	public void run() {
		try {
			BluetoothSocket socket = Link.connectIn(device, Link.SPP, 20000);
			for (byte[] frame : frames) {
				Link.send(socket, frame);
				// the answer that closes a frame: PWA1 (taken), PWA4 (Continua) or PWA0 (refused)
				String answer = "";
				while (!answer.matches("PWA[140]")) {
					byte[] got = Link.read(socket, 4, 5000);
					if (got.length < 4) {
						return;
					}
					answer = new String(got, StandardCharsets.US_ASCII);
					synchronized (answers) {
						answers.add(answer);
					}
				}
			}
		} catch (Exception e) {
			failure = e;
		}
	}
}
