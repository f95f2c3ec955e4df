package com.xiaomi.aiservice

import android.content.Context
import android.os.Looper
import com.xiaomi.aiservice.configuration.AIConfigManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** What the tests that call the app's providers and services as other apps share. */
object AppTestEnv {
    /**
     * A build without tags (a developer build): AuthManager's own condition (ServiceProvider kind 16)
     * then lets every caller in. Robolectric's build is tagged "robolectric", so the check is in
     * force; AuthManager reads the condition once per process, so each test that reaches it calls
     * this first, and a test of a refused caller runs in a test class (a JVM) of its own.
     */
    fun untaggedBuild() = ShadowBuild.setTags("")

    /** Waits, idling the main looper, until the app's config init has called back with 0. */
    fun awaitReady(context: Context): AIConfigManager {
        val manager = AIConfigManager.getInstance(context)
        val deadline = System.currentTimeMillis() + 10_000
        while (!manager.ready && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("config init did not call back with 0", manager.ready)
        return manager
    }
}
