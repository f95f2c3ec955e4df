package com.xiaomi.onetrack.util.oaid.helpers;

import java.util.Locale;

/**
 * Device makers whose OAID service OaidProvider knows.
 */
public enum OaidBrand {
    asus, huawei, lenovo, motolora, meizu, oppo, samsung, numbia, vivo, xiaomi, redmi, blackshark, oneplus, zte, freemeos, ssui, honor;

    /** The brand of a manufacturer name, in any case, or null when it is not known. */
    public static OaidBrand fromName(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
