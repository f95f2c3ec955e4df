/*
 * Mutable record of one stored message: its row id, project id, topic and data text.
 */
package app.ai.callback;

/**
 * 消息记录实体类
 */
public final class MessageRecord {
    public long id;
    public String projectId;
    public String topic;
    public String data;
}
