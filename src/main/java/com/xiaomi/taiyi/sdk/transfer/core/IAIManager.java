/*
 * Lets a client authorize and load abilities over a binder. authorize and loadSync are blocking
 * round trips. Each sends a nullable request after the interface token and reads a nullable
 * response after readException. loadAsync is one-way and has no reply at all, so the IAICallback
 * binder it carries is the only channel through which the implementation can answer.
 * Stub.onTransact reads every argument in the order the Proxy wrote it, so any change to one
 * side's order must be made on the other as well.
 */
package com.xiaomi.taiyi.sdk.transfer.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.context.AppUtil;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

/**
 * The binder of an AI process service: authorizes a client and loads abilities for it.
 * Transaction codes: 1 authorize, 2 loadSync, 3 loadAsync; loadAsync one-way.
 */
public interface IAIManager extends IInterface {
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAIManager";

    int TRANSACTION_authorize = 1;
    int TRANSACTION_loadSync = 2;
    int TRANSACTION_loadAsync = 3;

    AIResponse authorize(AIRequest request) throws RemoteException;

    AIResponse loadSync(AIRequest request) throws RemoteException;

    void loadAsync(AIRequest request, IAICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IAIManager {
        public Stub() {
            // Attaching under DESCRIPTOR is what lets asInterface skip the Proxy for callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy to it. */
        public static IAIManager asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAIManager) return (IAIManager) local;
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
            // For example, code 3 lies between FIRST_CALL_TRANSACTION (1) and
            // LAST_CALL_TRANSACTION and reaches the switch; codes outside that range go to
            // Binder's default handling.
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose interface token differs by throwing SecurityException.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_authorize: {
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    AIResponse result = authorize(request);
                    // Written before the response because the proxy's readException consumes this
                    // marker first.
                    reply.writeNoException();
                    AppUtil.writeNullableTransfer(reply, result, 1);
                    return true;
                }
                case TRANSACTION_loadSync: {
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    AIResponse result = loadSync(request);
                    reply.writeNoException();
                    AppUtil.writeNullableTransfer(reply, result, 1);
                    return true;
                }
                case TRANSACTION_loadAsync: {
                    // The request comes before the callback binder because the proxy writes them
                    // in that order.
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    // Gives the local IAICallback when the caller is in this process, otherwise a
                    // Proxy whose onResponse is itself one-way; a null binder yields a null
                    // callback.
                    IAICallback callback = IAICallback.Stub.asInterface(data.readStrongBinder());
                    loadAsync(request, callback);
                    // No reply is written, because the one-way caller sends none; results can only
                    // go back through the callback.
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: writes the token, then the arguments in the order onTransact reads them. */
        private static final class Proxy implements IAIManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public AIResponse authorize(AIRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    remote.transact(TRANSACTION_authorize, data, reply, 0);
                    reply.readException();
                    // Reached only when readException found no recorded exception, so the reply is
                    // positioned at the response.
                    return AppUtil.readNullableParcelable(reply, AIResponse.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AIResponse loadSync(AIRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    remote.transact(TRANSACTION_loadSync, data, reply, 0);
                    reply.readException();
                    return AppUtil.readNullableParcelable(reply, AIResponse.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void loadAsync(AIRequest request, IAICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    // A null callback is written as a null binder, and the stub then passes null
                    // to loadAsync.
                    data.writeStrongInterface(callback);
                    // Returns as soon as the call is queued, so an exception thrown by the
                    // service's loadAsync is not seen here.
                    remote.transact(TRANSACTION_loadAsync, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
