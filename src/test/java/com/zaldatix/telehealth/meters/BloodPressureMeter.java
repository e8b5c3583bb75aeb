// Stands in for the blood pressure monitors that speak the standard Bluetooth Blood Pressure
// profile (A&D Bluetooth smart, Wellex): once the measurement's indications are on, it sends its
// reading as a Blood Pressure Measurement (flags, systolic, diastolic and mean as SFLOATs in mmHg
// or kPa, time stamp, pulse rate).
package com.zaldatix.telehealth.meters;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BloodPressureMeter extends LeMeter {
	private final BluetoothGattCharacteristic measurement;
	private byte[] record;

	public BloodPressureMeter(String address, String name) {
		super(address, name);
		measurement = characteristic(service(uuid16(0x1810)), uuid16(0x2A35), BluetoothGattCharacteristic.PROPERTY_INDICATE);
	}

	/** SFLOAT of mantissa x 10^exponent. */
	private static int sfloat(int mantissa, int exponent) {
		return (exponent & 0x0F) << 12 | mantissa & 0x0FFF;
	}

	/** A reading in mmHg with a time stamp and the pulse rate (flags 0x06). */
	public BloodPressureMeter mmHg(int sys, int dia, int pulse) {
		return reading(0x06, sfloat(sys, 0), sfloat(dia, 0), sfloat((sys + 2 * dia) / 3, 0), pulse);
	}

	/** A reading in tenths of a kPa with a time stamp and the pulse rate (flags 0x07). */
	public BloodPressureMeter kPa(int sysTenths, int diaTenths, int pulse) {
		return reading(0x07, sfloat(sysTenths, -1), sfloat(diaTenths, -1), sfloat((sysTenths + 2 * diaTenths) / 3, -1), pulse);
	}

	private BloodPressureMeter reading(int flags, int sys, int dia, int map, int pulse) {
		record = new byte[] { (byte) flags, (byte) sys, (byte) (sys >> 8), (byte) dia, (byte) (dia >> 8), (byte) map, (byte) (map >> 8),
				(byte) 0xEA, 0x07, 3, 14, 9, 30, 0, (byte) pulse, 0 };
		return this;
	}

	@Override
	protected void written(BluetoothGattDescriptor d, byte[] value) {
		if (d.getCharacteristic() == measurement && enables(value))
			notify(measurement, record);
	}
}
