/*
 * Runs the config update through DownloadManager.requestUpdate under four failing conditions: no
 * consent, a server error, no server and no network. It checks the UpdateRecord each leaves. The
 * scheduler is cleared before each case, so the pending retry job seen is the one that case made.
 */
package app.stats

import ai.runtime.CtaPreferences
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.aiservice.JobTestSupport.app
import com.xiaomi.aiservice.JobTestSupport.await
import com.xiaomi.aiservice.JobTestSupport.awaitNewRecord
import com.xiaomi.aiservice.JobTestSupport.scheduler
import com.xiaomi.aiservice.JobTestSupport.setNetwork
import com.xiaomi.aiservice.JobTestSupport.startServer
import com.xiaomi.aiservice.configuration.record.UpdateRecord
import com.xiaomi.aiservice.download.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4's failures: each gives its code, is recorded, and schedules its retry job. */
@RunWith(RobolectricTestRunner::class)
class ConfigUpdaterTest {

    @Test
    fun failuresGiveTheirCodesAndScheduleTheRetry() {
        AppTestEnv.awaitReady(app)
        val manager = DownloadManager.holder[app]
        val jobs = scheduler()
        setNetwork(TRANSPORT_CELLULAR)

        // no consent: the server is not asked
        CtaPreferences.getCommonPrefs().edit().remove("aiservice_cta_switch").commit()
        CtaPreferences.setCtaSwitch(false)
        val server = startServer(configs = "missing.json")
        var record = update(manager, "no_consent")
        assertEquals(10900, record.code)
        assertEquals(0, server.requestCount)

        // the server fails (it cannot read its configs): HTTP 500, retry job 1002
        CtaPreferences.setCtaSwitch(true)
        jobs.cancelAll()
        record = update(manager, "server_error")
        // An HTTP failure is recorded as 10000000 plus the status, here 10000500.
        assertEquals(10000000 + 500, record.code)
        await("failure retry") { jobs.getPendingJob(1002) != null }
        // The failure retry waits 1800000 ms, 30 minutes, and no regular update job 1003 is
        // pending.
        assertEquals(1800000L, jobs.getPendingJob(1002)!!.minLatencyMillis)
        assertNull(jobs.getPendingJob(1003))

        // no server at all: connection refused, retry job 1002
        server.stop()
        jobs.cancelAll()
        record = update(manager, "server_gone")
        // A refused connection is recorded as 11102, apart from the HTTP range.
        assertEquals(11102, record.code)
        await("failure retry") { jobs.getPendingJob(1002) != null }

        // no network: nothing is asked, the offline retry job 1001 is scheduled
        setNetwork(null)
        jobs.cancelAll()
        DownloadManager.requestUpdate(manager, "offline")
        await("offline retry") { jobs.getPendingJob(1001) != null }
        // The offline retry waits 600000 ms, ten minutes; the record's scene is still server_gone,
        // so this case wrote no new record.
        assertEquals(600000L, jobs.getPendingJob(1001)!!.minLatencyMillis)
        assertEquals("server_gone", UpdateRecord.get(app.packageName)!!.scene)
    }

    /**
     * Keeps the record from before the request and waits for a different one, so a record from an
     * earlier case is not taken for this one; its scene must match.
     */
    private fun update(manager: DownloadManager, scene: String): UpdateRecord {
        val before = UpdateRecord.get(app.packageName)
        DownloadManager.requestUpdate(manager, scene)
        return awaitNewRecord(before).also { assertEquals(scene, it.scene) }
    }
}
