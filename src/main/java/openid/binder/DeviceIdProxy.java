/*
 * Asks a remote device-id service for its identifier through one raw Binder transaction.
 */
package openid.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class DeviceIdProxy implements IInterface {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return null;
    }

    /**
     * Sends code 1 synchronously and returns the reply string; any failure, including a null
     * remote or a remote exception rethrown by readException, is printed and yields null, and both
     * parcels are recycled in finally.
     */
    public final String getDeviceId() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
