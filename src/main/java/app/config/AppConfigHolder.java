package app.config;

import app.ai.callback.ConfigDbManager;

/** Where the app config updater finds the config store. */
public abstract class AppConfigHolder {
    public static final ConfigDbManager instance = ConfigDbManager.getInstance();
}
