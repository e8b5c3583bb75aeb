// Stands in for an Omron HEM-9200T blood pressure monitor: a clock (Current Time, set by the
// phone's write), Blood Pressure Feature, battery level, and once the measurement's indications
// are on, every stored reading as a Blood Pressure Measurement (flags 0x1E: mmHg, time stamp,
// pulse rate, user, measurement status), stamped by its clock.
package com.zaldatix.telehealth.meters;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OmronMeter extends LeMeter {
	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private final BluetoothGattCharacteristic measurement, clock;
	private final List<int[]> readings = new ArrayList<int[]>();

	public OmronMeter(String address) {
		super(address, "BLEsmart_00000116");
		BluetoothGattService bp = service(uuid16(0x1810));
		measurement = characteristic(bp, uuid16(0x2A35), BluetoothGattCharacteristic.PROPERTY_INDICATE);
		characteristic(bp, uuid16(0x2A49), READ).setValue(new byte[] { 0x27, 0 });
		clock = characteristic(service(uuid16(0x1805)), uuid16(0x2A2B), READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
		clock.setValue(new byte[] { (byte) 0xDF, 0x07, 1, 1, 0, 0, 0, 4, 0, 0 });
		characteristic(service(uuid16(0x180F)), uuid16(0x2A19), READ).setValue(new byte[] { 85 });
	}

	/** A reading taken secondsAgo before the meter's clock, with the measurement status bits. */
	public OmronMeter reading(int secondsAgo, int sys, int dia, int pulse, int status) {
		readings.add(new int[] { secondsAgo, sys, dia, pulse, status });
		return this;
	}

	@Override
	protected void written(BluetoothGattDescriptor d, byte[] value) {
		if (d.getCharacteristic() != measurement || !enables(value))
			return;
		byte[] now = clock.getValue();
		for (int[] r : readings) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set((now[0] & 0xFF) | (now[1] & 0xFF) << 8, now[2] - 1, now[3], now[4], now[5], now[6]);
			c.add(Calendar.SECOND, -r[0]);
			int year = c.get(Calendar.YEAR), map = (r[1] + 2 * r[2]) / 3;
			notify(measurement, new byte[] { 0x1E, (byte) r[1], 0, (byte) r[2], 0, (byte) map, 0, (byte) year, (byte) (year >> 8),
					(byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
					(byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), (byte) r[3], 0, 1, (byte) r[4], 0 });
		}
	}
}
