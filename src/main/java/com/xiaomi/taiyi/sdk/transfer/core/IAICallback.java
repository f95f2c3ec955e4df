/*
 * Sends one response across a binder in the usual Stub and Proxy shape: the receiving side
 * subclasses Stub and implements onResponse, and the sending side wraps the IBinder with
 * asInterface and calls onResponse on what it gets back. The proxy parcels the response after the
 * interface token and fires it one-way, and Stub.onTransact checks that token, unparcels the
 * response and hands it to onResponse, so both sides must keep the same code and the same write
 * and read order.
 */
package com.xiaomi.taiyi.sdk.transfer.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.context.AppUtil;

import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

/**
 * Receives the response of a posted request or an asynchronous load.
 * Transaction codes: 1 onResponse; onResponse one-way.
 */
public interface IAICallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAICallback";

    /**
     * Equals Binder.FIRST_CALL_TRANSACTION (1), so onTransact sends it on to the switch.
     */
    int TRANSACTION_onResponse = 1;

    void onResponse(AIResponse response) throws RemoteException;

    abstract class Stub extends Binder implements IAICallback {
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface returns
            // it directly to callers in the same process instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy to it. */
        public static IAICallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAICallback) return (IAICallback) local;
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
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onResponse: {
                    AIResponse response = AppUtil.readNullableParcelable(data, AIResponse.CREATOR);
                    // Nothing is written to reply, because the proxy sends this call one-way with
                    // no reply parcel.
                    onResponse(response);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: writes the token, then the arguments in the order onTransact reads them. */
        private static final class Proxy implements IAICallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResponse(AIResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    AppUtil.writeNullableTransfer(data, response, 1);
                    // FLAG_ONEWAY makes transact return without waiting for onResponse to run, so
                    // an exception thrown on the receiving side never reaches this caller.
                    remote.transact(TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
