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
    private val server = Telemetry.startReceiver()

    @After
    fun tearDown() = server.stop()

    @Test
    fun appProcTrackReachesReceiverAsEvents() {
        val app = RuntimeEnvironment.getApplication()
        val request = AIRequest.createProviderRequest(app)
        request.body.putBundle("app_track", Bundle().apply {
            putString("api", "ocr"); putString("method", "run"); putLong("runCost", 12); putInt("sample", 3)
            putBoolean("runInternal", true); putBoolean("enableLoad", true); putLong("loadCost", 40)
        })
        app.contentResolver.call(Uri.parse("content://com.xiaomi.aiservice.authority.data"), "app_proc_track", "",
            Bundle().apply { putParcelable("request", request) })

        Telemetry.awaitEvents(server, "ai_proc")
        val proc = server.events("ai_app_proc").single()
        assertEquals(app.packageName, proc.getJSONObject("H").getString("pkg"))
        val body = proc.getJSONObject("B")
        assertEquals(listOf("ocr", "run", 12, 3, app.packageName),
            listOf(body["api"], body["method"], body["run_cost"], body["sample"], body["app_package"]))
        // runInternal adds the load (enableLoad) and the proc event, in that order.
        assertEquals(listOf("ai_app_proc", "ai_load", "ai_proc"),
            server.events().map { it.getJSONObject("H").getString("event") }.filter { it.startsWith("ai_") })
        assertEquals(listOf(40, 0), server.events("ai_load").single().getJSONObject("B").let { listOf(it["load_cost"], it["load_code"]) })
        assertEquals(12, server.events("ai_proc").single().getJSONObject("B")["run_cost"])
        // Accepted events leave the event store.
        Telemetry.await("the event store to empty") { EventManager.getInstance().totalEventsNumber == 0L }
    }
}
