// Stands in for an Accu-Chek glucose meter (Bluetooth Glucose Profile): its serial number in
// Device Information, and stored records with sequence numbers. A Record Access Control Point
// request (report all, or from a sequence number on) is answered with each record as a Glucose
// Measurement (time, concentration in kg/L, type and sample location, status; 17 bytes), its
// meal as a Glucose Measurement Context, then the RACP response; the meter ends the link 2 s
// after its last answer. Just after pairing it ends the link, and links again once a reading is
// taken.
package com.zaldatix.telehealth.meters;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccuChekMeter extends LeMeter {
	private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
	private final BluetoothGattCharacteristic measurement, context, racp;
	private final List<int[]> records = new ArrayList<int[]>();
	private boolean justPaired;
	private final Runnable end = new Runnable() {
		public void run() {
			disconnect();
		}
	};

	public AccuChekMeter(String address, String serial) {
		super(address, "meter+06543210");
		characteristic(service(uuid16(0x180A)), uuid16(0x2A25), BluetoothGattCharacteristic.PROPERTY_READ)
				.setValue(serial);
		BluetoothGattService glucose = service(uuid16(0x1808));
		measurement = characteristic(glucose, uuid16(0x2A18), NOTIFY);
		context = characteristic(glucose, uuid16(0x2A34), NOTIFY);
		racp = characteristic(glucose, uuid16(0x2A52),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
	}

	/**
	 * A stored record: its sequence number, taken minutesAgo, mg/dL, meal (0 none, 1 before, 2
	 * after) and whether it was control solution.
	 */
	public AccuChekMeter record(int sequence, int minutesAgo, int mgdl, int meal, boolean control) {
		records.add(new int[] { sequence, minutesAgo, mgdl, meal, control ? 1 : 0 });
		return this;
	}

	@Override
	public LeMeter pairing() {
		justPaired = true;
		return super.pairing();
	}

	@Override
	protected void connected() {
		if (justPaired) {
			justPaired = false;
			disconnect();
			air.postDelayed(this::reconnect, 3000);
		}
	}

	@Override
	protected void written(BluetoothGattCharacteristic c, byte[] value) {
		if (c != racp || value[0] != 1)
			return;
		int from = value[1] == 3 ? (value[3] & 0xFF) | (value[4] & 0xFF) << 8 : 0;
		for (int[] r : records)
			if (r[0] >= from) {
				Calendar t = Calendar.getInstance();
				t.add(Calendar.MINUTE, -r[1]);
				int year = t.get(Calendar.YEAR), sfloat = 0xB000 | r[2];
				notify(measurement, new byte[] { 0x0B, (byte) r[0], (byte) (r[0] >> 8), (byte) year, (byte) (year >> 8),
						(byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH), (byte) t.get(Calendar.HOUR_OF_DAY),
						(byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND), 0, 0, (byte) sfloat, (byte) (sfloat >> 8),
						(byte) (r[4] == 1 ? 0x4A : 0x11), 0, 0 });
				if (r[3] > 0)
					notify(context, new byte[] { 0x02, (byte) r[0], (byte) (r[0] >> 8), (byte) r[3] });
			}
		notify(racp, new byte[] { 6, 0, 1, 1 });
		air.removeCallbacks(end);
		air.postDelayed(end, 2000);
	}
}
