/*
 * Runnable that routes one piece of data by type. Type 0 records it through
 * AbilityNode.trackEvent. Any other type caches it under the project's default topic, but only
 * when FeatureGate is enabled.
 */
package app.ai.callback;

import android.text.TextUtils;

import app.log.OneTrackUtil;
import app.log.RegionUtils;

public final class PubSubTask implements Runnable {

    public final AbilityNode manager;
    public final String projectId;
    public final String topic;
    public final String data;
    public final int type;

    public PubSubTask(AbilityNode abilityNode, String projectId, String topic, String data, int type) {
        this.type = type;
        this.manager = abilityNode;
        this.projectId = projectId;
        this.topic = topic;
        this.data = data;
    }

    @Override
    public final void run() {
        int i = type;
        AbilityNode abilityNode = manager;
        // Type 0 passes null for three of trackEvent's arguments.
        switch (i) {
            case 0:
                AbilityNode.trackEvent(abilityNode, null, null, projectId, topic, data, null);
                return;
            default:
                // With the gate off, any non-zero type does nothing.
                if (FeatureGate.isEnabled()) {
                    String defaultTopic = RegionUtils.getDefaultTopic(projectId);
                    // An empty default topic ends the task with a debug log, so the data is not
                    // cached.
                    if (TextUtils.isEmpty(defaultTopic)) {
                        OneTrackUtil.logDebug("SystemImpCacheManager", "trackPubSubSystemImpCache defaultTopic is null");
                        return;
                    }
                    AbilityNode.trackCache(abilityNode, topic, defaultTopic, data, projectId, true);
                    return;
                }
                return;
        }
    }
}
