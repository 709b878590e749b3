/*
 * Declares a Binder interface with two remote calls, one for an OAID string and one for a support
 * flag, plus a client-side Proxy. A caller wraps a bound IBinder with Stub.asInterface and then
 * calls a method on it. Each call writes the descriptor token and a transaction code, checks for a
 * remote exception, and then reads the result.
 */
package app.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the OAID service.
 */
public interface IOAIDService extends IInterface {
    String getOaid() throws RemoteException;

    boolean isSupported() throws RemoteException;

    abstract class Stub {
        /**
         * The descriptor goes first in every request so the remote side can check which interface
         * is being called.
         */
        public static final String DESCRIPTOR = "com.uodis.opendevice.aidl.IOAIDService";
        /**
         * These codes tell the remote side which method to run, so they must match the codes the
         * service expects.
         */
        public static final int TRANSACTION_getOaid     = 1;
        public static final int TRANSACTION_isSupported = 2;

        /**
         * Wraps an IBinder object in an IOAIDService proxy.
         */
        public static IOAIDService asInterface(IBinder binder) {
            // Each call returns a new Proxy, with no check for a local implementation.
            return new Proxy(binder);
        }

        public static class Proxy implements IOAIDService {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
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
            public String getOaid() throws RemoteException {
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String return_string;
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(IOAIDService.Stub.TRANSACTION_getOaid, _data, _reply, 0);
                    // If the service reported an exception, it is rethrown here before any result
                    // is read.
                    _reply.readException();
                    return_string = _reply.readString();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return return_string;
            }

            @Override
            public boolean isSupported() throws RemoteException {
                Parcel _data  = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean return_boolean;
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(IOAIDService.Stub.TRANSACTION_isSupported, _data, _reply, 0);
                    _reply.readException();
                    // The service sends the boolean as an int, so any nonzero value, such as 1,
                    // becomes true.
                    return_boolean = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return return_boolean;
            }
        }
    }
}
