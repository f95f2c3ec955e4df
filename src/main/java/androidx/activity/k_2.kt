package androidx.activity

/**
 * Reports "fully drawn" once no reporter holds it back: [d] counts the reporters, [e] marks a
 * posted report, [f] a report done; [b] reports. TaskRunnable2 kind 5 is the posted report.
 */
class k_2(@JvmField val b: () -> Unit) {
    @JvmField
    val c = Any()
    @JvmField
    var d = 0
    @JvmField
    var e = false
    @JvmField
    var f = false

    fun a() {
        f = true
    }
}
