package logging

import ai.runtime.Logger

/**
 * Log of the download engine. Lines go to the app's Logger; the one-argument forms use the
 * engine's own tag.
 */
object DownloadLog {
    private const val TAG = "TaiyiDownloader"

    @JvmStatic fun verbose(msg: String?) = Logger.verbose(TAG, msg)
    @JvmStatic fun verbose(tag: String, msg: String?) = Logger.verbose(tag, msg)
    @JvmStatic fun debug(tag: String, msg: String?) = Logger.debug(tag, msg)
    @JvmStatic fun info(tag: String, msg: String?) = Logger.info(tag, msg)
    @JvmStatic fun warn(tag: String, msg: String?) = Logger.warn(tag, msg)
    @JvmStatic fun error(msg: String?) = Logger.error(TAG, msg)
    @JvmStatic fun error(tag: String, msg: String?) = Logger.error(tag, msg)
}
