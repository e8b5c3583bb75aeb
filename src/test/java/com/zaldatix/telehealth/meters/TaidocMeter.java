// Stands in for the TaiDoc-protocol meters reached through the PCLink library over LE: the
// Velveria glucose meter and the FORA IR thermometer. One characteristic takes the phone's frames
// (51, command, D0-D3, A3, sum) and notifies the answers (51, command, D0-D3, A5, sum): 22 wake
// up, 24 model number, 2B number of stored readings, 25 time of reading n (date word, minute,
// hour), 26 reading n (value word, then ambient and meal/code for glucose); after 50 (turn off)
// the meter ends the link.
package com.zaldatix.telehealth.meters;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class TaidocMeter extends LeMeter {
	private final BluetoothGattCharacteristic data;
	private final int model;
	private final List<int[]> readings = new ArrayList<int[]>();
	public boolean turnedOff;

	/** model: 0x4279 a glucose meter, 0x1261 a thermometer (the first hex digit is its kind). */
	public TaidocMeter(String address, String name, int model) {
		super(address, name);
		this.model = model;
		data = characteristic(service(UUID.fromString("00001523-1212-efde-1523-785feabcd123")),
				UUID.fromString("00001524-1212-efde-1523-785feabcd123"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
	}

	/** A stored reading, newest first: taken minutesAgo, its value word and the byte after it, meal marker (0-3). */
	public TaidocMeter reading(int minutesAgo, int value, int ambient, int meal) {
		readings.add(0, new int[] { minutesAgo, value, ambient, meal });
		return this;
	}

	private static byte[] answer(int cmd, int d0, int d1, int d2, int d3) {
		int[] f = { 0x51, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, 0xA5, 0 };
		byte[] b = new byte[8];
		for (int i = 0; i < 7; i++) {
			f[7] += f[i];
			b[i] = (byte) f[i];
		}
		b[7] = (byte) f[7];
		return b;
	}

	@Override
	protected void written(BluetoothGattCharacteristic c, byte[] value) {
		if (c != data || value.length != 8 || (value[0] & 0xFF) != 0x51)
			return;
		int cmd = value[1] & 0xFF, index = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
		int[] r = index < readings.size() ? readings.get(index) : null;
		if (cmd == 0x22)
			notify(data, answer(0x22, 0, 0, 0, 0));
		else if (cmd == 0x24)
			notify(data, answer(0x24, model, model >> 8, 0, 0));
		else if (cmd == 0x2B)
			notify(data, answer(0x2B, readings.size(), readings.size() >> 8, 0, 0));
		else if (cmd == 0x25 && r != null) {
			Calendar t = Calendar.getInstance();
			t.add(Calendar.MINUTE, -r[0]);
			int date = (t.get(Calendar.YEAR) - 2000) << 9 | (t.get(Calendar.MONTH) + 1) << 5 | t.get(Calendar.DAY_OF_MONTH);
			notify(data, answer(0x25, date, date >> 8, t.get(Calendar.MINUTE), t.get(Calendar.HOUR_OF_DAY)));
		} else if (cmd == 0x26 && r != null)
			notify(data, answer(0x26, r[1], r[1] >> 8, r[2], r[3] << 6));
		else if (cmd == 0x50) {
			turnedOff = true;
			stopAdvertising();
			disconnect();
		}
	}
}
