package com.xiaomi.aiservice.multiprocess

import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.aiservice.core.AICoreService
import com.xiaomi.taiyi.plugin.testing.AbilityFixture
import com.xiaomi.taiyi.plugin.testing.AbilityFixture.offMain
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An app that AuthManager refuses gets 10109 from the process service and no session (10106 on
 * load), and 10109 from the core service's prepare. The check is in force on Robolectric's tagged
 * build; AuthManager reads its condition once per process, so this is a class (a JVM) of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AIProcessServiceRefusalTest {
    @Test
    fun refusedAppGetsNoSession() {
        val app = RuntimeEnvironment.getApplication()
        AppTestEnv.awaitReady(app)
        AbilityFixture.startCoreService(app)
        val service = Robolectric.buildService(OcrService::class.java).create().get()
        val manager = IAIManager.Stub.asInterface(AbilityFixture.remote(service.onBind(null)!!))
        val request = AIRequest.CREATOR.createAbilityRequest(app, "ocr")
        assertEquals(10109, manager.authorize(request).code)
        assertEquals(10106, offMain { manager.loadSync(request) }.code)
        val core = Robolectric.buildService(AICoreService::class.java).create().get()
        assertEquals(10109, offMain { core.manager!!.prepare(request) }.code)
    }
}
