/*
 * Checks two rules of the event reporter against the local receiver. First, an event stays in the
 * event store while uploads to the set URL fail, and leaves it once a later upload is accepted.
 * Second, a tracked body keeps number and list values, while a nested map and a plain object are
 * dropped.
 */
package app.runtime

import android.os.SystemProperties
import app.ai.callback.EventManager
import app.model.EventReporter
import eventdispatch.EventDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** Rules of a tracked event on its way: what its body keeps, and when it leaves the event store. */
@RunWith(RobolectricTestRunner::class)
class TrackTaskTest {
    private val reporter = EventDispatcher.lazyHandler.value as EventReporter
    private val server = Telemetry.startReceiver()

    @After
    fun tearDown() = server.stop()

    /** Stored events whose JSON holds [text]. */
    private fun stored(text: String) = (EventManager.getInstance().getBatch(0).messages as List<*>).count { (it as String).contains(text) }

    @Test
    fun eventStaysStoredUntilTheReceiverAcceptsIt() {
        // The set address drops each connection: the upload fails and the event is kept.
        val down = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val tries = AtomicInteger()
        // Accepts and closes each connection on a background thread, counting tries until the
        // socket is closed; runCatching absorbs the exception accept throws at close.
        thread { while (!down.isClosed) runCatching { down.accept().close(); tries.incrementAndGet() } }
        SystemProperties.set("persist.taiyi.telemetry.url", "http://127.0.0.1:${down.localPort}")
        reporter.track("app_bind_service", mapOf("cost" to 5))
        Telemetry.await("the event stored") { stored("\"cost\":5") == 1 }
        val before = tries.get()
        // A try counted after the event was stored shows at least one upload attempt failed while
        // the event was kept.
        Telemetry.await("an upload try") { tries.get() > before }
        down.close()
        assertEquals(1, stored("\"cost\":5"))

        // The next event's upload takes both, and both leave the store.
        SystemProperties.set("persist.taiyi.telemetry.url", server.baseUrl())
        reporter.track("ai_config_update", mapOf("result" to 1))
        Telemetry.await("both events at the receiver") {
            server.events("app_bind_service").any { it.getJSONObject("B").opt("cost") == 5 } && server.events("ai_config_update").isNotEmpty()
        }
        // Both events must leave the store once accepted; stored() counts matching messages in
        // batch 0.
        Telemetry.await("the store to empty") { stored("\"cost\":5") + stored("\"result\":1") == 0 }
    }

    @Test
    fun bodyKeepsJsonValuesOnly() {
        reporter.track("ai_config_update", mapOf("result" to 2, "list" to listOf(1, 2), "nested" to mapOf("a" to 1), "obj" to Any()))
        // Only this test's event carries "list", which tells it apart from other ai_config_update
        // events at the receiver.
        val mine = { server.events("ai_config_update").firstOrNull { it.getJSONObject("B").has("list") } }
        Telemetry.await("the event at the receiver") { mine() != null }
        val body = mine()!!.getJSONObject("B")
        // The list arrives as a JSON array, compared by its text [1,2].
        assertEquals(listOf(2, "[1,2]"), listOf(body["result"], body["list"].toString()))
        assertFalse(body.has("nested") || body.has("obj"))
    }
}
