/*
 * Runnable that queues work for one named task on the entity store's handler. Mode 0 cancels the
 * task; any other mode posts EntityTask action 2.
 */
package com.xiaomi.aiservice.download

import ai.runtime.Logger
import download.EntityTask

class DownloadTask(
    private val engine: SceneDownloadManager,
    private val taskName: String,
    private val mode: Int
) : Runnable {

    /** When the last update check for this task ended (UpdateCallback). */
    @JvmField
    var lastUpdateCheckTime = 0L

    override fun run() {
        when(mode) {
            0 -> {
                // Cancel does nothing when the name has no active task. Otherwise it reports state
                // 6 with code 10716, empties the task's per-client entries, then posts EntityTask
                // action 1.
                val activeTask = engine.activeTasks[taskName] ?: return
                engine.notifySceneState(taskName, 6, 10716, null)
                activeTask.tasksById.clear()
                Logger.info("DownloadEngine", "cancel $taskName")
                val entityStore = engine.entityStore
                entityStore.handler.post(EntityTask(entityStore, taskName, 1))
            }
            else -> {
                val entityStore = engine.entityStore
                entityStore.handler.post(EntityTask(entityStore, taskName, 2))
            }
        }
    }
}
