/*
 * Continuation run after the update check in updateAndDownload; it receives the check's Integer
 * code. It logs that code, then starts the download through SceneDownloadManager.startDownload
 * with the stored task, request, listener and force flag, unless a task is already active under
 * taskKey.
 */
package com.xiaomi.aiservice.download;

import ai.runtime.Logger;

import app.download.request.DownloadRequest;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UpdateAndDownloadAction implements Function1 {
    public final SceneDownloadManager engine;
    public final String taskKey;
    public final DownloadClient task;
    public final DownloadRequest listener;
    public final AIRequest request;
    public final boolean forceUpdate;

    public UpdateAndDownloadAction(SceneDownloadManager downloadEngine, String taskKey, DownloadClient updateConfig, DownloadRequest dr, AIRequest request, boolean forceUpdate) {
        this.engine = downloadEngine;
        this.taskKey = taskKey;
        this.task = updateConfig;
        this.listener = dr;
        this.request = request;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final Object invoke(Object obj) {
        StringBuilder sb = new StringBuilder("updateAndDownload checkUpdateForAI ");
        // The cast expects an Integer; the code is only logged and does not decide which branch
        // runs.
        int code = ((Integer) obj).intValue();
        sb.append("code = ").append(code);
        Logger.error("DownloadEngine", sb.toString());
        SceneDownloadManager engine = this.engine;
        String str = this.taskKey;
        // A non-null entry in activeTasks for taskKey means a task already exists, so only a
        // warning is logged and no second download is started.
        if (engine.activeTasks.get(str) != null) {
            DownloadClient downloadClient = this.task;
            StringBuilder sb21 = new StringBuilder("updateAndDownload after update ");
            sb21.append(downloadClient).append(" for ").append(str).append(" exist!");
            Logger.warn("DownloadEngine", sb21.toString());
        } else {
            engine.startDownload(this.task, this.listener, this.request, this.forceUpdate);
        }
        return Unit.INSTANCE;
    }
}
