package androidx.lifecycle

/**
 * The app process's lifecycle: [startedCount] counts started and [resumedCount] resumed activities; [pauseSent] and [stopSent] mark
 * that ON_PAUSE and ON_STOP were sent. TaskRunnable2 kind 7 sends them after the last activity.
 */
class AppProcessLifecycle : LifecycleOwner {
    @JvmField
    var startedCount = 0
    @JvmField
    var resumedCount = 0
    @JvmField
    var pauseSent = true
    @JvmField
    var stopSent = true
    @JvmField
    val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry
}
