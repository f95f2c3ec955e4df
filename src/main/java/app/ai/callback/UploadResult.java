/*
 * Result of publishBatch: whether it succeeded, and whether a 404 named the project or topic.
 */
package app.ai.callback;

/**
 * 上传返回结果
 */
public final class UploadResult {
    public final boolean success;
    public final boolean invalidTopic;

    public UploadResult(boolean success, boolean invalidTopic) {
        this.success = success;
        this.invalidTopic = invalidTopic;
    }

}
