package app.log;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.StatFs;

import java.lang.reflect.Method;

/**
 * Device facts read from storage, system properties and Google Play services.
 */
public abstract class StorageUtils {
    /** Read by the callers that gather device facts; nothing here sets them. */
    public static Method cachedMethod;
    public static Method reflectMethod;

    /** The cache database size allowed before trimming: 20 MiB on devices of 64 GiB or more, else 10 MiB. */
    public static long getStorageBaseSize() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getTotalBytes() >= 64L * 1024 * 1024 * 1024 ? 20L * 1024 * 1024 : 10L * 1024 * 1024;
        } catch (Throwable e) {
            return 10L * 1024 * 1024;
        }
    }

    public static String getProperty(String name) {
        return OneTrackUtil.getSystemProperty(name);
    }

    public static String getXmsOs() {
        return getProperty("ro.mi.xms.version.incremental");
    }

    /**
     * The advertising id from Google Play services, or "" when there is none. Not on the main
     * thread, since it waits for the service.
     */
    public static String getGaid(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return "";
        }
        PlayServiceConnection connection = new PlayServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return "";
            }
            IBinder binder = connection.waitForBinder();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                String id = reply.readString();
                return id == null ? "" : id;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            OneTrackUtil.logDebug("StorageUtils", "getGaid: " + e);
            return "";
        } finally {
            try {
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
    }
}
