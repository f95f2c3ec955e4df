package download

import app.ai.callback.PopupLayoutHelper
import com.xiaomi.taiyi.download.core.db.DownloadDB_Impl

class DownloadComponent(
    __db: DownloadDB_Impl,
) {

    val popupLayoutHelper: PopupLayoutHelper = PopupLayoutHelper(12)
    val database: DownloadDB_Impl = __db
    /**
     * Built last, so database is already assigned when this is handed to the adapter.
     */
    val insertAdapter: InsertAdapter = InsertAdapter(0, this)
}
