/*
 * Defines the Binder interface for download callbacks and its receiving Stub. A sender holds a
 * DownloadListenerProxy, which writes each call's arguments under code 1 or 2. Stub.onTransact
 * reads them back in the same order and calls the matching abstract method on the subclass.
 */
package com.xiaomi.taiyi.sdk.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadListener extends IInterface {
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.download.IDownloadListener";

    void onProgress(String str, long j, long j2, int i) throws RemoteException;

    void onStateChange(String str, int i, int i2) throws RemoteException;

    public abstract class Stub extends Binder implements IDownloadListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public final IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Codes 1 to 16777215 are user calls, so the interface token must equal DESCRIPTOR
            // before any argument is read; enforceInterface throws SecurityException otherwise.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is IBinder.INTERFACE_TRANSACTION. It answers with the descriptor so a
            // caller can ask which interface this binder implements.
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i == 1) {
                // Java evaluates arguments left to right, so the reads follow the proxy's write
                // order.
                onStateChange(parcel.readString(), parcel.readInt(), parcel.readInt());
                return true;
            } else if (i != 2) {
                // Unknown codes go to Binder.onTransact, which handles system transactions and
                // returns false for the rest.
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                onProgress(parcel.readString(), parcel.readLong(), parcel.readLong(), parcel.readInt());
                return true;
            }
        }
    }
}
