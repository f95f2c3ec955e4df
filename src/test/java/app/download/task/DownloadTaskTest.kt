package app.download.task

import app.download.model.DownloadFile
import com.xiaomi.taiyi.download.core.data.DownloadState
import org.junit.Assert.assertEquals
import org.junit.Test

/** The group state the engine folds from its files' states. */
class DownloadTaskTest {

    @Test
    fun groupSucceedsOnlyWhenEveryFileHasSucceeded() {
        val done = FileTask(DownloadFile("a", "a.zip", "http://localhost/a", "/tmp/a"))
        val unreported = FileTask(DownloadFile("b", "b.txt", "http://localhost/b", "/tmp/b"))
        val group = DownloadTask("scene", hashSetOf(done, unreported))
        done.state = DownloadState.SUCCESS
        // The second file has not reported yet: the group still waits for it.
        assertEquals(DownloadState.PREPARE, group.computeState())
        unreported.state = DownloadState.FAILED
        assertEquals(DownloadState.FAILED, group.computeState())
        unreported.state = DownloadState.SUCCESS
        assertEquals(DownloadState.SUCCESS, group.computeState())
        assertEquals(DownloadState.NONE, DownloadTask("empty", hashSetOf()).computeState())
    }
}
