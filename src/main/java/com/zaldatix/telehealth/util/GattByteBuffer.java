package com.zaldatix.telehealth.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a GATT characteristic value front to back, little-endian as GATT sends it.
 */
public class GattByteBuffer {

	private final ByteBuffer mBuffer;

	private GattByteBuffer(byte[] value) {
		mBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static GattByteBuffer wrap(byte[] value) {
		return new GattByteBuffer(value);
	}

	public int getUint8() {
		return mBuffer.get() & 0xFF;
	}

	/**
	 * IEEE-11073 16-bit SFLOAT: a 4-bit signed exponent over a 12-bit signed mantissa, so 0xF4E2
	 * is 1250 x 10^-1 = 125.0.
	 */
	public float getSfloat16() {
		int raw = mBuffer.getShort() & 0xFFFF;
		int mantissa = raw & 0x0FFF;
		if (mantissa >= 0x0800)
			mantissa -= 0x1000;
		int exponent = raw >> 12;
		if (exponent >= 8)
			exponent -= 16;
		return (float) (mantissa * Math.pow(10, exponent));
	}

	public void skip(int count) {
		mBuffer.position(mBuffer.position() + count);
	}

	/**
	 * The flag byte of a P724 reply frame (0xFA, command, flag, ..., checksum, 0xFA): 0 when the
	 * meter has nothing to report, bit 7 set for a stored record with a time stamp, otherwise a
	 * result. A value too short to hold it reads as 0.
	 */
	public byte p724getInt8() {
		return mBuffer.limit() > 2 ? mBuffer.get(2) : 0;
	}
}
