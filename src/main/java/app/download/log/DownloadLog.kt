package app.download.log

/** The download engine's log under the name the system-downloads side uses. */
typealias DownloadLog = logging.DownloadLog
