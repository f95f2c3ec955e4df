package download


/** Rows of download_table: one per file, keyed by fileId (the file's SHA-256). */
interface DownloadDao {
    fun getEntity(fileId: String): DownloadEntity?

    fun putEntity(entity: DownloadEntity)

    fun removeEntity(fileId: String): Int

    fun queryByDownloadId(downloadId: Long): DownloadEntity?
}
