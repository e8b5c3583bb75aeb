/*
 * Base class for blood pressure meter drivers. Each operation builds a request with
 * MeterCmdService, exchanges it over the shared AbstractConnection, and parses the reply into a
 * record or a success flag. sendAndReceive retries up to the connection's retry count and throws
 * ExceedRetryTimesException when no reply arrives. Methods that use it let that exception through,
 * except getDeviceModel. Subclasses define how one stored reading is fetched, and
 * getAllStorageDataRecord builds on that after checking the user against the meter's user type and
 * reading the stored count.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extend AbstractMeter to implement your own blood pressure meter. You also can
 * use the {@link MeterCmdService} method by yourself.
 * 
 */
public abstract class AbstractMeter {
	/**
	 * Used by every command; the second constructor also sets its delays, receive timeout and
	 * retry count.
	 */
	protected final AbstractConnection mConnection;
	private MeterUsers mMeterUsers;

	public AbstractMeter(AbstractConnection connection, MeterUsers meterUsers) {
		mConnection = connection;
		mMeterUsers = meterUsers;
	}

	/**
	 * Overwrites the connection's timing fields. A retryTimes of zero or less makes every
	 * sendAndReceive throw, because its retry loop never runs.
	 */
	public AbstractMeter(AbstractConnection connection, MeterUsers meterUsers,
			int txOneByteDelayInMillis, int txCommandDelayInMillis,
			int rxTimeoutInMillis, int retryTimes) {
		mConnection = connection;
		mMeterUsers = meterUsers;
		mConnection.setTxOneByteDelayInMillis(txOneByteDelayInMillis);
		mConnection.setTxCommandDelayInMillis(txCommandDelayInMillis);
		mConnection.setRxTimeoutInMillis(rxTimeoutInMillis);
		mConnection.setRetryTimes(retryTimes);

	}

	public abstract AbstractRecord getStorageDataRecord(int index,
			User user) throws MethodCanNotBeInvokedException;

	public boolean clearMeasureRecords(User user) {
		int[] command = MeterCmdService.createTx52Cmd(user);
		return MeterCmdService.parseRx52Cmd(mConnection
				.sendAndReceive(command));
	}

	public List<AbstractRecord> getAllStorageDataRecord(User user)
			throws MethodCanNotBeInvokedException {
	    // Rejects users the meter type cannot serve before any command is sent.
	    checkUserType(user);
		// Reads the count first, then asks for indexes 0 to count−1 one at a time. A count of 3
		// makes three calls with indexes 0, 1 and 2; a count of 0 gives an empty list.
		int storageNumber = getStorageNumberAndNewestIndex(user)
				.getStorageNumber();
		List<AbstractRecord> result = new ArrayList<AbstractRecord>();
		for (int index = 0; index < storageNumber; index++) {
			result.add(getStorageDataRecord(index,user));
		}

		return result;
	}

	/**
	 * To get the bp meter's name
	 */
	public DeviceModelRecord getDeviceModel() {
		DeviceModelRecord result = null;
		// Any exception is caught, including ExceedRetryTimesException, so this getter returns
		// null on failure instead of throwing.
		try {
			int[] cmd = MeterCmdService.createTx24Cmd();
			int[] rx24Cmd = mConnection.sendAndReceive(cmd);
			result = MeterCmdService.parseRx24Cmd(rx24Cmd);
		} catch (Exception e) {

		}
		return result;
	}

	public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion() {
		int[] cmd = MeterCmdService.createTx29Cmd();
		int[] rx29Cmd = mConnection.sendAndReceive(cmd);

		return MeterCmdService.parseRx29Cmd(rx29Cmd);
	}

	public SerialNumberRecord getSerialNumberRecord() {
		// Two round trips, 27 then 28; the serial number is built from both replies.
		int[] rx27Cmd = mConnection.sendAndReceive(MeterCmdService
				.createTx27Cmd());
		int[] rx28Cmd = mConnection.sendAndReceive(MeterCmdService
				.createTx28Cmd());

		return MeterCmdService.parseRx27CmdAndRx28Cmd(rx27Cmd, rx28Cmd);
	}

	/**
	 * get the bp meter storage record of the current user
	 * 
	 * @param index
	 */
	public AbstractRecord getStorageDataRecord(int index)throws MethodCanNotBeInvokedException {
		return getStorageDataRecord(index,User.CurrentUser);
	}

	public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(
			User user) {
		int[] tx2BCmd = MeterCmdService.createTx2BCmd(user);
		int[] rx2BCmd = mConnection.sendAndReceive(tx2BCmd);
		return MeterCmdService.parseRx2BCmd(user, rx2BCmd);
	}

	/**
	 * get the BP meter's system clock
	 */
	public SystemClockRecord getSystemClock() {
		int[] rx23Cmd = mConnection.sendAndReceive(MeterCmdService
				.createTx23Cmd());
		return MeterCmdService.parseRx23Cmd(rx23Cmd);
	}

	public boolean setSystemClock(Date date) {
		int[] cmd = MeterCmdService.createTx33Cmd(date);
		return MeterCmdService.parseRx33Cmd(mConnection.sendAndReceive(cmd));
	}

	/**
	 * To set the bp meter's unit
	 * 
	 * @param useMMHG
	 */
	public boolean setBPUnit(boolean useMMHG) {
		// Reads the current settings reply, changes bit 5 of its byte 2, and sends the modified
		// array back inside the 31 command.
		int[] rx21Cmds = mConnection.sendAndReceive(MeterCmdService
				.createTx21Cmds());
		if (MeterCmdService.parseRx21Cmds(rx21Cmds)) {
			// Bit 5 set means mmHg, so 0x00 becomes 0x20. Clearing uses 0xdf, the eight-bit
			// complement of 0x20, so 0x2F becomes 0x0F.
			if (useMMHG) {
				rx21Cmds[2] |= (1 << 5);
			} else {
				rx21Cmds[2] &= 0xdf;
			}
			return MeterCmdService.parseRx31Cmds(mConnection
					.sendAndReceive(MeterCmdService.createTx31Cmd(rx21Cmds)));

		}
		// Reached when the 21 reply fails to parse; no 31 command is sent in that case.
		return false;
	}

	public boolean disableBPAlwaysOn() {
		return MeterCmdService.parseRx31Cmds(mConnection
				.sendAndReceive(MeterCmdService.createBPAlwaysOnCmd()));
	}

	/**
	 * To turn off the bp meter or bluetooth
	 * 
	 * @param turnOffType
	 */
	public void turnOffMeterOrBluetooth(int turnOffType) {
		// Only sends, with no reply read and no retry.
		mConnection.send(MeterCmdService.createTx50Cmd(turnOffType));
	}

	/**
	 * get the battery status
	 * 
	 * @return the status byte of the reply, or 0 if the reply is invalid
	 */
	public int getBatteryStatus() {
		int[] rx46Cmds = mConnection.sendAndReceive(MeterCmdService
				.createTx46Cmd());
		if (MeterCmdService.parseRx46Cmds(rx46Cmds)) {
			// A valid reply whose status byte is 0 looks the same to the caller as an invalid
			// reply.
			return rx46Cmds[2];
		}
		return 0;
	}

	/**
	 * wake up the bp meter
	 */
	public void wakeUpMeter() {
		// The reply is discarded, but failure after all retries still throws.
		mConnection.sendAndReceive(MeterCmdService
				.createTx22Cmd(CmdType.WakeUpMeter));
	}

	protected void checkUserType(User user) throws MethodCanNotBeInvokedException {
		
		boolean isOK = false;
		// FourUsers accepts any user but AllUser. TwoUsers accepts CurrentUser, User1 and User2.
		// Both single-user types accept CurrentUser and User1, and any other meter type rejects
		// every user.
		switch (mMeterUsers) {
		case FourUsers:
			if (!user.equals(User.AllUser)) {
				isOK = true;
			}
			break;
		case TwoUsers:
			if (user.equals(User.CurrentUser) || user.equals(User.User1)
					|| user.equals(User.User2)) {
				isOK = true;
			}
			break;

		case SingleUserTypeZero:
		case SingleUserTypeOne:
			if (user.equals(User.CurrentUser) || user.equals(User.User1)) {
				isOK = true;
			}
			break;

		default:
			isOK = false;
			break;
		}
		if (!isOK) {
			throw new MethodCanNotBeInvokedException("Meter is not support the function");
		}
	}
}
