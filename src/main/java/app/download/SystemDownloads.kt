package app.download

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri

/**
 * The app's handle on the system downloads provider (content://downloads/my_downloads): queues a
 * file, removes it, lets a paused one run again, and builds the selections the queries use.
 */
class SystemDownloads(val context: Context) {
    val resolver: ContentResolver = context.contentResolver
    val baseUri: Uri = DownloadsContract.myDownloadsUri

    /** Whether the cursor may hand out local_filename; this app reads only its own files. */
    val accessFilename = true

    /** Queues one download and returns its row id in the provider. */
    fun enqueueDownload(info: DownloadInfo): Long {
        val values = ContentValues()
        values.put("uri", info.uri.toString())
        values.put("is_public_api", true)
        values.put("notificationpackage", context.packageName)
        values.put("destination", DESTINATION_FILE_URI)
        values.put("hint", info.destinationUri.toString())
        values.put("visibility", info.visibility)
        values.put("allowed_network_types", info.allowedNetworkTypes)
        values.put("is_visible_in_downloads_ui", !info.hidden)
        values.put("scanned", if (info.scanned) 1 else 0)
        values.put("mimetype", info.mimeType)
        values.put("total_bytes", info.totalBytes)
        info.requestHeaders?.forEachIndexed { index, header -> values.put("http_header_$index", header.toString()) }
        val inserted = resolver.insert(baseUri, values) ?: return -1L
        return ContentUris.parseId(inserted)
    }

    /** Deletes the download and its file; returns the number of rows removed. */
    fun removeDownload(id: Long): Int {
        val ids = longArrayOf(id)
        return resolver.delete(baseUri, idSelection(ids), idArgs(ids))
    }

    fun resumeOnMobile(id: Long) = resume(id, NETWORK_MOBILE or NETWORK_WIFI)

    fun resumeOnWifiOnly(id: Long) = resume(id, NETWORK_WIFI)

    /** Sets a paused or failed download back to pending on the given networks. */
    private fun resume(id: Long, networks: Int): Int {
        val values = ContentValues()
        values.put("status", STATUS_PENDING)
        values.put("control", CONTROL_RUN)
        values.put("allowed_network_types", networks)
        val ids = longArrayOf(id)
        return resolver.update(baseUri, values, idSelection(ids), idArgs(ids))
    }

    companion object {
        const val DESTINATION_FILE_URI = 4
        const val NETWORK_MOBILE = 1
        const val NETWORK_WIFI = 2
        const val STATUS_PENDING = 190
        const val CONTROL_RUN = 0

        @JvmField
        @Volatile
        var instance: SystemDownloads? = null

        /** Columns as android.app.DownloadManager exposes them, with the provider's error message. */
        private val projectionBase = arrayOf<String?>(
            "_id", "_data AS local_filename", "mediaprovider_uri", "destination", "title", "description",
            "uri", "status", "hint", "mimetype AS media_type", "total_bytes AS total_size",
            "lastmod AS last_modified_timestamp", "current_bytes AS bytes_so_far", "allow_write",
            "'placeholder' AS local_uri", "'placeholder' AS reason", "errorMsg"
        )

        /** The columns read are the same whichever extensions (acceleration, m3u8) the provider has. */
        @JvmField
        val projectionStandard: Array<String?> = projectionBase

        @JvmField
        val projectionAccelerate: Array<String?> = projectionBase

        @JvmField
        val projectionCompat: Array<String?> = projectionBase

        /** "( _id = ? OR _id = ? ...)" for the given ids. */
        @JvmStatic
        fun idSelection(ids: LongArray): String = ids.joinToString(" OR ", "( ", " )") { "_id = ?" }

        @JvmStatic
        fun idArgs(ids: LongArray): Array<String> = Array(ids.size) { ids[it].toString() }

        @JvmStatic
        fun buildIdSelectionArgs(ids: LongArray): Array<String?> = Array(ids.size) { ids[it].toString() }

        /** A status clause: "(status = ? OR status = ?)" for the operators and joins given. */
        @JvmStatic
        fun selectionClause(operators: Array<String>, joins: Array<String>): String =
            operators.indices.joinToString("", "(", ")") { i ->
                (if (i > 0) " ${joins[i - 1]} " else "") + "status ${operators[i]} ?"
            }

        @JvmStatic
        fun statusArgs(statuses: IntArray): Array<String> = Array(statuses.size) { statuses[it].toString() }

        @JvmStatic
        fun mergeArgs(first: Array<String>, second: Array<String>): Array<String> = first + second
    }
}
