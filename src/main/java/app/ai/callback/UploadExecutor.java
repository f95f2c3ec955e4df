/*
 * At class load, builds one ChannelSender queue with arguments 3 and false and gives it a
 * WorkerHandler on its own started thread, onetrack_uploader_worker. The worker's timeout is set
 * to 10000 and its running flag starts false.
 */
package app.ai.callback;

import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

import app.channel.ChannelSender;

/**
 * 上传通道的线程队列
 */
public abstract class UploadExecutor {
    public static final ChannelSender workerQueue;
    static {
        ChannelSender queue = new ChannelSender(3, false);
        HandlerThread ht = new HandlerThread("onetrack_uploader_worker");
        ht.start();
        WorkerHandler worker = new WorkerHandler(ht.getLooper());
        worker.workerTimeout = 10000;
        worker.workerRunning = new AtomicBoolean(false);
        queue.worker = worker; // 挂到队列上
        workerQueue = queue;
    }
}
