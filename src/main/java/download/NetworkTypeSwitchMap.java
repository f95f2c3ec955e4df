/*
 * Holds the same ordinal-to-case table as NetworkTypeMapper, filled at class load: WIFI gives 1,
 * MOBILE gives 2, and other constants stay 0. A NoSuchFieldError for either constant leaves its
 * slot at 0.
 */
package download;

import com.xiaomi.taiyi.download.core.data.NetworkType;

// Maps NetworkType ordinals to switch case labels
public abstract class NetworkTypeSwitchMap {
    public static final int[] $SwitchMap$com$xiaomi$taiyi$download$core$data$NetworkType;

    static {
        int[] indices = new int[NetworkType.values().length];
        try {
            indices[NetworkType.WIFI.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            indices[NetworkType.MOBILE.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        $SwitchMap$com$xiaomi$taiyi$download$core$data$NetworkType = indices;
    }
}
