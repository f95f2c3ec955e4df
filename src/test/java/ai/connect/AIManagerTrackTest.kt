/*
 * Builds the OCR service with Robolectric and calls it through the IAIManager binder interface. It
 * authorizes and loads an "ocr" ability request for the app, then waits until the receiver started
 * in the field holds an ai_load event and checks that event's body.
 */
package ai.connect

import android.content.Intent
import app.runtime.Telemetry
import com.xiaomi.aiservice.multiprocess.OcrService
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An ability load in a process service is reported as an ai_load event at the upload receiver. */
@RunWith(RobolectricTestRunner::class)
class AIManagerTrackTest {
    /**
     * Started when the test instance is built, so the telemetry URL property already points at
     * this receiver before the service is created; tearDown stops it after each test.
     */
    private val server = Telemetry.startReceiver()

    @After
    fun tearDown() = server.stop()

    @Test
    fun abilityLoadReachesReceiver() {
        val app = RuntimeEnvironment.getApplication()
        val manager = IAIManager.Stub.asInterface(Robolectric.buildService(OcrService::class.java).create().get().onBind(Intent()))
        val request = AIRequest.CREATOR.createAbilityRequest(app, "ocr")
        manager.authorize(request)
        val response = manager.loadSync(request)

        Telemetry.awaitEvents(server, "ai_load")
        val body = server.events("ai_load").single().getJSONObject("B")
        // The body under "B" must carry the requested api, the code loadSync returned and the
        // calling app's package, compared as one list so a mismatch shows all three.
        assertEquals(listOf("ocr", response.code, app.packageName), listOf(body["api"], body["code"], body["app_package"]))
    }
}
