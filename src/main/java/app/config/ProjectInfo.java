package app.config;

import java.util.ArrayList;
import java.util.List;

import widget.PubSubToken;

/**
 * One PubSub project of an app as kept in the "project_info" table: its topics, the key id and the
 * last access token (tokenBean is the token's JSON, token the parsed form).
 */
public final class ProjectInfo {
    public String appId;
    public String projectId;
    public String privateKeyId;
    public List<String> topics = new ArrayList<>();
    public String tokenBean;
    public PubSubToken token;
    public long timestamp;

    /** The name messages are published under: the project id. */
    public String getProjectName() {
        return projectId;
    }

    @Override
    public String toString() {
        return "ProjectInfo{appId=" + appId + ", projectId=" + projectId + ", topics=" + topics + "}";
    }
}
