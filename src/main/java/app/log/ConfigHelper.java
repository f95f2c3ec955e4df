package app.log;

import android.text.TextUtils;

/**
 * Where the tracker's server is. Its address is the setting persist.taiyi.telemetry.url (runs and
 * tests point it at a server on this machine); unset, nothing is sent.
 */
public abstract class ConfigHelper {
    public static final String prefix = "https://";

    public static String getBaseUrl() {
        return OneTrackUtil.getSystemProperty("persist.taiyi.telemetry.url");
    }

    /** Where the upload token of the PubSub channel is asked for. */
    public static String getRequestUrl() {
        return buildUrl(getBaseUrl(), "/track/token");
    }

    /** The base (given "https://" when it has no scheme) followed by the path. */
    public static String buildUrl(String base, String path) {
        if (TextUtils.isEmpty(base)) {
            return path;
        }
        if (!base.contains("://")) {
            base = prefix + base;
        }
        return base.endsWith("/") && path.startsWith("/") ? base + path.substring(1) : base + path;
    }
}
