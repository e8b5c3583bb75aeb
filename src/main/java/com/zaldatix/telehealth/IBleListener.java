/*
 * Defines a set of Bluetooth LE event callbacks that can be delivered across processes through
 * Binder. Stub is the receiving side: an implementation extends it, and onTransact reads the
 * interface token and arguments from each incoming Parcel and calls the matching method. Proxy is
 * the sending side: each method writes the token and arguments in the order Stub reads them, calls
 * transact with the shared TRANSACTION_ code, and rethrows any exception reported in the reply.
 * asInterface chooses between the two, so callers in the same process reach the implementation
 * directly and others go through Proxy.
 */
package com.zaldatix.telehealth;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBleListener extends IInterface {
	/**
	 * Each callback below has its own TRANSACTION_ code in Stub; byte-array payloads are copied
	 * into the Parcel and rebuilt on the receiving side, and a null array arrives as null.
	 */
	public void BleAdvCatch() throws RemoteException;

	public void BleConnected() throws RemoteException;

	public void BleDisConnected() throws RemoteException;

	public void BleWmDataRecv(byte[] value) throws RemoteException;

	public void BleBatteryDataRecv(byte[] value) throws RemoteException;

	public void BleCtsDataRecv(byte[] value) throws RemoteException;

	public void BleBpmDataRecv(byte[] value) throws RemoteException;

	public void BleBpfDataRecv(byte[] value) throws RemoteException;

	public void BleAdvCatchDevice(BluetoothDevice device) throws RemoteException;

	public void BleWsfDataRecv(byte[] value) throws RemoteException;

	public void BleConnectionStateRecv(int Status) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IBleListener {
		private static final String DESCRIPTOR = "com.zaldatix.telehealth.IBleListener";
		/**
		 * Stub.onTransact and Proxy use these same codes, so each number must stay unique and
		 * identical on both sides; INTERFACE_TRANSACTION, handled in onTransact, is a reserved
		 * Binder code outside this range.
		 */
		static final int TRANSACTION_BleAdvCatch = 1, TRANSACTION_BleConnected = 2,
				TRANSACTION_BleDisConnected = 3, TRANSACTION_BleWmDataRecv = 4,
				TRANSACTION_BleBatteryDataRecv = 5, TRANSACTION_BleCtsDataRecv = 6,
				TRANSACTION_BleBpmDataRecv = 7, TRANSACTION_BleBpfDataRecv = 8,
				TRANSACTION_BleAdvCatchDevice=9, TRANSACTION_BleWsfDataRecv=10, TRANSACTION_BleConnectionStateRecv=11;

		/**
		 * attachInterface registers this object under DESCRIPTOR, which is what lets
		 * queryLocalInterface in asInterface find it within the same process.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBleListener
		 * interface, generating a proxy if needed.
		 */
		public static IBleListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null result means the binder lives in this process, so the implementation
			// itself is returned and calls skip Parcel marshalling; a remote binder yields null
			// here and is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IBleListener))) {
				return ((IBleListener) iin);
			}
			return new Proxy(obj);
		}

		/**
		 * On the receiving side the Stub is its own binder.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Each case checks that the caller wrote DESCRIPTOR as its interface token, reads
			// arguments in the order Proxy wrote them, calls the implementation and writes an
			// empty no-exception reply; returning true marks the code as handled.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers Binder's query for the interface name with DESCRIPTOR.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_BleAdvCatch: {
				data.enforceInterface(DESCRIPTOR);
				this.BleAdvCatch();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_BleConnected: {
				data.enforceInterface(DESCRIPTOR);
				this.BleConnected();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_BleDisConnected: {
				data.enforceInterface(DESCRIPTOR);
				this.BleDisConnected();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_BleWmDataRecv:{
				data.enforceInterface(DESCRIPTOR);
				byte[] value = data.createByteArray();
				this.BleWmDataRecv(value);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_BleBatteryDataRecv:{
				data.enforceInterface(DESCRIPTOR);
				byte[] value = data.createByteArray();
				this.BleBatteryDataRecv(value);
				reply.writeNoException();
				return true;			
			}
			case TRANSACTION_BleCtsDataRecv:{
				data.enforceInterface(DESCRIPTOR);
				byte[] value = data.createByteArray();
				this.BleCtsDataRecv(value);
				reply.writeNoException();
				return true;	
			}
			case TRANSACTION_BleBpmDataRecv:{
				data.enforceInterface(DESCRIPTOR);
				byte[] value = data.createByteArray();
				this.BleBpmDataRecv(value);
				reply.writeNoException();
				return true;				
			}
			case TRANSACTION_BleBpfDataRecv:{
				data.enforceInterface(DESCRIPTOR);
				byte[] value = data.createByteArray();
				this.BleBpfDataRecv(value);
				reply.writeNoException();
				return true;				
			}
			case TRANSACTION_BleAdvCatchDevice:{
				data.enforceInterface(DESCRIPTOR);
				BluetoothDevice device;
				// Proxy writes 1 before a device and 0 for null, so this flag decides whether a
				// BluetoothDevice follows in the Parcel.
				if (0 != data.readInt()) {
					device = BluetoothDevice.CREATOR.createFromParcel(data);
				} else {
					device = null;
				}
				this.BleAdvCatchDevice(device);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_BleWsfDataRecv: {
				data.enforceInterface(DESCRIPTOR);
				byte[] value = data.createByteArray();
				this.BleWsfDataRecv(value);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_BleConnectionStateRecv: {
				data.enforceInterface(DESCRIPTOR);
				int status = data.readInt();
				this.BleConnectionStateRecv(status);
				reply.writeNoException();
				return true;
			}
			}
			// Codes that do not belong to this interface go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Wraps a binder from another process; transact is called with flags 0 rather than
		 * FLAG_ONEWAY, so each call blocks until the remote implementation returns.
		 */
		private static class Proxy implements IBleListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void BleAdvCatch() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_BleAdvCatch, data, reply,
							0);
					// readException rethrows an exception the remote side recorded in the reply,
					// and the finally block returns both Parcels to the pool even when transact or
					// readException throws.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void BleConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_BleConnected, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void BleDisConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_BleDisConnected, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void BleWmDataRecv(byte[] value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The array follows the token, matching the createByteArray call in the
					// corresponding onTransact case.
					data.writeByteArray(value);
					mRemote.transact(Stub.TRANSACTION_BleWmDataRecv, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void BleBatteryDataRecv(byte[] value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(value);
					mRemote.transact(Stub.TRANSACTION_BleBatteryDataRecv, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void BleCtsDataRecv(byte[] value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(value);
					mRemote.transact(Stub.TRANSACTION_BleCtsDataRecv, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void BleBpmDataRecv(byte[] value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(value);
					mRemote.transact(Stub.TRANSACTION_BleBpmDataRecv, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void BleBpfDataRecv(byte[] value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(value);
					mRemote.transact(Stub.TRANSACTION_BleBpfDataRecv, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}				
			}

			@Override
			public void BleAdvCatchDevice(BluetoothDevice device)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes the presence flag that onTransact reads before deciding whether to
					// rebuild the device.
					if (null != device) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_BleAdvCatchDevice, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void BleWsfDataRecv(byte[] value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(value);
					mRemote.transact(Stub.TRANSACTION_BleWsfDataRecv, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}				
			}

			@Override
			public void BleConnectionStateRecv(int status)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The status goes across as a plain int and is read back with readInt in
					// onTransact.
					data.writeInt(status);
					mRemote.transact(Stub.TRANSACTION_BleConnectionStateRecv, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}				
			}
		}
	}
}
