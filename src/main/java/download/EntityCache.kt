package download

import android.content.Context
import android.util.LruCache
import androidx.room.Room
import com.xiaomi.taiyi.download.core.db.DownloadDB
import java.lang.ref.WeakReference

/**
 * The download rows (DownloadDB, download_table) with a small memory cache in front, keyed by
 * fileId.
 */
class EntityCache(context: Context) {
    val memoryCache = LruCache<String, WeakReference<EntityHolder>>(64)

    private val database: DownloadDB by lazy {
        Room.databaseBuilder(context.applicationContext, DownloadDB::class.java, "taiyi_download.db").build()
    }

    /** The DAO, for lookups that skip the memory cache. */
    val lookupOps: DownloadDao get() = database.getDownloadDao()

    fun getEntity(fileId: String): DownloadEntity? {
        memoryCache.get(fileId)?.get()?.let { return it.entity }
        return lookupOps.getEntity(fileId)?.also { memoryCache.put(fileId, WeakReference(EntityHolder(it))) }
    }

    fun putEntity(entity: DownloadEntity) {
        memoryCache.put(entity.fileId, WeakReference(EntityHolder(entity)))
        lookupOps.putEntity(entity)
    }

    fun removeEntity(fileId: String) {
        memoryCache.remove(fileId)
        lookupOps.removeEntity(fileId)
    }
}
