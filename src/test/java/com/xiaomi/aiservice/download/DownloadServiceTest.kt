/*
 * Runs a scene download end to end. A local HttpServer serves the files, and the service under
 * test is built by Robolectric and bound through the SDK connector. A listener records every state
 * change as "scene:state:code" and every progress sample. Each test writes a plan (a config plus
 * two remote resources), starts the scene through the manager proxy, polls the recorded states
 * until an end state appears, and then checks the installed resources, the download table or the
 * provider replies. setUp must register the listener before any scene starts, because the states
 * and progress lists only fill through that listener.
 */
package com.xiaomi.aiservice.download

import com.xiaomi.aiservice.AppTestEnv
import ai.resource.LocalResource
import ai.runtime.ThreadPools
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.ai.loader.ServiceConnector
import app.resource.RemoteResource
import com.sun.net.httpserver.HttpServer
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.download.DownloadManagerProxy
import com.xiaomi.taiyi.sdk.download.IDownloadListener
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import downloads.DownloadsProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Jobs 7 and 8: a calling app binds the download service through the sdk DownloadService's
 * connector, registers its listener and starts a scene whose plan comes from the app's configs
 * and remote resources; the files come from a local HTTP server through the system downloads
 * provider (stand-in) and are checked and installed. Pause, cancel and query go through the app's
 * download provider.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 binds an ephemeral loopback port, and the actual port is read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Handlers stalled on a "slow" request block on this latch, and tearDown releases it so those
     * handler threads can finish.
     */
    private val hold = CountDownLatch(1)
    /**
     * Sets how many "slow" requests stall. With MAX_VALUE every one stalls. After set(1),
     * getAndDecrement returns 1 for the first request only, so the next request is served in full
     * or from its Range.
     */
    private val slowHolds = AtomicInteger(Int.MAX_VALUE)
    /**
     * The listener fills these lists on binder threads while the test reads them, so the lists are
     * copy-on-write.
     */
    private val states = CopyOnWriteArrayList<String>()
    /**
     * Each entry is downloaded, total, percent, with the percent widened to Long.
     */
    private val progress = CopyOnWriteArrayList<LongArray>()
    private val listener = object : IDownloadListener.Stub() {
        override fun onStateChange(scene: String, state: Int, code: Int) {
            states.add("$scene:$state:$code")
        }

        override fun onProgress(scene: String, downloaded: Long, total: Long, percent: Int) {
            progress.add(longArrayOf(downloaded, total, percent.toLong()))
        }
    }
    private val sdk = com.xiaomi.taiyi.sdk.download.DownloadService()
    private lateinit var manager: DownloadManagerProxy
    private lateinit var service: org.robolectric.android.controller.ServiceController<DownloadService>
    private lateinit var base: String

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        com.xiaomi.aiservice.AppTestEnv.untaggedBuild()
        // The files: test data as they are; "slow" sends its first part and then waits for the test.
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.substring(1)
            if (name == "slow" && slowHolds.getAndDecrement() > 0) {
                // The header declares all 262144 bytes, but only a quarter (65536) is written
                // before the handler blocks, so the client sees a transfer stuck mid-file.
                exchange.sendResponseHeaders(200, SLOW_SIZE)
                exchange.responseBody.write(ByteArray(SLOW_SIZE.toInt() / 4))
                exchange.responseBody.flush()
                hold.await()
            } else {
                // As a real server: a Range from the file's end is refused (416), others get the rest.
                val bytes = if (name == "slow") ByteArray(SLOW_SIZE.toInt()) else javaClass.getResourceAsStream("/downloads/$name")?.readBytes()
                // Takes the start offset from a header such as "bytes=1000-", which gives 1000.
                // With no header the offset is 0.
                val from = exchange.requestHeaders.getFirst("Range")?.substringAfter("=")?.substringBefore("-")?.toInt() ?: 0
                // For a 5-byte file: offset 5 gives 416, offset 2 gives 206 with 3 bytes, offset 0
                // gives 200. A missing resource gives 404.
                val code = if (bytes == null) 404 else if (from >= bytes.size) 416 else if (from > 0) 206 else 200
                // A length of -1 tells HttpServer that no body follows, which is used for 404 and
                // 416.
                exchange.sendResponseHeaders(code, if (code == 200 || code == 206) bytes!!.size - from.toLong() else -1)
                if (code == 200 || code == 206) exchange.responseBody.write(bytes!!, from, bytes.size - from)
            }
            exchange.close()
        }
        // A cached pool lets a stalled "slow" handler hold its own thread while other files are
        // still served.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}/"
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "downloads")
        com.xiaomi.aiservice.AppTestEnv.awaitReady(app)

        // The download service as the system would bind it; the caller's own bind code gets its binder.
        val component = ComponentName("com.xiaomi.aiservice", "com.xiaomi.aiservice.download.DownloadService")
        val bundle = Bundle().apply { putParcelable("request", AIRequest.CREATOR.createDownloadRequest(app)) }
        val intent = Intent("com.xiaomi.aiservice.DOWNLOAD").setComponent(component).putExtras(bundle)
        service = Robolectric.buildService(DownloadService::class.java, intent).create()
        // Binding the download component in this application now returns this service's binder, so
        // the connector's own bindService reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent))
        val connector = sdk.lazyExecutor.value as ServiceConnector
        // connect runs on the pool rather than the test thread, and its result pairs the binder
        // with a code that must be 0.
        val connected = ThreadPools.executor.submit<Pair<android.os.IBinder?, Int>> { connector.connect(app, bundle) }
        awaitTrue { connected.isDone }
        assertEquals(0, connected.get().second)
        manager = DownloadManagerProxy().apply { remote = connected.get().first }
        // Registration is what feeds states and progress; without it every await below would time
        // out.
        manager.register(AIRequest.CREATOR.createDownloadRequest(app), listener)
    }

    @After
    fun tearDown() {
        // The engine outlives a test (a process-wide holder); the service's end clears its scenes.
        service.destroy()
        hold.countDown()
        server.stop(0)
    }

    @Test
    fun sceneDownloadsChecksAndInstallsTwoFiles() {
        plan("ocr")
        // Started as the app's client starts its queued scenes once connected (ServiceCallback).
        sdk.tasks["ocr"] = sceneRequest("ocr")
        (sdk.lazyExecutor.value as ServiceConnector).init(app, sdk.callback, null)
        // The wait ends on state 7 with code 0 or on any state 8. The assertion below then
        // requires 7:0.
        awaitTrue { states.any { it.endsWith(":7:0") || it.contains(":8:") } }

        assertEquals("ocr:7:0", states.last())
        assertTrue(states.toString(), states.containsAll(listOf("ocr:1:0", "ocr:4:0")))
        // Progress must include a sample where downloaded equals this combined size of both files
        // and the percent is 100.
        val total = size("ocr_plugin.zip") + size("ocr_vocab.txt")
        assertTrue(progress.any { it[0] == total && it[1] == total && it[2] == 100L })
        // Installed: the caches hold both resources, the config needs nothing more, the file is in place.
        val configs = AIConfigManager.shared.get(app)
        // Config reads run on ThreadPools.executor and block on get(), as plan does for its
        // writes.
        val installed = ThreadPools.executor.submit<List<LocalResource>> {
            configs.getLocalResources().filter { it.resourceId.startsWith("ocr_") }.sortedBy { it.resourceId }
        }.get()
        // The versions match the plan: plugin 2 and vocab 1. Sorting by id puts the vocab second.
        assertEquals(listOf("ocr_plugin:2", "ocr_vocab:1"), installed.map { "${it.resourceId}:${it.version}" })
        assertTrue(File(installed[1].getPath()).readText().startsWith("hello"))
        val plan = ThreadPools.executor.submit<app.cache.Statistics> { configs.getAIConfig("ocr").second }.get()
        // An empty remoteMap means the config has no resource left to fetch.
        assertEquals(0, plan.remoteMap.size)
        // Nothing newer on the server: the scene is done at once.
        states.clear()
        manager.start(sceneRequest("ocr"))
        awaitTrue { states.isNotEmpty() }
        assertEquals(listOf("ocr:7:0"), states)
    }

    @Test
    fun fileFailuresFailTheSceneWithTheirCodes() {
        // A 64-digit hex digest that differs from the file's real SHA-256.
        plan("sha", pluginSha = "cd".repeat(32))
        // A declared size of 999 bytes, which differs from the served size. The loop below expects
        // code 10002 for this scene.
        plan("size", pluginSize = 999)
        // No such test resource exists, so the server answers 404, and that status comes back as
        // the scene's code.
        plan("gone", pluginPath = "gone.zip")
        for ((scene, code) in listOf("sha" to SceneDownloadManager.CODE_SHA256_MISMATCH, "size" to 10002, "gone" to 404)) {
            manager.start(sceneRequest(scene))
            // States build up across iterations, so both the wait and the check look only at this
            // scene's entries.
            awaitTrue { states.any { it.startsWith("$scene:8:") || it == "$scene:7:0" } }
            assertEquals("$scene:8:$code", states.last { it.startsWith("$scene:") })
        }
    }

    @Test
    fun providerQueriesPausesAndCancelsARunningScene() {
        // The fake digest also acts as the key of the download table row looked up below.
        plan("slow", "slow", "ab".repeat(32), SLOW_SIZE)
        manager.start(sceneRequest("slow"))
        awaitTrue { states.contains("slow:3:0") }

        val running = query("slow")
        assertEquals(3, running.getInt("download_state", 0))
        // total_size covers the whole plan: the slow file plus the vocab file.
        assertEquals(SLOW_SIZE + size("ocr_vocab.txt"), running.getLong("total_size", 0))

        call("slow", "pause")
        awaitTrue { states.contains("slow:5:10715") }
        // After a pause, the provider's query reports download_state 0.
        assertEquals(0, query("slow").getInt("download_state", -1))
        // The paused file stays recorded in the download table, to resume from.
        val rows = DownloadManager.holder.get(app).engine.entityStore.entityCache
        awaitTrue {
            // Table rows are read on the pool and looked up by the resource's SHA-256 string.
            val row = ThreadPools.executor.submit<download.DownloadEntity?> { rows.lookupOps.getEntity("ab".repeat(32)) }.get()
            row?.state == com.xiaomi.taiyi.download.core.data.DownloadState.PAUSED
        }

        // Started again it resumes; a cancel ends it for good.
        manager.start(sceneRequest("slow"))
        // states is not cleared, so a second 3:0 entry marks the restart.
        awaitTrue { states.count { it == "slow:3:0" } == 2 }
        call("slow", "cancel")
        awaitTrue { states.contains("slow:6:10716") }
        assertEquals(0, query("slow").getInt("download_state", -1))
        // A method the provider does not know.
        assertEquals(10209, call("slow", "resume").getParcelable("response", AIResponse::class.java)!!.code)
    }

    @Test
    fun pausedSceneResumesWithoutFetchingItsFinishedFileAgain() {
        // Only the first slow request stalls. The restarted download is served, with a Range if it
        // resumes mid-file.
        slowHolds.set(1)
        // This is the digest of the same SLOW_SIZE bytes the handler serves once it is no longer
        // holding, so the finished file passes the check.
        plan("resume", "slow", sha(ByteArray(SLOW_SIZE.toInt())), SLOW_SIZE)
        manager.start(sceneRequest("resume"))
        val rows = DownloadManager.holder.get(app).engine.entityStore.entityCache
        // Pausing only after the vocab row is SUCCESS leaves the slow file as the single
        // unfinished file.
        awaitTrue {
            val vocab = ThreadPools.executor.submit<download.DownloadEntity?> { rows.lookupOps.getEntity(sha("ocr_vocab.txt")) }.get()
            states.contains("resume:3:0") && vocab?.state == com.xiaomi.taiyi.download.core.data.DownloadState.SUCCESS
        }
        call("resume", "pause")
        awaitTrue { states.contains("resume:5:10715") }

        manager.start(sceneRequest("resume"))
        awaitTrue { states.any { it == "resume:7:0" || it.startsWith("resume:8:") } }
        assertEquals("resume:7:0", states.last())
        val installed = ThreadPools.executor.submit<List<String>> {
            AIConfigManager.shared.get(app).getLocalResources().map { it.resourceId }.filter { it.startsWith("resume_") }.sorted()
        }.get()
        assertEquals(listOf("resume_plugin", "resume_vocab"), installed)
    }

    /**
     * The config of api [name] and its two remote resources, stored as the config update stores
     * them: a plugin served at [pluginPath] with the given SHA-256 and size, and a vocabulary file.
     */
    private fun plan(name: String, pluginPath: String = "ocr_plugin.zip", pluginSha: String = sha("ocr_plugin.zip"),
                     pluginSize: Long = size("ocr_plugin.zip")) {
        val configs = AIConfigManager.shared.get(app)
        ThreadPools.executor.submit {
            configs.configStore.value.addConfig(AIConfig.fromJson(
                """{"api":"$name","name":"${name}_v1","version":3,"plugin":{"id":"${name}_plugin","version":2},"models":[{"id":"${name}_vocab","version":1}]}""")!!, true, 0)
            configs.remoteStore.value.addResource(RemoteResource("${name}_plugin", 2, "plugin.zip", pluginSize, pluginSha,
                base + pluginPath, ResType.PLUGIN, false), true)
            // Every plan uses ocr_vocab.txt as its vocab, whatever the plan's name.
            configs.remoteStore.value.addResource(RemoteResource("${name}_vocab", 1, "vocab.txt", size("ocr_vocab.txt"),
                sha("ocr_vocab.txt"), base + "ocr_vocab.txt", ResType.FILE, false), true)
        }.get()
    }

    private fun sceneRequest(name: String) = AIRequest.CREATOR.createDownloadRequest(app).apply {
        headers.putString("ai_scene", name)
        headers.putStringArrayList("ai_api_list", arrayListOf(name))
        // Every scene request sets download_ui_flag to -1.
        headers.putInt("download_ui_flag", -1)
    }

    private fun call(scene: String, method: String): Bundle {
        val extras = Bundle().apply { putParcelable("request", sceneRequest(scene)) }
        val result = app.contentResolver.call(Uri.parse("content://com.xiaomi.aiservice.authority.download"), method, "", extras)!!
        // The class loader must be set before getParcelable, or the AIResponse in the result
        // cannot be read.
        result.classLoader = AIResponse::class.java.classLoader
        return result
    }

    private fun query(scene: String) = call(scene, "query").getParcelable("response", AIResponse::class.java)!!.body

    private fun data(name: String) = javaClass.getResourceAsStream("/downloads/$name")!!.readBytes()

    private fun size(name: String) = data(name).size.toLong()

    private fun sha(name: String) = sha(data(name))

    /**
     * Lower-case hex, two digits per byte, which gives 64 characters for SHA-256.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // The engine's one-second poll runs on the test clock: let it pass.
    private fun awaitTrue(condition: () -> Boolean) =
        AppTestEnv.await(Duration.ofMillis(250), { "timed out; states $states" }, condition)

    private companion object {
        // 256 KiB, which is 262144 bytes.
        const val SLOW_SIZE = 256L * 1024
    }
}
