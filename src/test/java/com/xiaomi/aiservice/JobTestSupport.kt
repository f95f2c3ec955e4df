package com.xiaomi.aiservice

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.xiaomi.aiservice.configuration.record.UpdateRecord
import com.xiaomi.aiservice.download.DownloadManager
import configserver.ConfigServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File

/** What the job, update and monitor tests share: the local config server, the network, a job run, waiting. */
object JobTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * The context the update runs with: the download manager's. The app keeps one per process; under
     * Robolectric that is the app of the first test that made it, so its scheduler and network are read here.
     */
    val updateContext: Context get() = DownloadManager.holder[app].context

    fun scheduler(context: Context = updateContext) = context.getSystemService(JobScheduler::class.java)!!

    /** The config server on this machine, answering from files of src/test/resources/configupdate; the app is pointed at it. */
    fun startServer(configs: String = "configs.json", resources: String = "resources.json"): ConfigServer {
        val dir = File(javaClass.getResource("/configupdate")!!.toURI())
        val server = ConfigServer(File(dir, configs), File(dir, resources))
        ShadowSystemProperties.override("persist.taiyi.update.url", server.start())
        return server
    }

    /** A validated network of the given transport on the app and the update context; null: none validated. */
    fun setNetwork(transport: Int?) {
        for (context in setOf(app, updateContext)) {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            if (transport != null) {
                shadowOf(caps).addTransportType(transport)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }

    /** Starts job [id] as the system does: AIJobService.onStartJob with the job's parameters. */
    fun runJob(id: Int): Boolean {
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java,
            from(android.os.IBinder::class.java, null), from(String::class.java, null), from(Int::class.javaPrimitiveType, id),
            from(android.os.PersistableBundle::class.java, android.os.PersistableBundle()),
            from(android.os.Bundle::class.java, android.os.Bundle()), from(android.content.ClipData::class.java, null),
            from(Int::class.javaPrimitiveType, 0), from(Boolean::class.javaPrimitiveType, false),
            from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false),
            from(Array<android.net.Uri>::class.java, null), from(Array<String>::class.java, null),
            from(android.net.Network::class.java, null))
        return Robolectric.buildService(AIJobService::class.java).create().get().onStartJob(params)
    }

    /** The update record that the next update request writes (a new one replaces [before]). */
    fun awaitNewRecord(before: UpdateRecord?): UpdateRecord {
        await("update record") { UpdateRecord.get(app.packageName) !== before }
        return UpdateRecord.get(app.packageName)!!
    }

    fun await(what: String, done: () -> Boolean) = AppTestEnv.await(message = { "timed out waiting for $what" }, done = done)
}
