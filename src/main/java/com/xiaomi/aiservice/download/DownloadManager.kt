/*
 * Per-process hub for the download module, obtained through holder from a Context. It gathers
 * settings, configuration and lazily built collaborators. engine, eventListener and downloader
 * come from ServiceFactory with selectors 0, 1 and 2. handler reads through engine, so touching it
 * forces the engine to be built. requestUpdate packs environment values into a CallerInfo and
 * hands an update task to ThreadPools.executor.
 */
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

class DownloadManager(val context: Context) {

    val settings: ConfigUpdater = ConfigUpdater.getDefaultInstance()

    val configuration: AIConfigManager = AIConfigManager.shared.get(context)

    val engineLazy = lazy(ServiceFactory(this, 0))
    /**
     * The cast throws ClassCastException if factory 0 yields anything other than a
     * SceneDownloadManager.
     */
    val engine: SceneDownloadManager get() = engineLazy.value as SceneDownloadManager

    /** The NETWORK listener that asks for an update once the network is back. */
    val eventListener = lazy(ServiceFactory(this, 1))
    val downloader = lazy(ServiceFactory(this, 2))
    val downloadService = lazy { com.xiaomi.taiyi.sdk.download.DownloadService.defaultInstance.value }

    val handler by lazy { engine.entityStore.handler }

    val cache by lazy { DownloadCache(context) }

    val scheduler by lazy {
        TaskRunnable2(11, this)
    }


    companion object {

        const val MODULE = "DownloadManager"

        val holder = LazyHolder { DownloadManager(it as Context) }

        fun requestUpdate(manager: DownloadManager, updateScene: String) {
            val basePath = AiEnvironment.getBasePath()
            val mainThread = android.app.Application.getProcessName()
            val regionCode = AiEnvironment.getRegionCode()
            val durationLimit = AiEnvironment.getDurationLimit()
            val caller = CallerInfo(
                106,
                durationLimit,
                basePath,
                mainThread,
                regionCode,
                "1.0.6-f61112e-260120-SNAPSHOT01"
            )
            // The task goes to the executor, so requestUpdate returns without waiting for the
            // update.
            ThreadPools.executor.execute(TaskRunnable(manager, caller, updateScene, 5))
        }

    }
}
