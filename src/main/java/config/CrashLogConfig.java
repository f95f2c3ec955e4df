package config;

/** One crash-log upload request from the remote config, as stored in the "crash" table. */
public final class CrashLogConfig {
    public String appId;
    public int taskId;
    public String type;
    public String dgt;
    public long deadline;
    public boolean uploaded;

    @Override
    public String toString() {
        return "CrashLogConfig{appId=" + appId + ", taskId=" + taskId + ", type=" + type + ", dgt=" + dgt
                + ", deadline=" + deadline + ", uploaded=" + uploaded + "}";
    }
}
