package app.config;

import org.json.JSONObject;

/** The cloud config of one app as read back from the store. */
public class AppConfigEntry {
    public String appId;
    public JSONObject config;
    /** The part holding the optional switches ("nvc", ...); the whole config here. */
    public JSONObject extraConfig;
}
