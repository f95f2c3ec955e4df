package com.xiaomi.aiservice.core

import ai.runtime.ThreadPools
import android.content.ContextWrapper
import app.ai.remote.AIQueryHelper
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import java.util.concurrent.Callable

/**
 * A caller that AuthManager refuses gets 10109 and no answer. On a tagged build of the vendor ROM
 * the check is in force, and the caller's ai_app_code cannot be read with the service's key.
 * AuthManager reads its condition once per process, so this runs in a class (a JVM) of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AICoreProviderRefusalTest {
    companion object {
        /** The vendor ROM's version name, set before the app starts and reads it. */
        @BeforeClass
        @JvmStatic
        fun vendorRom() = ShadowSystemProperties.override("ro.mi.os.version.name", "OS2.0")
    }

    @Test
    fun refusedCallerGets10109() {
        val app = RuntimeEnvironment.getApplication()
        AppTestEnv.awaitReady(app)
        val caller = object : ContextWrapper(app) {
            override fun getPackageName() = "com.example.caller"
        }
        val response = ThreadPools.executor.submit(Callable {
            AIQueryHelper.queryByCall(caller, AIRequest.CREATOR.createProviderRequest(caller), "getPrivacyStatus")
        }).get()
        assertEquals(10109, response.code)
        assertFalse(response.body.containsKey("privacyStatus"))
    }
}
