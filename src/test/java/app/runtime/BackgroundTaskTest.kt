/*
 * Drives the tracker's monitor cycle against the OneTrackProvider content provider, registered
 * under the analytics app's authority, and the local upload receiver. Before each test the
 * provider is set up and the tracker is marked a system app; afterwards the flags, the provider
 * configs and the receiver are restored. The test seeds yesterday's stats in the tracker's
 * database and backdates the last send by a day. It then triggers message 1 and checks the
 * ot_monitor event, the emptied table, and how a refused event is counted for today.
 */
package app.runtime

import android.content.pm.ApplicationInfo.FLAG_SYSTEM
import app.channel.OtMonitorDbManager
import app.crashlog.MonitorConfigManager
import app.database.AppDataDbHelper
import app.log.OneTrackUtil
import app.model.EventReporter
import com.miui.analytics.OneTrackProvider
import eventdispatch.EventDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The tracker's monitor cycle: its config from the analytics app, the stats it keeps and sends. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTaskTest {
    private val server = Telemetry.startReceiver()
    private val tracker = Telemetry.tracker()
    private val appId = tracker.appInfo.appId
    /**
     * The original flags are kept so tearDown can undo the FLAG_SYSTEM bit added before each test.
     */
    private val flags = tracker.core.applicationInfo.flags

    @Before
    fun analyticsApp() {
        Robolectric.setupContentProvider(OneTrackProvider::class.java, "com.miui.analytics.OneTrackProvider")
        // Only a system app asks the analytics app for its monitor config.
        tracker.core.applicationInfo.flags = flags or FLAG_SYSTEM
    }

    @After
    fun tearDown() {
        tracker.core.applicationInfo.flags = flags
        OneTrackProvider.configs.clear()
        server.stop()
    }

    /**
     * Reads this app's rows of a stats table for one date, joining each column from index 2 on
     * with '|'. An event_stats row thus reads like "$today|bad-name|1".
     */
    private fun stats(table: String, date: Int): List<String> {
        val db = (OtMonitorDbManager.getInstance().holder as AppDataDbHelper).readableDatabase
        db.rawQuery("SELECT * FROM $table WHERE app_id = ? AND date = ?", arrayOf(appId, "$date")).use { c ->
            return generateSequence { if (c.moveToNext()) (2 until c.columnCount).joinToString("|") { c.getString(it) } else null }.toList()
        }
    }

    @Test
    fun monitorCycleTakesConfigAndSendsEarlierStats() {
        OneTrackProvider.putConfig("monitorConfig", appId, """{"monitor":1,"failed":1}""")
        // The cycle the tracker ran at its start is past its daily sends (no two cycles at once).
        Telemetry.await("the start cycle") { OneTrackUtil.getPrefLong("last_track_profiler_monitor_event_time") != 0L }
        // Stats of yesterday, and yesterday's send already done.
        val yesterday = OneTrackUtil.getDateStringOffset(1)
        val db = (OtMonitorDbManager.getInstance().holder as AppDataDbHelper).writableDatabase
        db.execSQL("INSERT INTO app_stats (app_id, date, stage, reason, count) VALUES (?, ?, 'tr', '', 7)", arrayOf(appId, yesterday))
        db.execSQL("INSERT INTO event_stats (app_id, date, event, count) VALUES (?, ?, 'ai_load', 2)", arrayOf(appId, yesterday))
        // A last send one day back makes yesterday's stats due in this cycle.
        OneTrackUtil.putPrefLong("last_track_ot_monitor_event_time", System.currentTimeMillis() - 86_400_000L)

        // Message 1 on the tracker's handler runs one monitor cycle.
        tracker.handler.sendEmptyMessage(1)

        Telemetry.awaitEvents(server, "ot_monitor")
        // The cycle has set its next run, 30 minutes on.
        assertTrue(tracker.handler.hasMessages(1))
        val monitor = server.events("ot_monitor").single().getJSONObject("B")
        assertEquals(listOf(yesterday, appId), listOf(monitor["date"], monitor["stats_app_id"]))
        assertEquals(7, monitor.getJSONObject("app_stats").getJSONObject("tr")[""])
        assertEquals(2, monitor.getJSONObject("event_stats")["ai_load"])
        // Once sent, yesterday's app_stats rows are gone from the database.
        assertTrue(stats("app_stats", yesterday).isEmpty())
        assertTrue(OneTrackProvider.answered > 0)
        // The config put at the start of the test turned on app-stat recording for this app id.
        assertTrue(MonitorConfigManager.getInstance().shouldRecordAppStats(appId))

        // With the config on, a refused event is counted and reported as ot_failed.
        (EventDispatcher.lazyHandler.value as EventReporter).track("bad-name", mapOf("a" to 1))
        Telemetry.awaitEvents(server, "ot_failed")
        val failed = server.events("ot_failed").single().getJSONObject("B")
        assertEquals(listOf("bad-name", "ch", "r1"), listOf(failed["event"], failed["stage"], failed["reason"]))
        val today = OneTrackUtil.getDateStringOffset(0)
        // Awaited because the count is written after the event is refused; rows are in the form
        // stats() returns.
        Telemetry.await("the stats of today") { stats("event_stats", today).contains("$today|bad-name|1") }
        assertTrue(stats("app_stats", today).toString(), stats("app_stats", today).contains("$today|ch|r1|1"))
    }
}
