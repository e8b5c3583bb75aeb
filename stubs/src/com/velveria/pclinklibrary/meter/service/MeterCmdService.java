// Stands in for the Velveria PCLink SDK's MeterCmdService (outside code, not to be had): builds the meter's command frames and checks its replies.
package com.velveria.pclinklibrary.meter.service;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A frame is 8 values: 0x51, the command, data bytes D0-D3, 0xA3 (to the meter) or 0xA5 (from
 * it), and the low byte of the sum of the first seven; e.g. 51 26 00 00 00 00 A3 1A. A date is
 * the little-endian word D0-D1 (bits 15-9 year after 2000, 8-5 month, 4-0 day), with the minute
 * in D2 and the hour in D3. A parse method returns null or false for a reply that is not a
 * well-formed answer to its command.
 */
public class MeterCmdService {

	private static int[] frame(int cmd, int d0, int d1, int d2, int d3) {
		int[] f = { 0x51, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, 0xA3, 0 };
		f[7] = checksum(f);
		return f;
	}

	private static int checksum(int[] f) {
		int sum = 0;
		for (int i = 0; i < 7; i++)
			sum += f[i];
		return sum & 0xFF;
	}

	public static boolean isValidReply(int[] rx, int cmd) {
		return rx != null && rx.length == 8 && rx[0] == 0x51 && rx[1] == cmd && rx[6] == 0xA5
				&& rx[7] == checksum(rx);
	}

	/** The little-endian word at rx[i], rx[i+1]. */
	public static int word(int[] rx, int i) {
		return rx[i] | rx[i + 1] << 8;
	}

	private static List<int[]> list(int[]... rx) {
		return new ArrayList<int[]>(Arrays.asList(rx));
	}

	/** Date and time of a 0x23 or 0x25 reply. */
	public static Date parseDate(int[] rx) {
		int date = word(rx, 2);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + (date >> 9), ((date >> 5) & 0x0F) - 1, date & 0x1F, rx[5] & 0x1F, rx[4] & 0x3F);
		return c.getTime();
	}

	public static int[] createTx21Cmds() {
		return frame(0x21, 0, 0, 0, 0);
	}

	public static boolean parseRx21Cmds(int[] rx) {
		return isValidReply(rx, 0x21);
	}

	public static int[] createTx22Cmd(CmdType type) {
		return frame(0x22, type.ordinal(), 0, 0, 0);
	}

	public static int[] createTx23Cmd() {
		return frame(0x23, 0, 0, 0, 0);
	}

	public static SystemClockRecord parseRx23Cmd(int[] rx) {
		return isValidReply(rx, 0x23) ? new SystemClockRecord(list(rx)) : null;
	}

	public static int[] createTx24Cmd() {
		return frame(0x24, 0, 0, 0, 0);
	}

	/** The model number is D0-D1, e.g. 79 42 for model 0x4279. */
	public static DeviceModelRecord parseRx24Cmd(int[] rx) {
		return isValidReply(rx, 0x24) ? new DeviceModelRecord(list(rx), word(rx, 2)) : null;
	}

	/** Time of stored reading index (0 = newest). */
	public static int[] createTx25Cmd(int index, User user) {
		return frame(0x25, index, index >> 8, 0, user.getCode());
	}

	/** Value of stored reading index (0 = newest). */
	public static int[] createTx26Cmd(int index, User user) {
		return frame(0x26, index, index >> 8, 0, user.getCode());
	}

	public static int[] createTx27Cmd() {
		return frame(0x27, 0, 0, 0, 0);
	}

	public static int[] createTx28Cmd() {
		return frame(0x28, 0, 0, 0, 0);
	}

	public static SerialNumberRecord parseRx27CmdAndRx28Cmd(int[] rx27, int[] rx28) {
		return isValidReply(rx27, 0x27) && isValidReply(rx28, 0x28)
				? new SerialNumberRecord(list(rx27, rx28)) : null;
	}

	public static int[] createTx29Cmd() {
		return frame(0x29, 0, 0, 0, 0);
	}

	public static MaskOrFirmwareVersionWithDateRecord parseRx29Cmd(int[] rx) {
		return isValidReply(rx, 0x29) ? new MaskOrFirmwareVersionWithDateRecord(list(rx)) : null;
	}

	public static int[] createTx2BCmd(User user) {
		return frame(0x2B, 0, 0, 0, user.getCode());
	}

	/** The count of stored readings is D0-D1. */
	public static StorageNumberAndNewestIndexRecord parseRx2BCmd(User user, int[] rx) {
		return isValidReply(rx, 0x2B) ? new StorageNumberAndNewestIndexRecord(list(rx), word(rx, 2)) : null;
	}

	/** Writes back the settings D0-D3 of a 0x21 reply. */
	public static int[] createTx31Cmd(int[] rx21) {
		return frame(0x31, rx21[2], rx21[3], rx21[4], rx21[5]);
	}

	public static boolean parseRx31Cmds(int[] rx) {
		return isValidReply(rx, 0x31);
	}

	/** A settings write with every option bit cleared, always-on included. */
	public static int[] createBPAlwaysOnCmd() {
		return frame(0x31, 0, 0, 0, 0);
	}

	public static int[] createTx33Cmd(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int d = (c.get(Calendar.YEAR) - 2000) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH);
		return frame(0x33, d, d >> 8, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY));
	}

	public static boolean parseRx33Cmd(int[] rx) {
		return isValidReply(rx, 0x33);
	}

	public static int[] createTx46Cmd() {
		return frame(0x46, 0, 0, 0, 0);
	}

	public static boolean parseRx46Cmds(int[] rx) {
		return isValidReply(rx, 0x46);
	}

	/** Turns the meter (0) or its Bluetooth off; e.g. 51 50 00 00 00 00 A3 44. */
	public static int[] createTx50Cmd(int turnOffType) {
		return frame(0x50, turnOffType, 0, 0, 0);
	}

	public static int[] createTx52Cmd(User user) {
		return frame(0x52, 0, 0, 0, user.getCode());
	}

	public static boolean parseRx52Cmd(int[] rx) {
		return isValidReply(rx, 0x52);
	}
}
