/*
 * Implements DownloadDao by wrapping each call in a callback object and running it through Room's
 * performBlocking on the database, which supplies the SQLiteConnection. Lookups ask for a
 * read-only connection without a transaction; putEntity and removeEntity run writable inside a
 * transaction.
 */
package download

import androidx.room.util.performBlocking
import app.ai.callback.PopupLayoutHelper
import com.xiaomi.taiyi.download.core.db.DownloadDB_Impl

class DownloadComponent(
    __db: DownloadDB_Impl,
) : DownloadDao {

    val popupLayoutHelper: PopupLayoutHelper = PopupLayoutHelper(12)
    val database: DownloadDB_Impl = __db
    val insertAdapter: EntityInsertAdapter = EntityInsertAdapter(0, this)

    override fun getEntity(fileId: String): DownloadEntity? =
        performBlocking(database, true, false, DownloadResourceOps(0, fileId, this)) as DownloadEntity?

    override fun putEntity(entity: DownloadEntity) {
        performBlocking(database, false, true, DownloadResourceOps(this, entity))
    }

    override fun removeEntity(fileId: String): Int =
        performBlocking(database, false, true, ConfigResourceOps(this, 0, fileId)) as Int

    override fun queryByDownloadId(downloadId: Long): DownloadEntity? =
        performBlocking(database, true, false, DownloadLookupOps(downloadId, this)) as DownloadEntity?
}
