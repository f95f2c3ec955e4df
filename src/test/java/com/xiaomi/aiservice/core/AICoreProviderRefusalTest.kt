package com.xiaomi.aiservice.core

import ai.runtime.ThreadPools
import android.content.ContextWrapper
import app.ai.remote.AIQueryHelper
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Callable

/**
 * A caller that AuthManager refuses gets 10109 and no answer. Robolectric's build is tagged, so the
 * check is in force and the caller's ai_app_code cannot be read with the service's key. AuthManager
 * reads its condition once per sandbox and the other tests run as an untagged build, so this test
 * takes a sandbox of its own (its instrumented packages differ).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["auth"])
class AICoreProviderRefusalTest {
    @Test
    fun refusedCallerGets10109() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        println("TAGS ${android.os.Build.TAGS} ${device.info.DeviceInfo.tertiaryFlag.isInitialized()}")
        AppTestEnv.awaitReady(app)
        val caller = object : ContextWrapper(app) {
            override fun getPackageName() = "com.example.caller"
        }
        val request = AIRequest.createProviderRequest(caller)
        val response = ThreadPools.executor.submit(Callable {
            AIQueryHelper.queryByCall(caller, request, "getPrivacyStatus")
        }).get()
        assertEquals(10109, response.code)
        assertFalse(response.body.containsKey("privacyStatus"))
    }
}
