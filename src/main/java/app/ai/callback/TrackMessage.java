package app.ai.callback;

import java.util.Map;

/**
 * One stored OneTrack event on its way to the PubSub store: its row id in the events table, the
 * event JSON, and the project, topic and attributes it is published under.
 */
public final class TrackMessage {
    public String appId;
    public long id;
    public String eventName;
    public String projectName;
    public String topic;
    public Map attributes;
    public String data;

    public TrackMessage(String appId, long id, String eventName, String projectName, String topic, Map attributes) {
        this.appId = appId;
        this.id = id;
        this.eventName = eventName;
        this.projectName = projectName;
        this.topic = topic;
        this.attributes = attributes;
    }
}
