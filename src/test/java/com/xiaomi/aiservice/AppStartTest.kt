package com.xiaomi.aiservice

import ai.runtime.ThreadPools
import androidx.room.ConfigInitCallback
import app.ai.task.TaskRunnable
import app.resource.RemoteResource
import app.storage.dao.AiConfigEntity
import app.storage.dao.LocalResourceEntity
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.aiservice.configuration.db.AIDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1: the app starts from the manifest and its config init loads the caches from the database. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startLoadsCachesFromDatabaseRows() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // App.onCreate ran the init; its callback with 0 leaves the manager ready.
        AppTestEnv.awaitReady(app)

        // Room keeps the database off the main thread, as the app's own executor does.
        ThreadPools.executor.submit { seedAndRestart(app) }.get()
    }

    private fun seedAndRestart(app: android.app.Application) {
        val db = AIDatabase.dbMigration.getDatabase(app)
        db.getAiConfigDao().addConfig(AiConfigEntity("ocr", "ocr_v1", 3, false).apply {
            jsonSource = """{"api":"ocr","name":"ocr_v1","version":3,"plugin":{"id":"ocr_plugin","version":2}}"""
        })
        db.getLocalResourceDao().addResource(LocalResourceEntity("ocr_plugin", 2, ResType.PLUGIN, ResScheme.SANDBOX, true).apply {
            jsonSource = """{"id":"ocr_plugin","version":2}"""
        })
        db.getResourceDao().addResource(RemoteResource("ocr_plugin", 4, "ocr.apk", 10, "00", "http://localhost/ocr.apk", ResType.PLUGIN, false))

        // A restarted app: a new manager over the same database runs the same init job.
        val restarted = AIConfigManager(app)
        TaskRunnable(11, restarted, ConfigInitCallback(2, app)).run()
        assertTrue(restarted.ready)
        assertEquals(listOf("ocr_v1"), restarted.configStore.value.listConfigs(false).map { it.name })
        assertEquals(listOf("ocr_plugin:2"), restarted.getLocalResources().map { "${it.resourceId}:${it.version}" })
        assertEquals(4L, restarted.remoteStore.value.getResource("ocr_plugin")!!.version)
    }
}
