/*
 * Registers an app's default topic with PubSubConfigManager, built from the AppInfo's package
 * name, appId and accountKey. taskType 0 only registers the topic and sets SwitchConfig.addConfig.
 * Any other value first loads config and enables AppFlags, then registers the topic, clears
 * addConfig and initializes PubSubManager.
 */
package app.runtime;

import app.ai.callback.ConfigLoader;
import app.ai.callback.PubSubManager;
import app.config.PubSubConfigManager;
import app.log.RegionUtils;
import app.log.SwitchConfig;
import app.model.AppInfo;

public final class ReportDispatchTask implements Runnable {
    public final int taskType;
    public final AppInfo appInfo;

    public ReportDispatchTask(AppInfo appInfo, int taskType) {
        this.taskType = taskType;
        this.appInfo = appInfo;
    }

    @Override
    public final void run() {
        // The two branches set addConfig to opposite values: true for 0 and false otherwise.
        if (this.taskType == 0) {
            PubSubConfigManager instance = PubSubConfigManager.getInstance();
            AppInfo appInfo = this.appInfo;
            instance.addProjectTopic(appInfo.packageName, RegionUtils.getDefaultTopic(appInfo.appId), appInfo.accountKey, appInfo.appId);
            SwitchConfig switchConfig = SwitchConfig.getInstance();
            switchConfig.addConfig = true;
        } else {
            ConfigLoader.load();
            AppFlags.getInstance().enabled = true;
            AppFlags.getInstance().apply();
            PubSubConfigManager instance = PubSubConfigManager.getInstance();
            AppInfo appInfo = this.appInfo;
            instance.addProjectTopic(appInfo.packageName, RegionUtils.getDefaultTopic(appInfo.appId), appInfo.accountKey, appInfo.appId);
            SwitchConfig switchConfig = SwitchConfig.getInstance();
            switchConfig.addConfig = false;
            PubSubManager.init();
        }
    }
}
