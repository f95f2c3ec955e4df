/*
 * Pairs a FileTask with its DownloadEntity and a mutable startTime that begins at 0.
 */
package download

import app.download.task.FileTask

class TaskEntityPair(
    val task: FileTask, val entity: DownloadEntity
) {
    var startTime: Long = 0
}
