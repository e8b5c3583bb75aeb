package com.velveria.pclinklibrary.connection;

import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;

import java.util.List;

/**
 * Base for transports. A command is an int array. sendAndReceive retries up to the configured
 * retry count and throws once every attempt has returned null.
 */
public abstract class AbstractConnection {
	protected boolean mCanScanV3KNV = true;
	public boolean mV3KNV;
	public List<Byte> mKNVData;

	private int mRxTimeoutInMillis;
	private int mTxCommandDelayInMillis;
	private int mTxOneByteDelayInMillis;
	private int mRetryTimes;

	public int getRxTimeoutInMillis() {
		return mRxTimeoutInMillis;
	}

	public int getTxCommandDelayInMillis() {
		return mTxCommandDelayInMillis;
	}

	public int getTxOneByteDelayInMillis() {
		return mTxOneByteDelayInMillis;
	}

	/**
	 * 發送並接收一組命令，獲取輸入流的緩衝區長度與命令長度相同
	 * 
	 * @param sendCommand
	 *            發送出去的命令，其長度也是接收的長度
	 * @return 接收到的命令
	 */
	public int[] sendAndReceive(int[] sendCommand) {
		// Expects a reply with exactly as many elements as the command.
		return sendAndReceive(sendCommand, sendCommand.length);
	}

	/**
	 * 發送並接收一組命令，並且可以設置緩衝區的長度與命令長度不同
	 * 
	 * @param sendCommand
	 *            發送出去的命令
	 * @param receiveLength
	 *            命令長度
	 * @return 接收到的命令
	 */
	public int[] sendAndReceive(int[] sendCommand, int receiveLength) {
		int[] receiveCommand = null;
		// Each attempt resends the command before reading. With a retry count of 0, the int
		// default, nothing is sent and the exception is thrown at once.
		for (int i = 0; i < mRetryTimes; i++) {
			// send and receive
			send(sendCommand);
			receiveCommand = receive(receiveLength);

			// got the receive command
			if (receiveCommand != null) {
				break;
			}
		}

		// check if exceed retry times. throw exception
		if (receiveCommand == null) {
			throw new ExceedRetryTimesException();
		}

		return receiveCommand;
	}

	/**
	 * 發送並接收一組命令，並且可以設置緩衝區的長度與命令長度不同
	 * 
	 * @param sendCommand
	 *            發送出去的命令
	 * @param receiveLength
	 *            命令長度
	 * @return 接收到的命令
	 */
	public int[] sendAndReceive2(int[] sendCommand, int receiveLength) {
		int[] receiveCommand = null;
		// Same retry rule as sendAndReceive, but each read goes through receive2.
		for (int i = 0; i < mRetryTimes; i++) {
			// send and receive
			send(sendCommand);
			receiveCommand = receive2(receiveLength);

			// got the receive command
			if (receiveCommand != null) {
				break;
			}
		}

		// check if exceed retry times. throw exception
		if (receiveCommand == null) {
			throw new ExceedRetryTimesException();
		}

		return receiveCommand;
	}

	/**
	 * 只執行接收命令。
	 * 
	 * @param receiveLength
	 *            命令的長度
	 * @return 接收到的命令
	 */
	public int[] ReceiveRxCmd(int receiveLength) {
		int[] receiveCommand = null;
		// Only reads and never sends. Unlike sendAndReceive, it returns null after all attempts
		// fail instead of throwing.
		for (int i = 0; i < mRetryTimes; i++) {
			receiveCommand = receive(receiveLength);
			if (receiveCommand != null) {
				break;
			}
		}

		return receiveCommand;
	}

	/**
	 * 發送資料到底層設備
	 * 
	 * @param cmd
	 *            指令
	 */
	public abstract void send(int[] cmd);

	/**
	 * 接收從底層設備發回的資料
	 * 
	 * @param receiveLength
	 *            指令長度
	 * @return 從底層設備接收到的資料
	 */
	public abstract int[] receive(int receiveLength);

	public abstract int[] receive2(int receiveLength);

	public void setRetryTimes(int retryTimes) {
		mRetryTimes = retryTimes;
	}

	public void setRxTimeoutInMillis(int rxTimeoutInMillis) {
		mRxTimeoutInMillis = rxTimeoutInMillis;
	}

	public void setTxCommandDelayInMillis(int txCommandDelayInMillis) {
		mTxCommandDelayInMillis = txCommandDelayInMillis;
	}

	public void setTxOneByteDelayInMillis(int txOneByteDelayInMillis) {
		mTxOneByteDelayInMillis = txOneByteDelayInMillis;
	}

}
