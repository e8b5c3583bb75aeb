/*
 * Runs a Bluetooth RFCOMM server for one client at a time and reports to the given Handler.
 * start() launches an AcceptThread; when it accepts a socket, connected() cancels any older
 * threads, starts a ConnectedThread that posts each read as MESSAGE_READ, and sets
 * STATE_CONNECTED. When reading fails, connectionLost() returns to STATE_LISTEN and starts a new
 * AcceptThread. The first listen goes through a service record and the assigned channel is read
 * back into mPort, so later AcceptThreads reopen that channel. The synchronized methods guard
 * mState and the two thread fields, which both threads and callers change.
 */
package com.zaldatix.telehealth.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothService {
	
	private static final String TAG = "AandDReaderActivity";
	private static final boolean D = true;

	private static final String NAME = "PWAccessP";

	/**
	 * -1 means no channel is known yet; getPortNr replaces it after the first service-record
	 * listen, and getPort exposes it.
	 */
	private int mPort=-1;

	private static final UUID MY_UUID =UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;

	private AcceptThread mAcceptThread;

	private ConnectedThread mConnectedThread;

	private int mState;
	/**
	 * Server socket whose private fields getPortNr reads; AcceptThread.cancel also stores its own
	 * socket here.
	 */
	private BluetoothServerSocket mServerSocket;
	
	public static final int MESSAGE_WRITE = 3;
	
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final String DEVICE_NAME = "device_name";
	
	public static final int MESSAGE_TOAST = 5;
	public static final String TOAST = "toast";

	public BluetoothService(Context context, Handler handler,int mport) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mPort = mport;
		mState = STATE_NONE;
		mHandler = handler;
	}

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/**
	 * Message types sent to the Handler
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;

	/**
	 * Every change is posted as MESSAGE_STATE_CHANGE with the new state in arg1.
	 */
	private synchronized void setState(int state) {
		if (D)
			Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState()
	{
		return mState;
	}
	/**
	 * Return the listening port.
	 */
	public synchronized int getPort()
	{
		return mPort;
	}
	/**
	 * Start the service. Specifically start AcceptThread to begin a
	 * session in listening (server) mode.
	 */
	public synchronized void start() {
		if (D)
			Log.d(TAG, "..........start service..............");

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// An AcceptThread already running is kept rather than replaced, so only one thread
		// listens.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 */
	public synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		if (D)
			Log.d(TAG, "**********connected***************");


		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}


		// Cancelling the AcceptThread closes its server socket, so no second client is accepted
		// while this one is served.
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}


		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The device name is sent before the state change, so the Handler receives
		// MESSAGE_DEVICE_NAME first.
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		

		if (D)
			Log.d(TAG, "stop");

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @param out
	 *            The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread reference is copied under the lock and the write runs outside it, so a
		// blocking write does not hold up state changes; when not connected the bytes are dropped
		// without notice.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			
			Log.d(TAG, "AcceptThread called!.......");
			Log.d(TAG, "port is " + mPort);
			BluetoothServerSocket tmp = null;
			// With no saved port, listens through the service record and reads back the channel
			// with getPortNr. Otherwise listenUsingRfcommOn is called by reflection. If
			// that fails, mmServerSocket stays null and accept() in run() throws, ending the loop.
			if(mPort==-1)
			{
				try {
					tmp = mAdapter
							.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
					mServerSocket = tmp; // saving this serverSocket to get the port
					mPort = getPortNr(); // saves the Port Nr
				} catch (IOException e) {
					;
				}
			}
			else
			{
				Log.d(TAG,"In AcceptThre ad mPort is " +mPort);
				try {
					Method listenM = mAdapter.getClass().getMethod( "listenUsingRfcommOn", int.class );
					tmp = (BluetoothServerSocket) listenM.invoke(mAdapter, mPort );
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} 
			}
			mmServerSocket = tmp;
		}

		public void run() {
			if (D)
				Log.d(TAG, "BEGIN mAcceptThread " + this);
			setName("AcceptThread");
			BluetoothSocket socket = null;

			// After a socket is accepted, cancel() closes the server socket: in STATE_LISTEN or
			// STATE_CONNECTING, connected() sets STATE_CONNECTED and the loop ends; in STATE_NONE
			// the socket is closed and the next accept() on the closed server socket throws, which
			// breaks the loop.
			while (mState != STATE_CONNECTED) {
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					Log.e(TAG, "accept() failed");
					break;
				}
				catch(Exception e)
				{
					Log.e(TAG, "accept() failed");
					break;
				}
				// A null result leaves the server socket open and the loop tries again.
				if (socket == null) {
					Log.d(TAG, "socket is null");
				}

				if (socket != null) {
					cancel();
					synchronized (BluetoothService.this) {
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:

							connected(socket, socket.getRemoteDevice());

							break;
						case STATE_NONE:
						case STATE_CONNECTED:

							Log.d(TAG, "socket closing");

							try {
								mServerSocket = mmServerSocket;
								socket.close();
							} catch (IOException e) {
								Log.e(TAG, "Could not close unwanted socket");
							}
							break;
						}
					}
				}
			}
			synchronized (BluetoothService.this) {
				// The comparison keeps a newer AcceptThread, started meanwhile by start() or
				// connectionLost(), from being cleared.
				if (mAcceptThread == this) {
					mAcceptThread = null;
					// Nothing listens any more, so the service no longer reports listening.
					if (mState == STATE_LISTEN)
						setState(STATE_NONE);
				}
			}
			if (D)
				Log.i(TAG, "END mAcceptThread");
		}

		/**
		 * Closing the server socket makes a pending accept() in run throw, which ends that loop.
		 */
		public void cancel() {
			if (D)
				Log.d(TAG, "cancel " + this);
			Log.e(TAG, "close()  function called");
			try {
				mServerSocket = mmServerSocket;
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed");
			}
		}
	}

	private class ConnectedThread extends Thread {

		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {

			Log.d(TAG, "create ConnectedThread" + socket);
			mmSocket = socket;

			Log.d(TAG, "print socket " + socket.getRemoteDevice());


			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			int bytesRead;


			while (true) {
				try {
					int i = 0;
					// With i starting at 0 the thread sleeps once for 500 ms when no bytes are
					// available, i becomes -1 and the loop exits; read() below then blocks until
					// data arrives.
					while (mmInStream.available() <= 0 && i >= 0) {
						try {
							Log.i(TAG, "inside repeat");
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						i--;
					}

					// fresh buffer per read, since the handler keeps a reference to it
					byte[] buffer = new byte[1024];
					// read() returns -1 at end of stream; turning that into an IOException sends
					// it down the same disconnect path as a read error.
					bytesRead = mmInStream.read(buffer);
					if (bytesRead < 0)
						throw new IOException("end of stream");
					Log.i(TAG, "Received  data from stream");


					Log.i(TAG, "Received " + bytesRead + " bytes");
					// arg1 carries the byte count, and only that many leading bytes of the
					// 1024-byte buffer are valid.
					mHandler.obtainMessage(MESSAGE_READ, bytesRead, -1, buffer)
							.sendToTarget();
				} catch (IOException e) {
					Log.e(TAG, "disconnected a and d");
					connectionLost();

					break;
				}
			}
		}

		/**
		 * MESSAGE_WRITE is posted only after a successful write; a failed write is just logged.
		 */
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer)
						.sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write");
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed");
			}
		}
	}

	/**
	 * Reads the private mSocket field of mServerSocket and then that socket's private mPort field
	 * by reflection; any exception, such as a missing field, yields -1, leaving mPort at -1 so the
	 * next AcceptThread again listens through the service record.
	 */
	private int getPortNr() {
		try {
			Field field_socket = BluetoothServerSocket.class
					.getDeclaredField("mSocket");
			field_socket.setAccessible(true);
			BluetoothSocket socket = (BluetoothSocket) field_socket
					.get(mServerSocket);
			field_socket.setAccessible(false);

			Field field_port = BluetoothSocket.class.getDeclaredField("mPort");
			field_port.setAccessible(true);
			int port = (int) field_port.get(socket);
			field_port.setAccessible(false);
			Log.d(TAG, "BluetoothListenThread:getPortNr: Listening Port: "
					+ port);
			return port;
		} catch (Exception e) {
			Log.e(TAG, "SensorService: getPortNr ");
			return -1;
		}
	}

	private synchronized void connectionLost() {
		// Only the current ConnectedThread may reset the state; a thread already replaced by
		// connected() or stop() has its socket closed, fails its read and returns here without
		// changing anything.
		if (Thread.currentThread() != mConnectedThread)
			return;
		setState(STATE_LISTEN);

		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TOAST, "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		// Start the service over to restart listening mode
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}
}
