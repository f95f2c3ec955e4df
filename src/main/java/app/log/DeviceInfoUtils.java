package app.log;

import android.content.Context;
import android.provider.Settings;

/**
 * Device ids sent with crash log uploads: the advertising id first, the Android id second.
 */
public abstract class DeviceInfoUtils {
    public static String getPrimaryId(Context context) {
        return StorageUtils.getGaid(context);
    }

    public static String getSecondaryId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
