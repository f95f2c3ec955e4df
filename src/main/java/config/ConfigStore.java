package config;

import app.ai.callback.AbilityNode;

/** Holder of the node through which BackgroundTask reads stored app configs. */
public abstract class ConfigStore {
    public static final AbilityNode abilityNode = new AbilityNode(ConfigStore.class);
}
