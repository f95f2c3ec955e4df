package com.xiaomi.taiyi.sdk.core

import android.content.Context
import app.util.FloatingActivityHelper
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.taiyi.plugin.testing.AbilityFixture
import com.xiaomi.taiyi.plugin.testing.AbilityFixture.offMain
import com.xiaomi.taiyi.plugin.testing.PluginApk
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import loader.ResponseCallback
import manager.AIManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * Job 13: a calling app's AIAbility asks the app's open provider for the ability's detail, loads it
 * from the app's process service (which binds the core service) or in its own process, runs the
 * plugin's answer and stops. The binds reach the real services (AbilityFixture.bindRealServices);
 * each test uses its own apis (see AbilityFixture).
 */
@RunWith(RobolectricTestRunner::class)
class AIAbilityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The calling app's part: an ability of one api. */
    private class TextAbility(context: Context, api: String) : AIAbility(context, api)

    @Before
    fun startApp() {
        AppTestEnv.untaggedBuild()
        AppTestEnv.awaitReady(app)
        AbilityFixture.bindRealServices()
    }

    @Test
    fun remoteAbilityStartsExecutesAndIsFreedByDestroy() {
        AbilityFixture.seed(app, "sdk_upper", "sdk_upper_plugin", PluginApk.pack(File(app.filesDir, "plugins/sdk_upper")))
        val ability = TextAbility(app, "sdk_upper")
        assertTrue(offMain { ability.isSupport() })
        assertEquals(0, offMain { ability.startSync() })
        val loaded = ability.serviceAbility!!
        assertFalse(loaded.service.isLocal)
        // a large input travels through the client's shared memory pool, and so does the answer
        val answer = offMain { ability.execute(input(ability, "hello".repeat(1000))) }
        assertEquals(0, answer.code)
        assertEquals("HELLO".repeat(1000), answer.body.getString("text", ""))
        val pool = loaded.ability.getMemory(ability.getId())!!.get()!!
        assertEquals(2, pool.all().size)
        assertEquals(2, pool.free(emptyList())) // both regions handed back
        assertEquals("sdk_upper_plugin", offMain { ability.acquireParams() }.getJSONObject(0).getString("plugin_id"))

        offMain { ability.destroy() }
        assertFalse(ability.isInitialized())
        assertFalse(loaded.ability.hasSession())
        assertTrue(pool.all().isEmpty())
        assertFalse(AIManager.CONFIG.get(app).serviceAbilities.containsKey("sdk_upper"))
    }

    @Test
    fun postStartsTheAbilityAndAnswersThroughItsCallback() {
        AbilityFixture.seed(app, "sdk_post", "sdk_post_plugin", PluginApk.pack(File(app.filesDir, "plugins/sdk_post")))
        val ability = TextAbility(app, "sdk_post")
        assertEquals("POSTED", post(ability, "posted").body.getString("text", ""))
        assertTrue(ability.isInitialized())
        assertEquals("AGAIN", post(ability, "again").body.getString("text", ""))

        ability.stopAsync()
        AbilityFixture.await(AIManager.CONFIG.get(app).executor.submit { })
        assertFalse(ability.isInitialized())
    }

    @Test
    fun localAbilityRunsInTheCallingProcessAndStopDestroysIt() {
        AbilityFixture.seed(app, "sdk_local", "sdk_local_plugin", PluginApk.pack(File(app.filesDir, "plugins/sdk_local")))
        // The app's shared library dir (made when it installs shared resources) tells the SDK that
        // abilities may load in process; the SDK's manager keeps the context it was made with.
        File(FloatingActivityHelper.getTaiyiDir(AIManager.CONFIG.get(app).context)).mkdirs()
        val ability = TextAbility(app, "sdk_local")
        ability.initSettings(AISettings().apply { runInternal = true })
        assertEquals(0, offMain { ability.startSync() })
        val loaded = ability.serviceAbility!!
        assertTrue(loaded.service.isLocal && ability.isInternal())
        val local = offMain { ability.execute(input(ability, "local")) }.body
        assertEquals("LOCAL", local.getString("text", ""))
        assertTrue(local.getBoolean("inflater", false))
        assertEquals("POSTED", post(ability, "posted").body.getString("text", ""))

        assertEquals(0, offMain { ability.stopSync() })
        assertFalse(ability.isInitialized())
        assertFalse(loaded.ability.isAlive())
        // a new start loads the ability afresh, not the stopped one
        assertEquals(0, offMain { ability.startSync() })
        assertTrue(ability.serviceAbility!!.ability.isAlive())
        assertEquals("AGAIN", offMain { ability.execute(input(ability, "again")) }.body.getString("text", ""))
    }

    @Test
    fun failuresAnswerWithTheirCodes() {
        // no config for the api: the provider's code (before the privacy consent), for start and for post
        val unknown = TextAbility(app, "sdk_no_such_api")
        assertFalse(offMain { unknown.isSupport() })
        assertEquals(10900, offMain { unknown.startSync() })
        assertEquals(10900, post(unknown, "x").code)
        assertEquals(10400, offMain { TextAbility(app, "").startSync() })
        // blocking calls refuse the main thread
        assertEquals(10300, unknown.startSync())
        assertEquals(10300, unknown.execute(input(unknown, "x")).code)
    }

    private fun input(ability: AIAbility, text: String) = ability.createRequest().apply { body.putString("text", text) }

    private fun post(ability: AIAbility, text: String): AIResponse {
        val answer = CompletableFuture<AIResponse>()
        ability.post(input(ability, text), object : ResponseCallback {
            override fun onResponse(response: AIResponse) { answer.complete(response) }
        })
        return AbilityFixture.await(answer)
    }
}
