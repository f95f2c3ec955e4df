/*
 * Handles the Integer result of an update check for one scene. It stamps the task's
 * lastUpdateCheckTime, then reports STATE_DONE with code 0 when the result is 0, or otherwise
 * STATE_FAILED carrying the result, in both cases with no download client.
 */
package com.xiaomi.aiservice.download;

import android.os.SystemClock;

import app.ai.track.ThreadUtil;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UpdateCallback implements Function1 {
    public final DownloadTask task;
    public final SceneDownloadManager engine;
    public final String taskId;

    public UpdateCallback(DownloadTask downloadTask, SceneDownloadManager downloadEngine, String scene) {
        this.task = downloadTask;
        this.engine = downloadEngine;
        this.taskId = scene;
    }

    @Override
    public final Object invoke(Object obj) {
        int result = ((Integer) obj).intValue();
        DownloadTask task = this.task;
        task.getClass();
        Lazy lazy = ThreadUtil.INSTANCE.getMainLooperLazy();
        // elapsedRealtime counts from boot, so the stamp is not shifted by wall-clock changes.
        task.lastUpdateCheckTime = SystemClock.elapsedRealtime();
        SceneDownloadManager engine = this.engine;
        String str = this.taskId;
        if (result == 0) {
            engine.notifySceneState(str, SceneDownloadManager.STATE_DONE, 0, null);
        } else {
            engine.notifySceneState(str, SceneDownloadManager.STATE_FAILED, result, null);
        }
        return Unit.INSTANCE;
    }
}
