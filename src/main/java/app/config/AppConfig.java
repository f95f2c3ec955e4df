package app.config;

import android.text.TextUtils;

import app.log.DisableFlags;
import app.log.OneTrackUtil;

public abstract class AppConfig {

    /**
     * @category 国家地区配置
     */
    public static final PluginCache config;

    static {
        PluginCache pluginCache = new PluginCache();
        // A saved region always wins; otherwise the first non-empty detected region is stored and
        // reused. An empty region leaves PluginCache.region unset and saves nothing.
        String prefString = OneTrackUtil.getPrefString("app_config_region");
        if (!TextUtils.isEmpty(prefString)) {
            PluginCache.region = prefString;
        } else {
            String region = DisableFlags.getRegion();
            if (!TextUtils.isEmpty(region)) {
                PluginCache.region = region;
                OneTrackUtil.putPrefString("app_config_region", region);
            }
        }
        config = pluginCache;
    }
}
