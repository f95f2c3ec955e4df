/*
 * Client-side Binder proxy that forwards download callbacks to a remote IDownloadListener. Each
 * call writes its arguments into a pooled Parcel and sends it through the stored IBinder. Both
 * calls are one-way with no reply parcel, so they return without waiting for the receiver to run.
 */
package com.xiaomi.taiyi.sdk.download;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DownloadListenerProxy implements IDownloadListener {
    /**
     * Must be set before any callback is sent; asBinder returns it as is.
     */
    public IBinder remote;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadListener
    public final void onStateChange(String str, int i, int i2) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            // The write order must match the reads in IDownloadListener.Stub.onTransact: string,
            // int, int for code 1, and string, long, long, int for code 2.
            obtain.writeInterfaceToken(DESCRIPTOR);
            obtain.writeString(str);
            obtain.writeInt(i);
            obtain.writeInt(i2);
            this.remote.transact(1, obtain, null, 1);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            obtain.recycle();
        }
    }

    @Override // com.xiaomi.taiyi.sdk.download.IDownloadListener
    public final void onProgress(String str, long j, long j2, int i) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            obtain.writeString(str);
            obtain.writeLong(j);
            obtain.writeLong(j2);
            obtain.writeInt(i);
            this.remote.transact(2, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }
}
