package com.xiaomi.aiservice.core

import android.content.Intent
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.aiservice.multiprocess.SegmentService
import com.xiaomi.taiyi.plugin.testing.AbilityFixture
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 11: the core service hears each ability process start and stop (its prepare runs in AIProcessServiceTest). */
@RunWith(RobolectricTestRunner::class)
class AICoreServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun processStartAndStopReachTheCore() {
        val stubs = AppTestEnv.awaitReady(app).allowedStubIds
        // a bind without the service request gets no binder
        assertNull(Robolectric.buildService(AICoreService::class.java).create().get().onBind(Intent("com.xiaomi.aiservice.AI_CORE")))

        AbilityFixture.startCoreService(app)
        val process = Robolectric.buildService(SegmentService::class.java).create()
        AbilityFixture.idle()
        assertTrue(stubs.contains("segment"))
        process.destroy()
        assertFalse(stubs.contains("segment"))
    }
}
