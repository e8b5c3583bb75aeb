// Stands in for the Velveria PCLink SDK's MeterManager (outside code, not to be had): asks the connected meter its model and returns the matching meter.
package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Arrays;

public class MeterManager {

	/**
	 * The first hex digit of the model number is the kind of meter: 1 thermometer, 4 blood
	 * glucose. Any other kind, or no valid answer, throws NotSupportMeterException.
	 */
	public static AbstractMeter detectConnectedMeter(AbstractConnection connection) {
		DeviceModelRecord model = MeterCmdService.parseRx24Cmd(connection.sendAndReceive(MeterCmdService.createTx24Cmd()));
		if (model != null && model.getModel() >> 12 == 1)
			return new Thermometer(connection);
		if (model != null && model.getModel() >> 12 == 4)
			return new GlucoseMeter(connection);
		throw new NotSupportMeterException();
	}

	/** Stored reading: object temperature in tenths of a degree C in D0-D1 of the 0x26 reply. */
	private static class Thermometer extends AbstractMeter {
		Thermometer(AbstractConnection connection) {
			super(connection, MeterUsers.SingleUserTypeZero);
		}

		@Override
		public AbstractRecord getStorageDataRecord(int index, User user) {
			int[] rx = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));
			if (!MeterCmdService.isValidReply(rx, 0x26))
				return null;
			return new TemperatureRecord(new ArrayList<int[]>(Arrays.asList(rx)), MeterCmdService.word(rx, 2) / 10.0);
		}
	}

	/**
	 * Stored reading: time from the 0x25 reply; from the 0x26 reply the value in mg/dL (D0-D1),
	 * the ambient temperature (D2), and in D3 the meal marker (bits 7-6) and code number (5-0).
	 */
	private static class GlucoseMeter extends AbstractMeter {
		GlucoseMeter(AbstractConnection connection) {
			super(connection, MeterUsers.SingleUserTypeOne);
		}

		@Override
		public AbstractRecord getStorageDataRecord(int index, User user) {
			int[] rx25 = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));
			int[] rx26 = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));
			if (!MeterCmdService.isValidReply(rx25, 0x25) || !MeterCmdService.isValidReply(rx26, 0x26))
				return null;
			BloodGlucoseType type = BloodGlucoseType.values()[rx26[5] >> 6];
			return new BloodGlucoseRecord(new ArrayList<int[]>(Arrays.asList(rx25, rx26)),
					MeterCmdService.parseDate(rx25), user, false, MeterCmdService.word(rx26, 2),
					rx26[5] & 0x3F, type, type, rx26[4]);
		}
	}
}
