/*
 * Operations, keyed by string, that queue, query, pause, cancel and remove file download tasks.
 */
package download;

import app.download.task.FileTask;

public interface TaskCallback {
    void cancel(String str);

    void enqueue(FileTask fileTask);

    DownloadEntity getTaskRequest(String str);

    boolean isRunning(String str);

    void pauseAll();

    void remove(String str);
}
