package install

import android.content.Context
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import java.util.concurrent.Callable

/**
 * Uninstalls the resources of one config on a pool thread and gives the code: kind 0 for the
 * api's own config, 1 for a config that a filter config names.
 */
class UninstallWorker(private val context: Context, private val config: AIConfig, private val kind: Int) : Callable<Int> {

    override fun call(): Int = ResourceInstaller.uninstallSyncByConfig(context, config)
}
