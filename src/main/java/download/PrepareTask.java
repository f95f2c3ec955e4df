/*
 * Runs one of two jobs on a DownloadEngine, chosen by kind. A kind of 0 asks the engine to notify
 * progress. Any other value walks the engine's pendingFiles map and hands each task in the YIELD
 * state back to the TaskCallback from fileDaoLazy. Before the hand-off, that task is marked
 * PREPARE.
 */
package download;

import com.xiaomi.taiyi.download.core.data.DownloadState;
import logging.DownloadLog;
import app.download.task.FileTask;

import java.util.Map;
import java.util.Set;

public final class PrepareTask implements Runnable {
    public final int kind;
    public final DownloadEngine downloader;

    public PrepareTask(DownloadEngine downloader, int i) {
        this.kind = i;
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.downloader.notifyProgress();
                return;
            default:
                DownloadEngine downloader = this.downloader;
                // Moves every yielded task back into the queue
                for (Map.Entry entry : downloader.pendingFiles.entrySet()) {
                    String str = (String) entry.getKey();
                    FileTask fileTask = (FileTask) entry.getValue();
                    if (fileTask.state == DownloadState.YIELD) {
                        DownloadLog.debug("TaiyiDownloader", "prepare: " + str);
                        // The state is changed before enqueue so the callback receives the task as
                        // PREPARE. A later run then skips the task unless its state is set back to
                        // YIELD.
                        fileTask.state = DownloadState.PREPARE;
                        ((TaskCallback) downloader.fileDaoLazy.getValue()).enqueue(fileTask);
                    }
                }
                return;
        }
    }
}
