/*
 * Defines the Binder callback through which a conversion service reports back to its client. The
 * client subclasses Stub and passes it to IConverter.registerCallback. The service receives it
 * through asInterface, as a Proxy when the two run in different processes. The Proxy packs each
 * call with a command number into a Parcel, and the client's onTransact unpacks it. onFinished
 * carries a result number and an output string, while onFailed carries an error message.
 */
package com.elberio.photoslide.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The command argument in both callbacks is passed through unchanged, so a client can match a
 * report to whatever it asked for.
 */
public interface IConverterResult extends IInterface {

    abstract class Stub extends Binder implements IConverterResult {

        /**
         * Written first into every call parcel and checked by enforceInterface, so both ends must
         * use this exact string.
         */
        private static final String DESCRIPTOR = "com.elberio.photoslide.utils.IConverterResult";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IConverterResult interface, generating a proxy if needed.
         */
        public static IConverterResult asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the local object directly when the callback lives in the same process, and
            // skips parcelling.
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IConverterResult) {
                return ((IConverterResult)i);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the order Proxy.onFinished writes them: command, result,
                    // then the output string.
                    int command = data.readInt();
                    int result = data.readInt();
                    String output = data.readString();
                    this.onFinished(command, result, output);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    // Command first, then the message, matching the order in which Proxy.onFailed
                    // writes them.
                    int command = data.readInt();
                    String errorMessage = data.readString();
                    this.onFailed(command, errorMessage);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * onFinished and onFailed take the first two call codes, and the Proxy and onTransact
         * share these constants.
         */
        static final int TRANSACTION_onFinished = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onFailed = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements IConverterResult {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onFinished(int command, int result, String output) throws RemoteException {
                // Both parcels come from the pool and go back to it in the finally block, even
                // when the remote call fails.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(command);
                    data.writeInt(result);
                    data.writeString(output);
                    remote.transact(Stub.TRANSACTION_onFinished, data, reply, 0);
                    // Rethrows an exception reported by the remote side; the reply carries no
                    // other value.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFailed(int command, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(command);
                    data.writeString(errorMessage);
                    remote.transact(Stub.TRANSACTION_onFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Called with the command it belongs to, a numeric result and an output string.
     */
    void onFinished(int command, int result, String output) throws RemoteException;

    /**
     * Called with the command that failed and a message describing the failure.
     */
    void onFailed(int command, String errorMessage) throws RemoteException;
}
