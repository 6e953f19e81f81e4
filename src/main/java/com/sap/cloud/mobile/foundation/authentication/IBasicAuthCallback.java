/*
 * Carries the username and password from the sign-in screen back to the waiting caller over
 * Binder, so the callback can be passed as an IBinder. Stub is the receiving side. asInterface
 * returns the local object when the binder lives in this process. Otherwise it wraps the binder in
 * Proxy, which packs both strings into a Parcel and sends one transaction.
 */
package com.sap.cloud.mobile.foundation.authentication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that hands the entered credentials back from {@link BasicAuthActivity}; written
 * as the AIDL tool would generate it.
 */
public interface IBasicAuthCallback extends IInterface {

    void credentials(String username, String password) throws RemoteException;

    abstract class Stub extends Binder implements IBasicAuthCallback {
        /**
         * The proxy writes this descriptor first and the stub checks it, so both sides must use
         * the same string or enforceInterface throws.
         */
        private static final String DESCRIPTOR = "com.sap.cloud.mobile.foundation.authentication.IBasicAuthCallback";
        /**
         * Transaction codes must be at least FIRST_CALL_TRANSACTION; this interface's only call
         * uses exactly that value.
         */
        static final int TRANSACTION_credentials = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under the descriptor, which lets queryLocalInterface in
            // asInterface find it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBasicAuthCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBasicAuthCallback) {
                return (IBasicAuthCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_credentials) {
                data.enforceInterface(DESCRIPTOR);
                // Reads the strings in the order the proxy wrote them: username, then password.
                credentials(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            }
            // Unknown codes fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBasicAuthCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void credentials(String username, String password) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(username);
                    data.writeString(password);
                    mRemote.transact(TRANSACTION_credentials, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Parcels come from a shared pool, so both are recycled even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
