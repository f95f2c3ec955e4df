/*
 * Builds a table, once at class load, from NetworkType ordinals to case numbers: WIFI gives 1,
 * MOBILE gives 2, and every other constant stays 0.
 */
package download;

import com.xiaomi.taiyi.download.core.data.NetworkType;

// Maps NetworkType ordinals to switch case labels
public abstract class NetworkTypeMapper {
    public static final int[] $SwitchMap$com$xiaomi$taiyi$download$core$data$NetworkType;

    static {
        int[] indices = new int[NetworkType.values().length];
        // Catching NoSuchFieldError means a constant absent at run time only leaves its slot at 0
        // and does not stop class loading.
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
