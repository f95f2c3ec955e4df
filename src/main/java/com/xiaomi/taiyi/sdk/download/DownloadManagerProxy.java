/*
 * Client-side Binder proxy for a remote download manager. Each method writes the interface token
 * and an AIRequest, plus a listener binder or string where needed, and sends the parcel with a
 * fixed transaction code from 1 to 6. Those codes must match IDownloadManager.Stub.onTransact.
 * Codes 1 to 5 are one-way and return without a reply. Only query waits for the service and reads
 * back an AIResponse.
 */
package com.xiaomi.taiyi.sdk.download;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.context.AppUtil;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

public final class DownloadManagerProxy implements IDownloadManager {
    /**
     * Remote service binder; it must be set before any method is called.
     */
    public IBinder remote;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadManager
    public final void register(AIRequest aIRequest, IDownloadListener iDownloadListener) {
        // register and start are declared without throws RemoteException, so any Throwable from
        // building or sending the parcel is rethrown as is through rethrowUnchecked rather than
        // wrapped.
        try {
            Parcel obtain = Parcel.obtain();
            try {
                obtain.writeInterfaceToken(DESCRIPTOR);
                AppUtil.writeNullableTransfer(obtain, aIRequest, 0);
                // The listener is written as a strong binder after the request, so the service can
                // call it back through IDownloadListener.Stub.
                obtain.writeStrongInterface(iDownloadListener);
                // Flag 1 makes the call one-way, so a failure inside the service's register is not
                // seen here.
                this.remote.transact(1, obtain, null, 1);
            } finally {
                obtain.recycle();
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadManager
    public final void unregister(AIRequest aIRequest) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            AppUtil.writeNullableTransfer(obtain, aIRequest, 0);
            // Codes 2 to 5 follow the same one-way pattern and differ only in the code and the
            // trailing string.
            this.remote.transact(2, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadManager
    public final void start(AIRequest aIRequest) {
        try {
            Parcel obtain = Parcel.obtain();
            try {
                obtain.writeInterfaceToken(DESCRIPTOR);
                AppUtil.writeNullableTransfer(obtain, aIRequest, 0);
                this.remote.transact(3, obtain, null, 1);
            } finally {
                obtain.recycle();
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadManager
    public final void cancel(AIRequest aIRequest, String str) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            AppUtil.writeNullableTransfer(obtain, aIRequest, 0);
            obtain.writeString(str);
            this.remote.transact(4, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadManager
    public final void pause(AIRequest aIRequest, String str) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            AppUtil.writeNullableTransfer(obtain, aIRequest, 0);
            obtain.writeString(str);
            this.remote.transact(5, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadManager
    public final AIResponse query(AIRequest aIRequest) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            AppUtil.writeNullableTransfer(obtain, aIRequest, 0);
            // Flag 0 makes query the only two-way call; it blocks until the service fills the
            // reply parcel.
            this.remote.transact(6, obtain, obtain2, 0);
            // On success the Stub writes writeNoException before the result, so this read must
            // come first. It rethrows an exception the service wrote into the reply.
            obtain2.readException();
            return (AIResponse) AppUtil.readNullableParcelable(obtain2, AIResponse.CREATOR);
        } finally {
            // Both parcels are recycled in finally whatever transact or readException throws.
            obtain2.recycle();
            obtain.recycle();
        }
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged.
        // Callers write throw rethrowUnchecked(...) so the compiler sees the branch end; this
        // method never returns.
        throw (T) thrown;
    }
}
