/*
 * Serves three getters across a binder. Stub.onTransact maps each transaction code to getId,
 * getInfo or getMemory on the implementing subclass. Proxy sends a request that holds only the
 * interface token, blocks until the reply arrives and reads the result from it. Each reply starts
 * with writeNoException, so the proxy must call readException before reading the value. Headers go
 * through writeNullable as a presence flag followed by the parcelable, and the memory travels as a
 * binder that the reader turns back into an IAIMemory.
 */
package com.xiaomi.taiyi.sdk.transfer.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders;

/**
 * The SDK client of an ability, as the service sees it: its id, its headers and its shared memory.
 * Transaction codes: 1 getId, 2 getInfo, 3 getMemory.
 */
public interface IAIClient extends IInterface {
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAIClient";

    int TRANSACTION_getId = 1;
    int TRANSACTION_getInfo = 2;
    int TRANSACTION_getMemory = 3;

    String getId() throws RemoteException;

    AIHeaders getInfo() throws RemoteException;

    IAIMemory getMemory() throws RemoteException;

    abstract class Stub extends Binder implements IAIClient {
        public Stub() {
            // Binds this object to DESCRIPTOR, which lets asInterface hand back the object itself
            // to callers in the same process rather than wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy to it. */
        public static IAIClient asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAIClient) return (IAIClient) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // For example, code 2 lies between FIRST_CALL_TRANSACTION (1) and
            // LAST_CALL_TRANSACTION, so it reaches the switch, while codes above that range go to
            // Binder's own handling.
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller wrote a different interface token, so a
            // parcel meant for another interface is never read as a call here.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getId: {
                    String result = getId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getInfo: {
                    AIHeaders result = getInfo();
                    reply.writeNoException();
                    // Must match the proxy's read in getInfo: an int 0 means null, and an int 1
                    // means the headers follow.
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_getMemory: {
                    IAIMemory result = getMemory();
                    reply.writeNoException();
                    // A null memory is written as a null binder, which readStrongBinder returns as
                    // null and asInterface maps back to null.
                    reply.writeStrongInterface(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: writes the token, then the arguments in the order onTransact reads them. */
        private static final class Proxy implements IAIClient {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getId, data, reply, 0);
                    // Must come before reading the result, because the stub writes the
                    // no-exception marker ahead of the value; any exception the stub recorded is
                    // rethrown here.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AIHeaders getInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getInfo, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag written by writeNullable; any nonzero value means
                    // the headers follow in the reply.
                    return reply.readInt() != 0 ? AIHeaders.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IAIMemory getMemory() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getMemory, data, reply, 0);
                    reply.readException();
                    // Gives the local IAIMemory when the memory object lives in this process,
                    // otherwise a proxy to it.
                    return IAIMemory.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The leading int lets the reader tell a null value from a present one. The parcelable is
         * written with flags 0.
         */
        static void writeNullable(Parcel parcel, android.os.Parcelable value) {
            if (value == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            }
        }
    }
}
