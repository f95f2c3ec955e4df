package com.xiaomi.taiyi.sdk.download;

import com.xiaomi.taiyi.sdk.base.utils.SdkLog;

/**
 * The listener that a DownloadService client registers with the download service: it is told the
 * state (with its code) and the progress of each scene that the client started, and logs them.
 */
public final class DownloadStateListener extends IDownloadListener.Stub {
    private final DownloadService service;

    public DownloadStateListener(DownloadService service) {
        this.service = service;
    }

    @Override
    public void onStateChange(String scene, int state, int code) {
        SdkLog.i("AIDownload", "onStateChange " + scene + " " + state + " " + code + " pending " + service.tasks.keySet());
    }

    @Override
    public void onProgress(String scene, long downloaded, long total, int percent) {
        SdkLog.i("AIDownload", "onProgress " + scene + " " + downloaded + "/" + total + " " + percent + "%");
    }
}
