package androidx.activity

/**
 * Reports "fully drawn" once no reporter holds it back: [reporterCount] counts the reporters, [reportPosted] marks a
 * posted report, [reported] a report done; [report] reports. TaskRunnable2 kind 5 is the posted report.
 */
class FullyDrawnReporter(@JvmField val report: () -> Unit) {
    @JvmField
    val lock = Any()
    @JvmField
    var reporterCount = 0
    @JvmField
    var reportPosted = false
    @JvmField
    var reported = false

    fun markReported() {
        reported = true
    }
}
