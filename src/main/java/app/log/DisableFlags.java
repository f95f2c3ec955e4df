/*
 * Reads build, setup and locale facts for the tracker. The platform build class is looked up by
 * reflection once and cached behind a flag until reset clears both. The region comes from a system
 * property, with the default locale as fallback; the topic suffix is derived from it, and the
 * carrier region falls back to a caller-given default.
 */
package app.log;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.TimeZone;

import app.context.AppUtil;

/**
 * Facts about the device build and region that decide what the tracker may do and what it sends.
 */
public abstract class DisableFlags {
    /** The platform's build class (miui.os.Build), looked up once; null where there is none. */
    public static Class cachedClass;
    /**
     * Set once the lookup has been tried, so a missing class is not looked up again on every call;
     * cachedClass alone cannot tell "not looked up" apart from "not found".
     */
    private static boolean classLooked;

    /**
     * After this, the next buildClass call looks the class up again.
     */
    public static synchronized void reset() {
        cachedClass = null;
        classLooked = false;
    }

    /**
     * Synchronized on the same lock as reset, so the flag and the cached class always change
     * together.
     */
    private static synchronized Class buildClass() {
        if (!classLooked) {
            classLooked = true;
            try {
                cachedClass = Class.forName("miui.os.Build");
            } catch (Throwable e) {
                cachedClass = null;
            }
        }
        return cachedClass;
    }

    public static boolean isInternationalBuild() {
        Class cls = buildClass();
        // Anything other than a Boolean true reads as not international, including a missing class
        // or field.
        Object value = cls == null ? null : OneTrackUtil.getStaticFieldValue(cls, "IS_INTERNATIONAL_BUILD");
        return value instanceof Boolean && (Boolean) value;
    }

    /** True (and logged) while the device setup has not finished. */
    public static boolean isNotProvisioned(String tag) {
        Context context = AppUtil.getSafeContext();
        // A missing context counts as provisioned, and an unset setting defaults to 1, which also
        // counts as provisioned; only an explicit 0 reports the device as not provisioned.
        boolean provisioned = context == null
                || Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1) != 0;
        if (!provisioned) {
            OneTrackUtil.logDebug(tag, "device is not provisioned");
        }
        return !provisioned;
    }

    public static String getRegion() {
        String region = OneTrackUtil.getSystemProperty("ro.miui.region");
        if (TextUtils.isEmpty(region)) {
            // Used when the property is empty; for example, a default locale of en_US gives "US".
            region = Locale.getDefault().getCountry();
        }
        // Upper-cased with Locale.ROOT so the result does not depend on the default locale's
        // casing rules.
        return region == null ? "" : region.toUpperCase(Locale.ROOT);
    }

    public static String getCarrierRegion(String defaultRegion) {
        try {
            // A null context throws here and is caught, so the method returns defaultRegion, the
            // same as for an empty country code.
            TelephonyManager tm = (TelephonyManager) AppUtil.getSafeContext().getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm == null ? null : tm.getNetworkCountryIso();
            if (!TextUtils.isEmpty(iso)) {
                return iso.toUpperCase(Locale.ROOT);
            }
        } catch (Exception e) {
            OneTrackUtil.logDebug("DisableFlags", "getCarrierRegion: " + e);
        }
        return defaultRegion;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getBuild() {
        return Build.TYPE;
    }

    /** The suffix of this device's topics: its region in lower case. */
    public static String getTopicSuffix() {
        // Lower-cased with Locale.ROOT; for example, region "IN" gives the topic suffix "in".
        return getRegion().toLowerCase(Locale.ROOT);
    }
}
