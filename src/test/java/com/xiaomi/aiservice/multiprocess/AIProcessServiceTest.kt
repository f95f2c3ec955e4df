/*
 * Drives the OCR process service as a bound app would. bindOcrService prepares the app, registers
 * the core and process services, and binds the process service through AbilityFixture.remote, so
 * every manager call is written to and read from parcels. Each test seeds config and plugin rows
 * for its own apis, authorizes a request, and loads through manager.loadSync on the app's
 * executor. It then drives the returned IAIAbility proxy. Asynchronous answers arrive on
 * IAICallback stubs that complete a CompletableFuture, which AbilityFixture.await polls while
 * idling the main looper.
 */
package com.xiaomi.aiservice.multiprocess

import ai.runtime.CtaPreferences
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.aiservice.runtime.AIRuntime
import com.xiaomi.taiyi.plugin.testing.AbilityFixture
import com.xiaomi.taiyi.plugin.testing.AbilityFixture.offMain
import com.xiaomi.taiyi.plugin.testing.PluginApk
import com.xiaomi.taiyi.sdk.transfer.core.IAIAbility
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.core.IAIClient
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Job 12: an app binds a process service, which loads the ability that a config names from its
 * plugin APK, runs it and answers with the plugin's result; calls cross the binders as from
 * another process. Each test uses its own apis (see AbilityFixture).
 */
@RunWith(RobolectricTestRunner::class)
class AIProcessServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set before every test to the Proxy that bind returns, never to the service's local object.
     */
    private lateinit var manager: IAIManager

    @Before
    fun bindOcrService() {
        AppTestEnv.untaggedBuild()
        AppTestEnv.awaitReady(app)
        // The core service's hook is registered before the process service is built, so the
        // process service's AI_CORE bind finds the core binder.
        AbilityFixture.startCoreService(app)
        manager = bind(AbilityFixture.startProcessService(app, OcrService::class.java, "com.xiaomi.aiservice.multiprocess.OCR"))
    }

    @Test
    fun boundAppLoadsExecutesAndPosts() {
        // The plugin id differs from the api name, so the query check below proves that the config
        // JSON names the plugin and not only the api.
        AbilityFixture.seed(app, "upper", "upper_plugin", PluginApk.pack(File(app.filesDir, "plugins/upper")))
        val ability = load("upper")
        assertEquals("upper", ability.name())
        assertTrue(ability.query(request("upper")).body.getString("ai_config_json", "").contains("upper_plugin"))
        // Opens the client-1 session; the execute, post and getMemory calls below rely on it,
        // since their input carries client-1 as its clientId.
        assertEquals(0, ability.bind(Client("client-1"), request("upper")))

        val input = request("upper").apply { body.putString("text", "hello"); headers.clientId = "client-1" }
        val answer = ability.execute(input).body
        assertEquals("HELLO", answer.getString("text", ""))
        // PluginApk wrote this package into the APK's manifest, so a match shows that the plugin
        // context read the seeded APK.
        assertEquals(PluginApk.PACKAGE, answer.getString("plugin_package", ""))
        val posted = CompletableFuture<AIResponse>()
        ability.post(input, callback(posted))
        assertEquals("HELLO", AbilityFixture.await(posted).body.getString("text", ""))
        // Expected to be non-null only because client-1 is still bound at this point; unbind
        // follows.
        assertNotNull(ability.getMemory("client-1"))
        assertEquals(0, ability.unbind("client-1", request("upper")))
    }

    @Test
    fun loadAnswersItsCode() {
        // The request skips authorize, unlike the loadCode calls below.
        assertEquals(10106, offMain { manager.loadSync(request("upper")) }.code) // no authorized session
        assertEquals(10400, loadCode(""))
        // an api with no config: 10900 before the privacy consent, 10602 after it (never updated)
        CtaPreferences.getCommonPrefs().edit().remove("last_success_update_caller").remove("aiservice_cta_switch").remove("cta_switch").commit()
        assertEquals(10900, loadCode("no_such_api"))
        CtaPreferences.setCtaSwitch(true)
        assertEquals(10602, loadCode("no_such_api"))

        // A single APK serves the entry cases; each seed below breaks a different step of the
        // load.
        val dir = File(app.filesDir, "plugins/broken")
        val apk = PluginApk.pack(dir)
        // No file is given, so only the config row is written and absent_plugin has no resource
        // row.
        AbilityFixture.seed(app, "no_plugin", "absent_plugin")
        // gone.apk is never written; the resource row points at a missing file in an existing dir.
        AbilityFixture.seed(app, "apk_gone", "gone_plugin", File(dir, "gone.apk"))
        // The file name has no .apk suffix, so seed stores an empty apkPath.
        AbilityFixture.seed(app, "no_apk", "empty_plugin", File(app.filesDir, "plugins/empty/none"))
        AbilityFixture.seed(app, "no_entry", "entry_plugin", apk, entry = "com.example.Missing")
        // java.lang.Object is found on the class path but is not an AIPlugin.
        AbilityFixture.seed(app, "not_plugin", "object_plugin", apk, entry = "java.lang.Object")
        assertEquals(10601, loadCode("no_plugin"))
        assertEquals(10000, loadCode("apk_gone"))
        assertEquals(10010, loadCode("no_apk"))
        assertEquals(10005, loadCode("no_entry"))
        assertEquals(10006, loadCode("not_plugin"))

        val async = CompletableFuture<AIResponse>()
        // The async path goes through authorize too and must report the same code as loadSync.
        manager.loadAsync(authorized("no_plugin"), callback(async))
        assertEquals(10601, AbilityFixture.await(async).code)
    }

    @Test
    fun wrappedPluginIsPreparedThroughCoreService() {
        val apk = PluginApk.pack(File(app.cacheDir, "build"))
        // The APK is built in the cache dir and only the zip is seeded; with unwrapped = false,
        // seed stores a SYSTEM row with an empty apkPath, so the load has to unpack it.
        val zip = PluginApk.wrap(apk, File(app.filesDir, "system/plugin/wrapped_plugin/1/wrapped_plugin.zip"))
        AbilityFixture.seed(app, "upper_wrapped", "wrapped_plugin", zip, unwrapped = false)
        val input = request("upper_wrapped").apply { body.putString("text", "packed") }
        assertEquals("PACKED", load("upper_wrapped").execute(input).body.getString("text", ""))
    }

    @Test
    fun filterConfigChainsItsAtoms() {
        val apk = PluginApk.pack(File(app.filesDir, "plugins/chain"))
        AbilityFixture.seed(app, "chain_a", "chain_a_plugin", apk)
        AbilityFixture.seed(app, "chain_b", "chain_b_plugin", apk)
        // chain has no plugin of its own, only a filter list. Each atom upper-cases, so "x" turns
        // into "X" after the first link and stays "X" after the second.
        AbilityFixture.seed(app, "chain", null, filter = listOf("chain_a", "chain_b"))
        val out = load("chain").execute(request("chain").apply { body.putString("text", "x") })
        assertEquals("X", out.body.getString("text", ""))
        // One JSON string per link, in filter order, each naming its plugin_id.
        val links = out.body.getStringArrayList("ability_param_list", null)!!
        assertEquals(listOf("chain_a_plugin", "chain_b_plugin"), links.map { org.json.JSONObject(it).getString("plugin_id") })
    }

    @Test
    fun lastUnbindReleasesThePluginAndALoadCreatesItAgain() {
        AbilityFixture.seed(app, "upper_release", "release_plugin", PluginApk.pack(File(app.filesDir, "plugins/release")))
        val first = load("upper_release")
        first.bind(Client("client-2"), request("upper_release"))
        // Unbinding the only session starts the runtime's release delay.
        first.unbind("client-2", request("upper_release"))

        // 30 s after the last session leaves, the runtime releases the ability and destroys its plugin
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        // Runs the release that was posted on the runtime's handler once the clock has passed the
        // delay.
        shadowOf(AIRuntime.factory.get(app).handler.looper).idle()
        assertFalse(first.isAlive())

        val again = load("upper_release")
        // A load after the release builds a new ability rather than handing back the released one.
        assertNotSame(first, again)
        assertTrue(again.isAlive())
        assertEquals("AGAIN", again.execute(request("upper_release").apply { body.putString("text", "again") }).body.getString("text", ""))
    }

    private fun request(api: String) = AIRequest.CREATOR.createAbilityRequest(app, api)

    /**
     * Fails the test unless authorize answers 0, so callers only ever load with an authorized
     * request.
     */
    private fun authorized(api: String) = request(api).also { assertEquals(0, manager.authorize(it).code) }

    /**
     * Returns only the code, so it also serves for loads that are expected to fail.
     */
    private fun loadCode(api: String) = offMain { manager.loadSync(authorized(api)) }.code

    private fun load(api: String): IAIAbility {
        // loadSync runs off the main thread; offMain idles the main looper while it waits.
        val loaded = offMain { manager.loadSync(authorized(api)) }
        assertEquals(0, loaded.code)
        // The ability binder is wrapped as well, so calls on it are parcelled like the manager's.
        return IAIAbility.Stub.asInterface(AbilityFixture.remote(loaded.ability.asBinder()))
    }

    private fun bind(intent: Intent): IAIManager {
        val bound = CompletableFuture<IBinder>()
        // onServiceConnected arrives through the main looper, which AbilityFixture.await idles
        // until the future completes.
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) { bound.complete(service) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        return IAIManager.Stub.asInterface(AbilityFixture.remote(AbilityFixture.await(bound)))
    }

    private fun callback(future: CompletableFuture<AIResponse>) = object : IAICallback.Stub() {
        override fun onResponse(response: AIResponse) { future.complete(response) }
    }

    /** The app's side of a session: its id, headers and (no) shared memory. */
    private class Client(private val id: String) : IAIClient.Stub() {
        override fun getId() = id
        override fun getInfo() = AIHeaders()
        override fun getMemory(): IAIMemory? = null
    }
}
