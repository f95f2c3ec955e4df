/*
 * Defines a Binder interface through which one side frees regions of a shared memory pool, fetches
 * the pool, or hands over its own copy of the pool. Stub receives incoming transactions, checks
 * the interface token, unpacks the arguments and calls the free, get or sync that a subclass
 * implements. Proxy does the reverse for a remote binder: it writes the token and the arguments,
 * calls transact and unpacks the reply. Every pool value, as an argument or as a result, goes
 * across as an int flag (1 present, 0 null) followed by the pool's own parcel form. The two sides
 * stay compatible only while they write and read fields in the same order.
 */
package com.xiaomi.taiyi.sdk.transfer.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.taiyi.sdk.transfer.data.ShareMemoryPool;

import java.util.ArrayList;
import java.util.List;

/**
 * One side's view of a client's shared memory pool: free regions, get the pool, take in another copy's regions.
 * Transaction codes: 1 free, 2 get, 3 sync.
 */
public interface IAIMemory extends IInterface {
    /**
     * Proxy writes this token first and enforceInterface checks it, so a caller with a different
     * descriptor is rejected before any argument is read.
     */
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAIMemory";

    /**
     * The codes start at 1, which equals IBinder.FIRST_CALL_TRANSACTION, so all three pass the
     * range check in onTransact.
     */
    int TRANSACTION_free = 1;
    int TRANSACTION_get = 2;
    int TRANSACTION_sync = 3;

    void free(List<Integer> shmIds) throws RemoteException;

    ShareMemoryPool get() throws RemoteException;

    void sync(ShareMemoryPool pool) throws RemoteException;

    abstract class Stub extends Binder implements IAIMemory {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy to it. */
        public static IAIMemory asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A caller in the same process gets the Stub itself, so its calls run directly and
            // nothing is parcelled.
            if (local instanceof IAIMemory) return (IAIMemory) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries carry no interface token, so they are answered before
            // enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the user range go to Binder's own handling.
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token comes before the arguments in the parcel, so it must be read first.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_free: {
                    // readIntList always returns a new list, so free never receives null from this
                    // path.
                    List<Integer> shmIds = readIntList(data);
                    free(shmIds);
                    // The no-exception header must come before any result, because Proxy calls
                    // readException before it reads anything else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_get: {
                    ShareMemoryPool result = get();
                    reply.writeNoException();
                    // The flag and then the pool, which Proxy.get reads in that order.
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_sync: {
                    // A flag of 0 hands sync a null pool, mirroring writeNullable on the proxy
                    // side.
                    ShareMemoryPool pool = data.readInt() != 0 ? ShareMemoryPool.CREATOR.createFromParcel(data) : null;
                    sync(pool);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: writes the token, then the arguments in the order onTransact reads them. */
        private static final class Proxy implements IAIMemory {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void free(List<Integer> shmIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The finally block recycles both parcels even when transact or readException
                // throws.
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(shmIds);
                    remote.transact(TRANSACTION_free, data, reply, 0);
                    // readException rethrows an exception that the remote onTransact wrote into
                    // the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ShareMemoryPool get() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_get, data, reply, 0);
                    reply.readException();
                    // A flag of 0 yields null, and only a flag of 1 reads a pool.
                    return reply.readInt() != 0 ? ShareMemoryPool.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sync(ShareMemoryPool pool) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, pool);
                    remote.transact(TRANSACTION_sync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Both Stub.get and Proxy.sync write values through this helper, producing the
         * flag-then-object layout that both sides read.
         */
        static void writeNullable(Parcel parcel, android.os.Parcelable value) {
            if (value == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            }
        }

        static List<Integer> readIntList(Parcel parcel) {
            ArrayList<Integer> list = new ArrayList<>();
            parcel.readList(list, Integer.class.getClassLoader(), Integer.class);
            return list;
        }
    }
}
