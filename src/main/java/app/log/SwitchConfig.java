package app.log;

import android.text.TextUtils;

import java.util.UUID;

/**
 * The app instance id sent with events, kept in the tracker's preferences, and the switches the
 * tracker's tasks set.
 */
public final class SwitchConfig {
    private static volatile SwitchConfig instance;
    public static String configKey;
    public boolean enabled;
    public volatile boolean addConfig;

    public static SwitchConfig getInstance() {
        if (instance == null) {
            synchronized (SwitchConfig.class) {
                if (instance == null) {
                    instance = new SwitchConfig();
                }
            }
        }
        return instance;
    }

    /** Stores a new instance id given by the caller. */
    public void applyConfig(String instanceId) {
        configKey = instanceId;
    }

    /** The stored instance id, made (a random UUID) and saved on first use. */
    public synchronized String getInstanceId() {
        String id = OneTrackUtil.getPrefString("pref_instance_id");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            OneTrackUtil.saveInstanceId(id);
        }
        return id;
    }
}
