package app.runtime

import android.content.pm.ApplicationInfo.FLAG_SYSTEM
import app.ai.callback.EventManager
import app.channel.ChannelSender
import com.miui.analytics.OneTrackProvider
import config.CrashLogConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The tracker's crash handler: an uncaught exception is reported, then handed to the previous handler. */
@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    private val server = Telemetry.startReceiver()
    private val tracker = Telemetry.tracker()
    private val flags = tracker.core.applicationInfo.flags
    private var installed: Thread.UncaughtExceptionHandler? = null

    @After
    fun tearDown() {
        if (installed != null) Thread.setDefaultUncaughtExceptionHandler(installed)
        tracker.core.applicationInfo.flags = flags
        OneTrackProvider.configs.clear()
        server.stop()
    }

    private fun storedReport(): JSONObject? = (EventManager.getInstance().getBatch(0).messages as List<*>)
        .map { JSONObject(it as String) }.firstOrNull { it.getJSONObject("B").optString("message") == "boom" }

    @Test
    fun uncaughtExceptionWritesReportAndReachesPreviousHandler() {
        // The app's start installed the tracker's handler.
        Telemetry.await("the crash handler") { Thread.getDefaultUncaughtExceptionHandler() is CrashHandler }
        installed = Thread.getDefaultUncaughtExceptionHandler()
        val previous = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
        // The tracker's install step, over the handler now in place.
        BackgroundTask(tracker, 3).run()
        // A system app also asks the analytics app whether the crash's logs are wanted.
        Robolectric.setupContentProvider(OneTrackProvider::class.java, "com.miui.analytics.OneTrackProvider")
        tracker.core.applicationInfo.flags = flags or FLAG_SYSTEM

        val crash = IllegalStateException("boom")
        Thread({ throw crash }, "crashing-worker").apply { start(); join() }

        assertEquals(listOf<Throwable>(crash), previous)
        val deadline = System.currentTimeMillis() + 10_000
        while (storedReport() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val report = storedReport()!!.getJSONObject("B")
        assertEquals(listOf("java", IllegalStateException::class.java.name, "crashing-worker"),
            listOf(report["category"], report["error_type"], report["thread"]))
        val tombstone = report.getString("stack_trace")
        assertTrue(tombstone, tombstone.contains("Crash type: 'java'") && tombstone.contains("name: crashing-worker")
            && tombstone.contains("java stacktrace:\njava.lang.IllegalStateException: boom"))

        // The analytics app holds a log task for this crash's digest; 125 s on, the tracker takes it.
        val task = CrashLogConfig().apply { appId = tracker.appInfo.appId; taskId = 3; type = "java"; dgt = report.getString("extra") }
        OneTrackProvider.putConfig("crashLogConfig", task.appId, JSONObject().put("appId", task.appId).put("taskId", 3)
            .put("type", "java").put("dgt", task.dgt).put("dl", System.currentTimeMillis() + 86_400_000L).toString())
        Telemetry.await("the bug report") { server.events("onetrack_bug_report").any { it.getJSONObject("B")["message"] == "boom" } }
        Telemetry.await("the crash's log task") { ChannelSender.getInstance().findConfig(task) != null }
        // The tracker keeps network access off (its init), so the logs are not sent yet.
        assertFalse(ChannelSender.getInstance().findConfig(task).uploaded)
    }
}
