/*
 * Drives the app's open content provider the way other apps do and checks what it answers. Most
 * requests go through ask, which builds an AIRequest for a calling context and sends it with
 * AIQueryHelper.queryByCall; call reaches the provider directly through the content resolver, and
 * miai goes through the provider's binder with the app named as caller. Rows are written straight
 * into AIDatabase with seed and local, and the provider's caches do not see them until
 * onConfigChanged is called. Every database and provider call is made on ThreadPools.executor
 * through onWorker, while the test thread waits for its result.
 */
package com.xiaomi.aiservice.core

import ai.runtime.CtaPreferences
import ai.runtime.ThreadPools
import aicr.OpenCapabilityProvider
import android.content.AttributionSource
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Process
import app.ai.remote.AIQueryHelper
import app.resource.RemoteResource
import app.storage.dao.AiConfigEntity
import app.storage.dao.LocalResourceEntity
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.aiservice.configuration.db.AIDatabase
import com.xiaomi.aiservice.download.DownloadService
import com.sun.net.httpserver.HttpServer
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.download.IDownloadListener
import com.xiaomi.taiyi.sdk.download.IDownloadManager
import com.xiaomi.taiyi.sdk.transfer.data.AIBody
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import downloads.DownloadsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import translate.TranslateAuthStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * Job 5: apps ask the open provider through AIQueryHelper (the caller's side), on a worker thread as a
 * binder call runs, and get answers from the configs and resources that the app loaded. Rows go into
 * the app's database as another process of the app writes them, then onConfigChanged reloads.
 */
@RunWith(RobolectricTestRunner::class)
class AICoreProviderTest {
    /**
     * The Application that Robolectric builds from the manifest; every helper below reads and
     * writes through it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Another app on the device. */
    private val otherApp = object : ContextWrapper(app) {
        // Only the package name differs from app, so the provider sees a foreign package while the
        // uid and files stay the app's own.
        override fun getPackageName() = "com.example.caller"
    }

    /**
     * Runs before each test, in this order: the build must be untagged before any request reaches
     * AuthManager, which reads its condition once per process.
     */
    @Before
    fun setUp() {
        AppTestEnv.untaggedBuild()
        // Without this wait, requests could reach the provider before the init has filled the
        // caches.
        AppTestEnv.awaitReady(app)
    }

    @Test
    fun onConfigChangedReloadsTheCaches() {
        // Writing the row alone leaves the loaded caches as they were, so the first answer carries
        // no ai_config_json.
        seed(config("creation", "creation_v1", 1, "creation_plugin"))
        assertNull(ask("getAIConfig", "creation").body.getString("ai_config_json", null))
        call("onConfigChanged")
        assertEquals("creation_v1", parse(ask("getAIConfig", "creation").body.getString("ai_config_json", "")).name)
    }

    /**
     * Worked case: lac_v4 is disabled, and lac_v3 needs lac_big, which has no local row. lac_v2's
     * plugin is installed, so the default pick falls to v2.
     */
    @Test
    fun configsPickTheNewestVariantWhoseResourcesAreHere() {
        // v4 is off, v3's plugin is neither here nor on the server, v2's plugin is here.
        seed(config("lac", "lac_v4", 4, "lac_plugin", disabled = true), config("lac", "lac_v3", 3, "lac_big"),
            config("lac", "lac_v2", 2, "lac_plugin"), config("iqa", "iqa_v1", 1, "iqa_plugin"))
        local("lac_plugin", 1, ResType.PLUGIN)
        local("iqa_plugin", 1, ResType.PLUGIN)
        call("onConfigChanged")

        assertEquals("lac_v2", parse(ask("getAIConfig", "lac").body.getString("ai_config_json", "")).name)
        // Naming a variant in abilityName returns lac_v3 even though its plugin is absent.
        val named = ask("getAIConfig", "lac") { it.headers.abilityName = "lac_v3" }
        assertEquals("lac_v3", parse(named.body.getString("ai_config_json", "")).name)
        val variants = ask("getAIVariantConfigs", "lac").body.getStringArrayList("ai_config_json_list", null)!!
        // The variant list holds every lac row, newest first, and the disabled one is included.
        assertEquals(listOf("lac_v4", "lac_v3", "lac_v2"), variants.map { parse(it).name })
        val configs = ask("getAIConfigs") { it.body.putStringArray("ai_api_array", arrayOf("lac", "iqa")) }
        assertEquals(listOf("lac_v2", "iqa_v1"), configs.body.getStringArrayList("ai_config_json_list", null)!!.map { parse(it).name })
        // A getAIConfigs request with no ai_api_array is answered with code 10400.
        assertEquals(10400, ask("getAIConfigs").code)
    }

    @Test
    fun detailsAndInfoNameResourcesDownloadsAndTheService() {
        seed(config("translate", "translate_v1", 1, "translate_plugin", model = "translate_model"))
        val plugin = local("translate_plugin", 1, ResType.PLUGIN)
        local("translate_model", 1, ResType.MODEL)
        onWorker {
            // A remote row for translate_model at version 2, newer than the installed version 1,
            // so the detail reports something to download.
            AIDatabase.dbMigration.getDatabase(app).getResourceDao().addResource(
                RemoteResource("translate_model", 2, "m.bin", 300, "00", "http://127.0.0.1/m.bin", ResType.MODEL, false))
        }
        call("onConfigChanged")

        val response = ask("getAIDetail", "translate")
        val detail = AIDetail.parse("translate", response)!!
        assertEquals(0, response.code)
        assertEquals(plugin.path, detail.resources["translate_plugin"]!!.path)
        // Here 300 is the remote model's size, and 8 is the two 4-byte files that local wrote for
        // the plugin and the model.
        assertEquals("2 300 8", "${response.body.getInt("download_type", 0)} " +
            "${response.body.getLong("download_size", 0)} ${response.body.getLong("local_size", 0)}")
        assertTrue(response.body.getBoolean("ai_available", false))
        assertEquals("com.xiaomi.aiservice.multiprocess.TRANSLATE", response.body.getString("ai_service_action", ""))

        // "nowhere" has no config, so the response array holds translate alone.
        val details = ask("getAIDetails") { it.body.putStringArray("ai_api_array", arrayOf("translate", "nowhere")) }
        assertEquals(listOf("translate"), responses(details.body).map { it.headers.abilityApi })
        val variants = responses(ask("getAIVariantDetails", "translate").body)
        assertEquals(listOf("translate_v1"), variants.map { it.headers.abilityName })

        val info = ask("getAIInfo", "translate")
        assertEquals("translate_v1", parse(info.body.getString("ai_config_json", "")).name)
        assertEquals("com.xiaomi.aiservice.multiprocess.TranslateService", info.body.getString("ai_service_name", ""))
    }

    @Test
    fun privacyStatusIsSetOnlyByTheAllowedPackages() {
        // The app's own package may set the status, while otherApp's attempt gets 10213 and leaves
        // it true.
        onWorker { AIQueryHelper.setPrivacyStatus(app, true) }
        assertTrue(onWorker { AIQueryHelper.getPrivacyStatus(otherApp) })
        val refused = ask("setPrivacyStatus", from = otherApp) { it.body.putBoolean("privacyStatus", false) }
        assertEquals(10213, refused.code)
        assertTrue(onWorker { AIQueryHelper.getPrivacyStatus(otherApp) })
        onWorker { AIQueryHelper.setPrivacyStatus(app, false) }
        assertFalse(onWorker { AIQueryHelper.getPrivacyStatus(app) })
    }

    @Test
    fun ctaStatusAsksForAnUpdateOrCancelsTheSilentScenes() {
        // Consent given: the switch is stored and the update of scene privacy_agreed runs.
        miai(true)
        // Steps the looper clock 250 ms a round, so scene work posted with a delay can run.
        await { ShadowLog.getLogs().any { it.msg.contains("checkDownloadAll for privacy_agreed update") } }
        assertEquals(1, CtaPreferences.getCommonPrefs().getInt("cta_switch", -1))

        // A bound app's silent scene is downloading (its file hangs) when consent is taken back.
        val hold = CountDownLatch(1)
        // Port 0 lets the system pick a free loopback port. The handler promises 64 bytes, sends 8
        // and then blocks on hold, which keeps the download running until hold is counted down.
        val files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 64); it.responseBody.write(ByteArray(8)); it.responseBody.flush(); hold.await(); it.close() }
            executor = Executors.newCachedThreadPool()
            start()
        }
        // Registers the downloads provider under the "downloads" authority so the download engine
        // has it to write to.
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "downloads")
        seed(config("segment", "segment_v1", 1, "segment_plugin"))
        onWorker {
            AIDatabase.dbMigration.getDatabase(app).getResourceDao().addResource(RemoteResource("segment_plugin", 1, "p.zip",
                64, "00", "http://127.0.0.1:${files.address.port}/p.zip", ResType.PLUGIN, false))
        }
        call("onConfigChanged")
        // The service is bound with the same intent that creates it, and onBind returns the
        // IDownloadManager binder.
        val intent = Intent("com.xiaomi.aiservice.DOWNLOAD").putExtra("request", AIRequest.CREATOR.createDownloadRequest(app))
        val service = Robolectric.buildService(DownloadService::class.java, intent).create()
        val manager = service.get().onBind(intent) as IDownloadManager
        val states = CopyOnWriteArrayList<String>()
        // Each state change is recorded as "scene:state:code" so the awaits below can match an
        // exact triple.
        manager.register(AIRequest.CREATOR.createDownloadRequest(app), object : IDownloadListener.Stub() {
            override fun onStateChange(scene: String, state: Int, code: Int) { states.add("$scene:$state:$code") }
            override fun onProgress(scene: String, downloaded: Long, total: Long, percent: Int) {}
        })
        manager.start(AIRequest.CREATOR.createDownloadRequest(app).apply {
            headers.putString("ai_scene", "schedule_download")
            headers.putStringArrayList("ai_api_list", arrayListOf("segment"))
            headers.putInt("download_ui_flag", -1)
        })
        // Consent is withdrawn only after the scene has reported state 3 with code 0.
        await { "schedule_download:3:0" in states }
        miai(false)
        await { "schedule_download:6:10716" in states }
        assertEquals(0, CtaPreferences.getCommonPrefs().getInt("cta_switch", -1))
        // Teardown order: destroy the service, then release the blocked handler so its thread
        // finishes, then stop the server.
        service.destroy()
        hold.countDown()
        files.stop(0)
    }

    @Test
    fun requestPrivacyAsksTheCapabilityAppUntilAgreed() {
        // Whether requestPrivacy succeeds follows this provider's answer field, which the test
        // flips between the two requests.
        val cta = Robolectric.setupContentProvider(OpenCapabilityProvider::class.java, OpenCapabilityProvider.AUTHORITY)
        // Registers com.xiaomi.aicr as installed at version code 200.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.xiaomi.aicr"
            longVersionCode = 200
        })
        onWorker { AIQueryHelper.setPrivacyStatus(app, false) }
        miai(false)

        // With privacy and CTA both off, the request gets 10212 while the capability provider
        // answers false, and 0 once it answers true.
        assertEquals(10212, ask("requestPrivacy", from = otherApp).code)
        cta.answer = true
        assertEquals(0, ask("requestPrivacy", from = otherApp).code)
    }

    @Test
    fun uninstallRemovesTheFilesAndRowsOfAnApisResources() {
        seed(config("nfc", "nfc_v1", 1, "nfc_plugin", model = "nfc_model"))
        val plugin = local("nfc_plugin", 1, ResType.PLUGIN)
        val model = local("nfc_model", 3, ResType.MODEL)
        call("onConfigChanged")
        val apis = arrayOf("nfc")

        // otherApp's uninstall is refused with 11020 and the plugin files stay on disk.
        assertEquals(11020, ask("uninstallAsync", from = otherApp) { it.body.putStringArray("ai_api_array", apis) }.code)
        assertTrue(plugin.exists())
        assertEquals(0, ask("uninstallAsync") { it.body.putStringArray("ai_api_array", apis) }.code)
        // The app's own request deletes both resource directories and their rows, so the api is
        // then reported unavailable.
        assertFalse(plugin.exists() || model.exists())
        val rows = onWorker { AIDatabase.dbMigration.getDatabase(app).getLocalResourceDao().listAllData() }
        assertEquals(emptyList<String>(), rows.map { it.id }.filter { it.startsWith("nfc_") })
        assertFalse(ask("getAIDetail", "nfc").body.getBoolean("ai_available", true))
    }

    @Test
    fun switchesAnswerFromTheDeviceAndTranslateSettings() {
        // Both switches are answered for a foreign package.
        assertTrue(ask("isTSBSupport", from = otherApp).body.getBoolean("enabled", false))
        TranslateAuthStore.prefs.edit().putBoolean("translate_authenticate", true).commit()
        assertTrue(ask("get_translate_authenticate_state", from = otherApp).body.getBoolean("authenticate_state", false))
    }

    @Test
    fun unknownNamesAndMissingRequestGetTheirCodes() {
        // An unknown sub_method gets 10210, an unknown provider method 10209, and a query with no
        // request parcel 10211.
        assertEquals(10210, ask("getSomething", "lac").code)
        val unknown = call("fetch", Bundle().apply { putParcelable("request", AIRequest.CREATOR.createProviderRequest(otherApp)) })
        assertEquals(10209, response(unknown).code)
        assertEquals(10211, response(call("query", Bundle().apply { putString("sub_method", "getAIConfig") })).code)
    }

    /**
     * api defaults to empty and from to the app itself; fill edits the request before it is sent.
     */
    private fun ask(sub: String, api: String = "", from: Context = app, fill: (AIRequest) -> Unit = {}): AIResponse {
        val request = AIRequest.CREATOR.createProviderRequest(from, api).also(fill)
        return onWorker { AIQueryHelper.queryByCall(from, request, sub) }
    }

    /**
     * A direct provider call as the app itself, without AIQueryHelper; the provider must return a
     * Bundle, or the !! throws.
     */
    private fun call(method: String, extras: Bundle? = null): Bundle = onWorker {
        app.contentResolver.call(Uri.parse("content://com.xiaomi.aiservice.authority.open"), method, null, extras)!!
    }

    /** MIAI's call reaches the provider through its binder, which tells the provider who calls. */
    private fun miai(status: Boolean) = onWorker {
        // Goes past the content resolver so the AttributionSource can name this process's uid and
        // the app's own package.
        val open = Uri.parse("content://com.xiaomi.aiservice.authority.open")
        val provider = app.contentResolver.acquireContentProviderClient(open)!!.localContentProvider!!
        provider.iContentProvider.call(AttributionSource.Builder(Process.myUid()).setPackageName(app.packageName).build(),
            open.authority, "miai", null, Bundle().apply {
                putString("sub_method", "set_cta_status")
                putBoolean("status", status)
            })!!
    }

    /**
     * The class loader must be set before getParcelable, or the Bundle cannot rebuild the
     * AIResponse.
     */
    private fun response(bundle: Bundle) = bundle.apply { classLoader = AIResponse::class.java.classLoader }
        .getParcelable("response", AIResponse::class.java)!!

    /** The response_array of a body, read from its parcel as the calling app gets it. */
    @Suppress("DEPRECATION")
    private fun responses(body: AIBody): List<AIResponse> {
        val parcel = Parcel.obtain()
        body.writeToParcel(parcel, 0)
        // Rewinds the parcel to its start, because reading begins where writeToParcel stopped.
        parcel.setDataPosition(0)
        val bundle = parcel.readBundle(AIResponse::class.java.classLoader)!!
        parcel.recycle()
        return bundle.getParcelableArray("response_array")!!.map { it as AIResponse }
    }

    private fun parse(json: String) = AIConfig.fromJson(json)!!

    private fun config(api: String, name: String, version: Long, plugin: String, model: String? = null, disabled: Boolean = false) =
        AiConfigEntity(api, name, version, disabled).apply {
            // With model set, a models array follows the plugin, e.g. nfc gives
            // {"api":"nfc","name":"nfc_v1","version":1,"disabled":false,"plugin":{"id":"nfc_plugin","version":1},"models":[{"id":"nfc_model","version":1}]}.
            // The plugin and model versions are always written as 1.
            val models = model?.let { ""","models":[{"id":"$it","version":1}]""" } ?: ""
            jsonSource = """{"api":"$api","name":"$name","version":$version,"disabled":$disabled,""" +
                """"plugin":{"id":"$plugin","version":1}$models}"""
        }

    /**
     * All rows are inserted in one worker task, since Room keeps the database off the main thread.
     */
    private fun seed(vararg configs: AiConfigEntity) = onWorker {
        configs.forEach { AIDatabase.dbMigration.getDatabase(app).getAiConfigDao().addConfig(it) }
    }

    /** An installed resource: its directory with one 4-byte file, and its row. */
    private fun local(id: String, version: Long, type: ResType): File {
        // For example, local("nfc_model", 3, ResType.MODEL) makes filesDir/taiyi/<the type's
        // dirName>/nfc_model/3, holding m.bin.
        val dir = File(app.filesDir, "taiyi/${type.dirName()}/$id/$version").apply { mkdirs() }
        File(dir, if (type == ResType.PLUGIN) "p.apk" else "m.bin").writeBytes(ByteArray(4))
        onWorker {
            AIDatabase.dbMigration.getDatabase(app).getLocalResourceDao().addResource(
                LocalResourceEntity(id, version, type, ResScheme.SANDBOX, true).apply {
                    // The row's path points at this directory, so a detail's resource path can be
                    // compared with the returned File.
                    jsonSource = """{"id":"$id","version":$version,"path":"${dir.absolutePath}"}"""
                })
        }
        return dir
    }

    // The download engine polls each second on the test clock: let it pass.
    private fun await(done: () -> Boolean) = AppTestEnv.await(Duration.ofMillis(250), done = done)

    /**
     * Blocks on Future.get, so any exception in block reaches the test wrapped in an
     * ExecutionException.
     */
    private fun <T> onWorker(block: () -> T): T = ThreadPools.executor.submit(Callable { block() }).get()
}
