/*
 * Carries process start and stop notices and a prepare request across a binder. onProcessStart and
 * onProcessStop send only an id string and are one-way, so the proxy does not wait and the stub
 * writes no reply for them. prepare is a blocking round trip whose request and response both go
 * through AppUtil's nullable helpers. On every path the proxy writes the interface token first,
 * and Stub.onTransact checks it with enforceInterface before reading the arguments in the same
 * order.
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
 * The AI app's core service: process start and stop, and preparing (installing) the resources of a request.
 * Transaction codes: 1 onProcessStart, 2 onProcessStop, 3 prepare; onProcessStart, onProcessStop one-way.
 */
public interface IAICoreService extends IInterface {
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAICoreService";

    int TRANSACTION_onProcessStart = 1;
    int TRANSACTION_onProcessStop = 2;
    int TRANSACTION_prepare = 3;

    void onProcessStart(String id) throws RemoteException;

    void onProcessStop(String id) throws RemoteException;

    AIResponse prepare(AIRequest request) throws RemoteException;

    abstract class Stub extends Binder implements IAICoreService {
        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface returns it directly, with no
            // parceling, when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy to it. */
        public static IAICoreService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAICoreService) return (IAICoreService) local;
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
            // Codes 1 to 3 all lie within FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION;
            // anything outside that range is passed to Binder before the token check.
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the interface token differs, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onProcessStart: {
                    // Reads back whatever string the proxy wrote; a null id written by writeString
                    // comes back as null.
                    String id = data.readString();
                    onProcessStart(id);
                    // No writeNoException here, since the one-way sender supplies no reply parcel
                    // to read it.
                    return true;
                }
                case TRANSACTION_onProcessStop: {
                    String id = data.readString();
                    onProcessStop(id);
                    return true;
                }
                case TRANSACTION_prepare: {
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    AIResponse result = prepare(request);
                    // The marker has to precede the response because the proxy calls readException
                    // before it reads the result.
                    reply.writeNoException();
                    AppUtil.writeNullableTransfer(reply, result, 1);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: writes the token, then the arguments in the order onTransact reads them. */
        private static final class Proxy implements IAICoreService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onProcessStart(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    // With FLAG_ONEWAY, transact returns once the call is queued, and the other
                    // side's handling of the id is not awaited.
                    remote.transact(TRANSACTION_onProcessStart, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onProcessStop(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    remote.transact(TRANSACTION_onProcessStop, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public AIResponse prepare(AIRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request is written with 0 here, while the stub writes its response with
                    // 1; each write must match the read on the other side.
                    AppUtil.writeNullableTransfer(data, request, 0);
                    remote.transact(TRANSACTION_prepare, data, reply, 0);
                    // Rethrows an exception recorded by the service; otherwise it consumes the
                    // marker so the next read starts at the response.
                    reply.readException();
                    return AppUtil.readNullableParcelable(reply, AIResponse.CREATOR);
                } finally {
                    // Runs even when transact throws, so neither pooled parcel leaks.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
