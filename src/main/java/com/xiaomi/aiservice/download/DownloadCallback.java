/*
 * Callback that takes an Integer result and either opens the download UI or reports the scene
 * through SceneDownloadManager.notifySceneState. The type given at construction picks one of two
 * variants, which differ only in how a non-zero return from startDownloadUi is handled.
 */
package com.xiaomi.aiservice.download;

import app.ai.task.DownloadUi;
import app.download.request.DownloadRequest;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DownloadCallback implements Function1<Integer, Unit> {
    public final int type;
    public final SceneDownloadManager engine;
    public final AIRequest request;
    public final String taskId;
    public final DownloadClient state;
    public final DownloadRequest listener;

    public DownloadCallback(SceneDownloadManager downloadEngine, AIRequest request, DownloadRequest dr, String task, DownloadClient config, int i) {
        this.type = i;
        this.engine = downloadEngine;
        this.request = request;
        this.listener = dr;
        this.taskId = task;
        this.state = config;
    }

    @Override
    public final Unit invoke(Integer obj) {
        switch (this.type) {
            case 0:
                // Type 0: a zero code opens the download UI and ignores what startDownloadUi
                // returns; any other code is reported with state 6 and that same code.
                int downloadCode = ((Integer) obj).intValue();
                SceneDownloadManager engine = this.engine;
                if (downloadCode == 0) {
                    DownloadUi.startDownloadUi(engine.context, this.request, this.listener);
                } else {
                    engine.notifySceneState(this.taskId, 6, downloadCode, this.state);
                }
                return Unit.INSTANCE;
            default:
                int result = ((Integer) obj).intValue();
                SceneDownloadManager engine2 = this.engine;
                String str = this.taskId;
                DownloadClient downloadClient = this.state;
                // Other types: as above, but a non-zero return from startDownloadUi is reported as
                // STATE_FAILED. For example, result 0 with a UI return of 3 gives
                // notifySceneState(taskId, STATE_FAILED, 3, state).
                if (result == 0) {
                    int intErrorCode = DownloadUi.startDownloadUi(engine2.context, this.request, this.listener);
                    if (intErrorCode != 0) {
                        engine2.notifySceneState(str, SceneDownloadManager.STATE_FAILED, intErrorCode, downloadClient);
                    }
                } else {
                    engine2.notifySceneState(str, 6, result, downloadClient);
                }
                return Unit.INSTANCE;
        }
    }
}
