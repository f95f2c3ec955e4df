package androidx.lifecycle

/**
 * The app process's lifecycle: [a] counts started and [b] resumed activities; [c] and [d] mark
 * that ON_PAUSE and ON_STOP were sent. TaskRunnable2 kind 7 sends them after the last activity.
 */
class I_2 : LifecycleOwner {
    @JvmField
    var a = 0
    @JvmField
    var b = 0
    @JvmField
    var c = true
    @JvmField
    var d = true
    @JvmField
    val f = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = f
}
