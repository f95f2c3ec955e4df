package com.xiaomi.onetrack.util.oaid.helpers;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;

import app.config.PubSubConfigManager;

/**
 * The callback binder handed to the Honor OAID service. The service answers on it with a result code
 * and a bundle; the bundle's string value, the OAID, goes into the second queue of the waiting caller.
 */
public final class HonorCallbackStub extends Binder {
    private static final String DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDCallBack";
    public final PubSubConfigManager owner;

    public HonorCallbackStub(PubSubConfigManager owner) {
        this.owner = owner;
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        android.os.Bundle bundle = data.readInt() != 0 ? android.os.Bundle.CREATOR.createFromParcel(data) : null;
        String oaid = null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (bundle.get(key) instanceof String) {
                    oaid = bundle.getString(key);
                    break;
                }
            }
        }
        if (oaid != null) {
            ((LinkedBlockingQueue) owner.appIdMap).offer(oaid);
        }
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
