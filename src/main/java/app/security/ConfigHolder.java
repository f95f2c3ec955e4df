package app.security;

import org.json.JSONObject;

import app.log.OneTrackUtil;

/**
 * The PubSub upload credentials: the encryption key and the sid, kept as {"key":..,"sid":..} in the
 * tracker's "ps_config" preference. Without both, events are not encrypted and not sent.
 */
public class ConfigHolder {
    public static volatile JSONObject cachedConfig;

    /** [0] the key (Base64), [1] the sid; empty strings when none are stored. */
    public String[] getAppCredentials() {
        JSONObject config = cachedConfig;
        if (config == null) {
            try {
                String stored = OneTrackUtil.getPrefString("ps_config");
                config = stored == null || stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
            } catch (Exception e) {
                config = new JSONObject();
            }
            cachedConfig = config;
        }
        return new String[]{config.optString("key"), config.optString("sid")};
    }
}
