/*
 * Defines the binder contract of one ability and the Stub and Proxy pair that carries it between
 * processes. A caller gets an IAIAbility from Stub.asInterface. Inside the serving process that is
 * the Stub object itself; anywhere else it is a Proxy that packs each call into a Parcel and sends
 * it under its TRANSACTION_ code. Stub.onTransact checks the interface token, reads the arguments
 * in the same order, calls the implementation and writes a no-exception marker and then the
 * result, which the Proxy reads back with readException first. Requests and responses cross
 * through AppUtil's nullable helpers, and post is the one call sent one-way with no reply parcel.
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
 * An ability that a service (or the calling process) serves to one or more clients.
 * Transaction codes: 1 api, 2 bind, 3 execute, 4 getMemory, 5 hasSession, 6 isAlive, 7 isInternal, 8 isLLM, 9 name, 10 post, 11 query, 12 type, 13 unbind, 14 version; post one-way.
 */
public interface IAIAbility extends IInterface {
    /**
     * Every Proxy call writes this token first and onTransact enforces it. queryLocalInterface
     * also looks the local object up by it, so both sides must use the identical string.
     */
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.transfer.core.IAIAbility";

    /**
     * The codes begin at 1, which is IBinder.FIRST_CALL_TRANSACTION. Stub and Proxy must share the
     * same numbering; if one side is renumbered, calls reach the wrong case.
     */
    int TRANSACTION_api = 1;
    int TRANSACTION_bind = 2;
    int TRANSACTION_execute = 3;
    int TRANSACTION_getMemory = 4;
    int TRANSACTION_hasSession = 5;
    int TRANSACTION_isAlive = 6;
    int TRANSACTION_isInternal = 7;
    int TRANSACTION_isLLM = 8;
    int TRANSACTION_name = 9;
    int TRANSACTION_post = 10;
    int TRANSACTION_query = 11;
    int TRANSACTION_type = 12;
    int TRANSACTION_unbind = 13;
    int TRANSACTION_version = 14;

    String api() throws RemoteException;

    /**
     * The client travels as a strong binder, so the serving side receives a live handle that it
     * can call back.
     */
    int bind(IAIClient client, AIRequest request) throws RemoteException;

    /**
     * The caller blocks until the response arrives, and the response may be null because it is
     * written with the nullable helper.
     */
    AIResponse execute(AIRequest request) throws RemoteException;

    /**
     * The memory is looked up by client id. A null result crosses as a null binder.
     */
    IAIMemory getMemory(String clientId) throws RemoteException;

    boolean hasSession() throws RemoteException;

    boolean isAlive() throws RemoteException;

    boolean isInternal() throws RemoteException;

    boolean isLLM() throws RemoteException;

    String name() throws RemoteException;

    /**
     * This call is sent one-way: the caller gets no return value and no exception from the
     * implementation, so any result has to come through the callback.
     */
    void post(AIRequest request, IAICallback callback) throws RemoteException;

    AIResponse query(AIRequest request) throws RemoteException;

    int type() throws RemoteException;

    /**
     * The client is identified here by its id string rather than by the binder that bind received.
     */
    int unbind(String clientId, AIRequest request) throws RemoteException;

    long version() throws RemoteException;

    /**
     * The constructor registers this object under DESCRIPTOR, which is what lets asInterface
     * return it directly inside its own process.
     */
    abstract class Stub extends Binder implements IAIAbility {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy to it. */
        public static IAIAbility asInterface(IBinder binder) {
            // A null binder gives null rather than a Proxy that would fail on its first call.
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Inside the serving process the object itself is returned, so calls skip parceling
            // and run on the caller's thread.
            if (local instanceof IAIAbility) return (IAIAbility) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // An interface query is answered with the descriptor without checking a token, because
            // such a query sends no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the call range, such as Binder's own dump or ping codes, go to the
            // default Binder handling.
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel whose token does not match makes enforceInterface throw a SecurityException
            // before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_api: {
                    String result = api();
                    // The marker has to come before the value, because the Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_bind: {
                    // The client binder is read first and the nullable request second, matching
                    // the write order in Proxy.bind. If either side swapped them, readStrongBinder
                    // would read the request's bytes.
                    IAIClient client = IAIClient.Stub.asInterface(data.readStrongBinder());
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    int result = bind(client, request);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_execute: {
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    AIResponse result = execute(request);
                    reply.writeNoException();
                    AppUtil.writeNullableTransfer(reply, result, 1);
                    return true;
                }
                case TRANSACTION_getMemory: {
                    String clientId = data.readString();
                    IAIMemory result = getMemory(clientId);
                    reply.writeNoException();
                    // writeStrongInterface writes a null binder when the result is null.
                    reply.writeStrongInterface(result);
                    return true;
                }
                case TRANSACTION_hasSession: {
                    boolean result = hasSession();
                    reply.writeNoException();
                    // A boolean crosses as an int, 1 or 0, and the Proxy turns any non-zero value
                    // back into true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isAlive: {
                    boolean result = isAlive();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isInternal: {
                    boolean result = isInternal();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isLLM: {
                    boolean result = isLLM();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_name: {
                    String result = name();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_post: {
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    IAICallback callback = IAICallback.Stub.asInterface(data.readStrongBinder());
                    // Nothing is written to the reply, since a one-way caller does not wait for
                    // one.
                    post(request, callback);
                    return true;
                }
                case TRANSACTION_query: {
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    AIResponse result = query(request);
                    reply.writeNoException();
                    AppUtil.writeNullableTransfer(reply, result, 1);
                    return true;
                }
                case TRANSACTION_type: {
                    int result = type();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unbind: {
                    String clientId = data.readString();
                    // The clientId string comes before the nullable request, in the order that
                    // Proxy.unbind writes them.
                    AIRequest request = AppUtil.readNullableParcelable(data, AIRequest.CREATOR);
                    int result = unbind(clientId, request);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_version: {
                    long result = version();
                    reply.writeNoException();
                    // The version crosses as a long, so the Proxy must read it with readLong and
                    // not readInt.
                    reply.writeLong(result);
                    return true;
                }
                default:
                    // A code inside the call range that no case lists, such as 15, also falls back
                    // to Binder's handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Client side: writes the token, then the arguments in the order onTransact reads them. */
        private static final class Proxy implements IAIAbility {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder means that when this proxy is passed on into another
                // call, the original binder is what gets sent.
                return remote;
            }

            @Override
            public String api() throws RemoteException {
                Parcel data = Parcel.obtain();
                // Both parcels come from the pool and go back in the finally block, whether the
                // call returns or throws.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so the thread waits until the serving
                    // side's onTransact returns.
                    remote.transact(TRANSACTION_api, data, reply, 0);
                    // An exception that the serving side wrote into the reply is rethrown here,
                    // before any value is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int bind(IAIClient client, AIRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface sends the binder of the client, or a null binder when
                    // the client is null.
                    data.writeStrongInterface(client);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    remote.transact(TRANSACTION_bind, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AIResponse execute(AIRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    remote.transact(TRANSACTION_execute, data, reply, 0);
                    reply.readException();
                    // The result is null when the serving side wrote a null response.
                    return AppUtil.readNullableParcelable(reply, AIResponse.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IAIMemory getMemory(String clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientId);
                    remote.transact(TRANSACTION_getMemory, data, reply, 0);
                    reply.readException();
                    // The returned binder is wrapped with IAIMemory's own asInterface, which gives
                    // the local object when the memory lives in this process.
                    return IAIMemory.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_hasSession, data, reply, 0);
                    reply.readException();
                    // Any non-zero int reads as true, matching the 1 or 0 that onTransact writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAlive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isAlive, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isInternal() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isInternal, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isLLM() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isLLM, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String name() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_name, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void post(AIRequest request, IAICallback callback) throws RemoteException {
                // Only the data parcel is obtained, because a one-way transaction has no reply to
                // read.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    data.writeStrongInterface(callback);
                    // With FLAG_ONEWAY the call returns once the transaction is queued, and the
                    // reply argument is null.
                    remote.transact(TRANSACTION_post, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public AIResponse query(AIRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    remote.transact(TRANSACTION_query, data, reply, 0);
                    reply.readException();
                    return AppUtil.readNullableParcelable(reply, AIResponse.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int type() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_type, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int unbind(String clientId, AIRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The id goes before the request, the same order in which onTransact reads
                    // them for unbind.
                    data.writeString(clientId);
                    AppUtil.writeNullableTransfer(data, request, 0);
                    remote.transact(TRANSACTION_unbind, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long version() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_version, data, reply, 0);
                    reply.readException();
                    // The version is read as a long, matching writeLong in onTransact.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
