package app.config;

import app.ai.callback.ConfigDbManager;

/** Where ConfigProvider finds the config store. */
public abstract class ConfigDbHolder {
    public static final ConfigDbManager dbManager = ConfigDbManager.getInstance();
}
