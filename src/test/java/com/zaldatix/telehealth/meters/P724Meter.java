// Stands in for a P724-BP blood pressure monitor over LE: frames FA, command, data..., checksum, FA
// (command, data and checksum add up to 6, mod 256) written to 0x2A50; "20 00" starts a
// measurement, "21" asks for the result, "20 01" ends. The answer to "21" waits on 0x2A51: flag
// byte 0 while measuring, then the result (flag 1, two bytes of status, systolic, diastolic and
// pulse as big-endian words), 13 bytes.
package com.zaldatix.telehealth.meters;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class P724Meter extends LeMeter {
	private final BluetoothGattCharacteristic command, response;
	private final int sys, dia, pulse;
	private int polls = -1;
	public boolean ended;

	public P724Meter(String address, int sys, int dia, int pulse) {
		super(address, "P724-BP");
		this.sys = sys;
		this.dia = dia;
		this.pulse = pulse;
		BluetoothGattService s = service(uuid16(0x1810));
		command = characteristic(s, uuid16(0x2A50), BluetoothGattCharacteristic.PROPERTY_WRITE);
		response = characteristic(s, uuid16(0x2A51), BluetoothGattCharacteristic.PROPERTY_READ);
		response.setValue(frame(0x21, 0, 0, 0, 0, 0, 0, 0, 0, 0));
	}

	public static byte[] frame(int... body) {
		byte[] f = new byte[body.length + 3];
		int sum = 0;
		f[0] = (byte) 0xFA;
		for (int i = 0; i < body.length; i++) {
			f[i + 1] = (byte) body[i];
			sum += body[i];
		}
		f[body.length + 1] = (byte) (6 - sum);
		f[body.length + 2] = (byte) 0xFA;
		return f;
	}

	@Override
	protected void written(BluetoothGattCharacteristic c, byte[] value) {
		if (c != command || value.length < 4)
			return;
		if (value[1] == 0x20 && value[2] == 0)
			polls = 0;
		else if (value[1] == 0x20)
			ended = true;
		else if (value[1] == 0x21 && polls >= 0 && polls++ < 2)
			response.setValue(frame(0x21, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		else if (value[1] == 0x21 && polls > 0)
			response.setValue(frame(0x21, 1, 0, 0, sys >> 8, sys, dia >> 8, dia, pulse >> 8, pulse));
	}
}
