package com.xiaomi.aiservice.download

import android.content.Context
import ai.connect.TaskRunnable
import ai.runtime.AiEnvironment
import ai.runtime.ThreadPools
import app.ai.task.ServiceProvider
import app.ai.task.TaskRunnable2
import app.ai.track.ThreadUtil
import app.context.CallerInfo
import app.stats.ConfigUpdater
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.LazyHolder

class DownloadManager2(val context: Context) {

    val settings: ConfigUpdater = ConfigUpdater.instance

    val configuration: AIConfigManager = AIConfigManager.holder.getInstance(context)

    /**
     * Built on first access, because the engine is constructed from this manager.
     */
    val engine by lazy { SceneDownloadManager(this) }

    val handler by lazy { ServiceProvider.messageHub.get(ConfigConstant.HandlerClient.DOWNLOAD_HANDLER_CLIENT) }

    val cache by lazy { DownloadCache(context) }

    val scheduler by lazy {
        TaskRunnable2(TaskRunnable2.INIT, this)
    }

    companion object {

        const val MODULE = "DownloadManager"

        /**
         * One instance per holder, created from the constructor reference on first getInstance.
         */
        val holder = LazyHolder(::DownloadManager2)

        /**
         * Returns at once; the update runs on the shared executor.
         */
        fun requestUpdate(manager: DownloadManager2, updateScene: String) {
            // Environment values are read at call time, so each request carries the current ones.
            val basePath = AiEnvironment.basePath
            val mainThread = ThreadUtil.mainThread
            val regionCode = AiEnvironment.regionCode
            val durationLimit = AiEnvironment.durationLimit
            val caller = CallerInfo(
                106,
                durationLimit,
                basePath,
                mainThread,
                regionCode,
                "1.0.6-f61112e-260120-SNAPSHOT01"
            )
            // Mode 5 selects the update path of TaskRunnable for the given scene.
            ThreadPools.executor.execute(TaskRunnable(manager, caller, updateScene, 5))
        }

    }
}
