package com.xiaomi.onetrack.cache

import app.ai.callback.EventManager
import app.model.EventReporter
import app.runtime.Telemetry
import eventdispatch.EventDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

/** The track queue's memory limit: what comes over it waits in the cache database and comes back. */
@RunWith(RobolectricTestRunner::class)
class TrackQueueTest {
    private val server = Telemetry.startReceiver()

    @After
    fun tearDown() = server.stop()

    @Test
    fun eventOverQueueLimitGoesToCacheDatabaseAndComesBack() {
        val reporter = EventDispatcher.lazyHandler.value as EventReporter
        val gate = CountDownLatch(1)
        // The track thread is busy, so events wait in its queue.
        TrackThreadManager.executeRunnable { gate.await() }
        // Ten 2 MB events (named so the tracker later refuses them) take the queue past 20 MB.
        val filler = mapOf("blob" to "x".repeat(1 shl 20))
        repeat(10) { reporter.track("filler-$it", filler) }
        CacheRunnableManager.getInstance()
        val cached = CacheRunnableManager.getTotalEventsNumber()
        reporter.track("ai_config_update", mapOf("result" to "over_limit"))
        Telemetry.await("the event in the cache database") { CacheRunnableManager.getTotalEventsNumber() == cached + 1 }

        gate.countDown()
        Telemetry.await("the queue to drain") { TrackThreadManager.mainQueueUsedMem.get() == 0L }
        // The tracker's monitor cycle (message 1: when the tracker starts, then every 30 minutes)
        // hands the cached event back to the queue. Robolectric drops the pending one between tests.
        Telemetry.tracker().handler.sendEmptyMessage(1)
        Telemetry.await("the event at the receiver") { server.events("ai_config_update").any { it.getJSONObject("B")["result"] == "over_limit" } }
        Telemetry.await("the cache database to empty") { CacheRunnableManager.getTotalEventsNumber() == 0L }
        Telemetry.await("the event store to empty") { EventManager.getInstance().totalEventsNumber == 0L }
    }

    @Test
    fun over25MegabytesEachEventIsCachedAtMostAHundredTimes() {
        val reporter = EventDispatcher.lazyHandler.value as EventReporter
        val gate = CountDownLatch(1)
        TrackThreadManager.executeRunnable { gate.await() }
        // 18 MB, then one 8 MB event still admitted under the 20 MB limit: 26 MB queued.
        repeat(9) { reporter.track("filler-$it", mapOf("blob" to "x".repeat(1 shl 20))) }
        reporter.track("filler-big", mapOf("blob" to "x".repeat(4 shl 20)))
        CacheRunnableManager.getInstance()
        val cached = CacheRunnableManager.getTotalEventsNumber()
        val done = TrackThreadManager.getDbExecutor().completedTaskCount
        repeat(103) { reporter.track("app_bind_service", mapOf("dedup" to it)) }
        Telemetry.await("the cache writes") { TrackThreadManager.getDbExecutor().completedTaskCount >= done + 103 }
        assertEquals(cached + 100, CacheRunnableManager.getTotalEventsNumber())

        gate.countDown()
        Telemetry.await("the queue to drain") { TrackThreadManager.mainQueueUsedMem.get() == 0L }
        Telemetry.tracker().handler.sendEmptyMessage(1)
        Telemetry.await("the cache database to empty") { CacheRunnableManager.getTotalEventsNumber() == 0L }
        val sent = { server.events("app_bind_service").mapNotNull { it.getJSONObject("B").opt("dedup") as Int? } }
        Telemetry.await("the cached events at the receiver") { sent().size >= 100 }
        assertEquals((0 until 100).toList(), sent().sorted())
    }
}
