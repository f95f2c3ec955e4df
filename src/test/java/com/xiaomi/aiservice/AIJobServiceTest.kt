/*
 * Exercises the job ids the app's job service handles. Job 1003 runs a config update against the
 * local server, and 2003 hands the scheduled download scene to the download service on Wi-Fi. Job
 * 3001 runs the uninstall check over installed resources. Each test waits for the app to be ready,
 * sets network and consent as needed and clears the scheduler. It then checks the stored data, the
 * pending follow-up jobs and the files on disk.
 */
package com.xiaomi.aiservice

import ai.resource.PluginResource
import ai.runtime.CtaPreferences
import ai.runtime.ThreadPools
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.text.format.DateUtils
import app.util.AppUtils
import com.xiaomi.aiservice.JobTestSupport.app
import com.xiaomi.aiservice.JobTestSupport.await
import com.xiaomi.aiservice.JobTestSupport.awaitNewRecord
import com.xiaomi.aiservice.JobTestSupport.runJob
import com.xiaomi.aiservice.JobTestSupport.scheduler
import com.xiaomi.aiservice.JobTestSupport.setNetwork
import com.xiaomi.aiservice.JobTestSupport.startServer
import com.xiaomi.aiservice.JobTestSupport.updateContext
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.aiservice.configuration.db.AIDatabase
import com.xiaomi.aiservice.configuration.record.UpdateRecord
import com.xiaomi.aiservice.daemon.base.EventId
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.download.DownloadService
import app.daemon.event.MonitorRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 3: AIJobService runs the update, download and uninstall-check jobs from their ids. */
@RunWith(RobolectricTestRunner::class)
class AIJobServiceTest {

    @Test
    fun updateJobStoresTheServersConfigsAndSchedulesTheNextUpdate() {
        val manager = AppTestEnv.awaitReady(app)
        val server = startServer()
        setNetwork(TRANSPORT_CELLULAR)
        CtaPreferences.setCtaSwitch(true)
        val jobs = scheduler()
        // Clearing first means each pending job checked later was scheduled by this run.
        jobs.cancelAll()
        // a retry left by an earlier failure: a good answer cancels it
        AppUtils.scheduleUpdateJob(1002, 1800000L, 3600000L, updateContext)
        val before = UpdateRecord.get(app.packageName)

        // runJob(1003) must return false; the record is awaited afterwards, since the update
        // completes after the call.
        assertFalse(runJob(1003))
        val record = awaitNewRecord(before)
        server.stop()

        assertEquals(1, server.requestCount)
        assertEquals(0, record.code)
        assertEquals("schedule_update", record.scene)
        // the answer for this device (country CN): entries meant for other countries are left out
        assertEquals(5L, manager.configStore.value.getConfig("ocr_cloud")!!.version)
        assertNull(manager.configStore.value.getConfig("tag_cloud"))
        assertEquals(7L, manager.remoteStore.value.getResource("ocr_plugin")!!.version)
        assertNull(manager.remoteStore.value.getResource("tag_model"))
        // Reads the database on the shared executor, so versions 5 and 7 are checked in storage
        // and not only in the in-memory stores.
        val stored = ThreadPools.executor.submit<List<Any?>> {
            val db = AIDatabase.dbMigration.getDatabase(app)
            listOf(db.getAiConfigDao().getConfig("ocr_cloud")?.version, db.getResourceDao().getResource("ocr_plugin")?.version)
        }.get()
        assertEquals(listOf(5L, 7L), stored)
        // next update in 18 to 29 hours; the retry is gone
        val next = jobs.getPendingJob(1003)!!
        // The next update must fall within 18 to 29 hours, 64800000 to 104400000 ms.
        assertTrue(next.minLatencyMillis in 18 * 3600000L..29 * 3600000L)
        assertNull(jobs.getPendingJob(1002))
        // no Wi-Fi: the download waits for the network (listener) and its retry job
        await("download retry") { jobs.getPendingJob(2001) != null }
        // The download manager is registered as a network observer under the name
        // "DownloadManager".
        assertTrue(MonitorRegistry.getMonitor(EventId.NETWORK).observers.containsKey("DownloadManager"))
    }

    @Test
    fun downloadJobOnWifiHandsTheSceneToTheDownloadService() {
        AppTestEnv.awaitReady(app)
        val server = startServer()
        setNetwork(TRANSPORT_WIFI)
        CtaPreferences.setCtaSwitch(true)
        val downloads = DownloadService.defaultInstance.value as DownloadService
        // Removing any earlier task for this scene makes the later containsKey check depend on
        // this job alone.
        downloads.tasks.remove("schedule_download")

        runJob(2003)
        await("scene handed to the download service") { downloads.tasks.containsKey("schedule_download") }
        server.stop()
        // The task's headers carry the scene under "ai_scene".
        assertEquals("schedule_download", downloads.tasks["schedule_download"]!!.headers.getString("ai_scene", ""))
    }

    @Test
    fun uninstallJobRemovesAnExpiredResourceAndKeepsAUsedOne() {
        val manager = AppTestEnv.awaitReady(app)
        val used = installed("ocr_plugin", 2)
        val stale = installed("old_plugin", 1)
        ThreadPools.executor.submit {
            manager.configStore.value.addConfig(AIConfig.fromJson(
                """{"api":"ocr","name":"ocr_v1","version":3,"plugin":{"id":"ocr_plugin","version":2}}""")!!, true, 0)
            // old_plugin: no config names it, last used eight days ago; ocr_plugin: used just now
            val dao = manager.localResources.value.dao.value
            // Rewriting the row through the DAO sets the age directly, where recordProcessTime
            // would set it to now.
            dao.addResource(dao.getByVersion("old_plugin", 1)!!.apply { processTime = System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS })
            manager.localResources.value.recordProcessTime("ocr_plugin", 2)
        }.get()
        val jobs = scheduler(app)
        jobs.cancelAll()

        runJob(3001)
        // Both are awaited together: the next check job 3002 and old_plugin gone from the local
        // resources.
        await("expired resource removed") {
            jobs.getPendingJob(3002) != null && manager.getLocalResources().none { it.resourceId == "old_plugin" }
        }
        assertFalse(stale.exists())
        assertTrue(used.exists())
        // The next uninstall check is five days on.
        assertEquals(5 * DateUtils.DAY_IN_MILLIS, jobs.getPendingJob(3002)!!.minLatencyMillis)
        // The DAO is queried on the executor to confirm the removal in storage too, not only in
        // getLocalResources.
        val left = ThreadPools.executor.submit<List<String>> { manager.localResources.value.dao.value.listAllData().map { it.id } }.get()
        assertTrue("ocr_plugin" in left)
        assertFalse("old_plugin" in left)
    }

    /** A plugin installed by the app: its files in its directory, recorded in the local resources. */
    private fun installed(id: String, version: Long): File {
        // Creates <filesDir>/<id>/<version> with one file <id>.bin, so a removal shows as the
        // directory no longer existing.
        val dir = File(app.filesDir, "$id/$version").apply { mkdirs() }
        File(dir, "$id.bin").writeText(id)
        val resource = PluginResource().apply {
            resourceId = id; this.version = version; type = ResType.PLUGIN; scheme = ResScheme.SANDBOX; unwrapped = true
        }
        // The JSON's path points the resource at the new directory.
        resource.parseJson("""{"path":"${dir.path}"}""")
        // Added on the executor and joined, so the resource is recorded before the caller goes on.
        ThreadPools.executor.submit { AppTestEnv.awaitReady(app).localResources.value.addResource(resource, true) }.get()
        return dir
    }
}
