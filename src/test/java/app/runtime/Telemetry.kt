package app.runtime

import android.os.SystemProperties
import app.model.EventReporter
import com.xiaomi.aiservice.AppTestEnv
import eventdispatch.EventDispatcher
import org.robolectric.shadows.ShadowBuild
import telemetry.TrackServer
import java.time.Duration

/** Shared steps of the telemetry tests: the receiver on this machine and waiting for its events. */
object Telemetry {
    /**
     * Starts the upload receiver and points the setting at it. A ROM with no build tags is where
     * AuthManager's own condition (ServiceProvider kind 16) leaves its check off.
     */
    fun startReceiver(): TrackServer {
        val server = TrackServer()
        SystemProperties.set("persist.taiyi.telemetry.url", server.start())
        ShadowBuild.setTags("")
        return server
    }

    /** The app's tracker, as App.onCreate made it. */
    fun tracker(): BaseOneTrackImp = (EventDispatcher.lazyHandler.value as EventReporter).config

    /** Runs the app's clock on (upload intervals pass) until [done] holds. */
    fun await(what: String, done: () -> Boolean) =
        AppTestEnv.await(Duration.ofSeconds(10), { "timed out waiting for $what" }, done)

    fun awaitEvents(server: TrackServer, name: String, count: Int = 1) =
        await("$count $name event(s)") { server.events(name).size >= count }
}
