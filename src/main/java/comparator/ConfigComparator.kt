package comparator

import app.download.model.DownloadFile
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import java.io.File
import solver.SolverVariable

/**
 * Orders by [kind]: 4 puts the newest files first (log upload); 9 puts the configs of one api
 * newest version first; 11 orders solver variables by id; 10 puts the flagged (high priority)
 * files of a download group first and keeps the given order otherwise.
 */
class ConfigComparator(private val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        4 -> (b as File).lastModified().compareTo((a as File).lastModified())
        9 -> (b as AIConfig).version.compareTo((a as AIConfig).version)
        11 -> (a as SolverVariable).sortKey - (b as SolverVariable).sortKey
        else -> (b as DownloadFile).paused.compareTo((a as DownloadFile).paused)
    }
}
