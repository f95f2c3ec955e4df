/*
 * Sends one app_track bundle through the data content provider's app_proc_track call and checks
 * the telemetry events it turns into at a local receiver. Events are matched by the bundle's api
 * value, so events from other tests are ignored. The test waits for at least three matching events
 * and checks their order, header and body fields. It then waits for the event store to drain.
 */
package com.xiaomi.aiservice.datacenter

import android.net.Uri
import android.os.Bundle
import app.ai.callback.EventManager
import app.runtime.Telemetry
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 6: a caller's app_proc_track becomes telemetry events at the upload receiver. */
@RunWith(RobolectricTestRunner::class)
class AIDataProviderTest {
    /**
     * A new receiver is started for each test instance, and tearDown stops it, so no receiver is
     * left running into the next test.
     */
    private val server = Telemetry.startReceiver()

    @After
    fun tearDown() = server.stop()

    @Test
    fun appProcTrackReachesReceiverAsEvents() {
        val app = RuntimeEnvironment.getApplication()
        val request = AIRequest.CREATOR.createProviderRequest(app)
        request.body.putBundle("app_track", Bundle().apply {
            putString("api", "ocr_track"); putString("method", "run"); putLong("runCost", 12); putInt("sample", 3)
            putBoolean("runInternal", true); putBoolean("enableLoad", true); putLong("loadCost", 40)
        })
        app.contentResolver.call(Uri.parse("content://com.xiaomi.aiservice.authority.data"), "app_proc_track", "",
            Bundle().apply { putParcelable("request", request) })

        // This caller's events (other tests' events may arrive too).
        val mine = { server.events().filter { it.getJSONObject("B").optString("api") == "ocr_track" } }
        Telemetry.await("the caller's three events") { mine().size >= 3 }
        // runInternal adds the load (enableLoad) and the proc event, in that order.
        assertEquals(listOf("ai_app_proc", "ai_load", "ai_proc"), mine().map { it.getJSONObject("H").getString("event") })
        // Destructuring depends on the order asserted just above: the app_proc event, then
        // ai_load, then ai_proc.
        val (proc, load, aiProc) = mine().map { it.getJSONObject("B") }
        assertEquals(app.packageName, mine()[0].getJSONObject("H").getString("pkg"))
        assertEquals(listOf("run", 12, 3, app.packageName),
            listOf(proc["method"], proc["run_cost"], proc["sample"], proc["app_package"]))
        // load_cost carries the bundle's loadCost of 40, and load_code is expected to be 0.
        assertEquals(listOf(40, 0), listOf(load["load_cost"], load["load_code"]))
        assertEquals(listOf("run", 12), listOf(aiProc["method"], aiProc["run_cost"]))
        // Accepted events leave the event store.
        Telemetry.await("the event store to empty") { EventManager.getInstance().totalEventsNumber == 0L }
    }
}
