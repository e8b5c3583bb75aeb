/*
 * Defines a Binder IPC contract for a log service. Through it, callers fetch display lines, clear
 * or save the log, read or set a numeric log level, and mark a log break. Stub.asInterface returns
 * the service object itself when it lives in the caller's process. Otherwise it returns a Proxy
 * that writes each call into a Parcel and sends it over the binder. On the receiving side,
 * Stub.onTransact reads the same Parcel layout, calls the matching abstract method and writes the
 * reply. Proxy and onTransact must agree on each transaction code and on the order of values, so a
 * change to one side needs the same change on the other.
 */
package com.zaldatix.telehealth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ILogViewService extends IInterface {
    boolean clearLog() throws RemoteException;

    List<String> getDispData() throws RemoteException;

    int getLogLevel() throws RemoteException;

    int saveLog(String str) throws RemoteException;

    void setLogBreak() throws RemoteException;

    void setLogLevel(int i) throws RemoteException;

    public static abstract class Stub extends Binder implements ILogViewService {
        /**
         * Interface token written at the head of every request and checked by enforceInterface on
         * receipt; it also keys the local object in attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.zaldatix.telehealth.ILogViewService";
        /**
         * Transaction codes are not numbered in method order; Proxy and onTransact use these
         * numbers as literals, so those literals must stay equal to these constants.
         */
        static final int TRANSACTION_clearLog = 2;
        static final int TRANSACTION_getDispData = 1;
        static final int TRANSACTION_getLogLevel = 4;
        static final int TRANSACTION_saveLog = 5;
        static final int TRANSACTION_setLogBreak = 6;
        static final int TRANSACTION_setLogLevel = 3;

        /**
         * Registering the descriptor lets queryLocalInterface in asInterface find this object when
         * caller and service share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; a binder whose local interface is not an
         * ILogViewService, including one from another process, is wrapped in a new Proxy.
         */
        public static ILogViewService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ILogViewService)) {
                return new Proxy(iBinder);
            }
            return (ILogViewService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The first argument is the transaction code, the second the request and the third the
         * reply. Each case checks the token, reads arguments in the order Proxy wrote them, runs
         * the method, then writes a no-exception marker before any result.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // 1598968902 is the value of IBinder.INTERFACE_TRANSACTION, a descriptor query
            // answered with only the descriptor string.
            if (i != 1598968902) {
                switch (i) {
                    case 1:
                        parcel.enforceInterface(DESCRIPTOR);
                        List<String> list = getDispData();
                        parcel2.writeNoException();
                        parcel2.writeStringList(list);
                        return true;
                    case 2:
                        parcel.enforceInterface(DESCRIPTOR);
                        boolean clearLog = clearLog();
                        parcel2.writeNoException();
                        // A boolean travels as an int, 1 for true and 0 for false; Proxy.clearLog
                        // reads any non-zero value as true.
                        parcel2.writeInt(clearLog ? 1 : 0);
                        return true;
                    case 3:
                        parcel.enforceInterface(DESCRIPTOR);
                        setLogLevel(parcel.readInt());
                        parcel2.writeNoException();
                        return true;
                    case 4:
                        parcel.enforceInterface(DESCRIPTOR);
                        int logLevel = getLogLevel();
                        parcel2.writeNoException();
                        parcel2.writeInt(logLevel);
                        return true;
                    case 5:
                        parcel.enforceInterface(DESCRIPTOR);
                        int saveLog = saveLog(parcel.readString());
                        parcel2.writeNoException();
                        parcel2.writeInt(saveLog);
                        return true;
                    case 6:
                        parcel.enforceInterface(DESCRIPTOR);
                        setLogBreak();
                        parcel2.writeNoException();
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements ILogViewService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.zaldatix.telehealth.ILogViewService
            public List<String> getDispData() throws RemoteException {
                // Each call takes a request and a reply Parcel from the pool and recycles both in
                // finally, so they are returned even when transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call that waits for the reply Parcel to
                    // be filled.
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    // Rethrows any exception the service wrote in place of the no-exception
                    // marker, before any result is read.
                    obtain2.readException();
                    return obtain2.createStringArrayList();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.zaldatix.telehealth.ILogViewService
            public boolean clearLog() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.zaldatix.telehealth.ILogViewService
            public void setLogLevel(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The level is written after the token, matching the single readInt in
                    // onTransact case 3.
                    obtain.writeInt(i);
                    this.mRemote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.zaldatix.telehealth.ILogViewService
            public int getLogLevel() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.zaldatix.telehealth.ILogViewService
            public int saveLog(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The string is the only argument sent; the int read back is whatever the
                    // service's saveLog returned.
                    obtain.writeString(str);
                    this.mRemote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.zaldatix.telehealth.ILogViewService
            public void setLogBreak() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(6, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
