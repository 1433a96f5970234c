/*
 * Defines a Binder interface for asking a conversion service about its progress and state and for
 * handing it a result callback. A caller turns an IBinder into an IConverter with
 * Stub.asInterface. Inside the service's own process that returns the Stub itself. In another
 * process it returns a Proxy, which packs each call into a Parcel under a transaction code, and
 * Stub.onTransact unpacks it and calls the real method. The Proxy and onTransact must write and
 * read the same fields in the same order under the same codes.
 */
package com.elberio.photoslide.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException, because the call may cross a process boundary through
 * the Proxy.
 */
public interface IConverter extends IInterface {

    abstract class Stub extends Binder implements IConverter {

        /**
         * Both sides check this token: the Proxy writes it first in every call and onTransact
         * rejects a parcel whose token differs.
         */
        private static final String DESCRIPTOR = "com.elberio.photoslide.utils.IConverter";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IConverter interface, generating a proxy if needed.
         */
        public static IConverter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object with no parcelling.
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IConverter) {
                return ((IConverter)i);
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the system's interface query with the descriptor instead of dispatching
                // to a method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    /** Gets progress of conversion */
                    int progress = this.getProgress();
                    reply.writeNoException();
                    reply.writeInt(progress);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's binder is wrapped as an IConverterResult so the service can
                    // later call onFinished or onFailed back across processes; a null binder gives
                    // a null callback.
                    IConverterResult converterResult = IConverterResult.Stub.asInterface(data.readStrongBinder());
                    /** Registers the result callback */
                    this.registerCallback(converterResult);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConverting: {
                    data.enforceInterface(DESCRIPTOR);
                    /** Checks if conversion is in progress */
                    boolean isConverting = this.isConverting();
                    reply.writeNoException();
                    // Parcels carry the boolean as an int, 1 or 0, which the Proxy turns back into
                    // true for any non-zero value.
                    reply.writeInt((isConverting ? 1 : 0));
                    return true;
                }
            }
            // Codes not listed here, such as the other system transactions, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The three method codes count up from FIRST_CALL_TRANSACTION, and both Proxy and
         * onTransact use these constants, so renumbering one changes both sides together.
         */
        static final int TRANSACTION_getProgress = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isConverting = (IBinder.FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements IConverter {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getProgress() throws RemoteException {
                // Parcels come from a shared pool; the finally block returns both to it even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int progress;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getProgress, data, reply, 0);
                    // Rethrows an exception that the remote onTransact wrote into the reply;
                    // otherwise it consumes the no-exception marker so readInt gets the progress
                    // value.
                    reply.readException();
                    progress = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return progress;
            }

            @Override
            public void registerCallback(IConverterResult converterResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, and on the receiving side
                    // asInterface turns it back into null.
                    data.writeStrongBinder((converterResult != null ? converterResult.asBinder() : null));
                    remote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConverting() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean isConverting;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isConverting, data, reply, 0);
                    reply.readException();
                    // Reads the 1 or 0 that onTransact wrote for isConverting.
                    isConverting = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return isConverting;
            }
        }
    }

    /** Returns progress of the current conversion */
    int getProgress() throws RemoteException;

    /** Registers the result callback */
    void registerCallback(IConverterResult converterResult) throws RemoteException;

    /** Checks if conversion is in progress */
    boolean isConverting() throws RemoteException;
}
