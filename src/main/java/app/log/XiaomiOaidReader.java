package app.log;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the OAID from the platform's identifier provider (com.android.id.impl.IdProviderImpl),
 * which only the maker's system builds carry.
 */
public abstract class XiaomiOaidReader {
    public static String readOaid(Context context) {
        try {
            Class<?> cls = Class.forName("com.android.id.impl.IdProviderImpl");
            Method method = cls.getMethod("getOAID", Context.class);
            Object value = method.invoke(cls.newInstance(), context);
            return value == null ? "" : (String) value;
        } catch (Throwable e) {
            OneTrackUtil.logDebug("XiaomiOaidReader", "readOaid: " + e);
            return "";
        }
    }
}
