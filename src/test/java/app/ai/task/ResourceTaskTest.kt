/*
 * Writes a packed model zip into a system-scheme directory and records it as a resource not yet
 * unwrapped, with a config that uses it. It then runs the start task and waits until the resource
 * is recorded as unwrapped with its entry readable.
 */
package app.ai.task

import ai.resource.PathResource
import ai.runtime.ThreadPools
import androidx.room.ConfigInitCallback
import com.xiaomi.aiservice.AppTestEnv
import com.xiaomi.aiservice.JobTestSupport.app
import com.xiaomi.aiservice.JobTestSupport.await
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The pre-install check at the app's start: a resource whose file already lies in its directory is installed. */
@RunWith(RobolectricTestRunner::class)
class ResourceTaskTest {

    @Test
    fun startInstallsAResourceLeftWrappedInItsDirectory() {
        val manager = AppTestEnv.awaitReady(app)
        // a model shipped on the system partition: recorded, still packed
        val dir = File(app.filesDir, "system/seg_model/1").apply { mkdirs() }
        ZipOutputStream(File(dir, "seg_model.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("weights.bin"))
            it.write("weights".toByteArray())
        }
        val packed = PathResource().apply {
            resourceId = "seg_model"; version = 1; type = ResType.MODEL; scheme = ResScheme.SYSTEM; unwrapped = false
        }.parseJson("""{"path":"${dir.path}"}""")
        // The resource and config are added on the shared executor and joined with get(), so both
        // are stored before the start task runs.
        ThreadPools.executor.submit {
            manager.localResources.value.addResource(packed, true)
            manager.configStore.value.addConfig(AIConfig.fromJson(
                """{"api":"segment","name":"seg_v1","version":1,"models":[{"id":"seg_model","version":1}]}""")!!, true, 0)
        }.get()

        // the app's start: config init, then its callback
        ThreadPools.executor.submit(TaskRunnable(11, manager, ConfigInitCallback(2, app))).get()
        // Polls the local resources because the install finishes after the task returns; matching
        // on unwrapped tells the new record from the packed one.
        await("installed") { manager.getLocalResources().any { it.resourceId == "seg_model" && it.unwrapped } }

        val installed = manager.getLocalResources().single { it.resourceId == "seg_model" }
        assertEquals("weights", File(installed.getPath(), "weights.bin").readText())
        // The packed zip is left in its directory after unpacking.
        assertTrue(File(dir, "seg_model.zip").exists())
    }
}
