// Stands in for a Nonin 3230 pulse oximeter: once its oximetry characteristic's notifications are
// turned on, it sends the continuous oximetry frame (length, status, battery, PAI, counter, SpO2 in
// byte 7, pulse rate in bytes 8-9). Read before that, the characteristic holds a frame of zeros.
package com.zaldatix.telehealth.meters;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class NoninMeter extends LeMeter {
	private final BluetoothGattCharacteristic oximetry;
	private final int spo2, pulse;

	public NoninMeter(String address, int spo2, int pulse) {
		super(address, "Nonin3230_501234567");
		this.spo2 = spo2;
		this.pulse = pulse;
		oximetry = characteristic(service(UUID.fromString("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b")),
				UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		oximetry.setValue(new byte[10]);
	}

	@Override
	protected void written(BluetoothGattDescriptor d, byte[] value) {
		if (d.getCharacteristic() == oximetry && enables(value))
			notify(oximetry, new byte[] { 10, 0, 30, 0, 5, 0, 1, (byte) spo2, (byte) (pulse >> 8), (byte) pulse });
	}
}
