package com.xiaomi.aiservice

import ai.runtime.CtaPreferences
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.xiaomi.aiservice.configuration.AIConfigManager
import configserver.ConfigServer
import ai.runtime.ThreadPools
import ai.resource.PluginResource
import android.text.format.DateUtils
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.aiservice.configuration.db.AIDatabase
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AIJobServiceTest {
    init { ShadowLog.stream = System.out }
    private val app = RuntimeEnvironment.getApplication()
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)!!

    @Test
    fun updateJobFetchesConfigsAndSchedulesNext() {
        val server = ConfigServer(res("configs.json"), res("resources.json"))
        ShadowSystemProperties.override("persist.taiyi.update.url", server.start())
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        CtaPreferences.setCtaSwitch(true)
        runJob(1003)
        await { scheduler.getPendingJob(1003) != null }
        server.stop()
        val manager = AIConfigManager.getInstance(app)
        assertEquals(5L, manager.configStore.value.getConfig("ocr_cloud")!!.version)
        assertNull(manager.configStore.value.getConfig("tag_cloud"))
        assertEquals(7L, manager.remoteStore.value.getResource("ocr_plugin")!!.version)
    }

    @Test
    fun downloadJobOnWifiHandsScenesToDownloadService() {
        val server = ConfigServer(res("configs.json"), res("resources.json"))
        ShadowSystemProperties.override("persist.taiyi.update.url", server.start())
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        CtaPreferences.setCtaSwitch(true)
        runJob(2003)
        val service = com.xiaomi.taiyi.sdk.download.DownloadService.defaultInstance.value as com.xiaomi.taiyi.sdk.download.DownloadService
        await { service.tasks.containsKey("schedule_download") }
        server.stop()
        println("BOUND " + shadowOf(app).boundServiceConnections + " ctx " + service.context)
    }

    @Test
    fun uninstallJobRemovesExpiredResourceAndKeepsUsedOne() {
        val manager = AIConfigManager.getInstance(app)
        awaitReady(manager)
        val used = installed("ocr_plugin", 2)
        val stale = installed("old_plugin", 1)
        ThreadPools.executor.submit {
            manager.configStore.value.addConfig(AIConfig.fromJson(
                """{"api":"ocr","name":"ocr_v1","version":3,"plugin":{"id":"ocr_plugin","version":2}}""")!!, true, 0)
            val dao = manager.localResources.value.dao.value
            dao.addResource(dao.getByVersion("old_plugin", 1)!!.apply { processTime = System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS })
            manager.localResources.value.recordProcessTime("ocr_plugin", 2)
        }.get()
        runJob(3001)
        await { scheduler.getPendingJob(3002) != null && !stale.exists() }
        assertTrue(used.exists())
        val left = ThreadPools.executor.submit<List<String>> {
            AIDatabase.dbMigration.getDatabase(app).getConfigDao().listAllData().map { it.id }
        }.get()
        assertEquals(listOf("ocr_plugin"), left)
    }

    private fun installed(id: String, version: Long): File {
        val dir = File(app.filesDir, "$id/$version").apply { mkdirs() }
        File(dir, "$id.bin").writeText(id)
        val resource = PluginResource().apply { resourceId = id; this.version = version; type = ResType.PLUGIN; scheme = ResScheme.SANDBOX; unwrapped = true }
        resource.parseJson("""{"path":"${dir.path}"}""")
        ThreadPools.executor.submit { AIConfigManager.getInstance(app).localResources.value.addResource(resource, true) }.get()
        return dir
    }

    private fun awaitReady(manager: AIConfigManager) = await { manager.ready }

    private fun res(name: String) = File(javaClass.getResource("/configupdate/$name")!!.toURI())

    private fun setNetwork(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun runJob(id: Int) {
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java,
            ClassParameter.from(android.os.IBinder::class.java, null),
            ClassParameter.from(String::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, id),
            ClassParameter.from(android.os.PersistableBundle::class.java, android.os.PersistableBundle()),
            ClassParameter.from(android.os.Bundle::class.java, android.os.Bundle()),
            ClassParameter.from(android.content.ClipData::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Array<android.net.Uri>::class.java, null),
            ClassParameter.from(Array<String>::class.java, null),
            ClassParameter.from(android.net.Network::class.java, null))
        val service = Robolectric.buildService(AIJobService::class.java).create().get()
        assertEquals(false, service.onStartJob(params))
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
