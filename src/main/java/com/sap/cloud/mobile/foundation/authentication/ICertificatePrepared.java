/*
 * Reports the result of the certificate choosing screen over Binder: either the chosen alias or an
 * int named errResId. Stub receives each transaction and sends its code to the matching one of the
 * two methods. asInterface gives the local object in the same process, and otherwise a Proxy. The
 * Proxy writes the interface token and one argument into a Parcel, then waits for the reply.
 */
package com.sap.cloud.mobile.foundation.authentication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that tells the outcome of {@link ChooseCertificateActivity}; written as the AIDL
 * tool would generate it.
 */
public interface ICertificatePrepared extends IInterface {

    void onCertificateSelected(String alias) throws RemoteException;

    void onCertificateSelectedFailed(int errResId) throws RemoteException;

    abstract class Stub extends Binder implements ICertificatePrepared {
        private static final String DESCRIPTOR = "com.sap.cloud.mobile.foundation.authentication.ICertificatePrepared";
        /**
         * The codes are consecutive, starting at FIRST_CALL_TRANSACTION: the alias call takes that
         * value and the failure call the next one. Proxy and stub must agree on both.
         */
        static final int TRANSACTION_onCertificateSelected = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onCertificateSelectedFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under the descriptor so that asInterface can return it
            // directly in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICertificatePrepared asInterface(IBinder binder) {
            // A null binder gives null rather than a proxy.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICertificatePrepared) {
                return (ICertificatePrepared) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onCertificateSelected:
                    // Checks the token the proxy wrote first, so a caller with another descriptor
                    // is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onCertificateSelected(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCertificateSelectedFailed:
                    data.enforceInterface(DESCRIPTOR);
                    // readInt matches the proxy's writeInt; reading another type here would
                    // misread the parcel.
                    onCertificateSelectedFailed(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than these two fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICertificatePrepared {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCertificateSelected(String alias) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(alias);
                    // Flags 0 make this a blocking call: the caller waits until the stub's method
                    // has returned.
                    mRemote.transact(TRANSACTION_onCertificateSelected, data, reply, 0);
                    // Rethrows any exception that the stub side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCertificateSelectedFailed(int errResId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errResId);
                    mRemote.transact(TRANSACTION_onCertificateSelectedFailed, data, reply, 0);
                    // Rethrows any exception the remote side wrote, just as the alias call does.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
