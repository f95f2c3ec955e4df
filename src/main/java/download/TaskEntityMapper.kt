/*
 * A flat record of a download task. toEntity copies each field into a new DownloadEntity and turns
 * the integer taskState into a DownloadState.
 */
package download

import com.xiaomi.taiyi.download.core.data.DownloadState

class TaskEntityMapper {
    var taskId: Long = -1      // 任务 ID
    var fileName: String = ""      //文件名称
    var taskState: Int = -1        //对应 DownloadState
    var downloadedSize: Long = 0    //已下载大小
    var totalSize: Long = 0         //文件总大小
    var retryCount: Int = 0      //重试次数
    var groupName: String = ""     //分组名称
    var lastUpdateTime: Long = 0     // 最后更新时间
    var url: String = ""           // 下载 URL
    var savePath: String = ""      // 下载保存路径
    var fileId: String = ""         // SHA-256 哈希值

    fun toEntity(): DownloadEntity{
        val entity = DownloadEntity()
        entity.downloadId = taskId
        // The fields map by position, not by name: fileName goes into fileUrl, retryCount into
        // code, groupName into message, url into filePath and savePath into fileName.
        entity.fileUrl = fileName
        // Unknown state codes keep the entity's default state
        entity.state =
            when (taskState) {
                // Only the single codes 1, 2, 4, 8 and 16 match. For example, 4 gives PAUSED,
                // while 6 or the default -1 keeps the entity's state.
                1 -> DownloadState.PENDING
                2 -> DownloadState.RUNNING
                4 -> DownloadState.PAUSED
                8 -> DownloadState.SUCCESS
                16 -> DownloadState.FAILED
                else -> entity.state
            }

        entity.offsetSize = downloadedSize
        entity.totalSize = totalSize
        entity.code = retryCount
        entity.modifyTime = lastUpdateTime
        entity.message = groupName
        entity.filePath = url
        entity.fileName = savePath
        entity.sha256 = fileId
        return entity
    }
}
