package app.config;

import android.text.TextUtils;

import app.log.DisableFlags;
import app.log.OneTrackUtil;
import config.ConfigFlags;

public abstract class AppConfig {

    /**
     * @category 国家地区配置
     */
    public static final ConfigFlags config;

    static {
        ConfigFlags pluginCache = new ConfigFlags();
        // A saved region always wins; otherwise the first non-empty detected region is stored and
        // reused. An empty region leaves ConfigFlags.region unset and saves nothing.
        String prefString = OneTrackUtil.getPrefString("app_config_region");
        if (!TextUtils.isEmpty(prefString)) {
            ConfigFlags.region = prefString;
        } else {
            String region = DisableFlags.getRegion();
            if (!TextUtils.isEmpty(region)) {
                ConfigFlags.region = region;
                OneTrackUtil.putPrefString("app_config_region", region);
            }
        }
        config = pluginCache;
    }
}
