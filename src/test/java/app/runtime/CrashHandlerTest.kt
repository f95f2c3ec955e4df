package app.runtime

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tracker's crash handler: an uncaught exception is reported, then handed to the previous handler. */
@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    private val server = Telemetry.startReceiver()
    private var installed: Thread.UncaughtExceptionHandler? = null

    @After
    fun tearDown() {
        if (installed != null) Thread.setDefaultUncaughtExceptionHandler(installed)
        server.stop()
    }

    @Test
    fun uncaughtExceptionWritesReportAndReachesPreviousHandler() {
        // The app's start installed the tracker's handler.
        Telemetry.await("the crash handler") { Thread.getDefaultUncaughtExceptionHandler() is CrashHandler }
        installed = Thread.getDefaultUncaughtExceptionHandler()
        val previous = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
        // The tracker's install step, over the handler now in place.
        BackgroundTask(Telemetry.tracker(), 3).run()

        val crash = IllegalStateException("boom")
        Thread({ throw crash }, "crashing-worker").apply { start(); join() }

        assertEquals(listOf<Throwable>(crash), previous)
        Telemetry.await("the bug report") { server.events("onetrack_bug_report").any { it.getJSONObject("B")["message"] == "boom" } }
        val report = server.events("onetrack_bug_report").first { it.getJSONObject("B")["message"] == "boom" }.getJSONObject("B")
        assertEquals(listOf("java", IllegalStateException::class.java.name, "crashing-worker"),
            listOf(report["category"], report["error_type"], report["thread"]))
        val tombstone = report.getString("stack_trace")
        assertTrue(tombstone, tombstone.contains("Crash type: 'java'") && tombstone.contains("name: crashing-worker")
            && tombstone.contains("java stacktrace:\njava.lang.IllegalStateException: boom"))
    }
}
