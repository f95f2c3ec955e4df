package config;

import app.config.AppConfigEntry;

/** A stored app config as handed out by the config store (same data as AppConfigEntry). */
public final class ConfigRecord extends AppConfigEntry {
}
