package com.xiaomi.aiservice.multiprocess

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.xiaomi.taiyi.plugin.testing.AbilityFixture
import com.xiaomi.taiyi.plugin.testing.AbilityFixture.offMain
import com.xiaomi.taiyi.plugin.testing.PluginApk
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.core.IAIClient
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture

/** Job 12: an app bound to a process service loads the ability its config names and runs the plugin. */
@RunWith(RobolectricTestRunner::class)
class AIProcessServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun boundAppLoadsExecutesAndPosts() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        println("BUILD tags=[${android.os.Build.TAGS}] display=[${android.os.Build.DISPLAY}] fp=[${android.os.Build.FINGERPRINT}] flag=${device.info.DeviceInfo.tertiaryFlag.value}")
        AbilityFixture.awaitReady(app)
        val apk = PluginApk.pack(File(app.filesDir, "plugins/ocr_plugin"))
        AbilityFixture.seed(app, "ocr", "ocr", "ocr_plugin", apk)
        AbilityFixture.startCoreService(app)
        val manager = bind(AbilityFixture.startProcessService(app, OcrService::class.java, "com.xiaomi.aiservice.multiprocess.OCR"))

        val request = AIRequest.createAbilityRequest(app, "ocr")
        assertEquals(0, manager.authorize(request).code)
        val loaded = offMain { manager.loadSync(request) }
        assertEquals(0, loaded.code)
        val ability = loaded.ability
        assertEquals("ocr", ability.name())
        val client = Client("client-1")
        assertEquals(0, ability.bind(client, request))

        val input = AIRequest.createAbilityRequest(app, "ocr").apply { body.putString("text", "hello"); headers.clientId = "client-1" }
        assertEquals("HELLO", ability.execute(input).body.getString("text", ""))

        val posted = CompletableFuture<AIResponse>()
        ability.post(input, object : IAICallback.Stub() {
            override fun onResponse(response: AIResponse) { posted.complete(response) }
        })
        assertEquals("HELLO", AbilityFixture.await(posted).body.getString("text", ""))
        assertNotNull(ability.getMemory("client-1"))
        assertEquals(0, ability.unbind("client-1", request))
    }

    private fun bind(intent: android.content.Intent): IAIManager {
        val bound = CompletableFuture<IBinder>()
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) { bound.complete(service) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        return IAIManager.Stub.asInterface(AbilityFixture.await(bound))
    }

    private class Client(private val id: String) : IAIClient.Stub() {
        override fun getId() = id
        override fun getInfo() = AIHeaders()
        override fun getMemory(): IAIMemory? = null
    }
}
