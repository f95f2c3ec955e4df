package com.xiaomi.aiservice

import android.content.Context
import android.os.Looper
import java.time.Duration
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
        val manager = AIConfigManager.shared.get(context)
        await(message = { "config init did not call back with 0" }) { manager.ready }
        return manager
    }

    /**
     * Waits until [done], running the main looper meanwhile; [step] moves its clock on each round
     * (for work the app posts with a delay, such as the download engine's one-second poll).
     */
    fun await(step: Duration = Duration.ZERO, message: () -> String = { "timed out" }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
        }
        assertTrue(message(), done())
    }
}
