package app.log;

import android.content.Context;
import android.os.Build;

import com.xiaomi.onetrack.util.oaid.helpers.OaidProvider;

/**
 * Reads the device's OAID once from its maker's identifier service and keeps it.
 */
public abstract class OaidCache {
    private static volatile String oaid;

    /** The OAID, or "" when this device's maker has no service or it did not answer. */
    public static String getOaid(Context context) {
        if (oaid == null) {
            try {
                String value = OaidProvider.getOaid(context, Build.MANUFACTURER);
                oaid = value == null ? "" : value;
            } catch (Exception e) {
                OneTrackUtil.logDebug("OaidProvider", "getOaid: " + e.getMessage());
                oaid = "";
            }
        }
        return oaid;
    }
}
