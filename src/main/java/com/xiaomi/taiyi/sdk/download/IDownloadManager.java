/*
 * Declares the Binder interface of a download manager service and its receiving Stub. A client
 * holds a DownloadManagerProxy that turns each method into a transaction code from 1 to 6.
 * Stub.onTransact decodes the same code, rebuilds the arguments and calls the matching abstract
 * method on the service's subclass. Only query sends data back. The parcel layout on both sides
 * must change together.
 */
package com.xiaomi.taiyi.sdk.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.context.AppUtil;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

public interface IDownloadManager extends IInterface {
    String DESCRIPTOR = "com.xiaomi.taiyi.sdk.download.IDownloadManager";

    void cancel(AIRequest aIRequest, String str) throws RemoteException;

    void pause(AIRequest aIRequest, String str) throws RemoteException;

    AIResponse query(AIRequest aIRequest) throws RemoteException;

    /**
     * register and start declare no RemoteException; the proxy rethrows it unchecked instead.
     */
    void register(AIRequest aIRequest, IDownloadListener iDownloadListener);

    void start(AIRequest aIRequest);

    void unregister(AIRequest aIRequest) throws RemoteException;

    public abstract class Stub extends Binder implements IDownloadManager {
        public static final int DEFAULT_TRANSACTION = 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public final IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            IDownloadListener iDownloadListener;
            // Every user code must carry DESCRIPTOR first; a mismatched token throws
            // SecurityException before any read.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i == 1) {
                AIRequest aIRequest = (AIRequest) AppUtil.readNullableParcelable(parcel, AIRequest.CREATOR);
                // The listener arrives as a raw binder; a null binder gives a null listener.
                IBinder readStrongBinder = parcel.readStrongBinder();
                if (readStrongBinder == null) {
                    iDownloadListener = null;
                } else {
                    // When the listener lives in this process, queryLocalInterface returns that
                    // object and calls skip parceling. Otherwise it returns null, and a
                    // DownloadListenerProxy wraps the binder for cross-process calls. The
                    // instanceof check also guards against a different interface registered under
                    // the same descriptor.
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface(IDownloadListener.DESCRIPTOR);
                    if (queryLocalInterface == null || !(queryLocalInterface instanceof IDownloadListener)) {
                        DownloadListenerProxy downloadListenerProxy = new DownloadListenerProxy();
                        downloadListenerProxy.remote = readStrongBinder;
                        iDownloadListener = downloadListenerProxy;
                    } else {
                        iDownloadListener = (IDownloadListener) queryLocalInterface;
                    }
                }
                register(aIRequest, iDownloadListener);
                return true;
            } else if (i == 2) {
                // Codes 2 to 5 read only the nullable request, plus a trailing string for cancel
                // and pause, matching the proxy's write order.
                unregister((AIRequest) AppUtil.readNullableParcelable(parcel, AIRequest.CREATOR));
                return true;
            } else if (i == 3) {
                start((AIRequest) AppUtil.readNullableParcelable(parcel, AIRequest.CREATOR));
                return true;
            } else if (i == 4) {
                cancel((AIRequest) AppUtil.readNullableParcelable(parcel, AIRequest.CREATOR), parcel.readString());
                return true;
            } else if (i == 5) {
                pause((AIRequest) AppUtil.readNullableParcelable(parcel, AIRequest.CREATOR), parcel.readString());
                return true;
            } else if (i != 6) {
                // Unknown codes go to Binder.onTransact, which handles system transactions and
                // returns false for the rest.
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                AIResponse query = query((AIRequest) AppUtil.readNullableParcelable(parcel, AIRequest.CREATOR));
                // If query throws, writeNoException and the result are never written. On success
                // the reply holds the no-exception marker, then the response, which is the order
                // DownloadManagerProxy.query reads.
                parcel2.writeNoException();
                AppUtil.writeNullableTransfer(parcel2, query, 1);
                return true;
            }
        }
    }
}
