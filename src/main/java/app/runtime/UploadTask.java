package app.runtime;

import app.channel.ChannelSender;
import app.log.OneTrackUtil;

/**
 * Starts an upload round of the upload channels after a change (reason 2: the network came
 * back). Without a network nothing is started.
 */
public final class UploadTask implements Runnable {
    public final boolean networkConnected;
    public final int reason;
    public final ChannelSender timer;

    public UploadTask(boolean networkConnected, int reason, ChannelSender timer) {
        this.networkConnected = networkConnected;
        this.reason = reason;
        this.timer = timer;
    }

    @Override
    public final void run() {
        if (!networkConnected) {
            OneTrackUtil.logDebug("UploaderEngine", "network is not connected, reason " + reason);
            return;
        }
        timer.applyScreenState(timer.screenState, true);
    }
}
